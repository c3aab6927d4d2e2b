/*
 * Passes the result of a metadata fetch for one AudioItem back to the owning Audio294097, which
 * shows it through showTrackInfo.
 */
package com.telvoto.malayalamradionews;

final class Audio294097$16
    implements MetadataFetchTask.ResultListener
{

    @Override
    public final void onResult(StreamMetadata streammetadata)
    {
        outer.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        // Only codes -3 and -1 store the message in lastBadHtml; any other code returns without
        // changing state.
        case -3:
        case -1:
            outer.lastBadHtml = s;
            break;
        }
    }

    final Audio294097 outer;
    final AudioItem item;

    Audio294097$16(Audio294097 audio294097, AudioItem audioitem)
    {
        outer = audio294097;
        item = audioitem;
    }
}
