/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. Every step records a PlaylistStatus in a volatile field
 * and also commits it to private SharedPreferences, so the static getStatus helpers can read
 * progress from other components. The static currentPlaylist is the shared state: a successful
 * load or expand replaces it, and a save writes it out. Cancellation arrives through
 * onStartCommand on the main thread and sets flags that the worker checks after loading or
 * expanding.
 */
package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.telvoto.malayalamradionews.Playlist.PlaylistExpander;
import com.telvoto.malayalamradionews.Playlist.PlaylistLoader;
import com.telvoto.malayalamradionews.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio111872_PlaylistManager extends IntentService {
	
	// Intent actions
	public static final String ACTION_CANCEL = "com.telvoto.malayalamradionews.Audio111872.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.telvoto.malayalamradionews.Audio111872.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.telvoto.malayalamradionews.Audio111872.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.telvoto.malayalamradionews.Audio111872.PlaylistManager.action.SAVE";
	
	// Intent extras
	public static final String EXTRA_FILENAME = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
	 * absent, the default is one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string; the file is then written right
	 * after the expanded playlist is broadcast.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds a PlaylistStatus name, sent with error and not-loaded broadcasts so receivers can tell
	 * why the request failed.
	 */
	public static final String EXTRA_STATUS = "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS";
	
	// Intent broadcast actions
	public static final String BROADCAST_ERROR = "com.telvoto.malayalamradionews.Audio111872.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.telvoto.malayalamradionews.Audio111872.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.telvoto.malayalamradionews.Audio111872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.telvoto.malayalamradionews.Audio111872.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.telvoto.malayalamradionews.Audio111872.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/* package */ static final String PREFS_NAME = "com.telvoto.malayalamradionews.Audio111872.PlaylistManager";
	/**
	 * The value is PlaylistStatus.name(), and getStatus turns it back with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// Current playlist
	private static Playlist currentPlaylist;
	/* package */ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/* package */ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * These fields are written by onStartCommand and onDestroy on the main thread and read by
	 * onHandleIntent on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	private volatile PlaylistStatus status;
	
	public Audio111872_PlaylistManager() {
		super("Audio111872_PlaylistManager");
		// Only the in-memory status starts at UNKNOWN; the persisted value from an earlier
		// instance stays until the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}
	/* package */ static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Reads the persisted status rather than a service field, so callers get an answer even
		// when no service instance exists; a missing key yields UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/* package */ static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/* package */ static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/* package */ static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write can finish; otherwise a running or
		// pending loader or expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist loadedPlaylist = null;
			// Defaults to one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A missing or empty filename ends with ERROR_LOADING and an error broadcast, without
			// touching the loader.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			loadedPlaylist = loadPlaylist(filename, maxAge);
			// Any of these cancel flags discards the loaded result; the expander check covers a
			// cancel that arrived during an earlier expand in this same instance.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				// A null result covers stale, not-found and failed loads, and EXTRA_STATUS carries
				// the status loadPlaylist set, for example STALE.
				if (loadedPlaylist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} else {
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared currentPlaylist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expanding works on currentPlaylist, so a load or setCurrentPlaylist must come first,
			// or the request ends with ERROR_EXPANDING.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			Playlist newPlaylist = null;
			boolean saveAfterExpanding = false;
			String playlistId = null;
			String filename = null;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlist.id;
			// Absent extras default to resource id 0, and each id is handed unchanged to
			// getStringArray.
			int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; with the save flag set, savePlaylist then rejects
			// it and reports ERROR_SAVING.
			if (!"".equals(filename) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false)) {
				saveAfterExpanding = true;
			}
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The source URL, type, version and creation time are copied so the built
					// playlist keeps the original's metadata next to the four parallel resource
					// arrays.
					expander = new PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesArrayResId);
						String[] titles = resources.getStringArray(titlesArrayResId);
						String[] descriptions = resources.getStringArray(descriptionsArrayResId);
						String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
						expander.sourceUrl = playlist.sourceUrl;
						expander.sourceType = playlist.sourceType;
						expander.version = playlist.version;
						expander.createdAt = playlist.createdAt;
						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// This catches a cancel delivered through onStartCommand while expand was running; the
			// partial result is dropped and currentPlaylist is unchanged.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// On success the status becomes EXPANDED and the broadcast goes out before the
			// optional save, which moves the status on to SAVING and then SAVED or ERROR_SAVING.
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist handles a null currentPlaylist or filename itself, by reporting
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a busy
		// worker; super is still called, so the cancel intent is queued too and does nothing in
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and is fresh. The time
	 * is taken before loading and compared with the file's timestamp: with a one-day maxAge of
	 * 86400000, a file written 90000000 ms earlier gives STALE and null. A timestamp in the future
	 * gives a negative age, which also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// The loader is kept in a field so onStartCommand and onDestroy can cancel it while load
		// is blocking.
		loader = new PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					// Don't load stale playlists.
				} else {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or missing filename or playlist fails before any loader is created, and the
		// filename is echoed in the error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, and because the status is now SAVING, onDestroy leaves
		// this loader running.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set first for this instance's broadcasts; commit writes synchronously on the
	 * worker thread, so getStatus callers see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status always goes in the broadcast, but filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
