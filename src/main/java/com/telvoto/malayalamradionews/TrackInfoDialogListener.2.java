package com.telvoto.malayalamradionews;

/**
 * Handles the result of a track info lookup and populates the Track Info dialog
 */
final class TrackInfoDialogListener implements TrackInfoListener {
    /**
     * Activity that shows the track info
     */
    final Audio40814 owner;
    /**
     * Item whose track info is requested
     */
    final AudioItem item;

    TrackInfoDialogListener(Audio40814 rec, AudioItem item)
    {
        this.owner = rec;
        this.item = item;
    }

    /**
     * Handles fetched metadata and populates the Track Info dialog
     */
    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // Dialog 3 is removed before the Track Info dialog (2) is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty rather than keeping values from an
        // earlier lookup.
        if (metadata!= null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfo();
        owner.showingTrackInfo = true;

        // All owner fields are set before the dialog is prepared and shown.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);

        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
