/*
 * Fallback that opens the track info dialog for one item using only its title and description,
 * with the artist, album, year and shoutcast fields blanked. Unlike the metadata listener, it
 * resets the track info state before filling the fields rather than after.
 */
package com.telvoto.malayalamradionews;

final class Audio40817$18
implements Runnable {
    final Audio40817 audio;
    final AudioItem item;

    Audio40817$18(Audio40817 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.resetTrackInfoState();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
