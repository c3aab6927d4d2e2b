/*
 * Receives the outcome of a metadata fetch for one item and passes it to the Audio111872 screen
 * that started the fetch.
 */
package com.telvoto.malayalamradionews;

final class Audio111872$16 implements MetadataFetchTask.ResultListener
{
    Audio111872$16(Audio111872 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String badResult, int resultCode)
    {
        // Only codes -3 and -1 store the bad result on the screen; any other error code is
        // dropped.
        switch (resultCode)
        {
            case -3: 
            case -1: 
                audio.lastBadTrackInfoHtml = badResult;
                break;
        }
    }

    final Audio111872 audio;
    final AudioItem item;
}
