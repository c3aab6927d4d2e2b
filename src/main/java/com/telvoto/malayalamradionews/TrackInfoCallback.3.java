package com.telvoto.malayalamradionews;

final class TrackInfoCallback implements TrackInfoListener
{
	private final Audio40801 owner;
	private final AudioItem item;

	TrackInfoCallback(Audio40801 owner_, AudioItem item_) {
		owner = owner_;
		item = item_;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
	 * item. Null metadata gives empty artist, album and year rather than values left from an
	 * earlier track.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if(metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs only after every field has been set.
		owner.parseTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
};
