package com.telvoto.malayalamradionews;

/** Told of every change of an item's cache state. */
public interface CacheListener {
  void onStatusChanged(String uri, CacheItem.CacheState status);
}
