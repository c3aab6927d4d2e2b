/*
 * Runs one radio screen: it lists a playlist in a RecyclerView, drives playback through a bound
 * AudioService and handles downloads through a bound AudioCacheService. When the resource arrays
 * mark the playlist as expandable, Radio71962_PlaylistManager loads, expands or saves it as JSON
 * and reports back through broadcasts. Otherwise the playlist is built straight from the resource
 * arrays in onCreate. onStart binds both services and registers four broadcast receivers, and
 * onStop undoes all of it, so service references and receivers can be absent between those calls.
 * Track info and ringtone setting are multi-step asynchronous flows; pendingTrackItem,
 * pendingRingtoneType and pendingTrackIndex carry their state across dialogs, permission prompts
 * and activity recreation.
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

public class Radio71962 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;

    /**
     * Context menu group ids. Each entry added to a track's context menu uses the group to name
     * the action and the item id to carry the track index, so onContextItemSelected can recover
     * both from the MenuItem alone.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Groups handled by onContextItemSelected that act on the cache (download and play, enqueue,
     * cancel, delete) or on the playback of one track (play, start, pause, stop, reset).
     */
    private static final int CONTEXT_MENU_GROUP_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ENQUEUE = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXT_MENU_GROUP_PLAY_THIS_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_START_THIS_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_THIS_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_THIS_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_THIS_TRACK = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Request codes for the ringtone flow. Values 1 to 3 also serve as the sound kind passed
     * around as ringtoneType, are used as the requestCode for requestPermissions, and are mapped
     * to RingtoneManager types only at the end. The value 50 is the startActivityForResult code
     * for the system write-settings screen and stays apart from 1 to 3.
     */
    private final static int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private final static int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private final static int PERMISSIONS_REQUEST_SET_ALARM = 3;
    private final static int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private final static int DIALOG_SHOW_TRACK_INFO = 2;
    private final static int DIALOG_SHOW_TRACK_INFO_PROGRESS = 3;

    /**
     * Track whose info is being fetched. It is set when the user picks "track info" and cleared by
     * showTrackInfo, by a cancelled progress dialog, by an asset open failure and by onDestroy. It
     * is saved as a parcelable, so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    private String statusText;

    /**
     * Texts shown by the track info dialog. They are filled by showTrackInfo or by the asset error
     * path and are saved and restored with the instance state. A null or empty value hides that
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog, and it is reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Keys for persisted and saved state. The list position, current track and playback state go
     * to the activity's private preferences in savePlaylistPosition. The others go into the
     * instance state Bundle.
     */
    private static final String KEY_LAST_LIST_POSITION = "listIndex";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYBACK_STATE = "playerState";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_METADATA = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    /**
     * -1 means "not resolved yet"; onCreate fills it from StationNames. Share actions use the
     * station name as their fallback text.
     */
    int defaultStationIndex;
    private PlayerType playerMode;

    /**
     * Colours used to tint the control bar and buttons; onToolbarSwatchReady and applyThemeColors
     * replace the constructor's initial values.
     */
    private int toolbarSwatchColor;
    private int themeAccentColor;
    private int themeToolbarColor;
    private Toast toast;

    /**
     * Obtained through the binder in onServiceConnected and cleared only in onDestroy, so it can
     * still point at the service after onStop. Every use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound turns true once the connection callback arrives. serviceBindRequested turns
     * true as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending. onStop resets both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;

    /**
     * Set by cacheServiceConnection. Context menu actions fall back to sending intents to
     * AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Switches for the context menu entries and their handlers. The constructor turns ringtone,
     * notification and alarm off and share on; nothing shown here changes them afterwards.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareActionEnabled;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Pending ringtone request, with -1 meaning none. It holds one of the
     * PERMISSIONS_REQUEST_SET_* codes rather than a RingtoneManager type, together with the track
     * index, while a permission dialog or the settings screen is open. Every exit of the flow
     * resets both fields to -1.
     */
    private int pendingRingtoneType;
    private int pendingTrackIndex;

    /**
     * Background reconciliation of cache entries; onStop cancels it.
     */
    private CacheRefreshTask cacheTask;
    private CacheServiceHolder cacheLoader;

    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * True when the resource arrays say the playlist must be expanded by the manager service. That
     * enables the refresh action, the load and save on lifecycle events and the broadcast-driven
     * playlist path.
     */
    private boolean playlistExpandable;

    /**
     * URL of the last stream whose metadata fetch reported an error. isNewBadHtml compares against
     * it so the same failing stream is not fetched again. volatile makes a write from any thread
     * visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, that is, while a
     * configuration change recreates the activity.
     */
    private boolean retaining;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists
     * and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True only on a fresh launch without saved state. The first of refreshPlaylistView or
     * onServiceConnected that has both a playlist and the service may start track 0, then clears
     * it so autoplay happens at most once.
     */
    private boolean autoPlayPending;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Toggled by the blink runnable to alternate the time text between visible and invisible while
     * playback is paused.
     */
    private boolean blinkOn = false;

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation;

    /**
     * Created with the no-argument constructor on the thread that builds the activity, so posted
     * runnables run on that looper. It moves dialog work out of metadata task callbacks and defers
     * removeDialog calls.
     */
    private final Handler handler = new Handler();
    /**
     * Blinks the elapsed time while paused. It is started on Paused and stopped on Stopped,
     * Playing and Preparing, each time forcing the view back to visible, and stopped in onDestroy.
     */
    private BlinkTimer blinkTimer;
    /**
     * Repeats every second while the service is playing to move the seek bar and time text.
     */
    private Runnable progressUpdater;

    /**
     * Sets the defaults that onCreate and the lifecycle methods rely on, and builds the two
     * runnables that update the time display.
     */
    public Radio71962() {
        defaultStationIndex = -1;

        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareActionEnabled = true;

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;

        playerMode = PlayerType.STREAM;

        toast = null;

        themeAccentColor = -536870913;
        themeToolbarColor = -536870913;

        serviceBound = false;
        serviceBindRequested = false;

        blinkOn = false;

        lastRotation = -1;

        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each run flips the time view's visibility and then the flag, so consecutive runs
                // alternate between visible and invisible. It does nothing until the view has been
                // looked up.
                if (timeCurrentView != null) {
                    if (blinkOn) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });

        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // A position of -1 means the service has none, so the bar receives -1 and the text
                // shows "0:00". Otherwise the text is the TimeFormatter form of the position.
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }

                        // The runnable re-posts itself only while the service reports playing, so
                        // the loop ends by itself on pause or stop. updateNowPlayingUi starts it
                        // again on the next Playing state.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            setTimeText("0:00");
                        }

                        // With no seek bar, the time view's queue carries the next tick one second
                        // later.
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // A swatch of -1 means none was found, and the control bar keeps its colour. The theme
        // colours are applied in either case.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;

            LinearLayout controlsHolder = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsHolder != null) {
                controlsHolder.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71962_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void applyThemeColors(int primaryColor) {
        // When primaryColor is -1, the accent becomes the primary text colour of the toolbar
        // theme. If the theme attribute resolves to 0, the accent keeps its previous value.
        if (primaryColor == -1) {
            int accentRes = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if (accentRes != 0) {
                Context accentContext = ThemeUtils.themedContext(this, accentRes);
                themeAccentColor = ThemeUtils.primaryTextColor(accentContext);
            }
        } else {
            themeAccentColor = primaryColor;
        }

        // The toolbar colour starts equal to the accent and is replaced by the toolbar theme's
        // secondary text colour when that theme exists. It is computed here but only the accent is
        // applied below.
        themeToolbarColor = themeAccentColor;
        int toolbarRes = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (toolbarRes != 0) {
            Context toolbarContext = ThemeUtils.themedContext(this, toolbarRes);
            themeToolbarColor = ThemeUtils.secondaryTextColor(toolbarContext, themeAccentColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps the icon's shape and
        // replaces its colour. The title and time texts take the same accent.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeAccentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeAccentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows pause instead of play only when the service is playing and its playlist is this
     * screen's. Playback of another playlist leaves the play button visible, so tapping it
     * switches the service to this list. The buttons are looked up lazily because onCreate may run
     * before the controls stub is inflated.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlaying = isPlaying;
        if (isPlaying) {
            showPlaying = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the view up lazily; a missing view makes this a no-op.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState can restore the
     * title later. onStop and playTrackAt null trackTitleView, which forces a fresh lookup here.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs setContentView, so the views found below exist from this point.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio71962_activity_title);

        // Inflates the radio controls into the stub. NO_ID leaves the inflated root's own id in
        // place. A null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control gets this activity as its click listener; onClick dispatches on the view
        // id.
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

        // The RecyclerView is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultStationIndex == -1) {
            defaultStationIndex = StationNames.getDefaultStationId(this);
        }

        boolean isGetting = false;

        // Restores the track info state. isGetting is true when a fetch was pending or the info
        // dialog was showing; onCreate then reads the playlist without its cached age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_METADATA);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

            if (pendingTrackItem != null) {
                isGetting = true;
            } else {
                isGetting = showingTrackInfo;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // A restored title is written back to the view at once, before any service connection.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Autoplay is offered only on a fresh start, never after rotation or process recreation
        // with saved state.
        autoPlayPending = savedInstanceState == null;

        // When the manager is not already busy, choose how to get the playlist. Expandable lists
        // are loaded from the saved JSON; others are built synchronously from resources.
        if (!Radio71962_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio71962_track_types, R.array.Radio71962_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Skip the cached copy while track info is shown or being fetched.
                long maxAgeMS;
                if (showingTrackInfo || isGetting) {
                    maxAgeMS = 0;
                } else {
                    // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, the same value
                    // onRestart passes as a literal.
                    maxAgeMS = 1000 * 60 * 60 * 24;
                }

                // The loaded list arrives later through PlaylistManagerReceiver, so playlist stays
                // null until then.
                loadPlaylist(maxAgeMS);
            } else {
                // Builds the list straight from the four parallel resource arrays. The id string
                // is the same one expandPlaylist uses, and repeat starts OFF.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = "Radio71962/radio_playlist_350193_377069_71962";
                Playlist.PlaylistExpander config = builder.fromResources(this,
                        R.array.Radio71962_track_files, R.array.Radio71962_track_titles,
                        R.array.Radio71962_track_descriptions, R.array.Radio71962_track_types);

                config.source = Playlist.PlaylistSource.AUTOMATIC;
                config.shuffleMode = getPlaylistMode();
                config.repeatMode = Playlist.RepeatMode.OFF;

                config.ownerClassName = getClass().getName();
                playlist = config.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already loading from an earlier instance, so its broadcast will
            // deliver the playlist. Only a fresh start needs to recompute the expandable flag;
            // otherwise it came from saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio71962_track_types, R.array.Radio71962_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner if an expansion is in flight. startRefreshAnimation defers it
            // until the menu exists.
            if (Radio71962_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies the theme-derived colours first; onToolbarSwatchReady may override them later
        // with a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time one of the managed dialogs is shown, so this code both refreshes the info
        // dialog and starts the fetch behind the progress dialog.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Fills the info dialog only while showingTrackInfo is true and the view has been
            // inflated in onCreateDialog.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView nameTv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (nameTv != null) {
                    // An empty or null title falls back to the "no title" string, so the header is
                    // never blank.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        nameTv.setText(trackInfoTitle);
                    } else {
                        nameTv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading, line;
                TextView text;

                // Each section has a heading, a divider and a text. All three are shown together
                // when the value has text and hidden with GONE when it is null or empty, so empty
                // sections take no space.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album section, with the same show or hide rule as the artist section.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year section, with the same rule.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Stream statistics section, filled by showTrackInfo from the stream's metadata.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Description section. Only this one restores the scroll offset, because the
                // description is the part that can be long.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Setting the text changes the content height, so the scroll is posted
                            // to run after layout. Otherwise the restored trackInfoScrollY could
                            // be clamped against the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_SHOW_TRACK_INFO_PROGRESS) {
            // Starts the metadata fetch for the item chosen in the context menu.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch metadata from the item's uri, unless that uri is the one that
                // last failed; in that case the dialog shows at once with empty metadata.
                if (item.type.isLiveStream()) {
                    String html = item.uri;
                    if (isNewBadHtml(html)) {
                        pendingTrackItem = item;
                        // Both results go through showTrackInfo, with null replaced by
                        // StreamMetadata.empty(). An error only records the failing url, so the
                        // next request for the same stream skips the fetch.
                        MetadataFetchTask.ResultListener listener =
                                new MetadataFetchTask.ResultListener() {
                                    @Override
                                    public final void onResult(final StreamMetadata metadata) {
                                        if (metadata != null) {
                                            showTrackInfo(item, metadata);
                                        } else {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    }

                                    @Override
                                    public final void onError(final String url, final int code) {
                                        lastBadHtml = url;
                                    }
                                };

                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        // Kept so the progress dialog's cancel listener and onDestroy can cancel
                        // the task.
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{html});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Local tracks read their tags either from a bundled asset or from a file
                    // path, through the same result listener.
                    pendingTrackItem = item;

                    MetadataFetchTask.ResultListener listener =
                            new MetadataFetchTask.ResultListener() {
                                @Override
                                public final void onResult(final StreamMetadata metadata) {
                                    if (metadata != null) {
                                        showTrackInfo(item, metadata);
                                    } else {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                }
                            };

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            AssetFileDescriptor fileDescriptor;
                            String assetName = item.uri;
                            // The playlist folder is prefixed when it is set, so folder "tracks"
                            // and uri "a.mp3" open the asset "tracks/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }

                            fileDescriptor = getAssets().openFd(assetName);

                            assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            // If the asset cannot be opened, there is no task to wait for. The
                            // progress dialog is replaced by an info dialog built only from the
                            // item's title and description.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                // Posted so the dialog changes run after the current showDialog
                                // call has finished.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);

                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOW_TRACK_INFO);

                                        Analytics.trackDetailEvent("Radio", "Show Track Info",
                                                "Error getting track info");
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed in a posted runnable once its show has completed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                        }
                    });
                }

                Analytics.trackDetailEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the service reference and cancels any metadata fetch so its callbacks do not touch
        // this finished activity. Stopping the blink timer ends its posted toggles.
        audioService = null;

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and the playlist's index and state to preferences
        // whenever the screen leaves the foreground.
        savePlaylistPosition();
        retaining = false;
    }

    @Override
    protected void onRestart() {
        // On return from the stopped state, an expandable playlist is refreshed according to the
        // manager's status. EXPANDED triggers a new expansion, SAVED reloads with the one-day age
        // limit, and any other status leaves it alone.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio71962_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration change; onPause clears the flag again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pending fetch item, the last failing url and the dialog texts, so onCreate can
        // rebuild the track info flow after recreation.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(KEY_LAST_BAD_METADATA, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read only while the dialog is showing. Otherwise the key is left
        // out and onCreate's default of 0 applies.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // The spinner and refresh flags are saved so onCreateOptionsMenu of the new instance keeps
        // or drops the refresh item and restarts the spinner.
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog (back key) cancels the running fetch and forgets
                // the item, so showTrackInfo is not reached for it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            } case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState look
                // up its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag. A closed dialog is then
                                // neither refilled nor restored as showing after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            } default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the action bar with its icon; with sharing disabled the item is
        // removed.
        if (shareActionEnabled) {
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

        // The refresh item is remembered for the spinner. A spinner requested before the menu
        // existed starts here, which is the only place refreshItem becomes non-null.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat changes apply only once a playlist exists; without one, the superclass gets
            // the item.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.stop) {
            // Stop goes to the service as a start command with its stop action. Without a bound
            // service nothing happens, but the item still counts as handled.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

            handled = true;
        } else if (id == R.id.share) {
            String shareText = "";

            if ((audioService != null) && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();

                if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.shouldShareUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem currentItem = playlist.getCurrentItem();
                shareText = buildTrackLabel(currentItem);
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        StationNames.getStationName(this, defaultStationIndex));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

            startActivity(intent);

            handled = true;

        } else if (id == R.id.refresh) {
            savePlaylistPosition();
            expandPlaylist();

            String eventType = getAnalyticsEvent();
            String eventDetail = getActivityTitleForAnalytics();

            Analytics.trackEvent("Radio", "Refresh", "Radio71962");
            Analytics.trackDetailEvent("Radio", "Refresh", null);

            handled = true;
        } else {
            handled = false;
        }

        boolean nextHandled;
        if (handled) {
            nextHandled = true;
        } else {
            nextHandled = super.onOptionsItemSelected(item);
        }

        return nextHandled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the grant is checked with canWriteSettings
        // rather than resultCode. A grant continues with the storage-permission step for the
        // remembered track.
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            // The user has opened Settings to grant the WRITE_SETTINGS permission.
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // they haven't granted the permission.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The body is empty and super is not called, so the superclass does nothing when the user
     * leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play hands this playlist to the service and starts its play action at the
                // current index, or at 0 with no playlist. The player type 3 is set both on the
                // service and in the intent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));

                    intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    String eventType = getAnalyticsEvent();
                    String eventDetail = getActivityTitleForAnalytics();

                    Analytics.trackEvent("Radio", "Play", "Radio71962");
                }
            } else if (id == R.id.pause) {
                // Pause and stop are plain service commands and need a bound service.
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
                // Previous and next go through the service when it is playing this list. Otherwise
                // only the local cursor moves and the rows are redrawn to show the new current
                // track.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio71962.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio71962.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE according to getPlaylistMode and shows
                // the matching toast.
                Playlist.ShuffleMode mode = getPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));

                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));

                }
            } else if (id == R.id.indicator_repeat) {
                // The switch picks the next repeat mode from mode, which is set to OFF just above,
                // so a tap sets ONE_TRACK and shows the repeating-current-song toast.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));

                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is reread on every start, so a change made elsewhere while stopped
        // takes effect.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with BIND_AUTO_CREATE, which creates the service if needed. The START action and
        // player type extra travel with the binding intent. The flags stop a second bind while one
        // is pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it only when the connection
        // has arrived.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every start and stop pair registers and unregisters it once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.telvoto.malayalamradionews.Radio71962.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        // audioService survives onStop, so a restarted activity refreshes its controls here before
        // the new connection callback arrives.
        updateNowPlayingUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving, unless a save is already
        // running.
        if (playlistExpandable && !Radio71962_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again. The audioService reference
        // itself is kept.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) { unbindService(cacheServiceConnection); cacheBound = false; }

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

        // Drops cached views so later lookups find them again. updateNowPlayingUi relies on a null
        // title view to rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Matches the two actions broadcast by SetRingtoneService; neither branch changes any state
     * here.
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
     * Mirrors service broadcasts into the controls, but only while the service's playlist is this
     * screen's. Broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                    int playerType = intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws if the extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Stopped: {
                            // Stopped resets the seek bar, time and buttons and stops the blink
                            // with the time left visible. A real track title is cleared to blank,
                            // while the no_track placeholder stays.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        } case Paused: {
                            // Paused starts blinking the time; the progress loop has already ended
                            // because isPlaying is false.
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;
                        } case Playing: {
                            // Playing rewrites the time, starts the progress loop through
                            // updateNowPlayingUi and shows pause.
                            updateNowPlayingUi();

                            updatePlayPauseButtons(true);

                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            break;
                        } case Preparing: {
                            // Preparing shows the service's title and the pause button right away
                            // and resets the time to "0:00" before the new track starts.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");

                            break;
                        } default: {
                            break;
                        }
                    }

                    // Every state change redraws the rows, since each row can show its own
                    // playback state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) {
                    // A position broadcast moves the bar when one exists; the time text is updated
                    // either way.
                    if (seekBar != null) {
                        final int seekPosition = intent.getIntExtra(
                                "com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        final int seekPosition = intent.getIntExtra(
                                "com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);

                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");

                    // An empty title becomes the no_track placeholder. While the service is
                    // stopped and a real title is shown, any new text is replaced by blank,
                    // matching the Stopped handling.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) &&
                                (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) {
                    // Error text from the service replaces the title line; a missing message
                    // leaves it unchanged.
                    String errorMessage = intent.getStringExtra(
                            "com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED
     * starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the old playlist. A service with no playlist also counts, so it gets the
                // new one.
                boolean playingPlaylist = false;

                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {

                    playingPlaylist = true;
                }

                // Repeat is reset to OFF and shuffle to the screen's mode on every loaded
                // playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio71962_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track and state are carried over before the list is
                    // drawn, so the rows show the right current item.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Saving straight after loading gives the manager the list as adjusted above.
                    savePlaylist();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // When the service sits paused on this list, the blink restarts because the
                    // Paused broadcast may have come before this playlist existed.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The saved copy could not be used, so a fresh expansion is requested and its
                // reply arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as for a loaded list, without a save, because expandPlaylist asks
                // the manager to save after expanding.
                boolean playingPlaylist = false;

                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {

                    playingPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio71962_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // Enum.valueOf throws for a name that is not a PlaylistStatus. Only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track of this playlist that "Download and play" has cached plays as a clicked one.
            if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null) {
                // A uri that is not in this playlist gives a negative index and is ignored.
                int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                if (index >= 0) {
                    playTrackAt(index);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and the service on a background thread. The radio
     * field must be set before execute. The result is a Boolean telling whether any entry changed,
     * and onPostExecute redraws the rows only then and only if the task was not cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio71962 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean wasChanged = false;
            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result is false.
            if ((radio.playlist != null) && (radio.cacheService != null)) {
                boolean cacheAvailable = CacheSettings.isCacheAvailable();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    // The current item is the service's only when it plays this list. Otherwise a
                    // placeholder item is used, so the checks below treat no entry as current.
                    boolean playingList = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = (playingList ?
                            radio.audioService.getCurrentItem() : AudioItem.empty());

                    int count = radio.playlist.size();
                    // The loop also checks isCancelled, so onStop's cancel ends it early.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (radio.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                if (cacheItem.persistent) {
                                    // The persistent flag is kept only when the cache is available
                                    // and the cached file exists. In every other case it is cleared.
                                    boolean cachedFileExists = cacheAvailable && (radio.cacheService != null) &&
                                            (uri != null) && (uri.length() > 0) &&
                                            new File(radio.cacheService.getFilePath(uri)).exists();

                                    if (!cachedFileExists) {
                                        radio.cacheService.setPersistent(uri, false);
                                        wasChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries resume downloading when auto-download is on, for
                                // downloadable tracks that are not live streams.
                                if (resumeQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING))) {
                                    if (!playingList || !isCurrentItem) {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        wasChanged = true;
                                    }
                                }
                            }

                            // The current item's entry mirrors the service. Streaming playback
                            // gives STREAMING, playback from a file gives PLAYING and a paused
                            // service gives PAUSED. Any other service state leaves the entry
                            // unchanged.
                            if (playingList && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        wasChanged = true;
                                    } else {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        wasChanged = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    wasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the persistent flags are checked; playback
                    // marks are left alone.
                    int count = radio.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (radio.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                if (cacheItem.persistent) {
                                    boolean cachedFileExists = cacheAvailable && (radio.cacheService != null) &&
                                            (uri != null) && (uri.length() > 0) &&
                                            new File(radio.cacheService.getFilePath(uri)).exists();

                                    if (!cachedFileExists) {
                                        radio.cacheService.setPersistent(uri, false);
                                        wasChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (radio.playlist != null) {
                    AudioCacheService service = radio.cacheService;
                }
            }

            // The boxed flag is unboxed again in onPostExecute.
            return new Boolean(wasChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean value = (Boolean) obj;
            // Results that arrive after a cancel are dropped, so a stopped activity is not
            // redrawn.
            if (!isCancelled()) {
                if (value) {
                    if (radio.playlistView != null) {
                        RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The audio connection. On connect it adopts or hands over the playlist so the screen and the
     * service share one Playlist object, and performs the pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder yields the service through serviceReference; the code below checks the
            // result for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null) {
                // A service already paused on this list starts the blink, since the Paused
                // broadcast came before the binding.
                if (isPlayingThisPlaylist() && (audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // When the service holds a non-empty copy of the same playlist, the screen adopts
                // that object so its cursor and state match playback. Otherwise the service
                // receives this screen's playlist. Either way autoplay on the service side is
                // switched off.
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Same check as in refreshPlaylistView, so an active session is left alone.
                if (autoPlayPending) {
                    // Track 0 starts only when the service is stopped, or paused on a different
                    // list. A session paused on this same list is left for the user to resume.
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the service is asked to work from this screen's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.requestCache("Radio71962_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clearing the loader with the binding ensures a reconnect starts without a stale
            // helper.
            cacheLoader = null;
        }
    };

    private void playTrackAt(int index) {
        // Moves the playlist cursor first, so the playlist handed to the service already points at
        // the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // Plays only when the adapter has an item at this index, and only through a bound service;
        // otherwise only the cursor changes.
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX",
                        index);

                startService(intent);

                // Nulling the title view makes the next updateNowPlayingUi write the new title. If
                // the connection was lost, the same intent is used to bind again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    private void updateNowPlayingUi() {
        // Refreshes the controls only while the service plays this playlist. The title is written
        // only when trackTitleView is null, which is the case after onStop or playTrackAt.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // Starts the once-a-second progress loop, which keeps going while the service
                // plays.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Carries the service's current track and state over to the new playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. With no service playlist, the new list
        // is handed over without carrying any index or state.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();

                // When the service's list is not an equal copy, the index is carried only if it is
                // the same playlist; a different playlist returns early and stays with the
                // service.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when its item matches the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by uri. For example, a service index of -1 with a current item
                    // at position 6 of the new list gives 6.
                    int index = svcPlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(svcPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new list, such as -1 when the track is
                    // gone, leaves its cursor untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied even when the lists are equal, so rows and
                // preferences reflect the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the service exists, this screen has a playlist and the service's playlist is
     * the same one by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean same;
        if ((audioService == null) || (playlist == null)) {
            same = false;
        } else {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                same = true;
            } else {
                same = false;
            }
        }

        return same;
    }

    private static String getAnalyticsEvent() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a share line for one track. With the title "News", artist "A" and album "B" the label
     * is "News (A, B)", and the year would follow after another comma. The uri is appended after a
     * space when the item allows sharing it. Without a title the label is the uri or blank. The
     * label is always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem trackItem) {
        String label;

        String trackTitle;
        String trackArtist;
        String trackAlbum;
        String trackYear;

        if (trackItem != null) {
            trackTitle = trackItem.title;

            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                trackArtist = trackItem.artist;
                trackAlbum = trackItem.album;
                trackYear = trackItem.year;

                boolean artistHasText = (trackArtist != null) && (trackArtist.length() > 0);
                boolean albumHasText = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean yearHasText = (trackYear != null) && (trackYear.length() > 0);

                label = trackTitle;

                if (artistHasText || albumHasText || yearHasText) {
                    label += " (";

                    if (artistHasText) {
                        label += trackArtist;

                        if (albumHasText) {
                            label += ", " + trackAlbum;
                        }

                        if (yearHasText) {
                            label += ", " + trackYear;
                        }
                    } else if (albumHasText) {
                        label += trackAlbum;

                        if (yearHasText) {
                            label += ", " + trackYear;
                        }
                    } else if (yearHasText) {
                        label += trackYear;
                    }

                    label += ")";
                }

                if (trackItem.shouldShareUri()) {
                    if (label.length() > 0) {
                        label += " ";
                    }

                    label += trackItem.uri;
                }
            } else {
                label = ((trackItem.uri != null) && (trackItem.uri.length() > 0) ?
                        trackItem.uri : "");
            }
        } else {
            label = "";
        }

        return getString(R.string.listening_to, label);
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static setter, not the intent; the intent
        // carries only the SAVE action and the JSON file name.
        Intent intent = new Intent("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.action.SAVE",
                null, this, Radio71962_PlaylistManager.class);

        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Radio71962_playlist.json");
        Radio71962_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMS) {
        // The manager answers with a broadcast that PlaylistManagerReceiver handles. The age limit
        // is in milliseconds, and 0 is passed when onCreate wants to skip the cached copy.
        Intent intent = new Intent("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.action.LOAD",
                null, this, Radio71962_PlaylistManager.class);

        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Radio71962_playlist.json");
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMS);
        startService(intent);
    }

    private void refreshPlaylistView() {
        if (playlistView != null) {
            // The adapter is created once with this activity as its click and menu listener; later
            // calls only swap its playlist.
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio71962));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the first row that savePlaylistPosition recorded, or to row 0 when
            // none was saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listPosition = prefs.getInt(KEY_LAST_LIST_POSITION, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listPosition);
                }
            }

            // Same autoplay rule as in onServiceConnected. Whichever runs first with both a
            // playlist and a service decides, then clears the flag.
            if (autoPlayPending && (playlist != null) && (audioService != null)) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The returned mode feeds the shuffle setting of every playlist this screen builds or
        // adopts, and the shuffle indicator toggle.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        // Applies the mode to the service and the local playlist, then stores its name under
        // REPEAT_MODE in the shared AudioActivity preferences. commit writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs =
                getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; indicator taps pass a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toastText) {
        // Writes the mode to both the local playlist and the service's playlist object, which are
        // separate objects unless onServiceConnected adopted the service's copy. It then stores
        // the name under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist playingList = (audioService != null ? audioService.getPlaylist() : null);
        if (playingList != null) {
            playingList.shuffleMode = mode;
        }

        SharedPreferences prefs =
                getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Records the first fully visible row; NO_POSITION, which happens with an empty or
            // unlaid list, becomes 0.
            int firstShown = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstShown == RecyclerView.NO_POSITION) {
                firstShown = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LAST_LIST_POSITION, firstShown);
                    // The playback state and current index are stored only when a playlist exists.
                    if (playlist != null) {
                        editor.putString(KEY_PLAYBACK_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with an empty playlist that carries only the id, modes and owner, then
        // asks it to fill the list from the four resource arrays. The result is saved under the
        // same JSON file name and announced as PLAYLIST_EXPANDED. The intent uses the application
        // context.
        Intent intent = new Intent("com.telvoto.malayalamradionews.Radio71962.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio71962_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio71962/radio_playlist_350193_377069_71962";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;

        builder.ownerClassName = getClass().getName();

        Radio71962_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71962_track_files);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71962_track_titles);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71962_track_descriptions);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71962_track_types);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Radio71962_playlist.json");

        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner, or marks it to start once the menu exists.
        startRefreshAnimation();
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Writing system sound settings needs a user grant from API 23 (M) on; earlier versions
        // grant it at install, so true is returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    private void startRefreshAnimation() {
        // Replaces the refresh icon with a progress layout. Without the menu item yet, the request
        // is remembered in startProgressWhenReady.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Clears the flag even without a menu item, so a later menu build does not start a
            // spinner for finished work.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    private boolean isPhoneAvailable() {
        // A device whose phone type is PHONE_TYPE_NONE gives false, which hides the ringtone entry
        // and refuses TYPE_RINGTONE. A missing TelephonyManager counts as available.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);

            String eventType = getAnalyticsEvent();
            String eventDetail = getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio71962");
        }
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, int trackIndex) {
        // Only a valid track gets entries. Track info appears only when the item exists, and each
        // other entry also needs its switch, with ringtone also needing a phone. Every entry
        // stores the track index as its item id.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, trackIndex,
                        0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, trackIndex,
                        0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, trackIndex,
                        0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, trackIndex,
                        0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled;

        // The item id is the track index stored when the menu was built; -1 is not one of ours and
        // goes to the superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            handled = true;
            // Captures the cache service once, so every branch sees the same value even if the
            // connection changes during the call.
            final AudioCacheService cacheService = this.cacheService;

            switch(item.getGroupId()) {
                case CONTEXT_MENU_GROUP_RINGTONE: {
                    // The sound-setting entries first need the write-settings grant. If it is
                    // missing, the system settings screen is opened, and onActivityResult resumes
                    // the flow with the pending values.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            showWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }

                    break;
                } case CONTEXT_MENU_GROUP_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, trackIndex);
                        } else {
                            showWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, trackIndex);
                        }
                    }

                    break;
                } case CONTEXT_MENU_GROUP_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSIONS_REQUEST_SET_ALARM, trackIndex);
                        } else {
                            showWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, trackIndex);
                        }
                    }

                    break;
                } case CONTEXT_MENU_GROUP_SHARE: {
                    // Shares the track's label as plain text, with the station name as a fallback.
                    // Errors show a toast and start nothing.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = buildTrackLabel(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            StationNames.getStationName(this, defaultStationIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio71962.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                } case CONTEXT_MENU_GROUP_TRACK_INFO: {
                    // Remembers the item and shows the progress dialog; onPrepareDialog then
                    // starts the fetch for pendingTrackItem.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            boolean isStream = audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;

                            showDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                        }
                    }

                    break;
                } case CONTEXT_MENU_GROUP_PLAY: {
                    // Download and play, for downloadable tracks that are not live streams. The
                    // bound service gets the call directly. Otherwise a DOWNLOAD intent with
                    // AUTOPLAY true is sent, and AudioCacheServiceReceiver starts playback from
                    // the cache broadcast that follows.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadAudio(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);

                                    startService(intent);
                                }

                                String eventType = getAnalyticsEvent();
                                String eventDetail = getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio71962");
                            }
                        }
                    }

                    break;
                } case CONTEXT_MENU_GROUP_ENQUEUE: {
                    // Same as download and play, except that the track is only queued and AUTOPLAY
                    // is false.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadAudio(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                } case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                } case CONTEXT_MENU_GROUP_DELETE: {
                    // Deletes the cached copy, through the bound service or else with a DELETE
                    // intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.telvoto.malayalamradionews.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                } case CONTEXT_MENU_GROUP_PLAY_THIS_TRACK: {
                    playTrackAt(trackIndex);

                    String eventType = getAnalyticsEvent();
                    String eventDetail = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71962");

                    break;
                } case CONTEXT_MENU_GROUP_START_THIS_TRACK: {
                    playTrackAt(trackIndex);

                    String eventType = getAnalyticsEvent();
                    String eventDetail = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71962");

                    break;
                } case CONTEXT_MENU_GROUP_STOP_THIS_TRACK: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex)) {

                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());

                                startService(intent);
                            }
                        }
                    }

                    break;
                } case CONTEXT_MENU_GROUP_PAUSE_THIS_TRACK: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex)) {

                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());

                                startService(intent);
                            }
                        }
                    }

                    break;
                } case CONTEXT_MENU_GROUP_RESET_THIS_TRACK: {
                    // For the current track of the playing list, playback seeks to 0 and its saved
                    // cache progress is cleared. For any other row only the cache progress is
                    // cleared, which needs the cache service. The rows are redrawn only when
                    // something changed.
                    if (audioService != null) {
                        boolean refresh = false;

                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex)) {

                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                refresh = true;

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                refresh = true;
                            }
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                } default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }

        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets a track as a system sound through SetRingtoneService. It requires mounted external
     * storage, a real track rather than a live stream, and a phone for ringtones. The service
     * reports back with a RINGTONE_SET or ERROR broadcast.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // soundTypeName throws for unknown types, but every caller passes one of
                        // the three RingtoneManager types.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhoneAvailable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            // The item, its playlist folder and the RingtoneManager type travel as
                            // extras; the folder lets the service locate asset tracks.
                            intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // Stores the request first, so the rationale dialog and onRequestPermissionsResult know
        // which track and sound kind to use.
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        int hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission, either an explanation dialog is shown or the request is made
        // at once. ringtoneType (1 to 3) is used as the request code, so the result callback can
        // tell the sound kind.
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // One listener serves both buttons. Only the positive button requests
                            // the permission, and every other choice drops the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Radio71962.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Radio71962.this.pendingRingtoneType);

                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // Permission is not granted.

                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;

                                    break;
                                }
                                default: {
                                    // Permission is not granted.

                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;

                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Permission is not granted.

                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission is granted. Set the sound.

            switch (ringtoneType) {
                // With the permission already held, the request code is mapped to its
                // RingtoneManager type and the pending request is cleared.
                case PERMISSIONS_REQUEST_SET_RINGTONE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSIONS_REQUEST_SET_ALARM: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // The request code names the sound kind, and the track comes from pendingTrackIndex. An
        // empty grantResults, which an interrupted request produces, is treated as a denial.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Permission was granted. Set the ringtone.

                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            } case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Permission was granted. Set the notification sound.

                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            } case PERMISSIONS_REQUEST_SET_ALARM: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Permission was granted. Set the alarm sound.

                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Pending values are cleared after every result, including codes passed on to the
        // superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same click listener is attached to OK and Cancel, and it tells them apart by which.
     * Dismissing the dialog any other way calls cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Stores the request, then explains and opens the system write-settings page for this package.
     * The return arrives in onActivityResult with PERMISSIONS_REQUEST_WRITE_SETTINGS.
     */
    private void showWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                                startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Permission is not granted.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;

                                break;
                            }
                            default: {
                                // Permission is not granted.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;

                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                        // Permission is not granted.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Gives the localized name of a RingtoneManager type for error toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String soundTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return typeName;
    }

    /**
     * Reuses a single Toast and only swaps its text, so rapid taps update one message instead of
     * queueing several. Empty or null text shows nothing.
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

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clears the task and pending item immediately, on whatever thread the callback runs, and
        // posts all view and dialog work to the handler.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);

                    // The comparison with StreamMetadata.empty() is by reference. Real metadata
                    // adds the song title under the item title, separated by two line breaks, and
                    // builds the statistics block. Its lines are the online or offline status,
                    // current and unique listeners, peak, maximum and bitrate.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String shoutcast = "";

                        if (metadata.status != 0) {
                            shoutcast += getString(R.string.metadata_status_online);
                        } else {
                            shoutcast += getString(R.string.metadata_status_offline);
                        }

                        shoutcast += separator + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);

                        shoutcast += separator + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);

                        shoutcast += separator + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);

                        shoutcast += separator + getString(R.string.metadata_bitrate,
                                metadata.bitrate);

                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year always start empty here, and the description comes
                    // from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so onPrepareDialog fills the freshly shown
                    // dialog.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    // The analytics label is chosen by isNewBadHtml on the item's uri.
                    if (isNewBadHtml(item.uri)) {
                        Analytics.trackDetailEvent("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackDetailEvent("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True when html is non-null and differs from lastBadHtml. For example, with lastBadHtml null
     * any non-null url gives true, and a null html always gives false.
     */
    private boolean isNewBadHtml(String html) {
        boolean result;
        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }
}
