/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls
 * and a seek bar, and offers per-track actions such as setting a ringtone, sharing, showing track
 * info and managing cached downloads. In onStart it binds to AudioService for playback and
 * AudioCacheService for cached files, and in onStop it unbinds from both. Loading, expanding and
 * saving the playlist are requests sent to Audio40813_PlaylistManager as started-service intents;
 * the results arrive as broadcasts that the inner receivers, registered in onStart, apply to the
 * activity. The activity keeps its own Playlist and pushes it to the service when the service has
 * none or holds the same playlist. Shuffle and repeat modes are stored in shared preferences and
 * read back whenever they are needed. Track info is fetched by background metadata tasks while
 * dialog 3 shows progress, and the result is displayed in dialog 2.
 */
package com.telvoto.malayalamradionews;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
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
import android.view.SubMenu;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons and also the track click and
 * context-menu listener for PlaylistAdapter. updatePlaylistView passes it to the adapter in all
 * three roles.
 */
@SuppressWarnings("ConstantConditions")
public class Audio40813 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Request codes for the WRITE_EXTERNAL_STORAGE permission. They are also stored in
	 * pendingRingtoneType and are mapped to a RingtoneManager type both in
	 * checkPermissionThenSetRingtone and in onRequestPermissionsResult. They must stay distinct
	 * from the activity-result code 50 used for the write-settings screen.
	 */
	private static final int WRITE_REQ_CODE_RINGTONE = 1;
	private static final int WRITE_REQ_CODE_NOTIFICATION = 2;
	private static final int WRITE_REQ_CODE_ALARM = 3;

	private static boolean firstRun = true;
	/**
	 * A single checker shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set from the toolbar swatch in onToolbarSwatchReady and applied as the background of the
	 * music controls.
	 */
	private int controlsBackgroundColor;
	/**
	 * The last text shown in the title label. onSaveInstanceState saves it and onCreate restores
	 * it, so the now-playing line survives recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private Audio40813.CacheSyncTask cacheTask;
	/**
	 * Inflated once in onCreateDialog(2) and filled in onPrepareDialog each time the info dialog
	 * is shown. onSaveInstanceState also reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog. It is saved with the instance state and reapplied
	 * by a posted scrollTo in onPrepareDialog, and it is reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	/**
	 * The track-info strings are filled by setTrackInfo and saved and restored with the instance
	 * state. setTrackInfo always blanks artist, album and year, so those sections are hidden
	 * unless restored values fill them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. A non-null value means dialog 3 is in progress, and it
	 * is saved as a parcelable so a recreated activity resumes the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The uri of the last info page whose fetch reported an error. It is written from the task's
	 * error callback and read on the UI thread; volatile makes that write visible across threads.
	 */
	volatile String lastInvalidInfoPage;
	/**
	 * True when the track resources describe a playlist that the playlist manager must expand. It
	 * selects the loading path in onCreate, the refresh in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only when the activity is created without saved state. The first time both the playlist
	 * and the service are ready, track 0 may start playing and the flag is cleared. That can
	 * happen in onServiceConnected or in updatePlaylistView, whichever runs later.
	 */
	private boolean pendingInitialLoad;
	/**
	 * Set when a configuration-change instance is retained and cleared again in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that showRefreshProgress was called before the refresh menu item existed.
	 * onCreateOptionsMenu replays the call once the item is available.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh menu item is kept. It is set only for expandable playlists and
	 * is saved across recreation.
	 */
	private boolean refreshActionPending;
	/**
	 * True while the info dialog is open. It is cleared by the dialog's OK button or by cancelling
	 * it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheStore connectionHolder;
	/**
	 * The control views are looked up lazily and cached. onStop nulls trackTitleView and seekBar
	 * so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet set. onCreate fills it from StationNames, and share falls back to that
	 * station's name when there is no track text.
	 */
	int defaultIcon = -1;
	/**
	 * Holds a ringtone request (type and track position) across the permission prompt or the
	 * system settings screen; -1 means nothing is pending. Both values are reset together on every
	 * exit path.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so a rapid series of messages replaces the text on screen instead
	 * of queuing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Starting colours only. applyControlColors in onCreate and onToolbarSwatchReady replaces
	 * both.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBinding keeps onStart and playTrack from binding a second time while a connection is
	 * pending or held. Both flags are reset together when onStop unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Only the share entry is enabled here; with the other flags false, onCreateTrackContextMenu
	 * adds no ringtone, notification or alarm item, and onContextItemSelected ignores those
	 * groups.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, on the main thread. Task callbacks post dialog
	 * changes through it so they run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service object, so the activity can call
			// AudioService methods directly rather than through intents.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Refreshes the controls right away so that playback already running in the service
			// shows its position and title.
			updateSeekBar();

			// Resumes the blinking time label if the service was already paused when the activity
			// bound to it.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// Reconciles the two playlists. If the service holds none, it takes ours. If it holds
			// the same playlist, we adopt the service's instance. If it holds a different
			// playlist, it is left alone so that the other playlist keeps playing.
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();

				// The service has nothing loaded, so it receives this playlist with autoplay off
				// and starts nothing by itself.
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(audioPlaylist))
				{
					// Both now share one instance, so the current index and the playback state
					// seen by the adapter match what the service is actually playing.
					playlist = audioPlaylist;
					audioService.playerType = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(audioPlaylist);
				}

				// && binds tighter than ||. Track 0 starts when the service is stopped, or when it
				// is paused on some other playlist. A service paused on this same playlist is left
				// paused.
				if (pendingInitialLoad)
				{
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist())
						playTrack(0);

					pendingInitialLoad = false;
				}
			}

			// The indicators follow the preferences rather than the service, which keeps them
			// consistent with what getShuffleMode and getRepeatMode return.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy nulls it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Asks the cache service to load the cache state stored under this activity's file
			// name.
			audioCacheService.requestCache("Audio40813_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// connectionHolder is dropped together with the binding.
			connectionHolder = null;
		}
	};

	// Toggles the current time label on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each run shows the label when blinkVisible is set and then flips the flag, so successive
		// runs alternate between visible and invisible.
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		// Reschedules itself every 1000 ms only while the service reports playing. After a pause
		// or stop the chain ends, and updateSeekBar restarts it.
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();

					// A position of -1 means the service has none; the bar is given -1 and the
					// label shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share line for an item: the title followed by any of artist, album and year in
	 * parentheses, then the uri if the item asks for it, all wrapped in the listening_to string.
	 * For example, title News with artist Ann and album Live gives "News (Ann, Live)". An item
	 * without a title uses its uri, and a null item gives an empty text.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String text;

		if (item != null)
			if (item.title == null || item.title.length() <= 0)
				if (item.uri != null && item.uri.length() > 0)
					text = item.uri;
				else
					text = "";
			else
			{
				text = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The details are joined with ", " in the fixed order artist, album, year, and
				// each one is skipped when it is empty; year Y alone gives " (Y)".
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					String details = "";

					if (hasArtist)
					{
						details += artist;

						if (hasAlbum)
							details += ", " + album;

						if (hasYear)
							details += ", " + year;
					}
					else if (hasAlbum)
					{
						details += album;

						if (hasYear)
							details += ", " + year;
					}
					else if (hasYear)
						details += year;

					text += details + ")";
				}

				// The uri is appended only on the titled path. An untitled item already uses its
				// uri as its text.
				if (item.shouldShareUri())
				{
					if (text.length() > 0)
						text += " ";

					text += item.uri;
				}
			}
		else
			text = "";

		return getString(R.string.listening_to, text);
	}

	/**
	 * The second step of the ringtone flow; onContextItemSelected or onActivityResult have already
	 * checked the write-settings permission. The request is stored first because
	 * onRequestPermissionsResult reads pendingTrackIndex rather than receiving it. With storage
	 * permission already granted, the ringtone is set at once.
	 */
	private void checkPermissionThenSetRingtone(int requestCode, int trackIndex)
	{
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, the user confirms before the request is made.
			// Declining or cancelling drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRingtoneType equals the requestCode stored above, so
									// the result arrives under the matching WRITE_REQ_CODE case.
									ActivityCompat.requestPermissions(Audio40813.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
									break;
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

		}
		else
		{
			// Maps the request code to a RingtoneManager type; an unknown code sets nothing, but
			// the pending request is still cleared.
			switch (requestCode)
			{
				case WRITE_REQ_CODE_RINGTONE:
					setItemAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case WRITE_REQ_CODE_NOTIFICATION:
					setItemAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case WRITE_REQ_CODE_ALARM:
					setItemAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Starts a LOAD of the saved playlist file with an age limit in milliseconds. onCreate and
	 * onRestart pass 86400000 (24 × 60 × 60 × 1000, one day), or 0 while track info is being
	 * restored. The PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts are handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent playlistIntent = new Intent(
			"com.telvoto.malayalamradionews.Audio40813.PlaylistManager.action.LOAD",
			null, this, Audio40813_PlaylistManager.class);

		playlistIntent.putExtra(
			"com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
			"Audio40813_playlist.json");
		playlistIntent.putExtra(
			"com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillisecs);
		startService(playlistIntent);
	}

	private void setTrackInfo(AudioItem item, StreamMetadata result)
	{
		// StreamMetadata.empty() is compared by identity, so only that exact object counts as "no
		// metadata". Either way the title, stream status and description are rebuilt.
		if (result != null && result != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			// A non-empty song title is appended after a blank line. For example, item title News
			// with song Morning gives "News", an empty line, then "Morning".
			if (result.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
			else
				trackInfoTitle = item.title;

			trackInfoShoutcast = new StringBuilder()
				.append(result.status != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
				.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item first so that a later onSaveInstanceState does not store a
	 * fetch that has finished. The dialog swap is posted to the handler because results can arrive
	 * from task callbacks and the IOException path. The progress dialog is removed so that the
	 * next fetch gets a fresh one.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata result)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
			handler.post(new Runnable()
			{
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					if (canRequestInfo(item.uri))
						Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
					else
						Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
	}

	/**
	 * SHUFFLE tints the button with the active colour; SEQUENTIAL and any other mode restore the
	 * shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null)
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, then updates the
	 * indicator, the stored preference and an optional toast. The service playlist is not shuffled
	 * again when it already has the local playlist's order, as when both fields refer to the same
	 * Playlist object.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist;

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				// commit writes synchronously, so the getShuffleMode that follows reads the new
				// value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, told apart
	 * by the inactive or active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

		if (view != null)
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	/**
	 * Unlike shuffle, repeat is handed to the service through setRepeatMode rather than by editing
	 * the service's playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button constant.
	 * Dismissing by back or by touching outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only when playback is active and the service is playing this activity's
		// playlist. While another playlist plays, this screen shows Play.
		boolean showPause = playing && isPlayingThisPlaylist();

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

	private boolean isCachedFileAvailable(String uri)
	{
		// False when the cache service is not bound or the uri is null or empty; otherwise it
		// checks that the cache service's file path for the uri exists on disk.
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	// Info pages that already failed once are not requested again
	private boolean canRequestInfo(String uri)
	{
		// Only one failing page is remembered, and it is carried across recreation under the
		// LastBad7Html key.
		return uri != null && !uri.equals(lastInvalidInfoPage);
	}

	/**
	 * The first step of the ringtone flow when the app cannot modify system settings. After
	 * confirmation the system write-settings screen opens for result code 50, and onActivityResult
	 * resumes with the storage-permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// The package uri opens the screen for this app specifically rather
							// than the general list.
							intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
							startActivityForResult(intent, 50);
							break;
						}
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Hands a freshly loaded playlist to the service without losing its position. If the service
	 * holds a different playlist it returns untouched. The comparison with the playlist field uses
	 * the new playlist itself when called from the receivers, because they assign the field first.
	 * When the service holds no playlist, the new one is set directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// When the lists differ in content but are the same playlist, the current index is
				// carried over to the new list.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();

					// The service's own index is trusted only if its item matches what the service
					// reports as playing. Otherwise the playing item is searched in the new list,
					// first as an item and then by uri; -1 means no match.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							index = newPlaylist.indexOf(item);

							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}

					// An index that is invalid in the new list, such as -1, leaves the new
					// playlist's current index as it is.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The playback state is copied so the adapter shows playing or paused for the
				// right row.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored. The toast is created once with empty text and
		// reused.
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
	 * A colour of -1 means "use the toolbar theme": the active colour becomes the theme's primary
	 * text colour. The inactive colour is the theme's secondary text colour derived from the
	 * active one, and stays equal to the active colour when there is no toolbar theme. Play,
	 * pause, previous, next and the time and title labels get the active colour, and the shuffle
	 * and repeat indicators get the inactive one.
	 */
	private void applyControlColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
				activeColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarTheme));
		}
		else
			activeColor = color;

		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
			inactiveColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarTheme), activeColor);

		ImageView playView = (ImageView) findViewById(R.id.play);

		if (playView != null)
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView) findViewById(R.id.pause);

		if (pauseView != null)
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setTextColor(activeColor);

		TextView currentView = (TextView) findViewById(R.id.time_current);

		if (currentView != null)
			currentView.setTextColor(activeColor);

		ImageView prevView = (ImageView) findViewById(R.id.prev);

		if (prevView != null)
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextView = (ImageView) findViewById(R.id.next);

		if (nextView != null)
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null)
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalView = (TextView) findViewById(R.id.time_total);

		if (totalView != null)
			totalView.setTextColor(activeColor);
	}

	/**
	 * Checks in order: external storage mounted, a playlist loaded, a valid track position, the
	 * item not a live stream, and the ringtone type not requested on a device without phone
	 * service. Each failure shows a long toast. When all pass, SetRingtoneService receives the
	 * item, the playlist folder and the type.
	 */
	private void setItemAsRingtone(int trackIndex, int ringtoneType)
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;

				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				else
					item = null;

				if (item != null)
				{
					if (item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void playTrack(int index)
	{
		// The local index moves even when playback cannot start, so a later Play button press uses
		// this track.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		// Playback starts only when the adapter has an item at the index and a service reference
		// exists. A stale or out-of-range position does nothing beyond moving the index.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the cached title view makes updateSeekBar fetch the new now-playing text,
			// since it sets the title only when that view is null.
			trackTitleView = null;

			// If not yet bound, it binds with the same intent; onServiceConnected then refreshes
			// the seek bar.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private static String getEventName()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException;
	 * setItemAsRingtone passes only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String name;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	private void setStatusText(String text)
	{
		// Stored before the view update so the text is saved even while the label view is missing.
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Requests a rebuild of the playlist from the track resource arrays. A shell playlist carrying
	 * the id, modes and owner class is set on the manager first, then the EXPAND intent passes the
	 * resource ids and asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.telvoto.malayalamradionews.Audio40813.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio40813_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.id = "Audio40813/playlist_350193_377069_40813";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio40813_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio40813_track_files);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio40813_track_titles);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio40813_track_descriptions);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio40813_track_types);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
			"Audio40813_playlist.json");
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	private void updatePlaylistView()
	{
		if (recyclerView != null)
		{
			// The adapter is created once; later calls swap the playlist into the existing
			// adapter, so the list keeps its views.
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio40813));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				// Restores the first visible row saved by saveListState; it is 0 on a first run.
				int listIndex = preferences.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// The same first-load autoplay rule as onServiceConnected, applied here for the case
			// where the playlist arrives after the service has connected.
			if (pendingInitialLoad && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);

				pendingInitialLoad = false;
			}
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// This file name does not contain the activity's own name, unlike the per-activity file
		// from getPreferences that holds the list position.
		return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode and defaults to OFF. valueOf throws if an unknown name was stored. The
	 * fallback to the playlist, the service and then OFF is used only when no preferences object
	 * is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null)
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null)
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1). With a playlist
	 * it also stores the playback state and current index. It runs in onPause and before each
	 * refresh.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == -1)
				firstVisible = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);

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

	private boolean isPlayingThisPlaylist()
	{
		// Compares by playlist identity through isSamePlaylist, so a reloaded copy of this
		// activity's playlist still counts as the one being played.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The label is made visible explicitly because the timer could stop while the label is hidden.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings()
	{
		// On API 23 and above modifying system settings needs a user grant; below that it is
		// always allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhone()
	{
		// A missing telephony service counts as a phone; only an explicit PHONE_TYPE_NONE blocks
		// setting a ringtone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Replaces the refresh icon with the progress layout. When the options menu does not exist
	 * yet, the request is kept in progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);

		progressPending = false;
	}

	private void updateSeekBar()
	{
		// Looks the bar up again every time instead of using the cached field, because onStop
		// nulls the field and the layout may have been recreated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// The bar is enabled only while the service plays this activity's playlist; otherwise
			// it stays visible but disabled.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The bar's range is the track duration, so progress values are in the same
					// units as getCurrentPosition and seekTo.
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
						setStatusText(audioService.getNowPlayingText());

					int position = audioService.getCurrentPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					// A duration of -1, meaning unknown, shows 0:00 as the total.
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					// Starts the once-per-second updater; it stops by itself when playback stops.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only drags by the user seek. Programmatic setProgress calls from the
						// updater and from broadcasts also fire this listener and must not loop
						// back into seekTo.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) { }

					@Override
					public final void onStopTrackingTouch(SeekBar bar) { }
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	private void savePlaylist()
	{
		// Saves the current playlist to the JSON file. The playlist is handed over through the
		// manager's static setter because the intent carries only the file name.
		Intent intent = new Intent(
			"com.telvoto.malayalamradionews.Audio40813.PlaylistManager.action.SAVE",
			null, this, Audio40813_PlaylistManager.class);

		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
			"Audio40813_playlist.json");
		Audio40813_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as a holder with no adapter position, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio40813");
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Group ids in this menu select the action in onContextItemSelected, and the menu item id
		// carries the track position. Info (group 6) is offered only for a non-null item, and
		// ringtone (group 1) only when it is enabled and the device is a phone.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneMenuEnabled && isPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio40813_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Checked against the "material" variant through the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used by requestWriteSettingsPermission. If the user granted write
		// settings there, the stored request continues into the storage-permission step; otherwise
		// it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					checkPermissionThenSetRingtone(pendingRingtoneType, pendingTrackIndex);
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// Play pushes this playlist to the service and starts the current track, or track 0
			// without a playlist. The service does not need to be playing this playlist
			// beforehand.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio40813");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, previous and next are service actions.
				// Otherwise only the local index moves and the list is redrawn, and no playback
				// starts.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between the two modes and shows a toast for the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, one step per tap.
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position set by onCreateTrackContextMenu; -1 and unknown groups
		// are passed to the superclass.
		int itemId = item.getItemId();
		boolean handled;

		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
					// The ringtone, notification and alarm groups all check write settings first,
					// then storage permission, carrying the same request code and position through
					// both steps.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
							checkPermissionThenSetRingtone(WRITE_REQ_CODE_RINGTONE, itemId);
						else
							requestWriteSettingsPermission(WRITE_REQ_CODE_RINGTONE, itemId);
					}
					break;
				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							checkPermissionThenSetRingtone(WRITE_REQ_CODE_NOTIFICATION, itemId);
						else
							requestWriteSettingsPermission(WRITE_REQ_CODE_NOTIFICATION, itemId);
					}
					break;
				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							checkPermissionThenSetRingtone(WRITE_REQ_CODE_ALARM, itemId);
						else
							requestWriteSettingsPermission(WRITE_REQ_CODE_ALARM, itemId);
					}
					break;
				case 4:
					if (shareMenuEnabled)
					{
						Intent intent;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);

							if (audioItem != null)
							{
								String text = getNowPlayingText(audioItem);
								// Falls back to the default station's name when the built text is
								// empty.
								String shareText = text.length() == 0
									? getString(R.string.listening_to, StationNames.getStationName(this, defaultIcon)) : text;

								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}

						if (intent != null)
							startActivity(intent);
					}
					break;
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							// Stores the item and opens the progress dialog; onPrepareDialog for
							// dialog 3 starts the fetch that matches the item type.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// When the cache service is not bound, a DOWNLOAD intent with AUTOPLAY
							// true is started instead; AudioCacheServiceReceiver then plays the
							// track when the cache reports it downloaded or already cached.
							if (audioCacheService != null)
								audioCacheService.downloadAudio(audioItem.uri, false, true);
							else
							{
								Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Audio", "Play", "Audio40813");
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// The same as download-and-play, but with AUTOPLAY false, so the
							// receiver does not start playback.
							if (audioCacheService != null)
								audioCacheService.downloadAudio(audioItem.uri, false, false);
							else
							{
								Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					break;
				case 14:
					// Groups 14 and 15 both play the track at that position and log the same
					// analytics event.
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio40813");
					break;
				case 15:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio40813");
					break;
				case 16:
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing.
					if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean updated;

						// Restart from the beginning: the playing current track seeks to 0 and its
						// cached progress is reset. For any other row only the cached progress is
						// reset, which needs the cache service. The list is redrawn only when
						// something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(itemId), 0);

							updated = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							updated = true;
						}
						else
							updated = false;

						if (updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							// With the cache service bound the item is deleted directly; otherwise
							// a DELETE intent is started.
							if (audioCacheService != null)
								audioCacheService.deleteItem(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters here: the controls stub is inflated before the listeners are attached and
		// the saved state is restored before the loading path is chosen. Colours are applied last,
		// after all control views exist.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio40813_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The recycler view is assumed to exist in audio_main; later code calls it without null
		// checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultIcon == -1)
			defaultIcon = StationNames.getDefaultStationId(this);

		boolean restoringTrackInfo;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInvalidInfoPage = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info is being restored when a fetch was in progress or the info dialog was
			// open, and the playlist load then passes an age limit of 0.
			restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setStatusText(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		// The first-load autoplay is armed only for a fresh start, not after a rotation or other
		// recreation.
		pendingInitialLoad = savedInstanceState == null;

		// When the manager is already loading, as after recreation during a load, no new request
		// is sent; the registered receiver picks up the result.
		if (!Audio40813_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio40813_track_types,
				R.array.Audio40813_track_files);

			if (playlistExpandable)
			{
				refreshActionPending = true;
				// Loads the saved playlist with an age limit of one day, or 0 while restoring
				// track info. A NOT_LOADED reply makes the receiver expand from resources.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the resource arrays, with
				// the stored modes, and shown immediately.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio40813/playlist_350193_377069_40813";

				Playlist.PlaylistExpander loadedBuilder = builder.fromResources(this, R.array.Audio40813_track_files,
					R.array.Audio40813_track_titles, R.array.Audio40813_track_descriptions,
					R.array.Audio40813_track_types);

				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.ownerClassName = getClass().getName();
				playlist = loadedBuilder.build();
				updatePlaylistView();
			}
		}
		else
		{
			// Expandability is recomputed only on a fresh start; after recreation the saved flag
			// is kept.
			if (savedInstanceState == null)
				refreshActionPending = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio40813_track_types, R.array.Audio40813_track_files);

			if (Audio40813_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();

		// Uses theme colours until onToolbarSwatchReady supplies swatch colours.
		applyControlColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			// Dialog 2 shows track info. Its content is filled in onPrepareDialog, and both OK and
			// cancel clear showingTrackInfo so the dialog is not reopened after recreation.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
			{
				// Dialog 3 is the fetch spinner. Cancelling it cancels the task and removes the
				// dialog, so the next showDialog(3) builds a new one and onPrepareDialog starts a
				// new fetch.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its own icon; otherwise it is removed
		// from the menu.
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

		// The refresh item exists only for expandable playlists. Keeping a reference lets show and
		// hide of the progress spinner work, and a deferred spinner request is replayed here.
		if (refreshActionPending)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels an in-flight fetch so its callback does not post dialog work to a destroyed
		// activity.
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
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Saves the list position first so the rebuilt list scrolls back to the same row.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio40813");
				Analytics.trackDetailEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}

				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}

				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}

				handled = false;
				break;
			case R.id.share:
			{
				String text = "";

				// Prefers the service's now-playing text, skipping the no_track placeholder, and
				// appends the current uri when the item asks for it. Without a playing track it
				// uses this playlist's current item, and when both give nothing it uses the
				// station-name fallback.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlaying);

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.shouldShareUri())
					{
						if (text.length() > 0)
							text = text + " ";

						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					text = getNowPlayingText(playlist.getCurrentItem());

				String shareText = text.length() == 0
					? getString(R.string.listening_to, StationNames.getStationName(this, defaultIcon)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		// Unhandled items go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, so returning to the screen restores it.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section of the info dialog (artist, album, year, status, description) shows its
		// heading, line and text only when its string is non-empty.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out its
						// content; before layout there is nothing to scroll. It is applied only
						// when a description exists.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingTrackItem;

			if (item != null)
			{
				// Live streams use MetadataFetchTask on the stream uri unless that page already
				// failed, in which case empty info is shown at once. Other items use
				// AssetMetadataTask for bundled assets and FileMetadataTask for everything else.
				if (item.type.isLiveStream())
				{
					if (canRequestInfo(item.uri))
					{
						pendingTrackItem = item;

						MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener()
						{
							@Override
							public void onResult(StreamMetadata result)
							{
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String url, int code)
							{
								// Recording the url makes canRequestInfo refuse this page from now
								// on, including after recreation.
								lastInvalidInfoPage = url;
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{ item.uri });
					}
					else
						showTrackInfo(item, StreamMetadata.empty());
				}
				else
				{
					pendingTrackItem = item;

					MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener()
					{
						@Override
						public void onResult(StreamMetadata result)
						{
							showTrackInfo(item, result);
						}
					};

					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;

						try
						{
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder prefixes the asset name, so folder audio with
							// uri a.mp3 opens audio/a.mp3; an empty or missing folder uses the uri
							// alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the pending state is cleared and
							// empty info is shown. Both steps are posted so they run after this
							// prepare call returns.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
						}
					}
					else
					{
						FileMetadataTask task = new FileMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{ item.uri });
					}
				}
			}
			else
			{
				// Without an item nothing can be fetched, so the spinner is removed in a posted
				// call after showDialog has finished.
				if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
						}
					});

				Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored modes each time the menu is shown.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();

			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId;

				switch (mode)
				{
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);

				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The stored pendingTrackIndex is used because this callback receives only the request
		// code. A denial or an empty result, as when the request is interrupted, sets nothing.
		switch (requestCode)
		{
			case WRITE_REQ_CODE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case WRITE_REQ_CODE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case WRITE_REQ_CODE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared on every outcome, so one grant never applies twice.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists, ads refresh and the playlist is brought up to date on return:
		// an EXPANDED status expands again, and SAVED reloads with the one-day limit.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio40813_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is saved only when a fetch is in progress; its presence is what makes
		// onCreate resume the fetch.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastInvalidInfoPage);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				// The scroll position is read from the live dialog view and is saved only while
				// the dialog is showing; otherwise the last stored value is kept in
				// trackInfoScrollY.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshActionPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Both services are bound once per start, guarded by the audio flags. The intent action
		// and player type are passed to the audio service at bind time.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if not already present; onStop unregisters and nulls
		// all four, so registration and unregistration stay paired.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.telvoto.malayalamradionews.Audio40813.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.telvoto.malayalamradionews.Audio40813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telvoto.malayalamradionews.Audio40813.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telvoto.malayalamradionews.Audio40813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telvoto.malayalamradionews.Audio40813.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// AudioCacheServiceReceiver to play a track once "Download and play" has cached it
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, filter);
		}

		// Uses whatever service reference is still held. The connection callback refreshes the
		// controls again once binding completes.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable playlists are written out on stop unless a save is already running.
		if (playlistExpandable && !Audio40813_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding resets both audio flags so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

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

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cached views are dropped so the next lookups find the current layout; the spinner is
		// hidden because the menu may be rebuilt before the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// A background of -1 means no swatch colour; the controls keep their background, and the
		// foreground is still passed on, where -1 means use the theme.
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null)
				layout.setBackgroundColor(controlsBackgroundColor);
		}

		applyControlColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() { }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Applies playlist-manager results. LOADED and EXPANDED adopt the manager's playlist with the
	 * stored modes and sync it into the service. NOT_LOADED triggers an expand from resources. An
	 * ERROR status of ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean updateService = true;
			String action = intent.getAction();

			if ("com.telvoto.malayalamradionews.Audio40813.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Decided before the field is replaced: the service is updated only if it exists
				// and holds no playlist or the same playlist as the old one, so another playlist
				// that is playing is not overwritten.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					updateService = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio40813_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved back to the playlist file.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updateSeekBar();

					// A service paused on this playlist makes the time label blink again after the
					// reload.
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.telvoto.malayalamradionews.Audio40813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
				expandPlaylist();
			else if ("com.telvoto.malayalamradionews.Audio40813.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					updateService = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio40813_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Hides the spinner whether or not the expanded playlist was available.
				hideRefreshProgress();
			}
			else if (!"com.telvoto.malayalamradionews.Audio40813.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.telvoto.malayalamradionews.Audio40813.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra(
					"com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A track of this playlist that "Download and play" has cached plays as a clicked one.
			if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null)
			{
				// A uri that is not in this playlist, as from another screen's download, gives a
				// negative index and nothing plays.
				int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
				if (index >= 0)
					playTrack(index);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so another playlist's events never change these controls.
			if (isPlayingThisPlaylist())
			{
				if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
					intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);

					// The state extra must be one of the PlaybackState names; valueOf throws on
					// anything else.
					switch (AudioService.PlaybackState.valueOf(state))
					{
						// Preparing shows the new title and the pause button and resets the time
						// to 0:00 while the track loads.
						case Preparing:
							if (audioService != null)
								setStatusText(audioService.getNowPlayingText());

							updatePlayPauseButtons(true);
							stopBlinking();

							if (seekBar != null)
								seekBar.setProgress(0);

							setCurrentTimeText("0:00");
							break;
						// Stopped resets progress and shows Play. The title is blanked unless it
						// already shows the no_track text.
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();

							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setStatusText("");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}

					// The rows are redrawn so the list reflects the new state of the current
					// track.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra(
							"com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra(
						"com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no_track placeholder. Non-empty text is blanked while
					// the service is stopped, unless the label already shows the placeholder.
					if (text != null && text.length() != 0)
					{
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
					else
						text = getString(R.string.no_track);

					setStatusText(text);
				}
				else if (!"com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)
					&& "com.telvoto.malayalamradionews.broadcast.ERROR".equals(action))
				{
					// A service error message replaces the title; a null message leaves it
					// unchanged.
					String errorMessage = intent.getStringExtra(
						"com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");

					if (errorMessage != null)
						setStatusText(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the service's playback state
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean changed;

			if (playlist != null && audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in for the
					// current item, so no row matches.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					changed = false;

					// Cancellation is checked before each item, so cancel(true) from onStop ends
					// the loop early.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.persistent && !(cacheEnabled && isCachedFileAvailable(uri)))
								{
									audioCacheService.setPersistent(uri, false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										audioCacheService.downloadAudio(item.uri, false, false);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentItem))
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (isCurrentPlaylist && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the persistent-flag cleanup runs, because no item can
					// be current.
					int size = playlist.size();
					changed = false;

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;

							if (audioCacheService.containsItem(uri) && audioCacheService.getItem(uri).persistent
								&& !(cacheEnabled && isCachedFileAvailable(uri)))
							{
								audioCacheService.setPersistent(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else
				changed = false;

			return changed;
		}

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// The list is redrawn only when the pass changed something and the task was not
			// cancelled.
			if (!isCancelled() && result && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
