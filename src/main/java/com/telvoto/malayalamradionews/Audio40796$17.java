/*
 * Fills the activity's track-info fields from a metadata lookup for one item, then shows dialog 2
 * and logs an analytics event. Title and description always come from the item. Artist, album and
 * year come from the metadata, or are blank when it is null, and the shoutcast field is always
 * cleared.
 */
package com.telvoto.malayalamradionews;

/**
 * Track Info Listener
 */

final class Audio40796$17 implements TrackInfoListener {
    final Audio40796 audio;
	final AudioItem item;

    Audio40796$17(Audio40796 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
    	this.audio.removeDialog(3);
		Audio40796.access$5100(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.audio.trackInfoArtist = metadata.artist;
			this.audio.trackInfoAlbum = metadata.album;
			this.audio.trackInfoYear = metadata.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
    	this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio40796.access$4900(this.audio);
		this.audio.showingTrackInfo = true;
		Audio40796.access$5300(this.audio);
		this.audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
