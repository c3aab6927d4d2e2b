/*
 * Fills the activity's track-info fields from the metadata that arrives for one item, then sets
 * showingTrackInfo, shows dialog 2 and logs the event.
 */
package com.telvoto.malayalamradionews;

final class Audio111871$17
  implements TrackInfoListener
{
  final Audio111871 this$0;
  final AudioItem val$item;

  Audio111871$17(Audio111871 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    this$0.removeDialog(3);
    Audio111871.access$5100(this$0);
    this$0.trackInfoTitle = val$item.title;
    // A null result blanks artist, album and year, overwriting any values left from an earlier
    // item.
    if (metadata != null)
    {
      this$0.trackInfoArtist = metadata.artist;
      this$0.trackInfoAlbum = metadata.album;
      this$0.trackInfoYear = metadata.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared on this path.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio111871.access$4900(this$0);
    this$0.showingTrackInfo = true;
    Audio111871.access$5300(this$0);
    this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
