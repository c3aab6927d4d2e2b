package com.telvoto.malayalamradionews;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file or asset. The strings are "" rather than null.
 */
public class TrackMetadata {
  public final String title;
  public final String artist;
  public final String album;
  public final String year;
  public final String genre;
  public final int trackNumber;

  /** Reads the tags from a retriever whose data source is set. */
  TrackMetadata(MediaMetadataRetriever retriever) {
    title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
    artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
    album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
    year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    // The track number tag may read "3/12".
    String number = tag(retriever, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER).split("/")[0].trim();
    int n = 0;
    try {
      n = Integer.parseInt(number);
    } catch (NumberFormatException e) {
      // No track number
    }
    trackNumber = n;
  }

  private static String tag(MediaMetadataRetriever retriever, int key) {
    String value = retriever.extractMetadata(key);
    return value != null ? value : "";
  }

  public String getTitle() {
    return title;
  }

  public String getArtist() {
    return artist;
  }

  public String getAlbum() {
    return album;
  }

  public String getYear() {
    return year;
  }

  public int getTrackNumber() {
    return trackNumber;
  }
}
