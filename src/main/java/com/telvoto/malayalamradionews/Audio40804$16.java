package com.telvoto.malayalamradionews;

//
// Adds a UI listener to the remote track info task for the specified item
//
final class Audio40804$16 implements RemoteTrackInfoTask.DownloadListener {
    final Audio40804  audio;
    final AudioItem item;

    Audio40804$16(Audio40804 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    /**
     * Only ids -3 and -1 store the html. Every other id is ignored, so lastBad7Html keeps the last
     * html received with one of those two.
     */
    @Override
    public final void onDownloadStatus(String html, int id) {
        switch (id) {
        case -3:
        case -1:
            // Remember the last received html
            audio.lastBad7Html = html;
            break;
        }
    }
}
