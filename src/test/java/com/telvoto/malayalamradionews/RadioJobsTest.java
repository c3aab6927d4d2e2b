/*
 * Runs the common user jobs on every live-radio screen, one parameterized run per class in
 * SCREENS, through the screen's rows, controls, options menu and row context menus. Each run opens
 * the screen from the dashboard and reads the screen's own track arrays, named after the class, to
 * know what to expect. Each action goes through a view or a menu, then runServices lets the
 * services act before the service or cache state is checked. Two jobs come from ScreenJobsTest's
 * static methods, so both kinds of screen are held to the same behaviour.
 */
package com.telvoto.malayalamradionews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The live-radio screens' jobs, each opened from the dashboard as a user does. Their controls
 * (radio_controls) play and stop, and their menu (radio_list_options_menu) shares, refreshes and stops.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioJobsTest {
  /** Every radio screen in the build. */
  static final List<Class<? extends Activity>> SCREENS = Arrays.asList(
      Radio71962.class, Radio71963.class, Radio71964.class, Radio71965.class);

  /**
   * The screen class for this run, which the runner passes in from screens().
   */
  private final Class<? extends Activity> screen;
  private ActivityController<? extends Activity> controller;
  private Activity activity;
  private AudioService audioService;
  private String[] files;
  private String[] titles;

  public RadioJobsTest(Class<? extends Activity> screen) {
    this.screen = screen;
  }

  @Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    // Reuses ScreenJobsTest's wrapping, one array holding the class for each run.
    return ScreenJobsTest.parameters(SCREENS);
  }

  @Before
  public void setUp() throws Exception {
    ScreenTestSupport.setUp();
    controller = ScreenTestSupport.openFromDashboard(screen);
    activity = controller.get();
    // The running AudioService instance, whose state the tests read directly.
    audioService = ScreenTestSupport.service(AudioService.class);
    files = array("_track_files");
    titles = array("_track_titles");
  }

  private String[] array(String suffix) {
    Resources res = activity.getResources();
    // Arrays are found by name, so for Radio71962 the files array is Radio71962_track_files. A
    // missing name makes getIdentifier return 0, and getStringArray then throws.
    return res.getStringArray(res.getIdentifier(screen.getSimpleName() + suffix, "array",
        activity.getPackageName()));
  }

  /** The index of the first track whose type is (not) a live stream. */
  private int track(boolean live) {
    String[] types = array("_track_types");
    int index = 0;
    // Assumes the screen has at least one track of the kind asked for; otherwise the scan runs
    // past the array and throws.
    while (TrackType.fromName(types[index]).isLiveStream() != live) {
      index++;
    }
    return index;
  }

  private void click(int id) throws Exception {
    activity.findViewById(id).performClick();
    // The click only sends a request; runServices lets the services handle it before anything is
    // asserted.
    ScreenTestSupport.runServices();
  }

  private void choose(int group, int position) throws Exception {
    // Picks the item of that group from the row's context menu, as a long press and a choice
    // would.
    ScreenTestSupport.choose(activity, ScreenTestSupport.contextMenu(activity, position), group);
    ScreenTestSupport.runServices();
  }

  private void menu(int id) throws Exception {
    shadowOf(activity).clickMenuItem(id);
    ScreenTestSupport.runServices();
  }

  /** The shown text of a view of the track-info dialog that the task behind it has shown. */
  private String trackInfo(int position, int id) throws Exception {
    // Group 6 is the screen's track-info item; the dialog appears only after the task behind it
    // finishes, hence the wait.
    choose(6, position);
    ScreenTestSupport.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(id) != null);
    Dialog dialog = ShadowDialog.getLatestDialog();
    TextView text = (TextView) dialog.findViewById(id);
    // A hidden view counts as showing nothing, so a view without station values reads as "".
    String shown = text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    // Robolectric prepares an activity's dialog (onPrepareDialog) only when it creates it.
    dialog.cancel();
    // Removing the managed dialog makes the next request create it again, so it is prepared with
    // the next track's values.
    activity.removeDialog(2);
    return shown;
  }

  @Test
  public void playlistShows() throws Exception {
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    assertEquals(files.length, list.getAdapter().getItemCount());
    // Checks the last row, so a list that was cut short fails.
    TextView last = (TextView) ScreenTestSupport.row(activity, files.length - 1).findViewById(R.id.row_title);
    assertEquals(titles[files.length - 1], last.getText().toString());
    // Opening the screen saves its playlist to a file named after the class.
    assertTrue(new File(activity.getFilesDir(), screen.getSimpleName() + "_playlist.json").exists());
  }

  @Test
  public void trackClickPlaysAndControlsStopAndPlay() throws Exception {
    int live = track(true);
    // A row click alone starts playback; no play button is needed.
    ScreenTestSupport.row(activity, live).performClick();
    ScreenTestSupport.runServices();
    assertTrue(audioService.isPlaying());
    assertEquals(files[live], audioService.getCurrentItem().uri);
    click(R.id.stop);
    assertTrue(audioService.isStopped());
    click(R.id.play);
    assertTrue(audioService.isPlaying());
    // Play after stop starts the same live track again, not the first track.
    assertEquals(files[live], audioService.getCurrentItem().uri);
  }

  @Test
  public void stopMenuItemStopsPlayback() throws Exception {
    ScreenTestSupport.row(activity, track(false)).performClick();
    ScreenTestSupport.runServices();
    assertTrue(audioService.isPlaying());
    // The options menu's stop item shares its id with the stop control.
    menu(R.id.stop);
    assertTrue(audioService.isStopped());
  }

  @Test
  public void contextMenuPlaysPausesResumesAndStopsATrack() throws Exception {
    int file = track(false);
    // Groups 14, 16, 15 and 17 play, pause, resume and stop the chosen track, and each step is
    // checked through the service state.
    choose(14, file);
    assertTrue(audioService.isPlaying());
    assertEquals(files[file], audioService.getCurrentItem().uri);
    choose(16, file);
    assertTrue(audioService.isPaused());
    choose(15, file);
    assertTrue(audioService.isPlaying());
    choose(17, file);
    assertTrue(audioService.isStopped());
  }

  @Test
  public void trackInfoShowsTheStationValuesOrOnlyTheTrack() throws Exception {
    int live = track(true);
    // The live track's dialog shows the song title from the station's status page, and its other
    // view shows the bitrate of 128 that the page reports.
    assertTrue(trackInfo(live, R.id.title_text).contains(ScreenTestSupport.SONG_TITLE));
    assertTrue(trackInfo(live, R.id.shoutcast_text).contains("128"));
    assertTrue(trackInfo(track(false), R.id.title_text).contains(titles[track(false)]));
    // A station that is down: the dialog shows the track without the status page's values.
    ScreenTestSupport.stationUp = false;
    // Clearing the recorded paths lets the count below see only the fetches made with the station
    // down.
    ScreenTestSupport.requests.clear();
    // This is exact equality: nothing from the station is appended to the track's title.
    assertEquals(titles[live], trackInfo(live, R.id.title_text));
    assertEquals("", trackInfo(live, R.id.shoutcast_text));
    // Asked twice, its failed status page is fetched once: the second dialog opens without it.
    assertEquals(1, Collections.frequency(ScreenTestSupport.requests, "/7.html"));
  }

  @Test
  public void shareSendsTheTrackText() throws Exception {
    int live = track(true);
    ScreenTestSupport.row(activity, live).performClick();
    ScreenTestSupport.runServices();
    menu(R.id.share);
    // Share starts an activity with the current track's text, and that intent is the next started
    // activity.
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles[live]));
    int file = track(false);
    // Group 4 shares the chosen file track instead of the one playing.
    choose(4, file);
    assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
        .contains(titles[file]));
  }

  @Test
  public void downloadAndRemoveGoThroughTheCache() throws Exception {
    AudioCacheService cache = ScreenTestSupport.service(AudioCacheService.class);
    int file = track(false);
    // Group 12 starts a download in AudioCacheService and group 19 removes it; both are waited for
    // because the cache works in the background.
    choose(12, file);
    ScreenTestSupport.runUntil(() -> cache.isDownloaded(files[file]));
    File local = new File(cache.getFilePath(files[file]));
    assertTrue(local.exists());
    choose(19, file);
    ScreenTestSupport.runUntil(() -> !cache.isDownloaded(files[file]));
    assertFalse(local.exists());
  }

  @Test
  public void downloadAndPlayPlaysTheCachedFile() throws Exception {
    // Shared with ScreenJobsTest, so radio and audio screens follow the same rule.
    ScreenJobsTest.downloadAndPlayPlaysTheCachedFile(activity, audioService);
  }

  @Test
  public void aDownloadEndingAfterTheScreenWasLeftIsKept() throws Exception {
    // Takes the controller, not the activity, because the job leaves the screen and opens it
    // again.
    ScreenJobsTest.aDownloadEndingAfterTheScreenWasLeftIsKept(controller);
  }

  @Test
  public void refreshReloadsThePlaylist() throws Exception {
    File saved = new File(activity.getFilesDir(), screen.getSimpleName() + "_playlist.json");
    // Deleting the saved file first shows that refresh writes it anew instead of just keeping it.
    assertTrue(saved.delete());
    menu(R.id.refresh);
    assertTrue(saved.exists());
    assertEquals(files.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }
}
