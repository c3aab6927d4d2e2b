/*
 * Shows a radio track list with playback controls, and plays audio through a bound AudioService
 * while a bound AudioCacheService handles downloads. The playlist is either built in place from
 * resource arrays or, when those need expanding, obtained from the Radio71964_PlaylistManager
 * service, which this activity asks by intent to load, expand or save; its broadcasts report back,
 * and the static getCurrentPlaylist and setCurrentPlaylist pass the Playlist object across. The
 * playlist field is shared with the audio service: on bind, on load and on each play, the activity
 * either adopts the service's matching playlist or hands the service its own. onStart binds both
 * services and registers four receivers, for audio, ringtone, playlist-manager and cache
 * broadcasts, and onStop saves when needed, unbinds and unregisters them, so service updates reach
 * the UI only while the activity is started. Track info dialog, status text and refresh spinner
 * state survive recreation through the saved instance state.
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

/*
 * Radio station list with playback controls that drive the audio service.
 */
public class Radio71964 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    // Context menu groups
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    /**
     * Each group id selects an action in onContextItemSelected, while the menu item id carries the
     * track index, so one handler serves every row; onCreateTrackContextMenu adds items in the
     * track info, ringtone, notification, alarm and share groups.
     */
    private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_WITH_CACHING = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_UNCACHE = 13;
    private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;
    // Request codes
    private static final int REQUEST_CODE_STORAGE_PERMISSIONS_RINGTONE = 1;
    /**
     * The storage request codes double as the sound type kept in pendingSoundType, so
     * requestSoundPermission passes the type straight to requestPermissions and
     * onRequestPermissionsResult maps the code back to a RingtoneManager type; changing one value
     * changes both meanings.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSIONS_NOTIFICATION = 2;
    private static final int REQUEST_CODE_STORAGE_PERMISSIONS_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * resumes the pending storage step.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSIONS = 50;
    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs built in onCreateDialog and refilled in onPrepareDialog each
     * time they are shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Filled from the binder in playerConnection and cleared only in onDestroy; it stays null
     * until the first bind completes, which is why each playback path checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * -1 means not looked up yet; onCreate fills it from StationNames, and both share paths fall
     * back to that station's name when they have no track text.
     */
    int defaultStationId = -1;
    /**
     * The running metadata task behind the progress dialog, kept so cancelling that dialog or
     * destroying the activity can cancel it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the track resources must be expanded by the playlist manager service; it selects
     * service loading over building the playlist in onCreate, and gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean firstStart;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with the
     * instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was requested while refreshItem was still null, so
     * onCreateOptionsMenu can show the spinner as soon as it finds the item.
     */
    private boolean progressWhenReady;
    /**
     * These track info texts are filled by showTrackInfo, saved in onSaveInstanceState and read
     * back in onCreate, so onPrepareDialog can rebuild the dialog after recreation; a null or
     * empty field hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, captured on save and applied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched; non-null while the progress dialog is meant to show,
     * and onPrepareDialog starts the fetch from it.
     */
    AudioItem gettingTrackInfo;
    /**
     * Uri of the last live stream whose metadata fetch returned nothing, so isNewTrackHtml can
     * skip fetching it again; volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it, and onCreate
     * uses it to pick the zero age limit when loading.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Cancelled and cleared in onStop, so no sync runs on past the started state.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private CacheServiceHolder cacheServiceHolder;
    /**
     * -1 means nothing pending. The pair carries the chosen sound type and track through the
     * rationale dialog, the settings screen and the permission result, and each end path resets
     * both.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one instead
     * of queueing another toast.
     */
    private Toast toast = null;
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound is set once onServiceConnected runs; serviceBinding marks a bind already
     * requested, so onStart does not bind twice. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // Flags for the optional context menu items
    private boolean ringtoneAllowed = false;
    /**
     * Ringtone, notification and alarm start false, so their context items are neither added nor
     * acted on; share starts true, so the per-track share item appears.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Chooses between showing the toolbar share item as an icon and removing it from the menu.
     */
    private boolean shareInMenu = true;
    // UI fields
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The value read is the visibility to apply on this tick; the timer runnable then flips it.
     */
    private boolean blinkVisible = false;
    // Need this handler to update the UI
    private final Handler handler = new Handler();
    // Track screen rotation
    private int lastRotation = -1;
    // Connection to the audio playback service.
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the audio service binds: takes the service, refreshes the controls, resumes
        // blinking if our playlist is paused, then makes activity and service share one playlist
        // before the first-launch auto play.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Get a reference to the service
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            // Update UI
            serviceBound = true;
            // updatePlaybackUi acts only when the service holds a playlist matching ours, so on a
            // first bind with an unrelated service playlist it changes nothing.
            updatePlaybackUi();
            // Get the state of the playlist
            if (audioService != null && isServicePlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused session of our playlist blinks the time again after rebinding, as the
                // Paused broadcast would have done.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Does the service have the same playlist as us?
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches ours replaces our copy, so the
                // activity and adapter read the service's current index and state; a non-matching
                // one is left untouched. A null or empty service playlist is given ours instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // On a fresh launch track 0 is played at most once here, under the same rule as
                // refreshTrackList: only when the service is stopped, or paused on another playlist.
                if (firstStart) {
                    boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: paused on this same playlist gives equal true, so neither side
                    // holds and the paused track stays as it was; paused on another playlist, or
                    // stopped, starts track 0.
                    if (audioService.isStopped() || audioService.isPaused() && !equal) {
                        playTrack(0);
                    }
                    // Cleared here or in refreshTrackList, whichever first runs with both a
                    // playlist and a service, so track 0 is auto-played at most once per fresh
                    // launch.
                    firstStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binds the cache service and, as soon as it connects, asks it for the cache stored under
     * Radio71964_cache.dat; the menu cache actions use the bound service when present and fall
     * back to intents otherwise.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestCache("Radio71964_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheServiceHolder = null;
        }
    };
    /**
     * Each run of the timer flips the time view between visible and invisible. Paused states start
     * it and the other states stop it, and those stopping paths set the view visible again because
     * the timer can stop on an invisible tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Shows the service position and reposts itself after 1000 ms only while the service reports
     * playing, so the loop ends by itself once playback stops. It posts on the seek bar when there
     * is one, else on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position, which the time text shows as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the key "radio_event" by lowercasing "Radio" and appending "_event".
     */
    private static String getEventKey() {
        String str = "Radio";
        str = str.toLowerCase();
        str += "_event";
        return str;
    }

    /**
     * Builds the screen in order: the control stub and buttons, the track list, the saved dialog
     * and status state, then the playlist, either requested from the manager service or built from
     * resources right here. Volume keys, ads, rotation and toolbar colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio71964_activity_title);
        // Inflate custom controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // NO_ID keeps the id declared on the inflated layout's root instead of replacing it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only while its field is unset and wired only if found, so a
        // control layout lacking one of them still inflates and runs.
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
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Set up list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Get station name
        if (defaultStationId == -1) {
            defaultStationId = StationNames.getDefaultStationId(this);
        }
        // Restore the playlist
        boolean restored = false;
        // restored becomes true when a track info fetch or dialog was live at save time; it
        // selects the zero age limit for loadPlaylist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            restored = gettingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back in the title view before any service broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // True only on a fresh launch; it allows one automatic play of track 0 once a playlist and
        // the service are both present.
        firstStart = savedInstanceState == null;
        // When the manager is not already loading, this activity decides from the resource arrays
        // whether to ask the service or build in place. When it is loading, the PLAYLIST_LOADED
        // broadcast will bring the playlist, and only a fresh launch recomputes the flags that
        // saved state would otherwise supply.
        if (!Radio71964_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71964_track_types,
                    R.array.Radio71964_track_files);
            if (playlistExpandable) {
                // Example for the load below: a fresh launch passes 86400000 as the age limit,
                // while a recreation with the track info dialog open passes 0.
                needRefreshAction = true;
                // Start loading and expanding in service; any age is accepted while track info is restored
                loadPlaylist(!showingTrackInfo && !restored ? 86400000L : 0L);
            } else {
                // No actions allowed; build the playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist gives its builder this same id.
                builder.id = "Radio71964/radio_playlist_350193_377069_71964";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Radio71964_track_files,
                        R.array.Radio71964_track_titles, R.array.Radio71964_track_descriptions,
                        R.array.Radio71964_track_types);
                // Shuffle comes from getPlaylistShuffleMode and repeat starts OFF, the same
                // settings PlaylistManagerReceiver applies to loaded and expanded playlists.
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                // Attaches the adapter, restores the scroll position and may start track 0 on a
                // fresh launch.
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71964_track_types,
                        R.array.Radio71964_track_files);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshAction only records the request while the menu is not built yet;
            // onCreateOptionsMenu then shows the spinner.
            if (Radio71964_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Set volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Add ads
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Only the rotation is kept; a missing display leaves lastRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Set theme
        applyToolbarTheme(-1);
    }

    /**
     * Builds the share text for a track. With a title, non-empty artist, album and year follow in
     * parentheses, comma-separated in that order, and the uri is appended when the item allows
     * sharing it. Without a title the uri alone is used. Example: title T, artist A, year Y and no
     * album gives "T (A, Y)"; only album B gives "T (B)". The result is passed through the
     * listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Applies even when no parenthesised details were added, giving the title, a space
                // and the uri for a bare title.
                if (audioItem.shouldShareUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                // Here the uri is used whether or not shouldShareUri allows it; a null item or an
                // empty uri leaves an empty title.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                } else {
                    title = "";
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Storage step of setting a sound, reached once settings write access is held. Without storage
     * write permission it asks for it, through a rationale dialog when Android suggests one, and
     * the answer returns in onRequestPermissionsResult; with the permission already held it sets
     * the sound at once. The pending fields keep the request for the asynchronous paths.
     */
    private void requestSoundPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same listener serves both buttons; only the positive one requests the
                // permission, and any other choice drops the pending request.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The sound type doubles as the request code, which
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Radio71964.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
            } else {
                // No rationale needed: request directly, again keyed by the sound type.
                ActivityCompat.requestPermissions(Radio71964.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // A sound type other than these three request codes sets nothing here but still
            // clears the pending fields below.
            switch (soundType) {
                case REQUEST_CODE_STORAGE_PERMISSIONS_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_STORAGE_PERMISSIONS_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_STORAGE_PERMISSIONS_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, giving a maximum file
     * age; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxFileAgeMillis) {
        Intent loadPlaylist = new Intent(
                "com.telvoto.malayalamradionews.Radio71964.PlaylistManager.action.LOAD",
                null, this, Radio71964_PlaylistManager.class);
        loadPlaylist.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Radio71964_playlist.json");
        loadPlaylist.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxFileAgeMillis);
        startService(loadPlaylist);
    }

    /**
     * Turns a fetch result into the track info dialog. The task and pending track are cleared at
     * once, and the UI work is posted through the handler created with the activity, so it runs on
     * the main thread even when the result callback does not. Artist, album and year are blanked
     * here, so the dialog shows only title, stream status and description.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newline = System.getProperty("line.separator");
                    // Metadata counts only when it is neither null nor the StreamMetadata.empty()
                    // instance, compared by reference; otherwise the dialog gets the plain title
                    // and no stream section.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        // Example: item title "Station" with song title "Song" gives "Station", a
                        // blank line, then "Song".
                        if (streamMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title
                                    + newline
                                    + newline
                                    + streamMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online. The section then lists current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = ((streamMetadata.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                streamMetadata.currentListeners, streamMetadata.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog starts at the top; a saved offset only returns through
                    // onSaveInstanceState and onCreate.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // For live streams the fetch callback has already set lastBadHtml to this uri
                    // when nothing came back, so such a fetch is logged as Invalid; file results
                    // never change lastBadHtml.
                    if (isNewTrackHtml(audioItem.uri)) {
                        Analytics.trackDetailEvent("Radio",
                                "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackDetailEvent("Radio",
                                "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to our playlist and to the service's playlist, which may be the
     * same object, and stores its name under PLAYLIST_MODE in the shared AudioActivity
     * preferences; commit writes synchronously. A toast shows only for a non-empty message, so the
     * menu items, which pass null, change the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.telvoto.malayalamradionews.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service is told through setRepeatMode, our
     * playlist is updated directly, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.telvoto.malayalamradionews.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True for any non-null uri other than the last one whose stream fetch came back empty; null
     * is never new. Example: with lastBadHtml null, every non-null uri is new.
     */
    private boolean isNewTrackHtml(String htmlUrl) {
        boolean newUrl = false;
        String url = htmlUrl;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                newUrl = true;
            }
        }
        return newUrl;
    }

    /**
     * The pause button shows, replacing play, only when playing is true and the service holds our
     * playlist; otherwise play shows. Example: a service playing a playlist that does not match
     * ours still leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean setupPauseButton = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (setupPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (setupPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; dismissing the
     * dialog otherwise goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The view is looked up on first use; a layout without it makes this a no-op.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Settings step of setting a sound, taken when the app may not write system settings: it
     * explains why and, on OK, opens the system screen for this package. onActivityResult then
     * continues with requestSoundPermission from the pending fields, so they are set before the
     * dialog opens.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_WRITE_SETTINGS_PERMISSIONS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(message, listener, cancelListener);
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a playlist; a null service playlist skips the
        // index work and the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service playlist equal to ours needs no index carried over. One that is not
                // even the same playlist makes the method return, so the service keeps its own.
                // Example: the service plays track 3 of a matching playlist whose index still
                // points at track 3, so index 3 is applied to newPlaylist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service index is trusted only if its item is the service's current item;
                    // otherwise the current item is looked up in newPlaylist, first as an item,
                    // then by uri, and -1 remains when there is none.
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
                    // An index not valid for newPlaylist leaves its own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it is handed
                // over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Picks the foreground color, from the toolbar theme's primary text color when swatchColor is
     * -1 or from the swatch otherwise, derives accentColor from the theme's secondary text color,
     * then tints the play, pause and stop icons and colors the title and time text. A theme
     * without toolbar_theme keeps the previous themeColor on the -1 path.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.primaryTextColor(
                        ThemeUtils.themedContext(this, toolbarThemeId));
            }
        } else {
            themeColor = swatchColor;
        }
        accentColor = themeColor;
        int toolbarThemeId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.secondaryTextColor(
                    ThemeUtils.themedContext(this, toolbarThemeId), themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of setting a sound: it needs mounted external storage, a valid track, a non-live
     * item and, for ringtones only, a phone-capable device; each failure shows its own toast. On
     * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type, and its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                    setRingtoneService.putExtra(
                            "com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneService.putExtra(
                            "com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtoneService.putExtra(
                            "com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(setRingtoneService);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText mirrors the title so it can be saved across recreation and compared with the
     * no_track string by the audio receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException, which would propagate out of setTrackAsSound.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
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
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio71964.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Selects and starts a track: sets the playlist index, checks the adapter has an item there,
     * hands the whole playlist to the service and sends the play action with the index.
     * startService keeps the service running past unbinding, and a bind starts if none exists;
     * with no service yet nothing plays, though the index has already moved.
     */
    private void playTrack(int selectedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem newItem = null;
        if (adapter != null) {
            newItem = adapter.getItem(selectedIndex);
        }
        if (newItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent audioServiceAction = new Intent(
                        audioService.getPlayAction(),
                        null, Radio71964.this, audioService.getClass());
                audioServiceAction.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", selectedIndex);
                startService(audioServiceAction);
                // Clearing the reference makes updatePlaybackUi rewrite the title, since it only
                // calls setTrackTitle while trackTitleView is null; setTrackTitle then finds the
                // view again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(audioServiceAction, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Refreshes a managed dialog each time it is shown, including the automatic re-show after
     * recreation. For the track info dialog it fills each section from the trackInfo fields; for
     * the progress dialog it starts the fetch, so a re-show after recreation starts a new fetch
     * for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView is set in onCreateDialog, which runs before the first prepare of
                // this dialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional section is a heading, a divider line and a text; all three
                    // show only when the text is non-empty and are set to GONE otherwise, so no
                    // empty heading remains.
                    View line = null;
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);

                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);

                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it applies once the text has been laid out.
                            // Only this branch restores the scroll, so a dialog without a
                            // description opens at the top.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses the fetch by item kind: live streams use MetadataFetchTask on the uri,
            // assets use AssetMetadataTask on an opened descriptor, and other files use
            // FileMetadataTask; each result goes through showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO:
                if (gettingTrackInfo != null) {
                    if (gettingTrackInfo.type.isLiveStream()) {
                        // Check for duplicate metadata request
                        if (isNewTrackHtml(gettingTrackInfo.uri)) {
                            // A stream not known to be bad is fetched; the callback marks its uri
                            // as bad on a null or empty result and clears the mark on success,
                            // before showing the dialog.
                            final AudioItem audioItem = gettingTrackInfo;
                            MetadataFetchTask.ResultListener callback =
                                    new MetadataFetchTask.ResultListener() {
                                        @Override
                                        public void onResult(StreamMetadata metadata) {
                                            if (metadata == null || metadata == StreamMetadata.empty()) {
                                                lastBadHtml = audioItem.uri;
                                            } else {
                                                lastBadHtml = null;
                                            }
                                            showTrackInfo(audioItem, metadata);
                                        }
                                    };
                            gettingTrackInfo = audioItem;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.uri});
                        } else {
                            // A stream already known to be bad skips the fetch and shows the
                            // dialog with empty metadata.
                            showTrackInfo(gettingTrackInfo, StreamMetadata.empty());
                        }
                    } else { // File
                        final AudioItem audioItem = gettingTrackInfo;
                        MetadataFetchTask.ResultListener callback =
                                new MetadataFetchTask.ResultListener() {
                                    @Override
                                    public void onResult(StreamMetadata metadata) {
                                        showTrackInfo(audioItem, metadata);
                                    }
                                };
                        gettingTrackInfo = audioItem;
                        // Assets are opened by descriptor here on the calling thread, and the task
                        // reads metadata from it; other items go to FileMetadataTask by uri.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens the uri as given.
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // A missing asset clears the pending state and, through the
                                // handler, closes the progress dialog, shows an error and logs the
                                // uri.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String message = getString(R.string.error_getting_track_info);
                                            Toast.makeText(Radio71964.this, message, Toast.LENGTH_LONG).show();
                                            Analytics.trackDetailEvent("Radio", "Show Track Info",
                                                    "Error: asset not found; " + audioItem.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // No track to describe: close the progress dialog and report an error.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                String message = getString(R.string.error_getting_track_info);
                                Toast.makeText(Radio71964.this, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackDetailEvent("Radio",
                            "Show Track Info", "Error (AudioItem null)");
                }
                break;
        } // case
    }

    /**
     * Stores the list scroll and playlist state in preferences on every pause, so refreshTrackList
     * can restore the position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only flags the retention; the object returned is the superclass's.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status fields under the keys onCreate reads back. The scroll offset is
     * read from the live dialog only while it shows; otherwise no TrackInfoScrollY is written and
     * onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        if (gettingTrackInfo != null) {
            outstate.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);
        outstate.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outstate.putBoolean("NeedRefreshAction", needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    /**
     * True when the service holds a playlist matching ours, whether it is playing, paused or
     * stopped; service-driven UI updates and the previous and next buttons are gated on it.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Handle menu item clicks
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id carries the track index set in onCreateTrackContextMenu; -1 marks an item
        // not tied to a track, which the superclass handles.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) { // index for track
            switch (item.getGroupId()) {
                case MENU_GROUP_SET_AS_RINGTONE:
                    // Sound items act only when their feature flag is on. Without settings write
                    // access the settings screen comes first and onActivityResult resumes with the
                    // storage step; with it, the storage step runs now.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_CODE_STORAGE_PERMISSIONS_RINGTONE,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_STORAGE_PERMISSIONS_RINGTONE,
                                    trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_CODE_STORAGE_PERMISSIONS_NOTIFICATION,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_STORAGE_PERMISSIONS_NOTIFICATION,
                                    trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_SET_AS_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_CODE_STORAGE_PERMISSIONS_ALARM,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_STORAGE_PERMISSIONS_ALARM,
                                    trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    // Share builds describeTrack text for the chosen track and falls back to the
                    // default station name when that text is empty.
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            StationNames.getStationName(this, defaultStationId));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case MENU_GROUP_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Setting the track before showDialog is needed: onPrepareDialog reads
                            // gettingTrackInfo to start the fetch.
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                // Both play groups start the track at once.
                case MENU_GROUP_PLAY_WITH_CACHING: {
                    playTrack(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71964");
                    break;
                }
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when the service holds our playlist and the chosen
                    // track is its current one.
                    if (audioService != null && playlist != null) {
                        boolean isServicePlaying = isServicePlayingPlaylist();
                        boolean trackIsCurrent = playlist.isCurrentIndex(trackIndex);
                        if (isServicePlaying && trackIsCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseTrack = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    Radio71964.this,
                                    audioService.getClass());
                            startService(pauseTrack);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isServicePlaying = isServicePlayingPlaylist();
                        boolean trackIsCurrent = playlist.isCurrentIndex(trackIndex);
                        if (isServicePlaying && trackIsCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopTrack = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Radio71964.this,
                                    audioService.getClass());
                            startService(stopTrack);
                        }
                    }
                    break;
                case MENU_GROUP_RESTART:
                    // Restart: the current track of our playlist is sought to 0 and its cache
                    // progress reset; any other track only has its cache progress reset, and only
                    // with a bound cache service. Either way the list is redrawn to show the
                    // reset.
                    if (audioService != null && playlist != null) {
                        boolean isServicePlaying = isServicePlayingPlaylist();
                        boolean updateListView = false;
                        if (isServicePlaying && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            updateListView = true;
                            if (cacheService != null) {
                                String key = playlist.getUri(trackIndex);
                                cacheService.setProgress(key, 0);
                            }
                        } else if (cacheService != null) {
                            String key = playlist.getUri(trackIndex);
                            cacheService.setProgress(key, 0);
                            updateListView = true;
                        }
                        if (updateListView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items are cached. The bound cache service
                        // gets the request directly; otherwise a DOWNLOAD intent with AUTOPLAY
                        // true starts the service, and AudioCacheServiceReceiver plays the track
                        // when a cache broadcast carries AUTOPLAY and its uri.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri, false, true);
                            } else {
                                String fromUri = audioItem.uri;
                                Intent download = new Intent(
                                        "com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", fromUri);
                                download.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
                                startService(download);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71964");
                        }
                    }
                    break;
                case MENU_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Same as cache-and-play without autoplay: the intent sets AUTOPLAY false
                        // and the direct call differs only in its last argument.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri, false, false);
                            } else {
                                String fromUri = audioItem.uri;
                                Intent download = new Intent(
                                        "com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", fromUri);
                                download.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_UNCACHE:
                    // Cancelling needs the bound cache service; without it the item is left alone.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            cacheService.cancelDownload(key);
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_CACHED_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletion works either way: directly through the bound service or
                            // with a DELETE intent naming the uri.
                            if (cacheService != null) {
                                String key = audioItem.uri;
                                cacheService.deleteItem(key);
                            } else {
                                String fromUri = audioItem.uri;
                                Intent delete = new Intent(
                                        "com.telvoto.malayalamradionews.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", fromUri);
                                startService(delete);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            } // switch
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so the method
     * returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The share action shows as a toolbar icon or is removed. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier is shown now; when the item is
     * removed refreshItem goes null, so later spinner requests are only recorded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // With a service track, the text is the now-playing text unless empty or equal to
                // the no_track string, plus the item's uri when shareable. Example: now playing
                // "N" with a shareable uri gives listening_to("N"), a space, then the uri. Without
                // a service track the playlist's current item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                // Nothing usable was found, so the default station's name is shared.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNames.getStationName(this, defaultStationId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass still receives the item
            // after the mode changes.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items need a playlist; without one the item goes on to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopTrack = new Intent(
                            audioService.getStopAction(),
                            null,
                            Radio71964.this,
                            audioService.getClass());
                    startService(stopTrack);
                }
                handled = true;
                break;
            // The scroll is saved before expanding so the refreshed list returns to the same row.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71964");
                Analytics.trackDetailEvent("Radio", "Refresh", null);
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the long-press menu for one row, using the track index as each item's id so
     * onContextItemSelected knows the row. An invalid index or missing playlist yields an empty
     * menu; the ringtone item also needs a phone-capable device.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, final int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(MENU_GROUP_SHOW_TRACK_INFO, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable()) {
                contextMenu.add(MENU_GROUP_SET_AS_RINGTONE, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(MENU_GROUP_SET_AS_ALARM_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(MENU_GROUP_SHARE, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing telephony manager leaves isPhone true, so only PHONE_TYPE_NONE blocks ringtones.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone = true;
        if (telephonyManager != null) {
            isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }

    /**
     * Replaces the refresh icon with the refresh_progress layout when the item exists; otherwise
     * the request is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Clears both the spinner and any recorded request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Updates the controls only when the service holds our playlist: the title is written only if
     * trackTitleView is null, the time shows the position or 0:00, a playing service starts the
     * once-a-second progress loop, and the buttons follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reads the play mode, binds the audio service unless bound or binding, binds the cache
     * service, registers each receiver that is not yet registered, and refreshes the controls.
     * onStop reverses the binds and registrations, so each start does this work once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to the audio service so the UI can be updated from it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioServiceAction = new Intent(
                    "com.telvoto.malayalamradionews.audio.action.START",
                    null, Radio71964.this, AudioService.class);
            audioServiceAction.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 3);
            bindService(audioServiceAction, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.telvoto.malayalamradionews.Radio71964.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction(
                    "com.telvoto.malayalamradionews.Radio71964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction(
                    "com.telvoto.malayalamradionews.Radio71964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction(
                    "com.telvoto.malayalamradionews.Radio71964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction(
                    "com.telvoto.malayalamradionews.Radio71964.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, receiverFilter);
            }
        }
        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * The intent carries only the file name; the playlist itself is published through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent savePlaylist = new Intent(
                "com.telvoto.malayalamradionews.Radio71964.PlaylistManager.action.SAVE",
                null, this, Radio71964_PlaylistManager.class);
        savePlaylist.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Radio71964_playlist.json");
        Radio71964_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    /**
     * Builds the two managed dialogs. The track info view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and both ways of closing it clear showingTrackInfo.
     * The progress dialog's cancel stops a running fetch task and removes the dialog, so the next
     * show builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflator = LayoutInflater.from(this);
                trackInfoView = layoutInflator.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                        Radio71964.this).setCancelable(true).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Radio71964.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With no task running, cancelling leaves gettingTrackInfo as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Reverses onStart: saves an expandable playlist unless a save is already running, cancels any
     * cache sync, unbinds both services, unregisters the receivers and drops cached view
     * references; hideRefreshAction also clears any recorded spinner request.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist unless a save is already running
        if (playlistExpandable && !Radio71964_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) { unbindService(cacheConnection); cacheServiceBound = false; }
        // Unregister broadcast receivers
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
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The next start looks these views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return to the activity an expandable playlist is refreshed: after an expansion it expands
     * again, after a save it reloads with an age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio71964_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Cancels a running track info task, stops the blink timer and drops the service reference;
     * unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Attaches the adapter the first time and otherwise swaps its playlist, then scrolls to the
     * row saved by saveScrollPosition, 0 if none was saved. On a fresh launch with a bound service
     * it also runs the one-time auto play of track 0.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio71964));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                // Restore scroll position
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (firstStart && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean equal = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !equal) {
                    playTrack(0);
                }
                firstStart = false;
            }
        }
    }

    /**
     * Supplies the shuffle mode given to each playlist built or received by this activity and read
     * by the shuffle indicator toggle.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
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
     * Publishes a playlist built with this activity's id and modes through setCurrentPlaylist,
     * then asks the manager service to expand the track resources and save the result; the spinner
     * stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent refresh = new Intent(
                "com.telvoto.malayalamradionews.Radio71964.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio71964_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio71964/radio_playlist_350193_377069_71964";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio71964_PlaylistManager.setCurrentPlaylist(builder.build());
        refresh.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71964_track_files);
        refresh.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71964_track_titles);
        refresh.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71964_track_descriptions);
        refresh.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71964_track_types);
        refresh.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Radio71964_playlist.json");
        refresh.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(refresh);
        showRefreshAction();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state and current index, in this activity's private preferences; commit writes
     * before returning.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * The request code is the sound type chosen earlier; a grant sets the pending track as that
     * sound. An empty result array, as from an interrupted request, sets nothing. The pending pair
     * is cleared on every path, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_STORAGE_PERMISSIONS_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_STORAGE_PERMISSIONS_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_STORAGE_PERMISSIONS_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the system write-settings screen: with access granted and a request pending,
     * continue with the storage step; otherwise drop the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSIONS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the control buttons. Play hands our playlist to the service and plays its current
     * index, or 0 without a playlist; stop and pause go to the service whatever playlist it holds.
     * Previous and next use the service when it holds our playlist; otherwise they only move the
     * selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent audioServiceAction = new Intent(
                            audioService.getPlayAction(),
                            null, Radio71964.this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        // getCurrentIndex can be -1 when nothing is selected; that value is sent
                        // as is.
                        index = playlist.getCurrentIndex();
                    }
                    audioServiceAction.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
                    audioServiceAction.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 3);
                    startService(audioServiceAction);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71964");
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopTrack = new Intent(
                            audioService.getStopAction(),
                            null,
                            Radio71964.this,
                            audioService.getClass());
                    startService(stopTrack);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseTrack = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Radio71964.this,
                            audioService.getClass());
                    startService(pauseTrack);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent previousTrack = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Radio71964.this,
                            audioService.getClass());
                    startService(previousTrack);
                } else {
                    // Move and don't start playback
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio71964.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent nextTrack = new Intent(
                            audioService.getNextAction(),
                            null,
                            Radio71964.this,
                            audioService.getClass());
                    startService(nextTrack);
                } else {
                    // Move and don't start playback
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio71964.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the current mode from getPlaylistShuffleMode, and the toast
                // confirms the new one.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Negative indexes are ignored; any other index plays through playTrack and is logged as a
     * play.
     */
    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio71964");
        }
    }

    /**
     * A -1 swatch leaves the control bar background unchanged; the foreground color always reaches
     * applyToolbarTheme, where -1 selects the theme's own colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71964_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
     * Background pass that aligns cache entries with playback: it drops the persistent flag of
     * entries whose file is gone or whose cache is unavailable, resumes queued downloads when
     * auto-download is on, marks the service's current track playing, streaming or paused, and
     * resets other playing entries to stopped. The activity field must be set before execute,
     * since each step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71964 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepFiles = CacheSettings.isCacheAvailable();
                boolean resumeQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist no track counts as current, so every
                    // playing or streaming entry is stopped below.
                    AudioItem serviceAudioItem = samePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // walk early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(serviceAudioItem);
                            if (activity.cacheService.containsItem(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
                                // Example: a persistent entry stays persistent only if the cache
                                // is available and its file exists at getFilePath; either one
                                // missing clears the flag.
                                if (cacheItem.persistent) {
                                    if (keepFiles == false ||
                                            !(activity.cacheService != null && audioUrl != null &&
                                                    audioUrl.length() > 0 &&
                            (new File(activity.cacheService.getFilePath(audioUrl)).exists()))) {
                                        activity.cacheService.setPersistent(audioUrl, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (resumeQueue &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.cacheService.downloadAudio(audioItem.uri, false,
                                                    false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || currentTrack == false) {
                                        activity.cacheService.setStatus(audioUrl,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (samePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(audioUrl,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(audioUrl,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(audioUrl,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the persistence check runs.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            if (activity.cacheService.containsItem(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
                                if (cacheItem.persistent) {
                                    if (keepFiles == false ||
                                            !(activity.cacheService != null && audioUrl != null &&
                                                    audioUrl.length() > 0 &&
            (new File(activity.cacheService.getFilePath(audioUrl)).exists()))) {
                                        activity.cacheService.setPersistent(audioUrl, false);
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

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue()) {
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
     * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist replaces ours and
     * is shared with the service, a failed load starts an expansion, and expansion results and
     * errors hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.Radio71964.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the swap, because afterwards the comparison would be against the
                // new playlist; true when a service exists and has no playlist or one matching
                // ours.
                boolean servicePlaylistWasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio71964_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Loaded playlists get repeat OFF and the activity's shuffle mode, matching a
                    // playlist built in onCreate.
                    Radio71964.this.playlist = loadedPlaylist;
                    Radio71964.this.playlist.repeatMode = repeatMode;
                    Radio71964.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track into the new list;
                    // refreshTrackList then shows it and may start the first-launch auto play.
                    syncServicePlaylist(Radio71964.this.playlist);
                    refreshTrackList();
                    // The loaded list is saved again right away with these modes.
                    savePlaylist();
                    if (servicePlaylistWasPlaying) {
                        audioService.setPlaylist(Radio71964.this.playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isServicePlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.telvoto.malayalamradionews.Radio71964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the resources are expanded instead.
                expandPlaylist();
            } else if ("com.telvoto.malayalamradionews.Radio71964.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean servicePlaylistWasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist expandedPlaylist = Radio71964_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio71964.this.playlist = expandedPlaylist;
                    Radio71964.this.playlist.repeatMode = repeatMode;
                    Radio71964.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio71964.this.playlist);
                    refreshTrackList();
                    // No save here, since the expand request already set SAVE_AFTER_EXPANDING.
                    if (servicePlaylistWasPlaying) {
                        audioService.setPlaylist(Radio71964.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // Hidden even when no playlist arrived, so the spinner does not stay up.
                hideRefreshAction();
            } else if ("com.telvoto.malayalamradionews.Radio71964.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Saving needs no UI update.
            } else if ("com.telvoto.malayalamradionews.Radio71964.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Registered between onStart and onStop for the ringtone service's two result broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result needs any handling here.
            if ("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A track of this playlist that "Download and play" has cached plays as a clicked one.
            if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null) {
                // indexOfUri gives -1 for a uri not in this playlist, so downloads for other lists
                // are ignored.
                int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                if (index >= 0) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the controls, but only while the service holds our
     * playlist. STATE_CHANGED drives the buttons, blink, time and title and then redraws the list,
     * POSITION_CHANGED moves the time and seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and
     * ERROR shows its message in the title's place.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            TextView textView;
            // Only show updates for our own playlist
            if (isServicePlayingPlaylist()) {
                if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                    intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    // The state string must name an AudioService.PlaybackState constant, since
                    // valueOf accepts nothing else.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing already shows the pause button and resets the time to 0:00
                        // with blinking stopped.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            textView = timeCurrentView;
                            if (blinkTimer != null && textView != null) {
                                // Stop blinking the time
                                blinkTimer.stop();
                                textView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            // updatePlaybackUi starts the once-a-second progress loop for the new
                            // playback.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            textView = timeCurrentView;
                            if (blinkTimer != null && textView != null) {
                                // Stop blinking the time
                                blinkTimer.stop();
                                textView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Blink the time while paused
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar is looked up only here; onStop clears the reference
                            // again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            textView = timeCurrentView;
                            if (blinkTimer != null && textView != null) {
                                // Stop blinking the time
                                blinkTimer.stop();
                                textView.setVisibility(View.VISIBLE);
                            }
                            // Example: a title equal to the no_track string stays; any other title
                            // is cleared to "".
                            if (statusText != null &&
                                    statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // The whole list is redrawn after every state change, whatever the state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) {
                    // Use the seek bar if we have one
                    int seekPosition = 0;
                    // The position extra defaults to 0 when missing.
                    if (seekBar != null) {
                        seekPosition = intent.getIntExtra(
                                "com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekPosition = intent.getIntExtra(
                                "com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text becomes the no_track string; a non-empty text
                    // arriving while the service is stopped and the title is not no_track is
                    // blanked, so a stopped player shows no leftover title.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)
                        && "com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) {
                    // Only ERROR broadcasts reach here, because the TRACK_CHANGED test is implied
                    // by the ERROR one; TRACK_CHANGED is received without effect.
                    String message = intent.getStringExtra(
                            "com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
}
