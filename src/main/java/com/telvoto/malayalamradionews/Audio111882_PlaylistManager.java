/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result through broadcasts carrying the filename or playlist id. Every step
 * records its status both in a field and in SharedPreferences, so other components can query
 * progress through the static getters. The static currentPlaylist is the shared hand-off: LOAD and
 * EXPAND replace it, EXPAND builds on it, and SAVE writes it out. A CANCEL intent is acted on in
 * onStartCommand, which cancels the active loader or expander while an earlier intent may still be
 * running.
 */
package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio111882_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each service instance; LOAD and EXPAND set it before broadcasting, so
	 * receivers can read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true in this class, by a CANCEL intent.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Creates an IntentService. The name given to the base constructor names the worker thread.
	 */
	public Audio111882_PlaylistManager() {
		super("Audio111882_PlaylistManager");
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the committed status, or UNKNOWN when no entry exists; valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.telvoto.malayalamradionews.Audio111882.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed. If the loader was cancelled or failed without an exception, the status stays as
	 * the caller set it (LOADING).
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
		Playlist result = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// counted in the age.
				final long now = System.currentTimeMillis();
				fileLoader.load(this, playlistFile);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) { // not cancelled nor failed
					final long age = now - fileLoader.timestamp;
					// A max age of zero or less turns the age check off. Example: with 86400000 ms
					// (one day), a timestamp 25 hours old gives age 90000000, which is STALE. A
					// timestamp in the future gives a negative age, which is also STALE.
					if (maxAgeMillisecs > 0) {
						if (!(age >= 0 && age <= maxAgeMillisecs)) {
							this.setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					result = fileLoader.toPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null or empty filename or a null playlist gives ERROR_SAVING plus an error broadcast. A
	 * successful save gives SAVED plus a PLAYLIST_SAVED broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFile, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		fileLoader = new Playlist.PlaylistLoader(playlist);
		if (fileLoader != null) {
			try {
				fileLoader.save(this, playlistFile);
				this.setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction("com.telvoto.malayalamradionews.Audio111882.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", playlistFile);
				this.sendBroadcast(playlistSavedIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(playlistFile, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.telvoto.malayalamradionews.Audio111882.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status as an extra, so callers must set the error status before calling
	 * this.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.telvoto.malayalamradionews.Audio111882.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", this.status.name());
		if (playlistFile != null) {
			errorIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", playlistFile);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a reference to
	 * the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled during SAVING, so an ongoing save can finish writing.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started
	 * the service. When this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.telvoto.malayalamradionews.Audio111882.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the max age defaults to 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (playlistFile == null || "".equals(playlistFile)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFile, null);
					return;
				}
				Playlist playlist = this.loadPlaylist(playlistFile, maxAgeMillisecs);
				// Cancellation is checked before the result, so a cancelled request reports
				// CANCELLED_LOADING even if a playlist was loaded.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(playlistFile, null);
					return;
				}
				else if (playlist == null) {
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.telvoto.malayalamradionews.Audio111882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
					errorIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", playlistFile);
					this.sendBroadcast(errorIntent);
				}
				else {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.telvoto.malayalamradionews.Audio111882.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is assigned before the broadcast, so receivers that
						// react to PLAYLIST_LOADED see the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", playlistFile);
						this.sendBroadcast(loadedIntent);
					}
				}
			}
			else if ("com.telvoto.malayalamradionews.Audio111882.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = currentPlaylist;
				String currentId = null;
				if (current != null) {
					currentId = current.id;
					// Each id defaults to 0, so the intent must carry valid string-array resource
					// ids; getStringArray throws Resources.NotFoundException for an unknown id.
					final int itemsResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFile = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = !"".equals(playlistFile) ? intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					Playlist playlist = null;
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current.id);
						return;
					}
					else if (current != null) {
						Resources res = this.getResources();
						if (res != null) {
							// Stored in the field so that CANCEL or onDestroy can cancel an
							// expansion that is already running.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								String[] files = res.getStringArray(itemsResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.description = current.description;
								currentExpander.link = current.link;
								currentExpander.author = current.author;
								currentExpander.language = current.language;
								playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// As with loading, cancellation takes priority over a null or built result.
					if (expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentId);
					}
					else if (playlist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, currentId);
					}
					else {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.telvoto.malayalamradionews.Audio111882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, and the optional
							// save then writes this new playlist.
							currentPlaylist = playlist;
							expandedIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status goes on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) this.savePlaylist(playlist, playlistFile);
					}
				}
				else {
					// With no current playlist there is nothing to expand, and the error carries a
					// null playlist id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, currentId);
				}
			}
			else if ("com.telvoto.malayalamradionews.Audio111882.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current at this point; if none is set, savePlaylist
				// reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String playlistFile = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, playlistFile);
			}
			else if ("com.telvoto.malayalamradionews.Audio111882.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect at once instead of waiting behind the running intent. The flag is checked by LOAD
        // after loading and by EXPAND before it starts. The CANCEL intent itself is still queued
        // and then ignored in onHandleIntent.
        if (intent != null && "com.telvoto.malayalamradionews.Audio111882.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        if (expander != null) expander.cancel();
			this.stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
