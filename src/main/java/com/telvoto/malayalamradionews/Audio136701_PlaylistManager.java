/*
 * Runs playlist jobs on the service's worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks how old it is, EXPAND rebuilds the current playlist from four
 * string-array resources, and SAVE writes the current playlist to a file. A successful result is
 * stored in the static current playlist before a broadcast announces it, while failures send an
 * ERROR broadcast carrying the status name. Every status change is committed to private shared
 * preferences under "STATUS", so other components can query it through the static helpers without
 * a service instance. A CANCEL intent is intercepted in onStartCommand on the main thread, where
 * it flags the loader and expander as cancelled.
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

public class Audio136701_PlaylistManager extends IntentService {

	//===============================================================================================
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last value written by setStatus; broadcastError reads it for the STATUS extra
	 * and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and not cleared in this class, so later LOAD and EXPAND requests on
	 * the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives a service instance; EXPAND and SAVE act on it, and with it
	 * still null they end in ERROR_EXPANDING or ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return Audio136701_PlaylistManager.currentPlaylist; } // getter
	static void setCurrentPlaylist(Playlist p) { Audio136701_PlaylistManager.currentPlaylist = p; } // setter

	//===============================================================================================
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Values are stored by setStatus as enum names, so valueOf maps them back; a missing key
		// leaves UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.telvoto.malayalamradionews.Audio136701.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	//===============================================================================================

	private void setStatus(PlaylistStatus status) {
		// The field is set before the preference so a broadcast sent right after uses the same
		// value; commit writes synchronously, so getStatus called by a broadcast receiver already
		// sees the new status.
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences("com.telvoto.malayalamradionews.Audio136701.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	//===============================================================================================

	@Override
	public void onCreate() {
		super.onCreate();
	}

	//===============================================================================================

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored without any status change.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first; loadPlaylist then moves it to FRESH, STALE, NOT_FOUND
				// or ERROR_LOADING, or leaves LOADING if the loader was cancelled or failed.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxage = intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				Playlist p = null;
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxage);
					// Cancellation is tested after the read, so a CANCEL arriving mid-load
					// discards any result; the flag, the loader, or an expander left from an
					// earlier EXPAND on this instance all count.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							if (p != null) {
								final Intent result = new Intent();
								result.setAction("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.broadcast.PLAYLIST_LOADED");
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist get the new playlist.
								Audio136701_PlaylistManager.currentPlaylist = p;
								result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(result);
							}
						} else {
							// Reached when the file was stale, missing, unreadable, or the loader
							// failed; the STATUS extra carries which one.
							final Intent result = new Intent();
							result.setAction("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
							result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(result);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist origPlaylist = Audio136701_PlaylistManager.currentPlaylist;
				if (origPlaylist != null) {
					final String playlistId = origPlaylist.id;
					// Absent extras default to ID_NULL; getStringArray throws
					// Resources.NotFoundException for an id that is not a string array, and
					// nothing here catches it, so callers must pass all four.
					final int filesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", Resources.ID_NULL);
					final int titlesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", Resources.ID_NULL);
					final int descriptionsResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", Resources.ID_NULL);
					final int trackTypesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", Resources.ID_NULL);
					final String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null filename with the flag set still enables
					// saving; savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist p = null;
					// An already-set cancel flag stops the expand before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The copied lastUpdated, version, format and owner carry the original
							// metadata into the expanded playlist.
							playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.source);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.lastUpdated = origPlaylist.lastUpdated;
								playlistExpander.version = origPlaylist.version;
								playlistExpander.format = origPlaylist.format;
								playlistExpander.owner = origPlaylist.owner;
								p = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander's own cancel flag is checked before p, so a cancel during
					// expansion discards even a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						// When saving follows, savePlaylist overwrites EXPANDED with SAVING and
						// then SAVED or ERROR_SAVING, and sends its own broadcast after
						// PLAYLIST_EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							final Intent result = new Intent();
							result.setAction("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							Audio136701_PlaylistManager.currentPlaylist = p;
							result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(result);
						}
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist does the validation, so a null current playlist or an empty
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio136701_PlaylistManager.currentPlaylist, filename);

			} else if ("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	//===============================================================================================

	private Playlist loadPlaylist(String filename, long maxage) {
		// Returns a playlist only when the file was read and is fresh; otherwise returns null with
		// the reason left in status.
		Playlist p = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before reading so the time spent loading is not counted in the file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Nothing is read if the loader was cancelled during open or has failed.
				// The status then stays LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = (now - playlistLoader.timestamp);
					// A maxage of zero or less turns the age check off. With maxage 86400000 and a
					// file stamped two days ago, age is 172800000, which exceeds maxage, so the
					// result is STALE and p stays null; a timestamp in the future gives a negative
					// age and is also STALE.
					if (maxage > 0 && (age < 0 || age > maxage)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) { // The file does not exist...
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) { // Error reading the file...
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	//===============================================================================================

	private void savePlaylist(Playlist p, String filename) {
		// Requires a playlist and a non-empty filename; failing either falls through to
		// ERROR_SAVING below.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader here lets onDestroy see SAVING and leave this write running.
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent result = new Intent();
				result.setAction("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.broadcast.PLAYLIST_SAVED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(result);
				// The early return keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				// Unable to write to the file...
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//===============================================================================================

	private void broadcastError(String filename, String playlistId) {
		// The STATUS extra comes from the field, so callers set the failure status before calling;
		// filename and playlist id are added only when non-null.
		final Intent result = new Intent();
		result.setAction("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			result.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(result);
	}

	//===============================================================================================

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL can reach
		// a job already running on the worker thread; the intent is still passed to super, where
		// onHandleIntent finds nothing to do for it.
		if (intent != null && "com.telvoto.malayalamradionews.Audio136701.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	//===============================================================================================

	@Override
	public void onDestroy() {
		// A loader is left alone while SAVING so a file write in progress is not cancelled;
		// otherwise a pending or running loader or expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	//===============================================================================================

	public Audio136701_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio136701_PlaylistManager");
	}

}
