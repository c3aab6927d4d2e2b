/*
 * Shows the track-info dialog for one item with no metadata. After removing dialog 3 and stopping
 * both the worker and the timeout watcher, it keeps only the item's title and description, blanks
 * every other field, shows dialog 2 and logs the event as an AssetFileDescriptor error.
 */
package com.telvoto.malayalamradionews;

final class Audio40805$18 implements Runnable {
    final Audio40805 this$0;
    final AudioItem val$item;

    Audio40805$18(Audio40805 audio, AudioItem audioitem) {
        this.this$0 = audio;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfoWorker();
        this.this$0.cancelTimeoutWatcher();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.dumpTrackInfoToLog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
