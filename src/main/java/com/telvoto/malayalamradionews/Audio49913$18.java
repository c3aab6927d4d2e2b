/*
 * Shows the same dialog as the metadata listener but with no metadata. Only the item's title and
 * description are filled in, and every other field is empty. The analytics label marks this as the
 * error path.
 */
package com.telvoto.malayalamradionews;

final class Audio49913$18 implements Runnable {
    final Audio49913 outer;
    final AudioItem item;

    Audio49913$18(Audio49913 target, AudioItem item) {
        this.outer = target;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio49913.resetTrackInfo(outer);
        Audio49913.stopRefreshAnimation(outer);
        // take title and description from the item
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Audio49913.updateTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
