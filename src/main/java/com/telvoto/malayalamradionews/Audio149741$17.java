/*
 * Handles track metadata for one item by filling the Audio149741 track-info fields and then
 * showing dialog 2. It first removes dialog 3 and clears the old values. Title and description
 * come from the item; artist, album and year come from the metadata, or are empty strings when it
 * is null. It then refreshes the view, marks track info as showing, prepares it, shows the dialog
 * and logs an analytics event.
 */
package com.telvoto.malayalamradionews;

final class Audio149741$17 implements TrackInfoListener {

    final Audio149741 audio;
    final AudioItem item;


    Audio149741$17(Audio149741 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {

        audio.removeDialog(3);

        audio.clearTrackInfo();

        audio.trackInfoTitle = this.item.title;
        if(metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;

        audio.refreshTrackInfoView();

        audio.showingTrackInfo = true;
        audio.prepareTrackInfo();
        audio.showDialog(2);

        Analytics.trackEvent("Audio",
                "Show Track Info", "MediaMetadata");
    }
}
