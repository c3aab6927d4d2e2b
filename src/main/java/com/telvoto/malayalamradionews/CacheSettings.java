package com.telvoto.malayalamradionews;

import android.os.Environment;

/**
 * The audio cache's settings. The cache lives on external storage (see AudioCacheMap), so it works
 * only while that is mounted.
 */
public final class CacheSettings {
  public static boolean isCacheAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Whether the screens' cache sync starts QUEUED items again, such as those a process that ended
   * left behind. No preference turns it off.
   */
  public static boolean isAutoDownloadEnabled() {
    return true;
  }
}
