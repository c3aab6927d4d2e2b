/*
 * Drives AudioCacheService under Robolectric against a local HttpServer that serves two small
 * tracks, a 404 and a slow response held open by a latch. Services that AudioCacheService starts
 * do not run by themselves: runStartedService takes their intents from the shadow application and
 * builds FileDownloader, AudioCacheSaver or AudioCacheLoader by hand. await idles the main looper
 * so results posted from worker threads arrive. Each test then checks cache states, files on disk
 * and the broadcasts that were sent.
 */
package com.telvoto.malayalamradionews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService with its helper services, a local HTTP server standing for the download host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * The intent actions are this prefix plus a verb such as DOWNLOAD, DELETE or SAVE_CACHE, joined
   * in start.
   */
  private static final String ACTION = "com.telvoto.malayalamradionews.AudioCache.action.";
  private static final String FROM_URI = "com.telvoto.malayalamradionews.extra.FROM_URI";
  /**
   * The two bodies differ, so a test can tell the two cached files apart by their bytes and would
   * see one download overwrite the other.
   */
  private static final byte[] TRACK1 = "first track bytes".getBytes();
  private static final byte[] TRACK2 = "second track, other bytes".getBytes();

  private HttpServer server;
  private String base;
  private Application app;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;
  private int startId;
  /**
   * Holds /slow.mp3 between its two writes; the cancel test counts it down, and so does tearDown,
   * so a handler still waiting does not hold up server.stop.
   */
  private final CountDownLatch release = new CountDownLatch(1);

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which base reads back after start; backlog 0 takes
    // the default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    serve("/one.mp3", 200, TRACK1);
    serve("/two.mp3", 200, TRACK2);
    serve("/missing.mp3", 404, "not found".getBytes());
    // Sends part of the track, then waits for the test before sending the rest.
    server.createContext("/slow.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // A response length of 0 makes HttpServer send a chunked body, so the client cannot know the
      // length and the download stays open until the latch releases.
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(TRACK1);
        out.flush();
        // The wait is bounded at five seconds; InterruptedException is wrapped because an
        // HttpHandler may throw only IOException.
        release.await(5, TimeUnit.SECONDS);
        out.write(TRACK2);
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    // The device's external storage, where the cache lives, is mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    app = RuntimeEnvironment.getApplication();
    createService();
  }

  /**
   * A new service starts with nothing in its map, which cacheFileRoundTrips uses to show the items
   * came back from the saved file.
   */
  private void createService() {
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
  }

  @After
  public void tearDown() {
    release.countDown();
    server.stop(0);
  }

  private void serve(String path, int code, byte[] body) {
    server.createContext(path, exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // Here the body length is known, so a fixed Content-Length is sent, unlike the slow handler.
      exchange.sendResponseHeaders(code, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
  }

  private void start(String action, String extra, String value) {
    // Each start gets a higher id, as the system would give, and runStartedService draws from the
    // same counter.
    controller.withIntent(new Intent(ACTION + action).putExtra(extra, value)).startCommand(0, ++startId);
  }

  /**
   * The host runs the service AudioCacheService started last, as the system would, after the start
   * that keeps AudioCacheService itself running while it downloads.
   */
  private <T extends IntentService> ServiceController<T> runStartedService(Class<T> type) {
    // getNextStartedService removes and returns the oldest started intent, so intents must be
    // taken in the order the service started them.
    Intent intent = shadowOf(app).getNextStartedService();
    // When the first intent is AudioCacheService's own start, it is delivered to the running
    // controller, and the intent after it must be the helper's.
    if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
      controller.withIntent(intent).startCommand(0, ++startId);
      intent = shadowOf(app).getNextStartedService();
    }
    assertEquals(type.getName(), intent.getComponent().getClassName());
    // The helper is a new instance built with its intent, so its first start id is 1.
    return Robolectric.buildService(type, intent).create().startCommand(0, 1);
  }

  /** Delivers broadcasts and callbacks from background threads until the condition holds. */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round; the final
    // assert fails the test if the condition never held.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  private boolean sent(String action) {
    // The shadow keeps every broadcast sent so far, so a match anywhere in the test's history
    // counts.
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if (("com.telvoto.malayalamradionews.AudioCache.broadcast." + action).equals(intent.getAction())) {
        return true;
      }
    }
    return false;
  }

  private String download(String uri) throws InterruptedException {
    start("DOWNLOAD", FROM_URI, uri);
    // Right after the start command, before any downloader runs, the item is QUEUED.
    assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(uri));
    runStartedService(FileDownloader.class);
    // Any state but QUEUED or DOWNLOADING ends the wait, so download returns after success and
    // failure alike; httpErrorEndsInErrorState relies on that.
    await(() -> service.getStatus(uri) != CacheItem.CacheState.QUEUED
        && service.getStatus(uri) != CacheItem.CacheState.DOWNLOADING);
    return service.getFilePath(uri);
  }

  @Test
  public void downloadStoresBothTracksAndDeleteRemovesOne() throws Exception {
    String one = base + "/one.mp3";
    String two = base + "/two.mp3";
    File fileOne = new File(download(one));
    File fileTwo = new File(download(two));

    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(one));
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(two));
    assertTrue(service.getItem(one).persistent && service.getItem(two).persistent);
    assertFalse(fileOne.equals(fileTwo));
    assertArrayEquals(TRACK1, Files.readAllBytes(fileOne.toPath()));
    assertArrayEquals(TRACK2, Files.readAllBytes(fileTwo.toPath()));

    start("DELETE", FROM_URI, one);
    // After DELETE the service still knows the item, now in state READY, while the other track's
    // file and state stay as they were.
    await(() -> !service.isDownloaded(one));
    assertFalse(fileOne.exists());
    assertEquals(CacheItem.CacheState.READY, service.getStatus(one));
    assertTrue(fileTwo.exists() && service.isDownloaded(two));
  }

  @Test
  public void aDeleteEndingAfterTheServiceWasDestroyedIsStillReported() throws Exception {
    String one = base + "/one.mp3";
    File file = new File(download(one));
    start("DELETE", FROM_URI, one);
    // Destroying the service right after the delete was started checks that the delete still
    // finishes and its DELETED broadcast is still sent.
    controller.destroy();
    await(() -> !file.exists() && sent("DELETED"));
  }

  @Test
  public void keepsItselfStartedUntilItsLastDownloadEnds() throws Exception {
    String one = base + "/one.mp3";
    String two = base + "/two.mp3";
    // Both downloads are queued before either helper runs, so after the first ends the service has
    // to stay started until the second one ends.
    start("DOWNLOAD", FROM_URI, one);
    start("DOWNLOAD", FROM_URI, two);
    runStartedService(FileDownloader.class);
    await(() -> service.isDownloaded(one));
    assertFalse(shadowOf(service).isStoppedBySelf());
    runStartedService(FileDownloader.class);
    await(() -> service.isDownloaded(two));
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void httpErrorEndsInErrorState() throws Exception {
    String missing = base + "/missing.mp3";
    // download returns the path the item was given; after the 404 no file exists there and an
    // ERROR broadcast was sent.
    String path = download(missing);

    assertEquals(CacheItem.CacheState.ERROR, service.getStatus(missing));
    assertFalse(service.isDownloaded(missing));
    assertFalse(new File(path).exists());
    assertTrue(sent("ERROR"));
  }

  @Test
  public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
    String slow = base + "/slow.mp3";
    start("DOWNLOAD", FROM_URI, slow);
    // The downloader's controller is kept so the cancel intent can be delivered to this same
    // instance below.
    ServiceController<FileDownloader> downloader = runStartedService(FileDownloader.class);
    await(() -> service.getStatus(slow) == CacheItem.CacheState.DOWNLOADING);

    service.cancelDownload(slow);
    // The intent that cancelDownload started goes to the running FileDownloader as its second
    // start, before the server is let finish the response.
    downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    release.countDown();
    // Once the server is released the transfer can end; the item must then be CANCELLED with no
    // partial file left at its path.
    await(() -> service.getStatus(slow) == CacheItem.CacheState.CANCELLED);
    assertFalse(new File(service.getFilePath(slow)).exists());
    assertFalse(service.isDownloaded(slow));
  }

  @Test
  public void cacheFileRoundTrips() throws Exception {
    String one = base + "/one.mp3";
    download(one);
    start("SAVE_CACHE", "com.telvoto.malayalamradionews.extra.FILENAME", "Test_cache.dat");
    // The saver gets the map through a parcel, as it would from another process.
    Intent saverIntent = shadowOf(app).getNextStartedService();
    Parcel parcel = Parcel.obtain();
    saverIntent.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    saverIntent = Intent.CREATOR.createFromParcel(parcel);
    // The extras class loader is set so the AudioCacheMap in the rebuilt intent's extras can be
    // unparcelled.
    saverIntent.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
    parcel.recycle();
    Robolectric.buildService(AudioCacheSaver.class, saverIntent).create().startCommand(0, 1);
    await(() -> sent("SAVED"));

    createService();
    assertFalse(service.containsItem(one));
    // requestCache starts AudioCacheLoader; the loaded item must keep its DOWNLOADED state,
    // persistent flag and an existing file.
    service.requestCache("Test_cache.dat");
    runStartedService(AudioCacheLoader.class);
    await(() -> service.containsItem(one));
    CacheItem item = service.getItem(one);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    assertTrue(item.persistent);
    assertTrue(new File(item.filePath).exists());
  }
}
