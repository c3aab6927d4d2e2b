/*
 * Runs a radio playlist screen: it shows the tracks in a list, drives a bound AudioService with
 * play, pause, stop, previous and next, and uses a bound AudioCacheService for downloads and
 * cached progress. The playlist is either built at once from resource arrays or loaded and
 * expanded by Radio71963_PlaylistManager, whose result broadcasts reach PlaylistManagerReceiver,
 * which swaps the playlist in and hands it to the audio service. Both services are bound and all
 * receivers registered in onStart, and they are unbound and unregistered in onStop. Playback
 * broadcasts then update the title, seek bar, time text and buttons. Context menu actions are
 * routed by group id, and the ringtone flows keep pendingRequestType and pendingTrackIndex across
 * permission dialogs and system callbacks.
 */
package com.telvoto.malayalamradionews;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvoto.malayalamradionews.AudioService.PlaybackState;
import com.telvoto.malayalamradionews.CacheItem.CacheState;
import com.telvoto.malayalamradionews.Playlist.PlaylistSource;
import com.telvoto.malayalamradionews.Playlist.RepeatMode;
import com.telvoto.malayalamradionews.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and receives track taps and
 * context menu requests from PlaylistAdapter. Because the context menu uses the track index as the
 * item id, onCreateTrackContextMenu and onContextItemSelected must agree on group ids.
 */
