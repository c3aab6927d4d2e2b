/*
 * An intent service that loads, expands and saves the current playlist, handling one request at a
 * time on its worker thread. LOAD reads a file and checks its age. EXPAND rebuilds the current
 * playlist from four string-array resources named in the intent and can then save it. SAVE writes
 * the current playlist, and CANCEL stops the service. The playlist lives in a static field, and
 * every status change is also written to private shared preferences so the static helpers can read
 * it from any context. Results go out as broadcasts carrying the filename or playlist id.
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

@SuppressWarnings("NonAtomicOperationOnVolatileField")
public class Radio71962_PlaylistManager extends IntentService {
	
	/* Private Static Properties */
	private static Playlist currentPlaylist;
	

	/* Static Methods */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Returns the status last written by setStatus, or UNKNOWN when none is stored. A stored name
	 * that is not a PlaylistStatus constant would make valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(
        		"com.telvoto.malayalamradionews.Radio71962.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
			String name = "STATUS";
			if (preferences.contains(name)) {
				status = PlaylistStatus.valueOf(preferences.getString(name, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;

		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}

		return expanding;
	}
	
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean loading = false;

		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so callers see an expansion
		// as both.
		if ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING)) {
			loading = true;
		}
		
		return loading;
	}


    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean saving = false;

        PlaylistStatus status = getStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING)) {
            saving = true;
        }

        return saving;
    }


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/* Private Properties */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * In-memory copy of the last status. setStatus keeps it in step with the stored value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	/* Private Methods */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes with every error so receivers can tell which step failed, and a
		// null filename or id is left out of the intent.
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}


	/**
	 * Returns the playlist only when the load finished, was not cancelled and the data is fresh.
	 * Every other outcome returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or with the
	 * caller's status when the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Reference time for the age check:
				long stopTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// See if the loaded playlist is out-of-date:
					boolean isStale = false;
					// A maxAgeMillis of zero or less turns the age check off, and a negative age
					// (a timestamp after the reference time) counts as stale. With the default
					// 86400000, a file stamped 25 hours earlier has age 90000000 and is STALE.
					long ageMillis = stopTime - playlistLoader.timestamp;
					if (maxAgeMillis > 0) {
						isStale = ((ageMillis < 0) || (ageMillis > maxAgeMillis));
					}
					if (isStale) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);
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
		
		return playlist;
	}


	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					// Returning here keeps the success path away from the error status below, and
					// an IOException falls through to it.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	private void setStatus(PlaylistStatus status) {
		this.status = status;

        SharedPreferences prefs = getSharedPreferences(
        		"com.telvoto.malayalamradionews.Radio71962.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
	            e.putString("STATUS", status.name());
	            // commit writes synchronously, so getStatus sees the new status as soon as this
	            // returns.
	            e.commit();
	        }
		}
	}
	
	
	/* Public Constructors */
	public Radio71962_PlaylistManager() {
		super("Radio71962_PlaylistManager");
	}


	/* Public Methods */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {
		// During a save, playlistLoader is the one savePlaylist created, so it is not marked
		// cancelled. A running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			String action = i.getAction();
			if ("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = i.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
				// When MAX_AGE_MILLISECS is absent, the maximum age defaults to one day in
				// milliseconds.
				long maxAgeMillis = i.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading, so a cancel that arrives mid-load
					// wins over a loaded playlist and nothing is published.
					if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intent = new Intent();
							intent.setAction("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// can read it through getCurrentPlaylist.
							Radio71962_PlaylistManager.setCurrentPlaylist(playlist);
							intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intent);
						}
					} else {
						// i.e. playlist == null
						Intent intent = new Intent();
						intent.setAction("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
						intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent);
					}
				}
			} else if ("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever playlist an earlier LOAD or EXPAND left in the static
				// field. With none, it fails with ERROR_EXPANDING and no id.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// All four ids must name string arrays. A missing extra gives 0, and
					// getStringArray then throws Resources.NotFoundException.
					int filesResId = i.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = i.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = i.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = i.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = i.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A save is requested only for a non-empty filename. A null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = i.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								// Playlist details the expander's constructor does not take are
								// copied from the current playlist before expanding.
								playlistExpander.lastModified = playlist.lastModified;
								playlistExpander.source = playlist.source;
								playlistExpander.description = playlist.description;
								playlistExpander.url = playlist.url;
								expanded = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// An expander cancelled during expansion by onStartCommand or onDestroy
					// reports CANCELLED_EXPANDING even if a result was built.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent intent = new Intent();
							intent.setAction("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// and any save comes after it, so the status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							Radio71962_PlaylistManager.setCurrentPlaylist(expanded);
							intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(intent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and then the final status.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						i.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME"));
			} else if ("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.action.CANCEL".equals(action)){
			}
		}
	}


	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent runs requests one at a
		// time and would only reach it after the current one ends.
		if ((i != null) && "com.telvoto.malayalamradionews.Radio71962.PlaylistManager.action.CANCEL".equals(i.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed to super and queued, but onHandleIntent does nothing
		// with it.
		return super.onStartCommand(i, flags, startId);
	}
}
