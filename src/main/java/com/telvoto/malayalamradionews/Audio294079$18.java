/*
 * Shows track info for an item using only its title and description, with artist, album, year and
 * shoutcast left blank. It closes dialog 3 and hides the progress indicator, then opens dialog 2
 * and logs an error analytics event.
 */
package com.telvoto.malayalamradionews;

final class Audio294079$18 implements Runnable {
	final Audio294079 audio;
	final AudioItem item;
	
	Audio294079$18(Audio294079 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.hideTrackInfoProgress();

		// Views are reset here before the fields are filled.
		audio.resetTrackInfoViews();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.prepareTrackInfoViews();

		audio.showingTrackInfo= true;

		audio.showDialog(2);

		// Analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
