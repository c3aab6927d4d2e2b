/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through broadcasts. A load reads a saved playlist through
 * Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and puts it in a static
 * slot that expand and save later read. An expand rebuilds that stored playlist from string-array
 * resources via Playlist.PlaylistExpander and can then save it. Each step writes its
 * PlaylistStatus to shared preferences, so the static helpers can report progress without binding
 * to the service. A cancel is handled as soon as it arrives, by flagging the running loader or
 * expander.
 */
package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio40799_PlaylistManager extends IntentService
{
	/**
	 * Preferences file that holds only the last status name, written by setStatus and read by
	 * getStatus.
	 */
	private static final String PREF_FILE_NAME = "com.telvoto.malayalamradionews.Audio40799.PlaylistManager";
	
	public static final String ACTION_LOAD = "com.telvoto.malayalamradionews.Audio40799.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.telvoto.malayalamradionews.Audio40799.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.telvoto.malayalamradionews.Audio40799.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.telvoto.malayalamradionews.Audio40799.PlaylistManager.action.CANCEL";
	
	/**
	 * Every broadcast below is sent with CATEGORY_DEFAULT and an extra naming the file or playlist
	 * id where one is known.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.telvoto.malayalamradionews.Audio40799.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.telvoto.malayalamradionews.Audio40799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.telvoto.malayalamradionews.Audio40799.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.telvoto.malayalamradionews.Audio40799.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_ERROR = "com.telvoto.malayalamradionews.Audio40799.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS";
	
	/**
	 * Resource ids of the string arrays used by an expand; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * A missing extra means one day; zero or a negative value turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MS = "com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist outlives any one service instance. Only a successful load or expand
	 * replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the persisted status; broadcasts take EXTRA_STATUS from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored text is not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = cw.getSharedPreferences(PREF_FILE_NAME, 0);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * LOADING is not counted as busy, only SAVING and EXPANDING.
	 */
	static boolean isBusy(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Audio40799_PlaylistManager() {
		super("Audio40799_PlaylistManager");
	}
	
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * The loader is left alone while SAVING, because savePlaylist reuses the loader field for the
	 * write.
	 */
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
	 * request that is still running on the worker thread. The cancel intent is still passed to
	 * super, so it is queued too and reaches onHandleIntent later, which does nothing with it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check for a request to cancel
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancellation for anything
			// still pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Called on the worker thread for one queued intent at a time, in arrival order.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to long.
			long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, (24 * 60 * 60 * 1000));
			Playlist playlist = null;
			
			if (filename == null || "".equals(filename)) {
				// requested to load but there's no file specified,
				// send an error broadcast and quit
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// try to load the playlist from a file
			playlist = loadPlaylist(filename, maxAgeMS);
			
			// Cancellation is checked first, so a playlist that loaded before the cancel landed is
			// dropped and never becomes the current playlist.
			if ((cancelRequested)
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// check whether this playlist load has been interrupted
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				// retrieved a saved playlist successfully,
				// send a load success broadcast
				if (playlist != null) {
					Intent playlistLoaded = new Intent();
					playlistLoaded.setAction(ACTION_PLAYLIST_LOADED);
					playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// A failed or cancelled load leaves the previous current playlist in place.
					currentPlaylist = playlist;
					playlistLoaded.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(playlistLoaded);
				}	
			}
			else {
				// the playlist could not be used (missing, too old or unreadable),
				// send a load error broadcast
				Intent playlistNotLoaded = new Intent();
				playlistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
				playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING,
				// so receivers can tell why nothing loaded.
				playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistNotLoaded);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// retrieve the current playlist
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept apart from the local playlist, which is replaced below, so later error
			// broadcasts can still name the playlist.
			String id = playlist.id;
			
			// retrieve the parameters passed in
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			// try to expand the playlist and save it
			
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				playlist = null;
				return;
			}
			else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						// An id of 0 from a missing extra does not name a resource, and
						// getStringArray throws Resources.NotFoundException for such an id.
						String[] files = res.getStringArray(filesId);
						String[] titles = res.getStringArray(titlesId);
						String[] descriptions = res.getStringArray(descriptionsId);
						String[] types = res.getStringArray(typesId);
						// Metadata is copied onto the expander so the rebuilt playlist keeps it.
						expander.creator = playlist.creator;
						expander.info = playlist.info;
						expander.annotation = playlist.annotation;
						expander.image = playlist.image;
						// build returns a new Playlist that replaces the local reference; the
						// shared one is swapped only after the cancel check below.
						playlist = expander.expand(files, titles, descriptions, types).build();
					} else playlist = null;
				} else playlist = null;
			}
			else {
				// there's no current playlist to expand
				playlist = null;
			}
			
			// Checked before success, so a cancelled expansion is reported as cancelled even when
			// build produced a playlist.
			if ((expander != null && expander.isCancelled())) {
				// check whether this playlist expansion has been interrupted
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			}
			else if (playlist != null) {
				// expanded successfully, send an expanded broadcast
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					Intent playlistExpanded = new Intent();
					playlistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
					playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					sendBroadcast(playlistExpanded);
				}
				
				// Saving follows the EXPANDED broadcast, so status then moves on to SAVING and
				// SAVED or ERROR_SAVING.
				if (save) savePlaylist(playlist, filename);
			}
			else {
				// there was a problem expanding the playlist,
				// send an error broadcast
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves the current playlist; a null playlist or empty filename ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			// retrieve the current playlist
			Playlist playlist = getCurrentPlaylist();
			
			// retrieve the parameters passed in
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// any necessary cancelling is done when the intent starts
			// so we don't need to do anything else here
		}
	}

	/**
	 * Returns a playlist only when it is fresh; otherwise returns null, with the status telling
	 * why. On cancel or loader failure the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		
		try {
			// try to load the playlist from a file
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) return null;
			long age = now - loader.timestamp;
			
			// if the saved playlist is older than we'd like
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Any path that does not reach saved = true ends with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader used for loading, so onDestroy and onStartCommand now act on
			// this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast a playlist saved action
				Intent playlistSaved = new Intent();
				playlistSaved.setAction(ACTION_PLAYLIST_SAVED);
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSaved.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistSaved);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Shared by all failure paths; EXTRA_STATUS separates a cancel from an error, and the filename
	 * and id extras appear only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent playlistError = new Intent();
		playlistError.setAction(ACTION_PLAYLIST_ERROR);
		playlistError.addCategory(Intent.CATEGORY_DEFAULT);
		playlistError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) playlistError.putExtra(EXTRA_FILENAME, filename);
		if (id != null) playlistError.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(playlistError);
	}
	
	/**
	 * Writes the field first and then preferences. commit writes synchronously, so the new status
	 * is stored before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
}
