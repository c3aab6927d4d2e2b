/*
 * Passes a fetched stream metadata result for one audio item back to the activity, which shows it
 * as track info.
 */
package com.telvoto.malayalamradionews;

final class Audio40817$16
implements MetadataFetchTask.ResultListener {
    final Audio40817 audio;
    final AudioItem item;

    Audio40817$16(Audio40817 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String error, int what) {
        // Only codes -3 and -1 store the error text, with -3 falling through into the -1 case.
        // Other codes are dropped.
        switch (what) {
            case -3: 
            case -1: {
                this.audio.lastBadTrackInfoHtml = error;
            }
        }
    }
}
