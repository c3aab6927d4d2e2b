/*
 * Shows track info built only from the item's own title and description when metadata cannot be
 * read, clearing the other fields, cancelling the request and logging the fallback event.
 */
package com.telvoto.malayalamradionews;

final class TrackInfoFallbackRunnable implements Runnable
{
	final  Audio294081 audio;
	final  AudioItem item;
	TrackInfoFallbackRunnable(final Audio294081 audio294081, final AudioItem item)
	{
		audio = audio294081;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.cancelTrackInfoRequest();
		audio.refreshTrackInfoState();
		audio.trackTitle = item.title;
		// These are empty strings rather than null, the same values TrackInfoLoadedListener sets
		// when metadata is missing.
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.formatTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
