/*
 * Handles a metadata fetch for one item: a result goes with that item to the owner's
 * showTrackInfo, error codes -3 and -1 store the HTML in lastBadHtml, and other codes are ignored.
 */
package com.telvoto.malayalamradionews;

final class Audio40802$16 implements MetadataFetchTask.ResultListener {
	final Audio40802 owner;
	final AudioItem item;

	Audio40802$16(Audio40802 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String html, int status) {
		switch (status) {
		case -3:
		case -1:
			this.owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}
}
