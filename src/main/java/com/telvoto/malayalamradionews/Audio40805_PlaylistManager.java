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
 * This <code>IntentService</code> loads a {@link Playlist} from a named file,
 * can expand the current playlist with tracks taken from string array
 * resources, and can save the current playlist to a named file. Progress is
 * reported through broadcasts and a status preference.
 */
public class Audio40805_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy cancel these objects on the main thread while
	 * onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL intent, and it stays true for the rest of this service instance's life,
	 * so every later LOAD or EXPAND handled by it reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the STATUS preference. Change it only through setStatus so the field and the
	 * preference stay equal.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}//end of getCurrentPlaylist

	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing or it cannot
	 * be read. A cancelled or failed load leaves the status unchanged. Example: maxAgeMillisecs
	 * 86400000 with a timestamp 90000000 ms old gives STALE. A timestamp in the future is also
	 * STALE, and a maxAgeMillisecs of 0 or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null) {
			return null;
		}//end if

		try {
			// The time is taken before loading, so the time spent loading does not count toward
			// the playlist's age.
			long currentTimeMillisecs = System.currentTimeMillis();
			playlistLoader.load(this, filename);

			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				playlist = null;
			} else {
				//check if playlist is too stale to reuse
				long oldness = (currentTimeMillisecs - playlistLoader.timestamp);
				if ((maxAgeMillisecs > 0) && ((oldness < 0) || (oldness > maxAgeMillisecs))) {
					playlist = null;
					setStatus(PlaylistStatus.STALE);
				} else {
					// The result is not made current here. The LOAD branch does that after
					// checking for cancellation.
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}//end if
			}//end if

		} catch (FileNotFoundException e) {
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			playlist = null;
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}//end try

		return playlist;
	}//end of loadPlaylist

    /**
     * Retrieves the current status of the instance of 
     * <code>Audio40805_PlaylistManager</code> from a saved preference and 
     * returns it as an instance of {@link PlaylistStatus}.
     * 
     * @param context		Shared application environment for the app.
     * @return				{@link PlaylistStatus} object corresponding to 
     * 						the saved status, or 
     * 						{@link PlaylistStatus#UNKNOWN} if none is saved.
     */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences statusSharedPrefs;
		// This preference file name must match the one setStatus writes, or statuses written by
		// the service are never seen.
		statusSharedPrefs = context.getSharedPreferences("com.telvoto.malayalamradionews.Audio40805.PlaylistManager", Context.MODE_PRIVATE);
		if ((statusSharedPrefs != null) && (statusSharedPrefs.contains("STATUS"))) {
			String statusStr = statusSharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is no longer a
			// PlaylistStatus constant name, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(statusStr);
		}//end if

		return status;

	}//end of getStatus

    /**
     * Sets the current playlist held by this service.
     * 
     * @param playlist		Playlist to make current.
     */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}//end of setCurrentPlaylist

	private void savePlaylist(Playlist playlist, String outputFilename) {
		// A null playlist or a null or empty file name writes nothing and reports ERROR_SAVING
		// with an error broadcast.
		if ((playlist == null) || (outputFilename == null) || ("".equals(outputFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
			return;
		}//end if
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the field, so a CANCEL arriving during the save reaches this loader. onDestroy,
		// however, leaves it alone while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null) {
			return;
		}//end if

		try {
			// PLAYLIST_SAVED is sent only when save returns without an IOException.
			playlistLoader.save(this, outputFilename);
			setStatus(PlaylistStatus.SAVED);

			Intent messageIntent = new Intent();
			messageIntent.setAction("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.broadcast.PLAYLIST_SAVED");
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			messageIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", outputFilename);
			sendBroadcast(messageIntent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
		}//end try

	}//end of savePlaylist

	/**
	 * Convenience method for updating and saving the status.
	 * This does two things:
	 * 1. update the class-level PlaylistStatus field, "status".
	 * 2. updates the "STATUS" preference in the shared preferences of the
	 * playlist manager.
	 *
	 * @param status		One of the values of the PlaylistStatus enumeration
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it for the STATUS extra.
		this.status = status;
		Context context = this;
		SharedPreferences statusSharedPrefs;
		statusSharedPrefs = context.getSharedPreferences("com.telvoto.malayalamradionews.Audio40805.PlaylistManager", Context.MODE_PRIVATE);
		if (statusSharedPrefs != null) {
			SharedPreferences.Editor statusSharedPrefsEditor = statusSharedPrefs.edit();
			if (statusSharedPrefsEditor != null) {
				statusSharedPrefsEditor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread before setStatus returns.
				statusSharedPrefsEditor.commit();

			}//end if
		}//end if
	}//end of setStatus

	private void broadcastError(String outputFilename, String playlistID) {
		Intent messageIntent = new Intent();
		messageIntent.setAction("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set most recently, so callers must call setStatus before
		// broadcastError.
		messageIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
		if (outputFilename != null) {
			messageIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", outputFilename);
		}//end if
		if (playlistID != null) {
			messageIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}//end if

		sendBroadcast(messageIntent);
	}//end of broadcastError

    /**
     * Retrieves the current status of the instance of 
     * <code>Audio40805_PlaylistManager</code> from a saved preference and 
     * returns <code>true</code> if the current status corresponds to 
     * {@link PlaylistStatus#EXPANDING}. Otherwise, <code>false</code> is 
     * returned.
     * 
     * @param context		Shared application environment for the app.
     * @return				<code>true</code> if the current status corresponds 
     * 						to {@link PlaylistStatus#EXPANDING}, otherwise 
     * 						<code>false</code>.
     */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the preference, not the field, so it works without a running service instance.
		PlaylistStatus status = getStatus(context);

		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}//end if
	}//end isExpanding

    /**
     * Retrieves the current status of the instance of 
     * <code>Audio40805_PlaylistManager</code> from a saved preference and 
     * returns <code>true</code> if the current status corresponds to 
     * {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}. 
     * Otherwise, <code>false</code> is returned.
     * 
     * @param context		Shared application environment for the app.
     * @return				<code>true</code> if the current status corresponds 
     * 						to {@link PlaylistStatus#LOADING} or 
     * 						{@link PlaylistStatus#EXPANDING}, otherwise 
     * 						<code>false</code>.
     */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		} else {
			return false;
		}//end if
	}//end isLoading

    /**
     * Retrieves the current status of the instance of 
     * <code>Audio40805_PlaylistManager</code> from a saved preference and 
     * returns <code>true</code> if the current status corresponds to 
     * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}. 
     * Otherwise, <code>false</code> is returned.
     * 
     * @param context		Shared application environment for the app.
     * @return				<code>true</code> if the current status corresponds 
     * 						to {@link PlaylistStatus#SAVING} or 
     * 						{@link PlaylistStatus#EXPANDING}, otherwise 
     * 						<code>false</code>.
     */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		} else {
			return false;
		}//end if
	}//end isSaving

	
	/**
	 * Creates the service; the name is used for its worker thread.
	 */
	public Audio40805_PlaylistManager() {
		super("Audio40805_PlaylistManager");
	}//end constructor

	
	@Override
	public void onCreate() {
		super.onCreate();
	}//end of onCreate

	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy. The expander is cancelled whatever the
		// status is.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && ((playlistLoader.isRunning()) || (playlistLoader.isPending()))) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}//end if
		}//end if

		if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
			playlistExpander.cancel();
		}//end if
		
		super.onDestroy();
	}//end of onDestroy

	
	// This is the core of the service.  This is where the real work gets done.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}//end if

		final String action = intent.getAction();
		Intent messageIntent = null;

