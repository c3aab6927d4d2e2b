/*
 * Runs a playlist audio screen. onStart binds a playback service and a cache service and registers
 * receivers for player, ringtone, playlist-manager and cache broadcasts; onStop unbinds and
 * unregisters all of them again. The playlist is built straight from resource arrays, or, when
 * those arrays describe an expandable list, it comes from a playlist-manager service that loads a
 * saved JSON copy or expands a fresh one and reports back by broadcast. Buttons, menus and
 * per-track context menus become intents or calls on the two services, and the receivers push
 * service state back into the seek bar, play/pause buttons, title text and list adapter. Shuffle
 * and repeat modes live in a shared preferences file and are copied onto both the local playlist
 * and the service's playlist, while track details are fetched behind progress dialog 3 and shown
 * in dialog 2, with their fields kept across recreation.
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
 * Handles clicks on the transport buttons itself, and is passed to PlaylistAdapter as both the
 * track-click and the track-context-menu listener in refreshPlaylistView, so row taps and long
 * presses come back to onTrackClick and onCreateTrackContextMenu.
 */
public class Audio40817 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    private static boolean isFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private String statusText;
    /**
     * -1 means no station index chosen yet; onCreate fills it from
     * StationNames.getDefaultStationId, and the share paths use it to name the station when there
     * is no track text to share.
     */
    int appTitleIndex = -1;
    /**
     * Cancelled and cleared in onStop so no background cache check outlives the visible activity.
     */
    private CacheStateTask cacheTask;
    /**
     * Set while the framework retains a non-configuration instance and cleared again by the next
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Permission request in progress: 1 ringtone, 2 notification sound, 3 alarm sound, matching
     * the context-menu group ids; -1 means none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index the pending permission request applies to, taken from the context-menu item id;
     * -1 means none is pending.
     */
    private int pendingRequestAction = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when a refresh spinner is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner once the item is found. Saved in the instance state
     * so the spinner reappears after recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that the playlist-manager service has to
     * load or expand, rather than one built directly in onCreate.
     */
    private boolean playlistExpandable;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private MenuItem refreshMenuItem;
    private PlayerType playerType;
    /**
     * True only when onCreate ran without saved state. Whichever of onServiceConnected and
     * refreshPlaylistView first finds both the service and the playlist decides whether to start
     * track 0, then clears the flag so it happens at most once.
     */
    private boolean pendingPlaylistRestore;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Toast toast;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for active controls; applyThemeColors may overwrite it from the toolbar theme, and
     * onToolbarSwatchReady may pass a new value.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from the accent colour when the toolbar theme is available.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called, so onStart does not bind a second time while the first bind is still
     * pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Display rotation read in onCreate; it stays -1 if the window manager returns no display.
     */
    private int lastRotation;
    /**
     * Feature switches for the track context menu, fixed in the constructor: ringtone,
     * notification and alarm entries are off, share is on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareAsAction;
    /**
     * Flipped on every blinker run to alternate the current-time text between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity, so runnables posted from metadata-task callbacks run on the
     * thread that built the activity, where dialogs can be shown.
     */
    private final Handler mainHandler = new Handler();
    private CacheServiceHolder cacheController;
    /**
     * True while the track-info dialog is open; cleared by its OK button or cancel, and saved so
     * the dialog's fields can be restored after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog; captured in onSaveInstanceState and replayed by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is saved under GettingTrackInfo; when it is present
     * on recreation, onCreate loads the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream that returned no metadata. It is volatile because the fetch
     * callback writes it, and dialog 3 reads it to skip fetching again for the same stream.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * Default state before onCreate: stream player type, no rotation known, no toast yet, services
     * unbound, and only the share entry enabled in the context menu.
     */
    public Audio40817() {
        playerType = PlayerType.STREAM;
        lastRotation = -1;
        toast = null;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareAsAction = true;
        blinkVisible = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities, read from a string-array resource for the base
        // activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio40817_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Rebinds the services and re-registers the receivers that onStop released, so the screen only
     * listens while it is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player mode is re-read from preferences on every start, so a change made elsewhere
        // applies when the user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding happens only if no bind is done or pending; the cache service is bound inside
        // the same guard, so it is bound exactly when playback is.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running yet.
            Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        // Each receiver is created and registered only if onStop has cleared it, which keeps a
        // single registration per receiver.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
            // A filter category only rejects intents that carry categories the filter lacks, so
            // broadcasts sent with no category still match.
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.telvoto.malayalamradionews.Audio40817.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40817.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40817.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (cacheReceiver == null) {
            filter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        // The service is usually not connected yet at this point, so this call disables the seek
        // bar; onServiceConnected calls it again once the service is available.
        bindSeekBar();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores everything onCreate needs to rebuild the track-info dialog, the status line and
        // the playlist-refresh flags after recreation.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // The key "LastBad7Html" is read back under the same name in onCreate.
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is open; otherwise the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        // Saves, cancels, unbinds and unregisters, mirroring onStart so that the next onStart
        // rebinds and re-registers from a clean state.
        super.onStop();
        // An expandable playlist is written back to its JSON file unless the manager is already
        // saving one.
        if (playlistExpandable && !Audio40817_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // serviceBinding is reset as well, or the guard in onStart would skip the next bind.
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        // Dropping these view references makes setTrackTitle and bindSeekBar look the views up
        // again, and makes bindSeekBar refresh the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg3, IBinder arg4) {
            // Pulls the service object out of the binder and keeps it in audioService for every
            // later command.
            audioService = (AudioService) ((ServiceBinder) arg4).serviceReference.get();
            serviceBound = true;
            bindSeekBar();
            // A service that is already paused makes the current-time text blink straight away.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases: if the service has no tracks, it gets this playlist without autoplay;
            // if it already holds the same playlist, this activity adopts the service's instance
            // so the adapter shows live state; if it holds a different playlist, it is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if ((playingPlaylist == null) || (playingPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playingPlaylist)) {
                    playlist = playingPlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }
                // On a fresh launch, track 0 starts when the service is stopped, or when it is
                // paused on another playlist. For example, paused on another playlist starts track
                // 0 here, while paused on this same playlist starts nothing.
                if (pendingPlaylistRestore) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && !samePlaylist)) {
                        playTrack(0);
                    }
                    pendingPlaylistRestore = false;
                }
            }
            // The indicators come from stored preferences, not from the service, so they match
            // what the menus show.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg2) {
            // Only the bound flag is cleared; audioService still references the old service
            // object.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg3, IBinder arg4) {
            cacheService = ((AudioCacheService) ((ServiceBinder) arg4).serviceReference.get());
            cacheBound = true;
            // As soon as the cache service is bound, it is asked to load this screen's cache file.
            cacheService.requestCache("Audio40817_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg2) {
            cacheBound = false;
            // The cache controller is dropped together with the binding.
            cacheController = null;
        }
    };

    @Override
    protected void onRestart() {
        // On return to a stopped screen, an expandable playlist is refreshed according to what the
        // manager last did: re-expand if it had expanded, otherwise reload the saved file if it is
        // no older than 86400000 ms, which is 24 hours.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio40817_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores saved state, then either builds the playlist
        // at once or hands the work to the playlist-manager service.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio40817_activity_title);
        // The ViewStub is swapped for the music_controls layout; with NO_ID as the inflated id,
        // the inflated root keeps the id declared in its layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedMusicControls = musicControls.inflate();
            if (inflatedMusicControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need a listener.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler and layout manager must exist before loadPlaylist or refreshPlaylistView,
        // because both later scroll this list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The default station index is taken only once, while the field still holds -1.
        if (appTitleIndex == -1) {
            appTitleIndex = StationNames.getDefaultStationId(this);
        }

        // True when a metadata fetch was in progress at save time; it feeds the max-age choice
        // below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown again at once instead of waiting for the next
            // service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh launch asks for track 0 to start automatically; a recreated activity leaves
        // playback as it was.
        pendingPlaylistRestore = (savedInstanceState == null);

        // If the manager is not already loading, this call decides how the playlist is obtained;
        // otherwise a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast will deliver it.
        if (!Audio40817_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio40817_track_types, R.array.Audio40817_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 while track info is shown or being fetched, and 86400000 ms (24
                // hours) otherwise.
                long maxAgeMillis = ((showingTrackInfo) || (gettingTrackInfo)) ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed list is built directly from the four resource arrays under a constant
                // id, using the stored shuffle and repeat modes, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio40817/playlist_350193_377069_40817";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio40817_track_files,
                        R.array.Audio40817_track_titles, R.array.Audio40817_track_descriptions,
                        R.array.Audio40817_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch during a load, the expandable flags are recomputed; after
            // recreation, the restored values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio40817_track_types, R.array.Audio40817_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress gets its spinner back; it may be deferred until the
            // menu exists.
            if (Audio40817_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the accent colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before the menu existed starts now that the refresh item can be
        // found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleItemId;
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;
                // Any unlisted repeat mode falls back to checking the "off" entry.
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the item goes to super unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            // The scroll position is saved before asking the manager to expand, and the
            // PLAYLIST_EXPANDED broadcast swaps in the result.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio40817");
                Analytics.trackDetailEvent("Audio", "Refresh", null);
                break;
            case R.id.goto_current_track:
                // This entry always shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Share text is chosen in order: the service's now-playing text wrapped in "listening
            // to", plus the item uri when it should be shared; else a description of the local
            // current track; else the station name.
            case R.id.share:
                String shareText = "";
                AudioItem audioItem = null;
                if ((audioService != null) && (audioService.hasTrack())) {
                    shareText = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string counts as empty, so it is
                    // never shared.
                    if ((shareText != null) && (shareText.length() > 0) && (!shareText.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, shareText);
                    } else {
                        shareText = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.shouldShareUri())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    audioItem = playlist.getCurrentItem();
                    shareText = describeTrack(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getStationName(this, appTitleIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch and stops the blink timer so that no callback touches this
        // activity after it is destroyed.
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

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the list position, playback state and current track index are
        // stored even if the process is later killed.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Playing always hands this playlist to the service first, then asks it to
                    // play the current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    Analytics.trackEvent("Audio", "Play", "Audio40817");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                Intent prevIntent;
                if (isPlayingThisPlaylist()) {
                    prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                Intent nextIntent;
                if (isPlayingThisPlaylist()) {
                    nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unknown mode stays as
                // it is.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Audio", "Play", "Audio40817");
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item;
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a voice-capable device, as tested by
            // hasVoiceCapability.
            if ((ringtoneEnabled) && (hasVoiceCapability())) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestAction != -1)) {
                    requestWritePermission(pendingRequestCode, pendingRequestAction);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRequestAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRequestAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRequestAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestAction = -1;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the "track has no title" text.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(trackInfoTitle);
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each field's heading, divider and text are shown together when the value is
                // non-empty and hidden together otherwise; album, year, trackInfoShoutcast and
                // description below follow the same rule.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the dialog content has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Metadata source depends on the item: live streams query the stream, assets read an
            // asset file descriptor, and anything else is read as a file path.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri matches the last failed one skips the network and shows
                    // empty metadata straight away.
                    if (isNewBadTrackInfo(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public final void onResult(StreamMetadata metadata) {
                                // A null or empty result records this uri, so reopening info for
                                // the same stream does not fetch it again.
                                if (metadata == null || metadata == StreamMetadata.empty()) {
                                    lastBadTrackInfoHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                        @Override
                        public final void onResult(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetMetadataTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path: the playlist folder joined to the uri when the folder is
                            // non-empty. For example, folder "audio" and uri "a.mp3" give
                            // "audio/a.mp3"; with no folder the uri is used as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio40817.this.removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoArtist = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Audio40817.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item, the progress dialog is removed, an error dialog is shown
                // and the failure is logged to analytics.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio40817.this.removeDialog(3);
                            Audio40817.this.showConfirmDialog(getString(R.string.error_could_not_get_selected_item), new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                }
                            }, null);
                        }
                    });
                }
                Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder bld = new android.support.v7.app.AlertDialog.Builder(Audio40817.this);
                dialog = bld.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Closing by OK or by cancel clears showingTrackInfo, so
                                        // the dialog is not restored after recreation.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so a late
                // result has no task or pending item to continue with.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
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
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm work the same way: when system settings can be
            // written, go straight to the storage-permission step; otherwise ask for
            // write-settings access first.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Shares a description of the chosen track, or the station name if the description is
            // empty; a missing item or playlist shows an error toast.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        String s = null;
                        if (audioItem != null) {
                            s = describeTrack(audioItem);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, StationNames.getStationName(this, appTitleIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Storing the item and showing dialog 3 makes onPrepareDialog start the fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play: goes through the bound cache service when available, otherwise
            // starts the cache service with a DOWNLOAD intent and AUTOPLAY true. Live streams and
            // items that cannot be downloaded are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.downloadAudio(audioItem.uri, false, true);
                        } else {
                            Intent playIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            playIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                            playIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
                            startService(playIntent);
                        }
                        Analytics.trackEvent("Audio", "Play", "Audio40817");
                    }
                }
                break;
            // Same as group 11 but with autoplay off, so the track is only cached.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.downloadAudio(audioItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; nothing is sent without it.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(index);
                Analytics.trackEvent("Audio", "Play", "Audio40817");
                break;
            case 15:
                playTrack(index);
                Analytics.trackEvent("Audio", "Play", "Audio40817");
                break;
            // Pause and stop (group 17) act only when the service is playing this playlist and the
            // chosen row is its current track.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsPlaying && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsPlaying && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Rewind: the current track seeks to 0 and its stored progress is reset; any other
            // track only has its stored progress reset. The list is redrawn when something
            // changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed;
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsPlaying && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Named file that holds the shuffle and repeat modes; it is separate from getPreferences,
     * which stores the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", 0);
    }

    /**
     * Records the first fully visible row, using 0 when no row is fully visible, plus the
     * playlist's playback state and current index. commit writes synchronously before the pause
     * continues.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored name is converted with valueOf and defaults to OFF; an unknown stored name makes
     * valueOf throw IllegalArgumentException. The playlist, then service, then OFF fallback
     * applies only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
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

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Without the refresh item, the request is remembered so onCreateOptionsMenu can start the
     * spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a menu built later does not start a spinner that was
     * already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The adapter is created once and afterwards only has its playlist swapped; the saved list
     * position is restored each time.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio40817);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Mirrors the fresh-launch check in onServiceConnected, so track 0 starts whether the
            // service or the playlist arrives second.
            if ((pendingPlaylistRestore) && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && !samePlaylist)) {
                    playTrack(0);
                }
                pendingPlaylistRestore = false;
            }
        }
    }

    // Makes the service adopt the reloaded playlist, carrying over the current track and playback state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service playlist equal to the current one goes straight to copying the
                // playback state. Otherwise it must be the same playlist as the new one, or the
                // service keeps what it has.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the service's
                    // current item; otherwise the item is searched in the new playlist, first as
                    // an item, then by uri. For example, if the current track moved from row 2 to
                    // row 5 after a reload, index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is not found (-1) leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE only changes the tint to the
     * accent colour and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local playlist is updated and reshuffled first; the service's playlist is reshuffled
     * only if its order differs from the local one, so a copy that already matches is not shuffled
     * twice. The mode is then stored and confirmed.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next call replaces this filter, so ALL_TRACKS ends up with the accent
                    // tint.
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter, then the local playlist, the indicator and the
     * stored preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The same click listener receives both OK and Cancel; callers tell them apart by the button
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder bld = new android.support.v7.app.AlertDialog.Builder(this);
        bld.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * The task fields are cleared at once, and all dialog work is posted to mainHandler because
     * this is called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metaData) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String CRLF = System.getProperty("line.separator");
                    if ((metaData != null) && (metaData != StreamMetadata.empty())) {
                        // A non-empty song title is added below the item title after two line
                        // separators, for example "Station", blank line, "Song".
                        if (metaData.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + CRLF + CRLF + metaData.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // trackInfoShoutcast becomes five lines: online or offline (from a
                        // non-zero status), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        StringBuilder audioText = new StringBuilder(metaData.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        audioText.append(CRLF);
                        audioText.append(getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners));
                        audioText.append(CRLF);
                        audioText.append(getString(R.string.metadata_peak_listeners, metaData.peakListeners));
                        audioText.append(CRLF);
                        audioText.append(getString(R.string.metadata_max_listeners, metaData.maxListeners));
                        audioText.append(CRLF);
                        audioText.append(getString(R.string.metadata_bitrate, metaData.bitrate));
                        trackInfoShoutcast = audioText.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether this uri is now recorded as the last
                    // failed one.
                    if (isNewBadTrackInfo(item.uri)) {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for any non-null uri other than the last failed one. For example, with "x" recorded,
     * "x" gives false and "y" gives true; null always gives false.
     */
    private boolean isNewBadTrackInfo(String html) {
        return (html != null) && (!html.equals(lastBadTrackInfoHtml));
    }

    /**
     * Needs a bound cache service and a non-empty uri, then checks that the cache's file path
     * exists on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone also needs a voice-capable device. Then
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneForItem(int itemIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasVoiceCapability() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio40817.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio40817.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio40817.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * False when either the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisPlaylist = false;
        if (audioService != null && playlist != null) {
            isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isThisPlaylist;
    }

    /**
     * Looks up the seek bar again on every call, because onStop clears it. It is enabled only
     * while the service plays this playlist, gets the track duration as its range, and starts the
     * one-second updater while playing.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean otherPlaylist = !isPlayingThisPlaylist();
            if ((audioService != null) && (!otherPlaylist)) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when the view reference was
                    // cleared, by onStop or playTrack.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position or duration of -1 shows 0:00.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // otherwise just the time label follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service is playing this
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        int visibility;
        if ((isPlaying) && (isPlayingThisPlaylist())) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Clears progress and time for a stopped track; the total time is left as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Needs the time view as well, so the text can be made visible again after the last blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the local cursor, then looks up the item through the adapter. Only with an item and a
     * service is the playlist handed over and a play intent for that index sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the view reference makes bindSeekBar refresh the title from the service.
            trackTitleView = null;
            // When the service is not bound, the play intent is also used to bind; once it is
            // bound, onServiceConnected sets up the seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText so onSaveInstanceState can restore it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds "title (album, artist, year)" with only the non-empty parts, then adds the uri if the
     * item should share it, and wraps the result in listening_to. For example, title "Song" and
     * artist "Band" give "Song (Band)". With no title, the uri alone is used.
     */
    private String describeTrack(AudioItem audioItem) {
        String statusText = "";
        if (audioItem != null) {
            statusText = audioItem.title;
            if ((statusText != null) && (statusText.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    statusText = statusText + " (";
                    if (hasAlbum) {
                        statusText = statusText + album;
                        if (hasArtist) {
                            statusText = statusText + ", " + artist;
                        }
                        if (hasYear) {
                            statusText = statusText + ", " + year;
                        }
                    } else if (hasArtist) {
                        statusText = statusText + artist;
                        if (hasYear) {
                            statusText = statusText + ", " + year;
                        }
                    } else if (hasYear) {
                        statusText = statusText + year;
                    }
                    statusText = statusText + ")";
                }
                if (audioItem.shouldShareUri()) {
                    if (statusText.length() > 0) {
                        statusText = statusText + " ";
                    }
                    statusText = statusText + audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                statusText = (url != null) && (url.length() > 0) ? audioItem.uri : "";
            }
        }
        return getString(R.string.listening_to, statusText);
    }

    /**
     * The manager receives a bare playlist carrying the id, source and modes through its static
     * setter, plus the resource ids and file name in the intent. SAVE_AFTER_EXPANDING makes it
     * store the result, and the spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.telvoto.malayalamradionews.Audio40817.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio40817_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio40817/playlist_350193_377069_40817";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio40817_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", R.array.Audio40817_track_files);
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio40817_track_titles);
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio40817_track_descriptions);
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio40817_track_types);
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio40817_playlist.json");
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The playlist reaches the manager through its static setter, not through the intent; only the
     * file name travels as an extra.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.telvoto.malayalamradionews.Audio40817.PlaylistManager.action.SAVE", null, this,
                Audio40817_PlaylistManager.class);
        saveIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio40817_playlist.json");
        Audio40817_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, for which the
     * receiver falls back to expanding.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.telvoto.malayalamradionews.Audio40817.PlaylistManager.action.LOAD", null, this,
                Audio40817_PlaylistManager.class);
        loadIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio40817_playlist.json");
        loadIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Remembers the action, then asks the user. OK opens the system write-settings screen for this
     * package with request 50, which onActivityResult handles; the other button or a cancel drops
     * the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int action) {

        pendingRequestCode = requestCode;
        pendingRequestAction = action;

        DialogInterface.OnClickListener OnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {

                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permIntent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                        startActivityForResult(permIntent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestAction = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestAction = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, OnClickListener, onCancelListener);
    }

    /**
     * Without storage access, either explains first (OK then requests it with the pending code) or
     * requests directly; onRequestPermissionsResult completes the action. With access already
     * granted, the sound is set at once and the pending fields are cleared.
     */
    private void requestWritePermission(final int requestCode, final int action) {

        pendingRequestCode = requestCode;
        pendingRequestAction = action;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener OnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio40817.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestAction = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestAction = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, OnClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(pendingRequestAction, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(pendingRequestAction, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(pendingRequestAction, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestAction = -1;
        }
    }

    /**
     * BlinkTimer calls this repeatedly; each run flips the time text between visible and
     * invisible.
     */
    private Runnable blinker = new Runnable() {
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
    };

    private BlinkTimer blinkTimer = new BlinkTimer(blinker);

    /**
     * Updates the bar from the service's position and reposts itself every 1000 ms while the
     * service is playing; it stops once playback stops or the service is gone.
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
                        seekBar.postDelayed(Audio40817.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * -1 derives the accent colour from the toolbar theme's primary text colour; the inactive tint
     * comes from that theme's secondary text colour. Both are then applied to the control views,
     * with the inactive tint on shuffle and repeat.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarThemedContext = ThemeUtils.themedContext(this, toolbarTheme);
                this.accentColor = ThemeUtils.primaryTextColor(toolbarThemedContext);
            }
        } else {
            this.accentColor = accentColor;
        }
        this.inactiveColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarThemedContext = ThemeUtils.themedContext(this, toolbarTheme);
            this.inactiveColor = ThemeUtils.secondaryTextColor(toolbarThemedContext, this.accentColor);
        }

        ImageView imageView = null;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = null;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * A device without a TelephonyManager counts as voice-capable; otherwise PHONE_TYPE_NONE means
     * it is not.
     */
    private boolean hasVoiceCapability() {
        boolean hasVoiceCap = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasVoiceCap = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasVoiceCap;
    }

    /**
     * Before Android M there is no runtime write-settings permission, so the answer is always
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of the set-ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playback broadcasts to the controls, ignoring every broadcast unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                // Each state sets the buttons and the blinking; Preparing and Stopped also reset
                // the time, and the list is redrawn afterwards so rows show the new state.
                if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                    intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop, the title is cleared unless it already shows the no_track
                            // text.
                            if ((Audio40817.this.statusText != null)
                                    && (!Audio40817.this.statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            bindSeekBar();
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
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int currentPos = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while the service is stopped, new text is
                    // blanked if the title currently shows something other than no_track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((Audio40817.this.statusText != null)
                                && (!Audio40817.this.statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)) {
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
     * Applies playlist-manager results: swaps in a loaded or expanded playlist, expands after a
     * failed load, and stops the spinner when an expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.Audio40817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps following this activity's playlist only if it was already playing it.
                boolean keepServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle come from preferences, so the user's choices override
                // whatever the loaded file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio40817_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is written back, and the seek bar and blinking
                    // are re-evaluated against the new playlist instance.
                    savePlaylist();
                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    bindSeekBar();
                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.telvoto.malayalamradionews.Audio40817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, for example one older than the max age, so a fresh
                // expansion is started.
                expandPlaylist();
            } else if ("com.telvoto.malayalamradionews.Audio40817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED without saving, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean keepServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio40817_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.telvoto.malayalamradionews.Audio40817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.telvoto.malayalamradionews.Audio40817.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING has a visible effect: it ends the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A track of this playlist that "Download and play" has cached plays as a clicked one.
            if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null) {
                // A uri that is not in this playlist gives a negative index and is ignored.
                int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                if (index >= 0) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Recomputes each track's cache flags and state off the main thread using owner's playlist and
     * services, and returns whether any entry changed so onPostExecute knows to redraw.
     */
    final class CacheStateTask extends AsyncTask {
        Audio40817 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                boolean cachingEnabled = CacheSettings.isCacheAvailable();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean servicePlaylistIsActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current track, so no row counts as playing.
                    AudioItem currentlyPlayingItem = (servicePlaylistIsActive ? owner.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int numTracks = owner.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each track, so cancelling the task from
                    // onStop stops the walk between items.
                    for (int i = 0; (i < numTracks) && (!isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentlyPlayingItem = item.isSameAs(currentlyPlayingItem);
                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // Drop the cached flag when caching is off or the cached file is gone.
                                if (cacheItem.persistent && !(cachingEnabled && owner.isCachedFileAvailable(uri))) {
                                    owner.cacheService.setPersistent(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries are downloaded again
                                // without autoplay, skipping live streams and items that cannot be
                                // downloaded.
                                if ((resumeQueued) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) && ((!servicePlaylistIsActive) ||
                                        (!isCurrentlyPlayingItem))) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (servicePlaylistIsActive && isCurrentlyPlayingItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the persistent flag is checked.
                    int numTracks = owner.playlist.size();
                    changed = false;
                    for (int i = 0; (i < numTracks) && (!isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.containsItem(uri) && owner.cacheService.getItem(uri).persistent
                                    && !(cachingEnabled && owner.isCachedFileAvailable(uri))) {
                                owner.cacheService.setPersistent(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if ((!isCancelled()) && (changed) && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
