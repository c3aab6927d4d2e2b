/*
 * Track-info callback for one item: it closes dialog 3, fills the activity's track-info fields
 * from the item and the received metadata, refreshes the views, shows dialog 2 and logs an
 * analytics event.
 */
package com.telvoto.malayalamradionews;

final class Audio40804$17 implements TrackInfoListener {
    final Audio40804  audio;
    final AudioItem item;

    Audio40804$17(Audio40804 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        audio.removeDialog(3);

        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // Title and description always come from the item; only artist, album and year depend on
        // metadata, and they are left blank when it is null.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.clearTrackInfoState();
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
