package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread,
 * while CANCEL is acted on in onStartCommand. Progress is stored in shared preferences so any
 * component can read it through the static getters, and outcomes go out as broadcasts in
 * CATEGORY_DEFAULT.
 */
public class Radio71964_PlaylistManager extends IntentService
{
    /** INTENT ACTIONS */
    private static final String ACTION_LOAD =
        "com.telvoto.malayalamradionews.Radio71964.PlaylistManager.action.LOAD";

    private static final String ACTION_CANCEL =
        "com.telvoto.malayalamradionews.Radio71964.PlaylistManager.action.CANCEL";

    private static final String ACTION_SAVE =
        "com.telvoto.malayalamradionews.Radio71964.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND =
        "com.telvoto.malayalamradionews.Radio71964.PlaylistManager.action.EXPAND";

    /** INTENT EXTRAS */
    private static final String EXTRA_FILENAME =
        "com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
        "com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID =
        "com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
        "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS";

    /** PlaylistManager BROADCAST INTENTS */
    private static final String BROADCAST_ERROR =
        "com.telvoto.malayalamradionews.Radio71964.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.telvoto.malayalamradionews.Radio71964.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.telvoto.malayalamradionews.Radio71964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.telvoto.malayalamradionews.Radio71964.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.telvoto.malayalamradionews.Radio71964.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** PlaylistManager CONSTANTS */
    private static final String PLAYLIST_MANAGER_PREFS = "com.telvoto.malayalamradionews.Radio71964.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /** PlaylistManager STATE */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand on the main thread writes these while onHandleIntent on the
     * worker thread reads them to detect cancellation.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;

    public Radio71964_PlaylistManager()
    {
        super("Radio71964_PlaylistManager");
    }

    /**
     * Accessor to Playlist Manager's current {@link Playlist}.
     * @return Playlist
     */
    static Playlist getCurrentPlaylist()
    {
        // Static, so the playlist outlives this service instance and is shared by every caller; it
        // is null until a load or expansion succeeds.
        return currentPlaylist;
    }

    /**
     * Static utility method that returns the current {@link PlaylistStatus}.
     *
     * @param context ContextWrapper
     * @return PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS,MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS,status.name()));
        }
        return status;
    }

    /**
     * Simple boolean test for PlaylistManager {@link PlaylistStatus#EXPANDING}.
     * @param context ContextWrapper
     * @return boolean
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Simple boolean test for PlaylistManager {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}.
     *
     * @param context ContextWrapper
     * @return boolean
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as busy here and in isSaving alike.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Simple boolean test for PlaylistManager {@link PlaylistStatus#SAVING} or
     * {@link PlaylistStatus#EXPANDING}.
     *
     * @param context ContextWrapper
     * @return boolean
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static utility method to set {@link #currentPlaylist}. Generally used
     * after successfully loading a {@link Playlist} using {@link #loadPlaylist}.
     *
     * @param expandedPlaylist Playlist
     */
    static void setCurrentPlaylist(Playlist expandedPlaylist)
    {
        // Replaces the playlist for every reader; passing null clears it.
        currentPlaylist = expandedPlaylist;
    }

