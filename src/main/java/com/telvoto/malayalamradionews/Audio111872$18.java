/*
 * Shows the track-info dialog for one item with only its title and description, clearing the
 * artist, album, year and Shoutcast fields first.
 */
package com.telvoto.malayalamradionews;

final class Audio111872$18 implements Runnable
{
    final Audio111872 audio;
    final AudioItem item;

    Audio111872$18(Audio111872 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.cancelGettingTrackInfo();
        audio.isTrackOrPlayback();
        audio.trackInfoTitle = item.title;
        audio.trackInfoAlbum = "";
        audio.trackInfoArtist = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
        audio.negateResumeScanOnOff();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // This analytics label tells this path apart from the metadata path, which logs
        // MediaMetadata.
        AudioAnalytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
