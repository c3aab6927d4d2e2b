package com.telvoto.malayalamradionews;

final class Audio40806TrackInfoListener implements TrackInfoListener {
	final Audio40806 owner;
	final AudioItem item;

	Audio40806TrackInfoListener(Audio40806 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata data) {
		// Dialog 3 is removed before dialog 2 is shown below.
		owner.removeDialog(3);
		Audio40806.access$5100(owner);

		owner.infoTitle = item.title;
		// Null metadata leaves the artist, album and genre as empty strings, not null.
		if (data != null) {
			owner.infoArtist = data.artist;
			owner.infoAlbum = data.album;
			owner.infoGenre = data.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;

		// All info fields are set before this call and before dialog 2 is shown.
		Audio40806.access$4900(owner);

		owner.showingTrackInfo = true;
		Audio40806.access$5300(owner);
		owner.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}//end of Audio40806TrackInfoListener
