/*
 * Passes a metadata-fetch result for one AudioItem to Audio111878's track info dialog; error codes
 * -3 and -1 keep the returned html in lastBadHtml, and other codes are ignored.
 */
package com.telvoto.malayalamradionews;

final class Audio111878$16 implements MetadataFetchTask.ResultListener {
	
	final Audio111878 audio;
	final AudioItem item;
	
	/* package */Audio111878$16(final Audio111878 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onError(String html, int code) {
		switch (code) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
		}
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		Audio111878.showTrackInfoDialog(audio, item, metadata);
	}
}
