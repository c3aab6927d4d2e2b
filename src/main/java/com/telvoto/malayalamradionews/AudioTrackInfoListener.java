/*
 * Takes a finished track-info lookup for one item, copies the item's title and description and any
 * artist, album and year into the owner's fields, clears its pending task and item, then swaps
 * owner dialog 3 for dialog 2.
 */
package com.telvoto.malayalamradionews;

final class AudioTrackInfoListener implements TrackInfoListener {
	final Audio40806 owner;
	final AudioItem item;

	AudioTrackInfoListener(Audio40806 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata data) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;

		owner.trackInfoTitle = item.title;
		// Null metadata leaves the artist, album and year as empty strings, not null.
		if (data != null) {
			owner.trackInfoArtist = data.artist;
			owner.trackInfoAlbum = data.album;
			owner.trackInfoYear = data.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Each new result starts at the top, not at an earlier scroll offset.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}//end of AudioTrackInfoListener
