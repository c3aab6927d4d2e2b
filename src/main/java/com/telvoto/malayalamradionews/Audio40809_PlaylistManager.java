/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist file and accepts it only if it is recent enough. EXPAND appends tracks from
 * resource string arrays to the current playlist and can then save it. SAVE writes the current
 * playlist to a file. Each result is kept in the static loadedPlaylist and announced by a
 * broadcast that carries a filename, playlist id or status. After construction, status changes
 * only through updateStatus, which also persists it so the static helpers such as isLoading can
 * query progress from any context, and a CANCEL intent is handled in onStartCommand by flagging
 * and cancelling the current loader and expander and stopping the service.
 */
package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio40809_PlaylistManager extends IntentService {
    /**
     * Last status written by updateStatus; volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Loader and expander for the current operation, replaced on each one and held in fields so
     * onStartCommand and onDestroy, on the main thread, can cancel whichever one the worker is
     * running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent in onStartCommand and only read elsewhere in this class; nothing here
     * clears it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance and stays readable through
     * getLoadedPlaylist; EXPAND and SAVE both act on it.
     */
    private static  Playlist loadedPlaylist;

    public Audio40809_PlaylistManager() {
        super(Audio40809_PlaylistManager.class.getSimpleName());
        // The initial status is held in memory only; the preferences keep whatever an earlier
        // instance wrote until updateStatus is next called.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns the parsed playlist only when the load is neither cancelled nor failed and the
     * file's timestamp is recent enough; otherwise returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with status untouched when the loader reports cancellation or failure
     * without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist loaded = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // now is taken before load, so the age is measured from the start of the call and
                // not from after parsing.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long fileAge = (now - playlistLoader.timestamp);
                    // A max age of zero or less turns off the age check, and a negative age (a
                    // timestamp later than now) counts as stale; e.g. now 10,000 and timestamp
                    // 4,000 give an age of 6,000, which is STALE with a max age of 5,000 and FRESH
                    // with 6,000.
                    if (maxAgeInMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMillisecs)) {
                        loaded = playlistLoader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, distinct from ERROR_LOADING, which covers
                // other I/O failures.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Reads the status that updateStatus persisted and defaults to UNKNOWN when none is stored;
     * because it only needs a ContextWrapper, it works without a service instance, and valueOf
     * throws IllegalArgumentException for a stored string that is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.telvoto.malayalamradionews.Audio40809.PlaylistManager",
                MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all reach
     * ERROR_SAVING and an error broadcast that carries the filename, which may be null; a
     * successful save sets SAVED, broadcasts PLAYLIST_SAVED and returns early, so the error path
     * below is skipped.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                Intent localNotify = new Intent();
                localNotify.setAction("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localNotify.addCategory(Intent.CATEGORY_DEFAULT);
                localNotify.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(localNotify);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The in-memory copy feeds broadcastError and the PLAYLIST_NOT_LOADED extra, and the persisted
     * name under STATUS feeds readStatus; commit writes synchronously, so a readStatus call made
     * after this returns sees the new value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.telvoto.malayalamradionews.Audio40809.PlaylistManager",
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
     * The status extra is read from the current field, so each caller runs updateStatus first;
     * filename and id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent localNotify = new Intent();
        localNotify.setAction("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.broadcast.ERROR");
        localNotify.addCategory(Intent.CATEGORY_DEFAULT);
        localNotify.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            localNotify.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            localNotify.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(localNotify);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, because an expand can end in savePlaylist.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If we might be expanding or loading, interrupt the worker
        if (status != PlaylistStatus.SAVING) {
            // While status is SAVING the loader is left alone, so a file write in progress is not
            // marked cancelled.
            if ((playlistLoader != null) &&
                    ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is, even during the save that can follow
        // an expand.
        if ((playlistExpander != null) &&
                ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each of LOAD, EXPAND and SAVE first records an in-progress status, so readStatus reports it
     * while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String fileName =
                        intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                final long maxAgeInMillisecs=
                        intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                (long)60 * 60 * 24 * 1000);
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeInMillisecs);
                    // A cancellation, whether from the CANCEL flag or from either helper, takes
                    // precedence: a playlist that did load is then dropped and reported as
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null) && playlistLoader.isCancelled() ||
                            (playlistExpander != null) && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent localNotify = new Intent();
                            localNotify.setAction("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localNotify.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers that call getLoadedPlaylist see the new one.
                            setLoadedPlaylist(loadedPlaylist);
                            localNotify.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(localNotify);
                        }
                    } else {
                        Intent localNotify = new Intent();
                        localNotify.setAction("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localNotify.addCategory(Intent.CATEGORY_DEFAULT);
                        // status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the loader failed without throwing.
                        localNotify.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
                        localNotify.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(localNotify);
                    }
                } else {
                    // A null or empty filename is rejected before any loader is created.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // We can only expand the current loaded playlist,
                // and we use the resource ids to indicate which static content to append to it.
                Playlist playlist = getLoadedPlaylist();
                String id = null;
                if (playlist != null) {
                    id = playlist.id;
                    // Each extra is the id of a string array resource, and all four default to 0
                    // when absent; expand receives the four arrays side by side.
                    int fileNamesRes =  intent.getIntExtra(
                            "com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesRes = intent.getIntExtra(
                            "com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsRes = intent.getIntExtra(
                            "com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesRes = intent.getIntExtra(
                            "com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String saveAs = intent.getStringExtra(
                            "com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty;
                    // a null filename still passes this test and is then rejected in savePlaylist
                    // with ERROR_SAVING.
                    boolean save = (!"".equals(saveAs) &&
                            intent.getBooleanExtra(
                            "com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false));
                    // A CANCEL that arrives before expansion starts ends the request here, with an
                    // error that carries the playlist id.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the old playlist's id and title, and
                                // build() yields a new playlist that replaces the local reference.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    String[] fileNames = resources.getStringArray(fileNamesRes);
                                    String[] titles = resources.getStringArray(titlesRes);
                                    String[] descriptions = resources.getStringArray(descriptionsRes);
                                    String[] trackTypes = resources.getStringArray(trackTypesRes);
                                    // Carry the playlist's settings over to the expander.
                                    Playlist.PlaylistExpander expander = playlistExpander;
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.author = playlist.author;
                                    expander.category = playlist.category;
                                    playlist = expander
                                            .expand(fileNames, titles, descriptions, trackTypes)
                                            .build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Cancelling the expander during expand outranks any result; otherwise a
                    // non-null playlist means the expand succeeded.
                    if ((playlistExpander == null) || !playlistExpander.isCancelled()) {
                        if (playlist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent localNotify = new Intent();
                                localNotify.setAction("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                localNotify.addCategory(Intent.CATEGORY_DEFAULT);
                                // As in LOAD, the new playlist is stored before the broadcast, and
                                // the optional save below writes this expanded playlist.
                                setLoadedPlaylist(playlist);
                                localNotify.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                sendBroadcast(localNotify);
                            }
                            if (save) {
                                savePlaylist(playlist, saveAs);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            // id was captured before expanding, so the error still names the
                            // playlist even when expansion produced nothing.
                            broadcastError(null, id);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no loaded playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    broadcastError(null, null);
                }
            } else if ("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String fileName =
                        intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is currently static; if that is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), fileName);
            } else if ("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing!
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If we receive an intent which is a request to cancel,
        // try to stop processing any intents on the queue.
        if (intent != null) {
            // This runs on the main thread as each intent arrives, before IntentService queues it,
            // so a CANCEL takes effect while the worker is still busy with an earlier intent.
            final String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.action.CANCEL".equals(action)) {
                // This should interrupt the worker in onHandleIntent(),
                // and cause any pending intents to be discarded
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // No more operations - force the service to stop
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, where the CANCEL branch does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }
}
