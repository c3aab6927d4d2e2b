/*
 * Handles a metadata fetch for one audio item: results go to Audio111882.access$3100 with the
 * activity and item, and for error codes -3 and -1 the returned HTML is kept in
 * lastBadTrackInfoHtml.
 */
package com.telvoto.malayalamradionews;

final class Audio111882$16
	implements MetadataFetchTask.ResultListener
{
	final Audio111882 activity;
	final AudioItem val$item;
	
	Audio111882$16(Audio111882 this$0, AudioItem audioitem)
	{
		activity = this$0;
		val$item = audioitem;
	}
	
	@Override
	public final void onResult(StreamMetadata metadata)
	{
		Audio111882.access$3100(activity, val$item, metadata);
	}
	
	@Override
	public final void onError(String html, int responseCode)
	{
		switch (responseCode)
		{
			case -3:
			case -1:
				activity.lastBadTrackInfoHtml = html;
				break;
			default:
				break;
		}
	}
}
