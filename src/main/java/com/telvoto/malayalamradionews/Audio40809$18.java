/*
 * Shows track info for an item using only its title and description, with every other field blank,
 * then swaps dialog 3 for dialog 2 and logs an analytics event with its own label.
 */
package com.telvoto.malayalamradionews;

final class Audio40809$18 implements Runnable {
	final Audio40809 audio;
	final AudioItem item;

	Audio40809$18(Audio40809 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);
		Audio40809.access$5100(audio);
		Audio40809.access$5300(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio40809.access$4900(audio);

		audio.showingTrackInfo = true;
		audio.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
