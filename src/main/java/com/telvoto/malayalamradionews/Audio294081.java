/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService, while a bound AudioCacheService handles
 * downloads and cached track state. The activity keeps its own Playlist in queue and hands it to
 * the service whenever the two are judged the same playlist, so both share one current track,
 * shuffle mode and repeat mode. Broadcasts from the service update the title, the seek bar, the
 * play and pause buttons and a blinking time while paused, and playlist manager broadcasts replace
 * queue after a load or an expansion. Services are bound and receivers registered in onStart, and
 * both are undone in onStop.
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
 * Acts as its own listener for control clicks and for PlaylistAdapter callbacks, which pass list
 * positions into onTrackClick and onCreateTrackContextMenu.
 */
public class Audio294081 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether the parent
	 * screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Extra naming the player type on intents to the service; the intents built in this activity
	 * that set it pass 0.
	 */
	public static final String ARG_PLAYER_TYPE = "com.telvoto.malayalamradionews.extra.PLAYER_TYPE";
	/**
	 * Carries the list position of the track to start on the play intents sent to the service.
	 */
	protected static final String EXTRA_TRACK_INDEX = "com.telvoto.malayalamradionews.extra.TRACK_INDEX";

	/**
	 * File names handed to the playlist manager service and to AudioCacheService.loadCache, so
	 * each screen of this kind keeps its own saved playlist and cache.
	 */
	private static final String PLAYLIST_FILENAME = "Audio294081_playlist.json";
	private static final String CACHE_NAME = "Audio294081_cache.dat";
	/**
	 * 86400000 ms is 24 hours. This is the max age passed to requestPlaylistLoad from onCreate and
	 * onRestart.
	 */
	private static final long PLAYLIST_CACHE_DURATION_MILLISECS = 86400000L;

	private static final String ANALYTICS_CATEGORY = "Audio";
	private static final String ANALYTICS_LABEL = "Audio294081";

	/**
	 * Menu ids for the shuffle and repeat submenus. onPrepareOptionsMenu checks the entry that
	 * matches the stored mode, and onOptionsItemSelected applies the one picked.
	 */
	static final int MODE_SHUFFLE_MENU = R.id.shuffle_mode;
	static final int SHUFFLE_MODE_ON_MENU_ITEM = R.id.shuffle_mode_on;
	static final int SHUFFLE_MODE_OFF_MENU_ITEM = R.id.shuffle_mode_off;
	static final int MODE_REPEAT_MENU = R.id.repeat_mode;
	static final int REPEAT_MODE_ALL_MENU_ITEM = R.id.repeat_mode_all;
	static final int REPEAT_MODE_SINGLE_MENU_ITEM = R.id.repeat_mode_single;
	static final int REPEAT_MODE_OFF_MENU_ITEM = R.id.repeat_mode_off;

	/**
	 * Ids for showDialog. onCreateDialog builds each dialog once, onPrepareDialog runs on every
	 * show, and removeDialog forces a rebuild next time.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Request code for the system write settings screen; onActivityResult reacts only to this
	 * code.
	 */
	private static final int CHECK_SETTINGS = 50;

	// Request codes for the storage permission; they also select the sound type to set
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Used as menu group ids. The item id of each entry holds the list position, so
	 * onContextItemSelected reads the action from getGroupId and the track from getItemId.
	 */
	protected static final int CONTEXT_MENU_ID_RINGTONE = 1;
	protected static final int CONTEXT_MENU_ID_NOTIFICATION_SOUND = 2;
	protected static final int CONTEXT_MENU_ID_ALARM_SOUND = 3;
	protected static final int CONTEXT_MENU_ID_SHARE = 4;
	protected static final int CONTEXT_MENU_ID_BUILD_METADATA_INFO = 6;
	protected static final int CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY = 11;
	protected static final int CONTEXT_MENU_ID_DOWNLOAD = 12;
	protected static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
	protected static final int CONTEXT_MENU_ID_PLAY = 14;
	protected static final int CONTEXT_MENU_ID_PLAY_NOW = 15;
	protected static final int CONTEXT_MENU_ID_PAUSE = 16;
	protected static final int CONTEXT_MENU_ID_STOP = 17;
	protected static final int CONTEXT_MENU_ID_RESET_TRACK = 18;
	protected static final int CONTEXT_MENU_ID_DELETE_CACHE_ITEM = 19;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATUS_TEXT_STATE = "StatusText";
	private static final String TRACK_INFO_SHOWN_STATE = "ShowingTrackInfo";
	private static final String BAD_TRACK_INFO_HTML = "LastBad7Html";
	private static final String PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String TRACK_INFO_SCROLL_STATE = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
	private static final String START_PROGRESS_STATE = "StartProgressWhenActionReady";
	private static final String REFRESH_ACTION_STATE = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_STATE = "PlaylistIsExpandable";

	/**
	 * Shared preferences file that stores the repeat and shuffle modes as enum names. The list
	 * scroll position goes instead to the activity's own getPreferences file, under
	 * LIST_INDEX_KEY.
	 */
	protected static final String PREF_NAME = "com.telvoto.malayalamradionews.AudioActivity";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	private int swatchColor;
	protected String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. setTrackInfo fills them, onPrepareDialog reads them, and
	 * they survive recreation through the saved state bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. It is saved as a Parcelable, so a recreated activity
	 * knows a fetch was pending.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the uri of the last live stream whose metadata fetch reported an error. isNewTrackInfo
	 * compares item uris against it so that uri is not fetched again.
	 */
	volatile String lastInvalidHtml;
	private boolean playlistExpandable;
	/**
	 * True only when onCreate ran without saved state; the first auto-play attempt clears it.
	 */
	private boolean initialLoad;
	private boolean retaining;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is asked for before the options menu exists;
	 * onCreateOptionsMenu starts the spinner once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu entry is kept; it is true for playlists that need
	 * expanding.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. It is null until it is built from resources in onCreate or
	 * delivered by the playlist manager.
	 */
	private Playlist queue;
	private CacheServiceHolder cacheServiceHolder;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate sets the default station; the share actions use its station name
	 * when they have no text.
	 */
	int stationIndex = -1;
	/**
	 * Action and list position waiting on a permission; -1 means nothing is pending. Every path
	 * that ends the request resets both.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the visible one rather than queuing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Starting colors; applyThemeColors overwrites both once the toolbar theme or swatch is known.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding becomes true as soon as bindService is called, so onStart does not bind a
	 * second time while a connection is still on its way.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean canShare = true;
	private boolean blinkOn = false;
	/**
	 * Built when the activity is constructed, so runnables posted to it run on the main thread.
	 * Track info results use it to reach the UI.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binderService)
		{
			// The binder carries a reference to the running service, which the activity then calls
			// directly.
			ServiceBinder binder = (ServiceBinder)binderService;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// Refreshes the controls first, so they match the service's state before the playlists
			// are reconciled.
			updateSeekBar();
			isLoggingEnabled();
			// A service that is already paused makes the elapsed time blink right away.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (queue != null && audioService != null)
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				// There are three cases. A non-empty service playlist that is the same playlist
				// replaces queue, so the activity follows the service's current track. A null or
				// empty one receives queue. A different non-empty playlist is left alone and
				// nothing is handed over.
				if (svcPlaylist != null && svcPlaylist.size() != 0)
				{
					if (queue.isSamePlaylist(svcPlaylist))
					{
						queue = svcPlaylist;
						audioService.playerType = 0;
						// isCacheSyncEnabled always returns false, so auto-play is switched off.
						audioService.setAutoPlay(isCacheSyncEnabled());
						isCacheSyncEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(queue);
					audioService.playerType = 0;
					audioService.setAutoPlay(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();

				// initialLoad is true only when the activity was created without saved state.
				// Auto-play of track 0 is tried once, by whichever of this callback or refreshList
				// first has both the service and the playlist.
				if (initialLoad)
				{
					// && binds tighter than ||. A stopped service always starts track 0. A paused
					// service starts track 0 only when it holds a different playlist. A playing
					// service is left alone.
					if (audioService.isStopped() || audioService.isPaused() && ! queue.isSamePlaylist(audioService.getPlaylist()))
					{
						playTrack(0);
					}
					initialLoad = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Each time the cache service connects, it reloads the cache data from CACHE_NAME.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binderService)
		{
			ServiceBinder binder = (ServiceBinder)binderService;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			cacheService.loadCache(CACHE_NAME);

			isCacheSyncEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Dropping the holder along with the flag keeps stale cache references out of use
			// after the service goes away.
			cacheServiceHolder = null;

			isCacheSyncEnabled();
		}
	};

	/**
	 * Each tick flips the elapsed time between visible and invisible, and blinkOn holds the state
	 * for the next tick. stopBlinking ends the timer and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = ! blinkOn;
			}
		}
	});

	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Polls the service once a second. The loop stops rescheduling itself as soon as
			// playback is not running, and updateSeekBar starts it again.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service reports none yet, so the label shows
					// "0:00".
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
					{
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
				else
				{
					isLoggingEnabled();
				}
			}
		}
	};

	/**
	 * Starts the first row of the list.
	 */
	private void playTrackFromStart()
	{
		playTrack(0);
	}

	/**
	 * The result is always wrapped in listening_to. Title "News", album "Daily", artist "Talk"
	 * gives "News (Daily, Talk)", and title "News" with only an artist gives "News (Talk)". Remote
	 * items add their uri after a space. Without a title only the uri is used, or "" when there is
	 * none.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String label;

		if (item != null)
		{
			label = item.title;
			if (label != null && label.length() > 0)
			{
				String album = item.album;
				String year = item.year;
				String artist = item.artist;
				boolean albumPresent = album != null && album.length() > 0;
				boolean yearPresent = year != null && year.length() > 0;
				boolean artistPresent = artist != null && artist.length() > 0;
				if (albumPresent || yearPresent || artistPresent)
				{
					// A year follows the album when both are present. Without an album the year
					// opens the parentheses: title T, year Y and artist A give "T (Y, A)".
					String text = label + " (";
					if (albumPresent)
					{
						text += album;
						if (yearPresent)
						{
							text += ", " + year;
						}
						if (artistPresent)
						{
							text += ", " + artist;
						}
					}
					else if (yearPresent)
					{
						text += year;
						if (artistPresent)
						{
							text += ", " + artist;
						}
					}
					else if (artistPresent)
					{
						text += artist;
					}
					label = text + ")";
				}

				// Items that ask for their uri to be shared get it after a space, even when no
				// parentheses were added.
				if (item.shouldShareUri())
				{
					if (label.length() > 0)
					{
						label += " ";
					}
					label += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					label = item.uri;
				}
				else
				{
					label = "";
				}
			}
		}
		else
		{
			label = "";
		}

		return getString(R.string.listening_to, label);
	}

	private void requestStoragePermission(final int type, final int position)
	{
		// The values are stored before any dialog or request, because onRequestPermissionsResult
		// and onActivityResult read them back later.
		pendingType = type;
		pendingPosition = position;
		// A result of 0 is PERMISSION_GRANTED, so this branch runs while write access to external
		// storage is still missing.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0)
		{
			// When Android says a rationale is due, a confirm dialog explains the need first. OK
			// starts the real request, and cancel or back clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending action type, which lets
								// onRequestPermissionsResult tell ringtone, notification and alarm
								// apart.
								ActivityCompat.requestPermissions(Audio294081.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Permission is already held, so the sound is set at once and nothing stays pending.
			switch (type)
			{
				case REQUEST_SET_RINGTONE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	private void requestPlaylistLoad(long maxAgeMillisecs)
	{
		// Asks the playlist manager service to load the saved playlist file. Results arrive as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts to PlaylistManagerReceiver.
		Intent intent = new Intent("com.telvoto.malayalamradionews.Audio294081.PlaylistManager.action.LOAD", null, this, Audio294081_PlaylistManager.class);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void setTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// Metadata counts only when it is non-null and is not the very object
		// StreamMetadata.empty() returns; the check compares references.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// With item title "Station" and stream song "Song", the title becomes "Station", a
			// blank line, then "Song".
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			// Summary for streams: online when status is non-zero, otherwise offline, then current
			// and unique listeners, peak, maximum and bitrate, one per line.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// These are always cleared, so onPrepareDialog hides the artist, album and year sections
		// for every track.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// Clearing the task and pending item first marks the fetch as finished, so a later save
		// does not record it as pending.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			// Posting keeps all dialog work on the main thread, whichever thread delivers the
			// result.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					setTrackInfo(item, metadata);
					// The scroll position resets to the top for new info; only a restored dialog
					// reuses a saved position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					// The analytics label records whether the item's uri matches the one from the
					// last failed fetch.
					if (isNewTrackInfo(item.uri))
					{
						Analytics.trackDetailEvent(ANALYTICS_CATEGORY, "Show Track Info", "Valid 7.html");
					}
					else
					{
						Analytics.trackDetailEvent(ANALYTICS_CATEGORY, "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			// SHUFFLE keeps the current drawable and only switches to the active color. The other
			// modes reset the icon and dim it.
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
	{
		// Shuffles queue first. The service's playlist is then shuffled only when its order
		// differs from the new order of queue, so a playlist with the same order as queue is not
		// shuffled a second time.
		if(queue != null)
		{
			queue.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) queue.shuffle();
		}
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean sameOrder = queue != null ? svcPlaylist.hasSameOrder(queue) : false;
				if(! sameOrder)
				{
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// commit writes synchronously, so getShuffleMode reads the new value at once, for example
		// in onPrepareOptionsMenu.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		// Menu changes pass null and show no toast; the indicator button passes a message.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode mode)
	{
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			// ONE_TRACK shows the repeat-one icon in the active color, ALL_TRACKS the plain repeat
			// icon in the active color, and OFF the plain icon in the inactive color.
			switch (mode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
	{
		// The service, queue and preferences all get the mode, so they agree whichever of them is
		// read later.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (queue != null)
		{
			queue.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener okayListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share okayListener, which tells them apart by the which argument. Back is
		// handled by cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okayListener).setNegativeButton(android.R.string.cancel, okayListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseVisibility(boolean playing)
	{
		// The pause button is shown only while this activity's playlist is the one the service
		// plays; otherwise play shows even during playback. Exactly one of the two is visible
		// whenever both views exist.
		playing = playing && isCurrentPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static boolean isSeekBarRefreshNeeded()
	{
		return true;
	}

	private boolean isNewTrackInfo(String htmlText)
	{
		// False for a null uri or for the uri of the last failed fetch, which then opens the
		// dialog with empty metadata without fetching again.
		return htmlText != null && ! htmlText.equals(lastInvalidHtml);
	}

	private void requestWriteSettingsPermission(final int type, final int position)
	{
		// Stored before the dialog, because onActivityResult continues with these values once the
		// user returns from settings.
		pendingType = type;
		pendingPosition = position;

		DialogInterface.OnClickListener okayListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int buttonType)
			{
				switch (buttonType)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingPosition = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the write settings toggle for this app, and the
						// result comes back under CHECK_SETTINGS.
						intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
						startActivityForResult(intent, CHECK_SETTINGS);
						break;
					}
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), okayListener, cancelListener);
	}

	// Hands the playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist playlist)
	{
		// Does nothing until both the service and a playlist exist. When the service has no
		// playlist, the new one is handed over directly.
		if (audioService != null && playlist != null)
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				Playlist.prepare();
				// The comparison is with the field queue. The receiver that calls this assigns the
				// argument to queue first, so an equal playlist skips straight to copying the
				// playback state.
				if (! svcPlaylist.isEqualTo(queue))
				{
					// A service busy with some other playlist keeps it, and the method returns
					// before setPlaylist.
					if (! svcPlaylist.isSamePlaylist(playlist))
					{
						return;
					}
					// If the service's index is -1 or points at an item other than the one it is
					// playing, the playing item is searched for in the new list, first as an item
					// and then by uri. For example, after a reload where the playing track moved
					// from row 3 to row 5, index becomes 5.
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = playlist.indexOf(currentItem);
							if (index == -1)
							{
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// Only a valid index is applied; otherwise the new playlist keeps its own
					// current index.
					if (playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}
				// Copying the service's state lets the list rows show play or pause correctly for
				// the new playlist.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The Toast is created once with empty text and has its text replaced on later calls.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean isLoggingEnabled()
	{
		return false;
	}

	private void applyThemeColors(int color)
	{
		// -1 means no color was given, so the primary text color of the toolbar theme is used. If
		// that theme does not resolve, activeColor keeps its earlier value.
		if (color == -1)
		{
			int theme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				activeColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, theme));
			}
		}
		else
		{
			activeColor = color;
		}
		// The inactive color falls back to the active one and becomes the theme's secondary text
		// color when the toolbar theme resolves. The play, pause, previous and next buttons, the
		// title and both time labels take the active color, while the shuffle and repeat pickers
		// start inactive.
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			inactiveColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, theme), activeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shufflePicker = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shufflePicker != null)
		{
			shufflePicker.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatPicker = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatPicker != null)
		{
			repeatPicker.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeColor);
		}
	}

	private void setAsSound(int position, int type)
	{
		// Checks run in order: external storage mounted, a playlist present, a valid item, not a
		// live stream, and for ringtones a phone radio. Each failure shows its own long toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(queue != null)
			{
				AudioItem item = queue.isValidIndex(position) ? queue.getItem(position) : null;
				if(item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// SetRingtoneService receives the item, the playlist folder and the
						// RingtoneManager type; its results are broadcast back to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", queue.folder);
						intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private void playTrack(int position)
	{
		// The index is set on queue first, so the playlist handed to the service already points at
		// the chosen track.
		if (queue != null)
		{
			queue.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		// Needs recycler set by onCreate, because getAdapter is called on it without a null check.
		// Nothing is played until the adapter has an item at that position and the service is
		// bound.
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
		{
			audioService.setPlaylist(queue);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(startIntent);

			// Clearing the cached title view makes updateSeekBar look it up again and write the
			// service's now-playing text.
			trackTitleView = null;

			// startService alone gives no reference to the service, so an unbound activity binds
			// with the same intent and updates its controls from onServiceConnected.
			if (! serviceBound)
			{
				serviceBinding = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Always false, so every setAutoPlay call that takes its result turns auto-play off.
	 */
	private static boolean isCacheSyncEnabled()
	{
		return false;
	}

	private static String getEventName()
	{
		// Gives "audio_event".
		return ANALYTICS_CATEGORY.toLowerCase() + "_event";
	}

	private String getSoundTypeName(int type)
	{
		String soundTypeName;
		// Only the three RingtoneManager types used in this file are accepted; any other value
		// throws IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTypeName;
	}

	private void setTrackTitle(String text)
	{
		// statusText is kept even when the view is missing, so onSaveInstanceState can store the
		// title and onCreate can show it again.
		statusText = text;

		// The view is cached and looked up again after onStop or playTrack clear it.
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.telvoto.malayalamradionews.Audio294081.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294081_PlaylistManager.class);

		// The new playlist is built from the stored shuffle and repeat modes and published to the
		// manager through a static setter before the service starts, so the service expands that
		// object.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio294081/playlist_350193_377069_294081";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio294081_PlaylistManager.setCurrentPlaylist(builder.build());

		// The manager gets resource array ids, not the contents, and is told to save once
		// expanded; PLAYLIST_EXPANDED or an ERROR_EXPANDING status later stops the spinner.
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294081_track_files);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294081_track_titles);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294081_track_descriptions);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294081_track_types);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private void refreshList()
	{
		if (recycler != null)
		{
			// The adapter is created on the first call, and later calls only swap its playlist,
			// which keeps the RecyclerView's adapter.
			if (recycler.getAdapter() == null)
			{
				recycler.setAdapter(new PlaylistAdapter(this, this, this, queue, R.layout.audio_list_row_audio294081));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(queue);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// Restores the first fully visible row saved by saveListPosition, or row 0 when
				// nothing was saved.
				int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Same auto-play rule as in onServiceConnected. Whichever of the two first has both
			// the service and the playlist starts track 0 and clears initialLoad.
			if (initialLoad && queue != null && audioService != null)
			{
				boolean sameQueue = queue.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && ! sameQueue)
				{
					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// The stored name comes from setRepeatMode; a name that no constant matches makes
			// valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}
		// The chain of queue, then service, then OFF is reached only when getPrefs returns null.
		if (repeatMode == null)
		{
			if (queue != null)
			{
				repeatMode = queue.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Same rules as getRepeatMode: the stored name must match a ShuffleMode constant, and
			// SEQUENTIAL is the default.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (queue != null)
			{
				shuffleMode = queue.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			// Uses the first fully visible row. When no row is fully visible the call gives -1,
			// and row 0 is stored.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == -1)
			{
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX_KEY, position);

					// The playback state and current index are stored only once a playlist exists.
					if (queue != null)
					{
						editor.putString(PLAYER_STATE_KEY, queue.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, queue.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistActive()
	{
		// True only when the service is bound, queue exists and the service holds the same
		// playlist. Seeking, the prev and next buttons and broadcast handling depend on it.
		return audioService != null && queue != null && queue.isSamePlaylist(audioService.getPlaylist());
	}

	private void stopBlinking()
	{
		// Forcing the view visible matters, because the timer may have stopped it while invisible.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings()
	{
		boolean canWrite;
		// Runtime write settings permission exists only from API 23 (M); earlier versions count as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}
		return canWrite;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
		// blocks ringtones.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation()
	{
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu runs it
		// later.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	private void updateSeekBar()
	{
		// The view is looked up on every call, since onStop clears the cached seekBar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Seeking is allowed only while this activity's playlist is the service's; otherwise
			// the bar is disabled and keeps its last progress.
			if (audioService != null && isCurrentPlaylistActive())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is written only when the cached view was cleared, as playTrack and
					// onStop do, so text already set by broadcasts is kept.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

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
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second updater while playing. A track that is not playing
					// gets one refresh and no loop.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is installed again on every call. Only drags by the user seek, and
				// only while the playlist is active, but the time label follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistActive())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist()
	{
		// The static setter hands queue to the manager before the SAVE intent, so the service
		// saves this exact playlist under PLAYLIST_FILENAME.
		Intent intent = new Intent("com.telvoto.malayalamradionews.Audio294081.PlaylistManager.action.SAVE", null, this, Audio294081_PlaylistManager.class);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio294081_PlaylistManager.setCurrentPlaylist(queue);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as a row that no longer has a position, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_LABEL);
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses its action as group id and the position as item id. With the flag values
		// this file sets, only the track info entry (for a non-null item) and share are added.
		if (queue != null && queue.isValidIndex(position))
		{
			AudioItem item = queue.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_ID_BUILD_METADATA_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones are offered only on devices with a phone radio, matching the check
			// setAsSound makes.
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(CONTEXT_MENU_ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(CONTEXT_MENU_ID_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(CONTEXT_MENU_ID_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(CONTEXT_MENU_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio294081_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ANALYTICS_CATEGORY;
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
		// The "material" key is passed to the shared checker; the result decides whether the
		// parent screen counts as reachable.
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
		// The result code from the settings screen is not used; canWrite is checked again instead.
		// Once granted, the flow moves on to the storage permission with the stored action and
		// position.
		if (requestCode == CHECK_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingPosition != -1)
				{
					requestStoragePermission(pendingType, pendingPosition);
				}
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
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
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			switch (id)
			{
				case R.id.play:
				{
					// The service gets queue again before each play, so the play intent's index
					// refers to this list. Without a playlist it plays index 0.
					if (audioService != null)
					{
						audioService.setPlaylist(queue);
						audioService.playerType = 0;
						Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int currentTrackIndex = queue != null ? queue.getCurrentIndex() : 0;
						startIntent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
						startIntent.putExtra(ARG_PLAYER_TYPE, 0);
						startService(startIntent);

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_LABEL);
					}
					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}

				case R.id.stop:
				{
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}

				case R.id.prev:
				{
					// When the service plays this playlist it moves to the previous track itself.
					// Otherwise only the cursor in queue moves and the list is redrawn; nothing
					// starts playing.
					if(isCurrentPlaylistActive())
					{
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					}
					else if(queue != null)
					{
						queue.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next:
				{
					if(isCurrentPlaylistActive())
					{
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else if(queue != null)
					{
						queue.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.indicator_shuffle:
				{
					// SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and
					// back to OFF, with a toast for the new mode.
					switch (repeatMode)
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
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the list position set in onCreateTrackContextMenu. -1 marks an entry that
		// did not come from that menu.
		final int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case CONTEXT_MENU_ID_RINGTONE:
			{
				// Setting a sound passes through two gates, write settings and then storage
				// permission, before setAsSound runs; each gate may leave the screen and resume
				// from a callback.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(REQUEST_SET_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
					}
				}
				break;
			}

			case CONTEXT_MENU_ID_NOTIFICATION_SOUND:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
					}
				}
				break;
			}

			case CONTEXT_MENU_ID_ALARM_SOUND:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(REQUEST_SET_ALARM_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
					}
				}
				break;
			}

			case CONTEXT_MENU_ID_SHARE:
			{
				if (shareEnabled)
				{
					Intent intent = null;

					if (queue != null)
					{
						AudioItem audioItem = queue.getItem(position);
						if (audioItem != null)
						{
							String shareText = buildNowPlayingText(audioItem);

							// A share text that is still empty falls back to the station name for
							// stationIndex.
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}

			case CONTEXT_MENU_ID_BUILD_METADATA_INFO:
			{
				if (queue != null)
				{
					AudioItem audioItem = queue.getItem(position);
					if (audioItem != null)
					{
						// The progress dialog's onPrepareDialog starts the fetch for pendingItem,
						// so the item must be set before showDialog.
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;
			}

			case CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY:
				if (queue != null)
				{
					AudioItem audioItem = queue.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
					{
						// With the cache service bound the download is requested directly.
						// Otherwise a DOWNLOAD intent with AUTOPLAY true starts the service, and
						// AudioCacheServiceReceiver plays the track once the broadcast reports it
						// cached.
						if (cacheService != null)
						{
							cacheService.downloadAudio(audioItem.uri, false, true);
						}
						else
						{
							Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_LABEL);
					}
				}
				break;

			case CONTEXT_MENU_ID_DOWNLOAD:
				if (queue != null)
				{
					AudioItem audioItem = queue.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.downloadAudio(audioItem.uri, false, false);
						}
						else
						{
							Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case CONTEXT_MENU_ID_CANCEL_DOWNLOAD:
				if (queue != null && cacheService != null)
				{
					AudioItem audioItem = queue.getItem(position);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case CONTEXT_MENU_ID_PLAY:
			case CONTEXT_MENU_ID_PLAY_NOW:
				// Both entries start the track at once through playTrack, the same path as a row
				// click.
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_LABEL);
				break;

			case CONTEXT_MENU_ID_PAUSE:
			{
				// Pause and stop apply only to the row that is the current track of the playlist
				// the service plays.
				if (audioService != null && queue != null && queue.isSamePlaylist(audioService.getPlaylist()) && queue.isCurrentIndex(position))
				{
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case CONTEXT_MENU_ID_STOP:
			{
				if (audioService != null && queue != null && queue.isSamePlaylist(audioService.getPlaylist()) && queue.isCurrentIndex(position))
				{
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case CONTEXT_MENU_ID_RESET_TRACK:
			{
				if (audioService != null && queue != null)
				{
					boolean handled;
					// For the track now playing, playback seeks to 0 and the saved cache progress
					// resets. Any other track has only its cache progress reset, which needs the
					// cache service.
					if (queue.isSamePlaylist(audioService.getPlaylist()) && queue.isCurrentIndex(position))
					{
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(queue.getUri(position), 0);
						}
						handled = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(queue.getUri(position), 0);
						handled = true;
					}
					else
					{
						handled = false;
					}

					// The list is redrawn only when something was reset, so rows show the new
					// progress.
					if (handled)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case CONTEXT_MENU_ID_DELETE_CACHE_ITEM:
				if (queue != null)
				{
					AudioItem audioItem = queue.getItem(position);
					if (audioItem != null)
					{
						// Deletes through the bound service or, when unbound, through a DELETE
						// intent for the same uri.
						if (cacheService != null)
						{
							cacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio294081_activity_title);

		// The player controls come from a ViewStub. NO_ID keeps the stub's own id on the inflated
		// view, which onToolbarSwatchReady then finds under R.id.music_controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View playerControls = stub.inflate();
			if (playerControls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shufflePicker = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shufflePicker != null)
		{
			shufflePicker.setOnClickListener(this);
		}
		ImageButton repeatPicker = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatPicker != null)
		{
			repeatPicker.setOnClickListener(this);
		}

		// The layout must contain the RecyclerView; playTrack, onClick and the receivers use
		// recycler without a null check.
		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (stationIndex == -1)
		{
			stationIndex = StationNames.getDefaultStationId(this);
		}

		boolean trackInfoPending;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWN_STATE);
			lastInvalidHtml = savedInstanceState.getString(BAD_TRACK_INFO_HTML);

			pendingItem = savedInstanceState.getParcelable(PENDING_TRACK_INFO_ITEM);
			// A dialog counts as pending when an item was still being fetched or the info dialog
			// was open; either makes the playlist load below use a max age of 0.
			trackInfoPending = pendingItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_STATE, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_STATE);
			needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_STATE);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_STATE);
		}
		else
		{
			trackInfoPending = false;
		}

		// Only a fresh start auto-plays track 0, so rotating the screen does not restart playback.
		initialLoad = savedInstanceState == null;

		// While the manager is not loading, expandable playlists are loaded from the saved file,
		// and the others are built straight from the resource arrays and shown.
		if(! Audio294081_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio294081_track_types, R.array.Audio294081_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				requestPlaylistLoad(! showingTrackInfo && ! trackInfoPending ? PLAYLIST_CACHE_DURATION_MILLISECS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio294081/playlist_350193_377069_294081";
				// The builder's fromResources returns the builder that carries the tracks; the
				// source, modes and owner are set on that one.
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio294081_track_files, R.array.Audio294081_track_titles, R.array.Audio294081_track_descriptions, R.array.Audio294081_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				queue = trackBuilder.build();

				refreshList();
			}
		}
		else
		{
			// While a load is running, a fresh start recomputes the flags, and a restored one
			// keeps its saved values; the running load's broadcast delivers the playlist.
			if(savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio294081_track_types, R.array.Audio294081_track_files);
			}

			if(Audio294081_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is read once when the activity is created.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// Applies theme colors now; onToolbarSwatchReady applies them again with the swatch's
		// active color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView, which onPrepareDialog fills and
				// onSaveInstanceState reads for the scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case TRACK_INFO_PROGRESS_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Canceling the progress dialog cancels the running fetch and drops the dialog, so
				// the next request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
		// canShare starts true and is never changed in this file, so the share action is always
		// shown in the toolbar with the share icon.
		if (canShare)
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
		{
			menu.removeItem(R.id.share);
		}
		// A spinner requested before the menu existed starts now that refreshItem is known.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A running track info task is canceled here, so it does not post into a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			// Always shows a toast saying there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:
			{
				// The list position is saved before expanding, so refreshList scrolls back to it
				// once the new list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", ANALYTICS_LABEL);
				Analytics.trackDetailEvent(ANALYTICS_CATEGORY, "Refresh", null);
				result = true;
				break;
			}

			// Repeat choices from the menu apply only once a playlist exists and show no toast.
			case REPEAT_MODE_ALL_MENU_ITEM:
			{
				if(queue != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case REPEAT_MODE_OFF_MENU_ITEM:
			{
				if(queue != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case REPEAT_MODE_SINGLE_MENU_ITEM:
			{
				if(queue != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}

			case R.id.share:
			{
				String shareText = "";
				// The share text is picked in order: the service's now-playing text unless it is
				// the no-track string, plus the item uri when the item asks for it; then the
				// current item of queue; then the station name.
				if (audioService != null && audioService.hasTrack())
				{
					String titleText = audioService.getNowPlayingText();
					if (titleText != null && titleText.length() > 0 && ! titleText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, titleText);
					}

					AudioItem metaItem = audioService.getCurrentItem();
					if (metaItem != null && metaItem.shouldShareUri())
					{
						if (shareText.length() > 0)
						{
							shareText = shareText + " ";
						}
						shareText = shareText + metaItem.uri;
					}
				}
				else if (queue != null && queue.getCurrentIndex() != -1)
				{
					shareText = buildNowPlayingText(queue.getCurrentItem());
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				result = true;
				break;
			}

			// The shuffle entries leave result false, so the superclass also sees the selection.
			case SHUFFLE_MODE_OFF_MENU_ITEM:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case SHUFFLE_MODE_ON_MENU_ITEM:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;

			default:
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved each time the screen leaves the foreground.
		saveListPosition();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG)
		{
			// Each section is shown only when its text is non-empty; headings, rule lines and text
			// are hidden together. A missing title shows a fixed placeholder.
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
				{
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null) artistHeading.setVisibility(View.GONE);
					if(artistLine != null) artistLine.setVisibility(View.GONE);
					if(artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null) albumHeading.setVisibility(View.GONE);
					if(albumLine != null) albumLine.setVisibility(View.GONE);
					if(albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null) yearHeading.setVisibility(View.GONE);
					if(yearLine != null) yearLine.setVisibility(View.GONE);
					if(yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out; a
						// saved position can then be restored.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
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
				}
				else
				{
					if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == TRACK_INFO_PROGRESS_DIALOG)
		{
			// Showing the progress dialog starts the fetch. Live streams use MetadataFetchTask,
			// assets use AssetMetadataTask and other items use FileMetadataTask, and each reports
			// back through showTrackInfo.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A stream whose uri failed last time is not fetched again and opens with
					// empty metadata.
					if (isNewTrackInfo(item.uri))
					{
						pendingItem = item;
						MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
						{
							@Override
							public void onResult(StreamMetadata metadata)
							{
								trackInfoTask = null;
								pendingItem = null;
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String url, int code)
							{
								// The failing uri is stored for isNewTrackInfo.
								lastInvalidHtml = url;
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					pendingItem = item;
					MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
					{
						@Override
						public void onResult(StreamMetadata metadata)
						{
							trackInfoTask = null;
							pendingItem = null;
							showTrackInfo(item, metadata);
						}
					};
					if (item.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String uri = item.uri;
							String folder = queue != null ? queue.folder : null;
							// With playlist folder "audio" and uri "a.mp3" the asset path is
							// "audio/a.mp3"; with a null or empty folder it is "a.mp3".
							String path = folder != null && ! "".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e1)
						{
							// If the asset cannot be opened, the dialog still opens, with null
							// metadata, showing the item's title and description.
							e1.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else
					{
						FileMetadataTask fileTask = new FileMetadataTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// Without an item the progress dialog is removed on the next main thread pass and
				// the error is recorded for analytics.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					});
				}
				Analytics.trackDetailEvent(ANALYTICS_CATEGORY, "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;

		item = menu.findItem(MODE_SHUFFLE_MENU);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Marks the submenu entry that matches the stored mode, so the checked state
				// follows changes made by the indicator buttons.
				int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? SHUFFLE_MODE_OFF_MENU_ITEM : SHUFFLE_MODE_ON_MENU_ITEM);
				MenuItem selectedItem = subMenu.findItem(id);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(MODE_REPEAT_MENU);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int id = REPEAT_MODE_OFF_MENU_ITEM;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						id = REPEAT_MODE_OFF_MENU_ITEM;
						break;
					case ONE_TRACK:
						id = REPEAT_MODE_SINGLE_MENU_ITEM;
						break;
					case ALL_TRACKS:
						id = REPEAT_MODE_ALL_MENU_ITEM;
						break;
				}
				MenuItem selectedItem = subMenu.findItem(id);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
				// A result of 0 is PERMISSION_GRANTED. The position is read from pendingPosition,
				// since the callback carries only the request code.
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending action is cleared whatever the outcome, so a later grant cannot act on an
		// old position.
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Expandable playlists are refreshed when the user comes back. EXPANDED status expands
		// again, SAVED status reloads the file with the one-day max age, and other statuses do
		// nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio294081_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(PLAYLIST_CACHE_DURATION_MILLISECS);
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
		// Marks a configuration change in progress; onPause resets it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is saved only when a fetch is running, and onCreate treats its presence
		// as a pending dialog.
		if (pendingItem != null)
		{
			outState.putParcelable(PENDING_TRACK_INFO_ITEM, pendingItem);
		}
		outState.putString(BAD_TRACK_INFO_HTML, lastInvalidHtml);

		outState.putBoolean(TRACK_INFO_SHOWN_STATE, showingTrackInfo);

		// The scroll position is read from the open dialog's view; otherwise the last known value
		// stays in the field and is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_STATE, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_STATE, startProgressWhenReady);
		outState.putBoolean(REFRESH_ACTION_STATE, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE_STATE, playlistExpandable);
		outState.putString(STATUS_TEXT_STATE, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds the player and cache services together, once per start. The START intent with
		// BIND_AUTO_CREATE creates the service if needed, and onServiceConnected finishes the
		// setup.
		if (! serviceBound && ! serviceBinding)
		{
			serviceBinding = true;
			Intent startIntent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra(ARG_PLAYER_TYPE, 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if onStop has not already cleared it, so
		// repeated starts do not register it twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.Audio294081.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.telvoto.malayalamradionews.Audio294081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telvoto.malayalamradionews.Audio294081.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telvoto.malayalamradionews.Audio294081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telvoto.malayalamradionews.Audio294081.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// AudioCacheServiceReceiver to play a track once "Download and play" has cached it
		if (cacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
			{
				registerReceiver(cacheServiceReceiver, filter);
			}
		}

		// Updates the controls now when the service was already bound; otherwise
		// onServiceConnected does it.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on every stop unless a save is already running.
		if (playlistExpandable && ! Audio294081_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets both flags, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }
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
		if (cacheServiceReceiver != null)
		{
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again, and the spinner is
		// cleared because the menu may be rebuilt.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int activeColor)
	{
		// -1 means no swatch. The control bar keeps its background, but the colors are still
		// applied.
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
			if (view != null)
			{
				view.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColors(activeColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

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
			final String action = intent.getAction();
			if ("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.telvoto.malayalamradionews.Audio294081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is decided before queue is replaced. The service gets the new playlist only
				// if it held none or held the old queue.
				boolean updatePlaylist = false;
				if(audioService != null)
				{
					Playlist svcPlaylist = audioService.getPlaylist();
					if(svcPlaylist == null || svcPlaylist.isSamePlaylist(queue))
					{
						updatePlaylist = true;
					}
				}

				// The modes are read from preferences before the swap and applied to the loaded
				// playlist, so stored choices override whatever the file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio294081_PlaylistManager.getCurrentPlaylist();
				if(playlist != null)
				{
					queue = playlist;
					queue.repeatMode = repeatMode;
					queue.shuffleMode = shuffleMode;
					syncServicePlaylist(queue);
					refreshList();
					updateModeIndicators();
					// The loaded playlist is saved again right away, together with the modes just
					// applied.
					savePlaylist();
					if(updatePlaylist)
					{
						audioService.setPlaylist(queue);
						audioService.playerType = 0;
					}
					isSeekBarRefreshNeeded();
					updateSeekBar();
					isLoggingEnabled();
					if (audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
					isCacheSyncEnabled();
				}
			}
			else if ("com.telvoto.malayalamradionews.Audio294081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist could be loaded, the playlist is built again by expanding
				// it.
				expandPlaylist();
			}
			else if ("com.telvoto.malayalamradionews.Audio294081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same swap as after a load, without saving, since the expand request already
				// asked the manager to save; the spinner stops whether or not a playlist arrived.
				boolean updatePlaylist = false;
				if(audioService != null)
				{
					Playlist svcPlaylist = audioService.getPlaylist();
					if(svcPlaylist == null || svcPlaylist.isSamePlaylist(queue))
					{
						updatePlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio294081_PlaylistManager.getCurrentPlaylist();
				if(playlist != null)
				{
					queue = playlist;
					queue.repeatMode = repeatMode;
					queue.shuffleMode = shuffleMode;
					syncServicePlaylist(queue);
					refreshList();
					updateModeIndicators();
					if(updatePlaylist)
					{
						audioService.setPlaylist(queue);
						audioService.playerType = 0;
					}
					isCacheSyncEnabled();
				}
				stopRefreshAnimation();
			}
			else if (! "com.telvoto.malayalamradionews.Audio294081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.telvoto.malayalamradionews.Audio294081.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR broadcasts reach here, and only an ERROR_EXPANDING status acts, by
				// stopping the spinner. PLAYLIST_SAVED gets no handling.
				String status = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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
			isCacheSyncEnabled();
			// A track of this queue that "Download and play" has cached plays as a clicked one.
			if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && queue != null)
			{
				// Both DOWNLOADED and ALREADY_IN_CACHE arrive here. Only broadcasts with AUTOPLAY
				// set and a uri found in queue start a track.
				int index = queue.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
				if (index >= 0)
				{
					playTrack(index);
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this activity's playlist, so another
			// screen's playback does not change these controls.
			if (isCurrentPlaylistActive())
			{
				if("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
					intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
					// Expects the STATE extra to name a PlaybackState constant. Preparing and
					// Playing show the pause button and stop blinking, Paused blinks, and Stopped
					// resets the bar and blanks the title.
					switch(AudioService.PlaybackState.valueOf(state))
					{
						case Preparing:
							if(audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseVisibility(true);
							stopBlinking();
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseVisibility(false);
							stopBlinking();
							// The title is blanked on stop only when it shows something other than
							// the no-track text.
							if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						case Playing:
							isSeekBarRefreshNeeded();
							updateSeekBar();
							updatePlayPauseVisibility(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseVisibility(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Every state change redraws the list, so rows show the current track's state.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// Pushed positions move the bar directly, between the once-a-second polls.
						int position = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						isLoggingEnabled();
					}
				}
				else if("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					isNowPlayingTextEnabled();

					String text = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. Non-empty text arriving while
					// stopped is blanked, unless the title already shows the no-track text.
					if(text != null && text.length() != 0)
					{
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && ! statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
					else
					{
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				}
				else if(! "com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)
						&& "com.telvoto.malayalamradionews.broadcast.ERROR".equals(action))
				{
					// Service errors replace the track title with the message; TRACK_CHANGED gets
					// no handling.
					String error = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
					if(error != null)
					{
						setTrackTitle(error);
					}
				}
			}
		}
	}

	final class CacheSyncTask extends AsyncTask
	{
		Audio294081 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// Reconciles cache entries with the queue in the background: persistent flags whose
			// files are gone are dropped, queued downloads start, and playing marks move to the
			// one track the service is actually playing. The result says whether anything changed.
			if (activity.queue != null && activity.cacheService != null)
			{
				boolean cacheAvailable = CacheSettings.isCacheAvailable();
				boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isQueuePlaying = activity.queue.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in, so no
					// item of this queue counts as playing.
					AudioItem playingItem = isQueuePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.queue.size();
					for (int i = 0; i < trackCount; ++i)
					{
						// Checked once per track, so a cancel stops the loop at the next item.
						if (isCancelled()) break;
						AudioItem item = activity.queue.getItem(i);
						if (item != null)
						{
							String trackUri = item.uri;
							boolean isPlaying = item.isSameAs(playingItem);
							if (activity.cacheService.containsItem(trackUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(trackUri);
								// With the cache available, the persistent flag is dropped only
								// when the local file is missing. Without it, the flag is always
								// dropped.
								if (cacheItem.persistent)
								{
									if (cacheAvailable)
									{
										// The flag is cleared only for a non-empty uri whose
										// cached file does not exist.
										boolean localExists = activity.cacheService != null && trackUri != null && trackUri.length() > 0 && new File(activity.cacheService.getFilePath(trackUri)).exists();
										if (localExists == false)
										{
											activity.cacheService.setPersistent(trackUri, false);
											changed = true;
										}
									}
									else
									{
										activity.cacheService.setPersistent(trackUri, false);
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a QUEUED track is downloaded unless it
								// cannot be downloaded or is a live stream.
								if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && ! item.type.isLiveStream())
									{
										activity.cacheService.downloadAudio(item.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (! isQueuePlaying || ! isPlaying))
								{
									// A cache entry still marked as playing or streaming is set to
									// STOPPED when it is not the track the service is playing from
									// this queue.
									activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing track is marked STREAMING or PLAYING by how the service
							// plays it, or PAUSED when paused.
							if (isQueuePlaying && isPlaying)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the player service only the persistent flags are checked; no play
					// state changes.
					int trackCount = activity.queue.size();
					for (int i = 0; i < trackCount; ++i)
					{
						if (isCancelled()) break;
						AudioItem item = activity.queue.getItem(i);
						if (item != null)
						{
							String trackUri = item.uri;
							if (activity.cacheService.containsItem(trackUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(trackUri);
								if (cacheItem.persistent)
								{
									if (cacheAvailable)
									{
										boolean localExists = activity.cacheService != null && trackUri != null && trackUri.length() > 0 && new File(activity.cacheService.getFilePath(trackUri)).exists();
										if (localExists == false)
										{
											activity.cacheService.setPersistent(trackUri, false);
											changed = true;
										}
									}
									else
									{
										activity.cacheService.setPersistent(trackUri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.queue != null)
				{
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			// Boxed, because the raw AsyncTask result type is Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The list is redrawn only when something changed and the task was not canceled.
			if (! isCancelled() && changed && activity.recycler != null)
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
