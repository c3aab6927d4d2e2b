/*
 * Callback run when file metadata arrives for one item. It closes dialog 3 and fills Audio40808's
 * track-info fields, then opens dialog 2 and logs an analytics event. Title and description always
 * come from the item, and the scroll position is reset to zero.
 */
package com.telvoto.malayalamradionews;

final class TrackInfoFileListener implements TrackInfoListener {

    TrackInfoFileListener(Audio40808 audio40808, AudioItem audioitem) {
        outer = audio40808;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null metadata result still opens the dialog, with artist, album and year left blank.
        if (trackmetadata != null) {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio40808 outer;
    final AudioItem item;
}
