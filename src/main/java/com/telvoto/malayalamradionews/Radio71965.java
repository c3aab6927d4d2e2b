/*
 * Drives a radio playlist screen: tracks show in a RecyclerView, play, pause, stop, previous and
 * next go to a bound AudioService as start intents, and the service's broadcasts repaint the
 * title, time text, seek bar and play/pause buttons. The playlist comes from a PlaylistManager
 * service, which loads a saved JSON file or expands resource arrays and replies by broadcast, or
 * is built directly from those arrays when it cannot be expanded. onStart binds both services and
 * registers four receivers; onStop saves, unbinds and unregisters them. On a fresh launch track 0
 * starts once both playlist and service are ready.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's track click and
 * context menu listener; the playlist field is what gets handed both to the adapter and to the
 * AudioService, so a change to that field must be pushed to both.
 */
public class Radio71965 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Saved-playlist file name passed to the PlaylistManager for load, expand and save alike, so
	 * all three operations work on the same file.
	 */
	private static final String PLAYLIST_FILENAME = "Radio71965_playlist.json";
	/**
	 * Label sent with each Play and Refresh analytics event from this screen.
	 */
	private static final String PLAYLIST_KEY = "Radio71965";
	/**
	 * Oldest a saved playlist file may be when it is loaded on a normal launch or on restart:
	 * 86,400,000 ms is 24 hours. onCreate passes 0 instead when a track-info dialog was showing or
	 * a track-info request was restored.
	 */
	private static final long MAX_AGE_MILLISECS = 86400000;
	private static final String ACTIVITY_TYPE = "Radio";
	private static boolean firstLaunch = true;
	
	/**
	 * Prefix for the shared preferences file that holds the shuffle and repeat modes, giving the
	 * file name KEY_PREFIX + "AudioActivity".
	 */
	private static final String KEY_PREFIX = "com.telvoto.malayalamradionews.";

	/**
	 * Storage-permission request code meaning "set as ringtone"; NOTIFICATION_REQ_STORAGE (2) and
	 * ALARM_REQ_STORAGE (3), declared further down, mean notification and alarm sound. The code
	 * travels through requestPermissions and comes back in onRequestPermissionsResult, which
	 * switches on it, so the three values must stay distinct.
	 */
	private static final int REQ_STORAGE = 1;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * parked sound request once the user returns.
	 */
	private static final int REQ_SETTINGS = 50;

	/**
	 * Context menu group ids; onContextItemSelected switches on the group id and reads the track
	 * index from the item id, so every group needs its own value. onCreateTrackContextMenu adds
	 * entries only for the track info, ringtone, notification, alarm and share groups.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AUDIO = 11;
	private static final int MENU_GROUP_DOWNLOAD_STREAM_AUDIO = 12;
	private static final int MENU_GROUP_CANCEL_AUDIO_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_MEDIA = 15;
	private static final int MENU_GROUP_MEDIA_PAUSE = 16;
	private static final int MENU_GROUP_MEDIA_STOP = 17;
	private static final int MENU_GROUP_MEDIA_REWIND = 18;
	private static final int MENU_GROUP_DELETE_AUDIO = 19;

	/**
	 * Sound request parked while a permission dialog or the settings screen is open: the request
	 * code and the playlist index. -1 in either means nothing is pending; the dialogs' negative
	 * and cancel paths and onRequestPermissionsResult reset both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
    
    /**
     * Station id used for the fallback share text; onCreate looks it up once while it is still -1.
     */
    int defaultArtId = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private View trackInfoView;
	private Toast toast = null;
	private int controlColor = -536870913;
	private int controlTintColor = -536870913; 
	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds or the service
	 * disconnects; serviceBindRequested stops onStart from binding a second time while a bind is
	 * still in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Phase of the blink toggle: the next tick shows the time text when true and hides it when
	 * false, then flips.
	 */
	private boolean blinkVisible = false;

	/**
	 * Context menu switches for ringtone, notification sound, alarm sound and share;
	 * onContextItemSelected checks the same flags again before acting on a chosen entry.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true the share action is pinned to the toolbar with its icon; when false
	 * onCreateOptionsMenu removes it from the menu.
	 */
	private boolean shareVisible = true;
	/**
	 * True when the resource arrays describe a playlist the PlaylistManager must expand rather
	 * than one built straight from resources; it decides whether onStop saves the playlist file
	 * and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh creation (no saved state) and cleared after the first attempt to
	 * auto-play track 0, made by whichever of onServiceConnected or refreshPlaylistView first
	 * finds both playlist and service ready.
	 */
	private boolean needsInitialSync;

	private int toolbarColor;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Playlist shown by the adapter; replaced when the PlaylistManager broadcasts a loaded or
     * expanded playlist, and by the service's own list when the service turns out to hold the same
     * playlist.
     */
    private Playlist playlist;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last text written through setTrackTitle, saved in the instance state and restored in
	 * onCreate; the Stopped and now-playing handlers compare it against the no-track message.
	 */
	private String statusText;

	/**
	 * Track-info dialog state; these fields are saved in onSaveInstanceState and read back in
	 * onCreate so onPrepareDialog can refill dialog 2 after the activity is recreated.
	 */
	boolean showingTrackInfo;
	private boolean configChanging;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before dialog 3 is shown and cleared by showTrackInfo,
	 * a failed asset open or a cancelled progress dialog. Its presence in saved state makes
	 * onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose metadata fetch reported an error; a later info request for
	 * the same URL skips the fetch and shows the dialog with empty metadata.
	 */
	volatile String lastBadHtml;
	
	private CacheServiceHolder cacheSession;
	private CacheStatusTask cacheStatusTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Refresh toolbar item captured in onCreateOptionsMenu; null until the menu exists or when no
	 * refresh action is wanted. progressPending remembers a spinner request made before the item
	 * existed, and refreshNeeded keeps the refresh action in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshNeeded;
	private boolean progressPending;
	
	/**
	 * Receives shoutcast metadata for a live stream and forwards it with its item to
	 * showTrackInfo; on error it records the failing URL in lastBadHtml, so the next request for
	 * the same stream goes straight to the dialog.
	 */
	public static class MetadataResultListener implements MetadataFetchTask.ResultListener {
		private final Radio71965 holder;
		private AudioItem audioItem;

		public MetadataResultListener(Radio71965 holder, AudioItem audioItem) {
			this.holder = holder;
			this.audioItem = audioItem;
		}

		@Override
		public final void onResult(StreamMetadata metadata) {
			if (holder != null && audioItem != null) {
				holder.showTrackInfo(audioItem, metadata);
			}
		}

		@Override
		public final void onError(String url, int code) {
			holder.lastBadHtml = url;
		}
	}

	/**
	 * Same forwarding for the file and asset metadata tasks, which have no error hook here.
	 */
	private static class FileResultListener implements MetadataFetchTask.ResultListener {
		private final Radio71965 holder;
		private AudioItem audioItem;
		
		public FileResultListener(Radio71965 holder, AudioItem audioItem) {
			this.holder = holder;
			this.audioItem = audioItem;
		}
		
		@Override
		public final void onResult(StreamMetadata metadata) {
			if (holder != null && audioItem != null) {
				holder.showTrackInfo(audioItem, metadata);
			}
		}
	}
	
	/**
	 * Background pass over the playlist that reconciles each track's cache entry with playback. A
	 * persistent entry loses persistence when caching is unavailable or its file is gone. With the
	 * audio service present it also starts queued auto-downloads, resets stale PLAYING or
	 * STREAMING marks to STOPPED and stamps the current track STREAMING, PLAYING or PAUSED. It
	 * returns whether anything changed so onPostExecute can redraw the list.
	 */
	final class CacheStatusTask extends AsyncTask<Void,Void,Object> {
		Radio71965 host;
		
		@Override
		protected final Object doInBackground(Void... params) {
			boolean changed = false;
			// Without both a playlist and a cache service nothing is scanned and the result is
			// false.
			if (host.playlist != null && host.audioCacheService != null) {
				boolean keepCached = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (host.audioService != null) {
					// Only when the service holds this same playlist can one of its items be the
					// current track; otherwise currentItem is AudioItem.empty() and playingThis is
					// false, so the status stamping below never runs.
					boolean playingThis = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					AudioItem currentItem = (playingThis) ? 
							host.audioService.getCurrentItem() : AudioItem.empty();
					int size = host.playlist.size();
					for (int i = 0; i < size; ++i) {
						// Checked on every track so a cancel from onStop ends the pass early
						// instead of scanning the rest of the list.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = host.playlist.getItem(i);
						if (audioItem != null) {
							String key = audioItem.uri;
							boolean currentTrack = audioItem.isSameAs(currentItem);
							if (host.audioCacheService.containsItem(key)) {
								CacheItem cacheItem = host.audioCacheService.getItem(key);
								if (cacheItem.persistent) {
									// An entry stays persistent only when caching is available and
									// a file still exists at its cache path; for example a
									// persisted file deleted from storage gets its persistent flag
									// cleared.
									boolean persisted = 
											keepCached && 
											host.audioCacheService != null &&
											key != null &&
											key.length() > 0 &&
											new File(host.audioCacheService.getFilePath(key)).exists();
									if (!persisted) {
										host.audioCacheService.setPersistent(key, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED entry is downloaded only when auto-download is on and
								// the item is downloadable and not a live stream.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										host.audioCacheService.downloadAudio(
												audioItem.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any track that is not the
									// service's current one from this playlist is reset to
									// STOPPED, so at most the current track keeps such a mark.
									if (!playingThis || !currentTrack) {
										host.audioCacheService.setStatus(
												key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track takes its state from the service: streaming wins
							// over playing, and a paused service gives PAUSED; a stopped service
							// leaves the entry as it is.
							if (playingThis && currentTrack) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.audioCacheService.setStatus(
												key, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										host.audioCacheService.setStatus(
												key, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (host.audioService.isPaused()) {
									host.audioCacheService.setStatus(
											key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the persistence check runs; playback marks
					// are left untouched.
					int size = host.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = host.playlist.getItem(i);
						if (audioItem != null) {
							String key = audioItem.uri;
							if (host.audioCacheService.containsItem(key)) {
								CacheItem cacheItem = host.audioCacheService.getItem(key);
								if (cacheItem.persistent) {
									boolean persisted = 
											keepCached && 
											host.audioCacheService != null &&
											key != null &&
											key.length() > 0 &&
											new File(host.audioCacheService.getFilePath(key)).exists();
									if (!persisted) {
										host.audioCacheService.setPersistent(key, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Redraws only when the pass was not cancelled and some entry changed, avoiding a full
			// list rebind for nothing.
			if (!isCancelled() && changed && host.recyclerView != null) {
				RecyclerView.Adapter<?> adapter = host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Posts track-info work and failure toasts to the thread that created the activity, which is
	 * the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	
	/**
	 * Display rotation read in onCreate; -1 until then or when no display is returned.
	 */
	private int displayRotation = -1;
	
	// Toggles the current time text to make it blink
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (timeView != null) {
						// Each tick flips the visibility, so a running timer makes the time text
						// blink at the timer's own interval.
						if (blinkVisible) {
							timeView.setVisibility(View.VISIBLE);
						} else {
							timeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Polls the service position once a second while it plays, updating the seek bar and time
	 * text. It reposts itself only while isPlaying is true, so the loop ends on its own after a
	 * pause or stop; refreshPlaybackUi is what starts it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position to report; the time then
					// reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The repost goes to whichever view exists, seek bar or time view, so the
						// loop keeps running when there is no seek bar.
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	
	/**
	 * Looks the time view up lazily on first use; when the layout has no such view the call does
	 * nothing.
	 */
	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * Colors the play, pause and stop icons and the title and time text. A foreground of -1 means
	 * no swatch colour, so the toolbar theme's primary text colour is used when the theme
	 * resolves; otherwise the given colour. controlTintColor is then derived from controlColor as
	 * the theme's secondary text colour.
	 */
	private void applyToolbarColor(final int foregroundColor) {

		if (foregroundColor == -1) {
			int themeId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				controlColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, themeId));
			}
		} else {
			controlColor  = foregroundColor;
		}
		controlTintColor = controlColor;

		int themeId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			controlTintColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, themeId), 
					controlColor);
		}
		
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(controlColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(controlColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchBackground, int swatchTitle) {
		// -1 means no background swatch; the control bar keeps its colour, but the title colour is
		// still applied.
		if (swatchBackground != -1) {
			toolbarColor = swatchBackground;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(swatchTitle);
	}
	
	// Service state change receiver
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service is on this activity's playlist, so playback
		 * started from another screen does not repaint these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if (isServicePlayingPlaylist()) {
				if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
					intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
					// valueOf throws if the state extra is missing or not a PlaybackState name, so
					// the service has to send one with every STATE_CHANGED broadcast.
					AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(stateName);
					switch (stateValue) {
					// Preparing shows the service's now-playing text, shows pause, zeroes the seek
					// bar and time, and makes the time blink until playback begins.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (timeView != null) {
								blinkTimer.start();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Playing reloads title and time through refreshPlaybackUi, which also starts
					// the one-second progress poll; the blink timer is started here as well.
					case Playing:
						refreshPlaybackUi();
			    		updatePlayPauseButtons(true);
			    		if (blinkTimer != null) {
			    			if (timeView != null) {
				    			blinkTimer.start();
				    			timeView.setVisibility(View.VISIBLE);
			    			}
			    		}
						break;
					// Paused stops the blink, so the time text stays in whichever visibility the
					// last tick left it.
					case Paused:
			    		updatePlayPauseButtons(false);
			    		if (blinkTimer != null) {
			    			blinkTimer.stop();
			    		}
						break;
					// Stopped zeroes the position, shows play and blinks the time; the title is
					// cleared when it holds text other than the no-track message.
					case Stopped:
			    		if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
			    		}
			    		if (seekBar != null) {
			    			seekBar.setProgress(0);
			    		}
			    		setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (timeView != null) {
								blinkTimer.start();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						if ((statusText != null &&
								!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					}
					// Rebinds the list so each row's playback mark follows the new state.
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
			    		if (audioService != null) {
			    			AudioService.PlaybackState state = audioService.getPlaybackState();
			    			if (state == AudioService.PlaybackState.Stopped) {
					    		if (
					    				statusText != null &&
					    				!statusText.equals(getString(R.string.no_track)))	{
					    			text = "";
					    		}
			    			}
			    		}
					}
			    	setTrackTitle(text);
				} else if ("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the cache's DOWNLOADED and ALREADY_IN_CACHE broadcasts; only those
	 * carrying AUTOPLAY true lead to playback.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track of this playlist that "Download and play" has cached plays as a clicked one.
			if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null) {
				// A negative index is ignored, so a cached URI that is not in this playlist starts
				// nothing.
				int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
				if (index >= 0) {
					playTrack(index);
				}
			}
		}
	}
	
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
			if ("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Applies PlaylistManager results. LOADED and EXPANDED install the manager's current playlist
	 * with repeat OFF and shuffle from getShuffleMode, sync it into the service and redraw; LOADED
	 * also saves it and repaints the controls. NOT_LOADED falls back to expanding, and an
	 * expansion error hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
			if ("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: the service counts as on this playlist
				// when it has none or the same one, and then it receives the new list too.
				boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the playlist over through a static slot rather than the
				// intent; null means there is nothing to install and the broadcast is ignored.
				Playlist newPlaylist = Radio71965_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Written back so the next launch can load the file instead of expanding
					// again.
					savePlaylistToFile();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isServicePlayingPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							    if (blinkTimer != null) {
							    	blinkTimer.stop();
							    }
							}
						}
					}
				}
			} else if ("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the arrays are expanded afresh; the manager answers
				// later with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio71965_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Expansion is over, so the spinner stops whether or not a playlist came back.
				hideRefreshAction();

			} else if ("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValueString = intent.getStringExtra(
						"com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
				if (statusValueString != null) {
					// valueOf throws on an unknown status name; only ERROR_EXPANDING needs UI work
					// here, and other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValueString);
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

	// Hands the playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing until both the service and a new playlist exist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list differs from the activity's but is the same playlist,
				// the service's current track is carried over: the service's index is kept if it
				// still points at the current item, else the current item is found in the new
				// list, then its URI. For example index 3 no longer matching, and the item found
				// at 5, selects 5.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// Another playlist is playing, so the service keeps its own list and
						// nothing is handed over.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's selection as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state onto the list so its rows show it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist at all, which installs the new one
			// directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onPause() {
		// Saves scroll position, playback state and current index on every pause, so
		// refreshPlaylistView can scroll back to the same row later.
		super.onPause();

		savePlaylistState();
		configChanging = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Saving while the PlaylistManager is already saving or expanding would start a second
		// write, so the save is skipped then.
		if (playlistExpandable) {
			if (!Radio71965_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}
		
		// Cancelled before the cache service is unbound, because the task reads that service on
		// each step.
		if (cacheStatusTask != null) {
    		cacheStatusTask.cancel(true);
			cacheStatusTask = null;
    	}
		
		// The request flag is cleared too, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) { unbindService(cacheServiceConnection); cacheBound = false; }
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
		// Cached views are dropped so the next setTrackTitle or Stopped broadcast looks them up
		// again.
		trackTitleView = null;
		seekBar = null;
		
		// The manager's later broadcast can no longer arrive once its receiver is unregistered, so
		// the spinner is stopped here.
		hideRefreshAction();
	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a running metadata fetch and drops the pending item, then stops the blink timer.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the track-info dialog fields, the last failing stream URL, refresh flags,
		// expandability and title; onCreate reads them back under the same keys, so a key rename
		// must change both places.
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the dialog is showing; otherwise no key is
		// written and onCreate reads it as 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollviewView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollviewView != null) {
				trackInfoScrollY = scrollviewView.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		// After returning from another screen an expandable playlist is refreshed from the
		// manager's last finished step: EXPANDED starts a fresh expansion, SAVED reloads the file
		// with the 24-hour limit, and any other status leaves the playlist as it is.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio71965_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(MAX_AGE_MILLISECS);
			}
		}
	}
	
	/**
	 * Stores in this activity's private preferences the first fully visible row (0 when no row is
	 * fully visible) and, with a playlist, its playback state name and current index. Nothing is
	 * stored before the layout manager exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstPosition = 
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		// Binds AudioService with a START action only if no bind is live or requested, binds the
		// cache service, registers each receiver not yet registered, then repaints the controls
		// from whatever the service already holds.
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceStart = new Intent("com.telvoto.malayalamradionews.audio.action.START", 
					null, this, AudioService.class);
			// Player type 3 is the same value this screen passes to the service in every play and
			// playlist call.
			serviceStart.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 3);
			bindService(serviceStart, audioServiceConnection, 
						Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created only while its field is null, and onStop nulls the field after
		// unregistering, so each start registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// AudioCacheServiceReceiver to play a track once "Download and play" has cached it
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Repaints the controls from the service, but only when it plays this playlist. With a track
	 * it sets the title if needed, the time from the current position (0:00 for -1) and, while
	 * playing, starts the one-second progress poll; without a track just 0:00. The buttons then
	 * follow isPlaying.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isServicePlayingPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is set only when the view has not been looked up yet, as after onStop
				// or playTrack cleared it; otherwise the broadcasts keep it current.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeView != null) {
						timeView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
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

        // With a refresh action the item is kept for the spinner, and a spinner requested earlier
        // through progressPending is applied now; without one the item is removed and the
        // reference dropped.
        if (refreshNeeded) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (progressPending) {
        		showRefreshAction();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {

		// Share text is built in order: the service's now-playing title (unless empty or the
		// no-track text) plus the item URI when it should be shared; else the playlist's current
		// item through formatNowPlaying; else the station name. For example a title Song with no
		// shareable URI gives listening_to filled with Song.
		case R.id.share: {
			// Build share caption
			String shareText = "";
			if (
		    		audioService != null &&
		    		audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (
						title != null && 
						title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					shareText = getString(
							R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.shouldShareUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					shareText = formatNowPlaying(playlist.getCurrentItem());
				}
			}
			if (shareText.length() == 0) {
		    	shareText = getString(R.string.listening_to, StationNames.getStationName(this, defaultArtId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND); 
			intent.setType("text/plain"); 
			intent.putExtra(Intent.EXTRA_TEXT, shareText); 
			startActivity(intent);
			result = true;
			break;
		}

		// The shuffle entries set the mode silently and leave result false, so the item also goes
		// to the superclass handler.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// The repeat entries act only with a playlist; without one the item falls through to the
		// superclass handler.
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;


		case R.id.refresh:
			// Saves the scroll position first so the list can return to the same row when the
			// expanded playlist is shown.
			savePlaylistState();
			expandPlaylist();
			
			// Analytics tracking
			Analytics.trackEvent(ACTIVITY_TYPE, "Refresh", PLAYLIST_KEY);
			Analytics.trackDetailEvent(ACTIVITY_TYPE, "Refresh", null);

			result = true;
			break;
			
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) { 
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		// Builds the controls and list, restores saved state, then either starts loading an
		// expandable playlist, builds a resource playlist at once, or, when the manager is already
		// busy, waits for its broadcast to supply the playlist.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio71965_activity_title);

		// The stub is replaced by the radio controls layout, and NO_ID keeps the inflated root's
		// own id instead of overriding it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
               stub.setLayoutResource(R.layout.radio_controls);
               stub.setInflatedId(ViewStub.NO_ID);

               if (stub.inflate() == null) {
               	stub.setVisibility(View.GONE);
               }
        }
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
        	stopButton.setOnClickListener(this);
        }
        
    	recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (defaultArtId == -1) {
            // Art to show if there's no artist, album or track art
        	defaultArtId = StationNames.getDefaultStationId(this);
        }
        
        // Marks a restored track-info request; together with showingTrackInfo it makes the
        // playlist load pass a max age of 0.
        boolean restored = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingTrackInfoItem != null) {
        		restored = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back at once, before the service connects and repaints it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
    	// Create the playlist and sync it up with the audio service
        needsInitialSync = (savedInstanceState == null);
		// The playlist is chosen here only when the manager is idle; otherwise its pending LOADED
		// or EXPANDED broadcast will supply it.
		if (!Radio71965_PlaylistManager.isLoadingOrExpanding(this)) {
			// If Master Playlist isn't loading or expanding, then load it from
			// file (if expandable) otherwise build it from resources
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio71965_track_types, R.array.Radio71965_track_files);
			// refreshNeeded makes onCreateOptionsMenu keep the refresh action for expandable
			// playlists.
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge = (showingTrackInfo || restored) ? 0 : MAX_AGE_MILLISECS;
				startPlaylistLoad(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown straight away, with shuffle from getShuffleMode and repeat OFF.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio71965/radio_playlist_350193_377069_71965";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, 
						R.array.Radio71965_track_files, R.array.Radio71965_track_titles,
						R.array.Radio71965_track_descriptions, R.array.Radio71965_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// If Master Playlist is loading or expanding, only note on a first
			// launch whether the refresh action is needed
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio71965_track_types, R.array.Radio71965_track_files);
				refreshNeeded = playlistExpandable;
			}
			// An expansion already under way shows the spinner, which waits in progressPending
			// until the menu exists.
			if (Radio71965_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.setupAds(this, 
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Get initial orientation
		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
    	
		// -1 selects the toolbar theme's text colour until a swatch arrives in
		// onToolbarSwatchReady.
		applyToolbarColor(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override 
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Asks the PlaylistManager to load the saved file, passing maxAge through with the file name;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.action.LOAD",
				null, this, Radio71965_PlaylistManager.class);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", 
				PLAYLIST_FILENAME);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAge);
		startService(intent);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio71965_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null) {
				if (isServicePlayingPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					    if (blinkTimer != null) {
					    	blinkTimer.stop();
					    }
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// The activity adopts the service's list, so rows show the service's current
					// index and state.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// needsInitialSync is true only after a fresh creation, so track 0 is tried once per
				// launch, whichever of this or refreshPlaylistView runs first with both playlist
				// and service ready, and starts only when the service is stopped, or paused on
				// another playlist.
				if (needsInitialSync) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					needsInitialSync = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Opens this screen's cache file on the cache service as soon as it binds.
			audioCacheService = 
					(AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.requestCache("Radio71965_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	
	/**
	 * Both services are set only by their connections; audioService is also cleared in onDestroy,
	 * and cacheBound tells onStop whether to unbind the cache service.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	
	// Handles clicks on the play, pause, stop, previous and next controls
	// as well as on the shuffle and repeat indicators
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands over the playlist first, then asks the service to start at the playlist's
			// current index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), 
							null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 3);
					startService(intent);
					
					// Analytics tracking
					Analytics.trackEvent(ACTIVITY_TYPE, "Play", PLAYLIST_KEY);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), 
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), 
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service when it plays this list; otherwise only the
				// local selection moves and the list redraws to show it, and without a playlist a
				// toast says so.
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), 
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						// Update selection
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), 
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						// Update selection
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, with a toast
				// naming the new mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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

	/**
	 * Parks the sound request, then asks the user to open the system write-settings screen for
	 * this package; onActivityResult picks the request up on return. The negative button or a
	 * cancel drops it.
	 */
	private void requestWriteSettingsPermission(int ringtoneCode,
			int contextMenuItemIndex) {
		pendingRequestCode = ringtoneCode;
		pendingRequestArg = contextMenuItemIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
							startActivityForResult(intent, REQ_SETTINGS);
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
	}

	/**
	 * Second step of a sound request, needing WRITE_EXTERNAL_STORAGE. If already granted, the
	 * sound is set at once and the parked request cleared; otherwise permission is requested, with
	 * a rationale dialog first when the platform asks for one, and onRequestPermissionsResult
	 * finishes. The request code doubles as the permission code: NOTIFICATION_REQ_STORAGE (2)
	 * returns as requestCode 2 and sets a notification sound.
	 */
	private void requestStorageThenSet(int reqCode, int contextMenuItemIndex) {
		pendingRequestCode = reqCode;
		pendingRequestArg = contextMenuItemIndex;
		
		int permissionCheck = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio71965.this, 
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingRequestArg = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						});
			} else {
				// No rationale needed, request the permission directly
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
						reqCode);
			}
		} else {
			// Permission has already been granted
			switch (reqCode) {
			case REQ_STORAGE:
				setItemAsSound(contextMenuItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case NOTIFICATION_REQ_STORAGE:
				setItemAsSound(contextMenuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case ALARM_REQ_STORAGE:
				setItemAsSound(contextMenuItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by which: only BUTTON_POSITIVE
	 * proceeds, while the negative button and a back cancel clear the parked request.
	 */
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener positiveClickCommand, 
			DialogInterface.OnCancelListener cancelCommand) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveClickCommand)
			.setNegativeButton(android.R.string.cancel, positiveClickCommand)
			.setOnCancelListener(cancelCommand)
			.create()
				.show();
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// Permission may still be missing after the settings screen, so it is checked again; when
		// granted the storage step continues with the parked values, otherwise they are dropped.
		if (request == REQ_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					requestStorageThenSet(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(request, result, data);
	}

    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Maps the request code back to a sound type and uses the parked index; a denied or empty
		// result sets nothing. The parked request is cleared after every outcome, including codes
		// passed to the superclass.
		switch (requestCode) {
		case REQ_STORAGE : {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case NOTIFICATION_REQ_STORAGE : {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case ALARM_REQ_STORAGE : {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
    }

	@Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	LayoutInflater inflater;
    	switch (id) {
    	 case 2: // Track info
         	inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
     	 case 3: // Show progress while getting track info
    		ProgressDialog progressDialog = new ProgressDialog(this);
    		progressDialog.setMessage(getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                	if (trackInfoTask != null) {
                		trackInfoTask.cancel(true);
                		trackInfoTask = null;
                		pendingTrackInfoItem = null;
                		removeDialog(3);
                	}
                }
            });
            dialog = progressDialog;
    		break;
     	 default:
     		dialog = super.onCreateDialog(id);
     		break;
     	}
     	return dialog;
    }
    
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	switch (id) {
    	 case 2: // Track info
    		if (showingTrackInfo && trackInfoView != null) {
    			TextView txtView = null;
    			
    			txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
    			if (txtView != null) {
    				// An untitled track shows the no-title text instead of an empty line.
    				if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
    					txtView.setText(getString(R.string.track_has_no_title));
    				} else {
    					txtView.setText(trackInfoTitle);
    				}
    			}
    			
    			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
    			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
    			txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    			// The same show-or-hide pattern repeats below for album, year, shoutcast and
    			// description.
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (artistHeadingView != null) {
    					artistHeadingView.setVisibility(View.VISIBLE);
    				}
    				if (artistLineView != null) {
    					artistLineView.setVisibility(View.VISIBLE);
    				}
    				if (txtView != null) {
    					txtView.setText(trackInfoArtist);
        				txtView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (artistHeadingView != null) {
    					artistHeadingView.setVisibility(View.GONE);
    				}
    				if (artistLineView != null) {
    					artistLineView.setVisibility(View.GONE);
    				}
    				if (txtView != null) {
        				txtView.setVisibility(View.GONE);
    				}
    			}

    			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
    			View albumLineView = trackInfoView.findViewById(R.id.album_line);
    			txtView = (TextView) trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (albumHeadingView != null) {
    					albumHeadingView.setVisibility(View.VISIBLE);
    				}
    				if (albumLineView != null) {
    					albumLineView.setVisibility(View.VISIBLE);
    				}
    				if (txtView != null) {
        				txtView.setText(trackInfoAlbum);
        				txtView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (albumHeadingView != null) {
    					albumHeadingView.setVisibility(View.GONE);
    				}
    				if (albumLineView != null) {
    					albumLineView.setVisibility(View.GONE);
    				}
    				if (txtView != null) {
        				txtView.setVisibility(View.GONE);
    				}
    			}

    			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
    			View yearLineView = trackInfoView.findViewById(R.id.year_line);
    			txtView = (TextView) trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (yearHeadingView != null) {
    					yearHeadingView.setVisibility(View.VISIBLE);
    				}
    				if (yearLineView != null) {
    					yearLineView.setVisibility(View.VISIBLE);
    				}
    				if (txtView != null) {
        				txtView.setText(trackInfoYear);
        				txtView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (yearHeadingView != null) {
    					yearHeadingView.setVisibility(View.GONE);
    				}
    				if (yearLineView != null) {
    					yearLineView.setVisibility(View.GONE);
    				}
    				if (txtView != null) {
        				txtView.setVisibility(View.GONE);
    				}
    			}

    			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
    			txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (shoutcastHeadingView != null) {
    					shoutcastHeadingView.setVisibility(View.VISIBLE);
    				}
    				if (shoutcastLineView != null) {
    					shoutcastLineView.setVisibility(View.VISIBLE);
    				}
    				if (txtView != null) {
        				txtView.setText(trackInfoShoutcast);
        				txtView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (shoutcastHeadingView != null) {
    					shoutcastHeadingView.setVisibility(View.GONE);
    				}
    				if (shoutcastLineView != null) {
    					shoutcastLineView.setVisibility(View.GONE);
    				}
    				if (txtView != null) {
        				txtView.setVisibility(View.GONE);
    				}
    			}

    			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
    			txtView = (TextView) trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (descriptionHeadingView != null) {
    					descriptionHeadingView.setVisibility(View.VISIBLE);
    				}
    				if (descriptionLineView != null) {
    					descriptionLineView.setVisibility(View.VISIBLE);
    				}
    				if (txtView != null) {
        				txtView.setText(trackInfoDescription);
        				txtView.setVisibility(View.VISIBLE);
        				
        				final ScrollView scrollview = (ScrollView) 
        						trackInfoView.findViewById(R.id.scrollview);
        				if (scrollview != null) {
        					// The scroll is posted so it runs after the description has been laid
        					// out and has its height.
        					scrollview.post(new Runnable() {
        					    @Override
        					    public void run() {
        					    		scrollview.scrollTo(0, trackInfoScrollY);
        					    }
        					});
        				}
    				}
    			} else {
    				if (descriptionHeadingView != null) {
    					descriptionHeadingView.setVisibility(View.GONE);
    				}
    				if (descriptionLineView != null) {
    					descriptionLineView.setVisibility(View.GONE);
    				}
    				if (txtView != null) {
        				txtView.setVisibility(View.GONE);
    				}
    			}
    		}
    		break;
    	 case 3: // Show progress while getting track info
    		 if (pendingTrackInfoItem != null) {
    			AudioItem audioItem = pendingTrackInfoItem;
 				// Live streams fetch shoutcast metadata from their URL unless that URL is the last
 				// failing one or null, in which case the dialog shows at once with empty metadata.
 				if (audioItem.type.isLiveStream()) {
 					if (!isNewBadHtml(audioItem.uri)) {
 						showTrackInfo(audioItem, StreamMetadata.empty());
 					} else {
 						pendingTrackInfoItem = audioItem;
 						MetadataResultListener resultListener = new 
 								MetadataResultListener(this, audioItem);
		    			MetadataFetchTask task = new MetadataFetchTask(resultListener);
		    			trackInfoTask = task;
		    			task.execute(new String[] { audioItem.uri });
	 				}
 				} else {
    				pendingTrackInfoItem = audioItem;
        			FileResultListener resultListener = new FileResultListener(this, audioItem);
 	    			// Asset tracks are opened from the app's assets under the playlist folder when
 	    			// one is set, for example folder audio and uri a.mp3 open audio/a.mp3. A
 	    			// failed open clears the request and posts the failure toast.
 	    			if (audioItem.isAsset()) {
    	    			AssetMetadataTask task = new AssetMetadataTask(resultListener);
    	    			trackInfoTask = task;
        				try {
	    	    			String path = audioItem.uri;
	    	    			String audioFolderPath = playlist != null ? playlist.folder : null;
	    	    			if (audioFolderPath != null && !"".equals(audioFolderPath)) {
	    	    				path = audioFolderPath + "/" + path;
	    	    			}
	    	    			AssetFileDescriptor afd = getAssets().openFd(path);
	    	    			task.execute(new AssetFileDescriptor[] { afd });
        				} catch (IOException e) {
        					e.printStackTrace();
        					trackInfoTask = null;
        					pendingTrackInfoItem = null;
        					if (mainHandler != null) {
        						mainHandler.post(new TrackInfoFailure(this, audioItem));
        					}
        				}
    	    		} else {
        	    		FileMetadataTask task = new FileMetadataTask(resultListener);
        	    		trackInfoTask = task;
        	    		task.execute(new String[] { audioItem.uri });
    	    		}
 				}
    		 } else {
 				// No item to inspect: a toast says so and the case is logged to analytics.
 				if (mainHandler != null) {
					mainHandler.post(new NoTrackInfoItem(this));
				}
 				Analytics.trackDetailEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)");
     		}
    		 break;
    	}
    }

	/**
	 * True when the path is non-null and differs from the last failing URL; a null path counts as
	 * not new.
	 */
	private boolean isNewBadHtml(String path) {
		return path != null && !path.equals(lastBadHtml);
	}
	
	/**
	 * Toast naming the track by its title, or by its URI when it has no title; nothing is shown
	 * without a URI.
	 */
	class TrackInfoFailure implements Runnable {
		private Radio71965 holder;
		private AudioItem audioItem;
		
		public TrackInfoFailure(Radio71965 holder, AudioItem audioItem) {
			this.holder = holder;
			this.audioItem = audioItem;
		}
		
		@Override
		public void run() {
			if (audioItem != null && audioItem.uri != null) {
				String message = getString(R.string.error_could_not_get_track_info, 
						(audioItem.title == null ? 
								audioItem.uri : audioItem.title));
				holder.showToast(message);
			}
		}
	}
	
	/**
	 * Toast for a missing item, naming it generically as the selected item.
	 */
	class NoTrackInfoItem implements Runnable {
		private Radio71965 holder;
		
		public NoTrackInfoItem(Radio71965 holder) {
			this.holder = holder;
		}
		
		@Override
		public void run() {
			String message = getString(R.string.error_could_not_get_track_info, 
					holder.getString(R.string.selected_item));
			holder.showToast(message);
		}
	}
	
	/**
	 * Reuses one Toast so a new message replaces the text of the previous one; null or empty text
	 * is ignored.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Clears the task bookkeeping, then on the main thread swaps the progress dialog for the info
	 * dialog. Non-empty metadata puts the stream's song title under the track title after a blank
	 * line and builds a status block of online state, listeners, peak, maximum and bitrate;
	 * otherwise only the track title and description show. Artist, album and year are always
	 * blanked.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String title = "";
					String shoutcast = "";
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							title = audioItem.title + 
									newLine + newLine + metadata.getSongTitle();
						} else {
							title = audioItem.title;
						}
						shoutcast = 
								(metadata.status != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + newLine +
								
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						title = audioItem.title;
					}
					trackInfoTitle = title;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Logs whether the stream URL was the last failing one.
					if (isNewBadHtml(audioItem.uri)) {
						Analytics.trackDetailEvent("Radio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackDetailEvent("Radio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears it again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}	
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Applies the mode to both the local and the service playlist and persists its name under
	 * PLAYLIST_MODE; a toast shows only for a non-empty message, so the menu calls with null stay
	 * silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
    	SharedPreferences prefs = 
    			getSharedPreferences(KEY_PREFIX + "AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
    	}
    	if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Same as setShuffleMode for repeat, except the service is told through setRepeatMode rather
	 * than its playlist; the name is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
    	SharedPreferences prefs = 
    			getSharedPreferences(KEY_PREFIX + "AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
    	}
    	if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	
	/**
	 * WRITE_SETTINGS needs the user's explicit grant only from Android M; earlier versions report
	 * true here.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true :
			Settings.System.canWrite(Radio71965.this);
	}

	/**
	 * True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager is treated as
	 * telephony-capable.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Must differ from REQ_STORAGE and from each other, since onRequestPermissionsResult and
	 * requestStorageThenSet switch on these codes.
	 */
	private static final int NOTIFICATION_REQ_STORAGE = 2;
	private static final int ALARM_REQ_STORAGE = 3;
	

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored; a valid click plays the track and logs a Play event.
		if (position >= 0) {
			playTrack(position);
			
			Analytics.trackEvent(ACTIVITY_TYPE, "Play", PLAYLIST_KEY);
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry carries the track index as its item id, which onContextItemSelected reads
		// back. Track info appears whenever the item exists; the other entries depend on the
		// feature flags, and ringtone also on telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Builds the "listening to" text for a track, with its details and source where present
	private String formatNowPlaying(AudioItem item) {
		// Example: title Song, artist A, no album and year 1999 give Song (A, 1999), wrapped in
		// listening_to, with the URI appended when it should be shared. An untitled item falls
		// back to its URI with no details, and a null item gives an empty argument.
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if (item.shouldShareUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
      // The item id carries the playlist index and the group id the action; an id of -1 means the
      // entry did not come from a track row and goes to the superclass.
      boolean result = false;

      // Get the item's position parameter (really index) from the item's itemId
      int position = item.getItemId();
      if (position != -1) {
    	  // Context item is derived from a playlist item
    	  switch (item.getGroupId()) {
	        
	        case MENU_GROUP_TRACK_INFO:
	        	// Track info
	        	if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
	 				if (audioItem != null) {
	 					audioItem.type.isLiveStream();
	 					// Setting the pending item and then showing dialog 3 hands it to
	 					// onPrepareDialog, which starts the fetch.
	 					pendingTrackInfoItem = audioItem;
	 					showDialog(3);
	 				}
	        	}
				result = true;
	        	break;
    	  
	        // Sound actions need WRITE_SETTINGS first and storage permission second; each step
	        // parks the code and index for the callbacks that finish it.
	        case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
				      requestStorageThenSet(REQ_STORAGE, position);
					} else {
						requestWriteSettingsPermission(REQ_STORAGE, position);
					}
				}
		        result = true;
				break;
	        
	        case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
				      requestStorageThenSet(NOTIFICATION_REQ_STORAGE, position);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_REQ_STORAGE, position);
					}
				}
		        result = true;
				break;
	        
	        case MENU_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
				      requestStorageThenSet(ALARM_REQ_STORAGE, position);
					} else {
						requestWriteSettingsPermission(ALARM_REQ_STORAGE, position);
					}
				}
		        result = true;
				break;
	        
	        case MENU_GROUP_SHARE:
	          	// Builds a plain-text share intent for the chosen track; without a playlist or an
	          	// item a toast is shown instead.
	          	if (shareEnabled) {
					// Format the currently listening to message
	      			Intent intent = null;
	      			String shareText = "";
	      			if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
		 				if (audioItem != null) {
		 					shareText = formatNowPlaying(audioItem);
		 					if (shareText.length() == 0) {
		 				    	shareText = 
		 				    			getString(R.string.listening_to, 
		 				    					StationNames.getStationName(this, defaultArtId));
		 					}
		 					intent = new Intent(Intent.ACTION_SEND); 
		 			        intent.setType("text/plain"); 
		 			        intent.putExtra(Intent.EXTRA_TEXT, shareText); 
		 				} else {
		 					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
		 							Toast.LENGTH_LONG).show();
		 				}
	      			} else {
	 					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	      			}

	      			if (intent != null) {
						startActivity(intent);
					}
	      		}
				result = true;
				break;

	        // Queues a cache download of a downloadable, non-live track, directly when the cache
	        // service is bound, otherwise through a DOWNLOAD intent with AUTOPLAY false.
	        case MENU_GROUP_DOWNLOAD_STREAM_AUDIO:
	    	  	if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(audioItem.uri,
									false, false);
						} else {
							Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
			    			startService(intent);
						}
					}
				}
	    	  	result = true;
	    	  	break;

	        // Same as above, but the intent carries AUTOPLAY true; the cache's DOWNLOADED or
	        // ALREADY_IN_CACHE broadcast then reaches AudioCacheServiceReceiver, which plays the
	        // track.
	        case MENU_GROUP_DOWNLOAD_AUDIO:
	    	  	if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(audioItem.uri,
									false, true);
						} else {
							Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
			    			startService(intent);
						}

						// Analytics tracking
						Analytics.trackEvent(ACTIVITY_TYPE, "Play", PLAYLIST_KEY);
					}
				}
	    	  	result = true;
	    	  	break;

	        	
	        case MENU_GROUP_CANCEL_AUDIO_DOWNLOAD:
	    	  	// Cancelling goes only through the bound cache service; when it is unbound nothing
	    	  	// happens.
	    	  	if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
		        result = true;
				break;

	        // Deletes the cached copy through the bound service, or through a DELETE intent when
	        // unbound.
	        case MENU_GROUP_DELETE_AUDIO:
	    	  	if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
			    			startService(intent);
						}
					}
				}
	    	  	result = true;
	    	  	break;

	        case MENU_GROUP_PLAY:
				playTrack(position);

				// Analytics tracking
				Analytics.trackEvent(ACTIVITY_TYPE, "Play", PLAYLIST_KEY);
	    	  	result = true;
	    	  	break;

	        case MENU_GROUP_PLAY_MEDIA:
				playTrack(position);

				// Analytics tracking
				Analytics.trackEvent(ACTIVITY_TYPE, "Play", PLAYLIST_KEY);
	    	  	result = true;
	    	  	break;

	        // Rewind seeks the service to 0 only when this row is the service's current track from
	        // this playlist; any other row has its saved cache progress reset to 0. The list
	        // redraws only if something was rewound.
	        case MENU_GROUP_MEDIA_REWIND:
	    	  	if (audioService != null && playlist != null) {
	          		boolean doRewind = false;
	    	  		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
			      		audioService.playerType = 3;
			      		audioService.setAutoPlay(false);
			      		audioService.seekTo(0);
			      		if (audioCacheService != null) {
			      			audioCacheService.setProgress(playlist.getUri(position), 0);
			      		}
			      		doRewind = true;
	    	  		} else if (audioCacheService != null) {
	    	  			audioCacheService.setProgress(playlist.getUri(position), 0);
	    	  			doRewind = true;
	    	  		}
		    	  	if (doRewind) {
				    	RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				    	if (adapter != null) {
				    	  	adapter.notifyDataSetChanged();
				    	}
		    	  	}
	    	  	}
	    	  	result = true;
	    	  	break;

	        // Pause and stop act only on the row the service is currently playing from this
	        // playlist.
	        case MENU_GROUP_MEDIA_PAUSE:
	    	  	if (audioService != null && playlist != null) {
	    	  		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
			      		audioService.playerType = 3;
			      		audioService.setAutoPlay(false);
		    			Intent intent = new Intent(audioService.getPauseAction(), 
		    					null, this, audioService.getClass());
		    			startService(intent);
	    	  		}
	    	  	}
	    	  	result = true;
	    	  	break;

	        case MENU_GROUP_MEDIA_STOP:
	    	  	if (audioService != null && playlist != null) {
	    	  		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
			      		audioService.playerType = 3;
			      		audioService.setAutoPlay(false);
		    			Intent intent = new Intent(audioService.getStopAction(), 
		    					null, this, audioService.getClass());
		    			startService(intent);
	    	  		}
	    	  	}
	    	  	result = true;
	    	  	break;

        default:
        	result = super.onContextItemSelected(item);
        }
      } else {
    	  // Context item not derived from a playlist item
    	  result = super.onContextItemSelected(item);
      }
      return result;
    }

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, the device has telephony; each failure shows
	 * its own toast. Success hands item, folder and type to SetRingtoneService.
	 */
	private void setItemAsSound(int position, int ringtoneType) {
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
		if (isMounted) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Check if item to be set as ringtone is a stream. Can't set streams as ringtones!
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, 
								ringtoneTypeName(ringtoneType)), 
								Toast.LENGTH_LONG).show();
					} else {
						// A phone ringtone requires a telephony capable device
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", 
									playlist.folder);
							intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, 
									R.string.unable_to_set_ringtone_on_wifi, 
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, 
					ringtoneTypeName(ringtoneType)), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Display name of a RingtoneManager type for toasts; any other type throws, so callers pass
	 * only ringtone, notification or alarm.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String name = "";
		switch (ringtoneType) {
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

	/**
	 * Records the text in statusText even when no title view exists, so it is saved and compared
	 * against later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Selects the index locally, then asks the service to play it with auto-play off. The item
	 * comes from the adapter, so nothing plays before the adapter exists or for an index with no
	 * item. The title view is cleared so refreshPlaybackUi fills it, and an unbound service is
	 * bound with the same intent.
	 */
	private void playTrack(int index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
		if (audioItem != null) { 
			if (audioService != null) {
		    	audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), 
						null, this, audioService.getClass());
				intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, 
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
	    	}
		}
	}
	
	/**
	 * True only when the service is present and its playlist is the same one as this screen's;
	 * most UI updates are gated on it.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null) && 
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Pause shows only when playing and the service is on this list; otherwise play shows, so
	 * exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean showPause = isPlaying && isServicePlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else  {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Builds an expander playlist with this screen's id and modes, parks it in the manager's
	 * static slot, and sends an EXPAND intent carrying the four resource array ids and the file to
	 * save to afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		
		Intent intent = new Intent("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Radio71965_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio71965/radio_playlist_350193_377069_71965";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// Give the PlaylistManager service a reference to the playlist
		Radio71965_PlaylistManager.setCurrentPlaylist(expander.build());

		// Give the PlaylistManager the resource IDs for the parts of the playlist
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Radio71965_track_files);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Radio71965_track_titles);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71965_track_descriptions);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71965_track_types);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		// The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it, or until onStop.
		showRefreshAction();
	}
	
	/**
	 * Without the menu item yet, the request is remembered in progressPending and applied in
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Also clears any queued request, so a later menu creation does not show a spinner for
	 * finished work.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}
	
	/**
	 * Creates the adapter on first use and later only swaps its playlist; then scrolls to the row
	 * saved by savePlaylistState, or 0, and on a fresh launch with the service present tries track
	 * 0 the same way onServiceConnected does.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) { 
				// The adapter's Context is also used as a TrackClickListener
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, 
						playlist, R.layout.audio_list_row_radio71965));
			} else {
				PlaylistAdapter adapter = 
						(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null) { 
    			int listIndex = prefs.getInt("listIndex", 0);
    			if (layoutManager != null) {
    				layoutManager.scrollToPosition(listIndex);
    			}
    		}
    		
			if (needsInitialSync && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts track 0 when the service is stopped, or paused on a different playlist; a
				// pause on this playlist is left as it is.
				boolean playThis = audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist);
				if (playThis) {
					playTrack(0);
				}
				needsInitialSync = false;
			}
		}
	}
	
	/**
	 * The playlist goes to the manager through its static slot and the intent only names the file;
	 * the manager replies with PLAYLIST_SAVED.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.telvoto.malayalamradionews.Radio71965.PlaylistManager.action.SAVE", 
				null, this, Radio71965_PlaylistManager.class);
		intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio71965_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
}
