/*
 * Fills the owner's track-info fields from a TrackMetadata callback and then shows dialog 2, after
 * removing dialog 3 and clearing earlier values with resetTrackInfo.
 */
package com.telvoto.malayalamradionews;

final class Audio294097$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked; title and
        // description always come from the AudioItem.
        if (trackmetadata != null)
        {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDisplay();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoLayout();
        outer.showDialog(2);
        // Logs the event with the source label MediaMetadata.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio294097 outer;
    final AudioItem item;

    Audio294097$17(Audio294097 audio294097, AudioItem audioitem)
    {
        outer = audio294097;
        item = audioitem;
    }
}