public class Radio71963 extends AndromoActivity
       implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Used to scroll back to the saved "listIndex" row in refreshList and to read the first fully
	 * visible row in saveListPosition.
	 */
	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;
	/**
	 * While true, onCreateOptionsMenu keeps the refresh action; otherwise it removes it. It is set
	 * when the playlist is expandable and survives recreation under "NeedRefreshAction".
	 */
	private boolean refreshActionPending;
	/**
	 * Records a request to show the refresh spinner made before the menu item existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean startProgressPending;
	private MenuItem refreshMenuItem;
	/**
	 * True when Playlist.isExpandable says the resource playlist must go through the manager
	 * service; it decides whether onRestart reloads and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Each of these flags gates both the matching context menu entry and its handler in
	 * onContextItemSelected, so a disabled action cannot be reached through either path.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// timeCurrentView is found lazily by setTimeText, so the timer can tick before the
			// view exists; the null check keeps early ticks harmless.
			if (timeCurrentView != null)
			{
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				// Flipping the phase makes the view alternate visible and invisible on each tick;
				// the Preparing, Playing and Stopped handlers stop the timer and force VISIBLE so
				// the text is never left hidden.
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	private SeekBar seekBar;
	private TextView timeCurrentView;

	private TextView trackTitleView;
	/**
	 * Holds the last text passed to setTrackTitle, even when the view is missing, so it can be
	 * saved under "StatusText" and so the Stopped handling can tell whether the title already
	 * shows the no_track string.
	 */
	private String statusText;

	private Playlist playlist;
	private CacheServiceHolder cacheServiceHolder;

	private boolean showShareAction = true;

	/**
	 * Each receiver is registered in onStart only while its field is null and is unregistered and
	 * nulled in onStop, so each is registered at most once per start.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Blocks a second bindService while one is in flight; onStop clears it after unbinding so the
	 * next onStart binds again.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Read from the binder in onServiceConnected and nulled in onDestroy; until then it is null,
	 * which is why nearly every caller checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private PlayerType playbackMode = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Created with the activity, so its posts run on the main thread; metadata callbacks use it
	 * for dialog and toast work.
	 */
	private final Handler handler = new Handler();

	/**
	 * Sound request held across permission dialogs and callbacks: 1 ringtone, 2 notification, 3
	 * alarm, with -1 meaning none. Every branch that finishes or abandons a request resets both
	 * values to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * True only on a fresh launch (no saved state). Whichever of onServiceConnected and
	 * refreshList first sees both the service and the playlist may start track 0 and then clears
	 * the flag, so playback starts at most once.
	 */
	private boolean playOnConnect;

	/**
	 * One Toast is reused so rapid mode changes replace the shown text rather than queueing
	 * several toasts.
	 */
	private Toast toast = null;

	private View trackInfoView;
	/**
	 * The track info fields below are what dialog 2 displays; onSaveInstanceState stores them and
	 * onCreate restores them, so the dialog refills after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Item whose info dialog 3 is fetching; onPrepareDialog reads it, and it is saved as
	 * "GettingTrackInfo" so a fetch in progress is noticed after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose metadata fetch reported an error; isNewBadHtml returns
	 * false for that URL so the same fetch is not retried. It is volatile so a write from any
	 * thread is seen by the others.
	 */
	volatile String lastBadHtml;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configurationChanging;

	private boolean cacheServiceBound;
	private static boolean initialized = true;
	/**
	 * Replaced in applyToolbarColors, which onCreate calls with -1, before the play, pause and
	 * stop icons are tinted.
	 */
	private int iconColor = -536870913;
	private CacheSyncTask cacheSyncTask;
	private int accentColor = -536870913;

	private int toolbarColor;
	/**
	 * Station used for the fallback share text; -1 means none chosen yet, and onCreate replaces it
	 * with the default station id.
	 */
	int radioSourceId = -1;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Builds the share text for a track. A titled item gives the title with any non-empty album,
	 * artist and year in parentheses. An untitled item gives its URI, and a null item gives an
	 * empty string, and the result always goes through the listening_to format.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String names;
		if (audioItem != null)
		{
			String album, artist, year;
			names = audioItem.title;
			if ( names != null && names.length() > 0 )
			{
				album = audioItem.album;
				artist = audioItem.artist;
				year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses appear only when at least one detail exists, in the order album,
				// artist, year. For example title "News", no album, artist "A" and year "2019"
				// give "News (A, 2019)".
				if (hasAlbum || hasArtist || hasYear)
				{
					String text =  names + " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasYear)
						text += year;
					names = text + ")";
				}
				// When the item asks for its URI to be shared, it follows the text after one
				// space, e.g. "News (A) " plus the item's uri.
				if (audioItem.shouldShareUri())
				{
					if (names.length() > 0)
						names += " ";
					names += audioItem.uri;
				}
			}
			else
			{
				// Without a title the URI stands alone, or nothing when the URI is empty too.
				String filename = audioItem.uri;
				if (filename != null && filename.length() > 0)
					names = audioItem.uri;
				else
					names = "";
			}
		}
		else
			names = "";

		return getString(R.string.listening_to, names);
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound once external storage may be written.
	 * The pending fields are set first because the rationale dialog and onRequestPermissionsResult
	 * finish the request later from them.
	 */
	private void setAsSound(final int requestType, final int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		// Check for permission to write external storage
		final String WRITE_EXTERNAL_STORAGE =
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheckWriteExternalStorage =
						ContextCompat.checkSelfPermission(this,
										WRITE_EXTERNAL_STORAGE);

		// Without the permission, the rationale dialog or a direct request is shown, and the
		// method returns with the pending values still set so the permission callback can complete
		// the request.
		if (permissionCheckWriteExternalStorage != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
									WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request type doubles as the permission request code, so
								// cases 1 to 3 in onRequestPermissionsResult map it back to the
								// sound type.
								ActivityCompat.requestPermissions(Radio71963.this,
												new String[] { WRITE_EXTERNAL_STORAGE },
												pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
									new String[] {WRITE_EXTERNAL_STORAGE},
													requestType);
			}

			return;
		}
		else
		{
			// Permission already held: types 1, 2 and 3 map to the RingtoneManager types, and any
			// other value does nothing.
			switch(requestType)
			{
				case 1:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
		}

		// Cleared after a direct grant because the request is complete and must not be replayed by
		// a later callback.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. When write settings is now
	 * allowed, the stored request re-enters setAsSound, which still checks storage permission;
	 * otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50: // write settings request
				if (canWriteSettings())
				{
					if (pendingRequestType != -1 && pendingTrackIndex != -1)
						setAsSound(pendingRequestType, pendingTrackIndex);
				}
				else
				{
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.telvoto.malayalamradionews.Radio71963.PlaylistManager.action.LOAD",
										null, this, Radio71963_PlaylistManager.class);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
		                        "Radio71963_playlist.json");
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// The activity's playlist is handed to the service before starting it, so the service
			// plays this list; the track is the playlist's current index, or 0 without a playlist.
			// Player type 3 is set both on the service and in the intent.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent serviceIntent;
					serviceIntent = new Intent(audioService.getPlayAction(),
									null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX",
																	trackIndex);
					serviceIntent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE",
								3);
					startService(serviceIntent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio71963");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(),
										null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go to the service only when it is playing this playlist;
				// otherwise they just move the local selection and redraw the list, without
				// starting playback.
				if (isPlaylistPlaying())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(),
										null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(),
										null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
																Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle indicator toggles between the two modes; setPlaylistMode applies,
				// persists and announces the change.
				ShuffleMode mode = getPlaylistMode();
				if (mode == ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(ShuffleMode.SHUFFLE,
									getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
									getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				final RepeatMode mode = RepeatMode.OFF;
				switch (mode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
									getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * The menu item id is the track index and the group id is the action, as set up in
	 * onCreateTrackContextMenu. An id of -1 carries no track, so it goes to the superclass like
	 * unknown groups.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		int id = item.getItemId();
		if (id != -1)
		{
			Intent serviceIntent;
			switch (item.getGroupId())
			{
				// Sound actions first need permission to write system settings; without it
				// requestWriteSettingsPermission opens the settings screen, and onActivityResult
				// resumes through setAsSound.
				case 1:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
							setAsSound(1, id);
						else
							requestWriteSettingsPermission(1, id);
					}
					break;

				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings())
							setAsSound(2, id);
						else
							requestWriteSettingsPermission(2, id);
					}
					break;

				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
							setAsSound(3, id);
						else
							requestWriteSettingsPermission(3, id);
					}
					break;

				case 4:
					if (shareAllowed)
					{
						// The share text comes from describeTrack, with the station name as
						// fallback. A missing playlist or item shows an error toast and starts no
						// activity, since shareIntent stays null.
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null)
							{
								String names = describeTrack(audioItem);

								String extraText = "";

								if (names.length() == 0)
									extraText = getString(R.string.listening_to,
														StationNames.getStationName(this, radioSourceId));
								else
									extraText += names;

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
							}
							else // audioItem == null
							{
								Toast.makeText(this,
											R.string.error_could_not_get_selected_item,
													Toast.LENGTH_LONG).show();
							}
						}
						else // playlist == null
							Toast.makeText(this, R.string.error_no_playlist,
												Toast.LENGTH_LONG).show();

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;

				// Track info stores the item and shows progress dialog 3; onPrepareDialog for id 3
				// then starts the metadata fetch.
				case 6: // Track Info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// Download and play: a bound cache service is called directly, otherwise a
				// DOWNLOAD intent with AUTOPLAY true starts it. AudioCacheServiceReceiver later
				// plays the track when the cached broadcast carries the autoplay flag. Live
				// streams and non-downloadable items are skipped.
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadAudio(audioItem.uri,
																false, true);
							}
							else
							{
								Intent cacheIntent = new Intent(
																"com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
																null,
																getApplicationContext(),
																AudioCacheService.class);
								cacheIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI",
																audioItem.uri);
								cacheIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY",
																true);
								startService(cacheIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio71963");
						}
					}
					break;

				// Download only: the same two paths as the case above, but with autoplay false, so
				// the finished download does not start playback.
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadAudio(audioItem.uri, false, false);
							}
							else
							{
								Intent cacheIntent = new Intent(
																"com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
																null,
																getApplicationContext(),
																AudioCacheService.class);
								cacheIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI",
																audioItem.uri);
								cacheIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY",
																false);
								startService(cacheIntent);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; there is no intent fallback here.
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 14: // Autoplay
					playTrack(id);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio71963");
					break;

				case 15: // Play
					playTrack(id);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio71963");
					break;

				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track, so a menu on another row cannot pause the track that is
				// playing.
				case 16: // Pause
					if (  audioService != null && playlist != null
						  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						serviceIntent = new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;

				case 17: // Stop
					if (  audioService != null && playlist != null
						  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						serviceIntent = new Intent(audioService.getStopAction(),
										null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;

				// Reset: when the row is the service's current track, the service seeks to 0 and
				// any cached progress is zeroed; for other rows only the cached progress is
				// zeroed. The list is redrawn only when one of these ran.
				case 18: // Reset to Beginning
					if (audioService != null && playlist != null)
					{
						boolean notifyDataChanged = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(
												playlist.getUri(id), 0);
							notifyDataChanged = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(id), 0);
							notifyDataChanged = true;
						}

						if (notifyDataChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				// Delete uses the bound cache service when present, otherwise a DELETE intent
				// naming the URI.
				case 19: // Delete from Cache
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
							else
							{
								Intent cacheIntent = new Intent(
											"com.telvoto.malayalamradionews.AudioCache.action.DELETE",
											null, getApplicationContext(),
										 	AudioCacheService.class);
								cacheIntent.putExtra(
									"com.telvoto.malayalamradionews.extra.FROM_URI",
														audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	/**
	 * The control stub must be inflated before the play, pause and stop buttons are looked up,
	 * because those views live in the inflated radio_controls layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio71963_activity_title);

		boolean restoredTrackInfo = false;

		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null)
		{
			musicControlStub.setLayoutResource(R.layout.radio_controls);
			musicControlStub.setInflatedId(View.NO_ID);

			// If inflation yields no view the stub is hidden so no empty control area is left.
			if ((musicControlStub.inflate()) == null)
				musicControlStub.setVisibility(View.GONE);
		}

		// Play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		// Pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// Stop button
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (radioSourceId == -1)
			radioSourceId = StationNames.getDefaultStationId(this);

		// Restores the track info and status state written by onSaveInstanceState;
		// restoredTrackInfo notes that a metadata fetch was in progress when the activity was torn
		// down.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				restoredTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		playOnConnect = (savedInstanceState == null);

		// When the manager is idle, an expandable playlist is loaded through the service, with the
		// refresh action enabled; otherwise the playlist is built at once from the resource arrays
		// and shown.
		if (!Radio71963_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio71963_track_types,
					R.array.Radio71963_track_files);

			if (playlistExpandable)
			{
				refreshActionPending = true;
				long maxAge = 86400000L; // 24 hours
				// When track info was showing or being fetched, 0 is passed instead of a day.
				if (showingTrackInfo || restoredTrackInfo)
					maxAge = 0;
				loadPlaylist(maxAge);
			}
			else
			{
				// Expand local playlist
				Playlist.PlaylistExpander playlistExpander;

				playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Radio71963/radio_playlist_350193_377069_71963";

				playlistExpander = playlistExpander.fromResources(this,
								R.array.Radio71963_track_files,
								R.array.Radio71963_track_titles,
								R.array.Radio71963_track_descriptions,
								R.array.Radio71963_track_types);

				playlistExpander.source = PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = RepeatMode.OFF;
				playlistExpander.ownerClassName = getClass().getName();

				playlist = playlistExpander.build();
				refreshList();
			}
		}
		else // Playlist loading or expanding
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio71963_track_types,
						R.array.Radio71963_track_files);
				refreshActionPending = playlistExpandable;
			}

			if (Radio71963_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Makes the hardware volume keys change the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
							.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyToolbarColors take the icon color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Creates dialog 2, the track info view, and dialog 3, the progress shown while metadata
	 * loads; these ids match the showDialog and removeDialog calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2: // track info
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder b = new AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Clearing the flag on dismissal stops onSaveInstanceState from
								// saving the dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						});
				dialog = b.create();
				break;

			case 3: // getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog cancels the fetch, forgets the item and
						// discards the dialog, so a later track info request builds it again.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3); // remove getting_track_info dialog
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share action is always shown in the toolbar; the refresh action stays only while
	 * refreshActionPending. refreshMenuItem is kept so showRefreshProgress and hideRefreshProgress
	 * can swap its action view, and a spinner requested earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshActionPending)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressPending)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Cancels any metadata fetch and stops the blink timer so no callback touches the activity
	 * after it is gone.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean actionTaken = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				actionTaken = true;
				break;

			case R.id.refresh:
				// The list position is saved before expanding because refreshList scrolls back to
				// the saved row when the new playlist arrives.
				saveListPosition();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio71963");
				Analytics.trackDetailEvent("Radio", "Refresh", null);

				actionTaken = true;
				break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					actionTaken = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					actionTaken = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					actionTaken = true;
				}
				break;
			}

			// The share text is taken from the service's now playing text, unless empty or the
			// no_track string, plus the URI when the item asks. Without a service track it comes
			// from describeTrack of the playlist's current item, and the station name is the last
			// fallback.
			case R.id.share:
			{
				String extraText = "";

				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
									!nowPlayingText.equals(getString(R.string.no_track)))
					{
						extraText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUri())
					{
						if (extraText.length() > 0)
							extraText += " ";
						extraText += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						extraText = describeTrack(playlist.getCurrentItem());
					}
				}

				if (extraText.length() == 0)
					extraText = getString(R.string.listening_to,
														StationNames.getStationName(this, radioSourceId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
				startActivity(shareIntent);
				actionTaken = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop:
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(),
													null, this, audioService.getClass());
					startService(serviceIntent);
				}
				actionTaken = true;
				break;
		}

		return actionTaken || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row and playback details on every pause so refreshList can restore the row
	 * later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveListPosition();
		configurationChanging = false;
	}

	/**
	 * Fills dialog 2 from the track info fields, or starts the fetch for dialog 3. showDialog
	 * calls this each time a dialog is shown, so the content always matches the current fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) // Track Info
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section shows its heading, divider line and text only when its value is
				// non-empty, otherwise all three are hidden; the four sections below follow the
				// same rule.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
																.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the text has been laid out;
							// scrolling before that would be clamped to the old content height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) // Getting track info
		{
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null)
			{
				// Live streams use MetadataFetchTask unless this URL was the last to fail, in
				// which case empty metadata is shown at once rather than fetching again.
				if (audioItem.type.isLiveStream())
				{
					if (isNewBadHtml(audioItem.uri))
					{
						pendingTrackItem = audioItem;
						MetadataFetchTask.ResultListener
								metadataListener = new MetadataFetchTask.ResultListener()
						{
							@Override
							public void onResult(StreamMetadata metadata)
							{
								showTrackInfo(audioItem, metadata);
							}

							@Override
							public void onError(String url, int code)
							{
								// The failing URL is recorded so isNewBadHtml returns false for it
								// on the next request.
								lastBadHtml = url;
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(metadataListener);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
					else
						showTrackInfo(audioItem, StreamMetadata.empty()); // Show valid blank info
				}
				else
				{
					pendingTrackItem = audioItem;
					TrackInfoListener
									assetListener = new TrackInfoListener
									()
					{
						@Override
						public void onTrackInfo(final TrackMetadata metadata)
						{
							trackInfoTask = null;
							pendingTrackItem = null;

							// The work is posted to the handler so dialog changes and field
							// updates run on the main thread.
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										if (metadata != null)
										{
											String lineSeparator = System.getProperty("line.separator");
											// The file's own title goes under the item title after
											// a blank line, e.g. "Morning" and "Ep 5" give
											// "Morning", an empty line, then "Ep 5". A positive
											// track number is appended to the year, e.g. "2019
											// (3)".
											if (metadata.getTitle().trim().length() > 0)
												trackInfoTitle = audioItem.title + lineSeparator
														+ lineSeparator + metadata.getTitle();
											else
												trackInfoTitle = audioItem.title;
											trackInfoAlbum = metadata.getAlbum();
											trackInfoArtist = metadata.getArtist();
											trackInfoYear = metadata.getYear();
											if (metadata.getTrackNumber() > 0)
												trackInfoYear += " (" + metadata.getTrackNumber() + ")";
										}
										else
										{
											trackInfoTitle = audioItem.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
										}
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);

										Analytics.trackDetailEvent("Radio", "Show Track Info", "Asset");
									}
								});
							}
						}
					};
					if (audioItem.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(assetListener);
						trackInfoTask = task;
						try
						{
							AssetFileDescriptor descriptor;
							String assetPathname = audioItem.uri;
							Playlist list = playlist;
							String subfolder = list != null ? list.folder : null;
							// Assets live under the playlist's folder, so folder "news" and uri
							// "a.mp3" open "news/a.mp3"; without a folder the uri is used as is.
							if (subfolder != null && !"".equals(subfolder))
								assetPathname = subfolder + "/" + assetPathname;
							descriptor = getAssets().openFd(assetPathname);
							task.execute(descriptor);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										String contentInfo = getString(
													R.string.could_not_get_content_info,
													audioItem.title);
										Toast.makeText(Radio71963.this,
														contentInfo, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						FileMetadataTask task = new FileMetadataTask(assetListener);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			}
			else
			{
				// No pending item means nothing can be described, so the toast names the track as
				// unknown.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							String contentInfo = getString(
															R.string.could_not_get_content_info,
															getString(R.string.unknown));
							Toast.makeText(Radio71963.this,
																contentInfo, Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.trackDetailEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types passed by setAsSound; a grant applies the stored
	 * track. The pending request is cleared for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
									int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists the manager's stored status decides the next step: EXPANDED runs
	 * the expansion again and SAVED reloads with a one-day age; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio71963_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here must match those read in onCreate. The dialog scroll offset is read
	 * only while dialog 2 is showing, since its view is otherwise stale.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionPending);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Reads the service out of the binder; the result may be null, so the following steps
			// check it before use.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();

			serviceBound = true;

			updateNowPlayingUi();

			if (audioService != null && isPlaylistPlaying())
			{
				if (audioService.getPlaybackState() == PlaybackState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			// Reconciles playlists: a service with no list or an empty one receives this playlist;
			// one holding this same playlist is adopted in place of the local copy; a service
			// playing some other playlist is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's instance makes the activity, the adapter and the
						// service share one object, so the current index and playback state stay
						// in step.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				if (playOnConnect)
				{
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					// On a fresh launch track 0 starts when the service is stopped, or when it is
					// paused on another playlist; paused on this list, playback is not restarted.
					if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					{
						playTrack(0);
					}
					playOnConnect = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();

			cacheServiceBound = true;

			// Loads this screen's cache data file into the service as soon as it connects.
			audioCacheService.requestCache("Radio71963_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheServiceHolder = null;
		}
	};

	/**
	 * Reads the default play mode, binds the audio service once, binds the cache service, and
	 * registers the four receivers. The UI is then refreshed from whatever service is already
	 * known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			// The bind intent carries player type 3, the same value the play paths set on the
			// service.
			Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.START",
							null, this, AudioService.class);
			intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE",
									3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter pmFilter = new IntentFilter("com.telvoto.malayalamradionews.Radio71963.PlaylistManager.broadcast.PLAYLIST_LOADED");
			pmFilter.addAction("com.telvoto.malayalamradionews.Radio71963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			pmFilter.addAction("com.telvoto.malayalamradionews.Radio71963.PlaylistManager.broadcast.PLAYLIST_SAVED");
			pmFilter.addAction("com.telvoto.malayalamradionews.Radio71963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			pmFilter.addAction("com.telvoto.malayalamradionews.Radio71963.PlaylistManager.broadcast.ERROR");
			pmFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, pmFilter);
		}

		// AudioCacheServiceReceiver to play a track once "Download and play" has cached it
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		updateNowPlayingUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, then cancels the sync
	 * task, unbinds both services and unregisters every receiver, mirroring onStart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio71963_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) { unbindService(cacheServiceConnection); cacheServiceBound = false; }

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Dropping the cached title view makes updateNowPlayingUi rewrite the title on the next
		// start, since it sets the title only when this field is null.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * A primary color of -1 means none was found, so the control background keeps its color; the
	 * icons are recolored either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(accentColor);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Negative indexes are ignored, so a tap that the adapter could not map to a row starts
	 * nothing.
	 */
	@Override
	public void onTrackClick(int index)
	{
		if (index >= 0)
		{
			playTrack(index);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio71963");
		}
	}

	/**
	 * Menu entries use the track index as item id and the action as group id: 6 track info, 1
	 * ringtone, 2 notification, 3 alarm and 4 share. The ringtone entry also needs a phone radio,
	 * matching the check in setAsRingtoneOrSound.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// Track Info dialog
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed && hasPhoneService())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio71963_activity_title);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings screen for this
	 * package with request code 50; onActivityResult finishes or drops the request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean serviceBound = false;

	/**
	 * Updates the playback controls from service broadcasts, but only while the service holds this
	 * playlist, so broadcasts for another screen's playlist leave this one untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlaylistPlaying()) // Only react when the service plays this activity's playlist
			{
				if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
					intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
					// The state extra must hold the exact name of a PlaybackState constant;
					// valueOf throws for a null or unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

					switch (state)
					{
						// Preparing shows the pause button, stops blinking and resets the seek bar
						// and time to 0:00 before the new track's position arrives.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							if (blinkTimer != null && timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00");
							break;

						case Playing:
							updateNowPlayingUi();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null)
								blinkTimer.start();
							break;

						// Stopped resets position and buttons and blanks the title unless it
						// already shows the no_track string.
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (   statusText != null
									&& !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;

						default:
							break;
					}

					// The list is redrawn after every state change so each row reflects the new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// Positions arrive in the SEEK_POSITION extra; the time text updates even
						// when no seek bar is attached.
						int pos = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						int pos = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(pos));
					}
				}
				else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra(
											"com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. If the service has stopped while the title
					// shows something else, the title is blanked instead, matching the Stopped
					// handling.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
						nowPlayingText = getString(R.string.no_track);
					else
					{
						if (audioService != null
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (   statusText != null
									&& !statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action))
				{
					// nothing to do
				}
				else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action))
				{
                    String errorMessage = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
						setTrackTitle(errorMessage);
                }
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A track of this playlist that "Download and play" has cached plays as a clicked one.
			if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null)
			{
				// Looks the URI up in this playlist; -1 means the download belongs to another
				// list, and it is then ignored.
				int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
				if (index >= 0)
				{
					playTrack(index);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Takes the manager service's results: a loaded or expanded playlist replaces the local one, a
	 * missing saved file triggers expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean isPlaying;
			if ("com.telvoto.malayalamradionews.Radio71963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, against the old one; a service with no
				// playlist counts as playing here so it is given the new list.
				isPlaying = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist trackList = Radio71963_PlaylistManager.getCurrentPlaylist();
				if (trackList != null)
				{
					playlist = trackList;
					// The adopted list always gets repeat OFF and the shuffle mode from
					// getPlaylistMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					// Saved straight away so the manager writes the list just adopted.
					savePlaylist();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if (audioService != null && isPlaylistPlaying())
					{
						if (audioService.getPlaybackState() == PlaybackState.Paused)
						{
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.telvoto.malayalamradionews.Radio71963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist file does not exist - expand playlist

				expandPlaylist();
			}
			else if ("com.telvoto.malayalamradionews.Radio71963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				isPlaying = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist trackList = Radio71963_PlaylistManager.getCurrentPlaylist();
				if (trackList != null)
				{
					playlist = trackList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden even when no playlist came back, so it never spins
				// forever.
				hideRefreshProgress();
			}
			else if ("com.telvoto.malayalamradionews.Radio71963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do
			}
			else if ("com.telvoto.malayalamradionews.Radio71963.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for a status name that isn't a PlaylistStatus constant.
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(statusString);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings the cache state of the playlist's items in line with the
	 * playback service and the cache settings.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Radio71963 activity;

		@Override
		protected final Object doInBackground(Object[] paramArgs)
		{
			boolean changeMade = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{

				// A persistent flag is dropped when caching is unavailable or the cached file is
				// gone. With auto download on, QUEUED items start downloading. PLAYING or
				// STREAMING marks move to the current track only, and the current track follows
				// the service's state.
				boolean keepFiles = CacheSettings.isCacheAvailable();
				boolean autocache = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, every item is compared with
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentItem = isCurrentPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int playListSize = activity.playlist.size();
					// Cancellation is checked each pass, so the cancel in onStop ends the loop
					// early.
					for (int index = 0; index < playListSize && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uriKey = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);

							if (activity.audioCacheService.containsItem(uriKey))
							{

								CacheItem cacheItem =
										activity.audioCacheService.getItem(uriKey);
								// Drop persistence when the cached file is gone or files are not kept
								if (cacheItem.persistent && (!keepFiles ||
									!(activity.audioCacheService != null
									&& uriKey != null && uriKey.length() > 0
									&& (new File(
									activity.audioCacheService.getFilePath(uriKey))).exists())))
								{
									activity.audioCacheService.setPersistent(uriKey, false);
									changeMade = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if (autocache && cacheState == CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.downloadAudio(
																item.uri, false, false);
								}
								else
								if (cacheState == CacheState.PLAYING ||
										cacheState == CacheState.STREAMING)
								{
									if (!(isCurrentPlaylist && isCurrentTrack))
									{
										activity.audioCacheService.setStatus(uriKey,
																CacheItem.CacheState.STOPPED);
										changeMade = true;
									}
								}
							}

							if (isCurrentPlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uriKey,
												CacheItem.CacheState.STREAMING);
										changeMade = true;
									}
									else
									{
										activity.audioCacheService.setStatus(uriKey,
												CacheItem.CacheState.PLAYING);
										changeMade = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uriKey,
																CacheState.PAUSED);
									changeMade = true;
								}
							}
						}
					}
				}
				else
				{
					// With no audio service only the persistence check runs; no play state is
					// changed.
					int playListSize = activity.playlist.size();
					for (int index = 0; index < playListSize && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uriKey = item.uri;

							if (activity.audioCacheService.containsItem(uriKey))
							{
								CacheItem cacheItem =
									activity.audioCacheService.getItem(uriKey);
								if (cacheItem.persistent &&
									(!keepFiles
									|| !(activity.audioCacheService != null
									&& uriKey != null
									&& uriKey.length() > 0
									&& (new File(activity.audioCacheService
												.getFilePath(uriKey))).exists())))
								{
									activity.audioCacheService.setPersistent(
																		uriKey, false);
									changeMade = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}

			// The Boolean result tells onPostExecute whether any cache entry changed.
			return new Boolean(changeMade);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changeMade = (Boolean) result;
			// The list is redrawn only when an entry changed and the task was not cancelled.
			if (!isCancelled() && changeMade && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts a resource expansion in the manager service. A skeleton playlist carrying the id,
	 * modes and owner class is stored in the manager before the service starts.
	 * SAVE_AFTER_EXPANDING asks for the result to be written to the JSON file, and
	 * PLAYLIST_EXPANDED later delivers it to PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.telvoto.malayalamradionews.Radio71963.PlaylistManager.action.EXPAND",
										null, getApplicationContext(),
										Radio71963_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander;

		playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Radio71963/radio_playlist_350193_377069_71963";
		playlistExpander.source = PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();

		Radio71963_PlaylistManager
				.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID",
										R.array.Radio71963_track_files);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID",
										R.array.Radio71963_track_titles);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
										R.array.Radio71963_track_descriptions);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
										R.array.Radio71963_track_types);

		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
										"Radio71963_playlist.json");

		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * With -1 the icon color comes from the toolbar theme's primary text color, and stays
	 * unchanged when the theme can't be resolved. Any other value is used as is. The play, pause
	 * and stop icons and both texts are tinted with it.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int theme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
			if (theme != 0)
				iconColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, theme));
		}
		else
			iconColor = color;

		accentColor = iconColor;
		// accentColor starts as the icon color and becomes the theme's secondary text color when
		// the theme resolves.
		int theme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
		if (theme != 0)
			accentColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, theme), iconColor);

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(iconColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(iconColor);

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}

	private int displayRotation = -1;

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}


	/**
	 * Only a device reporting PHONE_TYPE_NONE counts as having no phone; when no TelephonyManager
	 * is returned the method answers true.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);

		return telManager == null
				|| telManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream and, for ringtones only, that the device has a phone; each failure shows
	 * its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * sound type.
	 */
	private void setAsRingtoneOrSound(int trackIndex, int soundType)
	{
		String mediaState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(mediaState))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
						Toast.makeText(this, getString(
										R.string.unable_to_set_live_stream,
														getSoundTypeName(soundType)),
														Toast.LENGTH_LONG).show();
					else if (!hasPhoneService() && soundType ==
																RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this,
										R.string.unable_to_set_ringtone_on_wifi,
														Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this,
										SetRingtoneService.class);
						intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", audioItem);
						String folder = playlist.folder;
						intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", folder);
						intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
																Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist,
																Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this,
						getString(R.string.unable_to_set_no_external_storage,
													getSoundTypeName(soundType)),
													Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException(
								"Invalid type: " + soundType);
		}
	}

	/**
	 * Moves the playlist's current index, then takes the item from the adapter, so nothing plays
	 * before the list has an adapter. The service receives this playlist and a PLAY intent for the
	 * index. If the activity is not bound yet, the same intent is used to bind so the UI can
	 * follow.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = adapter.getItem(index);

		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(),
										null, this, audioService.getClass());
				intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
				startService(intent);

				// The cached title view is dropped so updateNowPlayingUi writes the new track's
				// title.
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				}
				else
					updateNowPlayingUi();
			}
		}
	}

	/**
	 * Clears the pending fetch and, on the main thread, removes the progress dialog, fills the
	 * track info fields and shows dialog 2. StreamMetadata.empty() is compared by identity and
	 * treated like no metadata.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator
									+ metadata.getSongTitle();
						else
							trackInfoTitle = audioItem.title;

						// The station block joins an online or offline line (status 0 means
						// offline), then the current and unique listeners, peak, maximum and
						// bitrate, one per line.
						trackInfoShoutcast =
							(metadata.status != 0 ?
									getString(R.string.metadata_status_online) :
									getString(R.string.metadata_status_offline)) +
									lineSeparator
								+ getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners)
										+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)
										+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
										metadata.maxListeners)
										+ lineSeparator
								+ getString(R.string.metadata_bitrate,
										metadata.bitrate)
						;
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					if (isNewBadHtml(audioItem.uri))
					{
						Analytics.trackDetailEvent("Radio", "Show Track Info", "Valid 7.html");
					}
					else
					{
						Analytics.trackDetailEvent("Radio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be a
	 * different object. The mode name is stored under PLAYLIST_MODE, committed synchronously, and
	 * only a non-empty message is toasted.
	 */
	private void setPlaylistMode(ShuffleMode mode, String showToast)
	{
		Playlist.ShuffleMode shuffleMode = mode;
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist trackList = null;
		if (audioService != null)
			trackList = audioService.getPlaylist();
		if (trackList != null)
			trackList.shuffleMode = shuffleMode;
		SharedPreferences settings = getSharedPreferences(
					"com.telvoto.malayalamradionews.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (showToast != null && showToast.length() > 0)
			showToast(showToast);
	}

	/**
	 * Sets the mode on the service and the local playlist and stores its name under REPEAT_MODE in
	 * the same preferences file.
	 */
	private void setRepeatMode(RepeatMode mode, String showToast)
	{
		RepeatMode repeatMode = mode;

		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences settings = getSharedPreferences(
					"com.telvoto.malayalamradionews.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (showToast != null && showToast.length() > 0)
			showToast(showToast);
	}


	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers dismissal by back or outside touch.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
														DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, okListener)
						.setNegativeButton(android.R.string.cancel, okListener)
						.setOnCancelListener(cancelListener).create()
						.show();
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * statusText is updated even when the view isn't found, so the text still survives recreation.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * The pause button appears only when playing and the service holds this playlist; exactly one
	 * of the play and pause buttons is visible at a time.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setTimeText(String timeText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	/**
	 * @return true if the playback service is attached to this
	 * Activity's playlist
	 */
	private boolean isPlaylistPlaying()
	{
		return  audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?

												Settings.System.canWrite(this) : true; 	// You can always write settings prior to Android 6
	}

	/**
	 * Before the menu exists the request is remembered in startProgressPending;
	 * onCreateOptionsMenu shows the spinner once it has found the refresh item.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressPending = false;
		}
		else
			startProgressPending = true;
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressPending = false;
	}

	/**
	 * Refreshes the seek bar and time, with -1 shown as 0:00, and reposts itself every 1000 ms for
	 * as long as the service reports playing. It stops on its own once playback ends.
	 */
	private Runnable progressUpdater = new Runnable()
								{
									@Override
									public void run()
									{
										// Display progress
										AudioService player = audioService;
										if (player != null)
										{
											if (seekBar != null)
											{
												int position = player.getCurrentPosition();
												if (position != -1)
												{
													seekBar.setProgress(position);
													setTimeText(TimeFormatter.format(position));
												}
												else
												{
													seekBar.setProgress(position);
													setTimeText("0:00");
												}

												if (player.isPlaying())
													seekBar.postDelayed(progressUpdater, 1000);
											}
											else
											{
												int position = player.getCurrentPosition();
												if (position != -1)
													setTimeText(TimeFormatter.format(position));
												else
													setTimeText("0:00");

												if (player.isPlaying())
													timeCurrentView.postDelayed(progressUpdater, 1000);
											}
										}
									}
								};

	/**
	 * The manager reads the playlist stored in it, so setCurrentPlaylist must run before the SAVE
	 * intent starts the service.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.telvoto.malayalamradionews.Radio71963.PlaylistManager.action.SAVE",
										null, this, Radio71963_PlaylistManager.class);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
										"Radio71963_playlist.json");
		Radio71963_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time and only swaps its playlist afterwards, then scrolls to
	 * the saved row. The playOnConnect check is repeated here because the playlist can arrive
	 * after the service has connected.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this,
															this, this, playlist,
															R.layout
																	.audio_list_row_radio71963));
			} else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (playOnConnect && playlist != null && audioService != null)
			{
				boolean sameList = playlist.isSamePlaylist(
					audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}
				playOnConnect = false;
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newList)
	{
		// When the service already holds a different object for this same playlist, its current
		// track is carried into newList before the swap. When it holds another playlist, the
		// method returns without handing anything over.
		if (audioService != null && newList != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				Playlist.prepare();
				if (!audioPlaylist.isEqualTo(playlist))
				{
					if (!audioPlaylist.isSamePlaylist(newList))
						return;

					int currentIndex = audioPlaylist.getCurrentIndex();
					// The service's index is trusted only when its item matches the service's
					// current item. Otherwise the current item is searched for in newList, first
					// as an item and then by URI, and an index of -1 leaves the selection
					// unchanged.
					if (currentIndex == -1 ||
							!AudioItem.areSame(
									audioPlaylist.getItem(currentIndex),
											audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							currentIndex = newList.indexOf(currentTrack);
							if (currentIndex == -1)
								currentIndex = newList.indexOfUri(currentTrack.uri);
						}
						else
							currentIndex = -1;
					}
					if (newList.isValidIndex(currentIndex))
						newList.setCurrentIndex(currentIndex);
				}
				// The service's playback state is copied so newList reports the same state the
				// service is in.
				newList.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, e.g. an empty list, so row 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False for null and for the URL that last failed, so that stream's metadata is not fetched
	 * again.
	 */
	private boolean isNewBadHtml(String fullUriString)
	{
		return fullUriString != null &&
					!fullUriString.equals(lastBadHtml);
	}

	/**
	 * Runs only while the service holds this playlist. The title is written only when no title
	 * view is cached yet, the time shows the service position or 0:00, and progressUpdater is
	 * scheduled while playing.
	 */
	private void updateNowPlayingUi()
	{
		if (audioService != null && isPlaylistPlaying())
		{
			if (audioService.hasTrack())
			{
				int position = -1;
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				position = audioService.getCurrentPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000);

			} else
				setTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
}
