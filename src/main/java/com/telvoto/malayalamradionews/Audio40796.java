/*
 * Drives a screen that lists audio tracks and controls their playback. It builds the playlist from
 * resource arrays, or loads, expands and saves it through a playlist manager service that answers
 * by broadcast. onStart binds a playback service and a cache service and registers four broadcast
 * receivers; onStop unbinds and unregisters them, so calls to the bound services are guarded by
 * null checks. Shuffle and repeat modes live in shared preferences and are pushed to both the
 * local and the service playlist. A per-track context menu offers track info, downloads, sounds
 * and sharing.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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
import android.text.format.DateUtils;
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

public class Audio40796 extends AndromoActivity
implements View.OnClickListener,
           PlaylistAdapter.TrackClickListener,
           PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Name of the shared preferences file that getPrefs uses for the REPEAT_MODE and PLAYLIST_MODE
     * keys. It is separate from the activity-private file returned by getPreferences, which holds
     * the keys below.
     */
    protected static final String PREFS = "com.telvoto.malayalamradionews.AudioActivity";

    /**
     * Keys in the activity-private preferences written by saveListState. They hold the first fully
     * visible row, which refreshList scrolls back to, plus the playlist's playback state name and
     * its current index.
     */
    protected static final String PREF_LAST_SEEN = "listIndex";
    protected static final String PREF_TRACK_POSITION = "currentTrack";
    protected static final String PREF_PLAYER_STATE = "playerState";

    // Permission request codes; each one maps to a ringtone type when the permission is granted
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes are the cases matched in onRequestPermissionsResult and ensureStorageThenSet.
     * They equal the context menu group ids 1 to 3, but onContextItemSelected matches those groups
     * in cases of its own.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created while the activity is constructed, so it posts to the main thread; the metadata
     * listeners use it to move dialog work back onto the UI thread.
     */
    private final Handler handler = new Handler();
    private static boolean firstLaunch = true;
    /**
     * True only when onCreate ran without saved state. onServiceConnected or refreshList,
     * whichever first sees both a playlist and the service, uses it. It starts track 0 when the
     * service is stopped, or when it is paused on a different playlist, and then clears the flag
     * so this happens once.
     */
    private boolean needsInitialSync;
    /**
     * Starts at Color.WHITE as a "not set" marker. onCreate replaces it with
     * StationNames.getDefaultStationId, and the share code passes it to
     * StationNames.getStationName for its fallback text.
     */
    int defaultColor = Color.WHITE;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending sound request.
     */
    private static final int W_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Holds a sound request while permission screens are up; -1 in either field means nothing is
     * pending. pendingSoundType holds the playlist index of the chosen track, which setAsSound
     * receives as its index argument, not a RingtoneManager type.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    private boolean retainingInstance;
    /**
     * These gate the per-track context menu entries and their handlers. The three sound entries
     * start disabled and sharing starts enabled; nothing in this class changes them.
     */
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether the toolbar share action is kept and pinned to the bar; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareVisible = true;
    /**
     * needRefreshAction keeps the refresh item in the menu and is true for expandable playlists.
     * refreshSpinning records a spinner request made before the menu item existed.
     * onCreateOptionsMenu replays that request, and it is saved under StartProgressWhenActionReady
     * so a rotation during a refresh keeps the spinner.
     */
    private boolean needRefreshAction;
    private boolean refreshSpinning;
    /**
     * Set when Playlist.isExpandable says the track arrays must be expanded by the playlist
     * manager service. It switches onCreate, onRestart and onStop to the load, expand and save
     * path instead of building the list directly from resources.
     */
    private boolean playlistExpandable = false;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private int toolbarColor;
    private boolean cacheBound;
    private CacheServiceHolder cacheBinding;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * Tint for idle shuffle and repeat icons; applyThemeColors overwrites this initial value from
     * the toolbar theme.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBindRequested stops onStart from binding a second time while a bind is in flight but
     * not yet connected. onStop clears both flags after unbinding, so the next onStart binds
     * again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * Receives the playback service. On connect it reconciles this screen's playlist with whatever
     * the service already holds, then refreshes the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Takes the service object out of the binder. The cast to ServiceBinder works only for
            // a local binder from the same process.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refresh the seek bar, times and buttons now that audioService is available.
            updatePlayerUi();

            // The blinker is stopped when the service is found paused, matching the Paused branch
            // of AudioServiceReceiver.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.stop();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service gets this playlist without autoplay. If the service already
                // holds the same list, this screen adopts the service's instance, so both share
                // one current index and playback state, and the adapter is pointed at it. A
                // different list in the service is left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Example: on first launch with the service paused on another playlist,
                // isSamePlaylist is false, so track 0 of this list starts. If it is paused on this
                // list, nothing is started.
                if (needsInitialSync) {
                    if (audioService.isStopped()) {
                        playTrackAt(0);
                    }
                    else if (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist)) {
                        playTrackAt(0);
                    }
                    needsInitialSync = false;
                }
            }

            // Indicators are read from preferences, not from the service, so a fresh connection
            // shows the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int displayRotation = -1;
    /**
     * Last text written to the track title. It is saved under StatusText and restored in onCreate,
     * and the receiver compares it with the no_track string to decide whether a stop blanks the
     * title.
     */
    private String statusText;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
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
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Reports whether the device can take calls; this decides whether a ringtone can be offered
     * and set. It starts from true, so a null TelephonyManager or an unlisted phone type also
     * counts as a phone; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        if (telephonyManager != null) {
            switch (telephonyManager.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_CDMA:
            case TelephonyManager.PHONE_TYPE_GSM:
            case TelephonyManager.PHONE_TYPE_SIP:
                result = true;
                break;
            case TelephonyManager.PHONE_TYPE_NONE:
                result = false;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Applies colours from the toolbar swatch. r, unless it is white, becomes toolbarColor and the
     * background of the music controls. g goes to applyThemeColors, where white means "use the
     * theme's text colour".
     */
    @Override
    protected void onToolbarSwatchReady(int r, int g)
    {
        if (r != Color.WHITE) {
            toolbarColor = r;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(g);
    }
    
    /**
     * Track whose info is being fetched behind the progress dialog. It is saved under
     * GettingTrackInfo, and onPrepareDialog reads it to start the fetch.
     */
    AudioItem pendingItem;
    
    /**
     * Set by RemoteMetadataListener.onError to the URL that failed, and saved in instance state.
     * isNewBadPage compares against it, so a live stream whose fetch already failed opens its
     * dialog without a second fetch.
     */
    volatile String lastBadPageHtml;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio40796_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Example: after a fetch for URI "X" fails, lastBadPageHtml is "X", so isNewBadPage("X") is
     * false while isNewBadPage("Y") is true. A null argument always gives false.
     */
    private boolean isNewBadPage(String html)
    {
        return (html != null) && !html.equals(lastBadPageHtml);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio40796_activity_title);

        // The controls are inflated from a ViewStub. setInflatedId(NO_ID) makes the inflated root
        // keep the id from its own layout instead of taking the stub's.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();

            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not cached and is wired only when present, so a
        // layout without some controls still works. All controls share this activity's onClick.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler, because unlike the buttons this lookup is used
        // without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Replaced only while it still holds the white marker.
        if (defaultColor == Color.WHITE) {
            defaultColor = StationNames.getDefaultStationId(this);
        }

        boolean waitingForTrackInfo = false;

        // Restores what onSaveInstanceState wrote; each key must match that method exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadPageHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pendingItem means a track-info fetch was under way; below, it sets the
            // playlist load's maximum age to 0.
            if (pendingItem != null) {
                waitingForTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Show the restored title at once rather than waiting for the service to report.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsInitialSync = (savedInstanceState == null);

        // A load or build starts only when the playlist manager is idle. If it is busy, its
        // broadcast reaches PlaylistManagerReceiver once onStart has registered it.
        if (!Audio40796_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio40796_track_types, R.array.Audio40796_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 when the info dialog was open or a fetch was pending, and otherwise
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms). It goes to the manager as
                // MAX_AGE_MILLISECS.
                long maxAge = (showingTrackInfo || waitingForTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays. It
                // uses the same fixed id as startPlaylistExpand and the stored shuffle and repeat
                // modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio40796/playlist_350193_377069_40796";

                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio40796_track_files, R.array.Audio40796_track_titles, R.array.Audio40796_track_descriptions, R.array.Audio40796_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // With the manager busy, a restored activity keeps its saved playlistExpandable and a
            // fresh one recomputes it. The spinner resumes only if an expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio40796_track_types, R.array.Audio40796_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio40796_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads are placed in contentAdLayout through AdManager.
        AdManager.setupAds(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Start with the theme's colours; onToolbarSwatchReady may repaint them later.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Shows the current playlist. The adapter is created once and afterwards only re-pointed at
     * the new playlist, and the list scrolls to the row saved by saveListState. If the service is
     * already connected, the one-time initial sync runs here with the same rule as
     * onServiceConnected.
     */
    private void refreshList()
    {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio40796));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int lastSeen = prefs.getInt(PREF_LAST_SEEN, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastSeen);
                }
            }

            if (needsInitialSync && (playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped()) {
                    playTrackAt(0);
                }
                else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrackAt(0);
                    }
                }

                needsInitialSync = false;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * playlist, so playback of another list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ids for the managed dialogs: TRACK_INFO_DIALOG shows the details, and FIND_ITEM_INFO_DIALOG
     * is the progress dialog whose preparation starts the fetch.
     */
    protected static final int TRACK_INFO_DIALOG = 2;
    protected static final int FIND_ITEM_INFO_DIALOG = 3;

    /**
     * True while the info dialog is up. It is set just before showDialog and cleared by the
     * dialog's OK button or by cancel; onSaveInstanceState uses it to decide whether to store the
     * scroll offset.
     */
    boolean showingTrackInfo;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The running metadata task, if any. Listeners clear it when they report, and both the
     * progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Texts for the info dialog, filled by showTrackInfo for streams or by TrackInfoRunnable for
     * files, and saved across recreation. In onPrepareDialog an empty or null value hides that
     * section with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog and filled by onPrepareDialog; onSaveInstanceState reads its
     * scroll view.
     */
    private View trackInfoView;

    /**
     * Shows stream details once a remote fetch has finished. It clears the task and the pending
     * item at once, then posts the UI work through handler so it runs on the main thread whichever
     * thread calls it.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Close the progress dialog before the details open.
                    removeDialog(FIND_ITEM_INFO_DIALOG);

                    final String lineSeparator = System.getProperty("line.separator");
                    String metadataTitle = "";

                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String metadataStatus;

                        // Example: item title "Morning News" with song title "Headlines" gives
                        // "Morning News", two line separators, then "Headlines". An empty song
                        // title leaves just the item title.
                        if (metadata.getSongTitle().length() > 0) {
                            metadataTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else {
                            metadataTitle = item.title;
                        }

                        // A non-zero status counts as online. The lines for current and unique
                        // listeners, peak, maximum and bitrate follow, one per line.
                        if (metadata.status != 0) {
                            metadataStatus = getString(R.string.metadata_status_online);
                        }
                        else {
                            metadataStatus = getString(R.string.metadata_status_offline);
                        }

                        metadataStatus += lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                            lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoTitle = metadataTitle;
                        trackInfoShoutcast = metadataStatus;
                    }
                    else {
                        // With no usable metadata only the title is shown, and the empty status
                        // string hides that section.
                        metadataTitle = item.title;
                        trackInfoTitle = metadataTitle;
                        trackInfoShoutcast = "";
                    }

                    // Stream data carries no artist, album or year, so these are blanked to hide
                    // their sections, and the scroll position starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // The analytics label is chosen by isNewBadPage on the item's URI.
                    if (isNewBadPage(item.uri)) {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Builds the two managed dialogs once per id; their content is set in onPrepareDialog. Other
     * ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater layoutInflater = LayoutInflater.from(this);

            // Kept in a field because onPrepareDialog fills it each time the dialog is shown.
            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both ways of closing clear showingTrackInfo, so a later save does not
                        // record the dialog as open.
                        showingTrackInfo = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

            break;
        case FIND_ITEM_INFO_DIALOG:
            ProgressDialog p = new ProgressDialog(this);

            // Indeterminate progress while the metadata is read. Cancelling it cancels the task
            // and forgets the pending item; if no task exists, cancelling changes nothing.
            p.setMessage(getString(R.string.getting_track_info));
            p.setIndeterminate(true);
            p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(FIND_ITEM_INFO_DIALOG);
                    }
                }
            });
            
            dialog = p;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }

    /**
     * Runs on each showDialog. For the info dialog it copies the stored texts into the views. For
     * the progress dialog it starts the metadata task for pendingItem: a remote fetch for live
     * streams, an asset read, or a file read. The listener classes below then close the progress
     * dialog and show the details.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each of the five sections follows one pattern: with a non-empty value the
                // heading, divider and text are visible, otherwise all three are gone. Missing
                // views are skipped.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    // Posted so it runs after the dialog's views are laid out.
                                    // trackInfoScrollY is 0 for a new dialog and the saved offset
                                    // after recreation.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == FIND_ITEM_INFO_DIALOG) {
            AudioItem item = pendingItem;

            if (item != null) {
                // A live stream fetches remote metadata only when its URI differs from the last
                // failed one. Otherwise the dialog opens at once with empty metadata, showing only
                // the title and description.
                if (item.type.isLiveStream()) {
                    if (isNewBadPage(item.uri)) {
                        // pendingItem stays set while the task runs, so it is saved with the
                        // instance state until a listener reports.
                        pendingItem = item;

                        RemoteMetadataListener listener = new RemoteMetadataListener(this, item);

                        trackInfoTask = new MetadataFetchTask(listener);
                        trackInfoTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;

                    FileMetadataListener listener = new FileMetadataListener(this, item);

                    // Assets are opened by path, prefixed with the playlist folder when that is
                    // not empty. For example, folder "audio" and URI "a.mp3" give "audio/a.mp3".
                    if (item.isAsset()) {
                        trackInfoTask = new AssetMetadataTask(listener);

                        try {
                            String name = item.uri;
                            String folderName = (playlist != null) ? playlist.folder : null;

                            if ((folderName != null) && !("".equals(folderName))) {
                                name = folderName + "/" + name;
                            }

                            AssetFileDescriptor assetFD = getAssets().openFd(name);

                            trackInfoTask.execute(new AssetFileDescriptor[] { assetFD });
                        }
                        catch (IOException e) {
                            // An asset that cannot be opened ends the wait: the task and pending
                            // item are cleared and the progress dialog is closed on the main
                            // thread.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new FileErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Other non-stream items are read from their URI by FileMetadataTask.
                        trackInfoTask = new FileMetadataTask(listener);
                        trackInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // With no pending item, the progress dialog is closed and the error is recorded in
                // analytics.
                if (handler != null) {
                    handler.post(new NullItemRunnable(this));
                }

                Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Builds the options menu. The share action is either pinned with its icon or removed. The
     * refresh item is kept only when needRefreshAction is set, and its MenuItem is stored so the
     * spinner can attach to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareAction = menu.findItem(R.id.share);
            
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A refresh that began before the menu existed set refreshSpinning; attach the spinner
            // now.
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any metadata task and drops the pending item and the service reference. Unbinding
     * happens in onStop, not here.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;
        if (blinker != null) blinker.stop();
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up lazily and ignores a missing view, like the other label setters.
     */
    private void setCurrentTime(String formattedTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTime(String formattedTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }
    
    /**
     * Handles toolbar items. When handled is false the item also goes to the base class: the
     * shuffle items set it false after acting, and the repeat items only when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.stop: {
            // Stop is sent to the service as a start command carrying its stop action, not as a
            // direct call.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } break;
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } break;
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } break;
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } break;
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
        } break;
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
        } break;
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
        } break;
        case R.id.refresh: {
            // The scroll position is saved before re-expanding, so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            saveListState();
            startPlaylistExpand();

            getEventKey();
            getActivityTitleForAnalytics();

            Analytics.trackEvent("Audio", "Refresh", "Audio40796");
            Analytics.trackDetailEvent("Audio", "Refresh", null);
        } break;
        // The share text comes from, in order: the service's now-playing text unless it is
        // no_track, plus the track URI when shouldShareUri allows; else describeItem for this
        // playlist's current track; else the station name. Example: now playing "Evening Bulletin"
        // with a shareable URI gives the listening_to text, a space, then the URI.
        case R.id.share: {
            String message = "";
            
            if ((audioService != null) && audioService.hasTrack()) {
                String docTitle = audioService.getNowPlayingText();
                
                if ((docTitle != null) && (docTitle.length() > 0) && !docTitle.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, docTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if ((currentItem != null) && currentItem.shouldShareUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                message = describeItem(playlist.getCurrentItem());
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, StationNames.getStationName(this, defaultColor));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);

        } break;
        default:
            handled = false;
            break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, the submenu entries that match the stored modes are checked.
     * Repeat falls back to the off entry if no case matches.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();

            if (subMenu != null) {
                boolean isOff = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                MenuItem modeItem = subMenu.findItem(isOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();

            if (subMenu != null) {
                int modeID = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                case OFF: modeID = R.id.repeat_mode_off; break;
                case ONE_TRACK: modeID = R.id.repeat_mode_single; break;
                case ALL_TRACKS: modeID = R.id.repeat_mode_all; break;
                }

                MenuItem modeItem = subMenu.findItem(modeID);
                
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores scroll position, playback state and current index whenever the screen loses the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the four receivers and
     * stops the spinner. Each receiver field is nulled so the next onStart registers a fresh one.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio40796_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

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

        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);

            cacheServiceReceiver = null;
        }

        // Dropping the cached title view makes updatePlayerUi fetch the now-playing text again,
        // since it sets the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the keys that onCreate reads back. The dialog scroll offset is read from the live view
     * and written only while the info dialog is showing; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Continues a sound request after the storage permission prompt. A grant for codes 1 to 3
     * calls setAsSound with the pending track index and the matching RingtoneManager type. A
     * denial sets nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
        case REQUEST_RINGTONE: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
            }
        } break;
        case REQUEST_NOTIFICATION_SOUND: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
            }
        } break;
        case REQUEST_ALARM_SOUND: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
            }
        } break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed according to the manager's
     * status. EXPANDED re-expands from the resources and SAVED reloads the stored file with a
     * one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio40796_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, it
     * goes on to the storage check; if not, the request is dropped. The base class still receives
     * every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == W_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingSoundType != -1)) {
                    ensureStorageThenSet(pendingRequestCode, pendingSoundType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private MenuItem refreshMenuItem;

    /**
     * Shows the spinner on the refresh item. If the menu is not built yet, it sets refreshSpinning
     * so that onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Removes the spinner if shown and drops any deferred spinner request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshSpinning = false;
    }

    /**
     * Before API 23 (Build.VERSION_CODES.M) this always returns true. From API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean ok = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }

        return ok;
    }

    /**
     * Stores the request, then asks the user to allow writing settings. OK opens the system screen
     * for this app and onActivityResult continues from there; the negative button or a cancel
     * clears the pending request.
     */
    private void showWriteSettingsDialog(int requestCode, int soundType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                    startActivityForResult(intent, W_SETTINGS_PERMISSION_REQUEST);
                } break;
                case DialogInterface.BUTTON_NEGATIVE:
                default: {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                } break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };

        showPermissionDialog(message, listener, onCancelListener);
    }

    /**
     * One click listener serves both buttons and tells them apart by the button code; the cancel
     * listener handles a dismissal by cancel.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, with maxAge as its age
     * limit in milliseconds. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent serviceIntent = new Intent("com.telvoto.malayalamradionews.Audio40796.PlaylistManager.action.LOAD", null, this, Audio40796_PlaylistManager.class);
        serviceIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio40796_playlist.json");
        serviceIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }

    /**
     * The playlist is handed over through a static setter before the service starts, because the
     * intent only names the file.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.telvoto.malayalamradionews.Audio40796.PlaylistManager.action.SAVE", null, this, Audio40796_PlaylistManager.class);
        serviceIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio40796_playlist.json");

        Audio40796_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * True when the service is connected and holds the same playlist as this screen, per
     * isSamePlaylist. Several controls act on the service only when this holds.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A URI counts as cached only when the cache service is bound and a file exists at the path it
     * reports.
     */
    private boolean isCached(String uri)
    {
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Builds share text: the title, then album, artist and year in brackets joined by commas with
     * absent parts left out, then the URI when shouldShareUri allows, all inside listening_to.
     * Example: title "News" with artist "Desk" and no album or year gives "News (Desk)". With no
     * title only the URI is used; a null item gives an empty description.
     */
    private String describeItem(AudioItem item)
    {
        String format = "";

        if (item != null) {
            format = item.title;

            if ((format != null) && (format.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean gotAlbum = (album != null) && (album.length() > 0);
                boolean gotArtist = (artist != null) && (artist.length() > 0);
                boolean gotYear = (year != null) && (year.length() > 0);

                if (gotAlbum || gotArtist || gotYear) {
                    format += " (";

                    if (gotAlbum) {
                        format += album;

                        if (gotArtist) {
                            format += ", " + artist;
                        }

                        if (gotYear) {
                            format += ", " + year;
                        }
                    }
                    else if (gotArtist) {
                        format += artist;

                        if (gotYear) {
                            format += ", " + year;
                        }
                    }
                    else if (gotYear) {
                        format += year;
                    }

                    format += ")";
                }

                if (item.shouldShareUri()) {
                    if (format.length() > 0) {
                        format += " ";
                    }

                    format += item.uri;
                }
            }
            else {
                String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    format = item.uri;
                }
                else {
                    format = "";
                }
            }
        }

        return getString(R.string.listening_to, format);
    }

    // Hands the new playlist to the audio service, keeping its current track when the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // If the service holds this screen's current list (isEqualTo), no index work is
                // needed. Otherwise the service's list must be the same playlist as the new one,
                // or the method returns without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is used only if it points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by URI, giving -1 when it is absent.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is not valid for the new list leaves the list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is carried over, so the rows show the right state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Handles replies from the playlist manager service. A loaded or expanded list replaces the
     * local one, takes the stored modes, is synced into the service and shown. A missing saved
     * file starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.telvoto.malayalamradionews.Audio40796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needSync is decided before playlist is replaced, so it compares the service's
                // list with the old local one. It is true when the service has no list or the same
                // list.
                boolean needSync = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newlist = Audio40796_PlaylistManager.getCurrentPlaylist();

                if (newlist != null) {
                    playlist = newlist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerUi();

                    // If the service turns out to be paused on this list, the blinker is stopped,
                    // as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            }
            else if ("com.telvoto.malayalamradionews.Audio40796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is built from the resources instead.
                startPlaylistExpand();
            }
            else if ("com.telvoto.malayalamradionews.Audio40796.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list but without the save, because the expand request
                // already asks the manager to save (SAVE_AFTER_EXPANDING). The spinner stops
                // whether or not a list arrived.
                boolean needSync = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newlist = Audio40796_PlaylistManager.getCurrentPlaylist();
                
                if (newlist != null) {
                    playlist = newlist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"com.telvoto.malayalamradionews.Audio40796.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.telvoto.malayalamradionews.Audio40796.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; only ERROR_EXPANDING has an effect here.
                String statusName = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                    case ERROR_EXPANDING: {
                        stopRefreshAnimation();
                    } break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Makes index the current track and asks the service to play it. The item comes from the
     * adapter, so nothing plays before refreshList has created one. Without a connected service
     * only the local index changes.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);

            startService(intent);

            // Forces updatePlayerUi to reload the title for the new track.
            trackTitleView = null;

            // If not yet bound, it binds with the same intent, and onServiceConnected then updates
            // the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Stores where the list is and what is playing. Example: with rows 3 to 9 fully visible it
     * stores 3; an empty or not yet laid out list gives NO_POSITION, stored as 0. commit writes
     * synchronously, so the values are on disk before this returns.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int seenIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (seenIndex == RecyclerView.NO_POSITION) {
                seenIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREF_LAST_SEEN, seenIndex);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_TRACK_POSITION, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            if (view.getId() == R.id.play) {
                // Play always hands this screen's list to the service and plays its current index,
                // or 0 without a playlist, even if the service was playing something else.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();

                    Analytics.trackEvent("Audio", "Play", "Audio40796");
                }
            }
            else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (view.getId() == R.id.prev) {
                // Previous and next drive the service only when it plays this list. Otherwise they
                // only move the local current index and redraw the rows, and with no playlist an
                // error toast appears.
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (view.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (view.getId() == R.id.indicator_shuffle) {
                // The indicator toggles shuffle and shows a toast naming the new state.
                boolean isNotShuffled = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);

                if (isNotShuffled) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (view.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's entries in line with this playlist and the
     * current playback. It returns true if it changed any entry, so the rows are redrawn. It reads
     * the activity's fields through activity and checks for cancellation before each item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio40796 activity;

        @Override
        protected final void onCancelled() { }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;

            // It needs both a playlist and the cache service. cacheAvailable and autoDownload are
            // read from CacheSettings once per run.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheAvailable = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylistCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list the current item is AudioItem.empty(),
                    // so no row here matches it.
                    AudioItem currentItem = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A persistent entry loses that flag unless the cache is available
                                // and the file is already cached.
                                if (cacheItem.persistent && !(cacheAvailable && activity.isCached(uri))) {
                                    activity.cacheService.setPersistent(uri, false);
                                    result = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                // With auto-download on, queued entries for downloadable,
                                // non-stream items start downloading.
                                if (autoDownload && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                }
                                else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) &&
                                         (!isPlaylistCurrent || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped service leaves the
                            // entry unchanged.
                            if (isPlaylistCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the playback service only the persistent-flag check runs.
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item != null) {
                            String uri = item.uri;
                            
                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).persistent
                                    && !(cacheAvailable && activity.isCached(uri))) {
                                activity.cacheService.setPersistent(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object results)
        {
            // results is the changed flag from doInBackground; the adapter redraws only when it is
            // true and the task was not cancelled.
            boolean isEmptyCache = (Boolean) results;

            if (!isCancelled()) {
                if (isEmptyCache) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the cache service and asks it to use this screen's cache file,
     * "Audio40796_cache.dat". A disconnect clears the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.requestCache("Audio40796_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Copies playback broadcasts into the controls, but only while the service plays this
     * playlist; broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                    intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState, because Enum.valueOf throws for a
                    // missing or unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                    // Playing refreshes the times and duration, shows pause, starts the blinker
                    // and makes the time visible.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    } break;
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.stop();
                        }
                    } break;
                    // Stopped sets the seek bar and time back to zero and shows play. It blanks
                    // the title unless the title already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                    } break;
                    // Preparing shows the new title and the pause button at once and resets
                    // progress for the coming track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                    } break;
                    default:
                        break;
                    }

                    // Every state change redraws the rows so they reflect the new state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) {
                    // A position update moves the seek bar only once the bar has been looked up,
                    // and the time label follows the same value.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. While the service is stopped and a real title
                    // is showing, any new text blanks the title instead.
                    String text = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");

                    if ((text == null) || (text.length() == 0)){
                        text = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTrackTitle(text);
                }
                else if (!"com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)
                        && "com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) {
                    // An error broadcast puts its message in the title line.
                    String errorMessage = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's DOWNLOADED and ALREADY_IN_CACHE broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track of this playlist that "Download and play" has cached plays as a clicked one.
            if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null) {
                // The URI is matched against this playlist; -1, meaning the track is not in this
                // list, is ignored.
                int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                if (index >= 0) {
                    playTrackAt(index);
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

            if (!"com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Named preferences shared by all instances, unlike getPreferences, which is private to this
     * activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Repeat mode comes from preferences and is OFF when never set. The playlist, then the
     * service, then OFF are consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for shuffle under PLAYLIST_MODE, which is SEQUENTIAL when never set.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * OFF shows the plain repeat icon in the idle tint, ONE_TRACK shows the repeat-one icon in the
     * active tint, and ALL_TRACKS shows the plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (mode) {
            case OFF: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } break;
            case ONE_TRACK: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } break;
            case ALL_TRACKS: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } break;
            default: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } break;
            }
        }
    }

    /**
     * SHUFFLE only switches to the active tint and keeps the current icon. SEQUENTIAL and any
     * other value reset the icon and use the idle tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (view != null) {
            switch (mode) {
            case SHUFFLE: {
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } break;
            case SEQUENTIAL: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, updates the indicator and stores
     * the mode under REPEAT_MODE. It shows the message only when one is given; the menu passes
     * null, so no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets shuffle on the local list and reshuffles it when switching to SHUFFLE. The service's
     * list gets the same mode and is reshuffled only if hasSameOrder says its order differs from
     * the local list, or when there is no local list. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Tint for play, pause, previous, next, the time and title texts, and for active mode
     * indicators; set by applyThemeColors.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * One toast is reused for every message, so quick toggles replace its text instead of queuing
     * new toasts.
     */
    private Toast toast = null;
    /**
     * Each tick flips the current-time label between visible and invisible; blinkOn holds the next
     * state.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = blinkOn ? false : true;
            }
        }
    });
    private boolean blinkOn = false;

    private void showToast(String message)
    {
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

    /**
     * Stores the request, then makes sure storage can be written before setting the sound. Without
     * the permission it either shows a rationale first or asks directly, and
     * onRequestPermissionsResult finishes the job. With the permission it calls setAsSound at once
     * and clears the pending request.
     */
    private void ensureStorageThenSet(final int requestCode, final int soundType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The rationale's OK asks for the permission with the stored request
                            // code, so onRequestPermissionsResult knows which sound type to set.
                            ActivityCompat.requestPermissions(Audio40796.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                        } break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                        } break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };

                showPermissionDialog(message, listener, onCancelListener);

            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            switch (requestCode) {
            case REQUEST_RINGTONE: {
                setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
            } break;
            case REQUEST_NOTIFICATION_SOUND: {
                setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
            } break;
            case REQUEST_ALARM_SOUND: {
                setAsSound(soundType, RingtoneManager.TYPE_ALARM);
            } break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Sets the track at index as a sound of the given RingtoneManager type. External storage must
     * be mounted, the index valid and the track not a live stream, and a ringtone also needs phone
     * service. SetRingtoneService does the work from the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other type;
     * setAsSound, its only caller, passes only those three.
     */
    private String getSoundTypeName(int type)
    {
        String name;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name =  getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name =  getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name =  getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Derives the active and idle tints and applies them to the controls. White means the primary
     * text colour of the toolbar theme; any other value is used as the active tint directly. The
     * idle tint comes from the theme's secondary text colour for that active tint.
     */
    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == Color.WHITE) {
            int toolbarThemeID = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);

            if (toolbarThemeID != 0) {
                Context context = ThemeUtils.themedContext(this, toolbarThemeID);
                activeColor = ThemeUtils.primaryTextColor(context);
            }
        }
        else {
            activeColor = primaryColor;
        }

        // Without a toolbar theme the idle tint equals the active one.
        inactiveColor = activeColor;

        int toolbarThemeID = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);

        if (toolbarThemeID != 0) {
            Context context = ThemeUtils.themedContext(this, toolbarThemeID);
            inactiveColor = ThemeUtils.secondaryTextColor(context, activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }
    
    /**
     * Connects the services and receivers that onStop releases, then refreshes the controls.
     * playerType is read from the podcast preferences on each start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Both services are bound together under the bind flags; the player connection then
        // reconciles playlists in onServiceConnected.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, pairing with onStop, which
        // unregisters it and sets the field to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.Audio40796.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.telvoto.malayalamradionews.Audio40796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.telvoto.malayalamradionews.Audio40796.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.telvoto.malayalamradionews.Audio40796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.telvoto.malayalamradionews.Audio40796.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, intentFilter);
        }

        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) registerReceiver(cacheServiceReceiver, intentFilter);
        }

        updatePlayerUi();
    }

    /**
     * Syncs the seek bar, times and buttons with the service. The bar is enabled only while the
     * service plays this playlist; otherwise it is disabled and its position left as it is.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track duration in the service's units. A position or
                    // duration of -1 shows as 0:00.
                    seekBar.setMax(audioService.getDuration());
                    
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // While the service is playing, progressUpdater takes over and refreshes the
                    // bar every 1000 ms.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while this playlist is playing; the time
                        // label follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service. An
     * empty playlist carrying the fixed id and the stored modes is seeded through the static
     * setter first, then the array resource ids and file name are sent with SAVE_AFTER_EXPANDING.
     * The result arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void startPlaylistExpand()
    {
        Intent expandIntent = new Intent("com.telvoto.malayalamradionews.Audio40796.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio40796_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio40796.this);
        builder.id = "Audio40796/playlist_350193_377069_40796";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio40796_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", R.array.Audio40796_track_files);
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio40796_track_titles);
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio40796_track_descriptions);
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio40796_track_types);
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio40796_playlist.json");
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Closes the progress dialog after a failed file, asset or stream read; posted through handler
     * so it runs on the main thread.
     */
    private class FileErrorRunnable implements Runnable
    {
        private AudioItem item;
        private Audio40796 activity;

        FileErrorRunnable(Audio40796 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            if (activity != null) {
                activity.removeDialog(FIND_ITEM_INFO_DIALOG);
            }
        }
    }

    /**
     * Closes the progress dialog when there is no item to look up.
     */
    private class NullItemRunnable implements Runnable
    {
        private Audio40796 activity;

        NullItemRunnable(Audio40796 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            if (activity != null) {
                activity.removeDialog(FIND_ITEM_INFO_DIALOG);
            }
        }
    }

    /**
     * Receives file or asset tags from the metadata task. It copies artist, album and year, the
     * year only when SDK_INT is at least 14, and posts TrackInfoRunnable to show them on the main
     * thread.
     */
    private class FileMetadataListener implements TrackInfoListener
    {
        private AudioItem item;
        private Audio40796 activity;

        FileMetadataListener(Audio40796 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata)
        {
            if (activity != null) {
                activity.trackInfoTask = null;

                if (item != null) {
                    String artist = null;
                    String album = null;
                    String year = null;

                    if (metadata != null) {
                        try {
                            artist = metadata.artist;
                            album = metadata.album;

                            if (Build.VERSION.SDK_INT >= 14) {
                                year = metadata.year;
                            }
                        }
                        catch (IllegalArgumentException e) {
                            // Missing metadata leaves the fields empty
                        }
                    }
                    
                    if (handler != null) {
                        handler.post(new TrackInfoRunnable(activity, item, artist, album, year));
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new NullItemRunnable(activity));
                    }
                    
                    Analytics.trackDetailEvent(activity.getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)");
                }
            }
        }

        /**
         * A missing file closes the progress dialog and forgets the task.
         */
        public final void onFileNotFound()
        {
            if (handler != null) {
                handler.post(new FileErrorRunnable(activity, item));
            }

            activity.trackInfoTask = null;
        }
    }

    /**
     * Receives live-stream metadata. A result goes to showTrackInfo. An error stores the URL in
     * lastBadPageHtml and closes the progress dialog, and the next request for that stream then
     * opens the dialog without fetching.
     */
    private class RemoteMetadataListener implements MetadataFetchTask.ResultListener
    {
        private AudioItem item;
        private Audio40796 activity;

        RemoteMetadataListener(Audio40796 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(StreamMetadata metadata)
        {
            if (activity != null) {
                activity.trackInfoTask = null;

                if (item != null) {
                    activity.showTrackInfo(item, metadata);
                }
                else {
                    if (handler != null) {
                        handler.post(new NullItemRunnable(activity));
                    }
                    
                    Analytics.trackDetailEvent(activity.getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)");
                }
            }
        }

        @Override
        public final void onError(String url, int code)
        {
            activity.trackInfoTask = null;
            activity.lastBadPageHtml = url;

            if (handler != null) {
                handler.post(new FileErrorRunnable(activity, item));
            }
        }
    }

    /**
     * Swaps the progress dialog for the info dialog of a file, using its tags, title and
     * description and an empty stream section.
     */
    private class TrackInfoRunnable implements Runnable
    {
        private String artist;
        private String album;
        private String year;
        private AudioItem item;
        private Audio40796 activity;

        TrackInfoRunnable(Audio40796 activity, AudioItem item, String artistName, String albumName, String albumYear)
        {
            this.activity = activity;
            this.item = item;
            artist = artistName;
            album = albumName;
            year = albumYear;
        }

        @Override
        public final void run()
        {
            if (activity != null) {
                activity.removeDialog(FIND_ITEM_INFO_DIALOG);

                activity.trackInfoArtist = artist;
                activity.trackInfoAlbum = album;
                activity.trackInfoYear = year;

                activity.trackInfoTitle = item.title;
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;

                activity.showingTrackInfo = true;
                activity.showDialog(TRACK_INFO_DIALOG);

                if (isNewBadPage(item.uri)) {
                    Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
                }
                else {
                    Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            }
        }
    }
    
    /**
     * Builds the per-track menu. The group id selects the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the item id carries the row position that
     * onContextItemSelected reads back. The ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
     /**
      * Runs the chosen per-track action; the group id picks the action and the item id is the
      * track index.
      */
     @Override
     public boolean onContextItemSelected(MenuItem item)
     {
         boolean handled = true;
         int selectedIndex = item.getItemId();

         // Item id -1 carries no track index and goes to the base class.
         if (selectedIndex == -1) {
             handled = super.onContextItemSelected(item);
         }
         else {
             switch (item.getGroupId()) {
             // Group 19 deletes the track's cache entry, directly when the cache service is bound
             // and through a DELETE intent otherwise.
             case 19:
                 if (playlist != null) {
                     AudioItem pathItem = playlist.getItem(selectedIndex);
                     if (pathItem != null) {
                         if (cacheService != null) {
                             cacheService.deleteItem(pathItem.uri);
                         }
                         else {
                             Context appContext = getApplicationContext();
                             Intent cacheIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE", null, appContext, AudioCacheService.class);
                             cacheIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", pathItem.uri);
                             startService(cacheIntent);
                         }
                     }
                 }
                 break;
             // Group 13 cancels a running download and needs the bound cache service.
             case 13:
                 if ((playlist != null) && (cacheService != null)) {
                     AudioItem item2 = playlist.getItem(selectedIndex);
                     if (item2 != null) {
                         cacheService.cancelDownload(item2.uri);
                     }
                 }
                 break;
             // Group 12 downloads without playing. Group 11 downloads with autoplay, and
             // AudioCacheServiceReceiver then plays the track. Both skip live streams and items
             // that cannot be downloaded.
             case 12:
                 if (playlist != null) {
                     AudioItem item1 = playlist.getItem(selectedIndex);
                     if ((item1 != null) && (item1.isDownloadable()) && !(item1.type.isLiveStream())) {
                         if (cacheService != null) {
                             cacheService.downloadAudio(item1.uri, false, false);
                         }
                         else {
                             Context appContext = getApplicationContext();
                             Intent cacheIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                             cacheIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", item1.uri);
                             cacheIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
                             startService(cacheIntent);
                         }
                     }
                 }
                 break;
             case 11:
                 if (playlist != null) {
                     AudioItem item1 = playlist.getItem(selectedIndex);
                     if ((item1 != null) && (item1.isDownloadable()) && !(item1.type.isLiveStream())) {
                         if (cacheService != null) {
                             cacheService.downloadAudio(item1.uri, false, true);
                         }
                         else {
                             Context appContext = getApplicationContext();
                             Intent cacheIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                             cacheIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", item1.uri);
                             cacheIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
                             startService(cacheIntent);
                         }
                         
                         getEventKey();
                         getActivityTitleForAnalytics();

                         Analytics.trackEvent("Audio", "Play", "Audio40796");
                     }
                 }
                 break;
             // Group 6 opens the progress dialog for the track; preparing that dialog starts the
             // metadata fetch.
             case 6:
                 if (playlist != null) {
                     AudioItem item2 = playlist.getItem(selectedIndex);
                     
                     if (item2 != null) {
                         item2.type.isLiveStream();
                         pendingItem = item2;
                         showDialog(FIND_ITEM_INFO_DIALOG);
                     }
                 }
                 break;
             // Groups 14 and 15 play the chosen track.
             case 14:
             case 15:
                 playTrackAt(selectedIndex);
                 getEventKey();
                 getActivityTitleForAnalytics();
                 Analytics.trackEvent("Audio", "Play", "Audio40796");
                 break;
             // Groups 1 to 3 set the track as a sound. They go straight to the storage check when
             // writing settings is allowed and through the write-settings prompt otherwise; the
             // selected index travels as the pending sound type.
             case 1:
                 if (ringtoneAllowed) {
                     if (canWriteSettings()) {
                         ensureStorageThenSet(REQUEST_RINGTONE, selectedIndex);
                     }
                     else {
                         showWriteSettingsDialog(REQUEST_RINGTONE, selectedIndex);
                     }
                 }
                 break;
             case 2:
                 if (notificationAllowed) {
                     if (canWriteSettings()) {
                         ensureStorageThenSet(REQUEST_NOTIFICATION_SOUND, selectedIndex);
                     }
                     else {
                         showWriteSettingsDialog(REQUEST_NOTIFICATION_SOUND, selectedIndex);
                     }
                 }
                 break;
             case 3:
                 if (alarmAllowed) {
                     if (canWriteSettings()) {
                         ensureStorageThenSet(REQUEST_ALARM_SOUND, selectedIndex);
                     }
                     else {
                         showWriteSettingsDialog(REQUEST_ALARM_SOUND, selectedIndex);
                     }
                 }
                 break;
             // Group 16 pauses and group 17 stops, only when the chosen row is the current track
             // of the list the service plays.
             case 16:
                 if ((audioService != null) && (playlist != null)) {
                     Playlist servicePlaylist = audioService.getPlaylist();
                     boolean isPlayingThisPlaylist = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(selectedIndex);

                     if (isPlayingThisPlaylist) {
                         audioService.playerType = 0;
                         audioService.setAutoPlay(false);

                         Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                         startService(pauseIntent);
                     }
                 }

                 break;
             case 17:
                 if ((audioService != null) && (playlist != null)) {
                     Playlist servicePlaylist = audioService.getPlaylist();
                     boolean isPlayingThisPlaylist = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(selectedIndex);

                     if (isPlayingThisPlaylist) {
                         audioService.playerType = 0;
                         audioService.setAutoPlay(false);

                         Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                         startService(stopIntent);
                     }
                 }
                 break;
             // Group 18 restarts the current track at 0 and resets its saved cache progress; for
             // any other track only the cache progress is reset. The rows redraw when anything
             // changed.
             case 18:
                 if ((audioService != null) && (playlist != null)) {
                     Playlist servicePlaylist = audioService.getPlaylist();
                     boolean isPlayingThisPlaylist = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(selectedIndex);
                     boolean doUpdate = false;

                     if (isPlayingThisPlaylist) {
                         audioService.playerType = 0;
                         audioService.setAutoPlay(false);
                         audioService.seekTo(0);

                         if (cacheService != null) {
                             cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                         }

                         doUpdate = true;
                     }
                     else if (cacheService != null) {
                         cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                         doUpdate = true;
                     }

                     if (doUpdate) {
                         RecyclerView.Adapter adapter = playlistView.getAdapter();

                         if (adapter != null) {
                             adapter.notifyDataSetChanged();
                         }
                     }
                 }

                 break;
             // Group 4 shares the description of the chosen track, falling back to the station
             // name when the text is empty.
             case 4:
                 if (shareAllowed) {
                     Intent sendIntent = null;
                     
                     if (playlist != null) {
                         AudioItem pathItem = playlist.getItem(selectedIndex);
                         
                         if (pathItem != null) {
                             String message = describeItem(pathItem);

                             if (message.length() == 0) {
                                 message = getString(R.string.listening_to, StationNames.getStationName(this, defaultColor));
                             }

                             sendIntent = new Intent();
                             sendIntent.setAction(Intent.ACTION_SEND);
                             sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                             sendIntent.setType("text/plain");
                         }
                         else {
                             Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                         }
                     }
                     else {
                         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     }
                     
                     if (sendIntent != null) {
                         startActivity(sendIntent);
                     }
                 }
                 break;
             default:
                 return super.onContextItemSelected(item);
             }
         }
         
         return handled;
     }

    /**
     * A tap plays that row and records a play event; a negative index is ignored.
     */
    @Override
    public final void onTrackClick(int index)
    {
        if (index >= 0) {
            playTrackAt(index);

            getEventKey();
            getActivityTitleForAnalytics();

            Analytics.trackEvent("Audio", "Play", "Audio40796");
        }
    }

    /**
     * Repeats every 1000 ms while the service plays, moving the bar and time label, and stops
     * rescheduling once playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
