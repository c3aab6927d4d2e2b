/*
 * An activity that hosts the podcast settings fragment under an app toolbar with an up arrow, plus
 * a static reader for the stored default play mode. The Analytics session starts in onCreate and
 * the screen is tracked in onStart. onStop stops the session and releases ads.
 */
package com.telvoto.malayalamradionews;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

@SuppressWarnings("deprecation")
public class PodcastPreferences extends AppCompatActivity  {
	
	/* Protected Properties */
	protected Toolbar toolbar;


	/* Public Static Methods */	
	public static PlayerType getDefaultPlayMode(Context context) {
		// STREAM is the result when no preferences object is available or the key is unset.
		PlayerType mode = PlayerType.STREAM;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			// The stored string must be the name of a PlayerType constant, or valueOf throws
			// IllegalArgumentException.
			mode = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
		}
		
		return mode;
	}
	

	/* Lifecycle Methods */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Analytics.startSession(this);
		
        // The content view is set first so the fragment container and the toolbar looked up below
        // exist.
        setContentView(R.layout.podcast_preferences_layout);
        
        // Display the fragment as the main content.
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
			.commit();

		/* App Toolbar */
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);		
		}		
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up just finishes this activity, and the event is still passed to super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(this, "Podcast Settings");
    }
	
	@Override
	protected void onStop() {
        super.onStop();
        AdManager.release(this);
        Analytics.stopSession(this);
	}
}
