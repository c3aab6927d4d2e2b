/*
 * Handles track metadata for one item. It closes dialog 3, stops the pending request, fills the
 * owner's track-info fields from the item and the metadata, then refreshes controls, shows dialog
 * 2 and logs an analytics event.
 */
package com.telvoto.malayalamradionews;

final class Audio40802$17 implements TrackInfoListener {
	final Audio40802 owner;
	final AudioItem item;

	Audio40802$17(Audio40802 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		this.owner.removeDialog(3);
		this.owner.stopTrackInfoRequest();
		this.owner.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoText();
		this.owner.showingTrackInfo = true;
		this.owner.refreshControls();
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
