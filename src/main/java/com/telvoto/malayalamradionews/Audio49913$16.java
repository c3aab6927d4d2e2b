/*
 * Passes stream metadata for one AudioItem to Audio49913.showTrackInfo. On an error with code -3
 * or -1 it stores the returned text in lastBad7Html; it ignores other codes.
 */
package com.telvoto.malayalamradionews;

final class Audio49913$16 implements StreamMetadataReader.ResultListener {
    final Audio49913 outer;
    final AudioItem item;

    Audio49913$16(Audio49913 target, AudioItem item) {
        this.outer = target;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audio49913.showTrackInfo(this.outer, this.item, metadata);
    }

    @Override
    public final void onError(String string, int which) {
        switch (which) {
            case -3:
            case -1:
                // remember the returned text
                outer.lastBad7Html = string;
                break;
            default:
                break;
        }
    }
}
