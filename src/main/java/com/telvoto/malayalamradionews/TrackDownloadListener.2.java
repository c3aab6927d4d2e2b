/*
 * Passes a metadata fetch result for one track back to the activity: success hands over the item
 * with its metadata, while an error only records its message, and only for codes -3 and -1.
 */
package com.telvoto.malayalamradionews;

final class TrackDownloadListener implements MetadataFetchTask.ResultListener {
    final Audio294081 audio;
    final AudioItem item;

    TrackDownloadListener(Audio294081 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        this.audio.onTrackDownloadSuccess(this.item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        switch (code) {
            case -3:
            case -1:
                this.audio.streamErrorMessage = message;
                return;
            default:
                return;
        }
    }
}
