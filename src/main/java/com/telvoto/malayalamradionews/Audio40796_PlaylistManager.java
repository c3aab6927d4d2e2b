/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through broadcasts. A load reads a named file and rejects it when it is
 * older than a maximum age. An expand rebuilds the current playlist from four string-array
 * resources and can save the result, and a save writes the current playlist to a file. The static
 * current playlist links these steps, so expand and save act on whatever the last successful load
 * or expand stored. Progress is kept both in the volatile status field and under the key STATUS in
 * shared preferences, which the static query helpers read, while cancel requests are acted on
 * immediately on the main thread in onStartCommand.
 */
package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.telvoto.malayalamradionews.Playlist.PlaylistExpander;
import com.telvoto.malayalamradionews.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio40796_PlaylistManager extends IntentService {

    /**
     * intent actions and other constants
     */
    public static final String PACKAGE_NAME = "com.telvoto.malayalamradionews.Audio40796.PlaylistManager";

    /**
     * LOAD, EXPAND and SAVE are processed in onHandleIntent; CANCEL is acted on in onStartCommand
     * and does nothing when it later reaches the queue.
     */
    public static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
    public static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";

    /**
     * EXPAND reads the four resource ID extras as string-array resource IDs; FILENAME is read by
     * LOAD, EXPAND and SAVE and echoed in several broadcasts.
     */
    public static final String EXTRA_FILES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT; LOADED, NOT_LOADED and SAVED carry the
     * filename, while EXPANDED carries the playlist ID.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * ERROR carries the status name at send time, plus the filename or playlist ID when they are
     * known.
     */
    public static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";


    // playlist most recently loaded or expanded
    private static Playlist currentPlaylist;


    /**
     * Written by setStatus on the worker thread and read in onDestroy on the main thread, hence
     * volatile; broadcasts report this value, not the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save, so it refers to the most recent one; onStartCommand and
     * onDestroy mark it cancelled from the main thread.
     */
    private volatile PlaylistLoader loader;

    /**
     * Set only by EXPAND; cancelled from the main thread by a CANCEL intent or by onDestroy.
     */
    private volatile PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and not cleared again in this instance, so later LOAD requests, and
     * EXPAND requests that find a current playlist, are reported as cancelled.
     */
    private volatile boolean cancelled;




    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio40796_PlaylistManager() {
        super("Audio40796_PlaylistManager");
    }


    /**
     * The current playlist is static, so it outlives any one service instance and is shared by all
     * callers in the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * context can call them without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns the loaded playlist, or null when loading failed, was cancelled, found a stale file,
     * found no file or hit an I/O error. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING,
     * but stays as the caller set it when the loader reports failure or cancellation. With maxAge
     * 86400000 and a file saved 25 hours ago, age is 90000000, which exceeds maxAge, so the result
     * is STALE; a maxAge of zero or less skips the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so the age is measured from the start of the
                // request.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed() || loader.isCancelled()) {
                    playlist = null;
                } else {
                    long age = currentTime - loader.timestamp;
                    // A negative age means the stored timestamp lies after the current time, and
                    // that is rejected as stale too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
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
     * Saves only a non-null playlist to a non-empty filename. Success sets SAVED, broadcasts
     * PLAYLIST_SAVED and returns early; invalid arguments or an IOException fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While this loader runs, status is SAVING, which keeps onDestroy from marking it
            // cancelled.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored text must be a PlaylistStatus
     * constant name, because valueOf throws IllegalArgumentException for any other string.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            ps = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }


    private void setStatus(PlaylistStatus newStatus) {
        // the status is also persisted so that getStatus() can read it from other components
        this.status = newStatus;
        // commit writes synchronously, so a getStatus call made after this returns sees the new
        // value.
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Reads the status field, so callers set the failing status before calling this; either extra
     * is left out when it is null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish; any other pending or running loader, and any
        // pending or running expander, is marked cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Load the playlist with the given filename, if it exists.
                // A playlist older than maxAge is treated as stale and not used.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age of 86400000 ms is 24 hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist replaces the loader field, which the cancellation check below
                    // reads.
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // The result is discarded if cancel was requested, the loader was cancelled,
                    // or an expander was cancelled.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is stored before the broadcast, so
                                // receivers that call getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }

                        } else {
                            // Broadcast a general failure message
                            Intent broadcast = new Intent();
                            // The status tells receivers the reason: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader reported failure.
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Even a playlist that loaded successfully is dropped here, and its FRESH
                        // status is replaced.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename means nothing is read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist from the string-array resources given in the intent,
                // then set it as the current playlist and broadcast the result.

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                boolean save = false;
                // Expand works on the static current playlist, so a LOAD or setCurrentPlaylist
                // must come first; with none, it ends at once with ERROR_EXPANDING.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = oldPlaylist.id;

                    // expand the playlist as defined by the given extras

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since it does not equal the empty string,
                    // but savePlaylist later rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel seen before any resources are read ends the request here.
                    if (cancelled) {
                        // Broadcast the cancellation of expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // These fields of the old playlist are copied onto the expander
                                // along with its id and title.
                                expander.lastModified = oldPlaylist.lastModified;
                                expander.contentType = oldPlaylist.contentType;
                                expander.serverId = oldPlaylist.serverId;
                                expander.version = oldPlaylist.version;

                                // expand() has a return value, so we can chain build() to it
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // report on expansion status
                    if (expander != null && expander.isCancelled()) {
                        // Broadcast the cancellation of expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // Broadcast completion of expanding
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(broadcast);
                            }
                            // Saving happens after the EXPANDED broadcast and moves the status on
                            // to SAVING, then to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // Broadcast error message
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }

                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist holds; if it is null, savePlaylist
                // ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

}
