/*
 * When metadata for one item arrives, fills the owning Audio40805's track-info fields and opens
 * its info dialog. It first removes dialog 3 and stops the track-info worker. Title and
 * description come from the item, while artist, album and year come from the metadata, or are
 * empty strings when the metadata is null. The Shoutcast field is cleared every time, and the
 * timeout watcher is cancelled before dialog 2 is shown.
 */
package com.telvoto.malayalamradionews;

final class Audio40805$17 implements TrackInfoListener {
    final AudioItem val$item;
    final Audio40805 this$0;

    Audio40805$17(Audio40805 audio, AudioItem audioitem) {
        this.this$0 = audio;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfoWorker();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.dumpTrackInfoToLog();
        this.this$0.showingTrackInfo = true;
        this.this$0.cancelTimeoutWatcher();
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
