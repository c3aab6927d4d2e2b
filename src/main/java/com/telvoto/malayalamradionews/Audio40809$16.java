/*
 * Forwards a metadata fetch result for one item to its Audio40809 activity and keeps the error
 * text for two error codes.
 */
package com.telvoto.malayalamradionews;

final class Audio40809$16 implements MetadataFetchTask.ResultListener {
	final Audio40809 audio;
	final AudioItem item;

	Audio40809$16(Audio40809 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamMetadata m) {
		Audio40809.access$3100(audio, item, m);
	}

	@Override
	public final void onError(String e, final int error) {
		// Codes -3 and -1 store the text in lastBadHtml; any other code is ignored.
		switch (error) {
		case -3:
		case -1:
			audio.lastBadHtml = e;
		default:
		}
	}
}
