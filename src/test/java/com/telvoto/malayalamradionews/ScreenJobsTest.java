/*
 * Runs the common user jobs on every audio screen listed in SCREENS, one parameterized run per
 * class, through the screen's own rows, controls, options menu and row context menus. setUp opens
 * the screen from the dashboard, takes the running AudioService and reads the screen's track
 * arrays, which are found by the class's simple name. Each job acts, lets the services run through
 * ScreenTestSupport.runServices, and then checks the service, the cache or the files dir.
 * RadioJobsTest also uses the static helpers and the two static jobs, so these take the activity
 * or controller as an argument instead of reading the fields.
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
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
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
import org.robolectric.shadows.util.DataSource;

/** The audio screens' jobs, each opened from the dashboard as a user does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
  /** Every audio screen in the build. */
  static final List<Class<? extends Activity>> SCREENS = Arrays.asList(
      Audio40795.class, Audio40796.class, Audio40799.class, Audio40802.class, Audio40804.class,
      Audio40801.class, Audio40814.class, Audio294087.class,
      Audio50463.class, Audio111869.class, Audio111871.class, Audio111872.class, Audio111878.class,
      Audio293406.class, Audio294079.class, Audio294081.class, Audio294097.class,
      Audio40813.class, Audio40817.class, Audio40819.class, Audio40820.class, Audio49913.class,
      Audio40805.class, Audio40806.class, Audio40807.class, Audio40808.class, Audio40809.class,
      Audio111880.class, Audio111882.class, Audio136701.class, Audio136722.class, Audio149741.class,
      Audio40794.class,
      Audio294077.class, Audio111881.class);
  /** The screens whose code enables a tone item (ringtone, notification or alarm): ScreenToneJobTest. */
  static final List<Class<? extends Activity>> TONE_SCREENS = Arrays.asList(
      Audio40799.class,
      Audio40819.class, Audio40820.class);

  private final Class<? extends Activity> screen;
  private ActivityController<? extends Activity> controller;
  private Activity activity;
  private AudioService audioService;
  private String[] files;
  private String[] titles;

  public ScreenJobsTest(Class<? extends Activity> screen) {
    this.screen = screen;
  }

  @Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return parameters(SCREENS);
  }

  /**
   * The parameterized runner wants one Object[] per run; each holds just the class, which goes to
   * the constructor.
   */
  static Collection<Object[]> parameters(List<Class<? extends Activity>> screens) {
    List<Object[]> parameters = new ArrayList<>();
    for (Class<? extends Activity> screen : screens) {
      parameters.add(new Object[] {screen});
    }
    return parameters;
  }

  @Before
  public void setUp() throws Exception {
    ScreenTestSupport.setUp();
    controller = ScreenTestSupport.openFromDashboard(screen);
    activity = controller.get();
    audioService = ScreenTestSupport.service(AudioService.class);
    files = array(activity, "_track_files");
    titles = array(activity, "_track_titles");
  }

  /** The screen's track array of that suffix (_track_files, _track_titles ...). */
  static String[] array(Activity activity, String suffix) {
    Resources res = activity.getResources();
    // Resource arrays are named after the class, so Audio40795 reads Audio40795_track_files. A
    // missing array makes getIdentifier return 0, and getStringArray then throws.
    return res.getStringArray(res.getIdentifier(activity.getClass().getSimpleName() + suffix,
        "array", activity.getPackageName()));
  }

  /** The index of the screen's first track whose type is (not) a live stream. */
  static int track(Activity activity, boolean live) {
    String[] types = array(activity, "_track_types");
    int index = 0;
    // Needs at least one track of the kind asked for; otherwise the scan runs off the end of the
    // array and throws.
    while (TrackType.fromName(types[index]).isLiveStream() != live) {
      index++;
    }
    return index;
  }

  /**
   * Instance shortcut to the static track for this run's activity.
   */
  private int track(boolean live) {
    return track(activity, live);
  }

  private String rowTitle(int position) {
    return ((TextView) ScreenTestSupport.row(activity, position).findViewById(R.id.row_title))
        .getText().toString();
  }

  private void click(int id) throws Exception {
    // performClick only sends the request to the service; runServices lets it act before the
    // assertions.
    activity.findViewById(id).performClick();
    ScreenTestSupport.runServices();
  }

  private void choose(int group, int position) throws Exception {
    // Chooses the item of that group in the row's context menu.
    ScreenTestSupport.choose(activity, ScreenTestSupport.contextMenu(activity, position), group);
    ScreenTestSupport.runServices();
  }

  private void menu(int id) throws Exception {
    shadowOf(activity).clickMenuItem(id);
    ScreenTestSupport.runServices();
  }

  /**
   * Collects a view tree's text in view order. A TextView gives its text and a newline, a
   * ViewGroup gives its visible children's text, and any other view gives nothing, so values the
   * dialog hides are left out.
   */
  private static String text(View view) {
    if (view instanceof TextView) {
      return ((TextView) view).getText() + "\n";
    }
    StringBuilder text = new StringBuilder();
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
          text.append(text(group.getChildAt(i)));
        }
      }
    }
    return text.toString();
  }

  /** The text of the track-info dialog, once the task behind it has shown it. */
  private String trackInfo(int position) throws Exception {
    // Group 6 is the track-info item. A task shows the dialog, so runUntil waits until the dialog
    // is up and has its title view.
    choose(6, position);
    ScreenTestSupport.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    Dialog dialog = ShadowDialog.getLatestDialog();
    String text = text(dialog.getWindow().getDecorView());
    // Once cancelled, the dialog no longer counts as showing, so the next call's wait holds until
    // a dialog is shown again.
    dialog.cancel();
    return text;
  }

  @Test
  public void playlistShows() throws Exception {
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    assertEquals(files.length, list.getAdapter().getItemCount());
    // Checking the last row's title shows the whole list was bound, not just its first rows.
    assertEquals(titles[files.length - 1], rowTitle(files.length - 1));
    assertTrue(new File(activity.getFilesDir(), screen.getSimpleName() + "_playlist.json").exists());
  }

  @Test
  public void trackClickPlaysAndControlsAct() throws Exception {
    // A file track is used, since the pause and seek controls act on it.
    int file = track(false);
    ScreenTestSupport.row(activity, file).performClick();
    ScreenTestSupport.runServices();
    assertTrue(audioService.isPlaying());
    assertEquals(files[file], audioService.getCurrentItem().uri);
    click(R.id.pause);
    assertTrue(audioService.isPaused());
    click(R.id.play);
    assertTrue(audioService.isPlaying());
    SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    // Calls the seek bar's listener as a user drag would (fromUser true) with 60000, and the
    // service's position then reads the same 60000.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
    ScreenTestSupport.runServices();
    assertEquals(60000, audioService.getCurrentPosition());
    // Selects the first track, so next moves to files[1] and prev back to files[0]; the screen
    // needs at least two tracks.
    ScreenTestSupport.row(activity, 0).performClick();
    click(R.id.next);
    assertEquals(files[1], audioService.getCurrentItem().uri);
    click(R.id.prev);
    assertEquals(files[0], audioService.getCurrentItem().uri);
  }

  @Test
  public void shuffleAndRepeatMenuSetTheServiceModes() throws Exception {
    // A track is played first, and the menu then sets the modes on the running service.
    ScreenTestSupport.row(activity, 0).performClick();
    ScreenTestSupport.runServices();
    menu(R.id.shuffle_mode_on);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
    menu(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
    menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());
    menu(R.id.repeat_mode_single);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
  }

  @Test
  public void trackInfoShowsTheTrackAndItsStreamValues() throws Exception {
    String stream = trackInfo(track(true));
    // Passing the text as the message shows the whole dialog text when the check fails.
    assertTrue(stream, stream.contains(ScreenTestSupport.SONG_TITLE));
    String file = trackInfo(track(false));
    // The track's title, or (Audio294097, which titles a file by its tags) the file's tags.
    assertTrue(file, file.contains(titles[track(false)]) || file.contains(ScreenTestSupport.ARTIST));
    // Its own description, not the stream's shown before it.
    assertTrue(file, file.contains(array(activity, "_track_descriptions")[track(false)]));
    // A station that is down: the dialog shows the track without the status page's values.
    ScreenTestSupport.stationUp = false;
    // Clears the recorded request paths so the count below sees only fetches made with the station
    // down.
    ScreenTestSupport.requests.clear();
    String down = trackInfo(track(true));
    assertTrue(down, down.contains(titles[track(true)]));
    // The song title comes only from the status page, so its absence shows that the failed fetch
    // left no values.
    assertFalse(down, down.contains(ScreenTestSupport.SONG_TITLE));
    // Its failed status page is remembered: asked again, the dialog opens without a second fetch.
    assertTrue(trackInfo(track(true)).contains(titles[track(true)]));
    // Two dialogs were opened with the station down, and /7.html was fetched only once.
    assertEquals(1, Collections.frequency(ScreenTestSupport.requests, "/7.html"));
  }

  @Test
  public void shareSendsTheTrackText() throws Exception {
    int file = track(false);
    // Group 4 shares the chosen track; the text is read from the intent of the activity it starts.
    choose(4, file);
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles[file]));
  }

  @Test
  public void downloadAndRemoveGoThroughTheCache() throws Exception {
    AudioCacheService cache = ScreenTestSupport.service(AudioCacheService.class);
    int file = track(false);
    choose(12, file);
    // Waits for the item to reach DOWNLOADED, because the download runs in the background.
    ScreenTestSupport.runUntil(() -> cache.containsItem(files[file])
        && cache.getItem(files[file]).state == CacheItem.CacheState.DOWNLOADED);
    File local = new File(cache.getFilePath(files[file]));
    assertTrue(local.exists());
    // Group 19 removes the download; the file is deleted in the background, so the wait checks the
    // file itself.
    choose(19, file);
    ScreenTestSupport.runUntil(() -> !local.exists());
  }

  /** "Download and play" plays the track from its cached file, and so does a click on it then. */
  static void downloadAndPlayPlaysTheCachedFile(Activity activity, AudioService audioService) throws Exception {
    String uri = array(activity, "_track_files")[track(activity, false)];
    // Group 11 downloads the file track and then plays it.
    ScreenTestSupport.choose(activity, ScreenTestSupport.contextMenu(activity, track(activity, false)), 11);
    ScreenTestSupport.runServices();
    // The service should keep the remote URI as its current item while its player reads the cached
    // path.
    DataSource local = DataSource.toDataSource(ScreenTestSupport.service(AudioCacheService.class).getFilePath(uri));
    assertTrue(audioService.isPlaying());
    assertEquals(uri, audioService.getCurrentItem().uri);
    assertEquals(local, ScreenTestSupport.dataSource(audioService));
    ScreenTestSupport.row(activity, track(activity, true)).performClick();
    ScreenTestSupport.runServices();
    // Switching to the live track streams it and moves the player off the cached file.
    assertTrue(audioService.isStreaming());
    ScreenTestSupport.row(activity, track(activity, false)).performClick();
    ScreenTestSupport.runServices();
    assertTrue(audioService.isPlaying() && !audioService.isStreaming());
    // Clicking the file row again plays it from the same cached file instead of streaming it.
    assertEquals(local, ScreenTestSupport.dataSource(audioService));
  }

  /** A download that ends after the screen was left is kept: the screen opened again has it. */
  static void aDownloadEndingAfterTheScreenWasLeftIsKept(ActivityController<? extends Activity> screen) throws Exception {
    Activity activity = screen.get();
    String uri = array(activity, "_track_files")[track(activity, false)];
    // Group 12 starts the download, and the screen is left before runServices, so the download
    // ends with no screen open.
    ScreenTestSupport.choose(activity, ScreenTestSupport.contextMenu(activity, track(activity, false)), 12);
    ScreenTestSupport.leave(screen);
    ScreenTestSupport.runServices();
    ScreenTestSupport.openFromDashboard(activity.getClass());
    // The cache service must still record the finished download once the screen is opened again.
    assertTrue(ScreenTestSupport.service(AudioCacheService.class).isDownloaded(uri));
  }

  @Test
  public void downloadAndPlayPlaysTheCachedFile() throws Exception {
    downloadAndPlayPlaysTheCachedFile(activity, audioService);
  }

  @Test
  public void aDownloadEndingAfterTheScreenWasLeftIsKept() throws Exception {
    aDownloadEndingAfterTheScreenWasLeftIsKept(controller);
  }

  @Test
  public void refreshReloadsThePlaylist() throws Exception {
    File saved = new File(activity.getFilesDir(), screen.getSimpleName() + "_playlist.json");
    // The saved playlist is deleted first; refresh must write it again and show the first title.
    assertTrue(saved.delete());
    menu(R.id.refresh);
    assertTrue(saved.exists());
    assertEquals(titles[0], rowTitle(0));
  }
}
