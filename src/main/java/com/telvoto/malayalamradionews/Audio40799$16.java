/*
 * Passes stream metadata results for one audio item to its Audio40799 owner; on error codes -3 and
 * -1 it records the requested URL in owner.lastBadHtml and ignores other codes.
 */
package com.telvoto.malayalamradionews;

final class Audio40799$16 implements StreamMetadataLoader.ResultListener {
    final Audio40799 owner;
    final AudioItem item;

    Audio40799$16(Audio40799 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        owner.onGettingTrackMetaDataSucceeded(item, result);
    }

    @Override
    public final void onError(String requestedUrl, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = requestedUrl;
                break;
            default:
                break;
        }
    }
}
