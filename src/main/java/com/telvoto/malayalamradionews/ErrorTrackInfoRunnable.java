/*
 * Used when fetching track info fails: it closes dialog 3 and stops and resets retrieval. It then
 * fills the owner's track fields from the AudioItem's title and duration only, with blank
 * metadata, shows dialog 2 and logs an analytics event.
 */
package com.telvoto.malayalamradionews;

final class ErrorTrackInfoRunnable implements Runnable {

	final Audio136701 owner;

	final AudioItem item;

	ErrorTrackInfoRunnable(Audio136701 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run(){
		owner.removeDialog(3);
		owner.cancelTrackInfoRetrieval();
		owner.resetTrackInfoRetrieval();
		owner.trackTitle = item.title;
		owner.albumTitle = "";
		owner.artistName = "";
		owner.genreName = "";
		owner.year = "";
		owner.duration = item.duration;
		owner.updateTrackDetails();
		owner.trackInfoRequestPending = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
