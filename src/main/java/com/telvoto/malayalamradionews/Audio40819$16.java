/*
 * This listener waits on a stream metadata read for one AudioItem: it passes the metadata it
 * receives, together with that item, to the outer Audio40819's showTrackInfo, and it stores a
 * status string in lastBadTrackInfoHtml only for the codes -3 and -1.
 */
package com.telvoto.malayalamradionews;

final class Audio40819$16
    implements StreamMetadataReader.ResultListener {

    final Audio40819 outer;
    final AudioItem item;

    Audio40819$16(Audio40819 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata dk) {
        outer.showTrackInfo(item, dk);
    }

    @Override
    public final void onStatus(String s, int i) {
        switch (i) {
            case -3:
            case -1:
                outer.lastBadTrackInfoHtml = s;
                break;

            // Any other code is ignored and leaves lastBadTrackInfoHtml unchanged.
            default:
                break;
        }
    }
}
