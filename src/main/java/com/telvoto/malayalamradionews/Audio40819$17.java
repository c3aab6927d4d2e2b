/*
 * This listener fills the outer Audio40819's track-info fields for one AudioItem from a
 * TrackMetadata result and then shows the track-info dialog. The title and description come from
 * the item; the artist, album and year come from the metadata, or are set to empty strings when it
 * is null.
 */
package com.telvoto.malayalamradionews;

final class Audio40819$17
    implements TrackInfoListener {

    final Audio40819 outer;
    final AudioItem item;

    Audio40819$17(Audio40819 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackMetadata cb1) {
        // Dialog 3 is removed first, and the fields are cleared and set before refreshTrackInfo,
        // prepareTrackInfoDialog and showDialog(2) run.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if(cb1 != null) {
            outer.trackInfoArtist = cb1.artist;
            outer.trackInfoAlbum = cb1.album;
            outer.trackInfoYear = cb1.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
        // The label MediaMetadata separates this path from the error path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
