/*
 * Receives the outcome of a metadata fetch for one AudioItem. A result is passed with that item to
 * showTrackInfo on the Audio40794 instance. An error with code -3 or -1 stores its message in
 * lastBadHtml, and other codes are ignored.
 */
package com.telvoto.malayalamradionews;

final class Audio40794$16 implements MetadataFetchTask.ResultListener {
    final Audio40794 this$0;
    final AudioItem val$a;

    Audio40794$16(Audio40794 audio40794, AudioItem audioItem) {
        this$0 = audio40794;
        val$a = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata streammetadata) {
        this$0.showTrackInfo(val$a, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case -3:
            case -1:
                this$0.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
