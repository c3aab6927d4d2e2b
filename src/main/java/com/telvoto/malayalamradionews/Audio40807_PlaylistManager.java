/*
 * Runs playlist work on a background thread and reports progress through a status persisted in
 * SharedPreferences and through broadcast intents. onHandleIntent handles LOAD, EXPAND and SAVE
 * one intent at a time. LOAD reads a file through a PlaylistLoader and publishes it as the static
 * current playlist. EXPAND builds a larger playlist from string-array resources around that
 * current playlist and can save it. SAVE writes the current playlist. CANCEL is caught earlier in
 * onStartCommand on the main thread, so it can flag the loader or expander already in use. Other
 * components read progress only through getStatus and the is… helpers.
 */
package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio40807_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared with other classes in the
     * package; LOAD and EXPAND write it, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status set here; broadcastError and the not-loaded broadcast read
     * it, while outside callers read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns the loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared in this class, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    public Audio40807_PlaylistManager() {
        super("Audio40807_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null, with the status saying why, when the file is stale, missing or unreadable; if
     * the loader was cancelled or failed, it returns null and the status stays as the caller left
     * it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist retval = null;

        storage = new Playlist.PlaylistLoader();

        if (storage != null)
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();

                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.hasFailed()) {
                    final long age = now - storage.timestamp;

                    // A max_age of zero or less disables the check. With the one-day default of
                    // 86400000 and a file saved 25 hours ago, age is 90000000, which exceeds
                    // max_age, so the result is STALE and null. A timestamp in the future gives a
                    // negative age and is also treated as stale.
                    if (max_age > 0 && (age < 0 || age > max_age))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        retval = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }  catch (FileNotFoundException e1) {
                // A missing file gets its own NOT_FOUND status, separate from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return retval;
    }

    /**
     * Reads the status last committed by setStatus, so it works from any context even when no
     * service instance is running; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.telvoto.malayalamradionews.Audio40807.PlaylistManager", 0);

        if (settings != null && settings.contains("STATUS"))
            retval = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return retval;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or after an IOException, it
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistLoader(playlist);

            if (storage != null)
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent i = new Intent();

                    i.setAction("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);

                    // Returning here keeps a successful save from reaching the error reporting
                    // below.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored copy together; commit() writes synchronously, so the
     * preference is stored before the caller's next step, such as a broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences settings = getSharedPreferences("com.telvoto.malayalamradionews.Audio40807.PlaylistManager", 0);

        if (settings != null) {
            final SharedPreferences.Editor settingsEditor = settings.edit();

            if (settingsEditor != null) {
                settingsEditor.putString("STATUS", status.name());
                settingsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers must call setStatus before this. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        final Intent i = new Intent();

        i.setAction("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlist_id != null) {
            i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }


        sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status, not the field, so they can be called statically
     * from other components.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so a save in progress is allowed to finish; a
        // running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                // Without the extra, a file older than 86400000 ms (24 hours) counts as stale.
                final long max_age = intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, max_age);

                    // Cancellation is checked after loading returns and overrides any playlist
                    // that was produced.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent i = new Intent();

                            i.setAction("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                    else {
                        // Covers stale, missing and unreadable files, and a loader that failed
                        // without a cancel; the STATUS extra tells which, and after a loader
                        // failure it still reads LOADING.
                        final Intent fail = new Intent();

                        fail.setAction("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        fail.addCategory(Intent.CATEGORY_DEFAULT);
                        fail.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
                        fail.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(fail);
                    }
                }
                else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever LOAD or a previous EXPAND last published; with no current
                // playlist, the outer else reports ERROR_EXPANDING with no ids.
                Playlist playlist = currentPlaylist;
                Playlist expanded_playlist = null;
                String filename;
                boolean save;

                if (playlist != null) {
                    final String original_playlist_id = playlist.id;
                    // Each resource id defaults to 0 when the extra is absent.
                    final int files_resource_id = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles_resource_id = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptions_resource_id = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int track_types_resource_id = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");

                    // An empty filename turns saving off, but a null filename does not; a null
                    // then makes savePlaylist report ERROR_SAVING.
                    if ("".equals(filename))
                        save = false;
                    else
                        save = intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before expansion stops the work here and reports the
                    // source playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    }
                    else if (playlist == null) {
                        playlist = null;
                    }
                    else {
                        final Resources r = getResources();

                        if (r == null)
                            playlist = null;
                        else {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander == null)
                                playlist = null;
                            else {
                                final String[] files = r.getStringArray(files_resource_id);
                                final String[] titles = r.getStringArray(titles_resource_id);
                                final String[] descriptions = r.getStringArray(descriptions_resource_id);
                                final String[] tracks = r.getStringArray(track_types_resource_id);

                                // Id and title go through the constructor and the remaining
                                // metadata is copied, so the expanded playlist keeps the source's
                                // details.
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expanded_playlist = expander.expand(files, titles, descriptions, tracks).build();
                            }
                        }
                    }

                    // The expander's own cancellation is checked first; since no expanded playlist
                    // exists, the original id identifies the failed job.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original_playlist_id);
                    }
                    else if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded_playlist != null) {
                            final Intent i = new Intent();

                            i.setAction("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, for the same reason as after LOAD.
                            setCurrentPlaylist(expanded_playlist);
                            i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
                            sendBroadcast(i);
                        }

                        // Saving comes after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded_playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, original_playlist_id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");

                // Saves whatever playlist is current at this point, which may be null;
                // savePlaylist then reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if ("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                // The loader is cancelled by setting its state directly, which is what isCancelled
                // reports back in loadPlaylist and onHandleIntent.
                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
