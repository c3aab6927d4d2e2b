/*
 * Shows the track-info dialog with only the item's title and description. Artist, album, year and
 * the shoutcast field are cleared, and the analytics label marks the AssetFileDescriptor error.
 */
package com.telvoto.malayalamradionews;

final class Audio40807$18 implements Runnable
{
    final Audio40807 outer;
    final AudioItem item;

    Audio40807$18(final Audio40807 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    /* Open a track info dialog without the MediaMetadataRetriever information */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.prepareMusicPlayerView();
        outer.pushCurrentScreenOrientation();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Runs after the fields are set, so the view shows this item's values.
        outer.updateTrackInfoView();

        outer.showingTrackInfo = true;

        outer.showDialog(2);

        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
