/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the result in a process-wide static playlist and reports each outcome by broadcast. Every
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * other components can poll it through the static isLoading, isExpanding and isSaving helpers, and
 * error broadcasts can carry it. LOAD reads a file through PlaylistLoader and accepts it only if
 * its timestamp is within the allowed age. EXPAND builds a new playlist from the current one plus
 * four string-array resources and can chain into a save, while SAVE writes the current playlist. A
 * CANCEL intent is caught on the main thread in onStartCommand, which flags the running loader or
 * expander and stops the service; the worker checks those flags when its step returns.
 */
package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist
 * loading, expansion, and saving requests in a service on a separate
 * handler thread.
 */
public class Audio40802_PlaylistManager extends IntentService {
    /**
     * Last status set by saveStatus; volatile because onHandleIntent writes it on the worker
     * thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Loader of the request in progress, for a load or a save, kept so onStartCommand and
     * onDestroy on the main thread can cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Expander of the EXPAND request in progress, kept for the same main-thread cancellation.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker in the LOAD and EXPAND
     * branches.
     */
    private volatile boolean cancelled;

    /** The current playlist */
    private static Playlist currentPlaylist;

    public Audio40802_PlaylistManager() {
        // The name passed to super names the worker thread that IntentService creates.
        super("Audio40802_PlaylistManager");

        // UNKNOWN is held in memory only; nothing is written to preferences until the first
        // saveStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Gets the current playlist
     * @return The current playlist
     */
    static Playlist getPlaylist() {
        // Static, so it is shared by every service instance and every caller in the process; it
        // stays null until a LOAD or EXPAND succeeds or setPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Loads a playlist from a file
     * @param filename The playlist file
     * @param maxAge The maximum age of the saved playlist, in milliseconds; zero or less for no limit
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before the file is read, so the age is measured from when the
                // request began, not from when reading ended.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A cancelled or failed load returns null without changing status, which then
                // stays at whatever the caller set (LOADING in onHandleIntent).
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Example: maxAge 86400000 with a timestamp 7200000 ms before now gives age
                    // 7200000, so the playlist is FRESH. A timestamp 25 hours old, or one later
                    // than now (a negative age), gives STALE and null. A maxAge of zero or less
                    // accepts any age.
                    if (maxAge <= 0 || (age >= 0 &&
                            age <= maxAge)) {

                        playlist = playlistLoader.toPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                    } else
                        saveStatus(PlaylistStatus.STALE);

                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Loads the current playlist status from shared preferences
     * @param context The context from which to get the preferences
     * @return The current playlist status
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        // A missing key gives UNKNOWN; otherwise valueOf turns the name stored by saveStatus back
        // into a constant and throws IllegalArgumentException if it matches none.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences("com.telvoto.malayalamradionews.Audio40802.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Sets the current playlist
     * @param playlist The playlist to set as current
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file
     * @param filename The playlist file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well as by the SAVE action, so a save chained after EXPAND also reports
            // SAVING.
            saveStatus(PlaylistStatus.SAVING);

            // Wraps the playlist in a loader whose save writes it; because status is SAVING,
            // onDestroy leaves this loader running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    saveStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.telvoto.malayalamradionews.Audio40802.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);

                    // Returning skips the ERROR_SAVING tail below, which any IOException or
                    // rejected argument reaches.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Saves the current playlist status to shared preferences
     * @param s The current playlist status
     */
    private void saveStatus(PlaylistStatus s) {
        // The field is updated first because broadcastError reads it to report this status.
        status = s;

        SharedPreferences prefs = getSharedPreferences("com.telvoto.malayalamradionews.Audio40802.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", s.name());
                // commit writes synchronously, so a loadStatus call from another component after
                // this returns sees the new value.
                ed.commit();
            }
        }
    }

    /**
     * Broadcasts playlist manager error state
     * @param filename If saving, loading, or expanding a file, the filename of that file
     * @param playlistId If expanding a playlist, the id of that playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.telvoto.malayalamradionews.Audio40802.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers must save the error status before calling this.
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, so it works from any context without a reference to the running
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus loadStatus = loadStatus(context);

        return loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus loadStatus = loadStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving.
        return loadStatus == PlaylistStatus.LOADING ||
                loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus loadStatus = loadStatus(context);

        return loadStatus == PlaylistStatus.SAVING ||
                loadStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader running a save is left alone so the file write is not cut short; a pending or
        // running load is marked CANCELLED directly.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each intent runs here on the worker thread, one at a time, in arrival order.
            if ("com.telvoto.malayalamradionews.Audio40802.PlaylistManager.action.LOAD".equals(action)) {
                saveStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                // Passing zero or a negative value accepts a saved file of any age.
                final long maxAge = intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); // default = 1 day

                // An absent or empty filename skips the loader and falls through to ERROR_LOADING
                // below.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins over the load result: even a playlist that loaded is
                    // dropped and not made current.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null  && playlistExpander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                        return;
                    }

                    // Only a successful load replaces the shared playlist; status stays FRESH as
                    // set in loadPlaylist.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.telvoto.malayalamradionews.Audio40802.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(playlist);
                            broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.telvoto.malayalamradionews.Audio40802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
                        // the loader itself reported cancellation or failure.
                        broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }

                    return;
                }

                saveStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if ("com.telvoto.malayalamradionews.Audio40802.PlaylistManager.action.EXPAND".equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the shared current playlist, normally set by an earlier
                // LOAD.
                Playlist inputPlaylist = Audio40802_PlaylistManager.getPlaylist();
                Playlist outputPlaylist = null;

                if (inputPlaylist != null) {
                    // The id is captured before expansion for the cancellation broadcast that
                    // follows it.
                    String inputId = inputPlaylist.id;
                    // Each of the four ids must name a string-array resource; an absent extra
                    // gives 0, which getStringArray cannot resolve.
                    int filesRes = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRes = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrRes = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesRes = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                    // An empty filename forces save off. A missing filename leaves the flag as
                    // sent, and savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean save = "".equals(filename) ? false :
                            intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL already received skips the expansion entirely.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descriptions = resources.getStringArray(descrRes);
                                String[] types = resources.getStringArray(typesRes);

                                // Fields the constructor does not take are copied from the input,
                                // so the expanded playlist keeps them.
                                playlistExpander.description = inputPlaylist.description;
                                playlistExpander.creator = inputPlaylist.creator;
                                playlistExpander.category = inputPlaylist.category;
                                playlistExpander.coverImage = inputPlaylist.coverImage;

                                outputPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Cancellation during expansion wins over any output.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputId);
                    } else if (outputPlaylist != null) {
                        // EXPANDED is set and broadcast before the optional save, so receivers get
                        // PLAYLIST_EXPANDED even if the save then ends in ERROR_SAVING.
                        saveStatus(PlaylistStatus.EXPANDED);
                        if (outputPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.telvoto.malayalamradionews.Audio40802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(outputPlaylist);
                            broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (save) {
                            savePlaylist(outputPlaylist, filename);
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.telvoto.malayalamradionews.Audio40802.PlaylistManager.action.SAVE".equals(action)) {
                saveStatus(PlaylistStatus.SAVING);

                // Saves the shared current playlist; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(getPlaylist(), intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME"));
            } else if ("com.telvoto.malayalamradionews.Audio40802.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                "com.telvoto.malayalamradionews.Audio40802.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // This runs on the main thread, not through the queue, so the flags reach a request
            // already running on the worker.
            cancelled = true;

            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();

            stopSelf();
        }

        // super still receives the CANCEL intent, and onHandleIntent ignores that action.
        return super.onStartCommand(intent, flags, startId);
    }
}
