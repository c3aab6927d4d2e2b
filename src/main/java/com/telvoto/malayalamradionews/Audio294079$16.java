/*
 * Receives the outcome of a metadata fetch for one audio item: on success it shows the item's
 * track info with the stream metadata, and error codes -3 and -1 keep the last track info text in
 * lastBadTrackInfoHtml; other codes are ignored.
 */
package com.telvoto.malayalamradionews;

final class Audio294079$16 implements MetadataFetchTask.ResultListener {
	final Audio294079 audio;
	final AudioItem item;
	
	Audio294079$16(Audio294079 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String lastTrackInfo, int error) {
		switch (error) {
		case -3:
		case -1:
			audio.lastBadTrackInfoHtml = lastTrackInfo;
			break;
		}
	}
}
