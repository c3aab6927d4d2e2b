/*
 * Fills the owner's track-info fields from the item and the given metadata, removes dialog 3,
 * builds the content, shows dialog 2 and logs an analytics event.
 */
package com.telvoto.malayalamradionews;

final class Audio40799$17 implements TrackInfoListener {
    final Audio40799 owner;
    final AudioItem item;

    Audio40799$17(Audio40799 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metaData) {
        owner.removeDialog(3);
        owner.dismissTrackInfoDlg();
        owner.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year instead of keeping the values of a
        // previously shown track.
        if (metaData != null) {
            owner.trackInfoArtist = metaData.artist;
            owner.trackInfoAlbum = metaData.album;
            owner.trackInfoYear = metaData.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.createTrackInfoContent();
        owner.showingTrackInfo = true;
        owner.stopPlayerAnimation();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