    /**
     * Handle Load action in the provided background thread. Loads the {@link Playlist} stored at the specified
     * filename if the file exists and can be loaded.
     *
     * @param filename String
     * @param maxAgeMillis long
     * @return Playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // A new loader is created for each load and kept in a field so that a CANCEL
        // request can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Age is measured from the moment the load started, not from when it finished.
                long beforeLoad = System.currentTimeMillis();
                loader.load(this,filename);
                // A cancelled or failed load returns null and leaves the status as the caller set
                // it.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long playlistAge = beforeLoad - loader.timestamp;
                    // A maxAgeMillis of zero or less disables the check. Otherwise a future
                    // modification time (negative age) or one older than the limit is STALE; e.g.
                    // a limit of 86400000 (24 h) and a file modified 25 h earlier gives age
                    // 90000000, which is stale and yields null.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            }
            catch (FileNotFoundException e)
            {
                // This catch must stay before the IOException one, its superclass, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Stores the {@link Playlist} to disk under the given filename.
     * It makes no attempt to check for collisions.
     *
     * @param playlist Playlist
     * @param filename String
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null or empty input ends as ERROR_SAVING with an error broadcast, and nothing is
        // written.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // A new loader is created for each save and kept in a field so that a CANCEL
            // request can reach it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this,filename);
                    // SAVED is stored before the broadcast so receivers that call getStatus
                    // already see it.
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast the event and bail.
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistSavedIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        }
    }

    /**
     * Sets the manager's {@link PlaylistStatus}. If running inside an IntentService this should be called
     * before each stage of work, so the service's current task is always available to the UI.
     *
     * @param status PlaylistStatus
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field feeds EXTRA_STATUS in broadcasts; the stored preference feeds the static
        // getters.
        this.status = status;

        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS,MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS,status.name());
                // commit() writes synchronously, so the stored status is current before the next
                // step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Builds and sends an Intent that broadcasts current PlaylistManager state.
     *
     * @param filename String
     * @param playlistId String
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Build a new Intent and broadcast current Manager status.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the last status set, so setStatus must be called before broadcastError.
        errorIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Cancel any in-process operations.
        if (status != PlaylistStatus.SAVING)
        {
            // While SAVING, the loader is not cancelled on destroy, so an in-progress save runs
            // on.
            if (loader != null &&
                    (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents are handled one at a time, so a long load delays later intents. A null intent is
        // ignored.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                // Read the extras for loadPlaylist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms (24 hours); pass 0 or less to accept a file of any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
                // LOADING was already stored and is replaced by ERROR_LOADING for a null or empty
                // filename.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
                else
                {
                    // Do the bulk of the work.
                    Playlist playlist = loadPlaylist(filename,maxAgeMillis);

                    // Bail out if the operation was cancelled.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        // Checked before the null result, so a cancelled load reports
                        // CANCELLED_LOADING through BROADCAST_ERROR rather than
                        // PLAYLIST_NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if (playlist == null)
                    {
                        // Broadcast the error info and bail.
                        Intent playlistNotLoadedIntent = new Intent();
                        // EXTRA_STATUS gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING when the loader reported failure.
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Broadcast PLAYLIST_LOADED Intent.
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Load the playlist into the Playlist Manager for reuse by UI components, and use
                            // the PLAYLIST_LOADED broadcast to notify any Activities that the
                            // playlist info they asked for is available in the Manager.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME,filename);

                            // Broadcast PLAYLIST_LOADED Intent.
                            sendBroadcast(playlistLoadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Work on a snapshot of the current playlist.
                final Playlist sourcePlaylist = currentPlaylist;

                // Pull out retrieved Extras.
                if (sourcePlaylist != null)
                {
                    // Captured up front so every later error broadcast names the source playlist.
                    final String currentPlaylistId = sourcePlaylist.id;
                    final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than empty. A null filename with
                    // the flag set still reaches savePlaylist, which ends as ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

                    // Declare the expanded playlist.
                    Playlist expandedPlaylist = null;

                    // Bail if we've been cancelled.
                    if (cancelled)
                    {
                        // cancelled is only ever set to true, so once CANCEL arrives every later
                        // LOAD and EXPAND handled by this instance reports cancellation.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,sourcePlaylist.id);
                        return;
                    }
                    else
                    {
                        if (sourcePlaylist != null)
                        {
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                // A new expander is created for each expansion and kept in a field so that
                                // a CANCEL request can reach it.
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id,sourcePlaylist.title);
                                if (expander != null)
                                {
                                    final String[] files = resources.getStringArray(filesArrayResId);
                                    final String[] titles = resources.getStringArray(titlesArrayResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

                                    // Copy the loaded playlist's metadata onto the expander.
                                    Playlist.PlaylistExpander builder = expander;
                                    builder.createdMillis = sourcePlaylist.createdMillis;
                                    builder.version = sourcePlaylist.version;
                                    builder.title = sourcePlaylist.title;
                                    builder.count = sourcePlaylist.count;

                                    // Build the expanded playlist.
                                    expandedPlaylist = builder.expand(files,titles,descriptions,trackTypes).build();
                                }
                            }
                        }
                    }

                    // Bail out if the operation was cancelled.
                    if (expander != null && expander.isCancelled())
                    {
                        // Checked before the null result so a cancelled expansion is not reported
                        // as ERROR_EXPANDING.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,currentPlaylistId);
                    }
                    else if (expandedPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,currentPlaylistId);
                    }
                    else
                    {
                        // EXPANDED is stored before the broadcast and before any save, which then
                        // moves the status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null)
                        {
                            // Broadcast PLAYLIST_EXPANDED Intent.
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the static currentPlaylist reference and use the
                            // PLAYLIST_EXPANDED broadcast to notify Activities that the Manager's
                            // playlist is ready for use.
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            // Broadcast PLAYLIST_EXPANDED Intent.
                            sendBroadcast(playlistExpandedIntent);
                        }

                        // Save the Playlist if configured to do so.
                        if (saveAfterExpanding)
                        {
                            // Try to save a copy of the expanded Playlist to disk.
                            savePlaylist(expandedPlaylist,filename);
                        }
                    }
                    
                }
                else
                {
                    // No playlist has been loaded, so the failure is broadcast without a playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set here and again in savePlaylist; a null currentPlaylist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // Handle the CANCEL action by flagging the cancelled
            // flag and cancelling any in-progress work.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Runs on the main thread, so it reaches work already running on the worker thread
                // instead of waiting in the queue behind it.
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The CANCEL intent is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent,flags,startId);
    }
}
