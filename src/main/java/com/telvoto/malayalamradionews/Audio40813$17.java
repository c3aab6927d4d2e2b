/*
 * Fills the owning Audio40813's trackInfo fields for one item and then shows dialog 2. Title and
 * description come from the item, while artist, album and year come from the metadata, or are
 * empty strings when it is null. Dialog 3 is removed first, and an event labelled MediaMetadata is
 * logged.
 */
package com.telvoto.malayalamradionews;

final class Audio40813$17 implements TrackInfoListener {
    final /* synthetic */ Audio40813 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio40813$17(Audio40813 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        Audio40813.access$5100(this.this$0);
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
        Audio40813.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio40813.access$5300(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
