/*
 * Runs playlist requests one at a time on the service's background worker: onStartCommand sees
 * each intent first and acts on CANCEL at once, then onHandleIntent dispatches LOAD, EXPAND and
 * SAVE. LOAD reads a file through a PlaylistLoader and keeps it only if it is young enough. EXPAND
 * builds a larger playlist from four string-array resources with a PlaylistExpander, and SAVE
 * writes the shared playlist back out. Every step records its PlaylistStatus in shared preferences
 * so other components can poll it through the static is* helpers, and results go out as broadcasts
 * carrying a filename or playlist id.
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
 * A service that loads, expands and saves the playlist on a background thread.
 */
public class Audio40804_PlaylistManager extends IntentService {

    /**
     * Last status set by updateStatus and read by broadcastError and onDestroy; volatile because
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander of the current or most recent request, kept in fields so a CANCEL or
     * onDestroy on the main thread can reach the job running on the worker.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only ever set to true, so once a CANCEL arrives every later LOAD in this instance ends as
     * CANCELLED_LOADING, and every later EXPAND with a current playlist ends as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelRequested;
    /**
     * Static so the playlist outlives this instance, which IntentService stops once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    public Audio40804_PlaylistManager() {
        super("Audio40804_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when loading neither failed nor was cancelled and the saved
     * timestamp is within duration of now; otherwise it returns null and the reason is left in
     * status. A duration of zero or less turns the age check off. Example: with duration 86400000
     * and a file saved 90000000 ms before the load began, age exceeds duration, so the status is
     * STALE and the result is null. A timestamp in the future gives a negative age and is also
     * stale. If the loader fails or is cancelled without throwing, status stays at the caller's
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long duration) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load runs, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.hasFailed() && !loader.isCancelled()) {
                    long age = now - loader.timestamp;
                    if (duration > 0L && (age < 0L || age > duration)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other read errors reported as
                // ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the value written by updateStatus from the same preferences file, so any component
     * with a context can see it even when no service instance is running; it is UNKNOWN if nothing
     * was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.telvoto.malayalamradionews.Audio40804.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * SAVE writes whatever playlist is stored here, so a value set here is what the next SAVE
     * writes.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Wraps the playlist in a new PlaylistLoader to write it, moving status through SAVING to
     * SAVED and broadcasting PLAYLIST_SAVED with the filename. A null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING with an ERROR broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                updateStatus(PlaylistStatus.SAVED);

                Intent bcast = new Intent();
                bcast.setAction("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.broadcast.PLAYLIST_SAVED");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(bcast);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory copy that broadcastError reads, then persists the name; commit writes
     * synchronously, so a readStatus called right after sees the new value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.telvoto.malayalamradionews.Audio40804.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Puts the current status into the broadcast, so callers must call updateStatus first.
     * Filename and id are added only when non-null: load and save failures pass the filename,
     * while expand failures pass the playlist id or nothing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            bcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            bcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(bcast);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so either check reports an
     * expansion in progress.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled, but a loader whose status is SAVING is
        // left alone, so this method never interrupts a save.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status moves to LOADING before the filename is checked, so pollers see the request
            // as started straight away.
            if ("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                // Maximum accepted age in milliseconds; the default 86400000 is 24 hours, and zero
                // or less turns the check off in loadPlaylist.
                long max_age = intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, max_age);
                    // Checked after loading because a CANCEL on the main thread may have set these
                    // flags while the load ran. A cancel wins even if a playlist came back, and
                    // that playlist is then dropped. An expander left cancelled by an earlier
                    // EXPAND also makes this load count as cancelled.
                    if (cancelRequested ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bcast = new Intent();
                                bcast.setAction("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                bcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(bcast);
                            }
                        } else {
                            // Covers stale, missing, unreadable and loader-failed files; the
                            // STATUS extra carries whichever status loadPlaylist left, which is
                            // LOADING when the loader failed without throwing.
                            Intent bcast = new Intent();
                            bcast.setAction("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
                            bcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bcast);
                        }
                    }
                }
            } else if ("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.action.EXPAND".equals(action)) {
                // Works on the shared currentPlaylist, so a LOAD must have succeeded or
                // setCurrentPlaylist must have been called first; without one, the request ends in
                // ERROR_EXPANDING and an ERROR broadcast with no id.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlist_id = playlist.id;
                    // Ids of the four string arrays that hold track files, titles, descriptions
                    // and types; getStringArray throws if an id, such as the default 0, is not a
                    // string-array resource.
                    int files_id = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_id = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_id = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_id = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set the later
                    // savePlaylist call ends in ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelRequested) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(files_id);
                                String[] titles = resources.getStringArray(titles_id);
                                String[] descriptions = resources.getStringArray(descriptions_id);
                                String[] track_types = resources.getStringArray(track_types_id);

                                expander.prefix = playlist.prefix;
                                expander.suffix = playlist.suffix;
                                expander.baseUrl = playlist.baseUrl;
                                expander.extension = playlist.extension;
                                result = expander.expand(files,
                                        titles,
                                        descriptions,
                                        track_types).build();
                            }
                        }
                    }

                    // A cancelled expander counts as cancelled even if it
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (result != null) {
                        // On success the expanded playlist replaces the shared one and its id is
                        // broadcast; the optional save then runs in the same call, moving status
                        // on to SAVED or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);

                        if (result != null) {
                            Intent bcast = new Intent();
                            bcast.setAction("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            bcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            sendBroadcast(bcast);
                        }

                        if (save) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.action.SAVE".equals(action)) {
                // Writes currentPlaylist, which is null if nothing was loaded or expanded, and in
                // that case savePlaylist ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            } else if ("com.telvoto.malayalamradionews.Audio40804.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand; no code needed here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because queued intents wait until the one
        // being handled returns. It flags the running loader and expander, then calls stopSelf
        // with no start id, which stops the service even when other requests are queued; the
        // intent is still passed to super.onStartCommand afterwards.
        if (intent != null && "com.telvoto.malayalamradionews.Audio40804.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
