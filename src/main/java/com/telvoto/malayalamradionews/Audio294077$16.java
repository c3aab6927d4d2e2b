/*
 * Receives the result of a metadata fetch for one audio item. A result is passed, together with
 * the item, to showTrackInfo. An error with code -3 or -1 stores its message in
 * streamErrorMessage, and any other code is ignored.
 */
package com.telvoto.malayalamradionews;

final class Audio294077$16
  implements MetadataFetchTask.ResultListener
{
  final Audio294077 audio;
  final AudioItem item;

  @Override
  public final void onResult(StreamMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    switch (code)
    {
    case -3:
    case -1:
      this.audio.streamErrorMessage = message;
      break;
    default:
      break;
    }
  }

  Audio294077$16(Audio294077 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
}
