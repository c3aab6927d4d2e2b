package com.telvoto.malayalamradionews;

/**
 * Passes the download callbacks for one item to owner.
 */
final class Audio40806DownloadListener implements RemoteTrackInfoTask.DownloadListener {
	final Audio40806 owner;
	final AudioItem item;

	Audio40806DownloadListener(Audio40806 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		Audio40806.access$3100(owner, item, result);
	}

	@Override
	public final void onStatus(String type, int result_code) {
		// Only codes -3 and -1 record the type in owner.downloadError. All other codes are
		// ignored.
		switch (result_code) {
		case -3:
		case -1:
			owner.downloadError = type;
			break;

		default:
			break;
		}
	}
}//end of DownloadListener
