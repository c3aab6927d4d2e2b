/*
 * Takes track metadata for one AudioItem, fills the Audio40794 instance's track-info fields from
 * it, then removes dialog 3, shows dialog 2 and logs the event.
 */
package com.telvoto.malayalamradionews;

final class Audio40794$17 implements TrackInfoListener {
    final Audio40794 this$0;
    final AudioItem val$a;

    Audio40794$17(Audio40794 audio, AudioItem audioItem) {
        this$0 = audio;
        val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata) {
        this$0.removeDialog(3);
        // Clears the task and the pending item so that a later request starts fresh.
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$a.title;
        // Without metadata, artist, album and year become empty strings, so dialog 2 shows blanks
        // rather than values from an earlier item.
        if (trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfoItem = null;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
