/*
 * Fills the track-info fields of an Audio40820 screen from the AudioItem alone, with no metadata
 * lookup, then sets showingTrackInfo, swaps dialog 3 for dialog 2 and logs an analytics event
 * labelled as an AssetFileDescriptor error.
 */
package com.telvoto.malayalamradionews;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio40820 audio; final AudioItem item;
    ShowTrackInfoRunnable(Audio40820 audio, AudioItem audioitem) {
        super();
        this.audio = audio;
        item = audioitem;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio40820.access$5100(audio);
        Audio40820.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // Cleared so that values from a previously shown track do not appear for this one.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio40820.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
