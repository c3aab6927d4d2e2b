package com.telvoto.malayalamradionews;

import java.util.Locale;

/**
 * The kind of a track, the type of AudioItem.type. R.array.<Screen>_track_types holds one of these
 * names per track, matched case-insensitively: "stream" (a live stream: never downloaded, never a
 * ringtone, its track info comes from the stream's metadata), "file" (a remote audio file that can
 * be downloaded and cached) or "asset" (a file bundled in the app's assets, under Playlist.folder).
 */
public enum TrackType {
  STREAM, FILE, ASSET;

  /** A missing name (a types array shorter than the files array) counts as FILE. */
  static TrackType fromName(String name) {
    return name == null ? FILE : valueOf(name.trim().toUpperCase(Locale.ROOT));
  }

  public boolean isLiveStream() {
    return this == STREAM;
  }
}
