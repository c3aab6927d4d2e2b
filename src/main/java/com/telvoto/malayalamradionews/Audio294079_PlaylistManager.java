/*
 * Runs as a background IntentService that loads, expands and saves one playlist, handling one
 * queued intent at a time on its worker thread. Progress is written as a status name to private
 * SharedPreferences, so other components can poll it through the static getStatus helpers, and
 * each outcome is announced by a broadcast carrying the filename, status or playlist id. The
 * loaded or expanded playlist is kept in a static field shared within the process; EXPAND and SAVE
 * read that field, so they need an earlier LOAD or setCurrentPlaylist call. A CANCEL intent is
 * caught in onStartCommand on the main thread, which marks the running loader or expander
 * cancelled before that queued work finishes.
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

public class Audio294079_PlaylistManager extends IntentService
{
	// Static data for current session (and only available if available from within the same process)
	private static Playlist currentPlaylist;

	// Working state
	private volatile PlaylistStatus status;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled;

	public Audio294079_PlaylistManager()
	{
		// The name labels the worker thread that IntentService uses for onHandleIntent.
		super("Audio294079_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
	}

	// Static accessor methods

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the copy that setStatus stores, so any component with a context can poll progress; it
	 * returns UNKNOWN when nothing is stored yet, and valueOf throws if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.telvoto.malayalamradionews.Audio294079.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// Working methods

	private Playlist loadPlaylist(String filename, long allowance_msec)
	{
		// The playlist is returned only when the file loads and is fresh enough; otherwise the
		// result is null, with the reason in status (STALE, NOT_FOUND, ERROR_LOADING), or status
		// left unchanged when the loader reports cancel or failure.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so age is measured from when loading started.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed())
				{
					// Cancelled or interrupted; nothing to load
				}
				else
				{
					long agemsec = now - loader.timestamp;
					// An allowance of zero or less turns the age check off, and a timestamp in the
					// future counts as stale; e.g. allowance 86400000 and a file written 90000000
					// ms earlier gives STALE and a null result.
					if (allowance_msec > 0 && (agemsec < 0 || agemsec > allowance_msec))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// or this catch would be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty input skips straight to the ERROR_SAVING path below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the shared loader field; onDestroy leaves the loader alone while status is
			// SAVING, so a save is not cancelled on shutdown.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// announce save
				Intent intent = new Intent();
				intent.setAction("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);

				// Returning here skips the error path; reaching the end of the method means the
				// input was unusable or the save threw.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// Update preferences so UI can monitor loading / expanding process

		SharedPreferences prefs = this.getSharedPreferences("com.telvoto.malayalamradionews.Audio294079.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows and polling readers see it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		// The STATUS extra comes from the current status field, so each caller sets its error
		// status before calling this.
		intent.setAction("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(intent);
	}

	// Overrides

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is allowed to finish; a pending or running load is marked cancelled
		// through the loader's state field.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
				// A missing extra gives 86400000 ms; passing 0 or a negative value turns off the
				// staleness check in loadPlaylist.
				long allowance_msec = intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);	// 24 hours default

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, allowance_msec);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// announce load
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast so receivers can
							// fetch it with getCurrentPlaylist; the intent carries only the
							// filename.
							Audio294079_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// announce error
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader was cancelled or failed
						// without an exception.
						broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Only the playlist already in the static field can be expanded, so this needs a
				// prior LOAD in the same process.
				Playlist original_playlist = Audio294079_PlaylistManager.getCurrentPlaylist();

				if (original_playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String id 					= original_playlist.id;
					// All four arrays are read below with these ids, so each extra must name a
					// string-array resource.
					int resid_files 			= intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
					int resid_titles 			= intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
					int resid_descriptions 		= intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int resid_track_types 		= intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename 			= intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off here; a null one is passed on, and
					// savePlaylist rejects it with ERROR_SAVING.
					boolean save_after_expand 	= !"".equals(filename) && intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expanded_playlist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original_playlist.id);
						return;
					}
					else if (original_playlist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(original_playlist.id, original_playlist.title);

							if (expander != null)
							{
								String files[]        = resources.getStringArray(resid_files);
								String titles[]       = resources.getStringArray(resid_titles);
								String descriptions[] = resources.getStringArray(resid_descriptions);
								String track_types[]  = resources.getStringArray(resid_track_types);

								// Descriptive fields come from the original playlist; only the
								// tracks come from the resource arrays.
								expander.description = original_playlist.description;
								expander.category    = original_playlist.category;
								expander.author      = original_playlist.author;
								expander.imageUrl    = original_playlist.imageUrl;

								expanded_playlist = expander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}

					// As in the LOAD branch, expander cancellation takes priority over a built
					// playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expanded_playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (expanded_playlist != null)
						{
							// announce
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio294079_PlaylistManager.setCurrentPlaylist(expanded_playlist);
							broadcastIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// Save as required
						if (save_after_expand)
							savePlaylist(expanded_playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			}
			else if ("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again for valid input; setting it here means status
				// also passes through SAVING before ERROR_SAVING for invalid input.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(Audio294079_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.action.CANCEL".equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel processing if requested

		if (intent != null && "com.telvoto.malayalamradionews.Audio294079.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// This runs on the main thread while the worker may be busy, so the flags are set here
			// instead of waiting in the queue behind that work.
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();

			// super.onStartCommand still queues this intent, and onHandleIntent does nothing for
			// CANCEL.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
