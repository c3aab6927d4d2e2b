/*
 * Fills the activity's track-info fields once track metadata arrives, then shows the track-info
 * dialog. Title and description come from the captured AudioItem, while artist, album and year
 * come from the metadata. The Shoutcast field is always blanked. Dialog 3 is removed first, and
 * dialog 2 is shown only after showingTrackInfo is set.
 */
package com.telvoto.malayalamradionews;

final class Audio293406$17 implements TrackInfoListener {
    final /* synthetic */ Audio293406 audio;
    final /* synthetic */ AudioItem item;

    Audio293406$17(Audio293406 activity, AudioItem ai) {
	this.audio = activity;
	this.item = ai;
    }

    @Override
    public void onTrackInfo(TrackMetadata metadata) {
	this.audio.removeDialog(3);	
	Audio293406.access$5100(this.audio);
	this.audio.trackInfoTitle = this.item.title;
	// A null metadata still shows the dialog, with artist, album and year blanked.
	if (metadata!=null) {
	    this.audio.trackInfoArtist = metadata.artist;
	    this.audio.trackInfoAlbum = metadata.album;
	    this.audio.trackInfoYear = metadata.year;
	} else {
	    this.audio.trackInfoArtist = "";
	    this.audio.trackInfoAlbum = "";
	    this.audio.trackInfoYear = "";
	}
	this.audio.trackInfoShoutcast = "";
	this.audio.trackInfoDescription = this.item.description;
	Audio293406.access$4900(this.audio);
	this.audio.showingTrackInfo = true;
	Audio293406.access$5300(this.audio);
	this.audio.showDialog(2);
	// The event records MediaMetadata as the source of the track info.
	Analytics.trackEvent("Audio","Show Track Info","MediaMetadata");
    }
}
