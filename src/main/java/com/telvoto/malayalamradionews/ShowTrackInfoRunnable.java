package com.telvoto.malayalamradionews;

final class ShowTrackInfoRunnable implements Runnable
{
	private final Audio40801 owner;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio40801 owner_, AudioItem item_) {
		owner = owner_;
		item = item_;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.parseTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
};
