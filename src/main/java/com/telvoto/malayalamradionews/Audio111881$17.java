/*
 * Receives track metadata for one item, closes dialog 3, fills the owner's track-info fields and
 * opens dialog 2, then logs an analytics event.
 */
package com.telvoto.malayalamradionews;

final class Audio111881$17
    implements TrackInfoListener
{
                            
    final Audio111881 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Null metadata sets artist, album and year to empty strings so no values from an earlier
        // item remain; title and description always come from the item.
        if (metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top, and the pending item is cleared before it shows.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio111881$17(Audio111881 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
                        
}
