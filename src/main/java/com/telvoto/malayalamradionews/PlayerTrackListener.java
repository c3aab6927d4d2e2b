/*
 * Relays the result of a metadata fetch for one audio item to its owner: success goes to
 * afterAfterTrackCommand, while error codes -3 and -1 store the stream title in
 * lastBadTrackInfoHtml and other codes are ignored.
 */
package com.telvoto.malayalamradionews;

final class PlayerTrackListener implements MetadataFetchTask.ResultListener {

	final Audio136722 owner;
	final AudioItem item;

	PlayerTrackListener(Audio136722 parentClass, AudioItem audioItem) {
		owner = parentClass;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		owner.afterAfterTrackCommand(item, metadata);
	}

	@Override
	public final void onError(String streamTitle, int errorCode) {
		switch (errorCode){
			case -3:
			case -1:{
				owner.lastBadTrackInfoHtml = streamTitle;
				break;
			}
		}
	}

}
