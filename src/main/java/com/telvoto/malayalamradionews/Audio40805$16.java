/*
 * Receives the outcome of a metadata fetch for one AudioItem. A result is passed to the owning
 * Audio40805 together with that item; an error with code -3 or -1 stores the returned content in
 * lastBadInfoHtml, and other codes are ignored.
 */
package com.telvoto.malayalamradionews;

final class Audio40805$16 implements MetadataFetchTask.ResultListener {
    final Audio40805 this$0;
    final AudioItem val$item;

    Audio40805$16(Audio40805 audio, AudioItem audioitem) {
        this.this$0 = audio;
        this.val$item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        Audio40805.access$3100(this.this$0, this.val$item, metadata);
    }

    @Override
    public final void onError(String content, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadInfoHtml = content;
                break;
            default:
                break;
        }
    }
}
