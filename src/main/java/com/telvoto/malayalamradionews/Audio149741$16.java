/*
 * Forwards a metadata fetch result for one item to the Audio149741 instance. A result shows that
 * item's track info, while an error with response code -1 or -3 stores the returned HTML; all
 * other codes are ignored.
 */
package com.telvoto.malayalamradionews;

final class Audio149741$16 implements MetadataFetchTask.ResultListener {
    final Audio149741 audio;
    final AudioItem item;

    Audio149741$16(Audio149741 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata){

        this.audio.showTrackInfo(this.item, metadata);

    }

    @Override
    public final void onError(String html, int responseCode) {

        // Both listed codes share the single assignment.
        switch(responseCode) {
            case -1:
            case -3:
                audio.lastBadHtml = html;
        }

    }
}
