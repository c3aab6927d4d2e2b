/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static helpers can answer from other components even when no
 * service is running. A successful load or expansion replaces the static current playlist, which
 * expansion and saving in turn read, so one of them must come first. Cancel requests are acted on
 * in onStartCommand, which flags the running loader or expander directly.
 */
package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio111869_PlaylistManager extends IntentService {

	private static final String PLAYLIST_SAVED_ACTION = "com.telvoto.malayalamradionews.Audio111869.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED_ACTION = "com.telvoto.malayalamradionews.Audio111869.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = "com.telvoto.malayalamradionews.Audio111869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = "com.telvoto.malayalamradionews.Audio111869.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR_ACTION = "com.telvoto.malayalamradionews.Audio111869.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_LOAD_PLAYLIST = "com.telvoto.malayalamradionews.Audio111869.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.telvoto.malayalamradionews.Audio111869.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.telvoto.malayalamradionews.Audio111869.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.telvoto.malayalamradionews.Audio111869.PlaylistManager.action.CANCEL";

	private static final String EXTRA_STATUS = "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS";

	/** Contains name of the file that should be saved or loaded */
	private static final String EXTRA_FILENAME = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME";
	/** Maximum number of milliseconds that a playlist file can be saved
	 * before it is considered stale. A value of 0 or less means the
	 * file's age doesn't matter */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** ID of the playlist an expansion or error broadcast refers to */
	private static final String EXTRA_PLAYLIST_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.telvoto.malayalamradionews.Audio111869.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * This is 86,400,000 ms, and the int product stays within range before widening to long. It is
	 * used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_FILE_AGE_LIMIT = 1000 * 60 * 60 * 24; // 1 day (24 hrs * 60 mins * 60 secs * 1000 msecs)

	/**
	 * Static, so it outlives each service instance and is shared with callers of the static
	 * accessors. Loads and expansions write it, and expansion and saving read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Missing preferences or a missing key give UNKNOWN. A stored string that names no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, contextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				theStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return theStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio111869_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reflects the last persisted status rather than whether work is actually running right now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus stat = getStatus (contextWrapper);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus stat = getStatus (contextWrapper);
		return (stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus stat = getStatus (contextWrapper);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	public Audio111869_PlaylistManager() {
		super("Audio111869_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// a running save is not cancelled
		if (status != PlaylistStatus.SAVING) {
			// Unlike the expander, the loader is cancelled by setting its state field rather than
			// by calling a method.
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Status becomes LOADING before the filename is checked, so a rejected request
				// passes through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_FILE_AGE_LIMIT);
				if (filename != null && !"".equals(filename)) {
					final Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// Cancellation can come from the service flag or from loader or expander state
					// set by onStartCommand or onDestroy during the load. It wins over a loaded
					// playlist, which is then dropped.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (pl != null) {
							if (pl != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending so receivers calling getCurrentPlaylist find
								// the new playlist, whose status loadPlaylist already set to
								// FRESH.
								setCurrentPlaylist(pl);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Reached when loadPlaylist returns null, and the status extra gives
							// the reason: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
							// loader failed without throwing.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the current playlist, and without one it ends in
				// ERROR_EXPANDING with neither a filename nor an id in the broadcast.
				final Playlist base = getCurrentPlaylist();
				if (base != null) {
					final String playlistId = base.id;
					// Each of the four ids goes straight to getStringArray, so all of them must
					// name string arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving afterwards needs the extra set to true and a filename that isn't
					// empty. A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding)) {
						saveAfterExpanding = true;
					}
					Playlist pl = null;
					// A cancel that arrived before this intent started stops the expansion here,
					// before any resource is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else if (base != null) {
						Resources r = getResources();
						if (r != null) {
							// Stored in the field so a cancel in onStartCommand or onDestroy can
							// reach it while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(base.id, base.title);
							if (playlistExpander != null) {

								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								Playlist.PlaylistExpander expander = playlistExpander;
								// Copies the base playlist's metadata so the expanded playlist
								// keeps it alongside the tracks built from the four arrays.
								expander.baseUrl = base.baseUrl;
								expander.category = base.category;
								expander.imageUrl = base.imageUrl;
								expander.language = base.language;
								pl = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (pl != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (pl != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(pl);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								sendBroadcast(broadcastIntent);
							}
							// Saving runs after the expanded broadcast, so the persisted status
							// moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(pl, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist pl = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing or empty filename ends in ERROR_SAVING
				// inside savePlaylist.
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing here, cancelling is done in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents reach onHandleIntent one after another, so a cancel handled there would wait
		// behind the very work it should stop. Handling it here acts at once.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent still goes to super, which queues it, and onHandleIntent then does
		// nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, aStatus.name());
				// commit writes synchronously, so the static getters see the new value as soon as
				// this returns.
				edit.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		// The status extra is the current field value, so every caller sets the status first.
		// Filename and id extras are added only when they are non-null.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR_ACTION);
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

	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, and the file's age is measured against the
				// timestamp the loader read from it.
				long aNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load leaves the result null without changing the status,
				// which stays LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillis = aNow - playlistLoader.timestamp;
					// With a 1-day limit, a file saved 25 hours ago is 90,000,000 ms old, which is
					// over 86,400,000, so it is STALE with no playlist. A future timestamp is
					// stale too, and a limit of 0 or less skips the check.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Because onDestroy skips the loader while the status is SAVING, this save keeps
			// running if the service is destroyed.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
