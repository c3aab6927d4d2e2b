/*
 * Receives the outcome of a metadata fetch for one audio item and passes successful metadata back
 * to Radio71962 together with that item.
 */
package com.telvoto.malayalamradionews;

final class Radio71962$15 implements MetadataFetchTask.ResultListener {
    final Radio71962 radio;
	final AudioItem item;

	Radio71962$15(Radio71962 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void onResult(StreamMetadata meta) {
		Radio71962.access$2900(this.radio, this.item, meta);
	}

	@Override
    public final void onError(String reason, int response) {
        // Only response codes -3 and -1 store the reason in lastBadHtml, and any other code is
        // ignored.
        switch (response) {
        case -3:
        case -1:
            this.radio.lastBadHtml = reason;
        }
	}
}
