package com.telvoto.malayalamradionews;

final class Audio111869$18
  implements Runnable {
	final Audio111869 this$0;
	final AudioItem val$item;

	Audio111869$18(Audio111869 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		// Path with no metadata. Only the item's title and description are kept, and the analytics
		// label tells it apart from the metadata path.
		this$0.removeDialog(3);
		Audio111869.access$5100(this$0);
		Audio111869.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio111869.access$4900(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.logEvent("Audio",
				"Show Track Info", "Error (AssetFileDescriptor)");
	}
}
