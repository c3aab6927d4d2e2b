/*
 * A Runnable that closes dialog 3 and shows track info for an audio item with no metadata. Title
 * and description come from the item and every other field is empty. It then opens dialog 2 and
 * logs the case as an AssetFileDescriptor error.
 */
package com.telvoto.malayalamradionews;

final class Radio71962$17 implements Runnable {
    final Radio71962 radio;
	final AudioItem item;

	Radio71962$17(Radio71962 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void run() {
		this.radio.removeDialog(3);
		Radio71962.access$5000(this.radio);
		Radio71962.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio71962.access$4800(this.radio);
        this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
        Analytics.trackDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
