/*
 * Fills the owner's track-info fields once metadata arrives for one item, then shows dialog 2 and
 * logs an analytics event labelled MediaMetadata.
 */
package com.telvoto.malayalamradionews;

final class Audio50463$17
implements TrackMetadataListener {
    final AudioItem val$item;
    final Audio50463 this$0;

    Audio50463$17(Audio50463 audio50463, AudioItem audioItem) {
        this.this$0 = audio50463;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio50463.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // so values from a previous track don't remain.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio50463.access$4900(this.this$0);
        // The flag is set before access$5300 runs and dialog 2 opens.
        this.this$0.showingTrackInfo = true;
        Audio50463.access$5300(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
