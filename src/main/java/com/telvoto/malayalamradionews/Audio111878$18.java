/*
 * Shows the track info dialog after a failed lookup using only the item's title and description,
 * blanks every other field and logs an error event.
 */
package com.telvoto.malayalamradionews;

final class Audio111878$18 implements Runnable {
	
	final Audio111878 audio;
	final AudioItem item;
	
	/* package */Audio111878$18(final Audio111878 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio111878.clearTrackInfo(audio);
		// Here prepareTrackInfo runs before the fields are filled, whereas the metadata listener
		// calls it afterwards.
		Audio111878.prepareTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio111878.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
	}
}
