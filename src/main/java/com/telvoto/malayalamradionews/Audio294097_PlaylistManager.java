/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A LOAD intent reads
 * a playlist file and checks its age. An EXPAND intent rebuilds the shared current playlist from
 * four string-array resources and can save the result. A SAVE intent writes the current playlist
 * to a file. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static helpers, and reports
 * outcomes as default-category broadcasts. A CANCEL intent is handled in onStartCommand on the
 * main thread, where it flags the loader, the expander and the instance.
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

public class Audio294097_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.telvoto.malayalamradionews.Audio294097.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.telvoto.malayalamradionews.Audio294097.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.telvoto.malayalamradionews.Audio294097.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.telvoto.malayalamradionews.Audio294097.PlaylistManager.action.SAVE";
    private static final String SHARED_PREFS = "com.telvoto.malayalamradionews.Audio294097.PlaylistManager";
    public static final String EXTRA_FILENAME = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_TITLES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String KEY_STATUS = "STATUS";
    public static final String EXTRA_STATUS = "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_ERROR = "com.telvoto.malayalamradionews.Audio294097.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.telvoto.malayalamradionews.Audio294097.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.telvoto.malayalamradionews.Audio294097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.telvoto.malayalamradionews.Audio294097.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.telvoto.malayalamradionews.Audio294097.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Default staleness limit for LOAD when the intent has no EXTRA_MAX_AGE_MILLISECS:
     * 1000*60*60*24 ms, which is 24 hours.
     */
    private static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Process-wide playlist. A successful LOAD or EXPAND sets it, EXPAND reads it as its source,
     * and SAVE writes it. Because it is static, it outlives any one service instance.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Latest status of this instance. It is volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the persisted value rather than the instance field, so it works from any
     * ContextWrapper even when the service isn't running. It returns UNKNOWN when nothing has been
     * stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            stat = PlaylistStatus.valueOf(
                    prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus st = readStatus(context);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus st = readStatus(context);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Set only by a CANCEL intent in onStartCommand, and never reset on this instance. Once it is
     * set, every later LOAD with a filename ends as CANCELLED_LOADING, and every later EXPAND with
     * a current playlist ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * These are held in fields so that onStartCommand and onDestroy, running on the main thread,
     * can reach whichever loader or expander the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio294097_PlaylistManager() {
        super(Audio294097_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not marked cancelled, so a save in progress is
        // left to finish. A pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file's
     * timestamp is within maxAge. Otherwise it returns null, with status set to STALE, NOT_FOUND
     * or ERROR_LOADING. If the loader was cancelled or failed without an exception, status is left
     * as LOADING.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAge) {
        Playlist ret = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so the time spent reading does not add to the
                // age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    // A maxAge of 0 or less turns the check off, and a timestamp in the future
                    // (negative age) counts as stale. Example: with maxAge 86400000 and age
                    // 90000000, the status becomes STALE and the method returns null.
                    if (maxAge > 0L &&
                            (age < 0L || age > maxAge)) {
                        saveStatus(PlaylistStatus.STALE);
                    } else {
                        ret = playlistLoader.toPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
     * broadcast. On success, status becomes SAVED and BROADCAST_PLAYLIST_SAVED carries the
     * filename. An IOException also ends in ERROR_SAVING.
     */
    private void savePlaylist(final Playlist p,
                              final String filename) {
        boolean err = true;
        if (p != null && filename != null && !"".equals(filename)) {
            saveStatus(PlaylistStatus.SAVING);
            // Replacing the field lets onDestroy see this saving loader, which it leaves
            // uncancelled because the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(p);
            err = false;
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    saveStatus(PlaylistStatus.SAVED);
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    err = true;
                }
            }
        }
        if (err) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the value is persisted with commit(). commit() writes
     * synchronously, so readStatus in another component sees the new value as soon as this
     * returns.
     */
    private void saveStatus(PlaylistStatus st) {
        status = st;
        SharedPreferences prefs = getSharedPreferences(
                SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, st.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name in EXTRA_STATUS, so callers must set the error status before
     * calling. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            boolean saveExpandedPlaylist = false;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                saveStatus(PlaylistStatus.LOADING);
                Playlist ret = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the limit falls back to 24 hours. An explicit 0
                // disables the staleness check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    ret = loadPlaylist(filename, maxAge);
                    // The load counts as cancelled if the instance flag, the loader or the
                    // expander reports cancellation. In that case the status becomes
                    // CANCELLED_LOADING even if a playlist was read.
                    if (!cancelled &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (ret != null) {
                            if (ret != null) {
                                final Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist see the new one.
                                setCurrentPlaylist(ret);
                                i.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(i);
                            }
                        } else {
                            // A null result that was not cancelled means the file was stale,
                            // missing or unreadable. EXTRA_STATUS forwards whatever status
                            // loadPlaylist left, so receivers can tell which.
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared playlist. With none, the branch ends in
                // ERROR_EXPANDING, and the error broadcast carries no id.
                Playlist old = currentPlaylist;
                if (old != null) {
                    Playlist ret = null;
                    final String oldPid = old.id;
                    // Any resource id missing from the intent defaults to 0.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int ttResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra and a filename that is not empty. A null
                    // filename passes this test, and savePlaylist later turns it into
                    // ERROR_SAVING.
                    saveExpandedPlaylist = !"".equals(expandedFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old.id);
                        return;
                    } else if (old != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander =
                                    new Playlist.PlaylistExpander(old.id, old.title);
                            if (playlistExpander != null) {
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descs = res.getStringArray(descResId);
                                final String[] files = res.getStringArray(filesResId);
                                final String[] trackTypes = res.getStringArray(ttResId);
                                // Metadata that the expander constructor doesn't take is copied
                                // from the old playlist, so the rebuilt playlist keeps it.
                                playlistExpander.description = old.description;
                                playlistExpander.author = old.author;
                                playlistExpander.category = old.category;
                                playlistExpander.language = old.language;
                                ret = playlistExpander.expand(files, titles, descs, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPid);
                    } else if (ret != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        if (ret != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(ret);
                            i.putExtra(EXTRA_PLAYLIST_ID, ret.id);
                            sendBroadcast(i);
                        }
                        // The save runs on the same worker call after the EXPANDED broadcast, so
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(ret, expandedFilename);
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPid);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whichever playlist is current. With none, savePlaylist sets ERROR_SAVING
                // and broadcasts an error.
                saveStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when an intent arrives, before the intent is queued for the
        // worker, so CANCEL can act while another intent is being handled. The loader is cancelled
        // by setting its state directly, and then the service is stopped. The CANCEL intent is
        // still passed to super, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
