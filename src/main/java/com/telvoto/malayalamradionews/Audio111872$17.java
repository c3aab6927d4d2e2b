/*
 * Fills the Audio111872 track-info fields for one item from fetched track metadata, then shows
 * dialog 2, after removing dialog 3 and stopping the pending fetch.
 */
package com.telvoto.malayalamradionews;

final class Audio111872$17 implements TrackInfoListener
{
    final Audio111872 audio;
    final AudioItem item;

    Audio111872$17(Audio111872 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.cancelGettingTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so no values from an earlier track remain.
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.negateResumeScanOnOff();
        audio.showingTrackInfo = true;
        audio.isTrackOrPlayback();
        audio.showDialog(2);
        AudioAnalytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
