/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast carrying filename, playlist id or status extras. A
 * CANCEL request is handled earlier, on the main thread in onStartCommand, by setting a volatile
 * flag and cancelling the live loader or expander. Every status change is committed to
 * SharedPreferences, so the static query helpers can read progress from any component. Successful
 * loads and expansions are published in the static currentPlaylist, which EXPAND and SAVE then
 * read, so EXPAND fails unless a playlist was loaded or set first.
 */
package com.telvoto.malayalamradionews;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads, expands and saves the current playlist in the background and broadcasts the results. */
public class Audio40808_PlaylistManager extends IntentService
{
	/**
	 * Replaced by each load and each save, and read from the main thread by onDestroy and
	 * onStartCommand to cancel it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Static, so it outlives a single service instance; it is written only after a successful load
	 * or expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent and never reset here, so every later LOAD or EXPAND on this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelRequested;

	/**
	 * In-memory copy of the persisted status, used for the STATUS extra of error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio40808_PlaylistManager()
	{
		super("Audio40808_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise it returns null and the
	 * status tells why. Example: maxage 86400000 and a timestamp two days old gives age 172800000
	 * > maxage, so STALE; a timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist =  null;
		loader = new Playlist.PlaylistLoader();

		if (loader==null) return playlist;

		try {

			// Taken before loading, so the time spent reading the file does not count toward the
			// age.
			long now = System.currentTimeMillis();

			loader.load(Audio40808_PlaylistManager.this, filename);

			// A cancelled or failed load returns null without changing the status, leaving
			// whatever the caller set, e.g. LOADING.
			if (loader.isCancelled() || loader.hasFailed()) return playlist;

			long age = now - loader.timestamp; 

			// A non-positive max age means the stored playlist never goes stale
			if (maxage>0 && (age < 0 || age > maxage)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException x) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException x) {
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);	
		}

		return playlist;		
	}

	/**
	 * Reads the status persisted by setStatus, returning UNKNOWN when none was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.telvoto.malayalamradionews.Audio40808.PlaylistManager", MODE_PRIVATE);

		if (prefs!=null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Null or empty input reports ERROR_SAVING with an error broadcast; otherwise the playlist is
	 * wrapped in a loader, written, marked SAVED and announced with PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)	{

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {

			setStatus(PlaylistStatus.SAVING);

			// Stored in the field while the status is SAVING, which makes onDestroy leave this
			// loader running instead of cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader==null) return;

			try {

				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();

				intent.setAction("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);		    
				intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);		    	

				sendBroadcast(intent);

			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {

		status = value;

		SharedPreferences prefs = getSharedPreferences("com.telvoto.malayalamradionews.Audio40808.PlaylistManager", MODE_PRIVATE);

		if (prefs==null) return;

		SharedPreferences.Editor e = prefs.edit();

		if (e==null) return;

		e.putString("STATUS", value.name());
		e.commit();
	}

	/**
	 * The current status goes into the broadcast so receivers can tell which step failed; filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {

		Intent intent = new Intent();

		intent.setAction("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);		    

		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
		}

		if (id != null) {
			intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", id);
		}

		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader is left alone while saving; any running or pending expansion is cancelled.
	 */
	@Override
	public void onDestroy() {

		if (status != PlaylistStatus.SAVING && loader!= null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called for one queued intent at a time, so LOAD, EXPAND and SAVE never overlap within one
	 * service instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent==null) return;

		final String action = intent.getAction();

		if ("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.action.LOAD".equals(action)) {

			// Set before validation, so isLoadingOrExpanding is true for the whole request.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");

			// Defaults to 86400000 ms, one day, when the sender gives no max age.
			long maxAge = intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// Checked after loading so a CANCEL that arrived during the load wins over any result.
			if (cancelRequested  
					|| loader != null && loader.isCancelled() 
					|| expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;	
			}

			if (playlist != null) {
				if (playlist != null)
				{
					Intent reply = new Intent();

					reply.setAction("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.broadcast.PLAYLIST_LOADED");
					reply.addCategory(Intent.CATEGORY_DEFAULT);

					// Published before the broadcast so receivers can fetch it at once with
					// getCurrentPlaylist.
					setCurrentPlaylist(playlist);

					reply.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(reply);
				}
			} else {
				Intent reply = new Intent();

				// The STATUS extra is STALE, NOT_FOUND, ERROR_LOADING or, after a failed load,
				// still LOADING.
				reply.setAction("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				reply.addCategory(Intent.CATEGORY_DEFAULT);

				reply.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
				reply.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(reply);
			}


		} else if ("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;

			Playlist source = getCurrentPlaylist();

			String id = null;
			if (source==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			}
			else {
				id = source.id;
			}

			// The four ids name string-array resources that are read and passed together to
			// expand.
			final int filesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			final String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
			// Saving needs the flag plus a filename other than the empty string; a null filename
			// passes here and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterMerge = !"".equals(filename) && intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {

				Resources res = this.getResources();

				if (res!=null) {
					// The new expander starts from the source id and title and copies its
					// annotation, creator and image.
					expander = new Playlist.PlaylistExpander(source.id, source.title);

					if (expander!=null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);

						expander.title = source.title;
						expander.annotation = source.annotation;
						expander.creator = source.creator;
						expander.image = source.image;

						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancelled expansion is reported as cancelled even if it produced a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			} else if (playlist != null) {

				setStatus(PlaylistStatus.EXPANDED);

				if (playlist != null)
				{
					Intent reply = new Intent();

					reply.setAction("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					reply.addCategory(Intent.CATEGORY_DEFAULT);

					setCurrentPlaylist(playlist);

					reply.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					sendBroadcast(reply);
				}

				// Runs after the EXPANDED broadcast, moving the status on to SAVING and then SAVED
				// or ERROR_SAVING.
				if (saveAfterMerge) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else if ("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.action.SAVE".equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist was last loaded, expanded or set; with none, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME"));

		} else if ("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is done in onStartCommand
		}	
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while a task is
	 * still running; the intent is still passed to super and later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent!=null)
		{
			String action = intent.getAction();

			if ("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.action.CANCEL".equals(action)) {

				cancelRequested = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();};
		}

		return super.onStartCommand(intent, flags, startId);
	}	

}
