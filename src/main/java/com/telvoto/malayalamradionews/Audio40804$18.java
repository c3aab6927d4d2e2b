/*
 * Fallback that shows the same track-info dialog with only the item's title and description,
 * leaves every other field blank, and logs the event as an AssetFileDescriptor error.
 */
package com.telvoto.malayalamradionews;

final class Audio40804$18 implements Runnable {
    final Audio40804  audio;
    final AudioItem item;

    Audio40804$18(Audio40804 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.resetTrackInfo();
        audio.clearTrackInfoState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
