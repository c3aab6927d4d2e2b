package com.telvoto.malayalamradionews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The live-radio screens' jobs, each opened from the dashboard (radio_controls: play and stop). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioJobsTest {
  @Parameters(name = "{0}")
  public static List<Object[]> screens() {
    return Arrays.asList(new Object[][] {{"Radio71962"}, {"Radio71963"}});
  }

  private final Class<? extends Activity> screenClass;
  private Activity screen;
  private AudioService service;

  public RadioJobsTest(String screen) throws ClassNotFoundException {
    screenClass = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
  }

  @Before
  public void setUp() throws Exception {
    ScreenTestSupport.setUp();
    screen = ScreenTestSupport.openFromDashboard(screenClass).get();
    service = ScreenTestSupport.service(AudioService.class);
  }

  private String name() {
    return screenClass.getSimpleName();
  }

  private String uri(int position) {
    return ScreenTestSupport.HOST + "/" + name().toLowerCase() + (position == 0 ? "/live" : "/bulletin.mp3");
  }

  private boolean chooseOption(int id) throws Exception {
    boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(id));
    ScreenTestSupport.runServices();
    return handled;
  }

  /** The text of the track-info dialog's view with the given id. */
  private String trackInfo(int id) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    TextView text = (TextView) dialog.findViewById(id);
    return text.getVisibility() == android.view.View.VISIBLE ? text.getText().toString() : "";
  }

  @Test
  public void playlistShowsTheExpandedTracks() {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    assertEquals(2, list.getAdapter().getItemCount());
    TextView title = (TextView) ScreenTestSupport.row(screen, 1).findViewById(R.id.row_title);
    assertEquals("Evening Bulletin", title.getText().toString());
    assertTrue(new File(screen.getFilesDir(), name() + "_playlist.json").exists());
  }

  @Test
  public void trackClickPlaysAndTheControlsStopAndPlay() throws Exception {
    ScreenTestSupport.row(screen, 0).performClick();
    ScreenTestSupport.runServices();
    assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    assertEquals(uri(0), service.getCurrentItem().uri);

    screen.findViewById(R.id.stop).performClick();
    ScreenTestSupport.runServices();
    assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

    screen.findViewById(R.id.play).performClick();
    ScreenTestSupport.runServices();
    assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
  }

  @Test
  public void stopMenuItemStopsPlayback() throws Exception {
    ScreenTestSupport.row(screen, 1).performClick();
    ScreenTestSupport.runServices();
    assertEquals(uri(1), service.getCurrentItem().uri);
    assertTrue(chooseOption(R.id.stop));
    assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
  }

  @Test
  public void trackInfoShowsTheStationStatusOrOnlyTheTrack() throws Exception {
    ScreenTestSupport.choose(screen, ScreenTestSupport.contextMenu(screen, 0), 6);
    ScreenTestSupport.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
    assertTrue(trackInfo(R.id.title_text).contains(ScreenTestSupport.SONG_TITLE));
    assertTrue(trackInfo(R.id.shoutcast_text).contains("128"));
    // Robolectric's showDialog prepares only a dialog it creates, so the shown one is removed.
    screen.removeDialog(2);

    ScreenTestSupport.stationUp = false;
    ScreenTestSupport.choose(screen, ScreenTestSupport.contextMenu(screen, 0), 6);
    ScreenTestSupport.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
    assertEquals("", trackInfo(R.id.shoutcast_text));
    assertEquals("The station's live stream", trackInfo(R.id.description_text));
  }

  @Test
  public void shareSendsTheTrackText() throws Exception {
    ScreenTestSupport.row(screen, 0).performClick();
    ScreenTestSupport.runServices();
    assertTrue(chooseOption(R.id.share));
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Malayalam Radio Live"));

    ScreenTestSupport.choose(screen, ScreenTestSupport.contextMenu(screen, 1), 4);
    sent = shadowOf(screen).getNextStartedActivity();
    assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Evening Bulletin"));
  }

  @Test
  public void downloadAndRemoveGoThroughTheCache() throws Exception {
    AudioCacheService cache = ScreenTestSupport.service(AudioCacheService.class);
    ScreenTestSupport.choose(screen, ScreenTestSupport.contextMenu(screen, 1), 12);
    ScreenTestSupport.runUntil(() -> cache.isDownloaded(uri(1)));
    File file = new File(cache.getFilePath(uri(1)));
    assertTrue(file.exists());

    ScreenTestSupport.choose(screen, ScreenTestSupport.contextMenu(screen, 1), 19);
    ScreenTestSupport.runUntil(() -> !cache.isDownloaded(uri(1)));
    assertFalse(file.exists());
  }

  @Test
  public void refreshExpandsThePlaylistAgain() throws Exception {
    File saved = new File(screen.getFilesDir(), name() + "_playlist.json");
    assertTrue(saved.delete());
    assertTrue(chooseOption(R.id.refresh));
    assertTrue(saved.exists());
    assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }
}
