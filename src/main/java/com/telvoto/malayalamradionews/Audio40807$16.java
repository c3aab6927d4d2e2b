/*
 * Forwards stream metadata for one AudioItem to the outer Audio40807, and stores the HTML of
 * results reported with error code -3 or -1 in its lastBadHtml field.
 */
package com.telvoto.malayalamradionews;

final class Audio40807$16 implements StreamMetadataFetcher.ResultListener
{
    final Audio40807 outer;
    final AudioItem item;

    Audio40807$16(final Audio40807 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    final public void onMetadata(final StreamMetadata metadata)
    {
        outer.setMetadata(item, metadata);
    }

    @Override
    final public void onResult(final String html, final int errCode)
    {
        switch (errCode)
        {
            case -3:
            case -1:

                outer.lastBadHtml = html;

                break;

            // Any other code leaves lastBadHtml unchanged.
            default:

                break;
        }
    }
}
