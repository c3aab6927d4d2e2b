/*
 * Fills the outer Audio40807's track-info fields from an AudioItem and the retrieved
 * TrackMetadata, refreshes the view, removes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.telvoto.malayalamradionews;

final class Audio40807$17 implements TrackInfoListener
{
    final Audio40807 outer;
    final AudioItem item;

    Audio40807$17(final Audio40807 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata metadata)
    {
        outer.removeDialog(3);

        outer.prepareMusicPlayerView();

        outer.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year so values from a track shown earlier do not
        // remain.
        if (metadata != null)
        {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Called only after every field is set, and showingTrackInfo is raised before
        // showDialog(2).
        outer.updateTrackInfoView();

        outer.showingTrackInfo = true;

        outer.pushCurrentScreenOrientation();
        outer.showDialog(2);

        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
