/*
 * Tests AudioService under Robolectric, where ShadowMediaPlayer simulates playback: each of three
 * URLs is registered as a 60-second track, the service binds a real AudioCacheService, and a
 * three-track playlist of type file is set before every test. Commands reach the service as start
 * intents built by send, after which the main looper is idled so prepare and completion callbacks
 * run. assertPlaying checks that the service and the playlist agree on state, item and index.
 */
package com.telvoto.malayalamradionews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Used both as each track's duration and as the time to idle for a track to play through to its
   * end.
   */
  private static final int TRACK_MS = 60000;
  private static final String[] FILES = {
      "http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"};

  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<AudioService> controller;
  private AudioService service;
  private Playlist playlist;
  private AudioCacheService cacheService;
  private int startId;

  @Before
  public void setUp() {
    // The host's part: the media each data source holds.
    for (String file : FILES) {
      // The second MediaInfo argument is the preparation delay; 0 lets prepare complete as soon as
      // the looper idles.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file),
          new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
    }
    // AudioService binds the cache service, whose downloads it would play.
    Intent cache = new Intent(app, AudioCacheService.class);
    cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    // Robolectric answers the service's bindService for this intent with the cache service's
    // binder, so AudioService uses the cacheService instance the tests configure.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, new ComponentName(app, AudioCacheService.class),
        cacheService.onBind(cache));
    Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
    controller = Robolectric.buildService(AudioService.class, start).create();
    // The binder's serviceReference gives the instance the tests query directly.
    ServiceBinder binder = (ServiceBinder) controller.get().onBind(start);
    service = (AudioService) binder.serviceReference.get();
    // All three tracks are of type file, so any of them can play from a downloaded copy when the
    // cache has one.
    playlist = new Playlist.PlaylistExpander("Test/playlist", "Test")
        .expand(FILES, new String[] {"A", "B", "C"}, new String[0], new String[] {"file", "file", "file"})
        .build();
    service.setPlaylist(playlist);
  }

  private void send(String action, int index) {
    Intent intent = new Intent(action, null, app, AudioService.class);
    // Every command carries a track index; actions that do not need one are sent 0.
    intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
    controller.withIntent(intent).startCommand(0, ++startId);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Delivers the intents that InterstitialHelperBase started, as the host would. */
  private void deliverStartedIntents() {
    // Loops until the shadow application holds no more started intents, delivering each to the
    // service with a fresh start id.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      controller.withIntent(intent).startCommand(0, ++startId);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private void assertPlaying(int index) {
    assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    assertSame(playlist.getItem(index), service.getCurrentItem());
    assertEquals(index, playlist.getCurrentIndex());
  }

  @Test
  public void playsPausesAndMovesThroughThePlaylist() {
    send(service.getPlayAction(), 0);
    assertPlaying(0);
    assertEquals("A", service.getNowPlayingText());
    // Once prepared, getDuration reports the 60000 ms registered for the track.
    assertEquals(TRACK_MS, service.getDuration());

    send(service.getPauseAction(), 0);
    assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());

    send(service.getNextAction(), 0);
    assertPlaying(1);
    send(service.getPreviousAction(), 0);
    assertPlaying(0);

    send(service.getStopAction(), 0);
    assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    // A stopped service reports position -1.
    assertEquals(-1, service.getCurrentPosition());
  }

  @Test
  public void playsTheDownloadedCopyOnlyWhileItsFileExists() throws Exception {
    // A local copy of the first track is registered with the player and recorded in the cache as
    // that track's persistent file.
    File copy = new File(app.getFilesDir(), "a.mp3");
    Files.write(copy.toPath(), new byte[16]);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
    cacheService.setFilePath(FILES[0], copy.getPath());
    cacheService.setPersistent(FILES[0], true);
    send(service.getPlayAction(), 0);
    assertPlaying(0);
    // isStreaming false shows the local copy was played rather than the URL.
    assertFalse(service.isStreaming());

    // After the file is deleted the cache still records its path, yet the next play must stream
    // the URL.
    assertTrue(copy.delete());
    send(service.getStopAction(), 0);
    send(service.getPlayAction(), 0);
    assertPlaying(0);
    assertTrue(service.isStreaming());
  }

  @Test
  public void aPauseWhilePreparingLeavesTheTrackPausedUntilPlay() {
    // Track B now needs 1000 ms to prepare, so the play below leaves it in Preparing.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[1]),
        new ShadowMediaPlayer.MediaInfo(TRACK_MS, 1000));
    send(service.getPlayAction(), 1);
    assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
    send(service.getPauseAction(), 1);
    // Idling through the delay completes prepare; the pause sent during it must win, leaving the
    // track Paused rather than Playing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
    send(service.getPlayAction(), 1);
    assertPlaying(1);
  }

  @Test
  public void wrapsAtTheEndWithRepeatAllAndStopsWithout() {
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // Starting at the last index, 2, with repeat all: next wraps to 0 and previous from 0 wraps
    // back to 2.
    send(service.getPlayAction(), 2);
    send(service.getNextAction(), 0);
    assertPlaying(0);
    send(service.getPreviousAction(), 0);
    assertPlaying(2);

    // A finished last track plays on from the first one, or stops playback with repeat off.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
    assertPlaying(0);
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    send(service.getPlayAction(), 2);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
    assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
  }

  @Test
  public void interstitialHelperPausesAndResumesTheSameTrack() {
    send(service.getPlayAction(), 1);

    // The helper starts intents rather than calling the service, so deliverStartedIntents must
    // hand them over before the state is checked.
    InterstitialHelperBase.pauseAudioIfPlaying(app);
    deliverStartedIntents();
    assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());

    InterstitialHelperBase.resumeAudioIfPaused();
    deliverStartedIntents();
    // Resuming plays index 1 again, the track that was paused, not the first in the list.
    assertPlaying(1);
  }
}
