/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * rebuilds the current playlist from four string-array resources and can then save it, and SAVE
 * writes the current playlist to a file. Each result goes into a static current-playlist slot that
 * other code reads, and progress is reported both as broadcasts and as a status name written to
 * SharedPreferences. CANCEL is acted on in onStartCommand, on the main thread, so it can reach a
 * loader or expander that onHandleIntent is still running. Static helpers read the stored status
 * back so other components can query it.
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

public class Audio111880_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read this on the main thread while
	 * onHandleIntent replaces it on the worker thread; it holds the loader from the latest load or
	 * save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Set by CANCEL and never cleared in this class, so every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value setStatus last persisted; broadcasts carry its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives this service instance and is shared with the static accessors at the
	 * end of the class.
	 */
	private static Playlist currentPlaylist;
	
	public Audio111880_PlaylistManager() {
		super("Audio111880_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the write is not cut short; otherwise a
		// running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isRunning() || playlistFile.isPending())
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so this reaches a task that
			// onHandleIntent is already running; the CANCEL intent is still queued by super and is
			// ignored there.
			if ("com.telvoto.malayalamradionews.Audio111880.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		
		if (intent != null) {
			
			String action = intent.getAction();
			
			if ("com.telvoto.malayalamradionews.Audio111880.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours.
				final long maxAgeMillis = intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				
					// Cancellation is checked after loadPlaylist returns and may come from the
					// flag, the loader or the expander.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent i = new Intent();
								i.setAction("com.telvoto.malayalamradionews.Audio111880.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast goes out, so
								// receivers can read it through getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(i);
							}
						} else {
							// A null playlist leaves the status as NOT_FOUND, STALE or
							// ERROR_LOADING, or as LOADING if the loader failed without throwing;
							// receivers get that status name.
							final Intent i = new Intent();
							i.setAction("com.telvoto.malayalamradionews.Audio111880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if ("com.telvoto.malayalamradionews.Audio111880.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever the last LOAD or EXPAND stored.
				playlist = getCurrentPlaylist();
				
				String playlistId = null;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean saveAfterExpanding;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					playlistId = playlist.id;
					// Each of the four ids must name a string-array resource, since all four are
					// read below.
					filesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					playlist = null;
					return;
					
				} else {

					if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander goes into a field before expand runs, so CANCEL or
							// onDestroy can cancel it midway; metadata the constructor does not
							// take is copied over separately.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);	
								expander.playlistName = playlist.playlistName;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.language = playlist.language;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
				}
					
				// A cancelled expander takes precedence even when build returned a playlist, so
				// nothing is stored or broadcast.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction("com.telvoto.malayalamradionews.Audio111880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(i);
						}
						// Saving runs after the expanded broadcast, moving the status on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				
			} else if ("com.telvoto.malayalamradionews.Audio111880.PlaylistManager.action.SAVE".equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
				
			} else if ("com.telvoto.malayalamradionews.Audio111880.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads a playlist from a locally saved file, unless the file is older
	 * than maxAgeMillis (no age limit when maxAgeMillis <= 0).
	 * 
	 * @param filename
	 * @param maxAgeMillis
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		
		Playlist playlist = null;
		
		// Stored in the field so CANCEL and onDestroy can reach it during load.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null)
			return null;

		try {
			
			// The time is taken before loading, so time spent reading the file does not add to the
			// age.
			final long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long age = now - playlistFile.timestamp;
					// Example: a file written 10 hours ago gives age 36,000,000 ms, within the
					// default 86,400,000, so FRESH; a timestamp in the future gives a negative age
					// and STALE unless maxAgeMillis is zero or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistFile.toPlaylist(this);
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
		
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preferences name and the STATUS key must match those used in setStatus.
		final SharedPreferences prefs = context.getSharedPreferences("com.telvoto.malayalamradionews.Audio111880.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Returns true for LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Returns true for SAVING or EXPANDING.
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

		// A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a loader built from the playlist; onDestroy does not cancel
			// it while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent i = new Intent();
					i.setAction("com.telvoto.malayalamradionews.Audio111880.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			} else {
				return;
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so a getStatus call from another component sees the new
		// value as soon as this returns.
		final SharedPreferences prefs = getSharedPreferences("com.telvoto.malayalamradionews.Audio111880.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
		    }
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction("com.telvoto.malayalamradionews.Audio111880.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which step failed; filename and playlist id are
		// added only when non-null.
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
