/*
 * Launches Dashboard_000 under Robolectric and checks its list of screens, the market item and the
 * settings screen. Activities it starts are not launched; each test reads the next started intent
 * back from the shadow activity or application and checks its component, action or data. launch
 * idles the main looper after setup so the list's rows exist before a test looks for them.
 */
package com.telvoto.malayalamradionews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
  /**
   * The store address for this app's package, opened when some installed app resolves it.
   */
  private static final String PLAY_STORE = "market://details?id=com.telvoto.malayalamradionews";

  private Dashboard_000 launch() {
    Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return dashboard;
  }

  @Test
  public void listsTheItemsInOrderAndAClickOpensTheNamedScreen() throws Exception {
    Dashboard_000 dashboard = launch();
    // classes and titles are parallel arrays, one entry per dashboard row, and the adapter's count
    // must equal their length.
    String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
    String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
    RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
    assertEquals("Malayalam Radio News", dashboard.getTitle().toString());
    assertEquals(classes.length, list.getAdapter().getItemCount());
    for (int i = 0; i < classes.length; i++) {
      // Each position is scrolled into view first, since findViewHolderForAdapterPosition returns
      // null for a row not laid out.
      list.scrollToPosition(i);
      shadowOf(Looper.getMainLooper()).idle();
      RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
      assertEquals(titles[i], ((TextView) holder.itemView.findViewById(R.id.item_title)).getText().toString());
      holder.itemView.performClick();
      Intent opened = shadowOf(dashboard).getNextStartedActivity();
      // A class that is an Activity opens directly by component; any other, such as Market36721,
      // must start an ACTION_VIEW intent instead. A name not found on the classpath throws and
      // fails the test.
      if (Activity.class.isAssignableFrom(Class.forName(classes[i]))) {
        assertEquals(classes[i], opened.getComponent().getClassName());
      } else {
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
      }
    }
  }

  @Test
  public void theMarketItemOpensTheStoreOrItsWebPage() {
    Dashboard_000 dashboard = launch();
    new Market36721().runIntent(dashboard);
    // With nothing resolving the store address, the item falls back to the web page, and the
    // intent is read from the application.
    assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.telvoto.malayalamradionews"),
        shadowOf(dashboard.getApplication()).getNextStartedActivity().getData());

    // Registering a ResolveInfo for the store intent makes the package manager report a handler,
    // so the next run opens the store address itself.
    ResolveInfo store = new ResolveInfo();
    store.activityInfo = new ActivityInfo();
    store.activityInfo.packageName = "com.android.vending";
    store.activityInfo.name = "Store";
    shadowOf(dashboard.getPackageManager())
        .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE)), store);
    new Market36721().runIntent(dashboard);
    assertEquals(Uri.parse(PLAY_STORE), shadowOf(dashboard.getApplication()).getNextStartedActivity().getData());
  }

  @Test
  public void theSettingsShowAndChangeTheDefaultPlayMode() {
    Dashboard_000 dashboard = launch();
    dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
    Intent settings = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(PodcastPreferences.class.getName(), settings.getComponent().getClassName());

    PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, settings).setup().get();
    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
        screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
    ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    // The list has a single entry, Stream, and getDefaultPlayMode already returns STREAM before
    // anything is saved.
    assertEquals(1, playMode.getEntries().length);
    assertEquals("Stream", playMode.getEntries()[0].toString());
    assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

    // What the list's dialog does when the user picks an entry.
    if (playMode.callChangeListener("STREAM")) {
      playMode.setValue("STREAM");
    }
    // After the listener accepts, the summary shows the entry and the shared preferences hold the
    // value "STREAM".
    assertEquals("Stream", playMode.getSummary().toString());
    assertEquals("STREAM", PreferenceManager.getDefaultSharedPreferences(screen).getString("DEFAULT_PLAY_MODE", null));
    assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
  }
}
