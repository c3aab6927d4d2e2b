/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. Progress is written as a PlaylistStatus name to
 * SharedPreferences, so the static isLoading, isSaving and isExpanding helpers can read it from
 * any context without a reference to the service. The loaded or expanded playlist is kept in a
 * static field that EXPAND uses as its template and SAVE writes out, so a LOAD or EXPAND must
 * succeed before SAVE or a later EXPAND has anything to work on. CANCEL is caught in
 * onStartCommand, before queueing, so it can reach work that is already running.
 */
package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio40814_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
     * broadcast read its name, so the specific status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The loader or saver most recently created, kept in a field so onStartCommand and onDestroy
     * can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * The expander most recently created, kept for the same cross-thread cancellation as the
     * loader.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by all service instances and by callers through the static accessors. It is replaced
     * on a successful load or expand, and read as the EXPAND template and the SAVE source.
     */
    private static Playlist currentPlaylist;

    public Audio40814_PlaylistManager() {
        super("Audio40814_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when the load finished without a cancel or failure flag and
     * the playlist is young enough. Otherwise it returns null and leaves the reason in status:
     * STALE, NOT_FOUND or ERROR_LOADING. When the loader reports a cancel or failure flag, the
     * status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The age is measured from this instant, which is taken before the load starts.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long playlistAge = now - store.timestamp;
                    // A max age of zero or less turns the check off. Otherwise the age must lie in
                    // [0, max], so a timestamp in the future gives a negative age and counts as
                    // stale. Example: with the default 86400000 ms, a playlist saved 25 hours ago
                    // has an age of 90000000, which gives STALE and null.
                    if (maxAgeMillis <= 0 ||
                        (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it. A missing file is reported as NOT_FOUND rather than as a
                // load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus wrote to the same preferences file, and returns UNKNOWN when
     * nothing is stored. valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences("com.telvoto.malayalamradionews.Audio40814.PlaylistManager", 0);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a loader that wraps the playlist, then broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast. The return after a successful save is what keeps the
     * success path from reaching them.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = (playlist != null ? new Playlist.PlaylistLoader(playlist) : null);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.telvoto.malayalamradionews.Audio40814.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists its name with commit, which writes synchronously,
     * so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPref = getSharedPreferences("com.telvoto.malayalamradionews.Audio40814.PlaylistManager", 0);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends one ERROR broadcast carrying the current status name, so callers set the specific
     * error status first. The filename and playlist id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.telvoto.malayalamradionews.Audio40814.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving here, so this returns true during any expand, whether or
        // not a save follows it.
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Marks still-running or pending work as cancelled when the service is torn down. The store is
     * left alone while status is SAVING, so a save in progress is not cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
            store != null &&
            (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles each queued intent by its action string. Each branch first sets an in-progress
     * status, then ends with a final status and a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.Audio40814.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                // The default max age is 24 hours: 24 * 3600 * 1000 = 86400000 ms, computed as an
                // int and widened to long. A caller may pass zero or less to accept a playlist of
                // any age.
                long maxAgeMillis = intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel wins even when a
                    // playlist was produced.
                    if (cancelled ||
                        (store != null && store.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("com.telvoto.malayalamradionews.Audio40814.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intentBroadcast);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel. The status
                        // extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // if the loader flagged a failure.
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction("com.telvoto.malayalamradionews.Audio40814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
                        intentBroadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intentBroadcast);
                    }
                }
            } else if ("com.telvoto.malayalamradionews.Audio40814.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND needs a playlist already in memory to copy its id, title, timestamp,
                // version, format and locale from. Without one, it reports ERROR_EXPANDING with no
                // ids.
                Playlist template = currentPlaylist;
                if (template != null) {
                    playlist = null;
                    String templateId = template.id;
                    int filesId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                    // Saving after the expand needs the flag set and a filename that is not empty.
                    // A null filename passes this test and is then rejected by savePlaylist, which
                    // gives ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A CANCEL that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else if (template != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(template.id, template.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // The expander receives the template's timestamp, version, format
                                // and locale before it expands, so the built playlist keeps them.
                                Playlist.PlaylistExpander activeExpander = expander;
                                activeExpander.timestamp = template.timestamp;
                                activeExpander.version = template.version;
                                activeExpander.format = template.format;
                                activeExpander.locale = template.locale;
                                playlist = activeExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander, whether cancelled from onStartCommand or from
                    // onDestroy, takes precedence over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("com.telvoto.malayalamradionews.Audio40814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(intentBroadcast);
                        }
                        // The save runs in this same worker call, after the EXPANDED broadcast,
                        // and moves the status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.telvoto.malayalamradionews.Audio40814.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is in memory. If there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.telvoto.malayalamradionews.Audio40814.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued. This lets
     * CANCEL set the shared flag, mark the loader and expander cancelled, and stop the service
     * while a load or expand is still running. The intent is still passed to the superclass, and
     * onHandleIntent later ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.Audio40814.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
