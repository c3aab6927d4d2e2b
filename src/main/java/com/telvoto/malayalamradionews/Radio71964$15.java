/*
 * Relays a metadata fetch for one audio item back to its radio screen, and keeps the returned HTML
 * for two specific error codes.
 */
package com.telvoto.malayalamradionews;

final class Radio71964$15 implements MetadataFetchTask.ResultListener {
    final Radio71964 radio;
    final AudioItem item;

    Radio71964$15(final Radio71964 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onResult(final StreamMetadata streamMetadata) {
        Radio71964.access$2900(this.radio, this.item, streamMetadata);
    }

    @Override
    public void onError(final String lastBadHtml, final int n) {
        // Case -3 falls through into the -1 body, so both codes store the HTML on the screen; any
        // other code is ignored and leaves the previous value.
        switch (n) {
            case -3:
            case -1: {
                this.radio.lastBadHtml = lastBadHtml;
            }
        }
    }
}
