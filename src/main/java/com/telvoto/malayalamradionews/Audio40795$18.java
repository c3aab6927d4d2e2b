/*
 * Runnable that closes dialog 3, fills the activity's track fields from the AudioItem's title and
 * description alone, shows dialog 2, and logs an analytics event marking the AssetFileDescriptor
 * error path.
 */
package com.telvoto.malayalamradionews;

final class Audio40795$18 implements Runnable {
	@Override
	public final void run() {
		this$0.removeDialog(3);
        Audio40795.access$5100(this$0);
        Audio40795.access$5300(this$0);
        // use item data
        this$0.trackTitle = item.title;
        // Blanking these fields replaces values left from an earlier track.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        
		Audio40795.access$4900(this$0);

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		
	   	Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Audio40795$18(Audio40795 audio40795, AudioItem audioitem) {
		this.this$0 = audio40795;
		this.item = audioitem;
	}
	
	final Audio40795 this$0;
	final AudioItem item;
}
