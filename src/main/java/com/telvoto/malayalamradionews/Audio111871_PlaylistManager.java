/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread against one
 * static current playlist. Each outcome is reported twice: as a status name written to shared
 * preferences, and as a broadcast. LOAD reads a file through a PlaylistLoader and replaces the
 * current playlist only when the file is fresh enough. EXPAND builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and can then chain into a save.
 * CANCEL is handled in onStartCommand on the main thread, where it sets a volatile flag and
 * cancels the active loader or expander; the worker checks these after its steps.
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
 * PlaylistManager is an IntentService that loads, expands and saves the current playlist--
 * which it maintains as a static member. Its status is stored in shared preferences so that
 * other components can query it.
 * 
 * Implemented as an IntentService that has one or more actions:
 *     * Load a playlist from a file
 *     * Expand the current playlist from string array resources
 *     * Save the current playlist to a file
 *     * Cancel a pending action
 */

public class Audio111871_PlaylistManager extends IntentService
{
    // The current playlist, kept statically and shared with the other audio components.
    private static Playlist currentPlaylist = null;
    /**
     * These static accessors let other components read or replace the playlist without binding to
     * the service; LOAD and EXPAND also assign the field directly when they succeed.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Holds the last status passed to setStatus, so broadcasts and onDestroy can read it without
     * going to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader, the expander and the cancel flag are volatile because onStartCommand and
     * onDestroy read and change them on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Nothing in this class resets the flag once a CANCEL sets it, so any later LOAD or EXPAND
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
        
    /**
     * The name given to super names the worker thread.
     */
    public Audio111871_PlaylistManager() { 
        super("Audio111871_PlaylistManager"); 
    }
    
