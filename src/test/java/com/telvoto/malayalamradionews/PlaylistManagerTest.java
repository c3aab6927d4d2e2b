/*
 * Drives Audio40795_PlaylistManager through its action intents (EXPAND, SAVE, LOAD, CANCEL) and
 * checks the broadcasts it sends, the current playlist reached through its static methods, and the
 * status it records. Each request is an explicit intent carrying the playlist file name. start
 * creates the service and delivers the intent, the manager does the work on its own worker thread,
 * and await polls until the matching broadcast has reached the receiver registered in listen. The
 * current playlist lives outside any one service instance, so each test sets it before starting
 * the service.
 */
package com.telvoto.malayalamradionews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Audio40795_PlaylistManager, started with its intents as Audio40795 starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Prefix of the manager's actions and broadcasts; "action." or "broadcast." and a name follow
   * it.
   */
  private static final String PM = "com.telvoto.malayalamradionews.Audio40795.PlaylistManager.";
  /**
   * Prefix of every extra key, used on requests and broadcasts alike.
   */
  private static final String EXTRA = "com.telvoto.malayalamradionews.PlaylistManager.extra.";
  private static final String FILENAME = "Audio40795_playlist.json";
  private static final String ID = "Audio40795/playlist_350193_377069_40795";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every broadcast the receiver catches, in arrival order; the cancel test relies on how many
   * there are.
   */
  private final List<Intent> received = new ArrayList<>();

  @Before
  public void listen() {
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
        "PLAYLIST_EXPANDED", "ERROR"}) {
      filter.addAction(PM + "broadcast." + b);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Records any of the five broadcasts; await then finds them by action.
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
  }

  /** The list a screen hands the manager before EXPAND: its key only. */
  private static Playlist emptyList() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
    // The list carries only its id, and the EXPAND request's arrays supply the tracks.
    expander.id = ID;
    return expander.build();
  }

  private static Playlist builtList() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
    expander.id = ID;
    // Builds the same two tracks that EXPAND would, straight from the resource arrays, for the
    // tests that save a list.
    return expander.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio40795_track_files,
        R.array.Audio40795_track_titles, R.array.Audio40795_track_descriptions,
        R.array.Audio40795_track_types).build();
  }

  private Intent request(String action) {
    return new Intent(PM + "action." + action, null, app, Audio40795_PlaylistManager.class)
        .putExtra(EXTRA + "FILENAME", FILENAME);
  }

  private Intent expandRequest() {
    // EXPAND names the four resource arrays (files, titles, descriptions, types) by id, and the
    // manager reads them itself.
    return request("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio40795_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio40795_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio40795_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio40795_track_types);
  }

  private void start(Intent intent) {
    // startCommand with start id 1 hands the intent to onStartCommand, as the system would after
    // startService.
    Robolectric.buildService(Audio40795_PlaylistManager.class, intent).create().startCommand(0, 1);
  }

  /** Waits for the manager's worker thread to broadcast this. */
  private Intent await(String broadcast) throws InterruptedException {
    // Up to 1000 rounds of 10 ms, about ten seconds. Each round drains the main looper so that
    // broadcasts sent from the worker thread are delivered before received is searched.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent intent : received) {
        if ((PM + "broadcast." + broadcast).equals(intent.getAction())) {
          return intent;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no " + broadcast + " broadcast");
  }

  @Test
  public void expandBuildsThePlaylistFromTheScreensArrays() throws Exception {
    Audio40795_PlaylistManager.setCurrentPlaylist(emptyList());
    start(expandRequest());

    assertEquals(ID, await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist playlist = Audio40795_PlaylistManager.getCurrentPlaylist();
    assertEquals(2, playlist.size());
    // The first track's URI comes straight from the files array.
    assertEquals("http://127.0.0.1:8089/audio40795/live", playlist.getUri(0));
    assertTrue(playlist.getItem(0).type.isLiveStream());
    assertEquals("Morning Bulletin", playlist.getItem(1).title);
    assertTrue(playlist.getItem(1).isDownloadable());
    // A successful EXPAND leaves the status EXPANDED, while a LOAD leaves FRESH.
    assertEquals(PlaylistStatus.EXPANDED, Audio40795_PlaylistManager.getStatus(app));
  }

  @Test
  public void saveThenLoadRoundTripsThePlaylistThroughItsFile() throws Exception {
    Playlist saved = builtList();
    // A non-zero index checks that the current position is saved and restored as well.
    saved.setCurrentIndex(1);
    Audio40795_PlaylistManager.setCurrentPlaylist(saved);
    start(request("SAVE"));
    await("PLAYLIST_SAVED");
    assertTrue(new File(app.getFilesDir(), FILENAME).exists());

    // Clearing the playlist proves the loaded list comes from the file and not from memory.
    Audio40795_PlaylistManager.setCurrentPlaylist(null);
    start(request("LOAD"));
    await("PLAYLIST_LOADED");

    Playlist loaded = Audio40795_PlaylistManager.getCurrentPlaylist();
    assertTrue(loaded.isSamePlaylist(saved));
    assertEquals(2, loaded.size());
    assertEquals(saved.getUri(1), loaded.getUri(1));
    assertTrue(loaded.getItem(0).type.isLiveStream());
    assertEquals(1, loaded.getCurrentIndex());
    assertEquals(PlaylistStatus.FRESH, Audio40795_PlaylistManager.getStatus(app));
  }

  @Test
  public void loadOfAMissingFileIsNotFound() throws Exception {
    start(request("LOAD"));
    // Without a saved file, LOAD broadcasts PLAYLIST_NOT_LOADED with status NOT_FOUND rather than
    // an error.
    assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void loadOfAFileSavedOverADayAgoIsStale() throws Exception {
    Audio40795_PlaylistManager.setCurrentPlaylist(builtList());
    start(request("SAVE"));
    await("PLAYLIST_SAVED");
    File file = new File(app.getFilesDir(), FILENAME);
    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    // Rewrites the saved timestamp to 25 hours ago, more than a day, so LOAD treats the file as
    // stale.
    json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
    Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

    start(request("LOAD"));
    assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void cancelStopsAQueuedExpansion() throws Exception {
    Playlist before = emptyList();
    Audio40795_PlaylistManager.setCurrentPlaylist(before);
    // create only; the command is delivered later, after the worker looper is paused.
    ServiceController<Audio40795_PlaylistManager> controller =
        Robolectric.buildService(Audio40795_PlaylistManager.class, expandRequest()).create();
    // Holds the worker thread so that CANCEL arrives while EXPAND is still queued.
    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
    shadowOf(worker).pause();
    controller.startCommand(0, 1);
    // Start id 2 marks a second command, so CANCEL arrives while EXPAND still waits on the paused
    // worker.
    controller.withIntent(request("CANCEL")).startCommand(0, 2);
    shadowOf(worker).unPause();

    Intent error = await("ERROR");
    // Drains whatever the worker still holds, so that any later broadcast would show up in the
    // count below.
    shadowOf(worker).idle();
    assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    assertEquals(ID, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
    // The cancelled expansion leaves the same playlist instance that was set before.
    assertSame(before, Audio40795_PlaylistManager.getCurrentPlaylist());
    // Reported once, and the status stays cancelled.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, received.size());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio40795_PlaylistManager.getStatus(app));
  }
}
