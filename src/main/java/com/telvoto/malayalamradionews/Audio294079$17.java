/*
 * Shows the track info dialog once media metadata arrives for an item. It closes dialog 3, hides
 * the progress indicator, and fills the track info fields from the item and the metadata before
 * preparing the views and opening dialog 2. It also logs an analytics event.
 */
package com.telvoto.malayalamradionews;

final class Audio294079$17 implements TrackInfoListener {
	final Audio294079 audio;
	final AudioItem item;
	
	Audio294079$17(Audio294079 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		audio.removeDialog(3);

		audio.hideTrackInfoProgress();

		audio.trackInfoTitle = item.title;

		// Without metadata, artist, album and year are set to empty strings rather than keeping
		// values from an earlier track.
		if (null != metadata) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = item.description;

		audio.prepareTrackInfoViews();

		audio.showingTrackInfo= true;

		audio.resetTrackInfoViews();

		audio.showDialog(2);

		// Analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
