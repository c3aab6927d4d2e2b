/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from the current one plus string-array resources,
 * and SAVE writes the current playlist to a file. Each step reports its result as a broadcast
 * carrying the filename or playlist id. Each step also records its status both in a volatile field
 * and in shared preferences, where the static helpers read it. The static current playlist links
 * the actions: a LOAD or EXPAND must set it before EXPAND or SAVE can use it. A CANCEL intent is
 * acted on in onStartCommand on the main thread, ahead of the queued work.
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

public class Audio136722_PlaylistManager extends IntentService
{

    /**
     * The name passed to the superclass is used by IntentService to name its worker thread.
     */
    public Audio136722_PlaylistManager() {
        super("Audio136722_PlaylistManager");
    }


    /**
     * Written on the worker thread and read from onDestroy and broadcastError on the main thread;
     * volatile so each thread sees the latest value. setStatus keeps it in step with the STATUS
     * preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader and expander for the job in progress, replaced on each load, save or
     * expand, so onStartCommand and onDestroy can cancel whichever one is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND handled by
     * this service instance ends as cancelled.
     */
    private volatile boolean cancelled;



    /**
     * Static, so it outlives a single service instance and is shared with callers. A successful
     * LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }




    /**
     * Loads a Playlist from the given file. Returns null if the file could not be
     * read or is older than maxAgeMs (when maxAgeMs is positive).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {

        Playlist p = null;

        // Instantiate a Playlist.PlaylistLoader
        loader = new Playlist.PlaylistLoader();

        // If the Loader wasn't instantiated, do nothing
        if(loader != null){

            try {

                // Taken before the load starts, so the age compares the file's stored timestamp
                // with the moment loading began.
                long now = System.currentTimeMillis();

                // Open the file
                loader.load(this, filename);
                // A cancelled or failed load returns null without touching status, so the caller's
                // own checks decide what is reported; a failure without an exception leaves status
                // at LOADING.
                if(loader.isCancelled() || loader.hasFailed()) {

                    //No playlist was loaded successfully
                    return null;

                }

                // With the default one-day limit of 86,400,000 ms, a file stamped 25 hours earlier
                // has age 90,000,000 and is STALE. A timestamp in the future gives a negative age
                // and is STALE too. A maxAgeMs of zero or less skips the check entirely.
                long age = now - loader.timestamp;
                if(maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Read the playlist using the PlaylistLoader
                p = loader.toPlaylist(this);

                // If successful
                setStatus(PlaylistStatus.FRESH);

            }

            // If the file wasn't found
            catch (FileNotFoundException e) {

                // Set state = not found
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();

                // Any read error other than a missing file sets ERROR_LOADING, and null is
                // returned.
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        // Return the loaded Playlist or null
        return p;

    }


    /**
     * These static checks read the persisted status rather than the instance field, so any
     * component holding a Context can query them without reaching the service object.
     */
    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;

    }

    /**
     * EXPANDING counts as loading here as well as LOADING itself.
     */
    static boolean isLoading(ContextWrapper context){

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    /**
     * EXPANDING also counts as saving here, so during an expand both isLoading and isSaving return
     * true.
     */
    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }

    /**
     * Returns UNKNOWN when no STATUS key has been written yet. Otherwise the stored string is
     * turned back into a PlaylistStatus with valueOf, matching the name() strings that setStatus
     * writes.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = cw.getSharedPreferences("com.telvoto.malayalamradionews.Audio136722.PlaylistManager", Context.MODE_PRIVATE);
        if(p != null && p.contains("STATUS")) {
            status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filePath){

        // A null playlist or a null or empty path sets ERROR_SAVING and broadcasts the error
        // before any loader is created.
        if(playlist == null || filePath == null || "".equals(filePath)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
            return;

        }

        setStatus(PlaylistStatus.SAVING);

        // The new loader wraps the playlist and replaces the field, so a cancel arriving now
        // reaches this save rather than an earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) return;

        try {
            loader.save(this, filePath);

            // Notify that it finished saving
            setStatus(PlaylistStatus.SAVED);

            // On success, PLAYLIST_SAVED is broadcast with the path and the method returns,
            // skipping the error steps below.
            Intent localIntent = new Intent();

            localIntent.setAction("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.broadcast.PLAYLIST_SAVED");

                        /*
                         Sets the category to DEFAULT
                         */
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        /*
                         Adds the filename to the Intent's extended data
                         */
            localIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filePath);

            // Broadcasts the Intent
            sendBroadcast(localIntent);
            return;

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);

    }


    /**
     * Sets the in-memory field first, then writes the name with commit. Because commit writes
     * synchronously, readStatus called elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;

        SharedPreferences p = getSharedPreferences("com.telvoto.malayalamradionews.Audio136722.PlaylistManager", Context.MODE_PRIVATE);
        if(p == null) return;
        SharedPreferences.Editor e = p.edit();
        if(e == null) return;

        e.putString("STATUS", status.name());
        e.commit();
    }


    /**
     * The STATUS extra is read from the status field at send time, so callers must call setStatus
     * before this. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.broadcast.ERROR");
        /*
        Sets the category to DEFAULT
         */
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                /*
                 Adds the status message to the Intent's extended data
                 */
        localIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            localIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            localIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        // Broadcasts the Intent containing the status message
        sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*
    Stops any loading or expanding that is still running. A loader that is
    saving is left alone.
     */
    @Override
    public void onDestroy() {

        if(status != PlaylistStatus.SAVING) {

            if(loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        }

        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order; a null intent or an
        // unknown action does nothing.
        String action = null;

        if(intent != null)
            action = intent.getAction();

        if (intent == null){

            // Nothing to handle

        } else if ("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.action.LOAD".equals(action)) {

            // LOADING is persisted before the read starts, so isLoading reports true for the whole
            // read.
            setStatus(PlaylistStatus.LOADING);

            // Retrieve the filepath passed in the service intent via the extended data
            String filename = intent.getStringExtra(
                    "com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
            // Defaults to 86,400,000 ms, which is 24 hours, when the caller gives no limit.
            long maxAge =
                    intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L);

            // Load the Playlist from the specified file
            Playlist p = null;

            if(filename != null && !"".equals(filename)) {

                // The cancel test runs after loadPlaylist returns, so a cancel during the read
                // wins even when a playlist came back.
                p = loadPlaylist(filename, maxAge);
                // If loading was cancelled
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())
                        ) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                // Otherwise, if a Playlist was loaded
                } else if (p != null) {
                    // Send a broadcast notifying the caller that the Playlist was loaded
                    if(p != null) {
                        Intent localIntent = new Intent();

                        localIntent.setAction("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.broadcast.PLAYLIST_LOADED");

                        /*
                         Sets the category to DEFAULT
                         */
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The loaded playlist becomes current before the broadcast is sent, so
                        // receivers can read it through getCurrentPlaylist.
                        currentPlaylist = p;

                        /*
                         Adds the filename to the Intent's extended data
                         */
                        localIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);

                        // Broadcasts the Intent
                        sendBroadcast(localIntent);
                    }

                // No Playlist was loaded
                } else {

                    // The STATUS extra carries whatever loadPlaylist left. That is STALE,
                    // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed without
                    // an exception.
                    Intent localIntent = new Intent();

                    localIntent.setAction("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

                    /*
                     Sets the category to DEFAULT
                     */
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);


                    /*
                     Adds the status message and filename to the Intent's extended data
                     */
                    localIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
                    localIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);

                    // Broadcasts the Intent containing the status message
                    sendBroadcast(localIntent);

                }
            } else {
                // No Playlist was loaded
                setStatus(PlaylistStatus.ERROR_LOADING);
                // Reached when the filename extra is missing or empty; a null name adds no
                // FILENAME extra, while an empty one is passed on as is.
                broadcastError(filename, null);
            }

        } else if ("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.action.EXPAND".equals(action)) {

            // EXPAND works on the current playlist from an earlier LOAD or EXPAND. Without one it
            // ends with ERROR_EXPANDING and a broadcast carrying no id.
            setStatus(PlaylistStatus.EXPANDING);

            // Get the current basic Playlist
            Playlist playlist = currentPlaylist;

            if(playlist != null) {

                String playlistId = playlist.id;

                int filesResId = intent.getIntExtra(
                        "com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(
                        "com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                // Saving is turned off for an empty filename. A null filename still reads the
                // flag, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding =
                        "".equals(filename) ? false :
                                intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Expand the basic playlist using data in the resource file
                Playlist expanded = null;

                // A cancel seen before work starts returns at once, without creating an expander
                // or reading resources.
                if(cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;

                } else {

                    Resources r = getResources();
                    if(r != null) {

                        expander = new Playlist.PlaylistExpander
                                (playlist.id, playlist.title);
                        if(expander != null) {

                            String[] source = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);

                            // The basic playlist's header fields are copied onto the expander
                            // before expand and build run on the four resource arrays.
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;

                            expanded = expander.
                                    expand(source, titles, descriptions, trackTypes).build();
                        }

                    }

                }

                // Cancellation is checked first, so a cancelled expand reports CANCELLED_EXPANDING
                // even when build returned a playlist.
                if(expander != null &&
                        expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if(expanded != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // Send a broadcast notifying the caller that the Playlist was expanded
                    if(expanded != null) {
                        Intent localIntent = new Intent();

                        localIntent.setAction("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                        /*
                         Sets the category to DEFAULT
                         */
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the basic one as current. The save below
                        // uses the local reference it is given, not this field.
                        currentPlaylist = expanded;

                        /*
                         Adds the playlist id to the Intent's extended data
                         */
                        localIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        // Broadcasts the Intent
                        sendBroadcast(localIntent);
                    }


                    // The save runs only after the EXPANDED broadcast, so receivers hear of the
                    // expansion before PLAYLIST_SAVED or a save error.
                    if(saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                }

            } else {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

            }

        } else if ("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.action.SAVE".equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // The path comes straight from the FILENAME extra, and savePlaylist rejects a null or
            // empty one.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME"));

        } else if ("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.action.CANCEL".equals(action)) {

            // Cancelling is handled in onStartCommand()

        }


    }

    /**
     * Handles a cancel request right away, before any queued intents reach
     * onHandleIntent(), by cancelling the running loader and expander and stopping
     * the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag catches a job that has not yet created its loader or expander; the two
                // cancels below stop whichever ones already exist.
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to the superclass and queued, and onHandleIntent later
        // treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }


}
