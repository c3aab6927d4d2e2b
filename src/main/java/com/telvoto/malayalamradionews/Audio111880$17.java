/*
 * Fills Audio111880's track-info fields from a TrackMetadata result for one AudioItem, removes
 * dialog 3, shows dialog 2 and logs an analytics event. Title and description always come from the
 * item, while artist, album and year come from the metadata, or become empty strings when it is
 * null. The Shoutcast field is always cleared.
 */
package com.telvoto.malayalamradionews;

final class Audio111880$17 implements TrackInfoListener {
	final Audio111880 owner;
	final AudioItem item;

	Audio111880$17(Audio111880 audio111880, AudioItem audioItem) {
		this.owner = audio111880;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata tm) {
		owner.removeDialog(3);
		Audio111880.access$5100(owner);
		owner.trackInfoTitle = this.item.title;
		if (tm == null) {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		} else {
			owner.trackInfoArtist = tm.artist;
			owner.trackInfoAlbum = tm.album;
			owner.trackInfoYear = tm.year;
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		Audio111880.access$4900(owner);
		owner.showingTrackInfo = true;
		Audio111880.access$5300(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
