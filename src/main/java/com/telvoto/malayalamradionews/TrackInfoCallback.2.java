package com.telvoto.malayalamradionews;

/**
 * Fills the track info fields from media metadata and shows the info dialog.
 */
final class TrackInfoCallback implements TrackMetadataListener {
	final AudioItem audioItem;
	final Audio294087 outer;
	
	TrackInfoCallback(Audio294087 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackMetadata(TrackMetadata trackInfo) {
		// Dialog 3 is removed and handlers are re-registered before dialog 2 is shown.
		this.outer.removeDialog(3);
		this.outer.removeTrackInfoDialogHandlers();
		this.outer.trackInfoTitle = this.audioItem.title;
		
		// Null metadata yields empty strings, so the dialog never receives null fields.
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		// No shoutcast text comes from this source, so it is always cleared.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;
		this.outer.registerTrackInfoDialogHandlers();
		this.outer.showingTrackInfo = true;
		this.outer.setTrackInfoDialogMetadata();
		this.outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
