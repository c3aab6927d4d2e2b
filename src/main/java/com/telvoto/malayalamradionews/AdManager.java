package com.telvoto.malayalamradionews;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the banner ad manager. Ads come from an outside ad service that is not part of this
 * project, so this shows nothing: the ad layout stays empty and the calls only keep the screens'
 * lifecycle hooks in place.
 */
public final class AdManager {
  private AdManager() {}

  /** Called from onCreate with the screen's contentAdLayout; no banner is added to it. */
  public static void setupAds(Activity activity, LinearLayout adLayout) {}

  /** Called from onRestart; there is no ad to refresh. */
  public static void refresh() {}

  /** Called on every stop; there is no ad to release. */
  public static void release(Context context) {}
}
