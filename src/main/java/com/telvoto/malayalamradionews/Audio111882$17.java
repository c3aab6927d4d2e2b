/*
 * Fills the activity's track-info fields from the item and its track metadata, then shows dialog 2
 * and logs a "MediaMetadata" analytics event.
 */
package com.telvoto.malayalamradionews;

final class Audio111882$17
	implements TrackInfoListener
{
	final Audio111882 activity;
	final AudioItem val$item;
	
	Audio111882$17(Audio111882 this$0, AudioItem audioitem)
	{
		activity = this$0;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata)
	{
		activity.removeDialog(3);
		Audio111882.access$5100(activity);
		activity.trackInfoTitle = val$item.title;
		// Without metadata, artist, album and year become empty strings, so no values from an
		// earlier track are shown.
		if (trackMetadata != null)
		{
			activity.trackInfoArtist = trackMetadata.artist;
			activity.trackInfoAlbum = trackMetadata.album;
			activity.trackInfoYear = trackMetadata.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		Audio111882.access$4900(activity);
		activity.showingTrackInfo = true;
		Audio111882.access$5300(activity);
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
