/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is kept in a volatile field and also in private SharedPreferences, so
 * other components can poll it through the static getStatus helpers. Loaded or expanded playlists
 * go into a static field shared with the rest of the app, and each outcome is announced by a
 * broadcast Intent carrying the filename, the playlist id or the failing status. A CANCEL intent
 * is handled in onStartCommand on the main thread, which sets flags that the worker checks after
 * loading or expanding.
 */
package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio111878_PlaylistManager extends IntentService {
	static final String PREFS_NAME = "com.telvoto.malayalamradionews.Audio111878.PlaylistManager";

	/**
	 * Mirrors the last status written to preferences; onDestroy reads it on the main thread while
	 * the worker writes it, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save; onStartCommand and onDestroy mark it CANCELLED from the
	 * main thread while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared, so while this instance lives every later LOAD
	 * reports CANCELLED_LOADING, and so does every later EXPAND that has a current playlist.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance; LOAD and EXPAND replace it and SAVE
	 * writes it out.
	 */
	private static Playlist currentPlaylist;

	public Audio111878_PlaylistManager() {
		super("Audio111878_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads without failure or cancellation and is fresh
	 * enough. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING, or leaves the
	 * status as LOADING if the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				// The clock is read before loading, so the time spent reading the file doesn't
				// count toward its age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if ((!playlistFile.isCancelled()) && (!playlistFile.hasFailed())) {
					long age = now - playlistFile.timestamp;
					// A maxAge of zero or below turns off the age check, and a timestamp in the
					// future counts as stale. For example, with the 24h default a file saved 25h
					// ago gives an age of 90,000,000 ms, which is above 86,400,000, so it is
					// rejected.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any context even when no
	 * service instance exists; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success it sends PLAYLIST_SAVED with the filename. A null playlist, a null or empty
	 * filename, or an IOException each end in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent resultIntent = new Intent();
				resultIntent.setAction("com.telvoto.malayalamradionews.Audio111878.PlaylistManager.broadcast.PLAYLIST_SAVED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(resultIntent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously on the calling thread, so getStatus sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports whatever status was most recently set, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistName) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.telvoto.malayalamradionews.Audio111878.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			resultIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistName != null) {
			resultIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistName);
		}
		sendBroadcast(resultIntent);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a running or pending load is marked cancelled so
		// the worker reports CANCELLED_LOADING.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if ((playlistFile.isRunning()) || (playlistFile.isPending())) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if ((playlistExpander.isRunning()) || (playlistExpander.isPending())) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.telvoto.malayalamradionews.Audio111878.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS",
												   24 * 60 * 60 * 1000); // default to 24h
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a playlist that finished loading before
					// CANCEL arrived is discarded rather than published.
					if ((cancelled) ||
							((playlistFile != null) && (playlistFile.isCancelled())) ||
							((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.telvoto.malayalamradionews.Audio111878.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							resultIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(resultIntent);
						}
					} else {
						// A null playlist without cancellation means STALE, NOT_FOUND,
						// ERROR_LOADING, or a loader that failed quietly with the status still
						// LOADING; the STATUS extra tells these apart.
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.telvoto.malayalamradionews.Audio111878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(resultIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.telvoto.malayalamradionews.Audio111878.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				String filename = null;
				boolean saveAfterExpanding = false;
				// Expansion needs a current playlist from an earlier LOAD or setCurrentPlaylist.
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistName = current.id;
					int filesId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID",
														 0);
					int titlesId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID",
														0);
					int descriptionsId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
														0);
					int typesId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								 0);
					filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
					// A missing filename also passes this check, so SAVE_AFTER_EXPANDING without a
					// filename reaches savePlaylist with null and ends in ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						// do the expanding
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
							if (playlistExpander != null) {
								String[] filesArray = resources.getStringArray(filesId);
								String[] titlesArray = resources.getStringArray(titlesId);
								String[] descriptionsArray = resources.getStringArray(descriptionsId);
								String[] typesArray = resources.getStringArray(typesId);

								// Metadata the resource arrays don't supply is copied from the
								// current playlist, and the four arrays are passed to expand
								// together.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = current.description;
								expander.image = current.image;
								expander.author = current.author;
								expander.link = current.link;
								playlist = expander.expand(filesArray, titlesArray, descriptionsArray, typesArray).build();
							}
						}
					}
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						// was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistName);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.telvoto.malayalamradionews.Audio111878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers that call getCurrentPlaylist see it.
							setCurrentPlaylist(playlist);
							resultIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(resultIntent);
						}
						// Saving runs after EXPANDED is broadcast, so the status moves on through
						// SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistName);
					}
				}
			} else if ("com.telvoto.malayalamradionews.Audio111878.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME"));
			} else if ("com.telvoto.malayalamradionews.Audio111878.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing -- cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while a LOAD or EXPAND is still running on the worker.
			if ("com.telvoto.malayalamradionews.Audio111878.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// After stopSelf the CANCEL intent is still handed to super, and onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
