package com.telvoto.malayalamradionews;

/**
 * Passes HTML metadata results for one audio item back to the owning Audio294087.
 */
final class TrackInfoResultListener implements HtmlMetadataFetcher.Listener {
	final AudioItem audioItem;
	final Audio294087 outer;
	
	TrackInfoResultListener(Audio294087 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onResult(HtmlMetadataResult HTTPResultsMetadata) {
		this.outer.showTrackInfo(audioItem, HTTPResultsMetadata);
	}

	@Override
	public final void onInvalidHtml(String invalidHTML, int websiteProtectType) {
		// Keep the page's HTML only for these protection types
		switch (websiteProtectType)
		{
		// Only these two types keep the HTML on outer. All other types drop it.
		case -3:
		case -1:
			outer.lastBadHtml = invalidHTML;
			break;
		}
	}
}
