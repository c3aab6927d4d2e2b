/*
 * Runnable that shows the track-info dialog with only the AudioItem's title and description,
 * blanks every other field, and logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.telvoto.malayalamradionews;

final class Audio294097$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Here the layout is refreshed before showingTrackInfo becomes true, the reverse of the
        // order in Audio294097$17.
        outer.refreshTrackInfoLayout();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDisplay();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio294097 outer;
    final AudioItem item;

    Audio294097$18(Audio294097 audio294097, AudioItem audioitem)
    {
        outer = audio294097;
        item = audioitem;
    }
}
