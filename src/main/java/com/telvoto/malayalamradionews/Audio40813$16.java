/*
 * Handles the outcome of a metadata fetch for one audio item: a result is forwarded with that item
 * to access$3100, and only error codes -1 and -3 store the info page in lastInvalidInfoPage.
 */
package com.telvoto.malayalamradionews;

final class Audio40813$16 implements MetadataFetchTask.MetadataFetchTaskResultListener {
    final /* synthetic */ Audio40813 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio40813$16(Audio40813 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        Audio40813.access$3100(this.this$0, this.val$item, metadata);
    }

    @Override
    public final void onError(String infoPage, int errorCode) {
        switch (errorCode) {
            default:
                return;
            case -1:
            case -3:
                break;
        }
        this.this$0.lastInvalidInfoPage = infoPage;
    }
}
