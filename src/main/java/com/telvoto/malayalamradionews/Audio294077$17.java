/*
 * When track metadata arrives, fills the activity's track-info fields for one item, replaces
 * dialog 3 with dialog 2 and logs an analytics event.
 */
package com.telvoto.malayalamradionews;

final class Audio294077$17
  implements TrackInfoListener
{
  final Audio294077 audio;
  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackTitle = this.item.title;
    // If the metadata is null, artist, album and year are set to blank, so values from an earlier
    // track are not shown.
    if (metadata != null)
    {
      this.audio.trackArtist = metadata.artist;
      this.audio.trackAlbum = metadata.album;
      this.audio.trackYear = metadata.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    // Clearing trackInfoTask and pendingItem marks the request as finished before dialog 2 opens.
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }

  Audio294077$17(Audio294077 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
}
