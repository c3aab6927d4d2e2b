/*
 * Shows the track-info dialog once metadata for an item has loaded, taking the title and
 * description from the AudioItem and the artist, album and year from the metadata. With null
 * metadata those three fields are set to empty rather than left over from the previous track. It
 * then sets showingTrackInfo, swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.telvoto.malayalamradionews;

final class TrackInfoResultListener implements TrackMetadataListener {
    
	final Audio40820 audio; final AudioItem item;
   
	TrackInfoResultListener(Audio40820 audio, AudioItem audioitem) { super(); this.audio = audio; item = audioitem; }
    
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
        
		audio.removeDialog(3);
        Audio40820.access$5100(audio);
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio40820.access$4900(audio);
        audio.showingTrackInfo = true;
        // Called here after showingTrackInfo is set, whereas ShowTrackInfoRunnable calls it before
        // the fields are filled.
        Audio40820.access$5300(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
