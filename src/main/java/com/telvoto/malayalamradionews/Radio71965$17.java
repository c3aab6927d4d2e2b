/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * clearing the other track-info fields and logging the event under an error label.
 */
package com.telvoto.malayalamradionews;

final class Radio71965$17
    implements Runnable
{

    final Radio71965 this$0;
    final AudioItem val$item;

    Radio71965$17(Radio71965 radioActivity, AudioItem audioItem)
    {
        this$0 = radioActivity;
        val$item = audioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio71965.access$5000(this$0);
        // Unlike Radio71965$16, access$5200 runs here before the fields are filled and before
        // showingTrackInfo is set.
        Radio71965.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio71965.access$4800(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
