/*
 * Runs when track info cannot be read for one AudioItem. It removes dialog 3 and shows dialog 2
 * with only the item's title and description, leaving every other track-info field empty. It also
 * records an analytics event.
 */
package com.telvoto.malayalamradionews;

final class Audio40794$18 implements Runnable {
    final Audio40794 this$0;
    final AudioItem val$a;

    Audio40794$18(Audio40794 audio, AudioItem audioItem) {
        this$0 = audio;
        val$a = audioItem;
    }

    @Override
    public final void run() {
        // The field setup matches the metadata listener's except that every metadata field is
        // blank.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
