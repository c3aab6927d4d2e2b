/*
 * Forwards a MetadataFetchTask result for one item to Audio40808.showTrackInfo. On error, only the
 * not-status-page and connection codes store the string s in lastBadTrackInfoHtml; any other code
 * is ignored.
 */
package com.telvoto.malayalamradionews;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio40808 outer;
    final AudioItem item;

    TrackInfoResultListener(Audio40808 audio40808, AudioItem audioitem) {
        outer = audio40808;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata streammetadata) {
        outer.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
            case MetadataFetchTask.ERROR_CONNECTION:
                outer.lastBadTrackInfoHtml = s;
                break;
        }
    }
}
