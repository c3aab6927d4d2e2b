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
 * Handles load, save, expand and cancel requests one at a time on a worker thread. Results go out
 * as broadcasts, and each status change is also written to shared preferences so other components
 * can poll it through readStatus.
 */
public class Audio294087_PlaylistManager extends IntentService {
	/**
	 *  Status of the last playlist operation.
	 */
	private volatile PlaylistStatus status;
	/**
	 *  Flag to indicate that the playlist loading or expanding has been cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Playlist loader object used to load and save playlists.
	 * Also used to cancel loading.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Playlist expander object used to expand playlists.
	 * Also used to cancel expanding.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This is the last loaded/expanded playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * @return The active Playlist object, if any. 
	 */
	static Playlist getPlaylist () {
		// Static, so it outlives each service instance. The service replaces it only after a
		// successful load or expand.
		return currentPlaylist;
	}
	
	/**
	 * Set the active Playlist object.
	 */
	static void setPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Load a playlist from private storage.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		// Stored in the field before reading so that a cancel handled in onStartCommand on the
		// main thread can reach this loader while readFile runs.
		loader = new Playlist.PlaylistLoader();
		
		try 
		{
			if (loader != null) {
				
				long currentTimeMillis = System.currentTimeMillis();
				
				// Load the playlist.
				loader.load(this, filename);
				
				// Loading was cancelled or returned an error.
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Status is left as it was (LOADING, set by the caller), and onHandleIntent
					// reports the cancel or the failure.
					return null;
				}
				
				// Use the timestamp of the loaded file to determine if it's too old.
				long dataAgeMillis = (currentTimeMillis - loader.timestamp);
				// A maxAgeMillis of zero or less turns the age check off. A negative age (file
				// timestamp in the future) counts as stale. With the default 86,400,000 ms, a file
				// 90,000,000 ms old is STALE and null is returned.
				if (maxAgeMillis > 0 && (dataAgeMillis < 0 || dataAgeMillis > maxAgeMillis)) 
				{
					// The playlist is too old.
					setStatus(PlaylistStatus.STALE);
				}
				else 
				{
					// Build a Playlist object & set the status.
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} 
		catch (FileNotFoundException e) 
		{
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// get its own status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Save the current playlist to private storage.
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		// A missing playlist or filename still reports ERROR_SAVING. The filename extra is omitted
		// from the broadcast when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the load loader, so a later cancel or onDestroy sees this writer instead.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null) {
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast an intent with this new status.
				Intent intent1 = new Intent();
				intent1.setAction(BROADCAST_PLAYLIST_SAVED);
				intent1.addCategory(Intent.CATEGORY_DEFAULT);
				intent1.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent1);
				
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached only when writeFile threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Action to load a playlist. 
	 * <p>Extras: FILENAME (String), MAX_AGE_MILLISECS (long)</p>
	 */
	public static final String ACTION_LOAD = "com.telvoto.malayalamradionews.Audio294087.PlaylistManager.action.LOAD";

	/**
	 * Action to save a playlist.
	 * <p>Extras: FILENAME (String)</p>
	 */
	public static final String ACTION_SAVE = "com.telvoto.malayalamradionews.Audio294087.PlaylistManager.action.SAVE";

	/**
	 * Action to expand the tracks in a playlist.
	 * <p>Extras: FILES_RES_ID (int), TITLES_RES_ID (int), DESCRIPTIONS_RES_ID (int), TRACK_TYPES_RES_ID (int), FILENAME (String), SAVE_AFTER_EXPANDING (boolean)</p>
	 */
	public static final String ACTION_EXPAND = "com.telvoto.malayalamradionews.Audio294087.PlaylistManager.action.EXPAND";

	/**
	 * Action cancels any outstanding load or expand tasks.
	 */
	public static final String ACTION_CANCEL = "com.telvoto.malayalamradionews.Audio294087.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast indicating an error occurred while processing a playlist.
	 */
	public static final String BROADCAST_ERROR = "com.telvoto.malayalamradionews.Audio294087.PlaylistManager.broadcast.ERROR";

	/**
	 * Broadcast after a playlist has been successfully loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.telvoto.malayalamradionews.Audio294087.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast indicating the playlist could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.telvoto.malayalamradionews.Audio294087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast after a playlist has been successfully saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.telvoto.malayalamradionews.Audio294087.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast after a playlist has been successfully expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.telvoto.malayalamradionews.Audio294087.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	
	
	// Intent extras
	
	/**
	 * File name of the playlist.
	 */
	public static final String EXTRA_FILENAME = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME";

	/**
	 * Maximum age of the saved playlist in milliseconds before it is considered stale.
	 * Default is 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * ID of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Resource ID of the array of files.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Resource ID of the array of track titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Resource ID of the array of track descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Resource ID of the array of track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Flag that indicates if the playlist should be saved after expanding/updating it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status from the last playlist operation.
	 */
	public static final String EXTRA_STATUS = "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS";

	/**
	 * Constructor for the Audio294087_PlaylistManager IntentService.
	 */
	public Audio294087_PlaylistManager() {
		// The name is used for the worker thread. Starting at UNKNOWN keeps status non-null for
		// status.name() in broadcasts.
		super("Audio294087_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A save in progress is left to finish. Only a pending or running load is cancelled, by
	 * setting the loader state directly.
	 */
	@Override
	public void onDestroy() {
		
		// Do not cancel the loader if it's saving.
		if (status != PlaylistStatus.SAVING) {
			// Cancel any loading.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process. Only
	 * one Intent is processed at a time, but the processing happens on a worker
	 * thread that runs independently from other application logic. So, if this
	 * code takes a long time, it will hold up other requests to the same
	 * IntentService, but it will not hold up anything else.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Exit if the Intent is invalid.
		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		/*
		 * Load the playlist passed in as an extra.
		 */
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before widening to long.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default is 24 hours.
			
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
				// If the operation was cancelled, broadcast the cancellation.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// A playlist was loaded.
					
					if (playlist != null) {
						// Broadcast an intent about the Playlist that was just loaded.
						Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so that receivers calling getPlaylist get the
						// new playlist.
						currentPlaylist = playlist;
						intent1.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intent1);
					}
					
				} else {
					// No Playlist was loaded.
					Intent intent1 = new Intent();
					intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or the status left after an error, so receivers can
					// tell why nothing was loaded.
					intent1.putExtra(EXTRA_STATUS, status.name());
					intent1.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent1);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} 

		/*
		 * Expand all track info in the current Playlist.
		 */
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
	        
    		Playlist playlist = null;
    		
    		// Snapshot of the static playlist, so the whole expand works on one object even if
    		// setPlaylist is called meanwhile. It is null unless a load or setPlaylist happened
    		// first.
    		Playlist previousPlaylist = currentPlaylist;
	        
	        if (previousPlaylist != null) {
	        	String previousPlaylistId = previousPlaylist.id;

	        	// Missing extras come back as 0, which is not a valid resource ID.
	        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// An empty filename turns saving off. A null filename still reaches savePlaylist,
	        	// which reports ERROR_SAVING.
	        	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	        	
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, previousPlaylist.id);
					return;
	        	} else if (previousPlaylist != null) {

	        		// Retrieve the string arrays from the resources.
	        		Resources resources = getResources();
	        		
		    		if (resources != null) {
		    			
		        		// Init the expander
	        			expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.title);
	        			
		        		if (expander != null) {
		        			
		        			String[] files = resources.getStringArray(filesResId);
		        			String[] trackTitles = resources.getStringArray(titlesResId);
		        			String[] trackDescriptions = resources.getStringArray(descriptionsResId);
		        			String[] trackTypes = resources.getStringArray(trackTypesResId);
	
		        			// Copies the old playlist's metadata so the expanded playlist keeps
		        			// it. Id and name are passed to the constructor.
		        			expander.description = previousPlaylist.description;
		        			expander.author = previousPlaylist.author;
		        			expander.artwork = previousPlaylist.artwork;
		        			expander.category = previousPlaylist.category;
	        			
		        			playlist = expander.expand(files, trackTitles, trackDescriptions, trackTypes).build();
	        			}
	        		}
	        	}
	        	
