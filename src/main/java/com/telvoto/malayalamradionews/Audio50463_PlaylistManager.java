/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is announced by a broadcast and also stored as a status name in shared preferences,
 * which other components read through readStatus and its helpers. A load publishes the stored
 * playlist as the static current playlist, but only if it is not too old. An expand builds a new
 * playlist from the current one plus four string-array resources, and can then save it; a save
 * writes the current playlist to a file. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the loader or expander in use.
 */
package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading and saving stream playlists.
 *
 */

public class Audio50463_PlaylistManager extends IntentService {
    /**
     * The first three actions pick a branch in onHandleIntent; CANCEL takes effect only in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.telvoto.malayalamradionews.Audio50463.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.telvoto.malayalamradionews.Audio50463.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.telvoto.malayalamradionews.Audio50463.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.telvoto.malayalamradionews.Audio50463.PlaylistManager.action.CANCEL";
    /**
     * Extras read from request intents and written to result broadcasts; the resource-id extras
     * are read with a default of 0.
     */
    public static final String EXTRA_FILENAME = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS";

    /**
     * Each result broadcast action is this prefix plus a suffix, and every one is sent with
     * CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_BASE = "com.telvoto.malayalamradionews.Audio50463.PlaylistManager.broadcast.";
    public static final String PLAYLIST_LOADED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String ERROR_BROADCAST = PLAYLIST_MANAGER_BROADCAST_BASE + "ERROR";

    /**
     * writeStatus stores the status enum name under STATUS_KEY in this private preferences file,
     * and readStatus reads it back.
     */
    public static final String STATUS_SHARED_PREFS_NAME = "com.telvoto.malayalamradionews.Audio50463.PlaylistManager";
    public static final String STATUS_KEY = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; this applies when a load intent has no max-age
     * extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L ;

    /**
     * Static, so it is shared by all instances of the service; a successful load or expand
     * replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand sets these fields on the main thread while onHandleIntent
     * reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields, not locals, so onStartCommand and onDestroy can cancel the loader or
     * expander in use from the main thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to writeStatus; broadcasts report it as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio50463_PlaylistManager() {
        // The name passed to the IntentService constructor names its worker thread.
        super("Audio50463_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio50463_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it converts the stored name
     * back to the enum written by writeStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * EXPANDING counts as both loading and saving, because an expand can end in a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (
                PlaylistStatus.LOADING == status
                        ||
                PlaylistStatus.EXPANDING == status
        );
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (
                PlaylistStatus.SAVING == status
                        ||
                PlaylistStatus.EXPANDING == status
        );
    }

    /**
     * Returns null unless the load completed and the file is fresh enough; every null case except
     * loader cancellation or failure also writes a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgePolicy) {
        Playlist result = null;
        store = new Playlist.PlaylistLoader();
        if (null != store) {
            try {
                // The current time is taken before the load, so the age is measured from the start
                // of the request.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled or failed loader returns null without writing a status, so the
                // status stays LOADING.
                if (!(store.isCancelled() || store.hasFailed())) {
                    long playlistAge = now - store.timestamp;
                    // A max age of 0 or less disables the check. With the default 86,400,000 and a
                    // timestamp 3,600,000 ms old, the age passes and the status becomes FRESH. A
                    // timestamp in the future gives a negative age, so the status becomes STALE.
                    if (maxAgePolicy <= 0L || (playlistAge >= 0L && playlistAge <= maxAgePolicy)) {
                        result = store.toPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The flag is cleared only after save returns, so a null or empty argument or an
        // IOException leads to ERROR_SAVING and an error broadcast.
        boolean isError = true;
        if (null != playlist && null != filename && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (null != store) {
                try {
                    store.save(this, filename);
                    isError = false;
                    // SAVED is committed before the broadcast, so receivers that call readStatus
                    // see the final state.
                    writeStatus(PlaylistStatus.SAVED);
                /*
                 * Notify interested parties that the save completed.
                 */
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (isError) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here; broadcastError then leaves out the filename extra.
            broadcastError(filename, null);
        }
    }

    private void writeStatus(PlaylistStatus status) {
        // The field is set first, because broadcastError reads it to fill EXTRA_STATUS.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so the status is on disk before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * The second argument is a playlist id, sent as EXTRA_PLAYLIST_ID when it is not null.
     */
    private void broadcastError(String filename, String extras) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != extras) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, extras);
        }
        sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so a missing filename moves
                // from LOADING to ERROR_LOADING.
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgePolicy = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (null != filename && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgePolicy);
                    // Cancellation is detected three ways: the service flag, the loader state, or
                    // an expander left from an earlier expand. A cancelled request reports
                    // CANCELLED_LOADING even if a playlist was loaded.
                    if (!cancelled && (null == store || !store.isCancelled()) && (null == expander || !expander.isCancelled())) {
                        if (null != loadedPlaylist) {
                            /*
                             * Notify interested parties that the playlist file was loaded.
                             */
                            if (null != loadedPlaylist) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist changes only on a successful load, just
                                // before the broadcast.
                                currentPlaylist = loadedPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            /*
                             * Notify interested parties that the playlist file was not loaded.
                             */
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                boolean saveAfterExpanding = false;
                // A local copy keeps the same playlist for the whole expand, even if the static
                // field is changed through setCurrentPlaylist meanwhile.
                Playlist currentPlaylist = Audio50463_PlaylistManager.currentPlaylist;
                String currentPlaylistId = null;
                if (null != currentPlaylist) {
                    currentPlaylistId = currentPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename with the flag set still
                    // passes, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                            &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is checked before any resources are read, and the method
                    // returns early.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (null != currentPlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.title
                            );
                            if (null != expander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // These copies carry the source playlist's metadata into the
                                // expanded one, since the expander constructor takes only the id
                                // and title.
                                expander.description = currentPlaylist.description;
                                expander.source = currentPlaylist.source;
                                expander.category = currentPlaylist.category;
                                expander.artwork = currentPlaylist.artwork;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If the expander was cancelled, that is reported even when a playlist was
                    // built.
                    if (null != expander && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (null != playlist) {
                            writeStatus(PlaylistStatus.EXPANDED);
                            if (null != playlist) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes current before the broadcast, so
                                // receivers and a later ACTION_SAVE see it.
                                Audio50463_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(broadcast);
                            }
                            // Saving runs in the same worker call, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand; the id sent is null, so
                    // the broadcast has no playlist id.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The SAVING status written here is written again inside savePlaylist once the
                // arguments pass their checks.
                writeStatus(PlaylistStatus.SAVING);
                String destinationFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio50463_PlaylistManager.currentPlaylist, destinationFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != store) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // An active loader is cancelled unless the status is SAVING, so a save in progress runs to
        // completion; a running or pending expander is always cancelled.
        if (
                PlaylistStatus.SAVING != status
                && null != store
                && (store.isRunning() || store.isPending())
        ) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (
                null != expander
                && (expander.isRunning() || expander.isPending())
        ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
