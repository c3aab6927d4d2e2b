/*
 * Declares the per-URI cache operations that AudioCacheMap implements: lookups and state,
 * progress, path and persistence setters, plus naming of local audio files.
 */
package com.telvoto.malayalamradionews;

/** The audio cache, keyed by each track's URI. */
public interface AudioCacheStore {
  CacheItem getItem(String uri);

  String getCacheDirectory();

  boolean containsItem(String uri);

  boolean isDownloaded(String uri);

  CacheItem.CacheState getStatus(String uri);

  void setListener(CacheListener listener);

  void setProgress(String uri, int progress);

  void setFilePath(String uri, String filePath);

  String getFilePath(String uri);

  void setPersistent(String uri, boolean persistent);

  String getLocalName(String uri);

  String createFilePath(String uri);

  /**
   * In AudioCacheMap, the listener given to setListener is called from here, only when the status
   * changes.
   */
  void setStatus(String uri, CacheItem.CacheState status);

  void setStatusWithProgress(String uri, int progress, CacheItem.CacheState status);
}
