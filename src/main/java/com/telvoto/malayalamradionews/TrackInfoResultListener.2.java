package com.telvoto.malayalamradionews;

/**
 * Forwards fetched metadata to the owner. Only error codes -3 and -1 keep the response, and all
 * other codes are ignored.
 */
final class TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
	private final Audio40801 owner;
	final AudioItem item;

	TrackInfoResultListener(Audio40801 owner_, AudioItem item_) {
		owner = owner_;
		item = item_;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String response, int error)
	{
		switch(error)
		{
		case -3:
		case -1:
			// keep the raw response of the failed request
			owner.lastBadHtml = response;
			break;
		default:
			break;
		}
	}
};
