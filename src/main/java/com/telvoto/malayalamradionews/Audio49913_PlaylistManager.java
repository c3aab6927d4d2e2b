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
 * Background service that loads, expands and saves the single shared playlist. IntentService runs
 * each LOAD, EXPAND and SAVE intent one at a time on its worker thread, and the results are
 * reported as broadcasts.
 */
public class Audio49913_PlaylistManager extends IntentService
{

    /**
     * The status is kept in this file so the static getters can read it from any component without
     * a service instance. Readers and setStatus must use the same file name and key.
     */
    private static final String PREFERENCE_FILE_NAME = "com.telvoto.malayalamradionews.Audio49913.PlaylistManager";
    private static final String STATUS_PREFERENCE_NAME = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives any one service instance and serves as the input to EXPAND
     * and SAVE.
     */
    private static Playlist loadedPlaylist = null;



    // Loader used internally by the playlist manager.
    private volatile Playlist.PlaylistLoader loader;

    // Expander used internally by the playlist manager.
    private volatile Playlist.PlaylistExpander expander;

    // Set to true when canceling operations in the playlist manager.
    private volatile boolean cancelled;



    /**
     * Get the playlist loaded by the manager, if any.
     *
     * @return The playlist loaded by the manager, if any.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Get the status of the playlist manager.
     *
     * @param staticContext Context used to call the method.
     *
     * @return The status of the playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper staticContext)
    {
        // Stays UNKNOWN when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = staticContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(STATUS_PREFERENCE_NAME))
            {
                // The stored string must be a PlaylistStatus name, because valueOf throws
                // IllegalArgumentException for anything else.
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE_NAME, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Set the loaded playlist.
     *
     * @param loadedPlaylist The playlist to load.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Audio49913_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Used to determine whether the playlist is currently being expanded.
     *
     * @param staticContext Context used to get the status.
     *
     * @return True when playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper staticContext)
    {
        return getStatus(staticContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Used to determine whether the playlist being loaded or expanded.
     *
     * @param staticContext Context used to get the status.
     *
     * @return True when playlist is loading or expanding.
     */
    static boolean isLoading(ContextWrapper staticContext)
    {
        PlaylistStatus status = getStatus(staticContext);

        // EXPANDING counts as loading here and also as saving in isSaving.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Used to determine whether the playlist being saved or expanded.
     *
     * @param staticContext Context used to get the status.
     *
     * @return True when playlist is saving or expanding.
     */
    static boolean isSaving(ContextWrapper staticContext)
    {
        PlaylistStatus status = getStatus(staticContext);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audio49913_PlaylistManager()
    {
        super("Audio49913_PlaylistManager");
    }



    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Signal the loader and expander objects to cancel operations.
        if (status != PlaylistStatus.SAVING)
        {
            // Loading
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Expanding
        if (expander != null)
        {
            // Only an expander that is still expanding or building is told to cancel.
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        boolean saveAfterExpanding = false;
        String action = null;
        String filename = null;
        String playlistId = null;
        long maxFileAgeMillis = 0;
        int filesResID = 0;
        int titlesResID = 0;
        int descriptionsResID = 0;
        int trackTypesResID = 0;
        Playlist originalPlaylist = null;
        Playlist newPlaylist = null;
        String[] files = null;
        String[] titles = null;
        String[] descriptions = null;
        String[] trackTypes = null;
        Intent broadcastIntent = null;
        Resources resources = null;

        if (intent != null)
        {
            action = intent.getAction();

            // Load playlist
            if (Audio49913_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // Status is set before any work, so getStatus callers see LOADING at once.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(Audio49913_PlaylistManager.EXTRA_FILENAME);
                maxFileAgeMillis = intent.getLongExtra(Audio49913_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio49913_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename fails at once with ERROR_LOADING.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Load the original playlist.
                    newPlaylist = loadPlaylist(filename, maxFileAgeMillis);
                    // A cancel from onStartCommand or onDestroy can arrive while loadPlaylist
                    // runs. Any cancel flag discards the result instead of publishing it.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (newPlaylist != null)
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio49913_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published only after the cancel check, so a cancelled load never
                            // replaces the shared playlist.
                            loadedPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            // Send a PLAYLIST_NOT_LOADED broadcast.
                            Intent detailsIntent = new Intent();
                            detailsIntent.setAction(Audio49913_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            detailsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever status loadPlaylist left, such as STALE or
                            // NOT_FOUND.
                            detailsIntent.putExtra(EXTRA_STATUS, status.name());
                            detailsIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(detailsIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            // Expand playlist
            else if (Audio49913_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist from an earlier LOAD. Without one it ends with
                // ERROR_EXPANDING and no ids.
                originalPlaylist = loadedPlaylist;

                // Make sure the original playlist was loaded.
                if (originalPlaylist != null)
                {
                    playlistId = originalPlaylist.id;

                    // Each of the four extras must name a string-array resource, and the default 0
                    // names none.
                    filesResID = intent.getIntExtra(Audio49913_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    titlesResID = intent.getIntExtra(Audio49913_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    descriptionsResID = intent.getIntExtra(Audio49913_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID = intent.getIntExtra(Audio49913_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(Audio49913_PlaylistManager.EXTRA_FILENAME);

                    // Saving afterwards needs both the flag and a non-empty filename.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist.
                    if (cancelled)
                    {
                        newPlaylist = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null)
                    {
                        resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null)
                            {
                                files = resources.getStringArray(filesResID);
                                titles = resources.getStringArray(titlesResID);
                                descriptions = resources.getStringArray(descriptionsResID);
                                trackTypes = resources.getStringArray(trackTypesResID);

                                // The expanded playlist keeps the original's metadata, and only
                                // its tracks come from the resource arrays.
                                expander.description = originalPlaylist.description;
                                expander.author = originalPlaylist.author;
                                expander.category = originalPlaylist.category;
                                expander.link = originalPlaylist.link;

                                newPlaylist = expander.expand(
                                        files
                                        , titles
                                        , descriptions
                                        , trackTypes
                                        )
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is never
                    // published even if build returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        // Set status if not already set.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        // Set status if not already set.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null)
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio49913_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the original as the shared one.
                            loadedPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Save the playlist?
                        if (saveAfterExpanding)
                        {
                            // Runs after the EXPANDED broadcast, so receivers get the expansion
                            // before the save result.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        // Set status if not already set.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No original playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Save playlist
            else if (Audio49913_PlaylistManager.ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(Audio49913_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever playlist is shared now. With none loaded, this ends in
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);

            }
            // Cancel loading or expanding
            else if (Audio49913_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // Action is handled in the onStartCommand method.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent == null ? null : intent.getAction();

        // Cancel loading or expanding
        if (Audio49913_PlaylistManager.ACTION_CANCEL.equals(action))
        {
            // Signal Audio49913_PlaylistManager to stop running.
            cancelled = true;

            // Signal the loader and expander objects to cancel operations.
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }

            // Stop the service.
            this.stopSelf();
        }

        // The cancel intent is still passed on to the worker queue, where onHandleIntent ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load the playlist with a given filename.
     *
     * @param filename Name and path of the playlist file.
     * @param maxFileAgeMillis Maximum age (milliseconds) of the playlist file.
     * @return The playlist or null if an error occurred.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillis)
    {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Time is taken before the header is read, so the read time does not add to the
                // file's age.
                long millisNow = System.currentTimeMillis();

                loader.load(this, filename);

                // Process the playlist as long as it hasn't been cancelled.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long fileAgeMillis = millisNow - loader.timestamp;

                    // Check that we aren't loading & expanding an old playlist.
                    if ((maxFileAgeMillis > 0) && ((fileAgeMillis < 0) || (fileAgeMillis > maxFileAgeMillis)))
                    {
                        // Playlist is expired.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Load playlist
                        newPlaylist = loader.toPlaylist(this);
                        // FRESH is set only after readPlaylist returns. A read that throws leaves
                        // NOT_FOUND or ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fnfEx)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioEx)
            {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Returns null when the file is stale, missing, failed, cancelled or unreadable.
        return newPlaylist;
    }


    /**
     * Save the expanded playlist in a file.
     *
     * @param playlist The expanded playlist.
     * @param filename Full path and filename of the file.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
        // carrying the filename, if any.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a cancel from onStartCommand during the save reaches
            // this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    // SAVED is stored before the broadcast, so receivers that call getStatus see
                    // it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(resultIntent);
                }
                catch (IOException ioEx)
                {
                    ioEx.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Used by the class to set the status and save it to a shared preference file.
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null)
            {
                preferencesEditor.putString(STATUS_PREFERENCE_NAME, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows it.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Broadcast an error message along with the status.
     *
     * @param filename An optional filename associated with the error.
     * @param playlistId An optional playlist id associated with the error.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers must call setStatus first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Each extra is added only when given, so receivers must allow for either one to be
        // missing.
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    public static final String ACTION_LOAD = "com.telvoto.malayalamradionews.Audio49913.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.telvoto.malayalamradionews.Audio49913.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.telvoto.malayalamradionews.Audio49913.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.telvoto.malayalamradionews.Audio49913.PlaylistManager.action.CANCEL";

    /**
     * 24 hours: 24 × 60 × 60 × 1000 = 86400000 ms.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    public static final String EXTRA_FILENAME = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.telvoto.malayalamradionews.Audio49913.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.telvoto.malayalamradionews.Audio49913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.telvoto.malayalamradionews.Audio49913.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.telvoto.malayalamradionews.Audio49913.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = "com.telvoto.malayalamradionews.Audio49913.PlaylistManager.broadcast.ERROR";
}
/* vim: set expandtab ts=4 sw=4 sts=4: */
