/*
 * Fills Audio111878's track info fields for one item from fetched metadata, removes dialog 3,
 * shows dialog 2 and logs an analytics event.
 */
package com.telvoto.malayalamradionews;

final class Audio111878$17 implements TrackInfoListener {
	
	final Audio111878 audio;
	final AudioItem item;
	
	/* package */Audio111878$17(final Audio111878 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		audio.removeDialog(3);
		Audio111878.clearTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year blank; title and
		// description always come from the item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio111878.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio111878.prepareTrackInfo(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}
}
