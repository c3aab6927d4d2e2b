/*
 * Shows track info for an item using only its own title and description, with the other fields
 * blanked. It removes dialog 3, clears and prepares the track-info state, fills the fields,
 * refreshes the view and shows dialog 2. Unlike the TrackInfoListener path, prepareTrackInfo runs
 * here before the fields are set.
 */
package com.telvoto.malayalamradionews;

final class Audio149741$18 implements Runnable {
    final Audio149741 audio;
    final AudioItem item;

    Audio149741$18(Audio149741 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.clearTrackInfo();
        audio.prepareTrackInfo();

        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;

        audio.refreshTrackInfoView();

        audio.showingTrackInfo = true;
        audio.showDialog(2);

        Analytics.trackEvent("Audio",
                "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
