/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread, driven by
 * intent actions, and announces each outcome with a broadcast. onHandleIntent sends LOAD to
 * loadPlaylist, EXPAND to a Playlist.PlaylistExpander fed from four string-array resources, and
 * SAVE to savePlaylist. The resulting playlist is kept in the static currentPlaylist, which other
 * classes read and write. Every status change goes through setStatus, which also commits it to
 * private SharedPreferences so the static isLoading, isExpanding and isSaving checks can read it
 * from any ContextWrapper. A CANCEL intent is acted on in onStartCommand, which flags the running
 * loader and expander.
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

public class Audio40801_PlaylistManager extends IntentService {
	/**
	 * These fields are written on the main thread in onStartCommand and onDestroy and read on the
	 * worker thread in onHandleIntent, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile boolean cancelled;

	public Audio40801_PlaylistManager() {
		super("Audio40801_PlaylistManager");
	}

	/**
	 * Static, so it is shared across the whole process rather than held per service instance; a
	 * playlist loaded or expanded here stays readable after the service stops.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the parsed playlist only when loading succeeded and the file is fresh, and null
	 * otherwise. Status is set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged when the
	 * loader itself reports cancellation or failure.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so age is measured against the moment loading
				// began.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					return null;
				}
				// Check if the playlist file is too old
				final long age = now - playlistFile.timestamp;
				// A max age of zero or less turns the check off, and a negative age (a timestamp
				// in the future) also counts as stale. Example: with the default 86,400,000 ms, a
				// file written 25 h ago gives an age of 90,000,000, which is greater than the
				// limit, so the status becomes STALE.
				if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				final Playlist playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a
	 * null or empty filename, or an IOException all end in ERROR_SAVING plus an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent result = new Intent();
					result.setAction("com.telvoto.malayalamradionews.Audio40801.PlaylistManager.broadcast.PLAYLIST_SAVED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(result);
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
	 * Reads the persisted status, so it reflects the last job recorded by any instance of the
	 * service, even one that has already stopped; EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Updates the in-memory field that broadcastError reads, then commits synchronously, so
	 * getStatus callers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = getSharedPreferences("com.telvoto.malayalamradionews.Audio40801.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = cw.getSharedPreferences("com.telvoto.malayalamradionews.Audio40801.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			final String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Error broadcasts carry the current status name so receivers can tell which failure happened;
	 * the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent result = new Intent();
		result.setAction("com.telvoto.malayalamradionews.Audio40801.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null) {
			result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		sendBroadcast(result);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * IntentService queues intents and runs them one at a time on its worker thread, so a queued
	 * CANCEL would only reach onHandleIntent after the current job had finished. Handling it here
	 * on the main thread interrupts the job in progress, which then sees the flags and reports
	 * CANCELLED_LOADING or CANCELLED_EXPANDING.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.telvoto.malayalamradionews.Audio40801.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while pending or running loads and expansions are
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist p;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.telvoto.malayalamradionews.Audio40801.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
				// The default max age is 86,400,000 ms, which is one day.
				final long max_age_millisecs = intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, max_age_millisecs);
					// Cancellation is checked before the result, so a playlist read just before
					// CANCEL arrived is discarded rather than published.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent result = new Intent();
							result.setAction("com.telvoto.malayalamradionews.Audio40801.PlaylistManager.broadcast.PLAYLIST_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(result);
						}
					} else {
						// Reaching here means there was no cancellation and no playlist. The
						// STATUS extra tells receivers whether the file was STALE, NOT_FOUND or
						// ERROR_LOADING, or whether status is still LOADING because the loader
						// reported failure.
						Intent result = new Intent();
						result.setAction("com.telvoto.malayalamradionews.Audio40801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
						result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(result);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.telvoto.malayalamradionews.Audio40801.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				String playlist_id = null;
				if (playlist != null) {
					playlist_id = playlist.id;
					// The resource ids default to 0. Resources.getStringArray throws
					// Resources.NotFoundException for an id that doesn't exist, so callers must
					// supply all four.
					final int files_res_id = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_res_id = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
					// A null filename still passes the empty-string test, so save can be true;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						p = null;
						return;
					} else if (playlist != null) {
						final Resources r = getResources();
						if (r != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] track_files = r.getStringArray(files_res_id);
								final String[] track_titles = r.getStringArray(titles_res_id);
								final String[] track_descriptions = r.getStringArray(descriptions_res_id);
								final String[] track_types = r.getStringArray(track_types_res_id);
								// The expander is constructed with only the id and title, so the
								// remaining playlist fields are copied onto it before expand and
								// build produce the new playlist.
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.link = playlist.link;
								playlistExpander.category = playlist.category;
								p = playlistExpander.expand(track_files, track_titles, track_descriptions, track_types).build();
							} else {
								p = null;
							}
						} else {
							p = null;
						}
					} else {
						p = null;
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent result = new Intent();
							result.setAction("com.telvoto.malayalamradionews.Audio40801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist and is announced
							// before any save, so receivers get PLAYLIST_EXPANDED even if the save
							// that follows fails.
							currentPlaylist = p;
							result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(result);
						}
						if (save) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.telvoto.malayalamradionews.Audio40801.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if nothing has been loaded or expanded yet
				// it is null, and the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME"));
			} else if ("com.telvoto.malayalamradionews.Audio40801.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
}
