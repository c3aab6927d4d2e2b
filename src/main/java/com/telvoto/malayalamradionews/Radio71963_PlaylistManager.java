/*
 * Loads, expands and saves playlists on request, one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. A successful load or expand becomes the static
 * current playlist, which ACTION_EXPAND and ACTION_SAVE then read, so a playlist must be loaded or
 * set before those actions are sent. Every step records a PlaylistStatus both in a field and in
 * shared preferences, where readStatus and the is* helpers read it from other components. Cancel
 * intents are handled in onStartCommand on the main thread; they flag the running loader or
 * expander, and the worker checks those flags after each step.
 */
package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio71963_PlaylistManager extends IntentService {
	private static final String TAG = "Radio71963_PlaylistManager";
	private static final String ACTION_PREFIX = "com.telvoto.malayalamradionews.Radio71963.PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = "com.telvoto.malayalamradionews.Radio71963.PlaylistManager.broadcast.";
	private static final String EXTRA_PREFIX = "com.telvoto.malayalamradionews.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.telvoto.malayalamradionews.Radio71963.PlaylistManager";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    /** Expands the current playlist from the string-array resources given by
     * EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID & EXTRA_TRACK_TYPES_RES_ID.
     * Saves the result if EXTRA_SAVE_AFTER_EXPANDING is true. */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it is shared with the rest of the app and stays readable after the service stops;
     * a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }
	/**
	 * These fields are volatile because onStartCommand and onDestroy use them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

	public Radio71963_PlaylistManager() {
		super(TAG);
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // While a save is running, the loader's state is left alone; only a pending or running
        // load is marked CANCELLED. A pending or running expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING) {
            if((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
            	playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if((expander != null) && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (Radio71963_PlaylistManager.ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
                String fn = intent.getStringExtra(Radio71963_PlaylistManager.EXTRA_FILENAME);
                // The default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a value of
                // 0 or less turns off the staleness check in loadPlaylist.
                final long maxAge = intent.getLongExtra(Radio71963_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A missing or empty filename fails at once with ERROR_LOADING; a null name is
                // left out of the error broadcast.
                if ((fn == null) || ("".equals(fn))) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fn, null);
                } else {
                    Playlist p = loadPlaylist(fn, maxAge);
                    // Cancellation takes precedence over the load result: the service flag, a
                    // cancelled loader, or a cancelled expander left by an earlier expand each
                    // turn any result into CANCELLED_LOADING.
                    if (this.cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(fn, null);
                    } else if (p == null) {
                		//send a broadcast intent
                		Intent i = new Intent();
                		// The status extra tells receivers why nothing was loaded: STALE,
                		// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
                		// failure without throwing.
                		i.setAction(Radio71963_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                		i.addCategory(Intent.CATEGORY_DEFAULT);
                		i.putExtra(Radio71963_PlaylistManager.EXTRA_STATUS, status.name());
                		i.putExtra(Radio71963_PlaylistManager.EXTRA_FILENAME, fn);
                		sendBroadcast(i);
        			} else if (p != null) {
                		//send a broadcast intent
                		Intent i = new Intent();
                		i.setAction(Radio71963_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                		i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast goes out, so receivers
                        // that call getCurrentPlaylist get the new one.
                        Radio71963_PlaylistManager.setCurrentPlaylist(p);
                		i.putExtra(Radio71963_PlaylistManager.EXTRA_FILENAME, fn);
                		sendBroadcast(i);
                	}
                }
    		} else if (Radio71963_PlaylistManager.ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
            	Playlist p=Radio71963_PlaylistManager.getCurrentPlaylist();
            	// Expanding needs a playlist that was already loaded or set; without one the error
            	// broadcast carries neither a filename nor an id.
            	if (p == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	} else {
                String playlistId = p.id;
                final int filesResId = intent.getIntExtra(Radio71963_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Radio71963_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Radio71963_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Radio71963_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fn = intent.getStringExtra(Radio71963_PlaylistManager.EXTRA_FILENAME);
                // Saving is skipped for an empty filename. A null filename with the flag set still
                // reaches savePlaylist, which rejects it with ERROR_SAVING.
                final boolean save = (("".equals(fn)) ?
                		false :
                		intent.getBooleanExtra(Radio71963_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                Playlist newPlaylist = null;
                // A cancel that arrived before this point ends the expand before any resource is
                // read.
                if (this.cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
                } else {
                    Resources r = this.getResources();
                    if (r != null) {
                        // The expander is kept in the field so a cancel intent or onDestroy can
                        // stop it while expand runs; id, title and the other metadata are copied
                        // from the current playlist so the result keeps them.
                        expander = new Playlist.PlaylistExpander(p.id, p.title);
                        if (expander != null) {
                            files = r.getStringArray(filesResId);
                            titles = r.getStringArray(titlesResId);
                            descriptions = r.getStringArray(descriptionsResId);
                            trackTypes = r.getStringArray(trackTypesResId);
                            expander.description = p.description;
                            expander.source = p.source;
                            expander.category = p.category;
                            expander.version = p.version;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expand discards the result, even if build returned a playlist.
                if ((expander != null) && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// broadcast info
        			if (newPlaylist != null) {
        				Intent i = new Intent();
        				i.setAction(Radio71963_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        				i.addCategory(Intent.CATEGORY_DEFAULT);
        				// The playlist is replaced before both the broadcast and the save, so the
        				// file that gets written is the playlist receivers were told about.
        				Radio71963_PlaylistManager.setCurrentPlaylist(newPlaylist); 
        				i.putExtra(Radio71963_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
        				sendBroadcast(i);
        			}
                	if (save) {
                		savePlaylist(newPlaylist, fn);
                	}
        		} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            	}
            } else if (Radio71963_PlaylistManager.ACTION_SAVE.equals(action)) {
    			// Saves whatever playlist is current; a null playlist or a missing filename ends
    			// in ERROR_SAVING inside savePlaylist.
    			setStatus(PlaylistStatus.SAVING);
            	Playlist p=Radio71963_PlaylistManager.getCurrentPlaylist();
                String fn = intent.getStringExtra(Radio71963_PlaylistManager.EXTRA_FILENAME);
            	savePlaylist(p, fn);
    		} else if (Radio71963_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
    		}
    	}
    }
    
    /**
     * Returns the stored playlist only when the loader neither failed nor was cancelled and the
     * playlist is fresh; otherwise it returns null and leaves the reason in status. The new loader
     * replaces the field so a cancel can reach it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
        	try {
        	    // The clock is read before loading, so the time spent reading the file does not
        	    // count toward the age.
        	    final long timeNow = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
	                final long age = timeNow - playlistStore.timestamp;
	                // With maxAge 86,400,000 ms, a timestamp 90,000,000 ms old is STALE and one
	                // 1,000 ms old is FRESH. A timestamp in the future gives a negative age and is
	                // also STALE, unless maxAge is 0 or less.
	                if ( ( maxAge > 0 ) && ((age < 0 ) || (age > maxAge)) ) {
	                    // Playlist is too old.
	                    setStatus(PlaylistStatus.STALE);
	                } else {
	                    result = playlistStore.toPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                }
                }
        	} catch(FileNotFoundException fnf) {
        		// FileNotFoundException is caught before IOException, which it extends, so a
        		// missing file reports NOT_FOUND rather than ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch(IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return result;
    }

    /**
     * Writes the playlist under the filename and broadcasts PLAYLIST_SAVED. A null playlist, a
     * null or empty filename, or an IOException falls through to ERROR_SAVING and an error
     * broadcast; only the success path returns early.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
    		setStatus(PlaylistStatus.SAVING);
    		// Stored in the field so onStartCommand can flag it; onDestroy leaves it alone while
    		// status is SAVING.
    		playlistStore = new Playlist.PlaylistLoader(playlist);
    		if (playlistStore != null) {
		    	try {
	                playlistStore.save(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
	    			// broadcast info
					Intent i = new Intent();
					i.setAction(Radio71963_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(Radio71963_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(i);
	    			return;
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    	}
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and stores its name with commit, which writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
	        SharedPreferences.Editor edit = settings.edit();
	        if (edit != null) {
	        	edit.putString("STATUS", newStatus.name());
	        	edit.commit();
	        }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed; the filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(Radio71963_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Radio71963_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(Radio71963_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(Radio71963_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
    }
    
    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((settings != null) && (settings.contains("STATUS"))) {
        	result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper caller) {
    	PlaylistStatus status = readStatus(caller);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isExpanding(final ContextWrapper caller) {
        return (readStatus(caller) == PlaylistStatus.EXPANDING);
    }
    /**
     * Also returns true during EXPANDING, not only during SAVING.
     */
    static boolean isSaving(final ContextWrapper caller) {
    	final PlaylistStatus status = readStatus(caller);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		// Cancel requests are handled here, before they reach the worker queue.
    		if (Radio71963_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
    			this.cancelled = true;
    			if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (expander != null) expander.cancel();
    			// Asks the service to stop, which leads to onDestroy and its own cancellation of
    			// anything still pending or running.
    			stopSelf();
    		}
    	}
		return super.onStartCommand(intent, flags, startId);
    }

}
