package com.telvoto.malayalamradionews;

final class Audio111881$17
    implements TrackInfoListener
{
                            
    final Audio111881 owner;
    final AudioItem item;

    @Override
    public final void onTrackMetadata(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.stopLoadingTrackInfo();
        owner.trackInfoTitle = item.title;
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
        // Fields are saved before dialog 2 is shown and the button visibility is updated.
        owner.saveTrackInfo();
        owner.showingTrackInfo = true;
        owner.updateMetaPlaylistButtonVisibility();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio111881$17(Audio111881 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
                        
}
