/*
 * Drives one audio playlist screen. It shows the tracks in a RecyclerView with play, pause, skip,
 * seek, shuffle and repeat controls, and hands playback to a bound AudioService and file caching
 * to a bound AudioCacheService. The playlist is built straight from resource arrays, or, when
 * those arrays are expandable, comes from Audio111882_PlaylistManager: that service is asked to
 * load, expand or save the playlist and answers with broadcasts that swap in its static current
 * playlist. onStart binds both services and registers four broadcast receivers, and onStop undoes
 * all of it, so receivers and cached views are live only between those calls. Most UI updates are
 * gated on isCurrentPlaylistActive, and a long-press menu adds per-track cache, share, metadata
 * and ringtone actions with a write-settings and storage permission flow.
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
 * Registers itself as the click listener of the music-control buttons and passes itself to
 * PlaylistAdapter three times in refreshList. Row clicks therefore arrive in onTrackClick, and row
 * long-presses arrive in onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio111882 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean enabled = true;
	
	/**
	 * Static, so all instances share it; isParentReachable asks it whether the parent screen can
	 * be navigated to.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means no station has been chosen yet, and onCreate then replaces it with StationNames'
	 * default. Both share actions use it to name the station when no track text is available.
	 */
	int stationId = -1;
	
    /**
     * Both are set once in onCreate. refreshList restores the scroll position through the layout
     * manager, and saveListState reads the first fully visible row from it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
	/**
	 * Each receiver field is null while its receiver is unregistered. onStart creates and
	 * registers a receiver only when its field is null, and onStop unregisters it and nulls the
	 * field, so every start and stop pair stays balanced.
	 */
	private PlaylistManagerReceiver playlistReceiver;
    
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Used as the analytics event category for every Play, Refresh and track-info event sent from
     * this screen.
     */
    private static final String EVENT_NAME = "Audio"; //$NON-NLS-1$
    /**
     * Preference keys in the getPrefs file. Both store an enum constant's name, which
     * getRepeatMode and getShuffleMode turn back into the enum with valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE"; //$NON-NLS-1$

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE"; //$NON-NLS-1$
    
    /**
     * Sent as the FILENAME extra on every LOAD, EXPAND and SAVE request, so the playlist manager
     * reads and writes the same file for this screen.
     */
    protected static final String PLAYLIST_FILENAME = "Audio111882_playlist.json"; //$NON-NLS-1$
    
    /**
     * Passed to loadCache each time the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio111882_cache.dat"; //$NON-NLS-1$
    
	/**
	 * Codes 1 to 3 do three jobs at once. Context-menu handlers pass them to saveAs, they are kept
	 * in pendingRingtoneType, and they serve as the storage permission request codes, so
	 * onRequestPermissionsResult maps each back to a RingtoneManager type: 1 ringtone, 2
	 * notification, 3 alarm.
	 */
	private static final int FILE_SAVE_PERMISSION_REQUEST = 1;
	private static final int FILE_SAVE_MUSIC_PERMISSION_REQUEST = 2;
	private static final int FILE_SAVE_ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending save
	 * only for this code.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed-dialog API: showDialog with one of them calls onCreateDialog the first
	 * time and onPrepareDialog on every showing.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/** Accent color. */
	private int accentColor        = 0xDFFFFFFF;
	/** Color for controls whose mode is not switched on. */
	private int activeColor        = 0xDFFFFFFF;
	
	/** True when we're bound to the {@link AudioService} and can safely 
	 * use it.  False otherwise.*/
    private boolean serviceBound        = false;

	/** True when we're in {@link Context#bindService} awaiting the binding. */
	private boolean serviceBinding        = false;
	
    /** Receiver class that handles messages broadcast by AudioService. */
    private AudioServiceReceiver serviceReceiver;

    /** Reference to the actual service we're bound to, valid only 
     * when {@link #serviceBound} is true; */
    private AudioService audioService;

    /** Handle to the audio cache service */
    private AudioCacheService audioCacheService;

    /** True if we are bound to the {@link AudioCacheService}. False if not. */
    private boolean cacheBound = false;

    /** Cleared when the {@link AudioCacheService} disconnects. */
    private CacheServiceHolder cacheServiceHolder;
    
    /** The current playing mode. */
	private PlayerType playerType = PlayerType.STREAM;
	
    /** The current playlist. */
    private Playlist currentPlaylist;

    /** Background task to update the cache status of the current playlist. */
    private CacheStateTask cacheStateTask;
    
	/** Toolbar color reported by the toolbar swatch. */
	private int toolbarColor;
	
	/**
	 * True when the track arrays describe a playlist the manager must expand. It decides whether
	 * the refresh action appears, whether onStop saves and whether onRestart reloads, and it
	 * survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Set only when onCreate sees no saved state. onServiceConnected and refreshList both check
	 * it; whichever of them runs once both the service and the playlist exist may start track 0,
	 * and then clears it.
	 */
	private boolean pendingSync;

	private boolean retainingInstance;
	
	/** Reports whether an item can be saved as a ringtone. */
	private boolean canSetRingtone = false;

	/** Reports whether an item can be saved as a notification sound. */
	private boolean canSetNotification = false;

	/** Reports whether an item can be saved as an alarm sound. */
	private boolean canSetAlarm = false;

	/** Reports whether an item can be shared. */
	private boolean canShare = true;

	/** Reports whether the share action is shown in the toolbar. */
	private boolean showShareAction = true;

	/** True when we should start the refresh progress indicator when it's
	 * available. */
	private boolean startProgressWhenReady;
	
	/** True when we need to update the refresh action menu item */
	private boolean needRefreshAction;
	
	/** True when the Track Info dialog is displayed. */
	boolean showingTrackInfo;

	/** Scroll position of the Track Info dialog. */
	int trackInfoScrollY;
	
	/** Title of the audio track. */
	String trackInfoTitle;

	/** Album name. */
	String trackInfoAlbum;

	/** Recording artist. */
	String trackInfoArtist;
	
	/** Year the track was recorded. */
	String trackInfoYear;

	/** Info from the SHOUTcast server. */
	String trackInfoShoutcast;
	
	/** Description of the track. */
	String trackInfoDescription;
	
	/** An AudioItem to display track info for. */
	AudioItem pendingTrackInfoItem;
	
	/** The asynchronous task that fetches metadata for the current track. */
	TrackInfoTask trackInfoTask;
	
	/** A stream URL whose metadata could not be read before. */ 
	volatile String lastBadUrl;
	
	/** The view used by the Track Info dialog. */
	private View trackInfoView;
	
	/** Toast reused for status messages. */
	private Toast toast = null;
	
	/**
	 * Looked up lazily with findViewById the first time they are needed; updatePlayPauseButtons
	 * swaps which of the two is visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * onStop and playTrack null this, which makes the next updateSeekAndTime take the title from
	 * the service again.
	 */
	private TextView titleView;
	/**
	 * Last text given to setTrackTitle. It is kept even when no title view exists, so
	 * onSaveInstanceState can store it and onCreate can show it again.
	 */
	private String statusText;
    /**
     * Fetched again by every updateSeekAndTime call. While it is null, progressUpdater and
     * position broadcasts leave the seek bar alone.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

	/** The pending permission request code (ringtone, notification, alarm). */
	private int pendingRingtoneType        = -1;

    /** The item's index in the playlist (from context menu). */
	private int pendingTrackIndex        = -1;
	
	/**
	 * The refresh menu item. It is null before the menu exists or when needRefreshAction is false,
	 * and the spinner helpers only touch it when it is set.
	 */
	private MenuItem refreshItem;
	
	/** True when the current time display is hidden by the blink timer. */
	private boolean blinkState = false;

	/** A handler for all calls to update our UI.  This ensures that all 
	 * GUI events happen on the main thread. */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/** One-time initialization of the AudioService Binder class */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Runs each time a bind succeeds, including after onStart when the user returns to the
		// screen, and reconciles the two playlists. If the service already holds a playlist that
		// isSamePlaylist matches, the activity adopts the service's instance, so both share the
		// same current index and state. If the service holds none, it is given the activity's. A
		// different non-empty playlist in the service is left alone, and the screen then treats
		// itself as inactive.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service rather than the service itself; the
			// cast assumes AudioService returns a ServiceBinder.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// Called as soon as audioService is set, so the seek bar, times and play/pause buttons
			// match the service before any broadcast arrives.
			updateSeekAndTime();
			
			// If the AudioService is paused, show that
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Nothing is reconciled until a playlist exists. If the playlist arrives later, the
			// PlaylistManagerReceiver handlers push it to the service instead.
			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
						// Service has a playlist, and it appears to be the same
						currentPlaylist = servicePlaylist;
						// Player type 0 matches the PLAYER_TYPE extra sent when binding and when
						// playing. Autoplay is switched off each time this activity hands the
						// service a playlist.
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service has no playlist, use the activity's
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}
				
				// pendingSync is true only on a fresh launch, so the first track may start once after
				// binding and is not restarted on rotation or when returning to the screen. It starts
				// only if the service is stopped, or paused on another playlist.
				if (pendingSync) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					pendingSync = false;
				}
			}
			// Indicators are drawn from the stored preferences, which take precedence over the
			// playlist's own modes whenever preferences exist.
			updateModeIndicators();
		}

		// Only serviceBound is cleared; audioService keeps its last reference. Checks written as
		// audioService != null therefore still pass after a disconnect, and playTrack binds again
		// because serviceBound is false.
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/** One-time initialization of the AudioCacheService Binder class */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// loadCache runs on every connection, and a connection follows each onStart because onStop
		// unbinds.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			audioCacheService.loadCache(CACHE_FILENAME);
		}

		// Clears the bound flag and the holder. audioCacheService keeps its last reference, and
		// the context-menu handlers test that reference against null.
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheServiceHolder = null;
		}
	};

	/** Blinks the current time display while playback is paused. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick flips the visibility: starting from blinkState false the view is
				// hidden, the next tick shows it, and so on. stopBlinking forces the view visible,
				// so a pause that ends mid-cycle never leaves the time hidden.
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/** A {@link Runnable} that is scheduled to update the playback progress 
	 * seekbar once a second while playback is in progress. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// The loop ends by itself once onDestroy clears audioService or onStop clears seekBar,
			// because each run then returns before rescheduling.
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;				
			}

			// Update the playback progress
			int seekPosition = audioService.getCurrentPosition();
			// getCurrentPosition reports -1 when no position is known; the time text then shows
			// 0:00.
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
			} else {
				seekBar.setProgress(seekPosition);
				setCurrentTime("0:00");//$NON-NLS-1$
			}
			// Reschedules only while playing, so a pause or stop ends the loop. updateSeekAndTime
			// posts it again when a Playing broadcast arrives.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater,1000);
			}
		}
	};
	
	
	/**
	 * Builds the controls and the list, then restores dialog and status state from savedState. It
	 * then decides how the playlist is obtained: built at once from resources, requested from the
	 * manager with LOAD, or awaited from a load or expansion the manager is already running. Theme
	 * colors are applied last, and the toolbar swatch may replace them later.
	 */
	@Override 
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		setToolbarTitle(R.string.Audio111882_activity_title);

		{
			// Inflate the music controls at the bottom of the screen
			ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
			// setInflatedId(View.NO_ID) keeps whatever id the music_controls layout gives its own
			// root. If no view results, the stub is hidden rather than left as an empty slot.
			if (stub != null) {
				stub.setLayoutResource(R.layout.music_controls);
				stub.setInflatedId(View.NO_ID);
				View inflated = stub.inflate();
				if (inflated == null) {
					stub.setVisibility(View.GONE);				
				}
			}
			// Play and pause are kept in fields because updatePlayPauseButtons later toggles their
			// visibility; prev, next, shuffle and repeat only need their listener.
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setOnClickListener(this);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setOnClickListener(this);
			}
			ImageButton view = (ImageButton)findViewById(R.id.prev);
			if (view != null) {
				view.setOnClickListener(this);
			}
			view = (ImageButton)findViewById(R.id.next);
			if (view != null) {
				view.setOnClickListener(this);
			}
			view = (ImageButton)findViewById(R.id.indicator_shuffle);
			if (view != null) {
				view.setOnClickListener(this);
			}
			view = (ImageButton)findViewById(R.id.indicator_repeat);
			if (view != null) {
				view.setOnClickListener(this);
			}
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// A station chosen before onCreate is kept; only the -1 value is replaced.
		if (stationId == -1) {
			stationId = StationNames.getDefaultStationId(this);
		}
		
		// Preliminary initialization
		boolean startServiceFirst = false;
		// Each key read here is written by onSaveInstanceState; a missing key gives null, false or
		// 0.
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
			lastBadUrl = savedState.getString("LastBad7Html"); //$NON-NLS-1$
			pendingTrackInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
			// A non-null item means a metadata fetch was still running when the previous instance
			// went away. startServiceFirst then makes the playlist load below use a maximum age of
			// 0.
			if (pendingTrackInfoItem != null) {
				// Track info was still being fetched
				startServiceFirst = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle"); //$NON-NLS-1$
			trackInfoAlbum = savedState.getString("TrackInfoAlbum"); //$NON-NLS-1$
			trackInfoArtist = savedState.getString("TrackInfoArtist"); //$NON-NLS-1$
			trackInfoYear = savedState.getString("TrackInfoYear"); //$NON-NLS-1$
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
			trackInfoDescription = savedState.getString("TrackInfoDescription"); //$NON-NLS-1$
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$
			statusText = savedState.getString("StatusText"); //$NON-NLS-1$
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// These two flags let the recreated instance start the refresh spinner and keep the
			// refresh action once onCreateOptionsMenu runs.
			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
			needRefreshAction = savedState.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
		}
		
		// Rotation and other recreations supply a savedState, so only a fresh launch may start the
		// first track automatically.
		pendingSync = (savedState == null);
		
		// If the manager is already loading or expanding, no new request is made; its
		// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the playlist.
		if (!Audio111882_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio111882_track_types
					, R.array.Audio111882_track_files
					);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit goes to the manager as MAX_AGE_MILLISECS. It is 0 while a
				// track-info dialog is shown or being fetched, and otherwise 1000 × 60 × 60 × 24 =
				// 86,400,000 ms.
				long maxAge;
				if (showingTrackInfo || startServiceFirst) {
					maxAge = 0;
				} else {
					maxAge = 1000L * 60L * 60L * 24L; // 1 day
				}
				loadPlaylist(maxAge);
			} else {
				// Non-expandable track arrays are turned into a playlist right away, using the
				// stored shuffle and repeat modes. The id string is the same one expandPlaylist
				// uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio111882/playlist_350193_377069_111882"; //$NON-NLS-1$
				Playlist.PlaylistExpander pe = expander.fromResources(this
						, R.array.Audio111882_track_files
						, R.array.Audio111882_track_titles
						, R.array.Audio111882_track_descriptions
						, R.array.Audio111882_track_types
						);
				pe.source = Playlist.PlaylistSource.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.ownerClassName = getClass().getName();
				currentPlaylist = pe.build();
				refreshList();
			}
		} else {
			// On a fresh launch nothing was saved, so expandability is computed here; after
			// recreation the saved value is kept.
			if (savedState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio111882_track_types,
						R.array.Audio111882_track_files
						);
			}
			// showRefreshSpinner defers through startProgressWhenReady when the menu does not
			// exist yet, which is the usual case this early.
			if (Audio111882_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load ad at bottom of screen
		AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display
		= ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
		.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 tells applyColors to take the accent from the toolbar theme.
		applyColors(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio111882_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio"; //$NON-NLS-1$
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this,"material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Applies the toolbar swatch colors to the music controls. */
	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int accentColor) {
		// actionBarColor -1 means no toolbar color was found, and the controls' background is left
		// unchanged. The accent goes through applyColors, where -1 again selects the theme color.
		// Because -1 is also the int value of opaque white 0xFFFFFFFF, a white accent is treated
		// the same way as -1.
		if (actionBarColor != -1) {
			// Set toolbar color
			toolbarColor = actionBarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(accentColor);
	}

	/** Tints the music controls. Pass -1 to take the accent color from the
	 * toolbar theme. */
	private void applyColors(int color) {
		// Sets accentColor for the play, pause and skip buttons and the time texts. activeColor,
		// the theme's secondary text color derived from the accent, goes to shuffle and repeat,
		// and those two indicators switch to accentColor when their mode is on.
		if (color == -1) {
			int themeResId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
			// A theme resource id of 0 means the toolbar_theme attribute is not set, so the
			// previous accentColor stays.
			if (themeResId != 0) {
				accentColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, themeResId));
			}
		} else {
			accentColor = color;
		}
		activeColor = accentColor;
		int themeResId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			activeColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, themeResId), accentColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}
	
	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
	 * outcome comes back as PLAYLIST_LOADED, which adopts the playlist, or PLAYLIST_NOT_LOADED,
	 * which falls through to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent i = new Intent(
				"com.telvoto.malayalamradionews.Audio111882.PlaylistManager.action.LOAD", //$NON-NLS-1$
				null, this, Audio111882_PlaylistManager.class);
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME); //$NON-NLS-1$
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis); //$NON-NLS-1$
		startService(i);
	}

	
	/**
	 * Hands the manager an empty playlist that already carries this screen's id, owner class and
	 * stored modes. It then asks the manager to fill it from the four resource arrays and save it
	 * to PLAYLIST_FILENAME. The spinner stays until PLAYLIST_EXPANDED arrives, or an ERROR
	 * broadcast with ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent i = new Intent(
				"com.telvoto.malayalamradionews.Audio111882.PlaylistManager.action.EXPAND", //$NON-NLS-1$
				null,
				getApplicationContext(),
				Audio111882_PlaylistManager.class
				);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.id = "Audio111882/playlist_350193_377069_111882"; //$NON-NLS-1$
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = getClass().getName();

		// The manager reads this static current playlist when it handles EXPAND, so it is set
		// before the intent is sent.
		Audio111882_PlaylistManager.setCurrentPlaylist(pe.build());
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", R.array.Audio111882_track_files); //$NON-NLS-1$
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio111882_track_titles); //$NON-NLS-1$
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio111882_track_descriptions); //$NON-NLS-1$
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio111882_track_types); //$NON-NLS-1$
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME); //$NON-NLS-1$
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); //$NON-NLS-1$
		startService(i);
		showRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
	 * keeps one adapter across loads. The saved scroll index comes from the activity's own
	 * preferences, written by saveListState, and not from the getPrefs file.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this, this, this,
								currentPlaylist,
			        			R.layout.audio_list_row_audio111882));
			} else {
				PlaylistAdapter adapter = 
						(PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(currentPlaylist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0); //$NON-NLS-1$
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(index);
				}
			}

			// Same first-track rule as in onServiceConnected, for the case where the service
			// connected before the playlist arrived. Clearing pendingSync here keeps the track
			// from being started twice.
			if (pendingSync && currentPlaylist != null
					&& audioService != null) {
				boolean sameAs =
						currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
					// Start the first track when the service is stopped, or
					// paused on another playlist.
					playTrack(0);
				}
				pendingSync = false;
			}
		}
	}

    /**
     * Holds the shuffle and repeat modes in a named preferences file. This is a different store
     * from the one getPreferences returns, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$
    }
	
	/**
	 * Whenever prefs exists, the stored name decides, defaulting to OFF; the playlist and service
	 * fallbacks run only when prefs is null. A stored string that names no RepeatMode constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode ret;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			ret = Playlist.RepeatMode.valueOf(s);
		} else {
			if (currentPlaylist != null) {
				ret = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				ret = audioService.getRepeatMode();
			} else {
				ret = Playlist.RepeatMode.OFF;
			}
		}
		return ret;		
	}

	/**
	 * Same lookup as getRepeatMode, for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode ret;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			ret = Playlist.ShuffleMode.valueOf(s);
		} else {
			if (currentPlaylist != null) {
				ret = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				ret = audioService.getShuffleMode();
			} else {
				ret = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return ret;		
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (the layout manager
	 * answers NO_POSITION, -1, for example on an empty list). It also stores the playlist's
	 * playback state and current index. commit writes synchronously, so the values are on disk
	 * before the screen goes away.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index); //$NON-NLS-1$
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playbackState.name()); //$NON-NLS-1$
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex()); //$NON-NLS-1$
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and plays the playlist shown here. Service broadcasts,
	 * seeking, prev, next and the play/pause buttons all depend on it.
	 */
	private boolean isCurrentPlaylistActive() {
		return (audioService != null 
				&& currentPlaylist != null 
				&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
				);
	}

	/**
	 * Needs currentTimeView: if that view was never looked up, the timer is not stopped either.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Puts the progress layout in place of the refresh icon. Without the menu item it only records
	 * the request, and onCreateOptionsMenu calls this again once the item exists.
	 */
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			// The menu isn't ready yet; start it once it is
			startProgressWhenReady = true;
		}
	}

	/**
	 * A null action view brings back the plain refresh icon. The deferred-start flag is cleared in
	 * every case, so a later menu creation does not show the spinner.
	 */
	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Binds both services and registers the service, ringtone, playlist and cache receivers;
	 * onStop reverses everything done here. serviceBinding stops a second bindService from being
	 * issued while one is still pending, and only onStop clears it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Connect to the playback service (if not already)
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent i = new Intent("com.telvoto.malayalamradionews.audio.action.START", //$NON-NLS-1$
					null,
					this, AudioService.class);
			// PLAYER_TYPE 0 is the same value the activity later writes into
			// audioService.playerType.
			i.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
			bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start. cacheBound turns true only once it connects,
		// and onStop unbinds only in that case.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Start receiving broadcasts...
		if (serviceReceiver == null) {
			// Covers playback broadcasts for state, now-playing text, position, track change and
			// errors. AudioServiceReceiver ignores them unless this screen's playlist is the
			// active one.
			IntentFilter filter =
					new IntentFilter(
							"com.telvoto.malayalamradionews.broadcast.STATE_CHANGED"); //$NON-NLS-1$
			filter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED"); //$NON-NLS-1$
			filter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED"); //$NON-NLS-1$
			filter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED"); //$NON-NLS-1$
			filter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR"); //$NON-NLS-1$
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter(
							"com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET"); //$NON-NLS-1$
			filter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR"); //$NON-NLS-1$
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		// These actions belong to this screen's own manager, since each action name includes
		// Audio111882.
		if (playlistReceiver == null) {
			IntentFilter filter =
					new IntentFilter(
							"com.telvoto.malayalamradionews.Audio111882.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
			filter.addAction("com.telvoto.malayalamradionews.Audio111882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
			filter.addAction("com.telvoto.malayalamradionews.Audio111882.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
			filter.addAction("com.telvoto.malayalamradionews.Audio111882.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
			filter.addAction("com.telvoto.malayalamradionews.Audio111882.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// AudioCacheServiceReceiver to play a track once "Download and play" has cached it
		if (cacheReceiver == null) {
			IntentFilter filter =
					new IntentFilter(
							"com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED"); //$NON-NLS-1$
			filter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE"); //$NON-NLS-1$
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		// With a service reference left from an earlier binding, this redraws the controls at
		// once; a new connection does it again in onServiceConnected.
		updateSeekAndTime();
	}

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * cancels the cache-state task and unbinds and unregisters everything onStart set up. It also
     * drops seekBar and titleView, so progressUpdater stops and the views are fetched again after
     * a restart.
     */
    @Override
	protected void onStop() {
		super.onStop();

		// Save the playlist
    	if (playlistExpandable) {
    		if (!Audio111882_PlaylistManager.isSavingOrExpanding(this)) {
    			savePlaylistToFile();
    		}
    	}

    	if (cacheStateTask != null) {
    		cacheStateTask.cancel(true);
    		cacheStateTask = null;
    	}

    	if (serviceBound) {
			// Disconnect from the audio playback service
			unbindService(playbackConnection);
			// Both flags are reset so that the next onStart binds again.
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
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
		titleView = null;
		seekBar = null;
    	hideRefreshSpinner();
	}

	/**
	 * Cancels any running metadata fetch and drops the service reference. The blink timer is
	 * stopped so it no longer touches currentTimeView.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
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

    /** Override: There's no point in being paused */
    @Override
	protected void onUserLeaveHint() {
    	// Don't fire PAUSE events
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
    protected void onResume() {
    	super.onResume();
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * List position and playback state are saved on every pause, because refreshList reads them
	 * back the next time the list is filled.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save UI state
		saveListState();

		retainingInstance = false;
	}

	/**
	 * Runs when the screen comes back from being stopped, before onStart, and re-syncs an
	 * expandable playlist with the manager. Status EXPANDED runs expandPlaylist again, status
	 * SAVED reloads the file if it is less than one day old, and any other status does nothing.
	 * Ads are refreshed only on this expandable path.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			
	        PlaylistStatus status = Audio111882_PlaylistManager.getStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	        	// The Playlist is still in memory
				expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
				// The playlist is only saved to file; reload it unless it's
				// over a day old.
				loadPlaylist(1000L * 60L * 60L * 24L); // 1 day
	        }
		}
    }


	/**
	 * Marks that the instance is being carried across a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back. The dialog's scroll offset is taken from the live
	 * view only while the track-info dialog is showing; otherwise no offset is written and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem); //$NON-NLS-1$
		}
		outState.putString("LastBad7Html", lastBadUrl); //$NON-NLS-1$
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY); //$NON-NLS-1$
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
		outState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
		outState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
		outState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
		outState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady); //$NON-NLS-1$
		outState.putBoolean("NeedRefreshAction", needRefreshAction); //$NON-NLS-1$
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$
		outState.putString("StatusText", statusText); //$NON-NLS-1$
	}

	/** Reset the seek bar and current time display for the case where
	 * nothing is known. */
	private void resetSeekBar() {
		// Looks the seek bar up when needed, then shows zero progress and 0:00, as after a Stopped
		// broadcast.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");//$NON-NLS-1$
	}
	
	/** 
	 * Set up the seek bar and time displays for the current state of
	 * playback.
	 */
	private void updateSeekAndTime() {
		// Fetches the seek bar again on each call. It then either disables the bar, when this
		// screen's playlist is not the one playing, or copies duration, position, total time and
		// play/pause state from the service. A new change listener is attached each time,
		// replacing the previous one.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isCurrentPlaylistActive()) {
			// Activity or Service not started, or it's not playing the one
			// shown in the UI, so disable the seek bar.
			seekBar.setEnabled(false);
			return;
		} else {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// The AudioService is active.  Apply its state to the UI
				seekBar.setMax(audioService.getDuration());
				// titleView is null after onStop and after playTrack, so the title is taken from
				// the service once, and broadcasts keep it current afterwards.
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// The bar's maximum and progress are in the service's own units, so the position
				// is written unchanged. A position of -1 means unknown and shows 0 with 0:00.
				int seekProgress = audioService.getCurrentPosition();
				if (seekProgress != -1) {
					seekBar.setProgress(seekProgress);
					setCurrentTime(TimeFormatter.format(seekProgress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");//$NON-NLS-1$
				}
				int totalDuration = audioService.getDuration();
				if (totalDuration != -1) {
					setTotalTime(TimeFormatter.format(totalDuration));
				} else {
					setTotalTime("0:00");//$NON-NLS-1$
				}
				// Start the periodic UI update routine
				if (audioService.isPlaying()) {
					// Starts the one-second progressUpdater loop only while playing; a paused
					// service keeps a static bar.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags seek, and only on the active playlist; otherwise the time
					// text still follows the drag.
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistActive()) { 
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	
	}

	/**
	 * Exactly one of play and pause is visible, and pause shows only when the service is playing
	 * and its playlist is the one shown here. For example, if the service is playing another
	 * screen's playlist, play stays visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = (isPlaying && isCurrentPlaylistActive());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/** 
	 * Sets the text to display as the current time on the music controls.
	 * 
	 * @param text Text to display.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	/** 
	 * Sets the text to display as the total time on the music controls.
	 * 
	 * @param text Text to display.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/** 
	 * Reacts to AudioService broadcasts.
	 * Updates Activity state based on information messages broadcast by 
	 * the Service.
	 **/
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every branch runs only while the service is playing this screen's playlist, so
		 * broadcasts about another playlist never change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistActive()) {
				return;
			}

			if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) { //$NON-NLS-1$
				String stateName
				= intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE"); //$NON-NLS-1$
				intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
				// valueOf throws when the STATE extra is missing or names no PlaybackState
				// constant.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// Preparing shows the new track's text and the pause button early and zeroes the
				// bar, before any position is known.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");//$NON-NLS-1$
					break;
				case Playing:
					updateSeekAndTime();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();

					break;
				// Stopped clears the seek bar and blanks the title, unless the title already shows
				// the no_track text.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");//$NON-NLS-1$
					}
					break;
				default:
					break;
				}

				// Redraw the list with the updated "Now Playing" icon
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) { //$NON-NLS-1$
				// Position updates pushed by the service. A missing extra counts as position 0,
				// and nothing happens while seekBar is null after onStop.
				if (seekBar == null) {
					return;
				}
				// Update the UI with the broadcaster's playback progress
				int seekPosition = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0); //$NON-NLS-1$
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));

			} else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { //$NON-NLS-1$
				// Empty or missing text becomes the no_track string. While the service is stopped,
				// any other title is blanked: with statusText "Song B" and new text "Song A", the
				// title becomes empty. It stays "Song A" only if statusText was null or already
				// the no_track text.
				String text = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT"); //$NON-NLS-1$
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";//$NON-NLS-1$
					}
				}
				setTrackTitle(text);
			} else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
				// An error message replaces the title; a broadcast without a message changes
				// nothing.
				String text = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE"); //$NON-NLS-1$
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
     * Displays the frequently updated playback information strings.
     * 
     * @param title Text to display.
	 */
	private void setTrackTitle(String title) {
		// statusText is updated before the view check, so onSaveInstanceState stores the text even
		// when the title view is absent.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Adopts the playlist the manager finished loading or expanding. It asks for an expansion when
	 * loading failed, and hides the spinner on an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.telvoto.malayalamradionews.Audio111882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { //$NON-NLS-1$
				// Computed before currentPlaylist is replaced: true when the service has no
				// playlist or holds the one shown so far. Only in that case is the new playlist
				// pushed to the service, so a service playing another playlist is not switched
				// over.
				boolean isActive = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(currentPlaylist) 
						)
						);
				// The stored modes override whatever the loaded playlist carries, keeping shuffle
				// and repeat as the user last set them.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio111882_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// applyPlaylist runs before refreshList, so the playlist already holds the
					// service's current index and playback state when the adapter draws it.
					applyPlaylist(currentPlaylist);
					refreshList();
					updateModeIndicators();
					// Saved straight back, so the file carries the modes just applied.
					savePlaylistToFile();
					if (isActive) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 0;
					}
					updateSeekAndTime();
	
					// Resume blinking if the service is paused on this playlist
					if (audioService != null && isCurrentPlaylistActive()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.telvoto.malayalamradionews.Audio111882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { //$NON-NLS-1$
				// Just expand one from the array resource.
				expandPlaylist();
			} else if ("com.telvoto.malayalamradionews.Audio111882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { //$NON-NLS-1$
				// Same adoption as for PLAYLIST_LOADED, minus the save, because EXPAND already
				// asked the manager to save after expanding. The spinner is hidden even when no
				// playlist comes back.
				boolean isActive = (audioService != null
						&&
						(audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(currentPlaylist) 
						)
						);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio111882_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					applyPlaylist(currentPlaylist);
					refreshList();
					updateModeIndicators();
					if (isActive) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 0;
					}
				}
				hideRefreshSpinner();
			} else if (!"com.telvoto.malayalamradionews.Audio111882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) //$NON-NLS-1$
					&& "com.telvoto.malayalamradionews.Audio111882.PlaylistManager.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
				// Only the ERROR broadcast passes the test above, so PLAYLIST_SAVED gets no
				// handling here.
				String statusString
				= intent.getStringExtra(
						"com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS"); //$NON-NLS-1$
				// valueOf throws for a status name that is not a PlaylistStatus constant. Only
				// ERROR_EXPANDING acts, by hiding the spinner.
				if (statusString != null) {
					PlaylistStatus status
					= PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}


	/** 
	 * Applies settings from a {@link Playlist} to the {@link AudioService}.
	 * 
	 * @param playlist List of Audio items to play.
	 */
	private void applyPlaylist(Playlist playlist) {
		// Does nothing without a service or a playlist. If the service has no playlist, the given
		// one is handed over directly. If the service's playlist isEqualTo currentPlaylist, the
		// given one takes the service's playback state and is handed over. If the two differ but
		// isSamePlaylist matches, the current index is mapped first. If they are different
		// playlists altogether, the method returns and the service keeps its own.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist
			= audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service plays the playlist just loaded; pick its
					// current track from what the service is playing.
					int curIndex = servicePlaylist.getCurrentIndex();
					// Worked case: the service's playlist says index 3, but its item 3 is not the
					// item the service is playing. The playing item is then looked up in the new
					// playlist, first by item and then by uri, and if found at 5 the new
					// playlist's current index becomes 5. With no playing item or no match the
					// index is -1, which isValidIndex rejects, so the current index stays
					// unchanged.
					AudioItem curItem;
					if (curIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(curIndex),audioService.getCurrentItem())) {
						curItem = audioService.getCurrentItem();
						if (curItem != null) {
							curIndex = playlist.indexOf(curItem);
							if (curIndex == -1) {
								curIndex = playlist.indexOfUri(curItem.uri);
							}
						} else {
							curIndex = -1;
						}
					}
					if (playlist.isValidIndex(curIndex)) {
						playlist.setCurrentIndex(curIndex);
					}
				}
				// The playback state is copied whenever the service holds a playlist, including
				// the isEqualTo case.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
		}
	}

	
	/** 
	 * Called when one of the playback option buttons is clicked in the UI.
	 * Maps the associated Intents to the services.
	 * 
	 * @param v The View that was clicked.
	 */
	@Override
	public void onClick(View v) {
		// Play hands the shown playlist to the service and starts it at the playlist's current
		// index, or 0 without a playlist. Pause and stop are sent whatever the service is playing.
		// Prev and next go to the service only when it plays this playlist; otherwise they just
		// move the shown playlist's current index and redraw the list.
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.play:
			if (audioService != null) {
        		audioService.setPlaylist(currentPlaylist);
        		audioService.playerType = 0;
				Intent i = new Intent(
						audioService.getPlayAction(),
						null,
						this, audioService.getClass());
				int trackIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
				i.putExtra(
						"com.telvoto.malayalamradionews.extra.TRACK_INDEX", trackIndex); //$NON-NLS-1$
				i.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
				startService(i);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(EVENT_NAME, "Play", "Audio111882"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			break;

		case R.id.pause:
			if (audioService != null) {
				Intent i = new Intent(
						audioService.getPauseAction(),
						null,
						this, audioService.getClass());
				startService(i);
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(
						audioService.getStopAction(),
						null,
						this, audioService.getClass());
				startService(i);
			}
			break;

		case R.id.prev:
			if (isCurrentPlaylistActive()) {
				Intent i = new Intent(
						audioService.getPreviousAction(),
						null,
						this, audioService.getClass());
				startService(i);
			} else if (currentPlaylist != null) {
				currentPlaylist.previous();
				RecyclerView.Adapter<?> adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
			    	adapter.notifyDataSetChanged();
		    	}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
				.show();
			}
			break;

		case R.id.next:
			if (isCurrentPlaylistActive()) {
				Intent i = new Intent(
						audioService.getNextAction(),
						null,
						this, audioService.getClass());
				startService(i);
			} else if (currentPlaylist != null) {
        		currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter<?> adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
			    	adapter.notifyDataSetChanged();
		    	}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
				.show();
			}
			break;

		// Toggles between the two shuffle modes, starting from the stored mode rather than the
		// playlist's.
		case R.id.indicator_shuffle:
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on)
						);
			} else {
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off)
						);
			}
			break;
			
		case R.id.indicator_repeat:
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a different toast for each
			// step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song)
						);
				break;
			case ONE_TRACK:
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs)
						);
				break;
			case ALL_TRACKS:
				setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off)
						);
				break;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * Applies a shuffle mode to the shown playlist and to the service's playlist, stores it, and
	 * shows a toast when a message is given. Choosing SHUFFLE always reshuffles the shown
	 * playlist. The service's playlist is reshuffled only when its order differs from the shown
	 * one, or when there is no shown playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        		currentPlaylist.shuffle();
        	}
		}
		Playlist servicePlaylist
		= (audioService != null) ? audioService.getPlaylist()
				: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) { 
        		if (currentPlaylist != null) { 
	        		if (!servicePlaylist.hasSameOrder(currentPlaylist)) {
	        			servicePlaylist.shuffle();
	        		}
        		} else {
        			servicePlaylist.shuffle();
        		}
        	}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		// Menu selections pass null, so they change the mode without a toast; button presses pass
		// a message.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on the service and on the shown playlist, redraws the indicator and stores the
	 * mode name. Unlike shuffle, no reordering is involved.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reads both modes from storage, so the indicators reflect the last choice even before a
	 * playlist exists.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * SEQUENTIAL and unknown modes reset the shuffle icon and tint it with activeColor; SHUFFLE
	 * keeps the icon and tints it with accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
			case SEQUENTIAL: {
				button.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE:
				button.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon in activeColor. ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in accentColor, so the icon shape tells the two active modes
	 * apart.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (repeatMode) {
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				button.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One Toast is created lazily and reused, so quick repeated presses replace the shown text
	 * instead of queueing one toast per press.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/** 
	 * Builds the long press menu for a track in the list.
	 * 
	 * @param menu The menu to fill.
	 * @param position Position of the track in the playlist.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The group id of each added item names the action, and the item id carries the track
		// position; onContextItemSelected decodes both. Track info is offered only for a non-null
		// item, and the ringtone entry only on devices with telephony.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/** 
	 * Handles an action chosen from the long press menu of a track. The
	 * group ID selects the action, the item ID is the track's position.
	 * 
	 * @param item The chosen menu item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Switches on the group id, with the item id as the track position. Groups 14 and 15 play
		// the track; 16 pauses and 17 stops, both only for the current track of the playlist the
		// service plays. 18 resets stored progress, 19 deletes the cached file, 11 and 12 download
		// with and without autoplay, and 13 cancels a download. 1 to 3 save as ringtone,
		// notification or alarm, 4 shares and 6 shows track info. Any other group is passed to
		// super.
		boolean ret = false;
		int which = -1;
		
		which = item.getItemId();
		if (which != -1) {
			int groupId = item.getGroupId();
			
			switch (groupId) {
			
			case 14:
				playTrack(which);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(EVENT_NAME, "Play", "Audio111882"); //$NON-NLS-1$ //$NON-NLS-2$
				ret = true;
				break;
			
			case 15:
				playTrack(which);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(EVENT_NAME, "Play", "Audio111882"); //$NON-NLS-1$ //$NON-NLS-2$
				ret = true;
				break;

			// The action is consumed even when the row is not the active current track, and in
			// that case nothing happens.
			case 16:
				if (audioService != null && currentPlaylist != null) {
					boolean activePlaylist = 
							currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrent = (activePlaylist
							&& currentPlaylist.isCurrentIndex(which));
					if (isCurrent) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						Intent i = new Intent(
								audioService.getPauseAction(),
								null,
								this, audioService.getClass());
						startService(i);
					}
				}
				ret = true;
				break;

			case 17:
				if (audioService != null && currentPlaylist != null) {
					boolean activePlaylist = 
							currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrent = (activePlaylist
							&& currentPlaylist.isCurrentIndex(which));
					if (isCurrent) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						Intent i = new Intent(
								audioService.getStopAction(),
								null,
								this, audioService.getClass());
						startService(i);
					}
				}
				
				ret = true;
				break;

			// For the service's current track, the playback position goes back to 0, and so does
			// the stored progress for that uri when the cache service is bound. For any other row
			// only the stored progress is reset, and only when the cache service is bound. The
			// list is redrawn only when something changed.
			case 18:
				if (audioService != null && currentPlaylist != null) {
					boolean activePlaylist = 
							currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrent = (activePlaylist
							&& currentPlaylist.isCurrentIndex(which));
					boolean changedStatus = false;
					if (isCurrent) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						// Reset seek position in the service
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(currentPlaylist.getUri(which), 0);
						}
						changedStatus = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(currentPlaylist.getUri(which), 0);
							changedStatus = true;
						}
					}
					if (changedStatus) { 
						RecyclerView.Adapter<?> adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
					    	adapter.notifyDataSetChanged();
				    	}
					}
				}
				
				ret = true;
				break;

			// With the cache service bound, the item is deleted directly; otherwise a DELETE
			// intent starts the service, which does the deletion.
			case 19:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(which);
					if (audioItem != null) {
			    		if (audioCacheService != null) {
			    			audioCacheService.deleteItem(audioItem.uri);
			    		} else {
			    			// Let the AudioCacheService do the deletion
			    			Intent deleteIntent = new Intent(
			    					"com.telvoto.malayalamradionews.AudioCache.action.DELETE", //$NON-NLS-1$
			    					null,
			    					getApplicationContext(),
			    					AudioCacheService.class
			    					);
							deleteIntent.putExtra(
									"com.telvoto.malayalamradionews.extra.FROM_URI", //$NON-NLS-1$
									audioItem.uri
					    		);
			    			startService(deleteIntent);
			    		}
					}
				}
				ret = true;
				break;
			
			// Live streams and non-downloadable items are skipped. AudioCacheServiceReceiver plays
			// the track when a later DOWNLOADED or ALREADY_IN_CACHE broadcast carries AUTOPLAY
			// true.
			case 11: // Download and play
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(which);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
			    		if (audioCacheService != null) {
			    			audioCacheService.downloadAudio(audioItem.uri,false,true);
			    		} else {
							Intent downloadIntent = new Intent(
									"com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
									null, 
									getApplicationContext(), 
									AudioCacheService.class
							);
							downloadIntent.putExtra(
									"com.telvoto.malayalamradionews.extra.FROM_URI", //$NON-NLS-1$
									audioItem.uri
							);
							downloadIntent.putExtra(
									"com.telvoto.malayalamradionews.extra.AUTOPLAY", //$NON-NLS-1$
									true
							);
			    			startService(downloadIntent);
			    		}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent(EVENT_NAME, "Play", "Audio111882"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				ret = true;
				break;

			// Same as download-and-play but with autoplay false, so the receiver does not start
			// the track.
			case 12: {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(which);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
			    		if (audioCacheService != null) {
			    			audioCacheService.downloadAudio(audioItem.uri,false,false);
			    		} else {
							Intent downloadIntent = new Intent(
									"com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
									null, 
									getApplicationContext(), 
									AudioCacheService.class
							);
							downloadIntent.putExtra(
									"com.telvoto.malayalamradionews.extra.FROM_URI", //$NON-NLS-1$
									audioItem.uri
					    		);
							downloadIntent.putExtra(
									"com.telvoto.malayalamradionews.extra.AUTOPLAY", //$NON-NLS-1$
									false
					    		);
			    			startService(downloadIntent);
			    		}
					}
				}
				ret = true;
				break;
			}

			// Cancelling needs the bound service; unlike download and delete, there is no intent
			// fallback.
			case 13:
				if (currentPlaylist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = currentPlaylist.getItem(which);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				ret = true;
				break;
			
			// Write-settings access is checked first and storage permission afterwards, in saveAs.
			// The request code selects the sound type all the way through.
			case 1: // Save as ringtone
				if (canSetRingtone) {
					if (!canWriteSettings()) {
						requestWriteSettings(FILE_SAVE_PERMISSION_REQUEST, which);
					} else {
						saveAs(FILE_SAVE_PERMISSION_REQUEST, which);
					}
				}
				ret = true;
				break;

			case 2: // Save as notification
				if (canSetNotification) {
					if (!canWriteSettings()) {
						requestWriteSettings(FILE_SAVE_MUSIC_PERMISSION_REQUEST, which);
					} else {
						saveAs(FILE_SAVE_MUSIC_PERMISSION_REQUEST, which);
					}
				}
				ret = true;
				break;

			case 3: // Save as alarm
				if (canSetAlarm) {
					if (!canWriteSettings()) {
						requestWriteSettings(FILE_SAVE_ALARM_PERMISSION_REQUEST, which);
					} else {
						saveAs(FILE_SAVE_ALARM_PERMISSION_REQUEST, which);
					}
				}
				ret = true;
				break;

			// Builds plain text from the track's title, details and possibly its uri. If that text
			// is empty, a line naming the station is used instead.
			case 4: {// share
				if (canShare) {
					Intent shareIntent = null;
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(which);
						if (audioItem != null) {
							String composedString = getListeningText(audioItem);
							
							if (composedString.length() == 0) {
								composedString = getString(R.string.listening_to,
										StationNames.getStationName(this,stationId)
										);
							}
							// Create base intent
							shareIntent = new Intent(Intent.ACTION_SEND );
							shareIntent.setType("text/plain");//$NON-NLS-1$
							// Add data to the intent, the receiving app will decide what to do with it.
				
							shareIntent.putExtra(Intent.EXTRA_TEXT, composedString);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
					}
				
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				ret = true;
				break;
			}

			// Only stores the item and shows the progress dialog; onPrepareDialog for
			// DIALOG_GETTING_INFO starts the actual metadata fetch.
			case 6:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(which);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				ret = true;
				break;
			}
		}

		if (!ret) {
			ret = super.onContextItemSelected(item);
		}
		return ret;
	}

	/**
	 * From VERSION_CODES.M on, writing system settings needs a special grant from the user,
	 * checked with Settings.System.canWrite. Earlier versions grant it at install time.
	 */
	@SuppressWarnings("deprecation")
	private boolean canWriteSettings() {
		boolean ret;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ret = Settings.System.canWrite(this);
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * A device whose phone type is PHONE_TYPE_NONE, such as one without a cellular radio, reports
	 * false. A missing TelephonyManager is treated as having telephony.
	 */
	private boolean hasTelephony() {
		boolean ret;

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			// Unknown, assume it does
			ret = true;
		} else {
			ret = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return ret;
	}

	/**
	 * Static with an explicit activity, so CacheStateTask can call it from its background thread.
	 * Returns false when the cache service is not bound or the uri is null or empty. Otherwise it
	 * checks on disk the path the cache service gives for the uri.
	 */
	private static boolean hasCachedFile(Audio111882 activity, String fromUri) {
		boolean ret = false;
		if (activity.audioCacheService != null) {
			if (fromUri != null && fromUri.length() > 0) {
				String filename = activity.audioCacheService.getFilePath(fromUri);
				File file = new File(filename);
				ret = file.exists();
			}
		}
		return ret;
	}

	
	/**
	 * Remembers the sound type and track, then asks the user to open the system write-settings
	 * screen for this package. OK and Cancel share one listener, which switches on the button.
	 * Cancel or dismissal clears the pending pair, and OK leads to onActivityResult with
	 * REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener writeSettingsListener
		= new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.telvoto.malayalamradionews")); //$NON-NLS-1$
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
			    	pendingRingtoneType = -1;
			    	pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener
		= new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request)
				, writeSettingsListener
				, cancelListener);
	}
	
	/**
	 * Reaches setAsRingtone by one of three paths. If storage permission is already granted, it
	 * goes there directly and clears the pending pair. Otherwise a rationale dialog or the system
	 * request follows, and onRequestPermissionsResult finishes the job with pendingTrackIndex. The
	 * rationale path uses pendingRingtoneType as its request code, which equals requestCode here.
	 */
	private void saveAs(int requestCode, int trackIndex) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener fileSavePermissionListener
	        	= new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
					        // Show system dialog and await result.
							ActivityCompat.requestPermissions(
									Audio111882.this,
									new String[] {
								            Manifest.permission.WRITE_EXTERNAL_STORAGE
								    },
									pendingRingtoneType
									);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
					    	pendingRingtoneType = -1;
					    	pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
				    	pendingRingtoneType = -1;
				    	pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request)
						, fileSavePermissionListener
						, cancelListener);
	        } else {
		        // Show system dialog and await result.
				ActivityCompat.requestPermissions(this,
			            new String[] {
				            Manifest.permission.WRITE_EXTERNAL_STORAGE
				    },
				    requestCode
				    );
	        }
	    } else {
			// Worked case: code 2 with permission granted calls setAsRingtone with
			// TYPE_NOTIFICATION for the chosen track.
			switch (requestCode) {
			case FILE_SAVE_PERMISSION_REQUEST:
				setAsRingtone(trackIndex,RingtoneManager.TYPE_RINGTONE);
				break;
			
			case FILE_SAVE_MUSIC_PERMISSION_REQUEST:
				setAsRingtone(trackIndex,RingtoneManager.TYPE_NOTIFICATION);
				break;
			
			case FILE_SAVE_ALARM_PERMISSION_REQUEST:
				setAsRingtone(trackIndex,RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
	    	pendingRingtoneType = -1;
	    	pendingTrackIndex = -1;
	    }
	}
	
	/**
	 * Continues a pending ringtone request once settings may be written.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, saveAs resumes only when both pending values
		// are set and the grant is now present; without the grant the pending pair is dropped.
		// Every result is also passed to super.
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					saveAs(pendingRingtoneType,pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
		    	pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A denial, or an empty grantResults array (which comes from an interrupted request), does
	 * nothing. The pending pair is cleared after every result, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
	        case FILE_SAVE_PERMISSION_REQUEST:
	        	if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        			setAsRingtone(
	        					pendingTrackIndex,
	        					RingtoneManager.TYPE_RINGTONE);
	        	}
	        	break;
	        	
	        case FILE_SAVE_MUSIC_PERMISSION_REQUEST:
	        	if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setAsRingtone(
	                		pendingTrackIndex,
	                		RingtoneManager.TYPE_NOTIFICATION);
	        	}
	        	break;
	        	
	        case FILE_SAVE_ALARM_PERMISSION_REQUEST:
	        	if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(
							pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
	        	}
	        	break;
				
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
    	pendingRingtoneType = -1;
    	pendingTrackIndex = -1;
	}

	/** Sets a track as the ringtone of the selected type. This is called
	 * after the user chose the action from the {@link #onContextItemSelected}
	 * menu and the needed permissions are granted.
	 * @param position Position of track in playlist.
	 * @param ringtoneType A {@link RingtoneManager} sound type. */
	private void setAsRingtone(int position, int ringtoneType) {
		// Try to set the item as a ringtone
		String state = Environment.getExternalStorageState();
	    // Checks, in order, that external storage is mounted, that a playlist and a valid track
	    // exist, that the track is not a live stream and, for the ringtone type only, that the
	    // device has telephony. Each failure shows its own toast. On success SetRingtoneService
	    // receives the item, the playlist's folder and the sound type.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	if (currentPlaylist != null) { 
	        	final AudioItem item = (currentPlaylist.isValidIndex(position))
	        			? currentPlaylist.getItem(position)
	        				: null;
	        	if (item != null) {
		        	if (item.type.isLiveStream()) {
		    			Toast.makeText(this, getString(
		    					R.string.unable_to_set_live_stream,
		    					getTypeLabel(ringtoneType)
		    					),
		    					Toast.LENGTH_LONG).show();
		        	} else {
						if (!hasTelephony()) {
							if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
		    					Toast.makeText(this,
		    							R.string.unable_to_set_ringtone_on_wifi,
		    							Toast.LENGTH_LONG).show();
								return;
							}
						}
			        	Intent intent = new Intent(this, SetRingtoneService.class);
			        	intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item); //$NON-NLS-1$
			        	intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder); //$NON-NLS-1$
			        	intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", ringtoneType); //$NON-NLS-1$
						startService(intent);
		        	}
	        	} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
	        	}
		    } else { 
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
	    	}
	    } else {
			Toast.makeText(this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getTypeLabel(ringtoneType)
					),
					Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * OK and Cancel share one listener, which tells them apart by the button value. Dismissing the
	 * dialog without pressing a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String message
			, DialogInterface.OnClickListener clickListener
			, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
	}
	
	/** Returns a translatable label string for the given Ringtone Type. */
	private String getTypeLabel(int ringtoneType) {
		// Only the three RingtoneManager types used by saveAs are accepted; any other value throws
		// IllegalArgumentException.
		String ret;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ret = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ret = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ret = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ret;
	}
	
	/** 
	 * Makes the current playlist the service's playlist and starts playing
	 * the given track.
	 * 
	 * @param trackIndex Track number in the playlist.
	 */
	private void playTrack(int trackIndex) {
		// Sets the current index before handing the playlist to the service, so the service
		// receives both the list and the position. Nothing is sent when the adapter has no item at
		// that index or audioService is null. A non-null service that is no longer bound is bound
		// again with the same play intent.
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter
		= (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null)
        		? adapter.getItem(trackIndex)
        		: null;
		if (item != null && audioService != null) {
    		audioService.setPlaylist(currentPlaylist);
    		audioService.playerType = 0;
    		audioService.setAutoPlay(false);
    		Intent i = new Intent(audioService.getPlayAction(), null,
    						this,
    						audioService.getClass()
    						);
        	i.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", trackIndex); //$NON-NLS-1$
			startService(i);
    		// Clearing titleView makes updateSeekAndTime take the new now-playing text from the
    		// service.
    		titleView = null;
        	if (!serviceBound) {
    			// Connect to our local instance of AudioService
        		serviceBinding = true;
        		bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        	} else {
        		updateSeekAndTime();
        	}
		}
    }

	/** 
	 * Plays the track that was clicked in the list.
	 */
	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0 ) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
	
			Analytics.trackEvent(EVENT_NAME, "Play", "Audio111882"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**	Always returns "audio_event" for use when sending event info to 
	 * Analytics. 
	 * @return The event name. */
	private static String getEventName() {
		return EVENT_NAME.toLowerCase() + "_event"; //$NON-NLS-1$
	}

	/** 
	 * Gets what to say about what you are listening to: the title followed
	 * by artist, album and year in parentheses, and the URL when the item
	 * shows it. Without a title, the URL is used.
	 * 
	 * @param item The track.
	 * @return The "listening to" text.
	 */
	private String getListeningText(AudioItem item) {
    	// Worked case: title "News", artist "A", no album and year "2001" give "News (A, 2001)". A
    	// space and the uri follow when shouldShareUri is true, and the result is placed into the
    	// listening_to string. Without a title, the details and the shouldShareUri check are
    	// skipped, so the uri appears only once. A null item gives an empty string inside
    	// listening_to.
    	String composedString = (item != null
    			) ? (item.title != null && item.title.length() > 0)
    			? item.title
    					: (item.uri != null && item.uri.length() > 0)
    			? item.uri
    					: ""
    			: "";
	    if (item != null && item.title != null && item.title.length() > 0) {
    	    String artist = item.artist;
    	    String album = item.album;
    	    String year = item.year;
    	    boolean hasArtist
    	    = (artist != null && artist.length() > 0);
    	    boolean hasAlbum
    	    = (album != null && album.length() > 0);
    	    boolean hasYear
    	    = (year != null && year.length() > 0);
		    if (hasArtist || hasAlbum || hasYear) {
        		composedString += " ("; //$NON-NLS-1$
		    	if (hasArtist) {
		    		composedString += artist;
		    		if (hasAlbum) {
		        		composedString
		        		+= ", " + album; //$NON-NLS-1$
		        	}
		    		if (hasYear) {
		        		composedString
		        		+= ", " + year; //$NON-NLS-1$
		        	}
		    	} else if (hasAlbum) {
		    		composedString += album;
		    		if (hasYear) {
		        		composedString
		        		+= ", " + year; //$NON-NLS-1$
		        	}
		    	} else if (hasYear) {
		    		composedString += year;
		    	}
		    	composedString += ")"; //$NON-NLS-1$
		    }
		    if (item.shouldShareUri()) {
		    	if (composedString.length() > 0) {
		        	composedString += " "; //$NON-NLS-1$
		    	}
		    	composedString += item.uri;
		    }
	    }

		return 
		getString(R.string.listening_to,composedString);
	}


    /**
     * Before the menu shows, ticks the sub-menu entry for the stored shuffle mode and the one for
     * the stored repeat mode; an unknown repeat mode ticks the off entry.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Set checkboxes for playlist mode items
		MenuItem item 
		= menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem subitem
				= submenu.findItem(
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subitem != null) {
					subitem.setChecked(true); 
				}
			}
		}

		// Set checkboxes for repeat mode items
		item 
		= menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
				case OFF: 
				default:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem subitem
				= submenu.findItem(id);
				if (subitem != null) {
					subitem.setChecked(true); 
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Promotes the share item to a toolbar action when showShareAction is set, and drops it
	 * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * requested before the menu existed starts now that refreshItem is known.
	 */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Add the share action if we need it
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);			
		}
		// Add the refresh action if we need it
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);			
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Refresh saves the scroll position, expands the playlist from resources again and logs two
	 * analytics events. The repeat entries act only when a playlist exists.
	 */
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		switch (item.getItemId()) {
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent(EVENT_NAME, "Refresh", "Audio111882"); //$NON-NLS-1$ //$NON-NLS-2$
			Analytics.trackDetailEvent(EVENT_NAME, "Refresh", null); //$NON-NLS-1$
			ret = true;
			break;

		// Only shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG
				).show();
			ret = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
			break;
  
		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF,null);
				ret = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
				ret = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
				ret = true;
			}
			break;

		// Prefers the service's now-playing text and uri, then the shown playlist's current track,
		// and finally the station name. The service path is taken whenever the service has a
		// track, even one from another playlist.
		case R.id.share: { 
			String composedString = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null
						&& title.length() > 0 
						&& !title.equals(getString(R.string.no_track))) {
					composedString = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.shouldShareUri()) {
			    	if (composedString.length() > 0) {
			    		composedString += " "; //$NON-NLS-1$
			    	}
			    	composedString += audioItem.uri;
				}
			} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				composedString
				= getListeningText(
						currentPlaylist.getCurrentItem());
			}
			
			if (composedString.length() == 0) {
				composedString = getString(R.string.listening_to,
						StationNames.getStationName(this,stationId)
						);
			}
			// Create base intent
			Intent shareIntent = new Intent(Intent.ACTION_SEND );
			shareIntent.setType("text/plain");//$NON-NLS-1$
			// Add data to the intent, the receiving app will decide what to do with it.

			shareIntent.putExtra(Intent.EXTRA_TEXT, composedString);
			
			startActivity(shareIntent);
			ret = true;
			break;
		}

		// Stop is sent to the service without checking which playlist it is playing.
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(
						audioService.getStopAction(),
						null,
						this, audioService.getClass());
				startService(i);
			}
			ret = true;
			break;
		}

		if (!ret) {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * The track-info dialog keeps its inflated view in trackInfoView, so onPrepareDialog can fill
	 * it and onSaveInstanceState can read its scroll position; closing it with OK or by cancelling
	 * clears showingTrackInfo. Cancelling the progress dialog cancels the running fetch and
	 * removes the dialog, so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Inflate the layout for the dialog
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView 
			= inflater.inflate(R.layout.audio_track_info, null);
        	ret = new AlertDialog.Builder(this)
            .setCancelable(true)
        	.setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
            		new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(
								DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
            .setOnCancelListener(
            		new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(
								DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
            .create();
        	}
			break;

		case DIALOG_GETTING_INFO: {
	    	ProgressDialog dialog = new ProgressDialog(this);
	    	dialog.setMessage(getString(R.string.getting_track_info));
	    	dialog.setIndeterminate(true);
	    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
				    	removeDialog(DIALOG_GETTING_INFO);
					}
				}
			});
	    	ret = dialog;
			}
			break;

		default:
			ret = super.onCreateDialog(id);
			break;
		}

		return ret;
	}

	/**
	 * Runs on every showDialog. For DIALOG_TRACK_INFO it copies the stored strings into the view.
	 * For DIALOG_GETTING_INFO it starts the fetch for pendingTrackInfoItem, so the progress dialog
	 * and the background task begin together.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView t = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					String text;
					// An empty or missing title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text = trackInfoTitle;
					} else {
						text = getString(R.string.track_has_no_title);
					}
					t.setText(text);
				}

				View v = trackInfoView.findViewById(R.id.artist_heading); 
				View v2 = trackInfoView.findViewById(R.id.artist_line); 
				t = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section has a heading, a rule and a text; all three are shown when
				// the value is non-empty and hidden together otherwise. setTrackInfo sets artist,
				// album and year to empty, so those sections stay hidden after a fetch.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					// Show title, horizontal rule, and tag
					if (v != null) { v.setVisibility(View.VISIBLE); }
					if (v2 != null) { v2.setVisibility(View.VISIBLE); }
					if (t != null) { 
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE); 
					}
				} else {
					// Hide title, horizontal rule, and tag
					if (v != null) { v.setVisibility(View.GONE); }
					if (v2 != null) { v2.setVisibility(View.GONE); }
					if (t != null) { t.setVisibility(View.GONE); }
				}

				v = trackInfoView.findViewById(R.id.album_heading); 
				v2 = trackInfoView.findViewById(R.id.album_line); 
				t = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					// Show title, horizontal rule, and tag
					if (v != null) { v.setVisibility(View.VISIBLE); }
					if (v2 != null) { v2.setVisibility(View.VISIBLE); }
					if (t != null) { 
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE); 
					}
				} else {
					// Hide title, horizontal rule, and tag
					if (v != null) { v.setVisibility(View.GONE); }
					if (v2 != null) { v2.setVisibility(View.GONE); }
					if (t != null) { t.setVisibility(View.GONE); }
				}

				v = trackInfoView.findViewById(R.id.year_heading); 
				v2 = trackInfoView.findViewById(R.id.year_line); 
				t = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					// Show title, horizontal rule, and tag
					if (v != null) { v.setVisibility(View.VISIBLE); }
					if (v2 != null) { v2.setVisibility(View.VISIBLE); }
					if (t != null) { 
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE); 
					}
				} else {
					// Hide title, horizontal rule, and tag
					if (v != null) { v.setVisibility(View.GONE); }
					if (v2 != null) { v2.setVisibility(View.GONE); }
					if (t != null) { t.setVisibility(View.GONE); }
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading); 
				v2 = trackInfoView.findViewById(R.id.shoutcast_line); 
				t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					// Show title, horizontal rule, and tag
					if (v != null) { v.setVisibility(View.VISIBLE); }
					if (v2 != null) { v2.setVisibility(View.VISIBLE); }
					if (t != null) { 
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE); 
					}
				} else {
					// Hide title, horizontal rule, and tag
					if (v != null) { v.setVisibility(View.GONE); }
					if (v2 != null) { v2.setVisibility(View.GONE); }
					if (t != null) { t.setVisibility(View.GONE); }
				}

				v = trackInfoView.findViewById(R.id.description_heading); 
				v2 = trackInfoView.findViewById(R.id.description_line); 
				t = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					// Show title, horizontal rule, and tag
					if (v != null) { v.setVisibility(View.VISIBLE); }
					if (v2 != null) { v2.setVisibility(View.VISIBLE); }
					if (t != null) { 
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE); 
						final ScrollView scrollView 
						= (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted because the text was just set and the ScrollView
						// has not laid it out yet; scrolling at once could stop short of
						// trackInfoScrollY.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					// Hide title, horizontal rule, and tag
					if (v != null) { v.setVisibility(View.GONE); }
					if (v2 != null) { v2.setVisibility(View.GONE); }
					if (t != null) { t.setVisibility(View.GONE); }
				}
			}
		} else if (id == DIALOG_GETTING_INFO) {
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams are queried over the network by MetadataFetchTask. If the uri is
				// the one that failed last time, the dialog opens at once with empty metadata
				// instead.
				if (item.type.isLiveStream()) {
					if (isNewBadUrl(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataFetchTask.ResultListener listener
						= new TrackInfoTaskStatusListener(item);
						MetadataFetchTask metadataTask
						= new MetadataFetchTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, StreamMetadata.empty()); 
					}
				} else {
					pendingTrackInfoItem = item;
					MetadataFetchTask.ResultListener listener
					= new TrackInfoTaskStatusListener(item);
					// Bundled assets are opened through the asset manager with the playlist folder
					// as a prefix: folder "audio" and uri "a.mp3" open "audio/a.mp3". Other items
					// go to FileMetadataTask with their uri.
					if (item.isAsset()) {
						AssetMetadataTask metadataTask
						= new AssetMetadataTask(listener);
						trackInfoTask = metadataTask;
						try {
							AssetFileDescriptor afd;
							String assetFilename = item.uri;
							String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetFilename = assetFolder + "/" + assetFilename; 
							}
							afd = getAssets().openFd(assetFilename);
							metadataTask.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
							// When the asset cannot be opened, the fetch state is cleared and the
							// error dialog is shown through the handler, after the current prepare
							// call returns.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfoError();
									}
								});
							}
						}
					} else {
						FileMetadataTask metadataTask
						= new FileMetadataTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] {item.uri});
					}
				}
			} else {
				// With no pending item there is nothing to look up, so the error dialog is posted
				// and the case is logged.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							showTrackInfoError();
						}
					});
				}
				Analytics.trackDetailEvent(EVENT_NAME, "Show Track Info", "Error (AudioItem null)"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/** Tells the user that the track info could not be fetched. */
	private void showTrackInfoError() {
		// Builds a one-button alert whose OK only closes it.
		Dialog dialog = new AlertDialog.Builder(Audio111882.this)
		.setMessage(getString(R.string.getting_track_info_error))
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// Nothing to do
			}
		})
		.create()
		;
        dialog.show();
	}

	/**
	 * True for any non-null uri other than the last one whose fetch returned no metadata; null
	 * gives false.
	 */
	private boolean isNewBadUrl(String uri) {
		return (uri != null && !uri.equals(lastBadUrl));
	}

	/** Called when the Track Info data has been fetched and it's time to
	 * populate the Dialog.
	 * 
	 * @param item The {@link AudioItem} to look up metadata for.
	 * @param metadata The object holding the metadata.
	 */
	void showTrackInfo(
			AudioItem item, StreamMetadata metadata) {
		// Clears the fetch state at once, then posts the dialog work to the main-thread handler:
		// remove the progress dialog, store the metadata, reset the scroll offset to the top and
		// show the info dialog. Which analytics label is logged depends on whether the uri is the
		// remembered failed one at the time the runnable runs.
		final AudioItem itemCopy = item;
		final StreamMetadata metadataCopy = metadata;
		
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
        	handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_INFO);
					setTrackInfo(itemCopy, metadataCopy);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
		        	showDialog(DIALOG_TRACK_INFO);
		        	if (isNewBadUrl(itemCopy.uri)) {
	        			Analytics.trackDetailEvent(EVENT_NAME, "Show Track Info", "Valid 7.html"); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
	        			Analytics.trackDetailEvent(EVENT_NAME, "Show Track Info", "Invalid 7.html"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			});
        }
    }

	/**
	 * StreamMetadata.empty() is compared by identity, so only that shared instance, or null,
	 * counts as no metadata. With metadata, the title becomes the item title, two line separators
	 * and the song title. The server block lists status, current and unique listeners, peak,
	 * maximum and bitrate, one per line, and a status of 0 reads as offline.
	 */
	private void setTrackInfo(
			AudioItem item, StreamMetadata metadata) {
		if (metadata != null && metadata != StreamMetadata.empty()) {
	        String newLine = System.getProperty("line.separator");//$NON-NLS-1$
	        if (metadata.getSongTitle().length() > 0) {
	        	trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
	        } else {
	        	trackInfoTitle = item.title;
	        }
			trackInfoShoutcast
			= ((metadata.status != 0 )
					? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)
					)
					+ newLine
					+
					getString(R.string.metadata_current_listeners
							, metadata.currentListeners		
							, metadata.uniqueListeners		
							)
							+ newLine
							+ getString(R.string.metadata_peak_listeners
									, metadata.peakListeners
									)
									+ newLine
									+ getString(R.string.metadata_max_listeners
											, metadata.maxListeners
											)
											+ newLine
											+ getString(R.string.metadata_bitrate
													, metadata.bitrate
													)
													;
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";//$NON-NLS-1$
		}
		trackInfoArtist = "";//$NON-NLS-1$
		trackInfoAlbum = "";//$NON-NLS-1$
		trackInfoYear = "";//$NON-NLS-1$
		trackInfoDescription = item.description;
	}
	

	/** A {@link TaskStatusListener} used to display the Track Info 
	 * dialog. */
	public class TrackInfoTaskStatusListener implements MetadataFetchTask.ResultListener {
		final AudioItem item;

		public TrackInfoTaskStatusListener(AudioItem item) {
			this.item = item;
		}
		
		public void onTaskStarted(TrackInfoTask<?> task) {
			// Do nothing
		}

		/**
		 * instanceof is false for null, so a fetch that produced nothing records the uri in
		 * lastBadUrl and shows empty metadata. The next request for that stream then skips the
		 * network fetch.
		 */
		@Override
		public void onResult(StreamMetadata results) {
			if (results instanceof StreamMetadata) {
				showTrackInfo(
						item, (StreamMetadata)results);
			} else {
				lastBadUrl = item.uri;
				showTrackInfo(item,StreamMetadata.empty());
			}
		}

		public void onTaskCancelled(TrackInfoTask<?> task) {
			// Do nothing
		}
	}

	
    /**
     * The manager takes the playlist from its static current field, so that field is set before
     * the SAVE request is started.
     */
    private void savePlaylistToFile() {
		Intent i = new Intent("com.telvoto.malayalamradionews.Audio111882.PlaylistManager.action.SAVE", //$NON-NLS-1$
				null, this, Audio111882_PlaylistManager.class);
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME); //$NON-NLS-1$
        Audio111882_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    	startService(i);
    }
    
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!"com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action)) { //$NON-NLS-1$
				"com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action); //$NON-NLS-1$
			}
		}
    }

    
    /**
     * A cached track with AUTOPLAY true is started only if its uri is in the shown playlist;
     * otherwise indexOfUri gives -1 and the broadcast is ignored. DOWNLOADED and ALREADY_IN_CACHE
     * are handled alike.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A track of this playlist that "Download and play" has cached plays as a clicked one.
			if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && currentPlaylist != null) { //$NON-NLS-1$
				int index = currentPlaylist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI")); //$NON-NLS-1$
				if (index >= 0) {
					playTrack(index);
				}
			}
		}
    }

    /** Brings the cache state of each track in the current playlist in line
     * with the cache settings and the playback service. */
    final class CacheStateTask extends AsyncTask<Object, Object, Object> {
    	/**
    	 * Must be assigned before execute, because doInBackground reads the activity's playlist
    	 * and services from a background thread without checking it.
    	 */
    	Audio111882 activity;

		/**
		 * Without a playback service, it only clears the persistent flag of cached items whose
		 * file is gone, or of all persistent items when caching is unavailable. With a service it
		 * also starts QUEUED downloads when auto-download is on. It marks entries the cache
		 * believes PLAYING or STREAMING as STOPPED unless they are the service's current item on
		 * this playlist, and writes STREAMING, PLAYING or PAUSED for that current item. It stops
		 * early when cancelled and returns whether any entry changed.
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			boolean changedStatus = false;
			if (activity.currentPlaylist == null 
					|| activity.audioCacheService == null) {
				// Nothing to update
			} else {
				boolean caching = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService == null) {
					int n = activity.currentPlaylist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						if (activity.audioCacheService.containsItem(fromUri)) {
							CacheItem info = activity.audioCacheService.getItem(fromUri);
							if (info.persistent) {
								if (!caching || !hasCachedFile(activity, fromUri)) {
									activity.audioCacheService.setPersistent(fromUri, false);
									changedStatus = true;
								}
							}
						}
					}
				} else {
					// When the service plays another playlist, servicePlaying is AudioItem.empty()
					// instead of the service's current item.
					boolean isActive = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem servicePlaying 
					= (isActive)
					? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int n = activity.currentPlaylist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						boolean isMediaTrack = item.isSameAs(servicePlaying);

						if (activity.audioCacheService.containsItem(fromUri)) {
							CacheItem info = activity.audioCacheService.getItem(fromUri);
							if (info.persistent) {
								if (!caching || !hasCachedFile(activity, fromUri)) {
									activity.audioCacheService.setPersistent(fromUri, false);
									changedStatus = true;
								}
							}
							CacheItem.CacheState state = info.state;
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								// Start the download
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadAudio(item.uri,false,false);
								}
							} else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) {
								if (!isActive || !isMediaTrack) {
									// The cache thinks it's playing but it's not, so
									// mark it stopped
									activity.audioCacheService.setStatus(fromUri,CacheItem.CacheState.STOPPED);
									changedStatus = true;
								}
							}
						}
						// Only the row the service is playing on this playlist gets its live state
						// written. A paused service gives PAUSED, and a stopped one leaves the
						// entry unchanged.
						if ((isActive && isMediaTrack)) {
							// Update the cache entry
							if (activity.audioService.isPlaying()) {
								if ((activity.audioService.isStreaming())) {
									activity.audioCacheService.setStatus(fromUri,CacheItem.CacheState.STREAMING);
									changedStatus = true;
								} else {
									activity.audioCacheService.setStatus(fromUri,CacheItem.CacheState.PLAYING);
									changedStatus = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(fromUri,CacheItem.CacheState.PAUSED);
								changedStatus = true;
							}
						}
					}
				}
			}
			return new Boolean(changedStatus);
		}

		@Override
		protected final void onCancelled() {
			// Nothing to do
		}
		/**
		 * Redraws the list only when an entry changed and the task was not cancelled, which onStop
		 * does.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean b = (Boolean)result;
			boolean changedStatus = (b != null
					&& b.booleanValue());
			if (!isCancelled() && changedStatus) {
				// Redraw the list with the updated "Now Playing" icon
				RecyclerView recyclerView = activity.recyclerView;
				if (recyclerView != null) {
					RecyclerView.Adapter<?> adapter = 
							recyclerView.getAdapter();
					if (adapter != null) {
				    	adapter.notifyDataSetChanged();
			    	}
				}
			}
		}

    }
}