				// Checked after expand returns, because onStartCommand may cancel the expander
				// while it runs.
				if ((expander != null) && expander.isCancelled()) {
					// Expanding was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, previousPlaylistId);
				} else if (playlist != null) {
	    			// Mark the playlist as expanded.
	    			setStatus(PlaylistStatus.EXPANDED);
	    			
    				// Broadcast an intent about the Playlist that was just expanded.
    				if (playlist != null) {
    					Intent intent1 = new Intent();
    					intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
    					intent1.addCategory(Intent.CATEGORY_DEFAULT);
    					// Replaced only on success and before the broadcast, so receivers see the
    					// expanded playlist.
    					currentPlaylist = playlist;
    					intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    					sendBroadcast(intent1);
    			    }
    				
    				// Save the playlist if requested.
    				if (saveAfterExpanding) {
    					// Runs after the EXPANDED broadcast. savePlaylist then moves status on to
    					// SAVING and SAVED or ERROR_SAVING.
    					savePlaylist(playlist, filename);
    				}
				} else {
					// An error occurred while expanding the tracks.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, previousPlaylistId);
				}
	        } else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Nothing to expand without a current playlist, so no id can be included.
				broadcastError(null, null);
	        }
		} 
		/*
		 * Save the playlist passed in as an extra.
		 */
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the static current playlist, which is null until a load or expand succeeds.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} 
		/*
		 * Cancelling is handled in onStartCommand.
		 */
		else if (ACTION_CANCEL.equals(action)) {
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy. The intent is still passed to super and later reaches
        // onHandleIntent as a no-op.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Mark as cancelled
        	cancelled = true;
        	if (loader != null) {
	        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service triggers onDestroy, which cancels any remaining loader or
			// expander.
			stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
		
	/**
	 * Read-only access to the status of a playlist.
	 */
	static PlaylistStatus readStatus (ContextWrapper wrapper) {
		
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		// The file name and key must match setStatus. The stored value survives service restarts,
		// so it can hold the state of an earlier run.
		SharedPreferences sharedPref = wrapper.getSharedPreferences("com.telvoto.malayalamradionews.Audio294087.PlaylistManager", Context.MODE_PRIVATE);

		if ((sharedPref != null) && sharedPref.contains("STATUS")) {
			String statusName = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// Stored names must match PlaylistStatus constants, otherwise valueOf throws
			// IllegalArgumentException.
			ret = PlaylistStatus.valueOf(statusName);
		}
		
		// Otherwise return UNKNOWN.

		return ret;
	}

    /**
     * @return true if a playlist is currently expanding.
     */
	static boolean isExpanding (ContextWrapper wrapper)
	{
    	return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

    /**
     * @return true if a playlist is currently loading or expanding.
     */
	static boolean isLoading (ContextWrapper wrapper)
	{
    	PlaylistStatus ret = readStatus(wrapper);
    	return (ret == PlaylistStatus.LOADING || ret == PlaylistStatus.EXPANDING);
	}

    /**
     * @return true if a playlist is currently saving or expanding.
     */
	static boolean isSaving (ContextWrapper wrapper) 
	{
		PlaylistStatus ret = readStatus(wrapper);
    	// EXPANDING counts as saving here as well as in isLoading.
    	return (ret == PlaylistStatus.SAVING || ret == PlaylistStatus.EXPANDING);
	}

	

	/**
	 * Save the status of a playlist. 
	 */
	private void setStatus (PlaylistStatus newStatus) {
		// Save the flag first for this class to read.
		status = newStatus;

		SharedPreferences sharedPref = this.getSharedPreferences("com.telvoto.malayalamradionews.Audio294087.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPref != null) {
			SharedPreferences.Editor prefsEditor = sharedPref.edit();
			// Save the flag to SharedPreferences so that other classes can read it.
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is on disk before the worker
				// continues and readers never see an older value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcast an error together with the current status.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent intent1 = new Intent();
		intent1.setAction(BROADCAST_ERROR);
		intent1.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets status before calling this, so the broadcast carries the reason for
		// the error.
		intent1.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent1.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent1.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(intent1);
	}

}
