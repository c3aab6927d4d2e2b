/*
 * Shows dialog 2 after removing dialog 3, using only the item's title and description with blank
 * artist, album, year and Shoutcast fields. It logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.telvoto.malayalamradionews;

final class Audio111880$18 implements Runnable {
	final Audio111880 owner;
	final AudioItem item;

	Audio111880$18(Audio111880 audio111880, AudioItem audioItem) {
		this.owner = audio111880;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio111880.access$5100(owner);
		Audio111880.access$5300(owner);
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		Audio111880.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
