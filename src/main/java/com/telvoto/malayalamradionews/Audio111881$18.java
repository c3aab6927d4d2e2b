/*
 * Shows track info for one item using only its title and description, blanking artist, album, year
 * and the Shoutcast field, after closing dialog 3; it then logs an analytics event labelled as an
 * error.
 */
package com.telvoto.malayalamradionews;

final class Audio111881$18
    implements Runnable
{

    final Audio111881 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio111881$18(Audio111881 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
