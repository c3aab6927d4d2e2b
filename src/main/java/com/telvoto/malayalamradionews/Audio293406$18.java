/*
 * Runnable that shows the track-info dialog using only the AudioItem's title and description, with
 * artist, album, year and Shoutcast blanked. It follows the same removeDialog(3), field update,
 * showingTrackInfo and showDialog(2) sequence as the metadata listener, but calls access$5300
 * before filling the fields. It logs the AssetFileDescriptor error as the event label.
 */
package com.telvoto.malayalamradionews;

final class Audio293406$18 implements Runnable {
    final /* synthetic */ Audio293406 audio;
    final /* synthetic */ AudioItem item;

    Audio293406$18(Audio293406 activity, AudioItem ai) {
	this.audio = activity;
	this.item = ai;
    }

    @Override
    public void run() {
	this.audio.removeDialog(3);	
	Audio293406.access$5100(this.audio);
	Audio293406.access$5300(this.audio);
	this.audio.trackInfoTitle = this.item.title;
	this.audio.trackInfoArtist = "";
	this.audio.trackInfoAlbum = "";
	this.audio.trackInfoYear = "";
	this.audio.trackInfoShoutcast = "";
	this.audio.trackInfoDescription = this.item.description;
	Audio293406.access$4900(this.audio);
	this.audio.showingTrackInfo = true;
	this.audio.showDialog(2);
	Analytics.trackEvent("Audio","Show Track Info","Error (AssetFileDescriptor)");
    }
}
