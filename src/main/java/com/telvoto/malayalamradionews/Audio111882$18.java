/*
 * Shows dialog 2 for one item when its metadata could not be read: only the title and description
 * come from the item, the other track-info fields are emptied, and an analytics event records the
 * failure case.
 */
package com.telvoto.malayalamradionews;

final class Audio111882$18
	implements Runnable
{
	final Audio111882 activity;
	final AudioItem val$item;
	
	Audio111882$18(Audio111882 this$0, AudioItem audioitem)
	{
		activity = this$0;
		val$item = audioitem;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio111882.access$5100(activity);
		Audio111882.access$5300(activity);
		activity.trackInfoTitle = val$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		Audio111882.access$4900(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
