package com.telvoto.malayalamradionews;

import android.os.Environment;

/** The audio cache lives on external storage (see AudioCacheMap), so it works only while that is mounted. */
public final class CacheSettings {
  public static boolean isCacheAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
