/*
 * Handles a failed track-info read for one audio item. It closes dialog 3 and releases the loader,
 * then fills only the title and description from the item, blanks artist, album, year and
 * shoutcast, shows dialog 2 and logs the error source.
 */
package com.telvoto.malayalamradionews;

final class TrackInfoErrorRunnable implements Runnable {

	private final Audio136722 owner;
	private final AudioItem item;

	TrackInfoErrorRunnable(Audio136722 parentClass, AudioItem audioItem) {
		owner = parentClass;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cleanupTrackInfoLoader();
		owner.setPlayerState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.determinePlayMode();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
