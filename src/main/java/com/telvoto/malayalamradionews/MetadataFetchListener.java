package com.telvoto.malayalamradionews;

/**
 * Passes the download callbacks for one item to owner.
 */
final class MetadataFetchListener implements MetadataFetchTask.ResultListener {
	final Audio40806 owner;
	final AudioItem item;

	MetadataFetchListener(Audio40806 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String type, int result_code) {
		// Only codes -3 and -1 record the type in owner.lastBadHtml. All other codes are
		// ignored.
		switch (result_code) {
		case -3:
		case -1:
			owner.lastBadHtml = type;
			break;

		default:
			break;
		}
	}
}//end of DownloadListener
