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

public class Audio136722 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Ids for the platform's managed dialogs. onPrepareDialog for DIALOG_PROGRESS is what starts
	 * the metadata fetch, so showDialog(DIALOG_PROGRESS) doubles as the trigger for a track info
	 * request.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	private static boolean sFirstRun = true;

	/**
	 * Null until the AudioService binder connects and again after onDestroy, so nearly every
	 * method checks it before use.
	 */
	private AudioService audioService;
	/**
	 * On connect, brings the UI in line with the service's playback, then reconciles the
	 * activity's playlist with the one the service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceReference; the cast holds only because
			// this connection is bound solely to AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Runs before the playlist reconciliation so the seek bar, time labels and play/pause
			// buttons show the service's current track as soon as the bind completes.
			updateSeekBar();
			isDebugLogging();

			// A service that is already paused when the screen comes up gets the same blinking
			// time label as a Paused broadcast would trigger.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			// Three outcomes: an empty service receives this playlist; a service holding the same
			// playlist has its instance adopted, so activity, adapter and service share one object
			// and one current index; a service playing a different playlist is left untouched.
			if (Audio136722.this.playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					// There's no playlist in the service yet, so use the existing playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(shouldAutoPlay());
				} else if (playlist.isSamePlaylist(serviceList)) {
					// Use the service's copy of the playlist for both the service and the activity.
					playlist = serviceList;
					audioService.playerType = 0;
					audioService.setAutoPlay(shouldAutoPlay());
					shouldAutoPlay();
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				shouldAutoPlay();
				// needsInitialLoad is true only on a fresh create. Track 0 is queued at most once, on
				// the first bind after that, and only when it does not interrupt current playback.
				if (needsInitialLoad) {
					// Worked cases: fresh launch with the service stopped queues track 0; the
					// service paused on another playlist is switched to track 0 of this one; the
					// service paused on this same playlist is left alone so it can resume where it
					// was.
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					// refreshPlaylistView runs the same check and also clears this flag, so
					// whichever of the two first has both a playlist and a service does the
					// initial load.
					needsInitialLoad = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is reset; the audioService reference itself is kept until onDestroy
			// clears it.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder for this connection always wraps the cache service, hence the cast.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Passes the cache service the name of the data file this screen uses for its cache
			// entries.
			cacheService.requestCache("Audio136722_cache.dat");
			shouldAutoPlay();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The loader holder depends on the cache service, so it is dropped as soon as that
			// service goes away.
			playlistLoader = null;
			shouldAutoPlay();
		}
	};

	/**
	 * Reacts to broadcasts only while the service is playing this activity's playlist; broadcasts
	 * about any other playlist fall through without touching the UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (isPlayingPlaylist()) {
				if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(intentAction)) {
					String state = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
					intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
					// The state extra must be the exact name of a PlaybackState constant:
					// Enum.valueOf throws IllegalArgumentException for an unknown name and
					// NullPointerException when the extra is missing.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							// While preparing, the title already shows the new track and the pause
							// button appears, but the bar and label are reset to zero until
							// Playing reports a real position.
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlink();
							// Set progress to 0 while we wait for the player to start.
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							onPlaybackStarted();
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlink();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlink();
							break;
						case Stopped:
							// The seek bar reference is nulled in onStop, so after a restart it is
							// looked up again before being reset.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlink();
							// Clears the title on stop unless it already shows the no_track
							// placeholder, so that placeholder text survives a stop.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// Every state change repaints the rows so the per-row play, pause and stop
					// icons follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(intentAction)) {
					if (seekBar != null) {
						// A missing position extra reads as 0; the same value moves the bar and,
						// through TimeFormatter, sets the current-time label, so the two never
						// disagree.
						int position = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						isDebugLogging();
					}
				} else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
					onNowPlayingTextChanged();
					String text = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. Non-empty text arriving while
					// the service is stopped is blanked when the title currently shows something
					// else; for example, stopped with the title showing an old track name, a new
					// text is written as "".
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if ("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(intentAction)) {
				} else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(intentAction)) {
					// A null message leaves the current title in place; otherwise the error text
					// replaces it.
					String s = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
					if (s != null) {
						setTrackTitle(s);
					}
				}
			}
		}
	}
	private AudioServiceReceiver audioReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Receives messages from the PlaylistManager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Whether the service plays the same playlist as this activity.
				boolean bothSame = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				// Preserve the current modes for the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();

				// Get the new playlist
				Playlist received = Audio136722_PlaylistManager.getCurrentPlaylist();
				if (received != null) {
					playlist = received;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service gets the new list first (keeping its current track selected),
					// then the adapter is pointed at it.
					setPlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					// Save the playlist just received
					savePlaylist();

					// The service is switched to the new instance only if it was on this playlist
					// or had none; a service playing another screen's list keeps it.
					if (bothSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					onPlaybackStarted();
					updateSeekBar();
					isDebugLogging();

					// Check if we're paused
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}

					shouldAutoPlay();
				}
			} else if ("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// No saved playlist could be loaded, so the list is rebuilt from the resource
				// arrays instead; that also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// Whether the service plays the same playlist as this activity.
				boolean bothSame = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				// Preserve the current modes for the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();

				Playlist received = Audio136722_PlaylistManager.getCurrentPlaylist();
				if (received != null) {
					playlist = received;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					if (bothSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					shouldAutoPlay();
				}

				// The spinner is stopped even when the manager returned no playlist, so a failed
				// expansion does not leave it spinning.
				stopRefreshSpin();
			} else if ("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// In case we're still refreshing, stop the refresh animation.
				String status = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// ends the spinner, and other error statuses leave it as it is.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Registered in onStart for the DOWNLOADED and ALREADY_IN_CACHE broadcasts of the cache
	 * service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			shouldAutoPlay();
			// A track of this playlist that "Download and play" has cached plays as a clicked one.
			if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null) {
				// indexOfUri yields a negative index when the URI is not in this playlist, so a
				// download belonging to another list is ignored; for example, an AUTOPLAY
				// broadcast for a URI at row 4 calls playTrack(4).
				int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
				if (index >= 0) {
					playTrack(index);
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache service's entries for this playlist in line with the
	 * cache settings and with the player's state. It returns whether any entry changed, and
	 * onPostExecute uses that to decide whether to redraw the list on the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio136722 activity; // activity must be set before execute() is called

		@Override
		protected final Object doInBackground(Object[] p) {
			boolean changed = false;

			// Without both a playlist and a bound cache service there is nothing to reconcile, and
			// the result is false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepCached = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// The service's current item only counts when the service plays this playlist;
					// otherwise AudioItem.empty() is what every row is compared with.
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int total = activity.playlist.size();
					// isCancelled is checked before each item, so the cancel issued in onStop ends
					// the pass between items rather than after the whole list.
					for (int i = 0; i < total && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// If a non-cached audio item should not be persistent, make it so.
								if (cacheItem.persistent && !(keepCached && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setPersistent(uri, false);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// If auto-downloading, audio should be downloading.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										// Same flags as the download-only context action (group
										// 12), so the file is fetched without being played.
										activity.cacheService.downloadAudio(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
										(!playingPlaylist || !isCurrentItem)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's cache state mirrors the player: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped player leaves
							// the state as it was.
							if (playingPlaylist && isCurrentItem) {
								// Make sure icon is correct
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the persistence flags are reconciled; play
					// states are left alone.
					int total = activity.playlist.size();
					for (int i = 0; i < total && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							// If a non-cached audio item should not be persistent, make it so.
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.persistent && !(keepCached && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setPersistent(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}

			// Boxed because the raw AsyncTask passes its result as an Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean result = (Boolean) o;
			// A cancelled task never touches the UI, and an unchanged pass skips the redraw.
			if (!isCancelled()) {
				if (result) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	private CacheSyncTask syncTask;

	/**
	 * Remembers which ringtone action (1 ringtone, 2 notification, 3 alarm) and which row are
	 * waiting while the permission dialog or settings screen is up; -1 in both means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	/**
	 * The action code doubles as the permission request code, so onRequestPermissionsResult can
	 * tell from the code alone which ringtone type to set for the stored row.
	 */
	private void handleRingtoneRequest(int code, int index) {
		pendingRequestCode = code;
		pendingRequestArg = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, an explanation dialog comes first; OK then
			// requests the permission, while Cancel or backing out clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio136722.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel (DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					code);
			}
		} else {
			// The permission is already granted, so the action runs at once and the pending state
			// is cleared.
			switch (code) {
				case 1: setRingtoneForType(index, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setRingtoneForType(index, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setRingtoneForType(index, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, treating a file older
	 * than maxAge milliseconds as stale; onCreate passes 86400000, one day, or 0. The outcome
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.action.LOAD", null, this, Audio136722_PlaylistManager.class);
		loadIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio136722_playlist.json");
		loadIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * True only when the activity is created without saved state; cleared after the first attempt
	 * to queue track 0.
	 */
	private boolean needsInitialLoad;

	/**
	 * Passed to StationNames as a station id for share text; -1 until onCreate fills in the
	 * default.
	 */
	private int currentColor = -1;

	/**
	 * May be replaced by the service's instance on bind or by a playlist the manager delivers;
	 * null until one of those or the resource build sets it.
	 */
	private Playlist playlist;
	private CacheServiceHolder playlistLoader;

	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Last text written as the track title, kept even when the view is missing so it can be saved
	 * in instance state and compared with the no_track placeholder.
	 */
	private String statusText;

	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Tint values for the transport icons and labels; applyThemeColors replaces them once the
	 * theme or the toolbar swatch is known.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;

	/**
	 * serviceBinding marks a bind call in flight so onStart does not bind twice before the
	 * connection arrives; onStop clears both flags when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean playlistExpandable;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;

	/**
	 * Toggled on every blink tick; its value decides whether the current-time label is shown or
	 * hidden on that tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	private MenuItem refreshMenuItem;
	/**
	 * Set when a spin is asked for before the refresh menu item exists; onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * The refresh action is shown only for expandable playlists; the flag is saved and restored
	 * with the instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * URI of the last live stream whose metadata fetch failed; a later request for that same URI
	 * skips the network fetch and shows the item's own details.
	 */
	volatile String lastBadTrackInfoHtml;
	/**
	 * True while the track info dialog is up; cleared by its OK button or cancel, and saved so the
	 * dialog refills after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched; set before showDialog(DIALOG_PROGRESS), cleared when a
	 * task finishes, fails or is cancelled, and parcelled into the saved state.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Receives the metadata of a live stream and shows it.
	 */
	public class PlayerTrackListener implements MetadataFetchTask.ResultListener {
		Audio136722 activity;
		AudioItem audioItem;

		public PlayerTrackListener(Audio136722 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public final void onResult(StreamMetadata result) {
			// A null result is treated exactly like a failed fetch.
			if (result != null) activity.showTrackInfo(audioItem, result); else onTaskFailed();
		}

		public final void onTaskCanceled() {
			trackInfoTask = null;
			pendingTrackItem = null;
			activity.removeDialog(DIALOG_PROGRESS);
		}

		public final void onTaskFailed() {
			// Recording the URI as bad makes the next request for this stream skip the fetch; the
			// dialog still opens, filled from the item's own title and description.
			activity.lastBadTrackInfoHtml = audioItem.uri;
			activity.showTrackInfo(audioItem, StreamMetadata.empty());
		}
	}

	/**
	 * Receives the tags read from a file or asset and shows them.
	 */
	public class TrackInfoCallback implements TrackInfoListener {
		Audio136722 activity;
		AudioItem audioItem;

		public TrackInfoCallback(Audio136722 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public final void onTrackInfo(final TrackMetadata result) {
			// The task references are cleared first so a later cancel cannot reach a finished
			// task; the dialog work is posted to the handler created with the activity, which runs
			// it on that thread.
			trackInfoTask = null;
			pendingTrackItem = null;
			if (handler != null) {
				handler.post(new TrackInfoRunnable(activity, audioItem, result));
			}
		}

		public final void onTaskCanceled() {
			trackInfoTask = null;
			pendingTrackItem = null;
			removeDialog(DIALOG_PROGRESS);
		}

		public final void onTaskFailed() {
			trackInfoTask = null;
			pendingTrackItem = null;
			if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(activity, audioItem));
			}
		}
	}

	private boolean isNewTrackInfoError(String html) {
		// True for a non-null URI that differs from the last failed one; for example, with
		// lastBadTrackInfoHtml equal to "x", the URI "x" gives false and "y" gives true, and null
		// gives false.
		return html != null && !html.equals(lastBadTrackInfoHtml);
	}

	// Whether a cached copy of the audio exists on disk.
	private boolean isCachedFileAvailable(String uri) {
		// Needs a bound cache service and a non-empty URI; the file path comes from the cache
		// service and is checked on disk each time.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	private static boolean shouldAutoPlay() {
		return false;
	}

	private static boolean isDebugLogging() {
		return false;
	}

	private static boolean onPlaybackStarted() {
		return true;
	}

	private static boolean onNowPlayingTextChanged() {
		return true;
	}

	private static String getAnalyticsEvent() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio136722_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * -1 means no explicit color, so the accent comes from the primary text color of the toolbar
	 * theme, if one is set. Icons default to the accent, then take the theme's secondary text
	 * color with the accent passed as its fallback. Transport buttons and time labels use the
	 * accent; the shuffle and repeat indicators use iconColor, so an inactive mode looks different
	 * from an active one, which updateShuffleIcon and updateRepeatIcon tint with the accent.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, themeId));
			}
		} else {
			accentColor = color;
		}
		iconColor = accentColor;

		int themeId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			iconColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, themeId), accentColor);
		}
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int titleBarColor, int contentColor) {
		// -1 means no swatch was found, so the controls keep their background; the content colors
		// are applied in either case.
		if (titleBarColor != -1) {
			toolbarColor = titleBarColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(contentColor);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			// SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any
			// other mode reset the drawable and tint it with iconColor.
			switch (shuffle) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleModePref());
		updateRepeatIcon(getRepeatModePref());
	}

	/**
	 * Looks the seek bar up again on every call. It is enabled only while the service plays this
	 * playlist; max is set to the track's duration, and a position or duration of -1 shows as
	 * 0:00. When playing, it starts the once-a-second progressUpdater, and it installs a listener
	 * that seeks only on user drags.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed only when the title view is not cached; playTrack and
					// onStop clear that cache exactly so this branch rewrites it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// A drag seeks the service only if it still plays this playlist, but
							// the label always follows the thumb.
							if (isPlayingPlaylist()) audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar arg0) {

					}

					@Override
					public final void onStopTrackingTouch(SeekBar arg0) {

					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Reposts itself one second later only while the service is playing, so pausing or stopping
	 * ends the loop after its next run.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					isDebugLogging();
				}
			}
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible; BlinkTimer decides
	 * when the ticks happen.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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

	private void startBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void stopBlink() {
		// Stops only when the label exists, and forces it visible so a stop never leaves it hidden
		// mid-blink.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Central guard used by most UI updates: true only when a service is bound, a playlist exists
	 * and the service's playlist is the same one.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		} else {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// Stored before the view lookup, so the text survives in statusText even when the view
		// cannot be found yet.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Stores the pending action first; OK opens the system write-settings screen for this package
	 * with request code 50, and onActivityResult resumes the action from the stored code and row.
	 */
	private void requestSettingsPermission(final int code, final int index) {
		pendingRequestCode = code;
		pendingRequestArg = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
						startActivityForResult(permissionIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel (DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}

	/**
	 * The same listener handles both buttons, telling them apart by the button constant it
	 * receives.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		Dialog dlg = builder.create();
		dlg.show();
	}

	private boolean canWriteSettings() {
		// Below API 23 system settings are writable without a runtime grant; from API 23 on,
		// Settings.System.canWrite checks the special access.
		return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean hasVoiceTelephony() {
		TelephonyManager telefonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE, as on a device
		// with no phone radio, gives false.
		return telefonyManager == null ? true : telefonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * for the ringtone type a voice-capable device. Each failed check shows its own toast; only
	 * when all pass are the item, the playlist folder and the type handed to SetRingtoneService.
	 */
	private void setRingtoneForType(int index, int type) {
		boolean mountedReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (mountedReady) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasVoiceTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent saveRingtoneIntent = new Intent(this, SetRingtoneService.class);
						saveRingtoneIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item);
						saveRingtoneIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						saveRingtoneIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", type);
						startService(saveRingtoneIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Only the three RingtoneManager types reach this from the code here; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Show the pause button only while this playlist is playing
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected.
	private void setPlaylist(Playlist list) {
		// The playlist passes to the service whenever it has none. If the service's list is not
		// equal to the playlist field, the handover continues only when it is the same playlist as
		// the new one; otherwise the method returns and the service keeps its list. The service's
		// index is reused when it still points at the service's current item, otherwise that item
		// is looked up in the new list by identity, then by URI, or -1 if there is none. The
		// service's playback state is copied onto the new list.
		if (audioService != null && list != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(list)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = list.indexOf(currentItem);
							if (index == -1) {
								index = list.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				list.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(list);
			audioService.playerType = 0;
		}
	}

	/**
	 * Hands the manager a playlist shell (id, modes, owner) through its static slot, then asks it
	 * to fill the shell from the four resource arrays and save it under the playlist file name.
	 * The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio136722_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same id as the resource-built playlist in onCreate.
		expander.id = "Audio136722/playlist_350193_377069_136722";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleModePref();
		expander.repeatMode = getRepeatModePref();
		expander.ownerClassName = getClass().getName();
		Audio136722_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", R.array.Audio136722_track_files);
		expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio136722_track_titles);
		expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio136722_track_descriptions);
		expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio136722_track_types);
		expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio136722_playlist.json");
		expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshSpin();
	}

	private void fillStreamTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
		// Compared by reference with StreamMetadata.empty(), so only the shared empty instance
		// falls through to the plain branch.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String line = System.getProperty("line.separator");
			// The song title follows the station title after a blank line; a nonzero status reads
			// as online, followed by lines for current and unique listeners, peak, maximum and
			// bitrate.
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + line + line + metadata.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line +
					getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) + line +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		// Streams carry no tags, so artist, album and year are blanked and their dialog sections
		// hide.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		// Clears the task references at once; the dialog work itself is posted so it runs on the
		// handler's thread.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					fillStreamTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// onTaskFailed records the URI as bad before calling here, so a failed fetch
					// is logged as Invalid and a successful one as Valid.
					if (isNewTrackInfoError(audioItem.uri)) {
						Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void refreshPlaylistView() {
		// The adapter is created on the first call and re-pointed afterwards; the list then
		// scrolls to the listIndex saved by savePlaybackState, or row 0 if none was saved.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio136722));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int firstPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(firstPosition);
			}
			// The same one-time initial load as in the service connection; it runs here when the
			// playlist arrives after the service has already bound.
			if (needsInitialLoad && playlist != null && audioService != null) {
				// Don't interrupt the current song if we're resuming the same paused playlist.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				needsInitialLoad = false;
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences file holding the shuffle and repeat modes, separate from the
		// activity-private preferences that hold the list position.
		return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatModePref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored value must be a RepeatMode constant name, since valueOf throws on
			// anything else; with nothing stored it defaults to OFF. The fallbacks below apply
			// only when no preferences object is returned.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleModePref() {
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same scheme as the repeat mode, with SEQUENTIAL as the default and the
			// "PLAYLIST_MODE" key.
			shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; -1, meaning no row is fully visible, is stored
			// as 0. commit writes synchronously, so the value is on disk before onPause returns.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString("LastBad7Html", lastBadTrackInfoHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset can only be read from the live dialog view, so it is refreshed only
		// while the dialog is showing; otherwise the previous value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused so rapid taps replace its text instead of queuing several
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			// The activity's list is reshuffled whenever SHUFFLE is chosen.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playerList = audioService != null ? audioService.getPlaylist() : null;
		if (playerList != null) {
			playerList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only if its order now differs from the
				// activity's; when both are the same instance it was just shuffled above and is
				// not shuffled a second time.
				if (playlist == null || !playerList.hasSameOrder(playlist)) {
					playerList.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// The service takes the mode through its setter, the activity's playlist takes it
			// directly, and the choice is saved for later screens.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			// OFF and unknown modes use the plain repeat icon tinted with iconColor; ONE_TRACK
			// switches to the repeat-one icon, and ALL_TRACKS shows the plain icon, both ending
			// with the accent tint.
			switch (repeat) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void startRefreshSpin() {
		// If the menu item does not exist yet, only the flag is set so onCreateOptionsMenu can
		// start the spin once the item is created.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshAnimating = false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	/**
	 * Fills the dialog fields from the tags read for a file or asset, falling back to the item's
	 * own title when the tag title is empty or no tags came back, and shows the dialog with no
	 * stream section.
	 */
	public class TrackInfoRunnable implements Runnable {
		Audio136722 activity;
		AudioItem audioItem;
		TrackMetadata trackInfo;

		public TrackInfoRunnable(Audio136722 activity, AudioItem audioItem, TrackMetadata trackInfo) {
			this.activity = activity;
			this.audioItem = audioItem;
			this.trackInfo = trackInfo;
		}

		@Override
		public final void run() {
			activity.removeDialog(DIALOG_PROGRESS);
			if (trackInfo != null) {
				String title = trackInfo.title;
				if (title != null && title.length() > 0) {
					trackInfoTitle = title;
				} else {
					trackInfoTitle = audioItem.title;
				}
				trackInfoAlbum = trackInfo.album;
				trackInfoArtist = trackInfo.artist;
				trackInfoYear = trackInfo.year;
			} else {
				trackInfoTitle = audioItem.title;
				trackInfoAlbum = "";
				trackInfoArtist = "";
				trackInfoYear = "";
			}
			trackInfoShoutcast = "";
			trackInfoDescription = audioItem.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Used when tags could not be read: the dialog still opens, filled from the item's own title
	 * and description.
	 */
	public class TrackInfoErrorRunnable implements Runnable {
		Audio136722 activity;
		AudioItem audioItem;

		public TrackInfoErrorRunnable(Audio136722 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public final void run() {
			activity.removeDialog(DIALOG_PROGRESS);
			trackInfoTitle = audioItem.title;
			trackInfoAlbum = "";
			trackInfoArtist = "";
			trackInfoShoutcast = "";
			trackInfoYear = "";
			trackInfoDescription = audioItem.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Used when track info was asked for with no pending item; closes the progress dialog and
	 * shows an error toast instead of the info dialog.
	 */
	public class TrackInfoToastRunnable implements Runnable {
		Audio136722 activity;

		public TrackInfoToastRunnable(Audio136722 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			activity.removeDialog(DIALOG_PROGRESS);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog call. Each of the five sections shows its heading and divider
		// only when its text is non-empty, so for example a stream with no description shows no
		// description heading.
		if (DIALOG_TRACK_INFO == id) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}

				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				View header = trackInfoView.findViewById(R.id.shoutcast_heading);
				View line = trackInfoView.findViewById(R.id.shoutcast_line);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}

				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				header = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}

				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}

				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}

				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the text has been laid out;
							// scrolling straight away would work on unmeasured content.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}
			}
		} else if (DIALOG_PROGRESS == id) {
			// Chooses the fetch: a live stream uses MetadataFetchTask unless its URI is recorded
			// as bad, an asset uses AssetMetadataTask, and anything else uses FileMetadataTask.
			AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewTrackInfoError(audioItem.uri)) {
						pendingTrackItem = audioItem;
						PlayerTrackListener callback = new PlayerTrackListener(this, audioItem);
						MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = audioItem;

					TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						trackInfoTask = assetTask;

						try {
							String assetUri = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A folder prefixes the asset path; for example, folder "tracks" and
							// URI "a.mp3" open "tracks/a.mp3", while a null or empty folder leaves
							// the URI unchanged.
							if (folder != null && !"".equals(folder)) {
								assetUri = folder + "/" + assetUri;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(assetUri);
							assetTask.execute(new AssetFileDescriptor[]{assetFd});
						} catch (IOException e) {
							e.printStackTrace();
							// An asset that cannot be opened takes the same path as a failed read,
							// showing the item's basic details.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, audioItem));
							}
						}
					} else {
						FileMetadataTask fileTask = new FileMetadataTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// No pending item to fetch, so an error toast is shown in place of the info
				// dialog.
				if (handler != null) {
					handler.post(new TrackInfoToastRunnable(this));
				}
				Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		if (DIALOG_TRACK_INFO == id) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		} else if (DIALOG_PROGRESS == id) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned as an always-visible action with its icon; otherwise it is
		// removed.
		if (shareInMenu) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a spin requested before the menu
		// existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) startRefreshSpin();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				// Any shuffle mode other than SEQUENTIAL marks the "on" entry.
				int selectedId = getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(selectedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeat = getRepeatModePref();
				int selectedId = R.id.repeat_mode_off;
				switch (repeat) {
					case OFF: selectedId = R.id.repeat_mode_off; break;
					case ONE_TRACK: selectedId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: selectedId = R.id.repeat_mode_all; break;
				}

				MenuItem item = repeatMenu.findItem(selectedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items report not handled after applying the mode, so the superclass also
		// receives them through the final return.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio136722");
				Analytics.trackDetailEvent("Audio", "Refresh", null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share:
				String shareText = "";
				// With a track in the service the text is "listening to" the now-playing text,
				// plus the item's URI when it may be shared; otherwise the playlist's current item
				// is described, and the station name is the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUri()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildTrackLabel(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames.getStationName(this, currentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasVoiceTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position; -1 means the item did not come from the track
		// menu, so the superclass handles it.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1: // ringtone
				if (ringtoneAllowed) {
					// Without write-settings access the request detours through the system
					// settings screen before any storage permission is asked for.
					if (canWriteSettings()) {
						handleRingtoneRequest(1, position);
					} else {
						requestSettingsPermission(1, position);
					}
				}
				break;
			case 2: // notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleRingtoneRequest(2, position);
					} else {
						requestSettingsPermission(2, position);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleRingtoneRequest(3, position);
					} else {
						requestSettingsPermission(3, position);
					}
				}
				break;
			case 4: { // share
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							String trackLabel = buildTrackLabel(item1);
							// A blank label falls back to the station name.
							if (trackLabel.length() == 0) {
								trackLabel = getString(R.string.listening_to, StationNames.getStationName(this, currentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6: { // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						// This will start an AsyncTask to get track info
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			}
			case 11: { // stream and cache
				// Downloads and plays a downloadable, non-live item. Without a bound cache service
				// the request goes out as an intent whose AUTOPLAY extra is true;
				// AudioCacheServiceReceiver checks that flag before playing the row.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadAudio(audioItem.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Audio", "Play", "Audio136722");
					}
				}
				break;
			}
			case 12: { // download only
				// Same as above with the autoplay flag false, so the file is only cached.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadAudio(audioItem.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13: { // cancel downloading
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			case 14:
			case 15: // play item
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio136722");
				break;
			case 16: { // pause
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause and stop act only on the row that is the current track of the playlist
					// the service is playing; other rows are ignored.
					if (samePlaylist && playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: { // stop
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18: { // restart
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// The current row seeks to 0 and has its saved progress reset; any other row
					// only has its saved progress reset, which needs a bound cache service. The
					// list redraws only when something changed.
					if (samePlaylist && playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: { // delete
				// Deletes through the bound cache service, or by a DELETE intent to it when not
				// bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private void savePlaylist() {
		// The manager reads the playlist from its static slot, so the slot must be filled before
		// the save intent is sent.
		Intent saveIntent = new Intent("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.action.SAVE", null, this, Audio136722_PlaylistManager.class);
		saveIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio136722_playlist.json");
		Audio136722_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Request 50 is the return from the write-settings screen; if access is now granted the
		// stored action resumes, which may then ask for the storage permission.
		switch (reqCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestArg != -1) {
						handleRingtoneRequest(pendingRequestCode, pendingRequestArg);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(reqCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 match the ringtone types set in handleRingtoneRequest; the pending
		// state is cleared after any result, granted or not.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForType(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForType(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForType(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio136722_activity_title);

		// The controls stub is filled with the music_controls layout; NO_ID keeps the id the
		// inflated root has in its own layout.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) musicControls.setVisibility(View.GONE);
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
		ImageButton control = (ImageButton) findViewById(R.id.prev);
		if (control != null) {
			control.setOnClickListener(this);
		}
		control = (ImageButton) findViewById(R.id.next);
		if (control != null) {
			control.setOnClickListener(this);
		}
		control = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (control != null) {
			control.setOnClickListener(this);
		}
		control = (ImageButton) findViewById(R.id.indicator_repeat);
		if (control != null) {
			control.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Use this setting to improve performance if you know the changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Uses the default station id when none was set.
		if (currentColor == -1) {
			currentColor = StationNames.getDefaultStationId(this);
		}

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when the info dialog was up or a fetch was running at save time; it forces a
			// fresh playlist load so the dialog's state is not disturbed.
			trackInfoPending = showingTrackInfo || pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		needsInitialLoad = savedInstanceState == null;

		// Three paths: a load already running in the manager is not repeated and only the flags
		// and spinner are restored; an expandable playlist is loaded from its saved file; any
		// other playlist is built directly from the resource arrays.
		boolean playlistLoading = Audio136722_PlaylistManager.isLoading(this);
		if (!playlistLoading) {
			// See if the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio136722_track_types, R.array.Audio136722_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Try to load the expandable playlist
				long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// Build the playlist from the resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio136722/playlist_350193_377069_136722";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio136722_track_files, R.array.Audio136722_track_titles, R.array.Audio136722_track_descriptions, R.array.Audio136722_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleModePref();
				resourceExpander.repeatMode = getRepeatModePref();
				resourceExpander.ownerClassName = getClass().getName();
				this.playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
						R.array.Audio136722_track_types, R.array.Audio136722_track_files);
			}

			if (Audio136722_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}

		// Volume rockers should control music stream output
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation at creation is recorded in lastRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	private String buildTrackLabel(AudioItem audioItem) {
		// For example, title "Song" with artist "A" and album "B" gives "Song (A, B)"; a title
		// with no tags stays "Song"; no title falls back to the URI. The result is always wrapped
		// in the listening_to string.
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean getId3Tags = (artist != null && artist.length() > 0) || (album != null && album.length() > 0) || (year != null && year.length() > 0);
				nowPlayingText = title;
				if (getId3Tags) {
					nowPlayingText += " (";
					if (artist != null && artist.length() > 0) {
						nowPlayingText += artist;
						if (album != null && album.length() > 0) {
							nowPlayingText += (", " + album);
						}
						if (year != null && year.length() > 0) {
							nowPlayingText += (", " + year);
						}
					} else if (album != null && album.length() > 0) {
						nowPlayingText += (album);
						if (year != null && year.length() > 0) {
							nowPlayingText += (", " + year);
						}
					} else if (year != null && year.length() > 0) {
						nowPlayingText += (year);
					}
					nowPlayingText += ")";
				}
				if (audioItem.shouldShareUri()) {
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get the user's selected player type from the PodcastPreferences
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds AudioService only when neither bound nor binding, so repeated starts do not stack
		// binds.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent startAudioServiceIntent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this, AudioService.class);
			startAudioServiceIntent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
			bindService(startAudioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound in onStop when cacheBound is set.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null, and onStop nulls the fields
		// after unregistering, so each start registers once.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");

			intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			intentFilter.addAction("com.telvoto.malayalamradionews.Audio136722.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// AudioCacheServiceReceiver to play a track once "Download and play" has cached it
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Runs before the bind completes, so with no service yet the seek bar is disabled until
		// the connection calls it again.
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist, the status the manager last recorded decides:
		// EXPANDED rebuilds from resources, SAVED reloads the file if it is under a day old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio136722_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position and playback state are written on every pause so a later create can
		// restore them.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving one.
		if (playlistExpandable) {
			if (!Audio136722_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		// Cancelled before unbinding so a running sync pass stops between items.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cached views are dropped so lookups after a restart find the views that are current.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while a configuration change retains this instance; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any running metadata fetch and drops the service and blink timer so nothing
		// fires after destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinkController != null) {
			blinkController.stop();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the service this playlist and its current index (0 when there is no
				// playlist) before sending the play action.
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio136722");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// If the service plays this playlist it moves the track; otherwise only the activity's
			// selection moves and the list redraws, without starting playback.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle, with a toast naming the new state.
			Playlist.ShuffleMode shuffleMode = getShuffleModePref();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatModePref();
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
			// step.
			switch (repeatMode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, which a list adapter can report for a removed row, are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio136722");
		}
	}

	private void playTrack(int i) {
		// Playback needs both an item at index i from the adapter and a bound service; otherwise
		// only the playlist's current index moves.
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = recyclerAdapter != null ? recyclerAdapter.getItem(i) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", i);
			startService(intent);

			// Clearing the cached title view makes updateSeekBar rewrite the title from the
			// service.
			trackTitleView = null;

			// If not bound yet, the play intent itself is used to bind, and the connection
			// callback updates the UI; when already bound the seek bar is refreshed directly.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
}
