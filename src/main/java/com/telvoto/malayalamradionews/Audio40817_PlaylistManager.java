/*
 * Runs playlist work on the IntentService worker thread: onHandleIntent handles each LOAD, EXPAND
 * or SAVE intent in turn, reads its extras, hands file work to PlaylistLoader and list building to
 * PlaylistExpander, and reports results by broadcast. Each step writes a PlaylistStatus both to a
 * field and to private SharedPreferences, so the static isLoading, isExpanding and isSaving
 * helpers can check progress from any context. The loaded or expanded playlist is kept in a static
 * field that later EXPAND and SAVE intents read, so either one needs an earlier LOAD or a
 * setCurrentPlaylist call. CANCEL intents are caught in onStartCommand, which sets the flags that
 * onHandleIntent checks.
 */
package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.telvoto.malayalamradionews.Playlist.PlaylistExpander;
import com.telvoto.malayalamradionews.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio40817_PlaylistManager
    extends IntentService {

    /**
     * The request actions here and the broadcast actions below are matched as exact strings, and
     * every response also carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_LOAD_PLAYLIST = "com.telvoto.malayalamradionews.Audio40817.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND_PLAYLIST = "com.telvoto.malayalamradionews.Audio40817.PlaylistManager.action.EXPAND";

    public static final String ACTION_CANCEL_PLAYLIST = "com.telvoto.malayalamradionews.Audio40817.PlaylistManager.action.CANCEL";

    public static final String ACTION_SAVE_PLAYLIST = "com.telvoto.malayalamradionews.Audio40817.PlaylistManager.action.SAVE";

    /**
     * LOAD, EXPAND and SAVE read FILENAME, and the LOADED, NOT_LOADED and SAVED broadcasts send it
     * back, as do load and save errors.
     */
    public static final String EXTRA_FILENAME = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_STATUS = "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS";

    /**
     * It is read with getLongExtra; if the extra is missing, the one-day MAX_PLAYLIST_AGE applies,
     * and a value of 0 or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Each of these four resource ids names a string array that is passed to the expander; a
     * missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * This is honoured only when EXTRA_FILENAME is not an empty string; see the EXPAND branch.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_PLAYLIST_LOADED = "com.telvoto.malayalamradionews.Audio40817.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.telvoto.malayalamradionews.Audio40817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED = "com.telvoto.malayalamradionews.Audio40817.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED = "com.telvoto.malayalamradionews.Audio40817.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_ERROR = "com.telvoto.malayalamradionews.Audio40817.PlaylistManager.broadcast.ERROR";

    /**
     * 24 h × 60 min × 60 s × 1000 ms gives 86,400,000 ms, one day, which fits in int before it is
     * widened to long.
     */
    private static final long MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;

    /**
     * It is static so that later intents and other components see one intent's result through
     * getCurrentPlaylist; only a successful load, a successful expansion or setCurrentPlaylist
     * replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * It mirrors the last value given to writeStatus, and broadcasts read it for EXTRA_STATUS. The
     * volatile fields are shared between the main thread (onStartCommand, onDestroy) and the
     * worker thread (onHandleIntent).
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * savePlaylist also reuses this field for the loader that does the saving.
     */
    private volatile PlaylistLoader loadTask = null;

    private volatile PlaylistExpander expandTask = null;

    /**
     * A CANCEL intent sets this flag and no code here clears it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelRequested = false;

    public Audio40817_PlaylistManager() {
        super("Audio40817_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * It reads the status that writeStatus stored under the STATUS key in the same preferences
     * file; if nothing has been written yet, it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context
            .getSharedPreferences("com.telvoto.malayalamradionews.Audio40817.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String value = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }


    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion all three
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // loadTask may hold the saving loader from savePlaylist, so the SAVING check leaves a save
        // in progress alone and only marks a pending or running load as CANCELLED.
        if (status != PlaylistStatus.SAVING &&
                (loadTask != null && (loadTask.isPending() || loadTask.isRunning()))) {
            loadTask.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            Intent response;
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOAD PLAYLIST
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, with no extra the limit is 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);
                // A null or empty filename skips loading and sends ACTION_ERROR with status
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, using the flag from
                    // onStartCommand or either task's own cancelled state, so a cancelled load
                    // reports CANCELLED_LOADING even if a playlist was read.
                    if (cancelRequested || (loadTask != null && loadTask.isCancelled()) ||
                            (expandTask != null && expandTask.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // PLAYLIST LOADED
                        if (playlist != null) {
                            // On success the status stays FRESH, as loadPlaylist wrote it.
                            response = new Intent();
                            response.setAction(ACTION_PLAYLIST_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the class-level playlist
                            currentPlaylist = playlist;
                            response.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(response);
                        }
                    } else {
                        // PLAYLIST NOT LOADED
                        response = new Intent();
                        // This branch runs when loadPlaylist returned null, so EXTRA_STATUS
                        // carries whatever loadPlaylist wrote, for example STALE, NOT_FOUND or
                        // ERROR_LOADING, which lets receivers tell a stale file from a missing
                        // one.
                        response.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra(EXTRA_STATUS, status.name());
                        response.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(response);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // EXPAND PLAYLIST
                writeStatus(PlaylistStatus.EXPANDING);
                // The current static playlist serves as the template; if it is null, the outer
                // else sends ERROR_EXPANDING with no playlist id.
                final Playlist playlistTemplate = currentPlaylist;
                String playlistId = null;
                boolean saveAfterExpanding;
                if (playlistTemplate != null) {
                    playlistId = playlistTemplate.id;
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, filename "a.json" with the flag true gives true, and "" gives
                    // false; a null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before expansion starts ends the intent here, so no
                    // EXPANDED broadcast is sent.
                    if (cancelRequested) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistTemplate.id);
                        playlist = null;
                        return;
                    } else if (playlistTemplate != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expandTask = new PlaylistExpander(playlistTemplate.id, playlistTemplate.title);
                            if (expandTask != null) {
                                // The id 0 is not a valid resource id, and getStringArray throws
                                // Resources.NotFoundException for any id it cannot find.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                PlaylistExpander expander = expandTask;
                                // Copying these fields from the template lets the built playlist
                                // keep the template's timestamps, cache key and version.
                                expander.createdAt = playlistTemplate.createdAt;
                                expander.updatedAt = playlistTemplate.updatedAt;
                                expander.cacheKey = playlistTemplate.cacheKey;
                                expander.version = playlistTemplate.version;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Cancellation of the expander is checked after expand returns, and it takes
                    // precedence over a built playlist.
                    if (expandTask != null && expandTask.isCancelled()) {
                        // PLAYLIST EXPANSION WAS CANCELLED
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // PLAYLIST EXPANDED
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            response = new Intent();
                            response.setAction(ACTION_PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the class-level playlist
                            currentPlaylist = playlist;
                            response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(response);
                        }

                        // The save runs after the EXPANDED broadcast and sends its own SAVED or
                        // ERROR broadcast under the same filename.
                        if (saveAfterExpanding) {
                            // SAVE EXPANDED PLAYLIST
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVE PLAYLIST
                writeStatus(PlaylistStatus.SAVING);
                // savePlaylist turns a null current playlist or a null or empty filename into
                // ERROR_SAVING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while onHandleIntent is still busy with an earlier intent; super still
            // queues the CANCEL intent, and onHandleIntent ignores it.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelRequested = true;
                if (loadTask != null) {
                    loadTask.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    private Playlist loadPlaylist(String filename, long acceptableAge) {
        Playlist playlist = null;
        loadTask = new PlaylistLoader();
        if (loadTask != null) {
            try {
                // now is taken before the load, so the time spent loading does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    final long age = now - loadTask.timestamp;
                    // For example, with acceptableAge 86,400,000 and a timestamp 90,000,000 ms
                    // before now, age exceeds the limit, so the status is STALE and null is
                    // returned; a timestamp in the future gives a negative age, which is also
                    // STALE.
                    if (acceptableAge > 0 && (age < 0 || age > acceptableAge)) {
                        // The playlist is older than the acceptable age
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.toPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // It replaces loadTask with a loader that wraps the playlist, which is the state
            // onDestroy checks against SAVING.
            loadTask = new PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    writeStatus(PlaylistStatus.SAVED);
                    Intent response = new Intent();
                    response.setAction(ACTION_PLAYLIST_SAVED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(response);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Every path that does not reach the successful return falls through to here: a null
        // playlist, a bad filename or an IOException.
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * commit writes synchronously, so a readStatus call made right after this sees the new value.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.telvoto.malayalamradionews.Audio40817.PlaylistManager",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction(ACTION_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS lets receivers of ACTION_ERROR tell the CANCELLED_* statuses from the
        // ERROR_* ones.
        response.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            response.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(response);
    }

}
