/*
 * Runs when metadata can't be read. It follows the same steps as Audio40802$17 but blanks artist,
 * album and year, shows only the item's title and description, and logs its own analytics label.
 */
package com.telvoto.malayalamradionews;

final class Audio40802$18 implements Runnable {
	final Audio40802 owner;
	final AudioItem item;

	Audio40802$18(Audio40802 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.stopTrackInfoRequest();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoText();
		this.owner.showingTrackInfo = true;
		this.owner.refreshControls();
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
