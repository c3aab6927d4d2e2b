/*
 * Shows the track-info dialog for one item when no metadata could be read, using only the item's
 * title and description and blanking artist, album, year and shoutcast. Unlike the metadata
 * listener, it calls access$5300 before filling the fields, and it logs a different analytics
 * label.
 */
package com.telvoto.malayalamradionews;

/**
 * Shows the track info without metadata
 */

final class Audio40796$18 implements Runnable {
    final Audio40796 audio;
	final AudioItem item;

    Audio40796$18(Audio40796 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio40796.access$5100(this.audio);
        Audio40796.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio40796.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
