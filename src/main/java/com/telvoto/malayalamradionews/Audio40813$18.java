/*
 * Shows track info for one item with no metadata: it removes dialog 3, fills only the title and
 * description from the item, leaves the other trackInfo fields empty, shows dialog 2, and logs an
 * event labelled as an AssetFileDescriptor error.
 */
package com.telvoto.malayalamradionews;

final class Audio40813$18 implements Runnable {
    final /* synthetic */ Audio40813 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio40813$18(Audio40813 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio40813.access$5100(this.this$0);
        // Unlike the metadata listener, this calls access$5300 before the fields are filled rather
        // than after.
        Audio40813.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio40813.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
