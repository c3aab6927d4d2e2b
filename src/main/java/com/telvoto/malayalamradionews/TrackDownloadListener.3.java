/*
 * Forwards a finished download to Audio40820.showTrackInfo together with the stored item, and
 * keeps status messages only for codes -3 and -1.
 */
package com.telvoto.malayalamradionews;

final class TrackDownloadListener implements TrackDownloader.Listener {
    final Audio40820 audio; final AudioItem item;
    TrackDownloadListener(Audio40820 audio, AudioItem audioitem) {
        super();
        this.audio = audio;
        item = audioitem;
    }
    @Override
    public final void onDownloaded(DownloadResult result) {
        Audio40820.showTrackInfo(audio, item, result);
    }
    @Override
    public final void onStatus(String message, int status) {
        // Every other status code is ignored, and a later matching message overwrites
        // lastBad7Html.
        switch(status) {
        case -3: 
        case -1: 
            audio.lastBad7Html = message;
            break;

        default:     
            break;
        }
    }
}
