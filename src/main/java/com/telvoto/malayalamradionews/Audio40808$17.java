package com.telvoto.malayalamradionews;

/**
 * Shows the track info dialog once the metadata is ready.
 */
final class Audio40808$17 implements TrackInfoListener {

    Audio40808$17(Audio40808 audio40808, AudioItem audioitem) {
        outer = audio40808;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReady(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio40808.access$5100(outer);
        outer.trackInfoTitle = item.title;
        // When metadata is null, artist, album and year are cleared so values from an earlier
        // track are not shown.
        if (trackmetadata != null) {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This path never sets the Shoutcast field.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio40808.access$4900(outer);
        outer.showingTrackInfo = true;
        Audio40808.access$5300(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio40808 outer;
    final AudioItem item;
}
