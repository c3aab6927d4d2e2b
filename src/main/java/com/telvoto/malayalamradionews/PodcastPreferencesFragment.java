/*
 * A settings screen built from the podcast_prefs XML that keeps each list preference showing its
 * chosen entry as its summary. The play-mode summary is set on resume and then refreshed by a
 * shared-preferences listener. The listener is registered in onResume and removed in onPause, so
 * it fires only while the screen is in front.
 */
package com.telvoto.malayalamradionews;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment
extends PreferenceFragmentCompat
implements SharedPreferences.OnSharedPreferenceChangeListener {


    /* Private Properties */
    private ListPreference playModePreference;


    /* Public Methods */
    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);

        // This runs after the XML is inflated so the preferences already exist when the helper
        // sees them.
        PreferenceSetup.registerPreferences(this);

        // Preferences for this screen:
        Preference pref = getPreferenceManager().getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
        // The cast requires DEFAULT_PLAY_MODE to be a ListPreference in the XML, and onResume
        // needs this field to be non-null.
        playModePreference = (ListPreference)pref;
    }
    

	@Override
	public void onPause() {
		super.onPause();
		
        SharedPreferences sharedPrefs =
             PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
			sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
	}


	@Override
	public void onResume() {
		super.onResume();

		// getEntry returns null when the stored value matches none of the entry values, and
		// toString would then throw, so the stored value must be one of them.
		String playMode = playModePreference.getEntry().toString();
		playModePreference.setSummary((CharSequence) playMode);
		
        // Set up a listener whenever a key changes:
        SharedPreferences sharedPrefs =
             PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);    
		}
	}
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key that is not on this screen gives null, and null or non-list preferences fail the
        // instanceof test and are ignored.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
