/*
 * This Runnable shows the track-info dialog for one AudioItem with no metadata at all, using only
 * the item's title and description and leaving the artist, album, year and shoutcast fields blank.
 */
package com.telvoto.malayalamradionews;

final class Audio40819$18
    implements Runnable {

    final Audio40819 outer;
    final AudioItem item;

    Audio40819$18(Audio40819 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
	public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, not after refreshTrackInfo
        // as in the metadata listener.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // This event is logged with the label Error (AssetFileDescriptor).
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
