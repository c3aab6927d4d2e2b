package com.telvoto.malayalamradionews;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/** Stores the default value of every setting in podcast_prefs that has none stored yet. */
public final class PreferenceSetup {
  private PreferenceSetup() {
  }

  public static void registerPreferences(PreferenceFragmentCompat fragment) {
    PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.podcast_prefs, false);
  }
}
