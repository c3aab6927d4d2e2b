/*
 * Receives the outcome of a metadata fetch for one audio item. A result is passed, together with
 * the activity and the item, to Audio40796.access$3100. An error with code -1 or -3 keeps the
 * response text in lastBadPageHtml, and other codes are ignored.
 */
package com.telvoto.malayalamradionews;

/**
 * A MetadataFetchTask Result Listener
 */

final class Audio40796$16 implements MetadataFetchTask.ResultListener {
    final Audio40796 audio;
	final AudioItem item;

    Audio40796$16(Audio40796 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        Audio40796.access$3100(this.audio, this.item, metadata);
    }

    @Override
    public final void onError(String jsonString, int httpStatusCode) {
        switch (httpStatusCode) {
        case -3:
        case -1:
            this.audio.lastBadPageHtml = jsonString;
            break;
        default:
            break;
        }
    }

}
