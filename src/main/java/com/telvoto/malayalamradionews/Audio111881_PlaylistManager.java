/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a playlist file
 * and rejects it if too old, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each job records its
 * progress in a PlaylistStatus that is kept in memory and in private SharedPreferences, so other
 * components can poll it through the static checks. Results go out as broadcasts, and the loaded
 * or expanded playlist is kept in a static field that later EXPAND and SAVE requests start from.
 * CANCEL is handled in onStartCommand on the main thread, so it can flag a job that is already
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

public class Audio111881_PlaylistManager extends IntentService
{
	/**
	 * Read for the STATUS extra of broadcasts and by onDestroy on the main thread while jobs set
	 * it on the worker, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing here clears this flag, so after a CANCEL it stays true for the rest of this service
	 * instance and later LOAD and EXPAND jobs report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives the service instance that produced it.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio111881_PlaylistManager()
	{
		super("Audio111881_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and passes the age
	 * check; otherwise returns null, with the reason left in the status (STALE, NOT_FOUND,
	 * ERROR_LOADING, or still LOADING after a cancel or failure).
	 */
	private Playlist loadPlaylist(String filename, long maxStaleness)
	{
		Playlist pl = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The clock is read before loading, so time spent reading the file does not add to
				// the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long staleness = now - playlistLoader.timestamp;
					// A maxStaleness of zero or less turns the check off. With the default of
					// 86400000 ms, a playlist stamped 25 hours ago gives 90000000 and is STALE; a
					// timestamp in the future gives a negative value and is also STALE.
					if (maxStaleness > 0 && (staleness < 0 || staleness > maxStaleness))
						setStatus(PlaylistStatus.STALE);
					else
					{
						pl = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Reads the persisted value, so it works with no service instance running; UNKNOWN if nothing
	 * is stored, and valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.telvoto.malayalamradionews.Audio111881.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once; otherwise the status goes SAVING
	 * then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING and an error broadcast if the
	 * write throws.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if (pl == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(pl);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously on the calling thread, so getStatus sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.telvoto.malayalamradionews.Audio111881.PlaylistManager", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status is sent as the reason; filename and playlist id are added only when not
	 * null.
	 */
	private void broadcastError(String filename, String docId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
		if (docId != null)
			broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", docId);
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A pending or running load is cancelled unless the status is SAVING, so a loader that is
		// writing a file is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, one day.
				long maxStaleness = intent.getLongExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist pl = loadPlaylist(filename, maxStaleness);
					// Any cancel flag wins, so CANCELLED_LOADING is reported even if a playlist
					// was parsed.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl != null)
					{
						if (pl != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the new one.
							currentPlaylist = pl;
							broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The STATUS extra carries whatever status loadPlaylist left, telling
						// receivers why nothing was loaded.
						broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			}
			else if ("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				String docId;
				if (pl != null)
				{
					docId = pl.id;
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException otherwise, including for the default 0, and
					// nothing here catches it.
					int fileIDs = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleIDs = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionIDs = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypes = intent.getIntExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
					// A null filename passes this empty check, so the save is attempted and ends
					// in savePlaylist with ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expanded = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else if (pl != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander starts from the current playlist's id and title and
							// copies its creator, info, annotation and image.
							playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (playlistExpander != null)
							{
								String[] fileRes = res.getStringArray(fileIDs);
								String[] titleRes = res.getStringArray(titleIDs);
								String[] descriptionRes = res.getStringArray(descriptionIDs);
								String[] trackTypeRes = res.getStringArray(trackTypes);
								playlistExpander.creator = pl.creator;
								playlistExpander.info = pl.info;
								playlistExpander.annotation = pl.annotation;
								playlistExpander.image = pl.image;
								expanded = playlistExpander.expand(fileRes, titleRes, descriptionRes, trackTypeRes).build();
							}
						}
					}
					// A cancel during expand() is checked first, so any expanded result is
					// discarded.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, docId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and the optional save, so the file
							// written matches the playlist receivers were told about.
							currentPlaylist = expanded;
							broadcast.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcast);
						}
						// Saving moves the status on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if (save)
							savePlaylist(expanded, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, docId);
					}
				}
				else
				{
					// Without a current playlist from an earlier LOAD or setCurrentPlaylist there
					// is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.action.CANCEL".equals(action))
			{
				// All the work has been done in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here, before the intent is queued, so it reaches a job already running in
			// onHandleIntent; the intent still goes to super and later hits the empty CANCEL
			// branch.
			if ("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
