/*
 * Fills the activity's track-info fields from the metadata returned for one audio item, removes
 * dialog 3 and shows dialog 2. Title and description always come from the item, while artist,
 * album and year come from the track.
 */
package com.telvoto.malayalamradionews;

final class Radio71965$16 implements TrackInfoListener
{
    final Radio71965 this$0;
    final AudioItem val$item;

    Radio71965$16(Radio71965 radioActivity, AudioItem audioItem)
    {
        this$0 = radioActivity;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata track)
    {
        this$0.removeDialog(3);
        Radio71965.access$5000(this$0);
        this$0.trackInfoTitle = val$item.title;
        // With a null track the three fields become empty strings, so dialog 2 still opens with
        // only the item's title and description.
        if (track != null)
        {
            this$0.trackInfoArtist = track.artist;
            this$0.trackInfoAlbum = track.album;
            this$0.trackInfoYear = track.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio71965.access$4800(this$0);
        this$0.showingTrackInfo = true;
        Radio71965.access$5200(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
