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
 * Serves as the click listener for every control button, the tap listener for playlist rows and
 * the builder of each row's context menu, so every user action on this screen ends up in one of
 * its methods.
 */
public class Audio136701 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the "material"
	 * parent can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * True only when onCreate ran without saved state. Whichever of onServiceConnected or
	 * updateList first sees both a playlist and a bound service uses it to auto-play track 0 at
	 * most once, then clears it.
	 */
	private boolean initialLoad;
	/**
	 * Set when a non-configuration instance is being retained and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Filled in onCreateOptionsMenu only when the refresh action is kept; while it is null,
	 * showRefreshAction can only record a request in showRefreshProgress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spinner was asked for before the menu existed; onCreateOptionsMenu then
	 * applies it. It is saved under "StartProgressWhenActionReady".
	 */
	private boolean showRefreshProgress;
	/**
	 * Decides whether the refresh menu item survives onCreateOptionsMenu; it is set for expandable
	 * playlists and restored across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Whether the playlist comes from the playlist manager (file load or expand) rather than
	 * straight from resources. It gates saving in onStop and the status check in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * The activity's playlist. On connect it may be replaced by the service's own instance, which
	 * keeps the shuffled order, and it is also replaced when the manager broadcasts a loaded or
	 * expanded playlist.
	 */
	private Playlist currentPlaylist;
	private int toolbarColor;

	/**
	 * Cancelled and dropped in onStop so a sync doesn't outlive the bound cache service.
	 */
	private CacheSyncTask cacheSyncTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. The Stopped
	 * handling compares it with the "no track" string, and it is saved and restored with the
	 * instance state.
	 */
	private String statusText;

	/**
	 * -1 means no station chosen yet; onCreate replaces it with the default station id, which
	 * share texts use when no track can be named.
	 */
	int stationId = -1;

	private static boolean enabled = true;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private CacheServiceHolder cacheServiceHolder;

	/**
	 * Ringtone action waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, -1 none.
	 * The same number is passed as the permission request code, so onRequestPermissionsResult can
	 * map it back to a sound type.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist row the pending sound action applies to, or -1. It is reset together with
	 * pendingRequestCode on every cancel, denial or completion.
	 */
	private int pendingIndex = -1;
	/**
	 * Reloaded from the podcast preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Color for the main controls until applyThemeColor replaces it, which onCreate does right
	 * away.
	 */
	private int themeColor = 0xdfffffff;
	/**
	 * Color for the inactive shuffle and repeat indicators; the active state uses themeColor
	 * instead, so the two states look different.
	 */
	private int iconColor = 0xdfffffff;
	/**
	 * True between onServiceConnected and onStop or a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Stops onStart from issuing a second bindService while the first one is still pending; onStop
	 * clears it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate both the row menu entries and the matching handlers in
	 * onContextItemSelected. With the values here, only sharing is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on every blink tick, so the elapsed-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Started when the service reports Paused. It is stopped, with the time label forced back to
	 * visible, on Preparing, Playing and Stopped, and in onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * True while the track info dialog is meant to be on screen. Its OK and cancel handlers clear
	 * it, and onSaveInstanceState stores it so the dialog content survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * View inflated for the track info dialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog, saved and restored so a recreated dialog scrolls
	 * back to where it was.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set before the progress dialog is shown, read by
	 * onPrepareDialog to start the fetch, and saved as "GettingTrackInfo" so a fetch can resume
	 * after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task; it is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last stream whose metadata fetch reported an error. It is written from the fetch
	 * task's error callback, hence volatile, and it stops later requests from fetching the same
	 * URI again.
	 */
	volatile String lastBad7Html;

	/**
	 * On connect, adopts or seeds the service's playlist, refreshes the seek bar and indicators,
	 * and may start the one initial auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			// The binder carries a reference to the service object itself, so methods are called
			// on the service directly rather than through intents.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Runs before any playlist reconciliation, so the seek bar reflects whatever the
			// service is already playing.
			updateSeekBar();
			// A service that is already paused when the activity binds shows the blinking time at
			// once, instead of waiting for the next state broadcast.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Use the current playlist, which is known to be up to date
			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or absent service playlist gets ours, with auto-play off, so the next
				// play command has tracks to index into.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The audioService's playlist is null or empty
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				} else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
					// The audioService's playlist matches ours; adopt it to keep its order
					currentPlaylist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					// The adapter must see the same instance as currentPlaylist, or row
					// highlighting would follow the old order.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Auto plays track 0 at most once per fresh creation, under the same rule as
				// updateList: only when the service is stopped, or paused on another playlist.
				// initialLoad is false after a restore and is cleared here, so reconnects don't
				// restart playback. A service playing a different playlist is left alone.
				if (initialLoad) {
					// && binds tighter than ||, so this reads as stopped, or (paused and on
					// another playlist). For example, a service paused on this same playlist is
					// left paused, while a service paused on a different playlist starts track 0
					// here.
					if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}
			// Both indicators are read again from the stored preferences, since the service's
			// modes may differ from what the indicators last showed.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; the audioService reference stays set until onDestroy.
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Keeps a reference to the cache service and loads this playlist's cache file as soon as it
	 * connects.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;

			audioCacheService.loadCache("Audio136701_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			// cacheServiceHolder is only ever cleared here.
			cacheServiceHolder = null;
		}
	};

	// Periodically updates the seek bar while playing.
	private Runnable progressRunnable = new Runnable() {
		// Reschedules itself every 1000 ms while the service reports playing, so the chain ends by
		// itself once playback stops or pauses. updateSeekBar and the Playing broadcast start it.
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Get the current playback position.
					int position = audioService.getCurrentPosition();

					// Update seek bar progress; position will be -1 if unknown.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						// SeekBar clamps the -1 to its minimum, so the bar sits at the start while
						// the label shows 0:00.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// If we are still playing, repeat this periodically.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item: the title followed by the non-empty ones among artist,
	 * album and year in parentheses, then the URI when the item asks for it to be shared. For
	 * example, title "News", artist "A", empty album and year "2020" gives "News (A, 2020)". The
	 * local names date, storyline and credits actually hold artist, album and year. Without a
	 * title the URI alone is used, and a null item formats an empty string. The result is always
	 * wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem paudioItem) {
		String trackNowPlayingText = "";
		if (paudioItem != null) {
			String title = paudioItem.title;
			String date = paudioItem.artist;
			String storyline = paudioItem.album;
			String credits = paudioItem.year;
			if (title != null && title.length() > 0) {
				trackNowPlayingText = title;

				boolean hasDate = false;
				boolean hasStoryline = false;
				boolean hasCredits = false;
				if (date != null && date.length() > 0) {
					hasDate = true;
				}
				if (storyline != null && storyline.length() > 0) {
					hasStoryline = true;
				}
				if (credits != null && credits.length() > 0) {
					hasCredits = true;
				}
				if (hasDate || hasStoryline || hasCredits) {
					// Only the first present part goes in without a leading comma, so the
					// parentheses never start with ", ".
					trackNowPlayingText = trackNowPlayingText + " (";
					if (hasDate) {
						trackNowPlayingText = trackNowPlayingText + date;
						if (hasStoryline) {
							trackNowPlayingText = trackNowPlayingText + ", " + storyline;
						}
						if (hasCredits) {
							trackNowPlayingText = trackNowPlayingText + ", " + credits;
						}
					} else if (hasStoryline) {
						trackNowPlayingText = trackNowPlayingText + storyline;
						if (hasCredits) {
							trackNowPlayingText = trackNowPlayingText + ", " + credits;
						}
					} else if (hasCredits) {
						trackNowPlayingText = trackNowPlayingText + credits;
					}
					trackNowPlayingText = trackNowPlayingText + ")";
				}
				if (paudioItem.shouldShareUri()) {
					// The space is added only when text already exists before the URI.
					if (trackNowPlayingText.length() > 0) {
						trackNowPlayingText = trackNowPlayingText + " ";
					}
					trackNowPlayingText = trackNowPlayingText + paudioItem.uri;
				}
			} else {
				String url = paudioItem.uri;
				if (url != null && url.length() > 0) {
					trackNowPlayingText = paudioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackNowPlayingText);
	}

	/**
	 * Returns false for null and for the URI that last failed, so onPrepareDialog skips a network
	 * fetch that is known to fail and shows empty metadata instead.
	 */
	private boolean isNotLastBad7Html(String currentBad7Html) {
		boolean valid = false;
		if (currentBad7Html != null) {
			if (!currentBad7Html.equals(lastBad7Html)) {
				valid = true;
			}
		}
		return valid;
	}

	/**
	 * Records the pending action, then checks write access to external storage. If access is
	 * missing, it either shows a rationale dialog first or asks for the permission directly, and
	 * onRequestPermissionsResult finishes the job. If access is already granted, it maps code 1, 2
	 * or 3 to a ringtone type, sets the sound now and resets the pending state.
	 */
	private void requestSetSound(int pendingRequestCode, int pendingIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingIndex = pendingIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; after the user sees it, request the permission
				String explanation = this.getString(R.string.file_save_permission_request);
				// The same listener serves both dialog buttons, so it tells them apart by the
				// which argument.
				DialogInterface.OnClickListener onClickListener =
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
										// The pending code doubles as the permission request code;
										// onRequestPermissionsResult switches on 1, 2 and 3 to
										// pick the sound type.
										ActivityCompat.requestPermissions(Audio136701.this, permissions,
												Audio136701.this.pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Forget pending request upon Cancel
										Audio136701.this.pendingRequestCode = -1;
										Audio136701.this.pendingIndex = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener onCancelListener =
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// Forget pending request when canceling dialog
								Audio136701.this.pendingRequestCode = -1;
								Audio136701.this.pendingIndex = -1;
							}
						};
				showConfirmDialog(explanation, onClickListener, onCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingRequestCode);
			}
		} else {
			// Is apparently permitted, so process request now
			switch (pendingRequestCode) {
				// 1, 2 and 3 match the context menu groups for ringtone, notification sound and
				// alarm sound.
				case 1:
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Reset
			this.pendingRequestCode = -1;
			this.pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, with a maximum age in
	 * milliseconds. onCreate passes 0 while track info is showing or being fetched and
	 * ONE_DAY_MSECS otherwise. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis) {
		// Load the playlist in a background service
		Intent intent = new Intent("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.action.LOAD", null,
				Audio136701.this, Audio136701_PlaylistManager.class);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
				"Audio136701_playlist.json");
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Callback target of the metadata tasks. It clears the task and the pending item right away,
	 * then posts the dialog work to the handler so it runs on the thread that created it. The
	 * title gains the stream's current song after a blank line, and a status block of listener
	 * counts and bitrate is built from the metadata.
	 */
	private void showTrackInfo(final AudioItem paudioItem, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_PROGRESS_AUDIO_ID);
					// The empty metadata is recognized by identity with StreamMetadata.empty(),
					// not by content; in that case the status section stays blank and the dialog
					// hides it.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = paudioItem.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = paudioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = paudioItem.title;
						}
						// A status value of 0 selects the offline text; any other value selects
						// the online text.
						String metaDataStatus = metadata.status == 0 ?
								getString(R.string.metadata_status_offline) :
								getString(R.string.metadata_status_online);
						trackInfoShoutcast =
								metaDataStatus + lineSeparator +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = paudioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio136701.this.showDialog(DIALOG_TRACK_INFO_AUDIO_ID);
					// The analytics label depends only on whether this URI is the one that last
					// failed.
					if (isNotLastBad7Html(paudioItem.uri)) {
						Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Shuffle on only recolors the current drawable with themeColor; sequential puts the plain
	 * shuffle icon back and uses the dimmer iconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Set shuffle indicator, color changes when enabled
		ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			switch (shuffleMode) {
				case SHUFFLE: {
					shuffleIndicatorView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL:
				default: {
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, saves it under
	 * "PLAYLIST_MODE" and toasts when text is given (the menu passes null, so it stays silent).
	 * When both references point to the same playlist, the first shuffle already reorders it,
	 * hasSameOrder holds and the service copy is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// A service playlist that differs in order, or the absence of our own playlist,
				// gets its own shuffle; a matching order is kept so the service's notion of the
				// current track still lines up.
				if (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist)) {
					// Not in the same order; re-shuffle
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Store preference
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// away.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
	 * themeColor; OFF shows the plain icon in iconColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// Set repeat indicator, color changes when enabled
		ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			switch (repeatMode) {
				case ONE_TRACK: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicatorView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				default: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The service gets the mode through its setter while our playlist gets it as a field; the mode
	 * is then saved under "REPEAT_MODE", which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// Store preference
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by which; dismissing by back
	 * or outside touch goes only to the cancel listener. Callers use both paths to clear the
	 * pending request.
	 */
	private void showConfirmDialog(String message,
								   final DialogInterface.OnClickListener onClickListener,
								   final DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	/**
	 * One Toast is created lazily and reused, so quick repeated taps replace the text shown rather
	 * than queueing one toast per tap.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio136701_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Returning from the system write-settings screen re-checks canWriteSettings instead of
	 * trusting resultCode. If writing is allowed and a request is pending, it moves on to the
	 * storage-permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_AUDIO) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingIndex != -1) {
					// Received permission; repeat dialog request
					requestSetSound(pendingRequestCode, pendingIndex);
				}
			} else {
				// Permission declined; reset
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The running metadata task is cancelled so its callback can't show a dialog on a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		// Dispose of service
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Each pause records the list scroll position and the current track in the activity's own
	 * preferences; updateList later scrolls back to that position.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Save scroll position
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the track info dialog state, the pending fetch item, the last failed URI and the
	 * refresh/expand flags; onCreate reads the same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		if (pendingTrackItem != null) {
			out.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		out.putString("LastBad7Html", lastBad7Html);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view at save time, so the restored dialog
		// reopens at the same spot.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					out.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);
		out.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		out.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being carried across a configuration change; onPause clears
		// the mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable playlists, reacts to work the manager finished while the activity was
	 * stopped. Status EXPANDED starts a new expand, and status SAVED reloads the file with a
	 * one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			// Reload the playlist if a background save or expand has finished
			PlaylistStatus status = Audio136701_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(ONE_DAY_MSECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds the audio service with a START action and player type 0 unless a bind is already done
	 * or pending, binds the cache service, and registers the four receivers. Each receiver field
	 * is null after onStop, so every start registers exactly one of each.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Get preferred player type
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Bind to the media service to update play state
		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				Intent intent =
						new Intent(
								"com.telvoto.malayalamradionews.audio.action.START",
								null,
								Audio136701.this,
								AudioService.class);
				intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound on every start; onStop unbinds it only when the connection
		// callback has set audioCacheBound.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// AudioCacheServiceReceiver to play a track once "Download and play" has cached it
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}
		// Called after binding is requested; the connection callback calls it again once the
		// service is actually available.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters and nulls all receivers, and drops the cached
	 * title and seek bar views so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Save the playlist so it can be restored when the user returns
		if (playlistExpandable) {
			if (!Audio136701_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from the media service
		if (serviceBound) {
			// Both bind flags are cleared, so the next onStart issues a fresh bindService.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioCacheBound) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Forget cached views
		titleView = null;
		seekBar = null;
		// A spinner left running would be stale when the activity returns; hideRefreshAction also
		// clears any deferred spinner request.
		hideRefreshAction();
	}

	/**
	 * Builds the track info dialog, keeping its inflated view in trackInfoView for onPrepareDialog
	 * and for saving the scroll offset, and the indeterminate progress dialog shown while metadata
	 * loads.
	 */
	@Override
	protected Dialog onCreateDialog(int paudioId) {
		Dialog dialog;
		switch (paudioId) {
			case DIALOG_TRACK_INFO_AUDIO_ID: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Both OK and cancel clear showingTrackInfo, so a closed dialog is not recreated
				// after a restore.
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case DIALOG_PROGRESS_AUDIO_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait aborts the running fetch and forgets the pending item; the
				// dialog is removed, not just dismissed, so the next request builds it afresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface di) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS_AUDIO_ID);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(paudioId);
				break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, fills each section from the trackInfo fields. Artist, album, year,
	 * stream status and description each show or hide their heading, divider line and text
	 * together, depending on whether the value is non-empty. For the progress dialog, this is
	 * where the metadata fetch actually starts.
	 */
	@Override
	protected void onPrepareDialog(int paudioId, Dialog dialog) {
		super.onPrepareDialog(paudioId, dialog);
		if (paudioId == Audio136701.DIALOG_TRACK_INFO_AUDIO_ID) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView;
				View view;

				// Show title or no title message
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Show artist, album and year, if any
				view = trackInfoView.findViewById(R.id.artist_heading);
				View viewArtistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (viewArtistLine != null) {
						viewArtistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (viewArtistLine != null) {
						viewArtistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				View viewAlbumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (viewAlbumLine != null) {
						viewAlbumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (viewAlbumLine != null) {
						viewAlbumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				View viewYearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (viewYearLine != null) {
						viewYearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (viewYearLine != null) {
						viewYearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Show SHOUTcast status, if any
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				View viewShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (viewShoutcastLine != null) {
						viewShoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (viewShoutcastLine != null) {
						viewShoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Show description, if any
				view = trackInfoView.findViewById(R.id.description_heading);
				View viewDescriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (viewDescriptionLine != null) {
						viewDescriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling earlier would be limited by the old content height.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (viewDescriptionLine != null) {
						viewDescriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (paudioId == Audio136701.DIALOG_PROGRESS_AUDIO_ID) {
			// The fetch chooses by track kind. Live streams use MetadataFetchTask unless their URI
			// failed before. Assets use AssetMetadataTask on an asset file descriptor. Everything
			// else uses FileMetadataTask on the URI. Each result path ends in showTrackInfo.
			final AudioItem trackItem = this.pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isNotLastBad7Html(trackItem.uri)) {
						this.pendingTrackItem = trackItem;
						MetadataFetchTask.ResultListener listener =
								new MetadataFetchTask.ResultListener() {
									public void onResult(StreamMetadata metadata) {
										showTrackInfo(trackItem, metadata);
									}

									// Only the failing URI is recorded, so the next info request
									// for that stream skips the network.
									public void onError(String url, int code) {
										lastBad7Html = url;
									}
								};
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] {trackItem.uri});
					} else {
						// A URI that failed before gets the dialog right away, with empty metadata
						// and no network request.
						showTrackInfo(trackItem, StreamMetadata.empty());
					}
				} else {
					this.pendingTrackItem = trackItem;

					MetadataFetchTask.ResultListener listener =
							new MetadataFetchTask.ResultListener() {
								public void onResult(StreamMetadata metadata) {
									showTrackInfo(trackItem, metadata);
								}
							};
					if (trackItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileName = trackItem.uri;
							String folder = currentPlaylist != null ? currentPlaylist.folder : null;
							// Asset names are relative to the playlist folder: folder "audio" and
							// URI "a.mp3" open "audio/a.mp3". A null or empty folder opens the URI
							// as it is.
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_PROGRESS_AUDIO_ID);
										if (trackItem.title != null) {
											String message = trackItem.title;
											message += "\nURI: " + trackItem.uri;
											String separator = System.getProperty("line.separator");
											String description = trackItem.description;
											if (description != null && description.length() > 0) {
												message += separator + description;
											}
											trackInfoTitle = message;
										} else {
											trackInfoTitle = "URI: " + trackItem.uri;
										}
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = "";
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										Audio136701.this.showDialog(DIALOG_TRACK_INFO_AUDIO_ID);
									}
								});
							}
						}
					} else {
						FileMetadataTask fileTask = new FileMetadataTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] {trackItem.uri});
					}
				}
			} else {
				// With no pending item, for example after a restore without one, an error message
				// takes the place of the track info.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_PROGRESS_AUDIO_ID);
							String string = getString(R.string.error_could_not_get_selected_item);
							trackInfoTitle = string;
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoShoutcast = "";
							trackInfoDescription = null;
							showingTrackInfo = true;
							Audio136701.this.showDialog(DIALOG_TRACK_INFO_AUDIO_ID);
						}
					});
				}
				Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Shows the share action as an icon when sharing is enabled and removes it otherwise. The
	 * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
	 * menu existed is applied now that the item can be found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// Holding the item lets showRefreshAction and hideRefreshAction swap its action view
			// later on.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress) {
				// Progress was requested before the menu existed
				showRefreshAction();
			}
		} else {
			// Remove refresh as it is not used
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Inflates and wires the control strip, sets up the list, restores the saved state and then
	 * picks the playlist source. If the manager is busy, it waits for that work's broadcast. If
	 * the playlist can be expanded, it loads the file. Otherwise it builds the playlist from
	 * resources and shows it at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio136701_activity_title);

		// Placeholder for controls, colored later by onToolbarSwatchReady()
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id rather than taking the stub's.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			shuffleIndicatorView.setOnClickListener(this);
		}

		ImageButton repeatIndicatorView = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			repeatIndicatorView.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the first creation picks the default station; an id that is already set is kept.
		if (stationId == -1) {
			stationId = StationNames.getDefaultStationId(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved status text goes straight back into the title view, since no playback
			// broadcast may come to restore it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh creation may auto-play; after a restore the service's state is left as it
		// is.
		this.initialLoad = savedInstanceState == null;
		if (Audio136701_PlaylistManager.isLoadingOrExpanding(this)) {
			// A previous load or expand is still running; don't start a new one
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio136701_track_types,
						R.array.Audio136701_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expand shows the spinner now; its PLAYLIST_EXPANDED or error broadcast
			// hides it again.
			if (Audio136701_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio136701_track_types,
					R.array.Audio136701_track_files);
			if (playlistExpandable) {
				// Not all playlists can be expanded
				needRefreshAction = true;
				// 0 is passed while track info is showing or being fetched; otherwise the file may
				// be up to one day old.
				long maxAgeMillis = showingTrackInfo || gettingTrackInfo ? 0: ONE_DAY_MSECS;
				loadPlaylistFromFile(maxAgeMillis);
			} else {
				// Build the playlist directly from the tracks defined in resources
				Playlist.PlaylistExpander paudioListExpander = new Playlist.PlaylistExpander(this);
				paudioListExpander.id = "Audio136701/playlist_350193_377069_136701";
				Playlist.PlaylistExpander resourceExpander =
						paudioListExpander.fromResources(this,
									R.array.Audio136701_track_files,
									R.array.Audio136701_track_titles,
									R.array.Audio136701_track_descriptions,
									R.array.Audio136701_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				currentPlaylist = resourceExpander.build();
				updateList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, container);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			int rotation = display.getRotation();
			lastRotation = rotation;
		}

		// Update colors with default setting until palette is ready in onToolbarSwatchReady()
		applyThemeColor(-1);
	}

	/**
	 * Play hands our playlist to the service and starts it at the playlist's current index. Pause
	 * and stop send service commands. Prev and next command the service only when it is on our
	 * playlist; otherwise they just move our current index and redraw the list. Shuffle toggles,
	 * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Every service command is a
	 * no-op until the service is connected.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 0;
						// Send a Play command
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// With no playlist, playback starts at index 0.
						int startIndex = 0;
						if (currentPlaylist != null) {
							startIndex = currentPlaylist.getCurrentIndex();
						}
						intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", startIndex);
						intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Audio", "Play", "Audio136701");
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						// Send a Pause command
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						// Send a Stop command
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev: {
					// A true result here implies audioService is non-null, which the service call
					// below needs.
					boolean isCurrent = isCurrentPlaylistPlaying();
					if (isCurrent) {
						// Send a Prev command
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (currentPlaylist != null) {
						// Update the current track in the playlist
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					boolean isCurrent = isCurrentPlaylistPlaying();
					if (isCurrent) {
						// Send a Next command
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (currentPlaylist != null) {
						currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						default: {
							break;
						}
					}
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Row menus encode the track index as the item id and the action as the group id: 1 to 3 set
	 * sounds, 4 shares, 6 shows info, 11 and 12 download with or without playing, 13 cancels a
	 * download, 14 and 15 play, 16 pauses, 17 stops, 18 restarts, and 19 deletes the local copy.
	 * Item id -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// The item id holds the track index; the group id holds the action
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1: {
				// Set as Ringtone
				if (!ringtoneAllowed) {
					break;
				}
				// From API 23, setting a sound first needs the write-settings grant through the
				// system screen. onActivityResult then resumes with requestSetSound, which may in
				// turn ask for storage access before setRingtone runs.
				if (Build.VERSION.SDK_INT >= 23) {
					// Check if setting ringtone requires permission
					if (!canWriteSettings()) {
						requestWriteSettings(1, index);
					} else {
						requestSetSound(1, index);
					}
				} else {
					requestSetSound(1, index);
				}
				break;
			}
			case 2: {
				// Set as Notification Sound
				if (!notificationAllowed) {
					break;
				}
				if (Build.VERSION.SDK_INT >= 23) {
					// Check if setting ringtone requires permission
					if (!canWriteSettings()) {
						requestWriteSettings(2, index);
					} else {
						requestSetSound(2, index);
					}
				} else {
					requestSetSound(2, index);
				}
				break;
			}
			case 3: {
				// Set as Alarm Sound
				if (!alarmAllowed) {
					break;
				}
				if (Build.VERSION.SDK_INT >= 23) {
					// Check if setting ringtone requires permission
					if (!canWriteSettings()) {
						requestWriteSettings(3, index);
					} else {
						requestSetSound(3, index);
					}
				} else {
					requestSetSound(3, index);
				}
				break;
			}
			case 4: {
				// Share
				if (!shareAllowed) {
					break;
				}
				Intent shareIntent = null;
				if (currentPlaylist != null) {
					// getItem may return null for an out-of-range index, which shows an error
					// toast instead of sharing.
					AudioItem paudioItem = currentPlaylist.getItem(index);
					if (paudioItem != null) {
						String nowPlayingText = getNowPlayingText(paudioItem);
						// If there is no currently selected track, share text without specifying track
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			}
			case 6: {
				// Track Info (from context menu)
				if (currentPlaylist == null) {
					break;
				}
				AudioItem paudioItem = currentPlaylist.getItem(index);
				if (paudioItem == null) {
					break;
				}

				// Only the item is stored here; showDialog goes through onPrepareDialog, which
				// starts the fetch.
				paudioItem.type.isLiveStream();
				pendingTrackItem = paudioItem;
				showDialog(DIALOG_PROGRESS_AUDIO_ID);
				break;
			}
			case 11: {
				// Download and play
				if (currentPlaylist == null) {
					break;
				}
				AudioItem paudioItem = currentPlaylist.getItem(index);
				if (paudioItem == null) {
					break;
				}
				// Live streams and items that can't be downloaded are skipped silently.
				if (!paudioItem.isDownloadable() || paudioItem.type.isLiveStream()) {
					break;
				}

				// A bound cache service is called directly with auto-play on; otherwise the
				// DOWNLOAD intent carries the same request. Either way AudioCacheServiceReceiver
				// plays the track when the cache broadcasts with auto-play set.
				if (audioCacheService != null) {
					audioCacheService.downloadAudio(paudioItem.uri, false, true);
				} else {
					Intent intent =
							new Intent(
									"com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
					intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", paudioItem.uri);
					intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
					startService(intent);
				}
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio136701");
				break;
			}
			case 12: {
				// Download without playing
				if (currentPlaylist == null) {
					break;
				}
				AudioItem paudioItem = currentPlaylist.getItem(index);
				if (paudioItem == null) {
					break;
				}
				if (!paudioItem.isDownloadable() || paudioItem.type.isLiveStream()) {
					break;
				}

				if (audioCacheService != null) {
					audioCacheService.downloadAudio(paudioItem.uri, false, false);
				} else {
					Intent intent =
							new Intent(
									"com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
					intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", paudioItem.uri);
					intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
					startService(intent);
				}

				break;
			}
			case 13: {
				// Cancel Download
				if (currentPlaylist == null) {
					break;
				}
				// Cancelling needs the bound service; there is no intent fallback for this action.
				if (audioCacheService == null) {
					break;
				}

				AudioItem paudioItem = currentPlaylist.getItem(index);
				if (paudioItem == null) {
					break;
				}

				audioCacheService.cancelDownload(paudioItem.uri);
				break;
			}
			case 14: {
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio136701");
				break;
			}
			case 15: {
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio136701");
				break;
			}
			case 16: {
				// Pause
				if (audioService == null || currentPlaylist == null) {
					break;
				}

				// Only pause the current track
				if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
					if (currentPlaylist.isCurrentIndex(index)) {
						// Send a Pause command
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				// Stop
				if (audioService == null || currentPlaylist == null) {
					break;
				}

				// Only stop the current track
				if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
					if (currentPlaylist.isCurrentIndex(index)) {
						// Send a Stop command
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18: {
				// Restart
				if (audioService == null || currentPlaylist == null) {
					break;
				}

				// The service's current track is rewound to 0 and its saved cache progress reset.
				// Any other row only has its saved progress reset, which needs the cache service.
				// The list redraws whenever either path ran.
				boolean needsUpdate = false;
				if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(index)) {
					// Restart the current track from the beginning
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
					}
					needsUpdate = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
					needsUpdate = true;
				}
				if (needsUpdate) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: {
				// Clear Local Download
				if (currentPlaylist == null) {
					break;
				}
				AudioItem paudioItem = currentPlaylist.getItem(index);
				if (paudioItem == null) {
					break;
				}
				// With no bound cache service, the delete goes through a DELETE intent keyed by
				// the item's URI.
				if (audioCacheService != null) {
					audioCacheService.deleteItem(paudioItem.uri);
				} else {
					Intent intent = new Intent(
							"com.telvoto.malayalamradionews.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", paudioItem.uri);
					startService(intent);
				}
				break;
			}
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Handles the toolbar share, refresh, mode and stop items. Items that return false fall
	 * through to the superclass as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.share: {
				String nowPlayingText = "";
				// While the service holds a track, the text comes from its now-playing title (the
				// "no track" placeholder is skipped) plus the URI when the item asks for it.
				// Otherwise the playlist's current item is used, and as a last resort the station
				// name.
				if (audioService != null && audioService.hasTrack()) {
					// A track is playing or paused
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + currentItem.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					// A track is current, but not playing or paused
					nowPlayingText = getNowPlayingText(currentPlaylist.getCurrentItem());
				}
				// If there is no currently selected track, share text without specifying track
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				result = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.refresh: {
				// Reload the tracks and files
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio136701");
				Analytics.trackDetailEvent("Audio", "Refresh", null);
				result = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Returning false after changing the mode also hands the item to
				// super.onOptionsItemSelected.
				result = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result =  false;
				break;
			}
			case R.id.repeat_mode_off: {
				// Without a playlist the repeat mode is left unchanged and the item falls through
				// to the superclass.
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
			}
			case R.id.stop: {
				// Send a Stop command
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}
			default: {
				result = false;
				break;
			}
		}
		// The superclass is consulted only for items not handled here, or for those that returned
		// false.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Each time the menu opens, the radio item matching the stored shuffle and repeat modes is
	 * checked, so the menu stays in step with changes made through the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Mark radio shuffle mode selection
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				shuffleItem =
						shuffleMenu.findItem(
								shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
										R.id.shuffle_mode_off :
										R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		// Mark radio repeat mode selection
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int repeatId = 0;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any mode other than OFF, ONE_TRACK or ALL_TRACKS marks off.
				if (repeatMode == Playlist.RepeatMode.OFF) {
					repeatId = R.id.repeat_mode_off;
				} else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
					repeatId = R.id.repeat_mode_single;
				} else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
					repeatId = R.id.repeat_mode_all;
				} else {
					// Unknown mode; mark off
					repeatId = R.id.repeat_mode_off;
				}
				repeatItem = repeatMenu.findItem(repeatId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the pending sound types from requestSetSound, and only the first
	 * grant result is checked. The pending state is reset afterwards in every case, including a
	 * denial or an unrelated code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reset
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * A toolbarColor of -1 leaves the control strip background as it was; the text color is passed
	 * on, where -1 again means use the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(toolbarTextColor);
	}

	/**
	 * themeColor comes from the argument, or, for -1, from the toolbar theme's primary text color;
	 * without a theme attribute the old value is kept. iconColor starts equal to themeColor and,
	 * with a theme, becomes the theme's secondary text color derived from it. Play, pause, prev,
	 * next, the title and the times use themeColor; the shuffle and repeat indicators use
	 * iconColor.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			final int themeId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.themeColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, themeId));
			}
		} else {
			this.themeColor = themeColor;
		}
		this.iconColor = this.themeColor;
		// The theme is resolved again because the -1 branch above may not have run.
		final int themeId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.iconColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, themeId), this.themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Ignores every broadcast unless the service's playlist is ours. Preparing resets the title
	 * and position, Playing restarts seek bar updates, Paused starts the blinking time, and
	 * Stopped resets the position and clears the title. Each state change also redraws the list so
	 * row states follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrent = isCurrentPlaylistPlaying();
			if (isCurrent) {
				if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
					intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState) {
						case Preparing: {
							if (audioService != null) {
								// The title is refreshed as soon as a new track starts preparing,
								// before any text-changed broadcast arrives.
								setTrackTitle(audioService.getNowPlayingText());
							}
							updateControls(true);
							if (Audio136701.this.blinkTimer != null) {
								if (currentTimeView != null) {
									Audio136701.this.blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}
						case Playing: {
							// updateSeekBar posts the progress runnable, which then keeps ticking
							// while playback lasts.
							Audio136701.this.updateSeekBar();
							updateControls(true);
							if (Audio136701.this.blinkTimer != null) {
								if (currentTimeView != null) {
									Audio136701.this.blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}
						case Paused: {
							updateControls(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						}
						case Stopped: {
							// onStop nulls seekBar, so it may need looking up again here.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updateControls(false);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// The "no track" message stays; any other title is blanked when
							// playback stops.
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								// Clear the now playing title when playback is stopped, but keep
								// the no track message
								setTrackTitle("");
							}
							break;
						}
						default: {
							break;
						}
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".
						equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".
						equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
					// An empty text shows "no track". A non-empty text is blanked while the
					// service is stopped, unless the title already shows "no track".
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						// Show blank now playing text after stop, but keep the no track message
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".
						equals(action)) {
					// Nothing to do on track change
				} else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Plays a track of this playlist once the cache reports it downloaded or already cached, but
	 * only when the broadcast has auto-play set. A URI that isn't in this playlist gives index -1
	 * and is ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track of this playlist that "Download and play" has cached plays as a clicked one.
			if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && currentPlaylist != null) {
				int index = currentPlaylist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
				if (index >= 0) {
					playTrack(index);
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the possible parent activities, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names for toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String paudioTypeName = null;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				paudioTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				paudioTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				paudioTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return paudioTypeName;
	}

	/**
	 * Refuses to run when external storage isn't mounted, when there is no playlist, when the
	 * index is invalid, or when the track is a live stream. A ringtone also needs a phone radio.
	 * Otherwise SetRingtoneService gets the item, the playlist folder and the type, and reports
	 * back through the SetRingtoneReceiver actions.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (null == Environment.getExternalStorageState()
				|| !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else if (currentPlaylist != null) {
			AudioItem paudioItem = null;
			if (currentPlaylist.isValidIndex(index)) {
				paudioItem = currentPlaylist.getItem(index);
			}
			if (paudioItem != null) {
				boolean remote = paudioItem.type.isLiveStream();
				if (remote) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					// Wifi-only devices could theoretically set notifications and alarms
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// Set the sound in a background service
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", paudioItem);
					intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shared preferences file that holds "REPEAT_MODE" and "PLAYLIST_MODE". The list position and
	 * current track go to the activity's own getPreferences file instead.
	 */
	private SharedPreferences getAppPreferences() {
		Context context = this;
		return context.getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Looks the view up lazily and caches it, so a call before the layout exists does nothing and
	 * the next call tries again.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded even when the view can't be found, so saved state and the Stopped
	 * handling still see the last text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * The stored name is used first, with OFF when nothing is stored, and valueOf throws for a
	 * name that isn't in the enum. The playlist, the service and OFF serve as fallbacks only when
	 * no mode was read.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Get default repeat mode from preferences or playlist
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			repeatMode =
					Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				// Default repeat mode is off
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Get default shuffle mode from preferences or playlist
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			shuffleMode =
					Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
	 * playback state and current index when a playlist exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playbackState.name());
						int currentIndex = currentPlaylist.getCurrentIndex();
						editor.putInt("currentTrack", currentIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service's playlist counts as the same as ours under isSamePlaylist,
	 * whatever the playback state; paused and stopped count too.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean isCurrent = false;
		if (audioService != null && currentPlaylist != null) {
			isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
		}
		return isCurrent;
	}

	/**
	 * Below API 23 there is no write-settings grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the pending action and explains the grant. OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult picks up; Cancel or dismissal
	 * forgets the request.
	 */
	private void requestWriteSettings(int pendingRequestCode, int pendingIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingIndex = pendingIndex;
		// Explain what the WRITE_SETTINGS permission does when requesting it
		String explanation = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener =
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri uri = Uri.parse("package:com.telvoto.malayalamradionews");
								intent.setData(uri);
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_AUDIO);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Forget pending request upon Cancel
								Audio136701.this.pendingRequestCode = -1;
								Audio136701.this.pendingIndex = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener onCancelListener =
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Forget pending request when canceling dialog
						Audio136701.this.pendingRequestCode = -1;
						Audio136701.this.pendingIndex = -1;
					}
				};
		showConfirmDialog(explanation, onClickListener, onCancelListener);
	}

	/**
	 * Builds an empty playlist shell carrying the id, the stored modes and the owner class, and
	 * parks it in the manager. The manager service then fills it from the four resource arrays and
	 * saves it to the JSON file. The spinner stays up until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		// Start an expand service to load tracks and uris from resources
		Intent intent = new Intent("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio136701_PlaylistManager.class);
		Playlist.PlaylistExpander paudioListExpander = new Playlist.PlaylistExpander(this);
		paudioListExpander.id = "Audio136701/playlist_350193_377069_136701";
		paudioListExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		paudioListExpander.shuffleMode = getShuffleMode();
		paudioListExpander.repeatMode = getRepeatMode();
		paudioListExpander.ownerClassName = getClass().getName();
		Playlist playlist = paudioListExpander.build();
		// The shell has to be parked before the service starts, since the intent itself carries
		// only resource ids and the file name.
		Audio136701_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio136701_track_files);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio136701_track_titles);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio136701_track_descriptions);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio136701_track_types);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
				"Audio136701_playlist.json");
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The playlist goes through the manager's static slot before startService, because the SAVE
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.action.SAVE", null,
				Audio136701.this, Audio136701_PlaylistManager.class);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
				"Audio136701_playlist.json");
		Audio136701_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Moves our current index first, so even without a service the row is highlighted. Playback
	 * needs both an item from the adapter and a bound service. The play intent carries the index,
	 * and if the service isn't bound yet, the same intent is used to bind so the connection
	 * callback refreshes the UI.
	 */
	private void playTrack(int index) {
		// Update the current track in the playlist
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}
		AudioItem paudioItem = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			paudioItem = ((PlaylistAdapter) adapter).getItem(index);
		}
		if (paudioItem != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);

			// Send a Play track command
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio136701.this, audioService.getClass());
			intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
			startService(intent);

			// Forget the cached titleView so it is looked up again
			titleView = null;

			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Pause shows and play hides only when the caller passes true and the service is on our
	 * playlist; a false argument always shows play. updateSeekBar passes isPlaying, so a paused
	 * service shows play.
	 */
	private void updateControls(boolean isCurrent) {
		boolean isPlayingOrPaused = false;
		if (isCurrent) {
			isPlayingOrPaused = isCurrentPlaylistPlaying();
		}

		// Show pause and hide play when playing
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingOrPaused) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingOrPaused) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Creates the adapter on first use and later only swaps the playlist in, then scrolls to the
	 * saved list position. It also performs the one initial auto-play once both a playlist and a
	 * service are there.
	 */
	private void updateList() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio136701);

				recyclerView.setAdapter(adapter);
			} else {
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(currentPlaylist);
					}
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (initialLoad && currentPlaylist != null && audioService != null) {
				boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// Same rule as in onServiceConnected: play track 0 when the service is stopped, or
				// when it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// When shuffling, copies only differ in order, so find the service's current item
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							currentIndex = playlist.indexOf(currentAudioItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(currentAudioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that can't be resolved (-1) leaves the new playlist's own current
					// index as it was.
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// Update playback state from the service
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Background pass that brings the cache entries for this playlist's tracks into line with the
	 * cache settings and the service's playback. doInBackground reads everything through activity,
	 * so that field must be set before execute. Cancellation is checked once per item.
	 */
	final class CacheSyncTask extends AsyncTask
			<Void, Integer, Boolean> {
		Audio136701 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... dummyParams) {
			boolean cacheSettingChanged = false;
			if (activity.currentPlaylist != null && activity.audioCacheService != null) {
				boolean persistent = CacheSettings.isCacheAvailable();
				boolean realtimeCaching = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrent = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, rows are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int maxItems = activity.currentPlaylist.size();
					for (int i = 0; i < maxItems; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uriString = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(uriString)) {
								CacheItem ci = activity.audioCacheService.getItem(uriString);
								// The persistent flag is dropped when persistent caching is
								// unavailable or the file is no longer on disk.
								if (ci.persistent) {
									if (!persistent
											|| activity.audioCacheService == null
											|| uriString == null
											|| uriString.length() <= 0
											|| !new File(activity.audioCacheService.getFilePath(uriString)).exists()) {
										// Clear the persistent flag when the file is missing or caching is off
										activity.audioCacheService.setPersistent(uriString, false);
										cacheSettingChanged = true;
									}
								}
								CacheItem.CacheState state = ci.state;
								// With automatic downloading on, queued entries are (re)started,
								// except live streams and items that can't be downloaded.
								if (realtimeCaching && state == CacheItem.CacheState.QUEUED) {
									// Resume or initiate a download
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadAudio(audioItem.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A row still marked playing or streaming that isn't the
									// service's current track gets STOPPED, so the list doesn't
									// show stale playback.
									if (!isCurrent || !isCurrentItem) {
										// Mark abandoned playback as stopped
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
										cacheSettingChanged = true;
									}
								}
							}
							// The row the service is on takes STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped service leaves it unchanged.
							if (isCurrent && isCurrentItem) {
								// Update current playing state set by AudioService
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
										cacheSettingChanged = true;
									} else {
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
										cacheSettingChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
									cacheSettingChanged = true;
								}
							}
						}
					}
				} else {
					// Sync persistent state of current playlist items without a currently playing item
					int maxItems = activity.currentPlaylist.size();
					for (int i = 0; i < maxItems; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uriString = audioItem.uri;
							if (activity.audioCacheService.containsItem(uriString)) {
								CacheItem ci = activity.audioCacheService.getItem(uriString);
								if (ci.persistent) {
									if (!persistent
											|| activity.audioCacheService == null
											|| uriString == null
											|| uriString.length() <= 0
											|| !new File(activity.audioCacheService.getFilePath(uriString)).exists()) {
										// Clear the persistent flag when the file is missing or caching is off
										activity.audioCacheService.setPersistent(uriString, false);
										cacheSettingChanged = true;
									}
								}
							}
						}
					}
				}
			}
			return cacheSettingChanged;
		}

		@Override
		protected final void onPostExecute(Boolean cacheSettingChanged) {
			// A cancelled task returns without touching the list; the list is redrawn only when
			// some entry changed.
			if (isCancelled()) {
				return;
			}
			// Redraw list for any items whose state changed
			if (cacheSettingChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Both SetRingtoneService results are received, but neither branch does anything.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's playlist, apply the stored modes, sync the service
	 * and refresh the list and indicators. LOADED also saves the playlist back, updates the seek
	 * bar and resumes blinking if the service is paused. NOT_LOADED falls back to expanding. An
	 * ERROR with status ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isCurrent = true;
				// Computed before currentPlaylist is replaced. It is true when a service exists
				// and either has no playlist or is on the same playlist as the old one, and false
				// when no service is bound.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
					isCurrent = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio136701_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					updateList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist, now carrying the preference modes, is written back to
					// the file.
					savePlaylist();
					if (isCurrent) {
						// Send a Playlist Changed command
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 0;
					}
					updateSeekBar();

					// Add blinking pause indicator, if the service is now paused
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (Audio136701.this.blinkTimer != null) {
								Audio136701.this.blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A file that couldn't be used is rebuilt from resources, and that expand
				// broadcasts PLAYLIST_EXPANDED in its turn.
				expandPlaylist();
			} else if ("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrent = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
					isCurrent = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio136701_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					updateList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isCurrent) {
						// Send a Playlist Changed command
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 0;
					}
				}
				// Hidden even when the manager returns no playlist, so the spinner never stays up
				// after an expand.
				hideRefreshAction();
			} else if ("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do after a save
			} else if ("com.telvoto.malayalamradionews.Audio136701.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that isn't in PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Swaps the refresh item for a progress layout when the item exists; otherwise it records the
	 * request, which onCreateOptionsMenu applies later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			showRefreshProgress = false;
		} else {
			// Shown later in onCreateOptionsMenu
			showRefreshProgress = true;
		}
	}

	/**
	 * Clears both the visible spinner and any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		showRefreshProgress = false;
	}

	/**
	 * Looks up the seek bar again and enables it only while the service is on our playlist. With a
	 * track loaded, it sets the maximum to the duration, puts the position and times into the
	 * labels (0:00 when unknown), and starts the one-second progress loop while playing. The
	 * listener seeks only on user drags, and only while the service is still on our playlist.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Set the progress bar max value to the audio file duration.
					seekBar.setMax(audioService.getDuration());
					// The title is filled from the service only when no title view is cached, for
					// example after onStop or playTrack cleared it.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Set time TextViews with the appropriate values.
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					// When the audio is playing, periodically update the progress bar every second.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Allow user to skip forward or back via touchscreen.
				seekBar.setOnSeekBarChangeListener(new SeekBar.
						OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do Nothing
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// We're moving the playback forwards or backwards.
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do Nothing
					}
				});
				// audioService is non-null here because this branch is only reached when it is.
				updateControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	// Plays the track tapped in the list
	@Override
	public void onTrackClick(int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio136701");
		}
	}

	/**
	 * The item id of every entry is the row position and the group id is the action, which
	 * onContextItemSelected decodes. Info is offered whenever the row has an item; ringtone,
	 * notification, alarm and share appear only when their flags allow.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist == null) {
			return;
		}
		if (!currentPlaylist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = currentPlaylist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			// No currently selected item
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed) {
			// Require a PhoneRadio
			if (hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			// Handler for shareIntent is onContextItemSelected
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int.
	 */
	static final int ONE_DAY_MSECS = 24 * 60 * 60 * 1000;

	/**
	 * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO_AUDIO_ID = 2;
	private static final int DIALOG_PROGRESS_AUDIO_ID = 3;

	/**
	 * Request code for the system write-settings screen, apart from the permission request codes 1
	 * to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS_AUDIO = 50;
}
