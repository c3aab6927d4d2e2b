package com.telvoto.malayalamradionews;

/**
 * Displays the Track Info dialog with valid data but no metadata (no track info)
 */
final class TrackInfoErrorRunnable implements Runnable {
    /**
     * Activity that shows the track info
     */
    final Audio40814 owner;
    /**
     * Item whose track info is requested
     */
    final AudioItem item;

    TrackInfoErrorRunnable(Audio40814 rec, AudioItem item)
        {
            this.owner = rec;
            this.item = item;
        }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 opens. resetTrackInfo clears earlier values.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Artist, album and year stay blank because no metadata is available. Only the item's own
        // title and description are shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
