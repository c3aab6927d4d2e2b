/*
 * Closes dialog 3 on the owner, loads its track-info fields from the given audio item, then opens
 * dialog 2 and logs an analytics event for this fallback path.
 */
package com.telvoto.malayalamradionews;

final class Audio40806TrackInfoTask implements Runnable {
	final Audio40806 owner;
	final AudioItem item;

	Audio40806TrackInfoTask(Audio40806 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio40806.access$5100(owner);
		Audio40806.access$5300(owner);
		owner.infoTitle = item.title;

		// These fields have no source in the item, so they are set blank to replace any earlier
		// track's values.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;

		Audio40806.access$4900(owner);

		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}//end of TrackInfoTask
