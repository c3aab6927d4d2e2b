/*
 * Runs playlist requests one at a time on an IntentService worker thread: LOAD reads a playlist
 * file and checks its age, EXPAND builds a fuller playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Each outcome is sent as a broadcast,
 * and the latest PlaylistStatus is written to shared preferences so the static helpers can read it
 * from any ContextWrapper. The loaded or expanded playlist lives in a static field, so EXPAND and
 * SAVE work only after a LOAD, an EXPAND or setCurrentPlaylist has filled it. CANCEL is caught in
 * onStartCommand on the main thread, which sets flags that the worker checks between steps.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio40813_PlaylistManager extends IntentService {
    /**
     * An {@link IntentService} used by the Audio40813_PlaylistManager class to load and expand a playlist (if necessary).
     */
    public Audio40813_PlaylistManager() {
        // The name given to the superclass becomes the name of the worker thread.
        super("Audio40813_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; shared preferences are left alone until
        // setStatus runs, so getStatus keeps returning whatever an earlier instance stored.
        status = PlaylistStatus.UNKNOWN;
    }

    /** Holds the current playlist */
    private static Playlist currentPlaylist=null;
    /**
     * Null until a LOAD succeeds, an EXPAND completes or setCurrentPlaylist is called; the field
     * is static, so the value outlives this service instance.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL request; LOAD checks it after loading, and EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelled;

    /** Loads the specified M3U playlist from the application's file storage area
     * and returns a Playlist object with track information.  If the loaded
     * playlist file is older than the maximum allowed age, no playlist is returned.
     *
     * @param fileName The name of the file containing the playlist to load
     * @param maxAge Maximum allowable age of the loaded playlist file in milliseconds
     * @return The loaded Playlist object, or null
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist=null;
        // load playlist from file if it exists
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A loader that is cancelled or fails without throwing returns null here and
                // leaves the status as LOADING; onHandleIntent then decides what to broadcast.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // check age of playlist file
                    long age = now-loader.timestamp;
                    // Example: with the default maxAge of 86400000 and a file timestamp 90000000
                    // ms before now, age exceeds maxAge, so the result is STALE and null. A
                    // negative age, meaning a timestamp in the future, is also stale, and a maxAge
                    // of zero or less turns the check off.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // A missing file is not printed as an error; it simply gives NOT_FOUND and a null
                // result.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so any component can ask without
     * a reference to the running service.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = ctx.getSharedPreferences("com.telvoto.malayalamradionews.Audio40813.PlaylistManager", MODE_PRIVATE);
        // valueOf throws IllegalArgumentException for a name that is not an enum constant;
        // setStatus stores only status.name(), so values it wrote always parse.
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Lets other code supply the playlist that EXPAND expands and SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }

    /**
     * Sets the status and stores it in the shared preferences
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError puts this field, not a parameter, into
        // its STATUS extra.
        this.status = status;
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.telvoto.malayalamradionews.Audio40813.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows, and receivers calling getStatus see it.
                editor.commit();
            }
        }

    }

    /**
     * Save the specified playlist to the given file and broadcast a message
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null file name or an empty file name skips writing and reports
        // ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader with one wrapping the playlist; because status is SAVING,
            // onDestroy leaves this loader running.
            loader=new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    // SAVED is stored before the broadcast so receivers that query the status see
                    // the finished state.
                    setStatus(PlaylistStatus.SAVED);
                    Intent notifyIntent;
                    notifyIntent = new Intent();
                    notifyIntent.setAction("com.telvoto.malayalamradionews.Audio40813.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(notifyIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Transmit broadcast w/error message
     */
    private void broadcastError(String fileName, String playlistId) {
        // Callers must set status before calling, since the STATUS extra is taken from the current
        // field value.
        Intent notifyIntent;
        notifyIntent = new Intent();
        notifyIntent.setAction("com.telvoto.malayalamradionews.Audio40813.PlaylistManager.broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
        // The file name and playlist id extras are added only when non-null, so receivers must
        // allow either to be missing.
        if (fileName != null)
            notifyIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            notifyIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(notifyIntent);
    }


    static boolean isExpanding(ContextWrapper ctx) {
        // True only while an expansion is under way, as last stored in shared preferences.
        return (getStatus(ctx) == PlaylistStatus.EXPANDING) ? true : false;
    }
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        // EXPANDING counts as loading as well as LOADING itself.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
    }
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        // EXPANDING also counts as saving, so this returns true during any expansion, whether or
        // not SAVE_AFTER_EXPANDING was set.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cut off; the loader is marked CANCELLED only when it is
        // running or pending and the status is not SAVING.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expander is cancelled whatever the status, as long as it is pending or running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD takes FILENAME and optionally MAX_AGE_MILLISECS, which defaults to one day.
            if ("com.telvoto.malayalamradionews.Audio40813.PlaylistManager.action.LOAD".equals(action)) {
                // load playlist
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                // default maximum age: one day
                long maxAgeMilliSecs = intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                // A null or empty file name never reaches loadPlaylist and is reported as
                // ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Checked after loading: the flag and loader state may have been set by CANCEL
                    // in onStartCommand, and the expander test also catches one cancelled during
                    // an earlier EXPAND that is still held.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // load cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // unable to load playlist
                        Intent notifyIntent;
                        notifyIntent = new Intent();
                        notifyIntent.setAction("com.telvoto.malayalamradionews.Audio40813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
                        // still LOADING when the loader failed without an exception.
                        notifyIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
                        notifyIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(notifyIntent);
                    } else {
                        // PlaylistLoader loaded the Playlist object
                        if (playlist != null) {
                            Intent notifyIntent;
                            notifyIntent = new Intent();
                            notifyIntent.setAction("com.telvoto.malayalamradionews.Audio40813.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful load; failures
                            // leave the previous one in place.
                            currentPlaylist = playlist;
                            notifyIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(notifyIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.telvoto.malayalamradionews.Audio40813.PlaylistManager.action.EXPAND".equals(action)) {
                // expand playlist
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once so the rest of this branch works on one playlist
                // even if it is replaced meanwhile.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    Playlist expandedPlaylist = null;

                    // A missing resource-id extra leaves 0, and Resources.getStringArray throws
                    // NotFoundException for an id that does not exist.
                    final int filesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                    boolean save=false;
                    // A null FILENAME still passes this test, so saving can be requested;
                    // savePlaylist then reports ERROR_SAVING for the null name.
                    if (!"".equals(fileName))
                        save = intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrives before expansion returns at once without creating an
                    // expander.
                    if (cancelled) {
                        // expand cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else {
                        if (basePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                                if (expander != null) {
                                    String[] files, titles, descriptions, trackTypes;

                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.templateFile = basePlaylist.templateFile;
                                    expander.templateTitle = basePlaylist.templateTitle;
                                    expander.templateDescription = basePlaylist.templateDescription;
                                    expander.templateTrackType = basePlaylist.templateTrackType;

                                    // The expander takes the four resource arrays plus the base
                                    // playlist's template fields, and build produces the new
                                    // playlist.
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // PlaylistExpander stopped
                    if (expander != null && expander.isCancelled()) {
                        // expand cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Cancellation during expand takes priority over any partial result, and
                        // the shared playlist is left unchanged.
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // expand completed
                        // send broadcast
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent notifyIntent;
                            notifyIntent = new Intent();
                            notifyIntent.setAction("com.telvoto.malayalamradionews.Audio40813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later SAVE or
                            // EXPAND works on it.
                            currentPlaylist = expandedPlaylist;
                            notifyIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(notifyIntent);
                        }
                        // Saving runs only after the EXPANDED broadcast, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // expand error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.telvoto.malayalamradionews.Audio40813.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING when there is no playlist
                // or no file name.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                // Writes whatever the shared field holds; a null playlist gives ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.telvoto.malayalamradionews.Audio40813.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is handled here because onStartCommand runs on the main thread straight away,
            // while onHandleIntent would queue it behind the job it is meant to stop.
            if ("com.telvoto.malayalamradionews.Audio40813.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // check if loader and/or expander is active; if so, cancel the operation
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asking the service to stop leads to onDestroy, which also cancels any active
                // loader or expander.
                stopSelf();
            }
        }

        // The superclass still queues the CANCEL intent, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
