package com.telvoto.malayalamradionews;

import java.io.Serializable;

/**
 * One entry of the audio cache map: the local file of a track, its progress, whether the file is
 * kept, and its cache state.
 */
public class CacheItem implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  public String filePath = "";
  public int progress;
  public boolean persistent;
  public CacheState state = CacheState.NONE;

  /** A fresh item, so a caller changing it never changes another's. */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
