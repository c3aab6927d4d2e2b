/*
 * Runs playlist jobs (load from a file, expand with track data from resource arrays, save to a
 * file) on the IntentService worker thread, one queued intent at a time, and reports each outcome
 * as a broadcast. The current playlist lives in a static field, so it outlives the service
 * instance, and EXPAND and SAVE act on whatever an earlier LOAD or setLoadedPlaylist put there.
 * Progress is kept in the status field and written to private SharedPreferences, so the static
 * helpers can read it without a running instance. CANCEL is handled on the main thread in
 * onStartCommand through volatile fields that the worker thread checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio40820_PlaylistManager extends IntentService {

    /**
     * Intent extra keys. FILENAME is read by LOAD, SAVE and EXPAND and is echoed back in
     * broadcasts; STATUS and PLAYLIST_ID are only ever written into outgoing broadcasts.
     */
    public static final String FILENAME = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME";
    public static final String FILES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID";
    public static final String MAX_AGE_MILLISECS = "com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String STATUS = "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS";
    public static final String SAVE_AFTER_EXPANDING = "com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED also carry
     * the STATUS name.
     */
    public static interface Broadcast {
        public static final String PLAYLIST_LOADED = "com.telvoto.malayalamradionews.Audio40820.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = "com.telvoto.malayalamradionews.Audio40820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = "com.telvoto.malayalamradionews.Audio40820.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = "com.telvoto.malayalamradionews.Audio40820.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String ERROR = "com.telvoto.malayalamradionews.Audio40820.PlaylistManager.broadcast.ERROR";
    }

    public static interface Action {
        /**
         * Action: cancel the current load/expand/save operation.
         */
        public static final String CANCEL = "com.telvoto.malayalamradionews.Audio40820.PlaylistManager.action.CANCEL";
        /**
         * Action: load a playlist from a file.
         *
         * @see Audio40820_PlaylistManager#FILENAME
         */
        public static final String LOAD = "com.telvoto.malayalamradionews.Audio40820.PlaylistManager.action.LOAD";
        /**
         * Action: expand the currently loaded playlist (from RES_IDs).
         *
         * @see Audio40820_PlaylistManager#FILES_RES_ID
         * @see Audio40820_PlaylistManager#TITLES_RES_ID
         * @see Audio40820_PlaylistManager#DESCRIPTIONS_RES_ID
         * @see Audio40820_PlaylistManager#TRACK_TYPES_RES_ID
         */
        public static final String EXPAND = "com.telvoto.malayalamradionews.Audio40820.PlaylistManager.action.EXPAND";
        /**
         * Action: save the currently loaded playlist to a file.
         *
         * @see Audio40820_PlaylistManager#FILENAME
         */
        public static final String SAVE = "com.telvoto.malayalamradionews.Audio40820.PlaylistManager.action.SAVE";
    }

    /**
     * Mirrors the last value given to setStatus; volatile because the worker thread writes it
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so a playlist published by one service instance is still there for EXPAND or SAVE in
     * a later instance and for getLoadedPlaylist callers.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set by CANCEL on the main thread and read by the worker between steps; only the CANCEL
     * branch of onStartCommand writes it.
     */
    private volatile boolean cancelled;

    /**
     * The job in progress, kept in fields so onStartCommand and onDestroy can reach it from the
     * main thread; savePlaylist also replaces loader with its own instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Reads the name that setStatus stores under the "STATUS" key in the same preferences file and
     * returns UNKNOWN when the key is absent; a stored string that names no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.telvoto.malayalamradionews.Audio40820.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as busy both here and in isSavingOrExpanding.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    public Audio40820_PlaylistManager() {
        super("Audio40820_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader holds the playlist being written, so it is not
        // marked cancelled; any other pending or running loader is.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect even
        // while onHandleIntent is busy with an earlier job.
        String action = intent != null ? intent.getAction() : null;
        if (Action.CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Every intent, CANCEL included, is still handed to super and queued; CANCEL then reaches
        // the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the action string; an unknown action or a null intent does nothing.
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            if (Action.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME);
                // default maximum age: one day
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // If any cancel path fired, the result is thrown away even when a playlist was
                    // read, and CANCELLED_LOADING is broadcast as an ERROR.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled()))  {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentToBroadcast = new Intent();
                                intentToBroadcast.setAction(Broadcast.PLAYLIST_LOADED);
                                intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist; // publish to static
                                intentToBroadcast.putExtra(FILENAME, filename);
                                sendBroadcast(intentToBroadcast);
                            }
                        } else {
                            Intent intentToBroadcast = new Intent();
                            intentToBroadcast.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                            intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            intentToBroadcast.putExtra(STATUS, status.name());
                            intentToBroadcast.putExtra(FILENAME, filename);
                            sendBroadcast(intentToBroadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (Action.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist playlist = null;

                // This local shadows the static field. Without a prior LOAD or setLoadedPlaylist
                // it is null, and the outer else branch reports ERROR_EXPANDING.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // get the resources for the playlist track info...
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    boolean saveNewPlaylist = false;
                    // A null filename passes this test, since "".equals(null) is false. With
                    // SAVE_AFTER_EXPANDING true it sets saveNewPlaylist, and savePlaylist then
                    // rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)) {
                        saveNewPlaylist = true;
                    }
                    if (!cancelled) {
                        if (loadedPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // A new expander for each EXPAND, stored in the field so CANCEL or
                                // onDestroy can cancel it while expand runs.
                                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // transfer language, region, category and quality into the expander
                                    expander.lang = loadedPlaylist.language;
                                    expander.region = loadedPlaylist.region;
                                    expander.category = loadedPlaylist.category;
                                    expander.quality = loadedPlaylist.quality;
                                    // expand playlist, with updated track info
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        // A cancel seen before expansion returns at once: nothing is published and
                        // nothing is saved.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // A cancel that arrives during expand wins over any playlist it produced,
                    // which is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent intentToBroadcast = new Intent();
                            intentToBroadcast.setAction(Broadcast.PLAYLIST_EXPANDED);
                            intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the static playlist with the expanded one; the broadcast
                            // carries the new playlist's id.
                            Audio40820_PlaylistManager.loadedPlaylist = playlist; // publish to static
                            intentToBroadcast.putExtra(PLAYLIST_ID, playlist.id);
                            sendBroadcast(intentToBroadcast);
                        }
                        if (saveNewPlaylist) {
                            // if requested, save the new playlist to disk
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // error expanding playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (Action.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves the static playlist; if it is null, or FILENAME is missing or empty,
                // savePlaylist reports ERROR_SAVING.
                Playlist loadedPlaylist = getLoadedPlaylist();
                savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));

            } else if (Action.CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the loader is neither cancelled nor failed and the file is
     * fresh enough; in every other case it returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long loadTS;
            try {
                loadTS = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // loader.timestamp is compared with the time loading started. With maxAge
                        // 86400000 and a timestamp 90000000 ms before loadTS, age exceeds maxAge
                        // and the result is STALE. A timestamp later than loadTS makes age
                        // negative, which is also STALE.
                        long age = loadTS - loader.timestamp;
                        // a non-positive maxAge means no age limit
                        if (maxAge > 0 && (age < 0 || age > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                }

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes a playlist through a new loader that wraps it. Only a save that returns normally
     * gives SAVED and PLAYLIST_SAVED; a null playlist, a missing or empty filename, or an
     * IOException all fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                boolean saved = false;
                IOException exception = null;
                try {
                    loader.save(this, filename);
                    saved = true;
                } catch (IOException ioe) {
                    exception = ioe;
                    ioe.printStackTrace();
                }
                // saved becomes true only when save returns without throwing.
                if (saved && exception == null) {
                    setStatus(PlaylistStatus.SAVED);
                    Intent intentToBroadcast = new Intent();
                    intentToBroadcast.setAction(Broadcast.PLAYLIST_SAVED);
                    intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentToBroadcast.putExtra(FILENAME, filename);
                    sendBroadcast(intentToBroadcast);
                    return;
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name. commit writes synchronously, so readStatus in
     * another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus loadStatus) {
        status = loadStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.telvoto.malayalamradionews.Audio40820.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast whose STATUS comes from the current field, so callers call
     * setStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
        // Put the error data in a new Intent
        Intent errorBroadcastIntent = new Intent();

        errorBroadcastIntent.setAction(Broadcast.ERROR);

        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Always include the status in the broadcast
        errorBroadcastIntent.putExtra(STATUS, status.name());

        // Only include the playlist's filename, if given
        if (filename != null) {
            errorBroadcastIntent.putExtra(
                    FILENAME, filename);
        }
        // Only include the playlist's id, if given
        if (playlistId != null) {
            errorBroadcastIntent.putExtra(
                    PLAYLIST_ID, playlistId);
        }
        // broadcast an error
        sendBroadcast(errorBroadcastIntent);
    }
}
