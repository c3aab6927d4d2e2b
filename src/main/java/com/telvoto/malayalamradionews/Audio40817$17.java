/*
 * Fills the activity's track info fields from media metadata for one item, then opens dialog 2.
 * The title and description always come from the item, while artist, album and year come from the
 * result, or are blanked when the result is null.
 */
package com.telvoto.malayalamradionews;

final class Audio40817$17
implements TrackInfoListener {
    final Audio40817 audio;
    final AudioItem item;

    Audio40817$17(Audio40817 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata result) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (result != null) {
            this.audio.trackInfoArtist = result.artist;
            this.audio.trackInfoAlbum = result.album;
            this.audio.trackInfoYear = result.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.resetTrackInfoState();
        // Logs the event with MediaMetadata as its source, which sets it apart from the fallback
        // that logs an AssetFileDescriptor error.
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
