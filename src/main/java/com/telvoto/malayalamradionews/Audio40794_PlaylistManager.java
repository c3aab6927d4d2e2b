/*
 * Background worker that loads, expands and saves one shared playlist, one request at a time, and
 * reports each outcome by broadcast. IntentService queues load, expand and save intents and runs
 * them in order on a worker thread in onHandleIntent. A cancel intent is handled at once in
 * onStartCommand, which sets a flag and cancels the active loader or expander. A successful load
 * or expand stores its result in the static currentPlaylist. A later expand uses that playlist as
 * its template, and a save writes it out. Each step records a PlaylistStatus both in a field and
 * in shared preferences, so the static helpers can report progress from any context.
 */
package com.telvoto.malayalamradionews;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio40794_PlaylistManager extends IntentService {

    /**
     * Preferences file name and key under which setStatus stores the current status name, and from
     * which getStatus reads it back.
     */
    protected static final String PLAYLIST_MANAGER_STATE = "com.telvoto.malayalamradionews.Audio40794.PlaylistManager";
    protected static final String PLAYLIST_MANAGER_STATE_STATUS = "STATUS";

    public static final String PLAYLIST_ACTION_LOAD = "com.telvoto.malayalamradionews.Audio40794.PlaylistManager.action.LOAD";
    public static final String PLAYLIST_ACTION_SAVE = "com.telvoto.malayalamradionews.Audio40794.PlaylistManager.action.SAVE";
    public static final String PLAYLIST_ACTION_EXPAND = "com.telvoto.malayalamradionews.Audio40794.PlaylistManager.action.EXPAND";
    public static final String PLAYLIST_ACTION_CANCEL = "com.telvoto.malayalamradionews.Audio40794.PlaylistManager.action.CANCEL";

    public static final String PLAYLIST_ACTION_LOADED = "com.telvoto.malayalamradionews.Audio40794.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_ACTION_NOT_LOADED = "com.telvoto.malayalamradionews.Audio40794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_ACTION_SAVED = "com.telvoto.malayalamradionews.Audio40794.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_ACTION_EXPANDED = "com.telvoto.malayalamradionews.Audio40794.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_ACTION_ERROR = "com.telvoto.malayalamradionews.Audio40794.PlaylistManager.broadcast.ERROR";

    /**
     * A load reads FILENAME and MAX_AGE_MILLISECS; an expand reads the four resource IDs, FILENAME
     * and SAVE_AFTER_EXPANDING; a save reads FILENAME. Broadcasts reuse FILENAME, STATUS and
     * PLAYLIST_ID.
     */
    public static final String PLAYLIST_EXTRA_FILENAME = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_EXTRA_STATUS = "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID";
    public static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_EXTRA_PLAYLIST_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so a playlist loaded by one service instance stays available to later instances and
     * to getCurrentPlaylist. It is replaced only on a successful load or expand, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are shared between the worker thread running onHandleIntent and the
     * main thread running onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Once a cancel intent sets this flag, it stays true for the rest of this instance's life.
     * Later loads, and expands that have a template, then report cancellation.
     */
    private volatile boolean cancelled;

    public Audio40794_PlaylistManager() {
        super("Audio40794_PlaylistManager");
    }

    /**
     * These helpers read the persisted status rather than the field, so callers outside the
     * service can poll progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus pl_status = getStatus(context);
        if ((pl_status == PlaylistStatus.LOADING) || (pl_status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus pl_status = getStatus(context);
        if (pl_status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus pl_status = getStatus(context);
        if ((pl_status == PlaylistStatus.SAVING) || (pl_status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the loader
        // or expander while onHandleIntent is still busy with an earlier intent. The cancel intent
        // is still passed to super and later reaches the empty CANCEL branch.
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancel checks on any
                // pending or running task.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                // The default maximum age is AlarmManager.INTERVAL_DAY, one day in milliseconds. A
                // value of zero or less turns off the staleness check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // A missing or empty filename fails at once with ERROR_LOADING. When the filename
                // is null, the error broadcast has no filename extra.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A result is broadcast only if neither the service flag nor either task was
                    // cancelled during the load. Otherwise the outcome is CANCELLED_LOADING,
                    // whatever the loader returned.
                    if ((!cancelled) && ((fileTask == null) || (!fileTask.isCancelled())) && ((expandTask == null) || (!expandTask.isCancelled()))) {
                        // A null playlist means stale, not found, an I/O error or a loader
                        // failure. The status name tells receivers which one it was; after a
                        // failure without an exception, that name is still LOADING.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_ACTION_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
                            broadcast.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_ACTION_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful load replaces the shared playlist. Status is
                                // already FRESH from loadPlaylist, and this broadcast carries no
                                // status extra.
                                currentPlaylist = playlist;
                                broadcast.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (PLAYLIST_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion copies id, title, artist, year, album and artwork from the last loaded
                // or expanded playlist, so one of those must have succeeded first. With no
                // template, the request fails with ERROR_EXPANDING and the broadcast carries no
                // ids.
                Playlist template = currentPlaylist;
                if (template != null) {
                    // Each ID defaults to 0 when absent and must name a string-array resource,
                    // because getStringArray throws Resources.NotFoundException for an unknown ID.
                    int filesArrayId = intent.getIntExtra(PLAYLIST_EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayId = intent.getIntExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test and still reads the flag. savePlaylist then
                    // rejects it with ERROR_SAVING after the expand broadcast has gone out.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else if (template != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is held in a field so that a cancel in onStartCommand
                            // or onDestroy can stop it mid-expansion.
                            expandTask = new Playlist.PlaylistExpander(template.id, template.title);
                            if (expandTask != null) {
                                String[] files = resources.getStringArray(filesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                String[] types = resources.getStringArray(trackTypesArrayId);
                                expandTask.artist = template.artist;
                                expandTask.year = template.year;
                                expandTask.album = template.album;
                                expandTask.artwork = template.artwork;
                                playlist = expandTask.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation is checked again after expansion, because a cancel can arrive
                    // while expand is running. It takes priority even when a playlist was
                    // produced.
                    if ((expandTask != null) && (expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_ACTION_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving after the broadcast moves the status on from EXPANDED to SAVED or
                        // ERROR_SAVING, so pollers see the save result last.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, template.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PLAYLIST_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at this moment. If that is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_EXTRA_FILENAME));
            } else if (PLAYLIST_ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns the stored playlist only when the loader neither failed nor was cancelled and its
     * timestamp is within the age limit; every other path returns null and leaves the reason in
     * status. The age is measured from a time taken before loading. With the default one-day
     * limit, a file stamped 30 hours earlier has an age of 108,000,000 ms, above 86,400,000, so it
     * is STALE. A timestamp in the future gives a negative age and is also stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so onStartCommand or onDestroy can mark it
        // cancelled from the main thread.
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                if ((fileTask.isCancelled()) || (fileTask.hasFailed())) {
                    playlist = null;
                } else {
                    long age = now - fileTask.timestamp;
                    if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = fileTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error. This catch
                // must come before IOException, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new loader, writes it, and broadcasts SAVED, or ERROR_SAVING if writing
     * throws. fileTask now refers to the saving loader, which onDestroy leaves alone while status
     * is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_ACTION_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and the preferences together. commit writes synchronously, so a receiver
     * that calls getStatus after the following broadcast sees the new value. It must run before
     * broadcastError, which reads the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATE_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise returns the enum constant named
     * by the stored string.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_MANAGER_STATE_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends ERROR with the current status name, which tells receivers whether loading, expanding,
     * saving or cancellation failed. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING; otherwise a pending or running loader is
        // marked cancelled, as is any pending or running expander.
        if ((status != PlaylistStatus.SAVING) && (fileTask != null) && ((fileTask.isPending()) || (fileTask.isRunning()))) {
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expandTask != null) && ((expandTask.isPending()) || (expandTask.isRunning()))) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Changing the shared playlist through setCurrentPlaylist sets the template for the next
     * expand and the playlist the next plain save writes.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
