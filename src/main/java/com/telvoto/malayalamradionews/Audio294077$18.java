/*
 * Used when track info cannot be read from the file. It shows dialog 2 with only the item's title
 * and description, sets every other track field to blank, and logs this error case to analytics.
 */
package com.telvoto.malayalamradionews;

final class Audio294077$18
  implements Runnable
{
  final Audio294077 audio;
  final AudioItem item;

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.pendingItem = null;
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

  Audio294077$18(Audio294077 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
}
