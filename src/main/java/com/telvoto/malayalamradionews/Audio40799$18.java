/*
 * Shows the owner's track-info dialog using only the item's title and description, with artist,
 * album, year and shoutcast blanked, and logs the AssetFileDescriptor error event.
 */
package com.telvoto.malayalamradionews;

final class Audio40799$18 implements Runnable {
    final Audio40799 owner;
    final AudioItem item;

    Audio40799$18(Audio40799 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfoDlg();
        owner.stopPlayerAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.createTrackInfoContent();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
