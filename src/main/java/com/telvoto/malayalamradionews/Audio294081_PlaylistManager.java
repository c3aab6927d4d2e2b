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
 * Handles loading, expanding and saving a Playlist in the background. Use action
 * {@link #ACTION_EXPAND} to start or {@link #ACTION_CANCEL} to cancel.
 */
public class Audio294081_PlaylistManager extends IntentService {
	/* Status constants */
	private static final String STATUS_PREFS = "com.telvoto.malayalamradionews.Audio294081.PlaylistManager";
	/**
	 * Key for the last status in shared preferences, so other components can read it through
	 * getStatus without a service instance.
	 */
	private static final String PREFS_STATUS = "STATUS";

	/* Actions */
	public static final String ACTION_CANCEL = "com.telvoto.malayalamradionews.Audio294081.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.telvoto.malayalamradionews.Audio294081.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.telvoto.malayalamradionews.Audio294081.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.telvoto.malayalamradionews.Audio294081.PlaylistManager.action.SAVE";

	/* Broadcasts */
	public static final String BROADCAST_ERROR = "com.telvoto.malayalamradionews.Audio294081.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.telvoto.malayalamradionews.Audio294081.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.telvoto.malayalamradionews.Audio294081.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.telvoto.malayalamradionews.Audio294081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.telvoto.malayalamradionews.Audio294081.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/* Extras */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/* A static playlist cache */
	private static Playlist currentPlaylist;

	/* Work status */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status. broadcastError and the not-loaded broadcast read it, so
	 * setStatus must run before either.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* Expand and load background operations */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Creates an Audio294081_PlaylistManager. Invoked by the system when the
	 * service is first created.
	 */
	public Audio294081_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super("Audio294081_PlaylistManager");
	}
	
	/**
	 * The currently loaded/expanded playlist. Will return the Playlist if it
	 * exists, even if it's stale; check the Status to determine if it needs
	 * refreshing.
	 * 
	 * @return The current Playlist, or null if it's not available.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loads and passes the age check. It sets FRESH, STALE, NOT_FOUND
	 * or ERROR_LOADING, and on a cancelled or failed load it leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		/* Load the playlist and check the last modified date */
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Time is taken before loading, so the load's own duration does not add to the
				// file's age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);

				/* If error, don't do anything, otherwise process playlist */
				if (!loader.isCancelled() && !loader.hasFailed()) {
					/* If too old, let's get a new copy */
					long timeDiff = timeNow - loader.timestamp;

					// A maxAgeMillis of zero or less turns off the age check. A lastModified in
					// the future (negative timeDiff) counts as stale. For example, with the
					// one-day default of 86400000, a file written 25 hours ago gives 90000000, so
					// it is STALE and null is returned.
					if ((maxAgeMillis <= 0) || (timeDiff >= 0 && timeDiff <= maxAgeMillis)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * The current status for playlist-related operations. Will return
	 * {@link PlaylistStatus#UNKNOWN} if
	 * it's not been initialized, otherwise it will return the most recently
	 * set status.
	 * 
	 * @return The current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS,
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// The stored text must be a PlaylistStatus constant name, because valueOf throws for
			// any other value. Renaming a constant affects statuses saved earlier.
			retval = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return retval;
	}

	/**
	 * Set the current playlist in memory.
	 * 
	 * @param playlist
	 *            - The playlist to set as current.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio294081_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips saving and reports ERROR_SAVING with an
	 * error broadcast. On success the SAVED broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so getStatus callers see the new value as soon as
				// this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the error status first.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}

		sendBroadcast(intent);
	}

	/**
	 * Whether or not a playlist is currently being expanded.
	 * 
	 * @param contextWrapper
	 *            - The context from which to get a SharedPreferences object.
	 * 
	 * @return True or false.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether or not a playlist is currently being loaded.
	 * 
	 * @param contextWrapper
	 *            - The context from which to get a SharedPreferences object.
	 * 
	 * @return True or false.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
		// save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Whether or not a playlist is currently being saved.
	 * 
	 * @param contextWrapper
	 *            - The context from which to get a SharedPreferences object.
	 * 
	 * @return True or false.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		/* Make sure the expand operation is stopped as well */
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Process intent actions sent via startService.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}.
	 *            This may be null if the service is being restarted after its
	 *            process has gone away, and it had previously returned anything
	 *            except {@link android.app.Service#START_STICKY_COMPATIBILITY}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Each action runs on the single worker thread, one intent at a time. CANCEL is acted
			// on earlier, in onStartCommand.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				// A missing or empty filename fails before any loading starts.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					/* Load the playlist and check the last modified date */
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					/* It's possible that loader was cancelled */
					if (cancelled || loader != null && loader.isCancelled() || expander != null
							&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Let's just check to make sure we got a valid playlist
						// object
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Make it available via the static accessor
							Audio294081_PlaylistManager.currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(newIntent);
						}
					} else {
						// The status extra tells receivers why nothing was loaded: STALE,
						// NOT_FOUND, ERROR_LOADING, or still LOADING after a cancelled or failed
						// load.
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(newIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean shouldSave = false;
				// Expanding needs a playlist already in the cache. Without one, the error
				// broadcast has no filename or id.
				Playlist playlist = Audio294081_PlaylistManager.currentPlaylist;

				if (playlist != null) {
					// Captured before expansion, because playlist may be set to null below and
					// errors still need to report the id.
					String playlist_id = playlist.id;
					// All four resource ids must be supplied. 0 is not a valid resource id, and
					// getStringArray throws for it.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this check, so shouldSave can be true. savePlaylist
					// then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							/* Expand the playlist */
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander != null) {
								String[] files;
								String[] titles;
								String[] descriptions;
								String[] track_types;
								files = resources.getStringArray(files_res_id);
								titles = resources.getStringArray(titles_res_id);
								descriptions = resources.getStringArray(descriptions_res_id);
								track_types = resources.getStringArray(track_types_res_id);
								// Metadata is copied onto the expander because expand builds a new
								// Playlist from the arrays.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								playlist = expander.expand(files, titles, descriptions, track_types).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// A cancel that arrives during expansion wins over a successful result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Make it available via the static accessor
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(newIntent);
						}

						// Saving happens after the EXPANDED broadcast, so receivers get that
						// broadcast and then SAVED or an error.
						if (shouldSave) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio294081_PlaylistManager.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// The flag is read by onHandleIntent on the worker thread. This runs on the main
				// thread, so it can reach a job already in progress.
				cancelled = true;

				// Cancel both the loading and expanding if they're running
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Shutdown the service
				stopSelf();
			}
		}

		// super queues the intent for onHandleIntent. A CANCEL also goes there and is ignored.
		return super.onStartCommand(intent, flags, startId);
	}
}
