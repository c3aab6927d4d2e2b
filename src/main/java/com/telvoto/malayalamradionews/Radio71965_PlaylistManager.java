/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a saved
 * playlist from a file if it is not too old, EXPAND builds a full playlist from the current one
 * plus string-array resources, and SAVE writes the current playlist to a file. The loaded or
 * expanded playlist sits in a static field that later intents read, so EXPAND and SAVE need an
 * earlier LOAD or setCurrentPlaylist. Each step records its status in SharedPreferences, where the
 * static query methods read it from other components, and reports its outcome by broadcast. CANCEL
 * is caught in onStartCommand, off the worker thread, so it can stop work already running.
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

public class Radio71965_PlaylistManager extends IntentService {
	
	/**
	 * Mirror of the persisted status; broadcastError and the not-loaded broadcast read it, so it
	 * must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it outlives each intent and each service instance; LOAD and EXPAND replace it on
	 * success and SAVE writes it out.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
	 * running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set by a CANCEL intent and never reset here, so once set every later LOAD or EXPAND handled
	 * by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Radio71965_PlaylistManager() {
		super("Radio71965_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the file is
	 * fresh enough; otherwise it returns null, with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left unchanged on a cancel or failure that threw nothing.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();		
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started, not
				// from when reading ended.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAge = currentTime - playlistLoader.timestamp;
					// A maxAgeMillis of zero or less turns the age check off, and a negative age
					// (timestamp later than the start) counts as stale. With the default of
					// 86400000 ms, a file stamped 7200000 ms earlier is FRESH and one stamped
					// 90000000 ms earlier is STALE.
					if ((maxAgeMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis))) {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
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
	 * Lets any component poll progress without binding to the service; returns UNKNOWN when
	 * nothing was stored yet, and valueOf throws IllegalArgumentException if the stored text names
	 * no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.telvoto.malayalamradionews.Radio71965.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name is reported as ERROR_SAVING without touching
	 * any file; otherwise the status moves from SAVING to SAVED, or to ERROR_SAVING when writing
	 * throws.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
						
				// Broadcast an intent to notify that the playlist has been saved.
				Intent localIntent = new Intent();
				localIntent.setAction("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.broadcast.PLAYLIST_SAVED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(localIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	/**
	 * Commits synchronously, so a readStatus call made after this returns already sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.telvoto.malayalamradionews.Radio71965.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status plus whichever of file name and playlist id are non-null, so
	 * callers set the error status first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			localIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			localIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(localIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is flagged cancelled only when the service is not saving, so destroying the
		// service does not mark an ongoing save as cancelled; a pending or running expander is
		// cancelled either way.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the extra is absent.
				long maxAge = intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation takes precedence over a result, so a playlist loaded just
					// before a cancel is dropped and currentPlaylist keeps its old value.
					if (cancelled
							|| ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						// Broadcast an intent to notify that a playlist has been loaded.
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(localIntent);
						}
					}
					else {
						// Broadcast an intent to notify that no playlist fresh enough could be loaded.
						Intent localIntent = new Intent();
						// The status extra tells why, for example STALE, NOT_FOUND or
						// ERROR_LOADING as set by loadPlaylist.
						localIntent.setAction("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(localIntent);
					}
				}
			}
			else if ("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist the
				// request fails at once with ERROR_EXPANDING.
				final Playlist partialPlaylist = currentPlaylist;
				if (partialPlaylist != null) {
					final String playlistId = partialPlaylist.id;
					// Each id names a string-array resource; the four arrays go to the expander
					// together, and each id is 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
					// Any name other than the empty string passes, null included, in which case
					// savePlaylist reports ERROR_SAVING after a successful expansion.
					boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylist.id);
						playlist = null;
						return;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander keeps the partial playlist's id, title, description,
							// image, author and category, so only the tracks come from the
							// resources.
							playlistExpander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = partialPlaylist.description;
								expander.image = partialPlaylist.image;
								expander.author = partialPlaylist.author;
								expander.category = partialPlaylist.category;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					// A cancel that reached the expander during expand takes precedence over its
					// result.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast an intent to notify that the playlist has been expanded.
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(localIntent);
						}
						// Saving runs only after EXPANDED is recorded and broadcast, so listeners
						// learn of the new playlist even if the save then fails.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, which lets CANCEL reach a
		// loader or expander busy in onHandleIntent; the intent still goes to super and is later
		// ignored by onHandleIntent.
		if ((intent != null) && ("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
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

}
