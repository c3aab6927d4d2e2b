package com.telvoto.malayalamradionews;

/**
 * The values of a Shoutcast server's status page (7.html). A status int other than 0 means the
 * stream is online. Callers compare with empty() by reference, so it is one shared instance.
 */
public class StreamMetadata {
  private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

  public final int currentListeners;
  public final int status;
  public final int peakListeners;
  public final int maxListeners;
  public final int uniqueListeners;
  public final int bitrate;
  private final String songTitle;

  public StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String songTitle) {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle != null ? songTitle : "";
  }

  public static StreamMetadata empty() {
    return EMPTY;
  }

  /** The current song title, never null. */
  public String getSongTitle() {
    return songTitle;
  }
}
