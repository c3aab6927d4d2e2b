/*
 * Runnable for the error path of track info. It closes dialog 3 and clears any pending task and
 * item. It fills the track-info fields from the item's own title and description, leaving the
 * other fields blank, then opens dialog 2 and logs an analytics event.
 */
package com.telvoto.malayalamradionews;

final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable(Audio40808 audio40808, AudioItem audioitem) {
        outer = audio40808;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio40808 outer;
    final AudioItem item;
}
