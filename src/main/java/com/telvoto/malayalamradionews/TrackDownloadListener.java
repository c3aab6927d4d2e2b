/*
 * Passes download results for one AudioItem to the owner's onTrackDownloaded. It keeps a message
 * as the owner's errorMessage only for codes -3 and -1 and ignores messages with any other code.
 */
package com.telvoto.malayalamradionews;

final class TrackDownloadListener implements RemoteTrackInfoTask.DownloadListener {

	final Audio136701 owner;

	final AudioItem item;

	TrackDownloadListener(Audio136701 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		owner.onTrackDownloaded(item, result);
	}

	@Override
	public final void onDownloadMessage(String message, int errorCode)
	{
		switch(errorCode)
		{
			// only these codes carry an error message
			case -3:
			case -1: {
				owner.errorMessage = message;
				break;
			}
			default:
				break;
		}
	}
}
