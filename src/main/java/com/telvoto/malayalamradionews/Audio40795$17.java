package com.telvoto.malayalamradionews;

final class Audio40795$17 implements TrackInfoListener {
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		Audio40795.access$5100(this$0);
		
		// title to use if no metadata is available
		this$0.trackTitle = item.title;
		// process the metadata if any
		if (metadata != null) {
			// use the metadata values
			this$0.trackArtist = metadata.artist;
			this$0.trackAlbum = metadata.album;
			this$0.trackYear = metadata.year;
		} else {
			// no metadata; fall back to default values
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		// no shoutcast url
		this$0.trackShoutcast = "";
		
		// use the description as-is
		this$0.trackDescription = item.description;
		
		Audio40795.access$4900(this$0);

		// All track fields are set before dialog 2 opens, so it shows values for this item.
		this$0.showingTrackInfo = true;
		Audio40795.access$5300(this$0);
		this$0.showDialog(2);

	   	Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	Audio40795$17(Audio40795 audio40795, AudioItem audioitem) {
		this.this$0 = audio40795;
		this.item = audioitem;
	}
	 
	final Audio40795 this$0;
	final AudioItem item;
}
