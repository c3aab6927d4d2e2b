/*
 * Runs playlist jobs in the background as an IntentService: LOAD, EXPAND and SAVE intents are
 * handled one at a time on the worker thread, while CANCEL is acted on at once in onStartCommand
 * on the main thread. Each step records a PlaylistStatus both in the status field and in
 * SharedPreferences under "STATUS", so the static helpers such as isLoading can report progress
 * from any context. Outcomes go out as broadcasts carrying filename, status or playlist id extras.
 * A loaded or expanded playlist is published through the static currentPlaylist, which EXPAND and
 * SAVE read, so they act on nothing until a LOAD succeeds or setCurrentPlaylist is called.
 */
package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio294077_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Copy of the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;

	public Audio294077_PlaylistManager() {
		super("Audio294077_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when loading is cancelled, fails, finds a stale or missing file, or hits an
	 * IOException; the status written tells these cases apart. The clock is read before load, so
	 * age runs from the start of the load. Example: with the one-day default of 86,400,000 ms and
	 * a timestamp two days old, age is 172,800,000, which is over the limit, so the result is
	 * STALE and null. A maxAgeMillisecs of zero or less skips the check, and a timestamp later
	 * than now gives a negative age, which also counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (null != loader) {
			try {
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled or failed loader returns null without a status change, leaving the
				// LOADING status set by the caller.
				if (!loader.isCancelled() && !loader.hasFailed()) {
				
					long age = now - loader.timestamp;
					
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, of which it is a subclass; otherwise a missing file
				// would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. Values are written only by setStatus as enum
	 * names, so valueOf gets them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.telvoto.malayalamradionews.Audio294077.PlaylistManager", MODE_PRIVATE);

		if (null != prefs && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * broadcastError starts as true and is cleared only after loader.save returns. A null
	 * playlist, a null or empty filename, or an IOException therefore ends in ERROR_SAVING and an
	 * ERROR broadcast, whose filename extra is left out when filename is null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean broadcastError = true;
		
		if (null != playlist &&
				null != filename && !"".equals(filename)) {
							
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
		
			if (null != loader) {
				try {
					loader.save(this, filename);
					
					// SAVED is stored before the PLAYLIST_SAVED broadcast, so a receiver that
					// calls readStatus sees the finished state.
					setStatus(PlaylistStatus.SAVED);
					
					broadcastError = false;
					
					Intent broadcast = new Intent();
					
					broadcast.setAction("com.telvoto.malayalamradionews.Audio294077.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
					
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (broadcastError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so once this returns, any readStatus call gets the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.telvoto.malayalamradionews.Audio294077.PlaylistManager", MODE_PRIVATE);

		if (null != prefs) {
			SharedPreferences.Editor edit = prefs.edit();
			
			if (null != edit) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra takes the current status field, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistName) {
		Intent broadcast = new Intent();
		
		broadcast.setAction("com.telvoto.malayalamradionews.Audio294077.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());

		if (null != filename) {
			broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
		}

		if (null != playlistName) {
			broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistName);
		}

		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts here too, because an EXPAND intent can finish by calling savePlaylist.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled; any other pending or running load is.
		if (PlaylistStatus.SAVING != status && null != loader && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
		
			if ("com.telvoto.malayalamradionews.Audio294077.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
				// 24 * 60 * 60 * 1000 = 86,400,000 fits in an int before being widened to long.
				final long maxAgeMillisecs = intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000)); // Default is 1 day.
			
				if (null != filename && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
					// Checked before the result, so any earlier CANCEL in this instance makes this
					// report CANCELLED_LOADING. An expander already cancelled by an earlier EXPAND
					// does the same.
					if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					} else if (null != playlist) {
						if (null != playlist) {
							Intent broadcast = new Intent();

							broadcast.setAction("com.telvoto.malayalamradionews.Audio294077.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							Audio294077_PlaylistManager.setCurrentPlaylist(playlist);

							broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcast);
						}
					} else {
						// The STATUS extra tells receivers why nothing was loaded: NOT_FOUND,
						// STALE or ERROR_LOADING, or LOADING when the loader failed or was
						// cancelled without throwing.
						Intent broadcast = new Intent();

						broadcast.setAction("com.telvoto.malayalamradionews.Audio294077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(broadcast);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			} else if ("com.telvoto.malayalamradionews.Audio294077.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = currentPlaylist;
				
				if (null != playlist) {
					Playlist expandedPlaylist = null;
					
					final String playlistName = playlist.id;
				
					// Resource ids default to 0 when the extra is missing.
					final int filesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so the boolean extra alone decides;
					// savePlaylist then turns a null filename into ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Checked before any resources are read, so a CANCEL already received skips
					// the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist.id);
						return;
					} else if (null != playlist) {
						final Resources resources = getResources();
						
						if (null != resources) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (null != expander) {
								// getStringArray throws Resources.NotFoundException for id 0 or an
								// id that names no string array; nothing here catches it.
								final String[] playlistFiles = resources.getStringArray(filesResId);
								final String[] playlistTrackTitles = resources.getStringArray(titlesResId);
								final String[] playlistTrackDescriptions = resources.getStringArray(descriptionsResId);
								final String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
				
								// Copied so the expanded playlist keeps the metadata of the
								// current one.
								expander.description = playlist.description;
								expander.copyright = playlist.copyright;
								expander.author = playlist.author;
								expander.artworkUrl = playlist.artworkUrl;
								
								expandedPlaylist = expander.expand(playlistFiles, playlistTrackTitles, playlistTrackDescriptions, playlistTrackTypes).build();
							}
						}
					}

					// Cancellation wins over a built result, so a cancelled expansion reports
					// CANCELLED_EXPANDING and does not replace currentPlaylist.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistName);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (null != expandedPlaylist) {
								Intent broadcast = new Intent();
								
								broadcast.setAction("com.telvoto.malayalamradionews.Audio294077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								Audio294077_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
								
								broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								
								sendBroadcast(broadcast);
						}
						
						// Runs after PLAYLIST_EXPANDED is sent, so that broadcast comes before
						// PLAYLIST_SAVED or ERROR; the status moves on from EXPANDED to SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistName);
					}
				} else {
					// No current playlist: the ERROR broadcast carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if ("com.telvoto.malayalamradionews.Audio294077.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				
				final String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			} else if ("com.telvoto.malayalamradionews.Audio294077.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy. The intent is still passed to super, which queues it; onHandleIntent
	 * later ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			
			if ("com.telvoto.malayalamradionews.Audio294077.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (null != expander) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
