/*
 * Handles a metadata fetch for one item: a result is shown through the owner's showTrackInfo, and
 * for error codes -1 and -3 the returned HTML is kept on the owner; other codes are ignored.
 */
package com.telvoto.malayalamradionews;

final class Audio111881$16
    implements MetadataFetchTask.ResultListener
{

    final Audio111881 owner;
    final AudioItem item;

    @Override
    public final void onResult(StreamMetadata metaData)
    {
        owner.showTrackInfo(item, metaData);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        switch (errorCode)
        {
        default:
            break;

        case -1: 
        case -3: 
            owner.lastBadTrackInfoHtml = html;
            break;
        }
    }

    Audio111881$16(Audio111881 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
