/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcasts that carry the filename, the playlist id or the
 * status. The loaded or expanded playlist is kept in a static field that other code reads with
 * getCurrentPlaylist. The current PlaylistStatus is written both to a volatile field and to a
 * private SharedPreferences file, so the static isLoading, isSaving and isExpanding checks can
 * read it from any component. A cancel intent is caught in onStartCommand on the main thread,
 * which sets a flag and cancels the active loader and expander, so the worker can report the
 * cancellation once its current step returns.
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
 * A service for performing application-specific operations for managing
 * playlists asynchronously. Request processing is handled by the
 * onHandleIntent() implementation, which runs in a worker thread, each
 * processing their own requests in the order received.
 */
public class Audio40795_PlaylistManager extends IntentService {
    /**
     * Shared across threads and instances. The worker writes it after a successful load or expand,
     * and setCurrentPlaylist also writes it. ACTION_SAVE, ACTION_EXPAND and getCurrentPlaylist
     * read it, and it is neither volatile nor synchronized.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the last status this instance set. broadcastError and the not-loaded broadcast send
     * its name, while other components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read by the worker thread; this class only
     * ever sets it to true.
     */
    private volatile boolean cancelled;

    /**
     * The active expander and loader are kept in fields so onStartCommand and onDestroy, on the
     * main thread, can cancel work that the worker thread is running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * IntentService uses this name for its worker thread; the class's simple name is passed.
     */
    public Audio40795_PlaylistManager() {
        super(Audio40795_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns the playlist only when the file loads and is fresh, and otherwise returns null. The
     * reason is left in the status as STALE, NOT_FOUND or ERROR_LOADING. If the loader was
     * cancelled or failed without an exception, the status stays at the LOADING value the caller
     * set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }
        
        try {
            // The time is read before load, so the age is measured from the start of the request
            // rather than after the read finishes.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return playlist;
            }
            // A saved timestamp later than now gives a negative age, which the next check treats
            // as stale.
            long lastUpdatedMillis = now - playlistLoader.timestamp;

            // A maxAgeMillis of zero or less turns the age check off. With the default of
            // 86,400,000 ms, a file stamped 90,000,000 ms ago is over the limit, so the status
            // becomes STALE and null is returned without converting the file.
            if (maxAgeMillis > 0 && (lastUpdatedMillis < 0 || lastUpdatedMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            }
            else {
                playlist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so the caller's
            // not-loaded broadcast lets a receiver tell the two apart.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }
    
    // Preference file for storing/retrieving playlist manager data used across multiple threads 
    private static final String PREFS_NAME = "com.telvoto.malayalamradionews.Audio40795.PlaylistManager"; 
    
    // Preferences file key names
    private static final String PREFKEY_STATUS = "STATUS";
    
    /**
     * Reads the persisted status, so any component can check it without a reference to the
     * service; with no stored value it returns UNKNOWN. valueOf throws IllegalArgumentException
     * for stored text that is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaces the shared playlist that a later ACTION_SAVE or ACTION_EXPAND will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast that includes the filename when there is one. Otherwise the status moves to SAVING
     * and then to SAVED with a saved broadcast, or to ERROR_SAVING if an IOException is thrown.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Storing the loader in the shared field makes the save visible to onDestroy, which leaves
        // the loader alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        
        try {
            playlistLoader.save(this, filename);
            // The status is set before the broadcast is sent, so a receiver that calls getStatus
            // sees SAVED.
            setStatus(PlaylistStatus.SAVED);
            
            // Playlist saved broadcast
            Intent i = new Intent();
            i.setAction(BCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * getStatus call made from another thread right afterwards returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts always carry the current status name, and add the filename and playlist id
     * only when they are non-null. Callers set the failing status first, so the receiver can see
     * why the request failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Send current status with the error broadcast
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too, so both checks
     * return true while an expand runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels any pending or running expander, and also the loader unless the status is SAVING, so
     * a save in progress is allowed to finish.
     */
    @Override
    public void onDestroy() {
        // Cancel any currently executing operations
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                // The loader is cancelled by setting its state directly, while the expander is
                // cancelled through its cancel method.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, 
     * IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored. Each action sets its in-progress status first, so the static
        // checks report true while the worker is running it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the one-day DEFAULT_MAX_AGE_MILLISECS applies; a
                // caller can pass 0 to accept a file of any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // If the service, the loader or the expander was cancelled, report the cancellation as an error
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
                                         (playlistExpander != null && playlistExpander.isCancelled())) {
                        // A cancellation takes priority over any result: even a playlist that did
                        // load is dropped, and currentPlaylist stays unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            // Playlist loaded broadcast
                            Intent i = new Intent();
                            i.setAction(BCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a fresh, successful load replaces the shared playlist. This
                            // happens before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                        else {
                            // Playlist not loaded broadcast
                            Intent i = new Intent();
                            // Covers stale, missing, unreadable and failed loads. The status extra
                            // tells which one happened, for example STALE or NOT_FOUND, or LOADING
                            // when the loader failed without an exception.
                            i.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Send current status with the broadcast
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                }
                else {
                    // An absent or empty filename is treated as an error before any file is
                    // touched.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
                // Expanding builds a new playlist from four string-array resources and the current
                // playlist's metadata, so it needs a playlist already in currentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                // Reading the static field once into a local keeps this request on one playlist
                // even if setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent. getStringArray
                    // throws Resources.NotFoundException for an id it cannot resolve, and nothing
                    // here catches that exception.
                    final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be set and a filename that is not empty. A null
                    // filename still passes this test, and savePlaylist later rejects it with
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && 
                                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // If already cancelled, report the cancellation as an error
                    if (cancelled) {
                        // Returns early, so no expander is created for this request.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so a cancel
                            // arriving on the main thread can reach it while it works.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesArrayResId);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                String[] descriptions = resources.getStringArray(descArrayResId);
                                String[] types = resources.getStringArray(typeArrayResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // If the expander was cancelled, report the cancellation as an error
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // On success the expanded playlist replaces currentPlaylist and is then
                        // saved if requested. savePlaylist moves the status on to SAVING and then
                        // to SAVED or ERROR_SAVING, so EXPANDED is not always the final status.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // Playlist expanded broadcast
                            Intent i = new Intent();
                            i.setAction(BCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(i);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // A null result, for example when getResources returned null, is reported
                        // as ERROR_EXPANDING with the source playlist's id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is in currentPlaylist; if nothing was loaded or set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here: cancellation is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before super queues it for the worker, so a
     * cancel takes effect while an earlier request is still running. The cancel intent is still
     * passed to super, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The following allows us to cancel the service's async operations
        // and set the flag so that onHandleIntent() can bail gracefully
        // after the cancellation of any async processing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf with no start id stops the service regardless of pending starts, and
                // onDestroy then repeats the cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /*
     * Public intent actions
     */
    public static final String ACTION_LOAD = 
            "com.telvoto.malayalamradionews.Audio40795.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = 
            "com.telvoto.malayalamradionews.Audio40795.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = 
            "com.telvoto.malayalamradionews.Audio40795.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = 
            "com.telvoto.malayalamradionews.Audio40795.PlaylistManager.action.CANCEL";
    
    /*
     * Public intent broadcast identifiers
     */
    public static final String BCAST_PLAYLIST_LOADED = 
            "com.telvoto.malayalamradionews.Audio40795.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_SAVED = 
            "com.telvoto.malayalamradionews.Audio40795.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BCAST_PLAYLIST_EXPANDED = 
            "com.telvoto.malayalamradionews.Audio40795.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = 
            "com.telvoto.malayalamradionews.Audio40795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent for every failure and cancellation, always with EXTRA_STATUS set to the status that
     * explains it.
     */
    public static final String BCAST_ERROR = 
            "com.telvoto.malayalamradionews.Audio40795.PlaylistManager.broadcast.ERROR";
    
    // Default maximum age in milliseconds of a saved playlist before it is considered stale
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /*
     * Public intent extras
     */
    public static final String EXTRA_FILENAME = 
            "com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = 
            "com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = 
            "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = 
            "com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ids of the string-array resources that ACTION_EXPAND hands to the expander as files, titles,
     * descriptions and track types, in that order; each one defaults to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = 
            "com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = 
            "com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
            "com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