    /**
     * Returns the loaded playlist, or null when the load was cancelled or failed, the file was
     * missing or unreadable, or the file is stale. Cancellation and loader failure return without
     * setting a status, so the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return playlist;
        
        try {
            // The time is taken before the load, so the age compares the file's timestamp with the
            // request time rather than with the end of a slow read.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return playlist;
            }
            
            // With the default one-day limit (86,400,000 ms), a timestamp 90,000,000 ms before now
            // is STALE and gives null. A timestamp after now (negative age) is also STALE. A limit
            // of zero or less turns the check off, so the loaded file is used and marked FRESH.
            long age = now - playlistLoader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            }
            else {
                playlist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so callers can
            // tell an absent file from an unreadable one.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it. A null playlist, or a null or
     * empty filename, fails at once with ERROR_SAVING and an error broadcast. On success the
     * status becomes SAVED and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // SAVING is stored before the write, so isSaving reports it during the write and onDestroy
        // leaves this loader alone instead of cancelling the save.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            // Broadcast playlist saved event.
            Intent i = new Intent();
            i.setAction("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT); 
            i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the status in memory and stores its enum name under STATUS in a private preferences
     * file, which getStatus reads from any context. commit writes synchronously, so the value is
     * stored before the worker takes its next step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.telvoto.malayalamradionews.Audio111871.PlaylistManager", 0);
        if (sharedPrefs == null) return;
        
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }
    
    /**
     * Sends the ERROR broadcast with the current status name, so callers must set the status
     * first; receivers learn from it which step failed, for example ERROR_SAVING or
     * CANCELLED_EXPANDING. The filename and playlist id extras are added only when they are not
     * null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT); 
        i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistId);  
        sendBroadcast(i);
    }

    /**
     * Returns UNKNOWN until some status has been written. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus playlistManagerStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = 
            context.getSharedPreferences("com.telvoto.malayalamradionews.Audio111871.PlaylistManager", 0);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
            playlistManagerStatus = PlaylistStatus.valueOf(
                    sharedPrefs.getString("STATUS", 
                            PlaylistStatus.UNKNOWN.name()));

        return playlistManagerStatus;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING); 
    }

    /**
     * EXPANDING counts as both loading and saving, so callers that wait on either one treat an
     * expansion, which may end in a save, as busy.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistManagerStatus = getStatus(context);
        return (playlistManagerStatus == PlaylistStatus.LOADING 
                || playlistManagerStatus == PlaylistStatus.EXPANDING); 
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistManagerStatus = getStatus(context);
        return (playlistManagerStatus == PlaylistStatus.SAVING 
                || playlistManagerStatus == PlaylistStatus.EXPANDING); 
    }

    @Override public void onCreate() 
    {
        super.onCreate();
    }
    
    /**
     * Runs when the service stops, including right after a CANCEL calls stopSelf. While the status
     * is SAVING the loader is the one writing the file, so it is left to finish.
     */
    @Override public void onDestroy() 
    {
        // Cancel a background load, unless a save is in progress.
        if (status != PlaylistStatus.SAVING 
                && playlistLoader != null 
                && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Cancel a background expansion.
        if (playlistExpander != null 
                && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        
        super.onDestroy();
    }
    
    /**
     * Called on the worker thread for each Intent delivered via onStartCommand(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        // Requests arrive here one at a time in queue order; a null intent is ignored.
        if (intent != null) { 
            final String action = intent.getAction();
            
            if ("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so status readers see the
                // request at once; a missing or empty filename then ends in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
                
                // Maximum number of milliseconds before a filename is considered stale. By default,
                // one day.
                long maxAgeMillis = intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        1000*60*60*24L);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Cancellation wins over the result: if a CANCEL arrived during the load, even
                    // a playlist that did load is dropped and does not become current.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                                  || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING); 
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Broadcast playlist loaded event.
                        if (playlist != null) {
                            Intent j = new Intent();
                            j.setAction("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            j.addCategory(Intent.CATEGORY_DEFAULT); 
                            // This is the only LOAD path that replaces the current playlist; a
                            // stale, missing, failed or cancelled load keeps the previous one.
                            currentPlaylist = playlist;
                            j.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(j);
                        }
                    }
                    else {
                       // Broadcast not loaded event.
                        Intent j = new Intent();
                        j.setAction("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        j.addCategory(Intent.CATEGORY_DEFAULT); 
                        // The status extra tells receivers why nothing was loaded, for example
                        // STALE or NOT_FOUND, or LOADING when the loader reported failure without
                        // throwing.
                        j.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
                        j.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(j);
                    }
                }
            }
            
            else if ("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist from the current one's id, title and metadata plus
                // four parallel string arrays from resources, then makes it current.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    
                    // All four ids are needed. An absent extra gives 0, which names no resource,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesArrayResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");

                    // Saving follows only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty. A null filename passes this test, and savePlaylist then rejects
                    // it with ERROR_SAVING after the expansion has already been reported.
                    boolean saveAfterExpanding = (!"".equals(filename) && 
                            intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    
                    // A CANCEL that arrived before expansion starts ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, 
                                    playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesArrayResId);
                                String[] titles = res.getStringArray(titlesArrayResId);
                                String[] descriptions = res.getStringArray(descriptionsArrayResId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                                        
                                // The constructor takes the id and title and these fields take the
                                // rest, so the expanded playlist carries over this metadata from
                                // the current one.
                                playlistExpander.lastModified = playlist.lastModified;
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.sortOrder = playlist.sortOrder;
                                // The expansion runs on the worker thread, and onStartCommand or
                                // onDestroy can call cancel() on it. The check below then reports
                                // CANCELLED_EXPANDING and the result is not used.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Broadcast playlist expanded event.
                        if (expandedPlaylist != null) {
                            Intent k = new Intent();
                            k.setAction("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            k.addCategory(Intent.CATEGORY_DEFAULT); 
                            // The expanded playlist becomes current before the broadcast is sent,
                            // so receivers that call getCurrentPlaylist see the new list.
                            currentPlaylist = expandedPlaylist;
                            k.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(k);
                        }
                        
                        // Save after expansion, if requested.
                        if (saveAfterExpanding) 
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } 
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if ("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whichever playlist is current when this request is reached in the
                // queue, not the one that was current when the request was sent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, 
                        intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME"));
            }
            
            else if ("com.telvoto.malayalamradionews.Audio111871.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while an earlier request is still running on the worker. The CANCEL intent is still
     * passed to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // Cancel any pending load, save, or other operation.
        if (intent != null && "com.telvoto.malayalamradionews.Audio111871.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The worker checks this flag after a load and before an expansion, along with the
            // loader's and the expander's own cancelled state.
            cancelled = true;
            if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
