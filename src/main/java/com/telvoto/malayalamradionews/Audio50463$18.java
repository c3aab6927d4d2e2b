/*
 * Shows the track-info dialog for an item using only its title and description, and logs the event
 * under an AssetFileDescriptor error label.
 */
package com.telvoto.malayalamradionews;

final class Audio50463$18
implements Runnable {
    final AudioItem val$item;
    final Audio50463 this$0;

    Audio50463$18(Audio50463 audio50463, AudioItem audioItem) {
        this.this$0 = audio50463;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio50463.access$5100(this.this$0);
        Audio50463.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Every metadata field is blanked, so nothing from a previously shown track remains in the
        // dialog.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio50463.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
