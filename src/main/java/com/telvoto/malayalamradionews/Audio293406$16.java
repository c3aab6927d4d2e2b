/*
 * Receives the result of a metadata fetch. It passes a successful StreamMetadata, together with
 * the AudioItem captured at construction, to Audio293406.access$3100, and on an error keeps the
 * response text in lastBadHtml only for codes -3 and -1.
 */
package com.telvoto.malayalamradionews;

final class Audio293406$16 implements MetadataFetchTask.ResultListener {
    final /* synthetic */ Audio293406 audio;
    final /* synthetic */ AudioItem item;

    Audio293406$16(Audio293406 activity, AudioItem ai) {
	this.audio = activity;
	this.item = ai;
    }

    @Override
    public void onError(String text, int response_code) {
	switch (response_code) {
	    case -3:
	    case -1: {
	        audio.lastBadHtml = text;
	    }
	}
    }

    @Override
    public void onResult(StreamMetadata sm) {
	Audio293406.access$3100(this.audio,this.item,sm);
    }
}
