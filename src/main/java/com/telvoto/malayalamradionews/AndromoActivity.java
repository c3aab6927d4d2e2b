package com.telvoto.malayalamradionews;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the dashboard and the audio screens: sets the subclass's layout through the no-arg
 * setContentView() hook, then its toolbar as the action bar, with Up to the root dashboard when
 * the screen is reachable from it, and the options menu item that opens PodcastPreferences.
 */
public abstract class AndromoActivity extends AppCompatActivity {
  protected Toolbar toolbar;
  protected boolean sharedElementsEnabled;

  /** Sets the screen's layout; called by onCreate before the toolbar is looked up. */
  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public abstract String[] getParentClassNamesArray();

  protected boolean isDetailActivity() {
    return false;
  }

  protected abstract boolean isParentReachable();

  protected boolean isToolbarEnabled() {
    return true;
  }

  /** Called with the app bar's background and text colours; -1 means none (theme colours). */
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ThemeUtils.appContext = getApplicationContext();
    setContentView();
    if (isToolbarEnabled()) {
      toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
      }
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  @Override
  protected void onStart() {
    super.onStart();
    Analytics.startSession(this);
    Analytics.trackScreen(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
  }

  @Override
  protected void onStop() {
    super.onStop();
    Analytics.stopSession(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return onCreateOptionsMenu(getMenuInflater(), menu, true);
  }

  /** Adds the base items after a subclass's own; showPreferences adds the settings item. */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
    if (showPreferences) {
      inflater.inflate(R.menu.preferences_menu, menu);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.preferences) {
      startActivity(new Intent(this, PodcastPreferences.class));
      return true;
    }
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      startActivity(Dashboard_000.createIntent(this));
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** Tells whether a screen is one of its parent dashboard's items, so Up can lead there. */
  public static class ParentChecker {
    public boolean isReachable(Activity activity, String style) {
      if (!(activity instanceof AndromoActivity)) {
        return false;
      }
      String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
      return parents != null && Arrays.asList(parents).contains(activity.getClass().getName());
    }
  }
}
