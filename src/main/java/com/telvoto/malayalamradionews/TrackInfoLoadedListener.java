/*
 * Receives metadata for a track, fills the activity's track fields from it, then shows the info
 * dialog and logs the event. Title and description always come from the item; artist, album and
 * year come from the metadata, or become empty when it is null.
 */
package com.telvoto.malayalamradionews;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final  Audio294081 audio;
	final  AudioItem item;
	TrackInfoLoadedListener(final Audio294081 audio294081, final AudioItem item)
	{
		audio = audio294081;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata trackmetadata)
	{
		audio.removeDialog(3);
		audio.cancelTrackInfoRequest();
		audio.trackTitle = item.title;
		if (trackmetadata != null)
		{
			audio.trackArtist = trackmetadata.artist;
			audio.trackAlbum = trackmetadata.album;
			audio.trackYear = trackmetadata.year;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.formatTrackInfo();
		audio.showingTrackInfo = true;
		// State is refreshed after the fields are set and before the dialog is shown.
		audio.refreshTrackInfoState();
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
