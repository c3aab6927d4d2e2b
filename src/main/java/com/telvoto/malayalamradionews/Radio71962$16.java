/*
 * A callback that shows track info once metadata for an audio item arrives. It closes dialog 3,
 * fills the radio's trackInfo fields from the item and the metadata, sets showingTrackInfo, opens
 * dialog 2 and logs the metadata source.
 */
package com.telvoto.malayalamradionews;

final class Radio71962$16 implements TrackInfoListener {
    final Radio71962 radio;
	final AudioItem item;

	Radio71962$16(Radio71962 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(TrackMetadata meta) {
		this.radio.removeDialog(3);

		Radio71962.access$5000(this.radio);

		this.radio.trackInfoTitle = this.item.title;
		// With no metadata, artist, album and year become empty strings, so values from an earlier
		// track are not kept.
		if (meta != null) {
			this.radio.trackInfoArtist = meta.artist;
			this.radio.trackInfoAlbum = meta.album;
			this.radio.trackInfoYear = meta.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio71962.access$4800(this.radio);

		this.radio.showingTrackInfo = true;

		Radio71962.access$5200(this.radio);
		this.radio.showDialog(2);
		Analytics.trackDetail("Radio", "Show Track Info", "MediaMetadata");
	}
}
