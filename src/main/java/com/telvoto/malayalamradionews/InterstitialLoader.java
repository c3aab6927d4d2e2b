package com.telvoto.malayalamradionews;

/**
 * Stand-in for the interstitial ad loader. Ads come from an outside ad service that is not part of
 * this project, so there is no ad to load: reload() asks for nothing and no interstitial is shown.
 */
public final class InterstitialLoader {
  private InterstitialLoader() {}

  /** Asks for the next interstitial; with no ad service there is none to fetch. */
  public static void reload() {}
}
