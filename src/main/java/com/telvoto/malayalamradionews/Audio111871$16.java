/*
 * Hands a metadata fetch result for one item, together with that item, to the activity. On error,
 * only codes -3 and -1 record anything.
 */
package com.telvoto.malayalamradionews;

final class Audio111871$16
  implements MetadataFetchTask.ResultListener
{
  final Audio111871 this$0;
  final AudioItem val$item;

  Audio111871$16(Audio111871 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onError(String message, int errorCode)
  {
    switch (errorCode)
    {
    case -3:
    case -1:
      this$0.lastErrorMessage = message;
      break;
    // Any other error code is dropped without a trace.
    default:
      break;
    }
  }

  @Override
  public final void onResult(StreamMetadata metadata)
  {
    Audio111871.access$3100(this$0, val$item, metadata);
  }
}
