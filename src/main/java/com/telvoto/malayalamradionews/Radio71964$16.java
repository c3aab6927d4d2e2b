/*
 * Fills the radio screen's track-info fields from a track's metadata plus the item's title and
 * description, replaces dialog 3 with dialog 2, and logs an analytics event.
 */
package com.telvoto.malayalamradionews;

final class Radio71964$16 implements TrackInfoListener {
    final Radio71964 radio;
    final AudioItem item;

    Radio71964$16(final Radio71964 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackMetadata trackMetadata) {
        this.radio.removeDialog(3);
        Radio71964.access$5000(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // so values from an earlier track are not shown.
        if (trackMetadata != null) {
            this.radio.trackInfoArtist = trackMetadata.artist;
            this.radio.trackInfoAlbum = trackMetadata.album;
            this.radio.trackInfoYear = trackMetadata.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // This path never has shoutcast text, so the field is cleared every time.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio71964.access$4800(this.radio);
        this.radio.showingTrackInfo = true;
        Radio71964.access$5200(this.radio);
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
