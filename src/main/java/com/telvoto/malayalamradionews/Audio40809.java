/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with transport buttons, a seek bar, shuffle and repeat toggles, a per-track context menu and a
 * track-info dialog. The playlist is either built from resource arrays in onCreate or comes from
 * the Audio40809_PlaylistManager service, which answers by broadcast and hands the result over
 * through its static loaded-playlist holder. Service bindings and the four broadcast receivers
 * live between onStart and onStop. currentPlaylist, audioService and needsInitialRefresh are
 * shared by connection callbacks, receivers and UI handlers, and needsInitialRefresh lets a fresh
 * launch auto-start track 0 at most once.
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
 * Lists the tracks of the Audio40809 playlist and controls their playback.
 */
public class Audio40809 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Last text written to the title line by setTrackTitle, kept even when the view is missing. It
	 * is saved under StatusText, restored in onCreate, and compared with the no_track string to
	 * decide whether a stop or a stopped service blanks the title.
	 */
	private String statusText;
	private static boolean sEnabled = true;

	/**
	 * Assigned in onCreate and afterwards used without null checks in several handlers, so the
	 * layout must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Service object taken from the binder in onServiceConnected; it stays null until the first
	 * connection and is nulled in onDestroy, so callers test it before sending commands.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Runs when the bind from onStart or playTrackAt completes. It reconciles this screen's
	 * playlist with whatever the service already holds, restores the paused blink, and may start
	 * the first track on a fresh launch.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to the local ServiceBinder type, which only works when the
			// service runs in this process; its serviceReference yields the service object.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// audioService is set just above, so this call can now enable the seek bar and sync
			// the play/pause buttons if the service is already on this playlist.
			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// Set the UI to "paused" state
				if (blinkRunner != null)
					blinkRunner.start();
			}

			// currentPlaylist is still null here when the playlist manager has not answered yet;
			// the same reconciliation then happens later through the receiver and
			// refreshPlaylistView.
			if (currentPlaylist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();

				// An empty service receives this playlist without autoplay. When the service holds
				// a different playlist, neither branch runs and the service keeps it, so
				// isPlaybackActive stays false and this screen's controls treat playback as
				// inactive.
				if (playlist == null || playlist.size() == 0) {
					// New service or empty playlist
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				} else 	if (currentPlaylist.isSamePlaylist(playlist)) {
					// Use the service's copy of the playlist
					currentPlaylist = playlist;
					// Adopting the service's copy means the current index and playback state shown
					// in the list are the ones the service is actually using.
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					// Update the list view
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}

				// Only the first connect after a fresh launch may start track 0, and only if a
				// playlist already exists and the service is stopped, or paused on another
				// playlist. If no playlist exists, refreshPlaylistView does the same once the list
				// arrives. The flag is then cleared, so playback starts at most once.
				if (needsInitialRefresh) {
					// Computed after the possible setPlaylist above, so a playlist just handed to
					// an empty service counts as current. Example: stopped service, current
					// playlist, so track 0 starts; paused on another playlist, so track 0 starts;
					// paused on this one, so it stays paused; playing anything, so nothing is
					// interrupted.
					boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// Start playing the first track.
					if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
						playTrackAt(0);
					// Cleared even when nothing was started, so a later playlist arrival cannot
					// trigger an automatic start.
					needsInitialRefresh = false;
				}
			}

			// Both modes are read from the preferences file, so the indicators match the persisted
			// choice rather than the service's copy.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Same local-binder cast as the playback connection, here for the cache service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Each connection loads this playlist's own cache file, so cache states match the
			// tracks listed here.
			audioCacheService.loadCache("Audio40809_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing the flag keeps onStop from unbinding a connection that no longer exists.
			cacheBound = false;
			audioCacheServiceRef = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips currentTimeView between visible and invisible and the blinkVisible
			// flag holds the phase, so two ticks make one full blink. Callers that stop the timer
			// set the view VISIBLE themselves, since it may stop on the invisible phase.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart creates
	 * and registers it only when null, and onStop unregisters it and sets it back to null, so a
	 * second onStart cannot register twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Checked and cancelled in onStop; doInBackground dereferences owner, so owner must be set
	 * before the task is executed.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Result of Playlist.isExpandable for this playlist's track resources. When true, the list
	 * comes from the playlist manager, is saved in onStop and reloaded in onRestart; it survives
	 * recreation under PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only when onCreate runs without saved state, so a rotation never restarts playback;
	 * cleared by whichever of onServiceConnected or refreshPlaylistView first finds both a
	 * playlist and the service.
	 */
	private boolean needsInitialRefresh;
	private boolean nonConfigRetained;
	/**
	 * Starts at the 0xffffffff sentinel; onCreate replaces it with
	 * StationNames.getDefaultStationId, and both share actions pass it to
	 * StationNames.getStationName for the fallback text.
	 */
	int defaultThemeColor = 0xffffffff;
	/**
	 * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * applies it once the item is created, and it survives recreation under
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshSpinnerOn;
	/**
	 * Only non-null while the menu has a refresh item, which needRefreshAction decides.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Yields "audio_event": "Audio" lowercased joined to "event" with an underscore.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * True whenever the bound service holds the same playlist as this screen, whether it is
	 * playing, paused or stopped. The receivers, the seek bar and the play/pause buttons check it
	 * so playback of some other playlist does not drive this screen.
	 */
	private boolean isPlaybackActive() {
		if (audioService != null && currentPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (currentPlaylist.isSamePlaylist(servicePlaylist))
				return true;
		}
		
		return false;
	}

	/**
	 * Stores in the activity's own preferences the first fully visible row, the playlist's
	 * playback state name and its current index. NO_POSITION, as with an empty or not yet laid out
	 * list, is stored as 0; nothing is written before onCreate has made the layout manager.
	 */
	private void savePlaybackState() {
		int listIndex = 0;

		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause or a
					// refresh continues.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the track resource arrays and save it as
	 * Audio40809_playlist.json. The answer arrives as PLAYLIST_EXPANDED or as ERROR with status
	 * ERROR_EXPANDING, and both hide the spinner shown here.
	 */
	private void startPlaylistExpand() {
		Intent i = new Intent("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio40809_PlaylistManager.class);
		Playlist.PlaylistExpander defaultPlaylist = new Playlist.PlaylistExpander(this);
		defaultPlaylist.id = "Audio40809/playlist_350193_377069_40809";
		defaultPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
		defaultPlaylist.shuffleMode = getShuffleMode();
		defaultPlaylist.repeatMode = getRepeatMode();
		defaultPlaylist.ownerClassName = getClass().getName();
		// The template carrying id, modes and owner class goes through the manager's static holder
		// and is put there before startService, so it is in place when the manager handles the
		// intent.
		Audio40809_PlaylistManager.setLoadedPlaylist(defaultPlaylist.build());
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", R.array.Audio40809_track_files);
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio40809_track_titles);
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio40809_track_descriptions);
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio40809_track_types);
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio40809_playlist.json");
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshSpinner();
	}

	/**
	 * Asks the manager to read the saved JSON list, passing the allowed age in milliseconds. A
	 * PLAYLIST_LOADED answer installs the list; PLAYLIST_NOT_LOADED makes the receiver fall back
	 * to startPlaylistExpand.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent i = new Intent("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.action.LOAD", null, this, Audio40809_PlaylistManager.class);
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio40809_playlist.json");
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
	 * saved by savePlaybackState. Its last block mirrors onServiceConnected and covers the case
	 * where the service connected before the playlist arrived.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio40809));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(currentPlaylist);
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Defaults to row 0 when nothing was saved; the value comes from onPause or from
				// the refresh menu action.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// Requires both the playlist and the service; if the service is not bound yet,
			// onServiceConnected performs this check instead.
			if (needsInitialRefresh && currentPlaylist != null && audioService != null) {
				boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
					playTrackAt(0);
				needsInitialRefresh = false;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout from setContentView, audio_main, must be in place before the findViewById
		// calls below.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio40809_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		
		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility later; the other buttons only need the click listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);
		
		// Setup controller for the list view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Dereferenced without a check, so a layout without R.id.recycler fails here.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only replaced while still at the sentinel value.
		if (defaultThemeColor == 0xffffffff)
			defaultThemeColor = StationNames.getDefaultStationId(this);

		// Becomes true when a track-info fetch was pending or the info dialog was showing at save
		// time; the load below then passes 0 instead of a 24-hour maximum age.
		boolean autoExpandPlaylist = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch implies expansion; otherwise the showingTrackInfo flag decides.
			autoExpandPlaylist = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back on screen before any service state arrives.
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinnerOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh launch may auto-start the first track.
		if (savedInstanceState == null) {
			needsInitialRefresh = true;
		}

		// While the manager is already busy, for example with a request from the instance this one
		// replaced, no second request is started and this instance waits for the broadcast.
		if (!Audio40809_PlaylistManager.isLoading(this)) {
			// Determine whether to expand or just read the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio40809_track_types, R.array.Audio40809_track_files);

			if (playlistExpandable) {
				// Expandable lists get a refresh menu item. Example: no track info showing or
				// pending gives a maximum age of 24*60*60*1000 = 86,400,000 ms.
				needRefreshAction = true;
				startPlaylistLoad(!showingTrackInfo && !autoExpandPlaylist ? 24*60*60*1000L : 0L);
			} else {
				// A non-expandable list is built synchronously from the resource arrays without
				// the manager, so there is no refresh action and no broadcast to wait for.
				Playlist.PlaylistExpander defaultPlaylist = new Playlist.PlaylistExpander(this);
				defaultPlaylist.id = "Audio40809/playlist_350193_377069_40809";
				defaultPlaylist = defaultPlaylist.fromResources(this, R.array.Audio40809_track_files, R.array.Audio40809_track_titles, R.array.Audio40809_track_descriptions, R.array.Audio40809_track_types);
				defaultPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
				defaultPlaylist.shuffleMode = getShuffleMode();
				defaultPlaylist.repeatMode = getRepeatMode();
				defaultPlaylist.ownerClassName = getClass().getName();
				currentPlaylist = defaultPlaylist.build();

				refreshPlaylistView();
			}
		} else {
			// A restored instance already has both flags from the bundle; a fresh one recomputes
			// them, and the chained assignment gives both the same value.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio40809_track_types, R.array.Audio40809_track_files);

			// The menu does not exist yet during onCreate, so this only sets refreshSpinnerOn;
			// onCreateOptionsMenu shows the spinner later.
			if (Audio40809_PlaylistManager.isExpanding(this)) {
				// Show refresh spinner
				showRefreshSpinner();
			}
		}

		// Audio controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC); // Make hardware volume controls adjust music

		// Set up the ad layout
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation =  display.getRotation();

		// Passing the sentinel makes applyThemeColors take the accent from the toolbar theme's
		// primary text color.
		applyThemeColors(0xffffffff);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Every key written here is read back in onCreate; a renamed key on one side silently
		// loses that value.
		super.onSaveInstanceState(outState);

		// Written only when a fetch is pending; getParcelable then yields null on restore, which
		// counts as no pending fetch.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog so a rotation reopens the description at
		// the same place; onPrepareDialog applies it.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerOn);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the list position when the user leaves the screen.
		savePlaybackState();
		
		nonConfigRetained = false;
	}
	
	/**
	 * Hands currentPlaylist to the manager through the static holder and asks it to write the JSON
	 * file. The resulting PLAYLIST_SAVED broadcast triggers no action in the receiver.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.action.SAVE", null, this, Audio40809_PlaylistManager.class);
		i.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio40809_playlist.json");
		Audio40809_PlaylistManager.setLoadedPlaylist(currentPlaylist);
		startService(i);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read from the podcast preferences on every start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// bindRequested covers the gap between bindService and onServiceConnected, when
		// serviceBound is still false, so a second bind is not requested meanwhile.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// bindService with BIND_AUTO_CREATE creates the service if needed but does not deliver
			// this intent to onStartCommand, so playback commands are sent separately with
			// startService.
			Intent i = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
			bindService(i, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start; onStop unbinds it only when cacheBound shows the connection
		// completed.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			// These five actions carry the service's state, title text, position, track change and
			// error message to AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
			filter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				this.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				this.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			// Results of load, save and expand requests, all handled by PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				this.registerReceiver(playlistReceiver, filter);
		}

		// AudioCacheServiceReceiver to play a track once "Download and play" has cached it
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				this.registerReceiver(cacheReceiver, filter);
		}

		// Update the seek bar and the play/pause state
		updateSeekBar();

	}
	
	@Override
	protected void onStop() {
		// Teardown order: save the expanded playlist while currentPlaylist is intact, cancel
		// background work, unbind both services, then unregister every receiver.
		super.onStop();

		// Save the expanded playlist
		if (playlistExpandable && !Audio40809_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// bindRequested is reset together with serviceBound so the next onStart binds again.
		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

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

		// Cached views are dropped; a null trackTitleView also makes the next updateSeekBar
		// rewrite the title from the service.
		trackTitleView = null;
		seekBar = null;
		
		// With its receiver gone, an expand finishing while stopped is not heard here; onRestart
		// reads the manager's status to catch up.
		hideRefreshSpinner();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The fetch is cancelled and its item dropped so a late result finds nothing pending.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		// Stops the periodic blink ticks.
		if (blinkRunner != null) {
			blinkRunner.stop();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back from the stopped state, the manager's last recorded status picks the step:
		// EXPANDED starts a new expand and SAVED reloads the saved file with a 24-hour maximum
		// age; any other status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio40809_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				startPlaylistExpand();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(24*60*60*1000L);
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		nonConfigRetained = true;

		// Sets the flag and returns whatever the base class retains.
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return shareHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Handles the transport and mode buttons. Play first hands currentPlaylist to the service, so
	 * pressing play takes the service over from any other playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 0;
					// The service supplies its own action strings and the intent targets the
					// service's own class.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX",
							currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio40809");
				}
			} else if (id == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			} else if (id == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else if (id == R.id.prev) {
				// When the service plays this playlist it moves to the previous track itself;
				// otherwise only the local current index moves and the list is redrawn to show it,
				// without starting playback.
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same split as prev, with the local step marked as a manual advance.
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Two-state toggle; each change is persisted and announced in a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// A visible share item is forced onto the toolbar with the share icon; otherwise it is
		// removed from the menu.
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		
		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerOn)
				showRefreshSpinner();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that set quitNow are reported as consumed; all others, including the two shuffle
		// items, are also passed to super.
		boolean quitNow = false;
		
		switch (item.getItemId()) {
		// Answers with a toast and does not scroll the list.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			quitNow = true;
			break;
		case R.id.share:
			// With a service track, text is listening_to formatted with the title, unless the
			// title is empty or equals no_track; a space and the item's uri follow when
			// shouldShareUri is true. Example: title empty and shouldShareUri false leaves text
			// empty, so the station-name fallback below applies.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);
				
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.shouldShareUri()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + item2.uri;
				}
			} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				// formatNowPlaying already wraps its result in listening_to.
				text = formatNowPlaying(currentPlaylist.getCurrentItem());
			}

			if (text.length() == 0)
				text = getString(R.string.listening_to, StationNames.getStationName(this, defaultThemeColor));

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			quitNow = true;
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			quitNow = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				quitNow = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				quitNow = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				quitNow = true;
			}
			break;
		case R.id.refresh:
			// Save the list's scroll state and reload.
			savePlaybackState();
			startPlaylistExpand();
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Refresh", "Audio40809");
			Analytics.trackDetailEvent("Audio", "Refresh", null);
			quitNow = true;
			break;
		default:
			quitNow = false;
		}
		
		return quitNow || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio item matching each stored mode each time the menu opens, so the
		// submenus reflect changes made with the toolbar buttons.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				
				// Preset to OFF so a mode outside the three cases still checks a real item.
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				
				item = subMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissing by OK or cancel clears the flag, so the dialog is not
						// restored after recreation and its scroll offset is no longer saved.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			}
		case 3: // Progress spinner
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the spinner cancels the fetch and removes the managed dialog, so
					// the next showDialog(3) creates it afresh.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) { // Track info dialog
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}
				
				// showTrackInfo sets artist, album and year to empty strings, so these sections
				// stay hidden when the dialog comes from a fetch.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has been laid out;
						// before layout the view has no content height to scroll within.
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null)
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Getting track info progress
			final AudioItem item = pendingTrackInfoItem;
			// Each item kind gets its own fetch task, and every task reports through
			// showTrackInfo, which removes dialog 3 and opens dialog 2.
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml, the last URL whose fetch
					// reported an error, skips the network and is shown at once with empty
					// metadata.
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						
						MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
							@Override
							public void onResult(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String url, int code) {
								// Recording the failed URL makes the next request for the same
								// stream skip the fetch.
								lastBadHtml = url;
							}
						};

						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						trackInfoTask = fetchTask;
						fetchTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					
					MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
						@Override
						public void onResult(StreamMetadata metadata) {
							showTrackInfo(item,  metadata);
						}
					};

					// Assets are opened by path inside the APK, prefixed with the playlist folder
					// when it has one. Example: folder "audio" and uri "a.mp3" give "audio/a.mp3".
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String audioFolder = currentPlaylist != null ? currentPlaylist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder))
								uri = audioFolder + "/" + uri;
							// openFd throws IOException when the asset is missing or stored
							// compressed; the catch then clears the task and pending item.
							assetTask.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								// Posted to the main handler so removeDialog and the toast run
								// after the current prepare call has returned.
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Back to old dialog. Show an error message like usual.
										removeDialog(3);
										String message = getString(R.string.error_getting_track_info) + " (" + getString(R.string.metadata_stream) + ")";
										Toast.makeText(Audio40809.this, message, Toast.LENGTH_LONG).show();
										if (isNewBadHtml(item.uri))
											Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html (error task)");
										else
											Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html (error task)");
									}
								});
							}
						}
					} else {
						// Any other item is read through its uri by the file metadata task.
						FileMetadataTask task = new FileMetadataTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the spinner is removed on the
				// next loop pass with an error toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Back to old dialog. Show an error message like usual.
							removeDialog(3);
							String message = getString(R.string.error_getting_track_info) + " (" + getString(R.string.metadata_stream) + ")";
							Toast.makeText(Audio40809.this, message, Toast.LENGTH_LONG).show();

						}
					});
				}
				Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * True from showTrackInfo until the info dialog is dismissed; saved and restored to reopen the
	 * dialog after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The strings below hold the info dialog's contents and survive recreation through the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;	
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set by the track-info menu action and cleared by
	 * showTrackInfo, cancellation, an asset error or onDestroy.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile so a write from a fetch callback, on whatever thread it runs, is seen by the main
	 * thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The view is looked up lazily and then cached; nothing is written if the layout lacks it.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * statusText is updated before the view lookup, so the text is kept for saving even when the
	 * view is missing.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}
	
	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
	 * own preferences used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", 0);
	}
	
	private Playlist currentPlaylist;

	private AudioCacheService audioCacheService;
	
	/**
	 * Reconciles cache records with the playlist and the service in the background. It drops the
	 * download flag from items whose cached file is unusable, resumes queued downloads, resets
	 * stale playing or streaming states, and marks the service's current track as playing,
	 * streaming or paused. It returns whether rows changed, and onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio40809 owner;

		@Override
		protected final Object doInBackground(Object[] paramsA) {
			boolean refreshList = false;
			
			if (owner.currentPlaylist != null && owner.audioCacheService != null) {
				final boolean autoCache = CacheSettings.isCacheAvailable();
				final boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean playlistIsCurrent = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service is on another playlist, a placeholder from
					// AudioItem.empty() stands in as the current item.
					AudioItem current = playlistIsCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();

					final int N = owner.currentPlaylist.size();
					for (int i = 0; i < N && !isCancelled(); i++) {
						AudioItem item = owner.currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(current);
								
							if (owner.audioCacheService.containsItem(url)) {
								CacheItem itemRef = owner.audioCacheService.getItem(url);
								if (itemRef.persistent) {
									// Drop the download flag unless the cache is on and the file still exists
									boolean deleteExisting = !autoCache;
									if (autoCache) {
										if (owner.audioCacheService == null || url == null || url.length() == 0)
											deleteExisting = true;
										else {
											File f = new File(owner.audioCacheService.getFilePath(url));
											if (!f.exists())
												deleteExisting = true;
										}
									}
									
									if (deleteExisting) {
										owner.audioCacheService.setPersistent(url, false);
										refreshList = true;
									}
								}
								
								CacheItem.CacheState state = itemRef.state;
								// Resumed downloads use the same arguments as the Download menu
								// action, which does not autoplay.
								if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.downloadAudio(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									boolean playingCurrentTrack = false;
									if (playlistIsCurrent) {
										if (isCurrentItem)
											playingCurrentTrack = true;
									}
									
									if (!playingCurrentTrack) {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										refreshList = true;
									}
								}
							}

							// The current track's status is rewritten from the live service state;
							// a stopped service leaves it unchanged.
							if (playlistIsCurrent && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming())
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									else
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									refreshList = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									refreshList = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service only the download-flag check runs, because
					// there is no current track to compare.
					final int N = owner.currentPlaylist.size();
					for (int i = 0; i < N && !isCancelled(); i++) {
						AudioItem item = owner.currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
								
							if (owner.audioCacheService.containsItem(url)) {
								CacheItem itemRef = owner.audioCacheService.getItem(url);
								if (itemRef.persistent) {
									// Drop the download flag unless the cache is on and the file still exists
									boolean deleteExisting = !autoCache;
									if (autoCache) {
										if (owner.audioCacheService == null || url == null || url.length() == 0)
											deleteExisting = true;
										else {
											File f = new File(owner.audioCacheService.getFilePath(url));
											if (!f.exists())
												deleteExisting = true;
										}
									}
									
									if (deleteExisting) {
										owner.audioCacheService.setPersistent(url, false);
										refreshList = true;
									}
								}
							}
						}
					}
				}
			} else if (owner.currentPlaylist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			
			return new Boolean(refreshList);
		}

		@Override
		protected final void onCancelled() {
			 // Task was cancelled and onPostExecute will not be called
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws only when at least one record changed and the task was not cancelled.
			boolean refresh = (Boolean) result;
			
			if (!isCancelled() && refresh) {
				if (owner.recyclerView != null) {
					final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean blinkVisible;
	
	/**
	 * The stored name defaults to SEQUENTIAL, so a fresh install starts without shuffle; valueOf
	 * throws IllegalArgumentException if the stored string matches no constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode res = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			res = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (res == null) {
			if (currentPlaylist != null)
				res = currentPlaylist.shuffleMode;
			else if (audioService != null)
				res = audioService.getShuffleMode();
			else
				res = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return res;
	}
	
	/**
	 * Same lookup for the repeat mode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode res = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			res = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (res == null) {
			if (currentPlaylist != null)
				res = currentPlaylist.repeatMode;
			else if (audioService != null)
				res = audioService.getRepeatMode();
			else
				res = Playlist.RepeatMode.OFF;
		}

		return res;
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with the accent color; every other mode resets
	 * the icon and tints it with the dimmed color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (iv != null) {
			switch (mode) {
			case SHUFFLE:
				iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (mode) {
			case ALL_TRACKS:
				// The second setColorFilter replaces the first, so the accent tint is what shows.
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to the local playlist first, shuffling it, then to the service's copy. The
	 * service copy is only shuffled again when its order differs from currentPlaylist's, and the
	 * mode is then persisted and shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			// The following might cause the order to change
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// This might cause the order to change if the playlist objects don't match
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (currentPlaylist != null) {
					if (!servicePlaylist.hasSameOrder(currentPlaylist))
						servicePlaylist.shuffle();
				} else
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name()).commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Pushes the mode to the service through its setter and to the local playlist, then updates
	 * the icon and persists the choice.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = mode;
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name()).commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The same click listener serves both buttons, so callers switch on the button id it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cl) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(cl)
		.create().show();
	}

	/**
	 * Looks the seek bar up again each call. It is enabled only while the service is on this
	 * playlist: max is set to the track duration, a position or duration of -1 shows 0:00, and
	 * while playing progressUpdater is scheduled one second ahead.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaybackActive()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying()) {
						// Update progress bar once per second if playing
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar progress, int val, boolean byUser) {
						// byUser excludes setProgress calls from the updater and the position
						// broadcasts, so only drags seek.
						if (byUser) {
							// Seek
							if (audioService != null) {
								if (isPlaybackActive())
									audioService.seekTo(val);
								setCurrentTimeText(TimeFormatter.format(val));
							}
						}

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
				});

				// The play/pause buttons follow the service's playing flag.
				updatePlayPauseButtons(audioService.isPlaying());
			} else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * Before API 23 the WRITE_SETTINGS permission is granted at install, so only newer versions
	 * need the runtime check.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		    return Settings.System.canWrite(this);
		else
			return true;
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
	 * PHONE_TYPE_NONE does.
	 */
	private boolean hasTelephony() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Remembers the sound type and track, then asks for confirmation. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * the flow; a cancel or dismiss resets both pending values to -1.
	 */
	private void requestWriteSettingsPermission(final int type, int index) {
		pendingRingtoneType = type;
		pendingItemIndex = index;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Replaces the refresh item with a progress action view. Before the menu exists, the request
	 * is only remembered; the flag is cleared once shown so it is not applied twice.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinnerOn = false;
		} else
			refreshSpinnerOn = true;
	}

	/**
	 * Restores the plain refresh item and drops any remembered request.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinnerOn = false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio40809_activity_title);
	}

	/**
	 * -1 means nothing pending. Types 1, 2 and 3 mean ringtone, notification and alarm, the same
	 * numbers as the context-menu groups and the permission request codes.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
	 * for ringtones, telephony, with a toast for each failure. Then SetRingtoneService gets the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (currentPlaylist != null) {
				AudioItem item = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio40809.this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio40809.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						setRingtoneIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(Audio40809.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio40809.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio40809.this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not used; canWriteSettings checks the actual grant after the settings
		// screen returns.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1) {
					if (pendingItemIndex != -1)
						checkPermissionThenSet(pendingRingtoneType, pendingItemIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the pending request, then makes sure the storage permission is held. The type doubles
	 * as the permission request code so onRequestPermissionsResult knows which sound to set; the
	 * index stays in pendingItemIndex.
	 */
	private void checkPermissionThenSet(final int type, int index) {
		pendingRingtoneType = type;
		pendingItemIndex = index;

		// If the storage permission isn't granted yet, ask for it
		if (ContextCompat.checkSelfPermission(Audio40809.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio40809.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio40809.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation needed, request the permission directly.
				ActivityCompat.requestPermissions(Audio40809.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission was already granted
			switch (type) {
			// Maps the menu type to the RingtoneManager constant that setAsSound and
			// getSoundTypeName expect.
			case 1:
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * An empty grantResults, as when the request is interrupted, sets nothing. The pending values
	 * are cleared for every request code, including ones handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: { // Ringtone
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: { // Notification sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: { // Alarm sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Context-menu entries encode the action in the group id and the track position in the item
	 * id, as onCreateTrackContextMenu adds them; an item id of -1 is not handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		final int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
			case 1: {// Set ringtone
				// A ringtone needs WRITE_SETTINGS before the storage permission; without it the
				// settings screen is requested first.
				if (ringtoneAllowed) {
					if (canWriteSettings())
						checkPermissionThenSet(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
				break;
			}
			case 2: {// Set notification sound
				if (notificationAllowed) {
					if (canWriteSettings())
						checkPermissionThenSet(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
				break;
			}
			case 3: {// Set alarm sound
				if (alarmAllowed) {
					if (canWriteSettings())
						checkPermissionThenSet(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
				break;
			}
			case 4: {// Share item
				if (shareAllowed) {
					// The share text comes from formatNowPlaying, with the station name as
					// fallback when it is empty.
					Intent intent = null;
					if (currentPlaylist != null) {
						final AudioItem audioItem = currentPlaylist.getItem(itemId);
						if (audioItem != null) {
							String text = formatNowPlaying(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, StationNames.getStationName(this, defaultThemeColor));
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			case 6: { // Track info
				if (currentPlaylist != null) {
					AudioItem item2 = currentPlaylist.getItem(itemId);
					
					if (item2 != null) {
						// Show a progress dialog while the track info is fetched; cancelling it cancels the task.
						if (item2.type.isLiveStream()) {
							pendingTrackInfoItem = item2;
							showDialog(3);
						} else {
							pendingTrackInfoItem = item2;
							showDialog(3);
						}
					}
				}
				break;
			}
			case 11: { // Download and play
				if (currentPlaylist != null) {
					AudioItem item2 = currentPlaylist.getItem(itemId);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// Uses the bound cache service when available, otherwise an intent to the
						// service. AudioCacheServiceReceiver later plays the track when a
						// DOWNLOADED or ALREADY_IN_CACHE broadcast carries AUTOPLAY true and a
						// FROM_URI found in this playlist.
						if (audioCacheService != null)
							audioCacheService.downloadAudio(item2.uri, false, true);
						else {
							Intent cacheIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", item2.uri);
							cacheIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Audio", "Play", "Audio40809");
					}
				}
				break;
			}
			case 12: { // Download
				if (currentPlaylist != null) {
					AudioItem item2 = currentPlaylist.getItem(itemId);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (audioCacheService != null)
							audioCacheService.downloadAudio(item2.uri, false, false);
						else {
							Intent cacheIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", item2.uri);
							cacheIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			case 13: { // Cancel Download
				if (currentPlaylist != null && audioCacheService != null) {
					AudioItem item2 = currentPlaylist.getItem(itemId);
					if (item2 != null)
						audioCacheService.cancelDownload(item2.uri);
				}
				break;
			}
			case 14: {
				playTrackAt(itemId);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio40809");
				break;
			}
			case 15: {
				playTrackAt(itemId);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio40809");
				break;
			}
			case 16: { // Pause
				// Acts only on the row that is the service's current track on this playlist; other
				// rows are ignored.
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;
			}
			case 17: { // Stop
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
				break;
			}
			case 18: { // Restart
				// For the track now playing on this playlist, the service seeks to 0 and the
				// cached progress resets; for any other row only the cached progress resets, which
				// needs the cache service. The list is redrawn in either case.
				if (audioService != null && currentPlaylist != null) {
					boolean ok = true;

					boolean needsRefresh = false;

					if (audioService != null && currentPlaylist != null)
						ok = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId);
					
					if (ok) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(currentPlaylist.getUri(itemId), 0);
						needsRefresh = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(currentPlaylist.getUri(itemId), 0);
							needsRefresh = true;
						}
					}

					if (needsRefresh) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: { // Delete cached
				if (currentPlaylist != null) {
					AudioItem item2 = currentPlaylist.getItem(itemId);
					if (item2 != null) {
						// Deletes the cached file through the bound service, or with a DELETE
						// intent when it is not bound.
						if (audioCacheService != null)
							audioCacheService.deleteItem(item2.uri);
						else {
							Intent cacheIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", item2.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			default:
				handled = false;
				break;
			}
		} else {
			handled = false;
		}
		
		return handled || super.onContextItemSelected(item);
	}

	@Override
	public void onTrackClick(int itemId) {
		if (itemId >= 0) {
			playTrackAt(itemId);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio40809");
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int pos) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(pos)) {
			final int myGroupId = pos;
			AudioItem item = currentPlaylist.getItem(pos);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, myGroupId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Only turn on the ringtone item on devices with a phone radio
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, myGroupId, 0, R.string.audio_context_menu_ringtone);
			
			if (notificationAllowed)
				menu.add(2, myGroupId, 0, R.string.audio_context_menu_notification_sound);
			
			if (alarmAllowed)
				menu.add(3, myGroupId, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4, myGroupId, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Builds title then, in parentheses, album, artist and year in that order, joined by ", ",
	 * skipping empty ones. Example: title "Song", album "A", artist "B", empty year gives "Song
	 * (A, B)". The uri is appended after a space when shouldShareUri is true; a title-less item
	 * uses its uri alone, and everything is wrapped in listening_to.
	 */
	private String formatNowPlaying(AudioItem item) {
		String npText = "";
		
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				npText = item.title;
				if (hasAlbum || hasArtist || hasYear) {
					npText += " (";
					if (hasAlbum) {
						npText += album;
						if (hasArtist) {
							npText += ", ";
							npText += artist;
						}
						if (hasYear) {
							npText += ", ";
							npText += year;
						}
					} else if (hasArtist) {
						npText += artist;
						if (hasYear) {
							npText += ", ";
							npText += year;
						}
					} else if (hasYear) {
						npText += year;
					}
					npText += ")";
				}
				
				if (item.shouldShareUri()) {
					if (npText.length() > 0)
						npText += " ";
					npText += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0)
					npText = item.uri;
			}
		}
		
		return getString(R.string.listening_to, npText);
	}

	/**
	 * Clears the pending fetch at once, then builds the dialog strings on the main thread through
	 * the handler, since fetch callbacks may arrive from elsewhere. It removes the spinner and
	 * opens dialog 2.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata md) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		final AudioItem item2 = item;
		final StreamMetadata md2 = md;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Back to normal dialog
					removeDialog(3);

					if (md2 != null && md2 != StreamMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						// With a song title the dialog title is the track title, a blank line,
						// then the song title.
						if (md2.getSongTitle().length() > 0)
							trackInfoTitle = item2.title + newLine + newLine + md2.getSongTitle();
						else
							trackInfoTitle = item2.title;
						trackInfoShoutcast = "";
						// A non-zero status reads as online. Listener counts, peak, maximum and
						// bitrate follow on separate lines, each formatted by its string resource.
						trackInfoShoutcast += md2.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast += newLine;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, md2.currentListeners, md2.uniqueListeners);
						trackInfoShoutcast += newLine;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, md2.peakListeners);
						trackInfoShoutcast += newLine;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, md2.maxListeners);
						trackInfoShoutcast += newLine;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, md2.bitrate);
					} else {
						trackInfoTitle = item2.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item2.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					if (isNewBadHtml(item2.uri))
						Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
					else
						Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * True for a non-null URL that differs from the last one whose metadata fetch failed.
	 */
	private boolean isNewBadHtml(String text) {
		return text != null && !text.equals(lastBadHtml);
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist playlist) {
		// At the call sites currentPlaylist already refers to the new list, so isEqualTo compares
		// the service's copy with the arriving one.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(currentPlaylist)) {
					// A service holding an unrelated playlist is left untouched and does not
					// receive the new list.
					if (!servicePlaylist.isSamePlaylist(playlist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept when it still points at the service's current
					// item. Otherwise the current item is searched in the new list, first as an
					// item and then by uri, and an index that is not valid in the new list is
					// ignored.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = playlist.indexOf(current);
							if (index == -1)
								index = playlist.indexOfUri(current.uri);
						} else {
							index = -1;
						}
					}

					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				// Copies the service's playback state so the rows show play or pause correctly.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
		}
	}

	private boolean bindRequested;

	/**
	 * Updates the controls from service broadcasts, ignoring every broadcast while the service is
	 * on another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlaybackActive())
				return;
			
			if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
				intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
				// valueOf throws for a state string that matches no PlaybackState constant.
				AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(stateString);
				
				switch (serviceState) {
				case Stopped:
					// A stop resets the bar, time and buttons, ends the blink with the time
					// visible, and blanks the title unless it already shows no_track.
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);

					if (blinkRunner != null && currentTimeView != null) {
						blinkRunner.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// updateSeekBar refreshes the whole bar and schedules the once-a-second
					// updater.
					updateSeekBar();
					updatePlayPauseButtons(true);

					if (blinkRunner != null && currentTimeView != null) {
						blinkRunner.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkRunner != null) {
						blinkRunner.start();
					}
					break;
				case Preparing:
					// While preparing, the title comes from the service and the pause button
					// shows, with the position reset to 0.
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinkRunner != null && currentTimeView != null) {
						blinkRunner.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}
				
				// Row states depend on the playback state, so the list is redrawn after every
				// state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. Non-empty text is blanked while the service is
				// stopped and the title shows something other than no_track, so a stopped player
				// does not show a stale title.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				
				setTrackTitle(text);
			} else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if (!"com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)
					&& "com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) {
				// An error message replaces the title line.
				String text = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}

	/**
	 * Registered in onStart; both ringtone actions are received without any change on screen.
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
	 * Installs lists arriving from the playlist manager. Both arrival actions keep the persisted
	 * modes, sync the service, rebuild the list and update the indicators; a failed load falls
	 * back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before currentPlaylist is replaced, so the service only gets the new
				// list when it had none or was on this same playlist.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
					updateService = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio40809_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back at once through savePlaylist.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 0;
					}
					updateSeekBar();
					// Restores the paused blink when the service is paused on this playlist.
					if (audioService != null && isPlaybackActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkRunner != null)
							blinkRunner.start();
					}
				}
			} else if ("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
			} else if ("com.telvoto.malayalamradionews.Audio40809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
					updateService = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio40809_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 0;
					}
				}
				// The spinner shown by startPlaylistExpand ends here on success; an ERROR with
				// ERROR_EXPANDING ends it on failure.
				hideRefreshSpinner();
			} else if (!"com.telvoto.malayalamradionews.Audio40809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.telvoto.malayalamradionews.Audio40809.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	 * One Toast is reused so quick toggles replace the message instead of queueing several toasts.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = android.widget.Toast
						.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int status_color) {
		// The 0xffffffff sentinel means no toolbar color; otherwise the music controls take it as
		// their background.
		if (defaultColor != 0xffffffff) {
			toolbarColor = defaultColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColors(status_color);
	}

	private static AndromoActivity.ParentChecker shareHelper = new AndromoActivity.ParentChecker();

	private int lastRotation = -1;

    /**
     * Sets the local current index, then takes the item through the adapter, so nothing plays
     * before the adapter exists. The service gets the playlist and a play intent with the
     * position; if the connection is not bound, the same intent is used to bind.
     */
    private void playTrackAt(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", position);
				startService(intent);
				// Nulling the title view makes the next updateSeekBar rewrite the title from the
				// service.
				trackTitleView = null;
				if (!serviceBound) { // Might not yet be bound here
					bindRequested = true;
					bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Refresh the entire seek bar
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * The 0xffffffff sentinel takes the accent from the toolbar theme's primary text color, if
	 * that theme attribute resolves; any other value is used directly. The dimmed color is the
	 * theme's secondary text color derived from the accent, otherwise the accent itself. Shuffle
	 * and repeat start dimmed until their indicators are updated.
	 */
	private void applyThemeColors(int defaultColor) {
		if (defaultColor == 0xffffffff) {
			int resId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				accentColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, resId));
			}
		} else
			accentColor = defaultColor;
		
		dimmedColor = accentColor;

		int resId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
		if (resId != 0)
			dimmedColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, resId), accentColor);
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}
	
	private int accentColor = 0xdfffffff;

	private int dimmedColor = 0xdfffffff;

	/**
	 * The context-menu sound entries and their actions need these flags; as initialized only
	 * sharing is enabled.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;

	private boolean shareVisible = true;
	
	private boolean needRefreshAction;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * setAsSound only receives the three RingtoneManager constants mapped in
	 * checkPermissionThenSet and onRequestPermissionsResult; any other value throws.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Playing is only shown while the service is on this playlist, and exactly one of play and
	 * pause is visible at a time.
	 */
	private void updatePlayPauseButtons(boolean playingExpected) {
		boolean playing = playingExpected && isPlaybackActive();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private SeekBar seekBar;

	private boolean cacheBound;

	/**
	 * Reschedules itself every 1000 ms while the service plays and stops once it no longer does. A
	 * -1 position shows 0:00, and the seek bar clamps the -1 progress to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
						
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private CacheServiceHolder audioCacheServiceRef;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track of this playlist that "Download and play" has cached plays as a clicked one.
			if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && currentPlaylist != null) {
				// indexOfUri yields -1 for a uri outside this playlist, which the check below
				// skips.
				int index = currentPlaylist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
				if (index >= 0) {
					playTrackAt(index);
				}
			}
		}
	}
}
