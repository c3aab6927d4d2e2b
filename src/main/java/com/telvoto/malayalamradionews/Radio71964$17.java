/*
 * Fallback run when track details can't be read: removes dialog 3 and shows dialog 2 with only the
 * item's title and description, all other fields blanked.
 */
package com.telvoto.malayalamradionews;

final class Radio71964$17 implements Runnable {
    final Radio71964 radio;
    final AudioItem item;

    Radio71964$17(final Radio71964 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        Radio71964.access$5000(this.radio);
        Radio71964.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio71964.access$4800(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        // The third argument marks this failure path, so the logged event differs from the
        // MediaMetadata success path.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
