/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent's action, and reports each outcome with a broadcast that carries the
 * filename or playlist id. The last loaded or expanded playlist is kept in a static field that
 * callers read and write directly. The progress status is held in a field and also persisted to
 * private shared preferences, so other components can query it through the static is* helpers
 * without a service instance. Loading reads a file through PlaylistLoader and rejects it as stale
 * past a maximum age. Expansion rebuilds the current playlist from four string-array resources and
 * may go on to save it. Cancel requests arrive in onStartCommand on the main thread and mark the
 * running loader and expander as cancelled.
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

public class Audio40819_PlaylistManager extends IntentService {

	// Store the current playlist in memory, so that only a single in-memory
	// copy is maintained throughout the app.
    private static Playlist currentPlaylist = null;
    /**
     * Returns whatever was last stored, which is null until a load or expansion succeeds or
     * setCurrentPlaylist is called; the value is shared by every instance of the service.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    // Loader/saver and expander for the playlist currently being processed
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Both this and loader are volatile because onStartCommand and onDestroy read them on the main
     * thread while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    // Keep track of overall state of playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reads the persisted status rather than the instance field, so it works from any context even
     * when the service is not running. It returns UNKNOWN when preferences are unavailable or no
     * status was ever written, and valueOf requires the stored text to be an exact PlaylistStatus
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
    	
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences("com.telvoto.malayalamradionews.Audio40819.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
            	String sz = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            	ret = PlaylistStatus.valueOf(sz);
            }
        }

        return ret;
    }
    private void setStatus(PlaylistStatus status) {
    	
        // This field is what broadcastError and PLAYLIST_NOT_LOADED report and what onDestroy
        // checks.
        this.status = status;

        // Uses the same preference file and STATUS key that getStatus reads; commit writes
        // synchronously, so a getStatus call made right after this returns sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.telvoto.malayalamradionews.Audio40819.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {

        	SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {

            	ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
	 * an expansion; each helper rereads preferences on every call.
	 */
	static boolean isLoading(ContextWrapper ctx) { PlaylistStatus s = getStatus(ctx); return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);	}
    static boolean isSaving(ContextWrapper ctx) {
    
    	PlaylistStatus s = getStatus(ctx); 
    	return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper ctx) { return (getStatus(ctx) == PlaylistStatus.EXPANDING); }
    /**
     * Replaces the shared playlist without changing status or sending a broadcast; a later
     * ACTION_EXPAND or ACTION_SAVE works on whatever was set here.
     */
    static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }
    /**
     * Reports the current status name, which every caller sets just before calling, so receivers
     * can tell which stage failed; a null filename or id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
    	
    	 Intent broadcast = new Intent();
         broadcast.setAction("com.telvoto.malayalamradionews.Audio40819.PlaylistManager.broadcast.ERROR");
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
         if (filename  != null) broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",    filename);
         if (playlistId != null) broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
         
         sendBroadcast(broadcast);
    }
    
    
    // Constructor
    public Audio40819_PlaylistManager() {
        
        super("Audio40819_PlaylistManager"); // Worker thread name
    }
    
    @Override
    public void onCreate() {
        
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        
    	// Don't cancel the loader while saving
    	if (status != PlaylistStatus.SAVING) {
    		
    		if (loader != null) { if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
    	}
    	// Unlike the loader, the expander is cancelled whatever the status is.
    	if (expander != null) { if (expander.isPending() || expander.isRunning()) expander.cancel(); }
    	
    	super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running in onHandleIntent instead of waiting behind it. The cancel intent is still
        // passed to super and later reaches onHandleIntent, where it does nothing. Only this line
        // writes cancelled and nothing clears it, so later load and expand requests on this
        // instance take their cancelled paths.
        if (intent != null)	if (ACTION_CANCEL.equals(intent.getAction())) { cancelled = true; if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; if (expander != null) expander.cancel(); stopSelf(); }
        
        return(super.onStartCommand(intent, flags, startId));
    }
    
    // Handle action Load in the provided background thread with the provided parameters.
    private Playlist loadPlaylist(final String filename, long maxAgeInMillisecs) {
        
        Playlist pl = null;

        try {
            
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                
            	// Taken before load so that the time spent reading does not count toward the
            	// file's age.
            	long currentTime = System.currentTimeMillis();
            	loader.load(this, filename);

                // A cancelled or failed load returns null without changing status, which leaves
                // LOADING as set by the caller.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long age = currentTime - loader.timestamp; 
                    // A maxAge of zero or less turns the age check off. With the default 86400000
                    // and a timestamp 90000000 ms before currentTime, age exceeds the limit,
                    // status becomes STALE and null is returned; a timestamp in the future gives a
                    // negative age and is also treated as stale.
                    if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs))
                    	setStatus(PlaylistStatus.STALE);
                    
                    else { pl = loader.toPlaylist(this); setStatus(PlaylistStatus.FRESH); }
                }
            }

        } catch (FileNotFoundException fnfe) {
        	
        	// Caught before the general IOException because FileNotFoundException is its subclass;
        	// receivers of PLAYLIST_NOT_LOADED see NOT_FOUND in the STATUS extra.
        	setStatus(PlaylistStatus.NOT_FOUND);
            
        } catch (IOException ioe) {
            
        	ioe.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING);
            
        }
        
        return(pl);
    }

    // Handle action Save in the provided background thread with the provided parameters.
    private void savePlaylist(final Playlist pl, final String filename) {
        
        // A null playlist or a null or empty filename skips straight to the error path at the end.
        if (pl != null && filename != null && !"".equals(filename)) {

        	setStatus(PlaylistStatus.SAVING);

            try {
                
            	// Stored in the field so that onDestroy sees this save and, because status is
            	// SAVING, leaves it running.
            	loader = new Playlist.PlaylistLoader(pl);
                if (loader != null) {
                    
                	loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast intent:
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.telvoto.malayalamradionews.Audio40819.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                
                    // Returning here skips the ERROR_SAVING status and error broadcast below,
                    // which are reached only on invalid input or an IOException.
                    return; // SUCCESS...

                } else return;

            } catch (IOException ioe) {
                
            	ioe.printStackTrace(); 
            }
            
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    // Cancellation flag:
    private volatile boolean cancelled = false;
    
    /**
     * Called on the worker thread once per queued intent, one at a time; a null intent or an
     * unrecognised action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {

        	final String action = intent.getAction();
        	
        	// Are we being asked to load a playlist from file?
            if (ACTION_LOAD.equals(action)) {
                
            	setStatus(PlaylistStatus.LOADING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to one day when the extra is missing; pass zero or less to accept a
            	// file of any age.
            	final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
            	
            	if (filename != null && !"".equals(filename)) {
                
            		Playlist pl = loadPlaylist(filename, maxAgeInMillisecs);
            		
            		// If we're cancelled, bail out...
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null); }
                	else {
                		
                		// A null result means the file was not found, was stale or failed to load.
                		// PLAYLIST_NOT_LOADED below carries the status so receivers can tell which
                		// case it was; the status reads LOADING when the loader failed without
                		// throwing.
                		if (pl != null) {
                			
                			if (pl != null) {
                				
                				// Store in memory to save others going off and reloading it again:
                				currentPlaylist = pl;

                				// Broadcast intent:
                				Intent broadcast = new Intent();
                				broadcast.setAction("com.telvoto.malayalamradionews.Audio40819.PlaylistManager.broadcast.PLAYLIST_LOADED");
                				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                				broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
                				sendBroadcast(broadcast);
                			}
                			
                		} else {
                        	
                        	// Broadcast intent:
                    		Intent broadcast = new Intent();
                    		broadcast.setAction("com.telvoto.malayalamradionews.Audio40819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS",   status.name());
                    		broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
                    		sendBroadcast(broadcast);
                		}
                	}
            	
            	} else { setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); }
            }
            else
                
            	// Are we being asked to expand a playlist?
            	if (ACTION_EXPAND.equals(action)) {
                
            		setStatus(PlaylistStatus.EXPANDING);

            		// Expansion works on the shared playlist left by an earlier load or by
            		// setCurrentPlaylist; with none, it fails with ERROR_EXPANDING and an ERROR
            		// broadcast that has neither extra.
            		Playlist pl = getCurrentPlaylist();
            		if (pl != null) {

            			// Captured before pl is replaced or set to null, so the cancel and error
            			// broadcasts below can still name the playlist.
            			final String playlistId = pl.id;
            			// Missing ids default to 0; each must name a string-array resource for the
            			// getStringArray calls below.
            			final int filesResId                = intent.getIntExtra         (EXTRA_FILES_RES_ID,             0);
            			final int titlesResId               = intent.getIntExtra         (EXTRA_TITLES_RES_ID,            0);
            			final int descriptionsResId         = intent.getIntExtra         (EXTRA_DESCRIPTIONS_RES_ID,      0);
            			final int trackTypesResId           = intent.getIntExtra         (EXTRA_TRACK_TYPES_RES_ID,       0);
            			final String saveFilename           = intent.getStringExtra      (EXTRA_FILENAME);
            			final boolean saveAfterExpanding    = intent.getBooleanExtra     (EXTRA_SAVE_AFTER_EXPANDING,     false);
                	
            			// Checked before any work, so a cancel that arrived earlier skips the
            			// expansion entirely.
            			if (cancelled) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, pl.id); pl = null; return; }
            			else {
                		
            				if (pl != null) {
                    
            					Resources res = getResources();
            					if (res != null) {

            						// Update/expand playlist:
            						expander = new Playlist.PlaylistExpander(pl.id, pl.title);
            						if (expander != null) {

            							// Load raw data:
            							final String [] files        = res.getStringArray(filesResId);
            							final String [] titles       = res.getStringArray(titlesResId);
            							final String [] descriptions = res.getStringArray(descriptionsResId);
            							final String [] trackTypes   = res.getStringArray(trackTypesResId);

            							// Copy the playlist's details to the expander
            							expander.description = pl.description;
            							expander.copyright = pl.copyright;
            							expander.author = pl.author;
            							expander.imageUrl = pl.imageUrl;
            	
            							// Expand it...
            							pl = expander.expand(files, titles, descriptions, trackTypes).build();
            						
            						} else pl = null;
            					
            					} else pl = null;
            				}
            			}
            			
            			// Have we been cancelled?
            			if (expander != null && expander.isCancelled()) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistId); }
            			else {

            				if (pl != null) {

            					// Status becomes EXPANDED before the optional save, which then
            					// moves it to SAVING and then SAVED or ERROR_SAVING. A null save
            					// filename passes the empty-string check and is then rejected
            					// inside savePlaylist with ERROR_SAVING.
            					setStatus(PlaylistStatus.EXPANDED);

            					// Store in memory:
            					if (pl != null) {

            						// Store in memory to save others going off and reloading it again:
            						currentPlaylist = pl;

            						// Broadcast intent:
            						Intent broadcast = new Intent();
            						broadcast.setAction("com.telvoto.malayalamradionews.Audio40819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            						broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", pl.id);
            						sendBroadcast(broadcast);
            					}

            					// Are we supposed to save it?
            					if (saveAfterExpanding && !"".equals(saveFilename)) savePlaylist(pl, saveFilename);

            				} else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, playlistId); }
            			}
            			
            		} else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); }
            		
            	} else {
                
            		// Are we being asked to save the current playlist to file?
            		if (ACTION_SAVE.equals(action)) {
                    
            			// Saves whatever playlist is current and does not check cancelled; with no
            			// current playlist or no filename, status ends at ERROR_SAVING.
            			setStatus(PlaylistStatus.SAVING);

                    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    	savePlaylist(getCurrentPlaylist(), filename);
                    
                	} else {
                    
                		// Are we being asked to cancel?
                		if (ACTION_CANCEL.equals(action)) {
                        
                			// Cancellation is handled in onStartCommand()
                    
                		}
                	}
            	}
        }
    }
    
    // Actions:
    private static final String ACTION_LOAD   = "com.telvoto.malayalamradionews.Audio40819.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.telvoto.malayalamradionews.Audio40819.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.telvoto.malayalamradionews.Audio40819.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.telvoto.malayalamradionews.Audio40819.PlaylistManager.action.CANCEL";
    
    // Parameters:
    private static final String EXTRA_MAX_AGE_MILLISECS  = "com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra keys use a prefix without Audio40819, unlike the actions, and the FILENAME key is the
     * same string the broadcasts use for their filename extra, so senders must match these exact
     * values.
     */
    private static final String EXTRA_FILENAME           = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME";
    
    // Parameters for expansion:
    private static final String EXTRA_FILES_RES_ID            = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = "com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = "com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only for ACTION_EXPAND; when true, the expanded playlist is saved to the file named by
     * the FILENAME extra.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
