/*
 * Fills the Audio40809 track-info fields from the item and the fetched TrackMetadata, then closes
 * dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.telvoto.malayalamradionews;

final class Audio40809$17 implements TrackInfoListener {
	final Audio40809 audio;
	final AudioItem item;

	Audio40809$17(Audio40809 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata m) {

		audio.removeDialog(3);
		Audio40809.access$5100(audio);

		audio.trackInfoTitle = item.title;

		// Null metadata blanks artist, album and year, so values from an earlier item do not
		// remain.
		if (m!=null) {
			audio.trackInfoArtist = m.artist;
			audio.trackInfoAlbum = m.album;
			audio.trackInfoYear = m.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio40809.access$4900(audio);

		audio.showingTrackInfo = true;
		Audio40809.access$5300(audio);

		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