//----------------------------------------------------------------------------		
//PlaylistManager loads a named playlist, makes it the current playlist and
//broadcasts the result with the file name as extra data.
//----------------------------------------------------------------------------
		if ("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String inputFilename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
			// The default of 86400000 ms is 24 hours. A value of 0 or less turns off the staleness
			// check.
			final long maxAgeMillisecs = intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

			if ((inputFilename == null) || ("".equals(inputFilename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(inputFilename, null);
				return;
			}//end if
			
			Playlist playlist = loadPlaylist(inputFilename, maxAgeMillisecs);
			
			// Checks all three cancel sources. The expander field is kept from an earlier EXPAND,
			// so a cancelled expand also makes this LOAD report CANCELLED_LOADING.
			if (cancelled || 
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				//LOADING or EXPANDING was cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(inputFilename, null);
			} else {
				// A null result without cancellation covers STALE, NOT_FOUND, ERROR_LOADING, and a
				// loader failure (which leaves LOADING). Receivers tell these apart by the STATUS
				// extra.
				if (playlist == null) {
					messageIntent = new Intent();
					messageIntent.setAction("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
					messageIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", inputFilename);
				
					sendBroadcast(messageIntent);
				
				} else {
					//Playlist loaded successfully
					if (playlist != null) {
						messageIntent = new Intent();
						messageIntent.setAction("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.broadcast.PLAYLIST_LOADED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on success. On any failure the
						// previous one is kept.
						currentPlaylist = playlist;
						messageIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", inputFilename);
						sendBroadcast(messageIntent);
					}//end if
				}//end if
			}//end if
		}//end if
           
//----------------------------------------------------------------------------		
//PlaylistManager expands the current Playlist with tracks built from the
//string array resources named in the intent.
//----------------------------------------------------------------------------
		else if ("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist inputPlaylist = null;
			// Expands the static current playlist, so a LOAD must have succeeded first or
			// setCurrentPlaylist must have been called.
			inputPlaylist = currentPlaylist;

			if (inputPlaylist == null) {
				//no current playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}//end if
		
			Playlist outputPlaylist = null;
		
			// The resource IDs default to 0. getStringArray(0) throws Resources.NotFoundException,
			// which is not caught here.
			final int filesResID = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResID = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResID = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResID = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String outputFilename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
			// An empty file name turns saving off. A null name with the flag set still reaches
			// savePlaylist, which reports ERROR_SAVING.
			final boolean saveAfterExpanding = ("".equals(outputFilename))
												? false : intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputPlaylist.id);
				outputPlaylist = null;
				return;
			} else {
				if (inputPlaylist != null) {
					Resources resources = getResources();
					if (resources == null) {
						outputPlaylist = null;
					} else {
						playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);

						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							// The input playlist's metadata is copied onto the expander before the
							// tracks are added and the playlist is built.
							playlistExpander.title = inputPlaylist.title;
							playlistExpander.creator = inputPlaylist.creator;
							playlistExpander.description = inputPlaylist.description;
							playlistExpander.info = inputPlaylist.info;
							// The four arrays are passed as they are. Their lengths are not
							// compared here.
							outputPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							outputPlaylist = null;
						}//end if

					}//end if
					
				} else {
					//inputPlaylist is null, nothing to do
					outputPlaylist = null;
				}//end if
			}//end if
			
			// A cancel that arrives during addTracks or build is caught here even if build
			// returned a playlist, and that result is then dropped.
			if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
				//EXPANDING was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputPlaylist.id);
			} else {
				if (outputPlaylist != null) {
					//Playlist expanded successfully
					setStatus(PlaylistStatus.EXPANDED);

					if (outputPlaylist != null) {
						messageIntent = new Intent();
						messageIntent.setAction("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Made current before the broadcast, so receivers calling
						// getCurrentPlaylist see the expanded playlist.
						currentPlaylist = outputPlaylist;
						messageIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
						sendBroadcast(messageIntent);
					}//end if

					//SAVING                
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast. The status moves on to SAVING and
						// then to SAVED or ERROR_SAVING.
						savePlaylist(outputPlaylist, outputFilename);
					}//end if

				} else {
					//Playlist expansion failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);	
					broadcastError(null, inputPlaylist.id);
				}//end if
			}//end if

		}//end if (EXPAND)

//----------------------------------------------------------------------------		
//PlaylistManager writes the current Playlist to the named file.
//----------------------------------------------------------------------------
		else if ("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final String outputFilename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
			// Saves the static current playlist. If there is none, the result is ERROR_SAVING.
			savePlaylist(currentPlaylist, outputFilename);
		}//end if

//----------------------------------------------------------------------------		
//PlaylistManager handles a command to cancel processing
//----------------------------------------------------------------------------
		else if ("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.action.CANCEL".equals(action)) {
			//The real work is done in onStartCommand().  This is a no-op.
		}//end if

	}//end of onHandleIntent


	// ACTION_CANCEL is handled here, ahead of the queued intents
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the cancel reaches the work
		// already in progress instead of waiting behind it.
		if ((intent != null) && ("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}//end if
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}//end if
			
			// IntentService's onDestroy quits its worker looper, so queued intents not yet handled
			// are dropped. The current onHandleIntent call still runs to its end.
			stopSelf();
		}//end if

		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}//end of onStartCommand

}//end of Audio40805_PlaylistManager
