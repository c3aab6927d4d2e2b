/*
 * Forwards a metadata fetch result for one audio item to the Radio71965 activity through
 * access$2900; on failure it only keeps the response text in lastBadHtml.
 */
package com.telvoto.malayalamradionews;

final class Radio71965$15 implements MetadataFetchTask.ResultListener
{
    final Radio71965 this$0;
    final AudioItem val$item;

    Radio71965$15(Radio71965 radioActivity, AudioItem audioItem)
    {
        this$0 = radioActivity;
        val$item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata result)
    {
        Radio71965.access$2900(this$0, val$item, result);
    }

    @Override
    public final void onError(String lastBadHtml, int badCode)
    {
        // Keep the response text only for these error codes.
        switch (badCode)
        {
            case -3:
            case -1:
                {
                    this$0.lastBadHtml = lastBadHtml;
                    break;
                }
            // Other codes leave lastBadHtml unchanged, so it may still hold text from an earlier
            // -3 or -1 error.
            default:
                break;
        }
    }
}
