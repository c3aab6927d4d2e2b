/*
 * Runs on an IntentService worker thread and handles LOAD, EXPAND and SAVE intents one at a time,
 * reporting each outcome through a broadcast. Every status change is also written to shared
 * preferences, so other components can call the static getStatus, isLoading or isSaving methods
 * without a reference to the service. The static currentPlaylist links the actions: LOAD sets it,
 * EXPAND reads and replaces it, and SAVE writes it out. EXPAND and SAVE therefore need an earlier
 * LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread, so it can
 * reach a loader or expander that is already running.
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

/**
 * A service for loading and saving (serializing/deserializing) Playlists.
 */
public class Audio293406_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL intent in onStartCommand, and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives any one service instance and is shared by all intents and
	 * by the static accessors.
	 */
	private static Playlist currentPlaylist;

	public Audio293406_PlaylistManager() {

		super("Audio293406_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {

		return Audio293406_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns the playlist only when the load was not cancelled, did not fail and is fresh enough.
	 * In every other case it returns null and leaves the reason in status, as STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				// The time is taken before loading, so the time spent reading the file does not
				// add to the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load that throws no exception leaves the status at
				// LOADING, which the caller set.
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					// Example with the default one-day limit of 86400000: a file stamped 25 hours
					// ago gives an age of 90000000, which is over the limit, so the result is
					// STALE. A timestamp in the future gives a negative age and is also STALE.
					long ageMillisecs = now - loader.timestamp;
					// A non-positive maximum age disables the staleness check
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted status name, so it works from any context, even when the service is not
	 * running. It returns UNKNOWN if no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				"com.telvoto.malayalamradionews.Audio293406.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {

		Audio293406_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast. A successful save returns early and sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !("".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);
			// The save replaces the shared loader. Because the status is SAVING, onDestroy will
			// not mark this loader as cancelled.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(
						"com.telvoto.malayalamradionews.Audio293406.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory status and the persisted copy, which the static query methods read.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;

		SharedPreferences preferences = getSharedPreferences(
				"com.telvoto.malayalamradionews.Audio293406.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously on the worker thread, so a receiver that calls
				// getStatus after the next broadcast sees this value.
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so each caller sets the status before calling
	 * this method.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction("com.telvoto.malayalamradionews.Audio293406.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {

		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading as well as being its own state.
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * EXPANDING also counts as saving, because an expansion may be followed by a save.
	 */
	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A loader that is in the middle of saving is left alone, so the save can finish.
		// Otherwise a pending or running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {

			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();

			if ("com.telvoto.malayalamradionews.Audio293406.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
				// When the intent gives no maximum age, it defaults to 86400000 ms, which is 24
				// hours.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if ((filename != null) && !("".equals(filename))) {

					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the result. A playlist that finished loading
					// is discarded if a CANCEL arrived in the meantime.
					if (cancelled
							|| ((loader != null) && (loader.isCancelled() == true))
							|| ((expander != null) && (expander.isCancelled() == true))) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (loadedPlaylist != null) {

						if (loadedPlaylist != null) {

							Intent result = new Intent();
							result.setAction(
									"com.telvoto.malayalamradionews.Audio293406.PlaylistManager.broadcast.PLAYLIST_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast, so receivers can
							// read it straight away through getCurrentPlaylist.
							Audio293406_PlaylistManager.currentPlaylist = loadedPlaylist;
							result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(result);
						}
					} else {

						// With no playlist and no cancellation, the status extra tells receivers
						// why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a load that
						// failed without an exception.
						Intent result = new Intent();
						result.setAction(
								"com.telvoto.malayalamradionews.Audio293406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS",
								status.name());
						result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(result);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.telvoto.malayalamradionews.Audio293406.PlaylistManager.action.EXPAND"
					.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the shared playlist. If nothing has been loaded or set, the
				// result is ERROR_EXPANDING with no playlist id.
				Playlist inputPlaylist = Audio293406_PlaylistManager.currentPlaylist;
				String filesToLoadId = null;
				Playlist outputPlaylist = null;

				if (inputPlaylist != null) {

					filesToLoadId = inputPlaylist.id;
					// Each of the four resource ids names a string array. The arrays are passed to
					// expand in this order: files, titles, descriptions, types.
					int filesResId = intent.getIntExtra(
							"com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
					// A save after expanding needs both the SAVE_AFTER_EXPANDING flag, which
					// defaults to false, and a filename that is not empty.
					boolean shouldSave = ((!"".equals(filename)) && intent.getBooleanExtra(
							"com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false));

					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;

					} else if (inputPlaylist != null) {

						Resources res = getResources();

						if (res != null) {

							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);

							if (expander != null) {

								String[] filesToLoad = res.getStringArray(filesResId);
								String[] trackTitles = res.getStringArray(titlesResId);
								String[] trackDescriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The date, id, info and version are copied from the input, so the
								// expanded playlist keeps the same identity and the same id in
								// broadcasts.
								expander.dateTime = inputPlaylist.dateTime;
								expander.id = inputPlaylist.id;
								expander.info = inputPlaylist.info;
								expander.version = inputPlaylist.version;
								outputPlaylist = expander
										.expand(filesToLoad, trackTitles, trackDescriptions, trackTypes)
										.build();
							}
						}
					}

					if ((expander != null) && (expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, filesToLoadId);

					} else if (outputPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						if (outputPlaylist != null) {

							Intent result = new Intent();
							result.setAction(
									"com.telvoto.malayalamradionews.Audio293406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, and the
							// optional save comes after it, so PLAYLIST_EXPANDED always arrives
							// before PLAYLIST_SAVED.
							Audio293406_PlaylistManager.currentPlaylist = outputPlaylist;
							result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID",
									outputPlaylist.id);
							sendBroadcast(result);
						}

						if (shouldSave) {
							savePlaylist(outputPlaylist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, filesToLoadId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.telvoto.malayalamradionews.Audio293406.PlaylistManager.action.SAVE"
					.equals(action)) {

				// Writes the shared playlist. If there is none, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist inputPlaylist = Audio293406_PlaylistManager.currentPlaylist;
				String filename = intent
						.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
				savePlaylist(inputPlaylist, filename);

			} else if ("com.telvoto.malayalamradionews.Audio293406.PlaylistManager.action.CANCEL"
					.equals(action)) {

				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, before it is queued. CANCEL therefore
	 * takes effect at once instead of waiting behind work already queued. The queued CANCEL intent
	 * is then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			if ("com.telvoto.malayalamradionews.Audio293406.PlaylistManager.action.CANCEL".equals(action)) {

				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
