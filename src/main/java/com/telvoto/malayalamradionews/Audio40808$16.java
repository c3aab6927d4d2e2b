package com.telvoto.malayalamradionews;

/**
 * Passes the fetched metadata and its item back to the outer object.
 */
final class Audio40808$16 implements MetadataFetchTask.ResultListener {
    final Audio40808 outer;
    final AudioItem item;

    Audio40808$16(Audio40808 audio40808, AudioItem audioitem) {
        outer = audio40808;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streammetadata) {
        Audio40808.access$3100(outer, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message; any other code is ignored.
        switch (i) {
            case -3:
            case -1:
                outer.lastBadTrackInfoHtml = s;
                break;
        }
    }
}
