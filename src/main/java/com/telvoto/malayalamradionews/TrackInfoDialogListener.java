/*
 * Receives track metadata, closes dialog 3 and stops retrieval. It takes album, artist and genre
 * from the info, or blanks them when the info is null, and always blanks the year. It then updates
 * the details, marks a request pending, resets retrieval and shows dialog 2.
 */
package com.telvoto.malayalamradionews;

final class TrackInfoDialogListener implements TrackInfoListener {

	final Audio136701 owner;

	final AudioItem item;

	TrackInfoDialogListener(Audio136701 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info) {
		owner.removeDialog(3);
		owner.cancelTrackInfoRetrieval();
		owner.trackTitle = item.title;
		if (info != null) {
			owner.albumTitle = info.album;
			owner.artistName = info.artist;
			owner.genreName = info.genre;
		}
		else {
			owner.albumTitle = "";
			owner.artistName = "";
			owner.genreName = "";
		}
		owner.year = "";
		owner.duration = item.duration;
		owner.updateTrackDetails();
		owner.trackInfoRequestPending = true;
		owner.resetTrackInfoRetrieval();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
