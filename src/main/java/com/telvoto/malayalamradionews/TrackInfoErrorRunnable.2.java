package com.telvoto.malayalamradionews;

/**
 * Fallback when metadata cannot be read: it shows the dialog with only the title and description.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio294087 outer;
	final AudioItem audioItem;
	
	TrackInfoErrorRunnable(Audio294087 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.removeTrackInfoDialogHandlers();
		this.outer.setTrackInfoDialogMetadata();
		this.outer.trackInfoTitle = this.audioItem.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;
		this.outer.registerTrackInfoDialogHandlers();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
