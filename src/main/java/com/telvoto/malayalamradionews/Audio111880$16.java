/*
 * Receives the result of a MetadataFetchTask for one AudioItem and passes the stream metadata to
 * Audio111880 through access$3100. On error codes -3 or -1 it stores the failing URL in
 * owner.lastBadHtmlUrl and ignores all other codes.
 */
package com.telvoto.malayalamradionews;

final class Audio111880$16 implements MetadataFetchTask.ResultListener {
	final Audio111880 owner;
	final AudioItem item;

	Audio111880$16(Audio111880 audio111880, AudioItem audioItem) {
		this.owner = audio111880;
		this.item = audioItem;
	}

	@Override
	public final void onResult(StreamMetadata result) {
		Audio111880.access$3100(this.owner, item, result);
	}

	@Override
	public final void onError(String url, int responseCode) {
		switch (responseCode) {
			case -3:
			case -1:
				// Remember this URL for later lookups
				owner.lastBadHtmlUrl = url;
				break;
			default:
				break;
		}
	}
}
