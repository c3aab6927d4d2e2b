/*
 * Handles track metadata arriving for one audio item. It closes dialog 3, releases the owner's
 * track-info loader, fills the owner's track-info fields from the item and the metadata, refreshes
 * play mode and player state, then shows dialog 2 and logs the event.
 */
package com.telvoto.malayalamradionews;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio136722 owner;
	final AudioItem item;

	TrackInfoCallback(Audio136722 parentClass, AudioItem audioItem) {
		owner = parentClass;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.cleanupTrackInfoLoader();
		owner.trackInfoTitle = item.title;
		// A null metadata object blanks artist, album and year, so values from an earlier track
		// are not shown.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.determinePlayMode();
		owner.showingTrackInfo = true;
		owner.setPlayerState();
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
