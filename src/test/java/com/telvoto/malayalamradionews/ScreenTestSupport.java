package com.telvoto.malayalamradionews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host for the audio and radio screens' tests; call setUp() in each test's @Before.
 * A local HTTP server on 127.0.0.1:8089 stands for the stations and download hosts that the screens'
 * track arrays name (s = the screen's class name in lower case):
 *   http://127.0.0.1:8089/s/live        a live stream (track type "stream")
 *   http://127.0.0.1:8089/s/NAME.mp3    a downloadable file (type "file"); every path but 7.html
 *                                        serves AUDIO
 *   http://127.0.0.1:8089/7.html        the Shoutcast status page that MetadataFetchTask reads
 * setUp() gives Robolectric's MediaPlayer and MediaMetadataRetriever the media of every screen's
 * tracks, as a device's decoder would, and mounts external storage. runServices() runs the
 * services the app started, openFromDashboard() opens a screen from the dashboard with
 * AudioService bound, and leave() stops it; the screens are AudioCacheService's only clients, so
 * the host ends it, as Android does, once none is open and it is not (or no longer) started.
 */
public final class ScreenTestSupport {
  public static final int PORT = 8089;
  public static final String HOST = "http://127.0.0.1:" + PORT;
  public static final String SONG_TITLE = "Morning News";
  /** current, status, peak, max, unique listeners, bitrate, song title. */
  public static final String STATUS_PAGE =
      "<html><body>12,1,40,100,9,128," + SONG_TITLE + "</body></html>";
  /** The tags of every file track. */
  public static final String ARTIST = "Test Artist", ALBUM = "Test Album", YEAR = "2020";
  /** A file's length; a live stream has none (-1) and never ends. */
  public static final int FILE_MS = 180000;
  public static final byte[] AUDIO = new byte[16384];
  /** The paths requested from the server, in order. */
  public static final List<String> requests = new CopyOnWriteArrayList<>();
  /** False makes the status page unreachable (404), as for a station that is down. */
  public static volatile boolean stationUp;

  private static HttpServer server;
  private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private static int startId;
  private static int openScreens;
  private static boolean cacheStarted;

  static {
    for (int i = 0; i < AUDIO.length; i++) {
      AUDIO[i] = (byte) i;
    }
  }

  private ScreenTestSupport() {
  }

  private static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  public static void setUp() throws Exception {
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
      server.createContext("/", ScreenTestSupport::serve);
      server.start();
    }
    requests.clear();
    stationUp = true;
    services.clear();
    openScreens = 0;
    cacheStarted = false;
    // The device's external storage (the audio cache, tones) is mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Local copies of downloaded files play as files.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(FILE_MS, 0));
    Resources res = app().getResources();
    Class<?> arrays;
    try {
      arrays = Class.forName(R.class.getName() + "$array");
    } catch (ClassNotFoundException e) {
      return;
    }
    for (Field field : arrays.getFields()) {
      String name = field.getName();
      if (name.endsWith("_track_files")) {
        String[] files = res.getStringArray(field.getInt(null));
        String[] types = res.getStringArray(res.getIdentifier(
            name.replace("_track_files", "_track_types"), "array", app().getPackageName()));
        for (int i = 0; i < files.length; i++) {
          addMedia(files[i], TrackType.fromName(i < types.length ? types[i] : null).isLiveStream());
        }
      }
    }
  }

  private static void addMedia(String uri, boolean live) {
    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(live ? Integer.MAX_VALUE : FILE_MS, 0);
    if (live) {
      info.duration = -1;
    } else {
      ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, ARTIST);
      ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, ALBUM);
      ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, YEAR);
    }
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), info);
  }

  private static void serve(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    requests.add(path);
    boolean statusPage = path.equals("/7.html");
    byte[] body = statusPage ? STATUS_PAGE.getBytes(StandardCharsets.UTF_8) : AUDIO;
    if (statusPage && !stationUp) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      exchange.getResponseHeaders().set("Content-Type", statusPage ? "text/html" : "audio/mpeg");
      boolean head = exchange.getRequestMethod().equals("HEAD");
      exchange.sendResponseHeaders(200, head ? -1 : body.length);
      if (!head) {
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
    }
    exchange.close();
  }

  /** The running instance of a service class, created on first use. */
  @SuppressWarnings("unchecked")
  public static <T extends Service> T service(Class<T> type) {
    return (T) controller(type.getName()).get();
  }

  private static ServiceController<? extends Service> controller(String className) {
    return services.computeIfAbsent(className, name -> {
      try {
        return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    });
  }

  /**
   * Does the host's part for started services until none is left: an IntentService handles each
   * intent (here, on the test thread), any other service gets it through onStartCommand.
   */
  public static void runServices() throws Exception {
    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    for (Intent intent; (intent = next()) != null; ) {
      ServiceController<? extends Service> controller = controller(intent.getComponent().getClassName());
      if (controller.get() instanceof IntentService) {
        handle.invoke(controller.get(), intent);
      } else if (intent.getAction() != null) { // Robolectric also lists bindService's intents
        cacheStarted |= controller.get() instanceof AudioCacheService;
        controller.withIntent(intent).startCommand(0, ++startId);
      }
      endCacheIfUnused();
    }
  }

  /** Stops a screen as a user who leaves it; its bindings end. */
  public static void leave(ActivityController<? extends Activity> screen) {
    screen.pause().stop();
    openScreens--;
    for (Intent intent : shadowOf(app()).getAllStartedServices()) {
      cacheStarted |= intent.getAction() != null && intent.getComponent().getClassName().endsWith(".AudioCacheService");
    }
    endCacheIfUnused();
  }

  private static void endCacheIfUnused() {
    String name = app().getPackageName() + ".AudioCacheService";
    ServiceController<? extends Service> cache = services.get(name);
    if (cache != null && openScreens == 0 && (!cacheStarted || shadowOf(cache.get()).isStoppedBySelf())) {
      services.remove(name).destroy();
      cacheStarted = false;
    }
  }

  /** What AudioService's player plays. */
  public static DataSource dataSource(AudioService service) throws Exception {
    Field player = AudioService.class.getDeclaredField("player");
    player.setAccessible(true);
    return shadowOf((MediaPlayer) player.get(service)).getDataSource();
  }

  private static Intent next() {
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app()).getNextStartedService();
  }

  /** Runs services and the main looper until done holds, for work on other threads (HTTP, tasks). */
  public static void runUntil(BooleanSupplier done) throws Exception {
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      runServices();
    }
  }

  /** The view of a row of the activity's list (R.id.recycler), scrolled into view. */
  public static View row(Activity activity, int position) {
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    list.scrollToPosition(position);
    shadowOf(Looper.getMainLooper()).idle();
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  /** A row's context menu as a long press builds it: the screen's items, then the adapter's. */
  public static Menu contextMenu(Activity activity, int position) {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    row(activity, position).createContextMenu(menu);
    return menu;
  }

  /** Chooses the menu's item of a group (the action), as a user does. */
  public static boolean choose(Activity activity, Menu menu, int group) {
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return activity.onContextItemSelected(menu.getItem(i));
      }
    }
    throw new AssertionError("no item of group " + group);
  }

  /**
   * Opens a screen as a user does: launches the app, clicks the screen's dashboard item and starts
   * the activity the dashboard asked for, with bindService connected to the running AudioService
   * and AudioCacheService.
   */
  public static <T extends Activity> ActivityController<T> openFromDashboard(Class<T> screen)
      throws Exception {
    Application app = app();
    Service cacheService = controller(app.getPackageName() + ".AudioCacheService").get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cacheService.getClass()),
        new ComponentName(app, cacheService.getClass()), cacheService.onBind(new Intent(app, cacheService.getClass())));
    Service audioService = controller(app.getPackageName() + ".AudioService").get();
    Intent bind = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, app,
        audioService.getClass());
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, audioService.getClass()), audioService.onBind(bind));

    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity dashboard = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup().get();
    String[] classes = app.getResources().getStringArray(app.getResources().getIdentifier(
        "activity_000_classes", "array", app.getPackageName()));
    int position = 0;
    while (!classes[position].equals(screen.getName()) && !classes[position].equals(screen.getSimpleName())) {
      position++;
    }
    row(dashboard, position).performClick();
    Intent intent = shadowOf(dashboard).getNextStartedActivity();
    openScreens++;
    ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
    runServices();
    return controller;
  }
}
