package com.telvoto.malayalamradionews;

final class TrackInfoResultListener implements StreamMetadataFetcher.ResultListener {
    /**
     * Activity that shows the track info
     */
    final Audio40814 owner;
    /**
     * Item whose track info is requested
     */
    final AudioItem item;

    TrackInfoResultListener(Audio40814 rec, AudioItem item)
    {
        this.owner = rec;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata smd) {
        owner.showTrackInfo(item, smd);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL as the last invalid info page. Other codes are
        // ignored.
        switch (code)
        {
            case    -3:
            case    -1:
                owner.lastInvalidInfoPage = url;
                break;
        }
    }

}
