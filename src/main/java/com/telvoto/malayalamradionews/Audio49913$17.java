/*
 * Fills the track info fields for one AudioItem after clearing them, then replaces dialog 3 with
 * dialog 2 and logs the event. Title and description always come from the item; artist, album and
 * year come from the metadata.
 */
package com.telvoto.malayalamradionews;

final class Audio49913$17 implements TrackInfoListener {
    final Audio49913 outer;
    final AudioItem item;

    Audio49913$17(Audio49913 target, AudioItem item) {
        this.outer = target;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        outer.removeDialog(3);
        Audio49913.resetTrackInfo(outer);
        // take title and description from the item
        outer.trackInfoTitle = this.item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Audio49913.updateTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        Audio49913.stopRefreshAnimation(outer);
        outer.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
