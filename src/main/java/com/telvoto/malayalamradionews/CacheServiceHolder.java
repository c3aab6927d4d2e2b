package com.telvoto.malayalamradionews;

/**
 * The type of the screens' cache holder field, which their cache connection clears when the
 * AudioCacheService connection is lost. Nothing else reads the field.
 */
final class CacheServiceHolder {
  private CacheServiceHolder() {
  }
}
