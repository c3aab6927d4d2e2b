/*
 * Shows an audio playlist in a RecyclerView with player controls, sending play, pause, stop and
 * track-change requests to AudioService as start-service intents, while seeking and mode changes
 * call the bound service directly. The playlist is either built at once from resource arrays or,
 * when it can be expanded, obtained from Audio293406_PlaylistManager, which loads, expands and
 * saves it and answers with broadcasts that PlaylistManagerReceiver applies. Playback state comes
 * back as broadcasts to AudioServiceReceiver, which refreshes the title, seek bar, buttons and
 * blinking clock. The playlist, audioService and cacheService fields are shared by all these
 * paths; onStart binds services and registers receivers, and onStop undoes both.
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

public class Audio293406 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Turns the audio service's broadcasts into screen updates, but only while the service holds
     * this activity's playlist; broadcasts about any other playlist are dropped entirely, so the
     * controls keep their last state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                    intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    // The state arrives as the enum constant's name and valueOf maps it back; by
                    // the language's rules a null name or an unknown name throws here rather than
                    // reaching the default branch.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the pause button early and zeroes the bar and clock, so
                        // the previous track's position does not linger while the new one loads.
                        case Preparing:
                            if (null != audioService) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On Stopped the title is cleared unless it already shows the no-track
                            // text, so that placeholder survives a stop.
                            if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();  // Turns on seekBar and progress timer
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows the play button and starts the blinking clock; every other
                        // handled state calls stopBlinking, which forces the clock visible again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();  // Redraw now playing icon
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) {
                    if (null != seekBar) {
                        // A missing position extra reads as 0, putting the bar and clock back at
                        // the start.
                        int progress = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
                    // Null or empty text falls to the else branch and shows the no-track string
                    // instead.
                    if ((null != nowPlayingText) && (nowPlayingText.length() != 0)) {
                        // A late text change after the player has stopped clears the title
                        if ((null != audioService) && (AudioService.PlaybackState.Stopped == audioService.getPlaybackState())
                                && (null != statusText) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)
                        && "com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
                    if (null != errorMessage) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService outcomes; neither branch acts, so
     * setting a sound gives no on-screen result from this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the sound was set.
            } else if ("com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    /**
     * Applies what the playlist manager reports: a loaded or expanded playlist replaces the
     * activity's playlist, a failed load starts an expansion instead, and an expansion error only
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telvoto.malayalamradionews.Audio293406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSame is computed before playlist is replaced, so it compares the service's
                // list with the old one; a service with no playlist yet counts as the same and
                // receives the new list too. With no service it is false and nothing is handed
                // over below.
                boolean isSame = ((null != audioService) &&
                                     ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the swap; getRepeatMode and getShuffleMode take them
                // from shared preferences, so the choice made on this screen wins over whatever
                // the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through a static slot rather than the intent; a
                // null slot means nothing was produced and the broadcast is ignored.
                Playlist loadedPlaylist = Audio293406_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    // Override repeat and shuffle modes that were just loaded. We want to
                    // follow what the user did in this activity.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // inlineSetPlaylist runs before bindPlaylistToList, so the service already
                    // holds the new list and its carried-over current track when the adapter and
                    // the pending autoplay in bindPlaylistToList look at it.
                    inlineSetPlaylist(playlist);
                    bindPlaylistToList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();   // Save to make sure values are persisted in the file
                    // The list is handed over again here because inlineSetPlaylist can return
                    // early without calling setPlaylist when the service's list is neither equal
                    // to nor the same playlist as the new one.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // updateSeekBar enables the bar and restarts position polling only if the
                    // service now plays this list; otherwise it disables the bar.
                    updateSeekBar();
                    // A paused service on this list gets the blinking clock back, matching what a
                    // Paused broadcast would have started.
                    if ((null != audioService) && isPlayingThisPlaylist()
                            && (AudioService.PlaybackState.Paused == audioService.getPlaybackState())) {
                        startBlinking();
                    }
                }
            } else if ("com.telvoto.malayalamradionews.Audio293406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Couldn't load a playlist from the saved file, so expand the playlist manifest
                expandPlaylist();
            } else if ("com.telvoto.malayalamradionews.Audio293406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSame = ((null != audioService) &&
                                     ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio293406_PlaylistManager.getCurrentPlaylist();
                if (null != expandedPlaylist) {
                    // Override repeat and shuffle modes that were just loaded. We want to
                    // follow what the user did in this activity.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlineSetPlaylist(playlist);
                    bindPlaylistToList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // No savePlaylist call here: expandPlaylist already passed
                    // SAVE_AFTER_EXPANDING as true to the manager.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist was delivered.
                stopRefreshProgress();
            } else if (!"com.telvoto.malayalamradionews.Audio293406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.telvoto.malayalamradionews.Audio293406.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // The status is an enum constant name; only ERROR_EXPANDING acts, stopping the
                    // spinner expandPlaylist started, while other statuses leave the screen as is.
                    PlaylistStatus exceptionStatus = PlaylistStatus.valueOf(status);
                    switch (exceptionStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Plays the track that "Download and play" has cached.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track of this playlist that "Download and play" has cached plays as a clicked one.
            if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && null != playlist) {
                // indexOfUri maps the cached URI back to a position in this playlist; a negative
                // result means the URI is not in it and nothing plays.
                int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                if (index >= 0) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the playlist and the player off the UI
     * thread and returns true when any record changed, so onPostExecute redraws the list. It reads
     * the outer activity's fields through the activity field, which must be assigned before the
     * task runs because doInBackground dereferences it first.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
        Audio293406 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate;
            if ((null != activity.playlist) && (null != activity.cacheService)) {
                // Persistent marks survive only when the cache is available and the file is still
                // on disk; every other persistent record is demoted below.
                boolean keepPersistent = CacheSettings.isCacheAvailable();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (null != activity.audioService) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item; isCurrent is therefore only trusted together with
                    // isSamePlaylist in the checks below.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    needsUpdate = false;
                    // The loop checks isCancelled on every step, so onStop's cancel ends the scan
                    // early and needsUpdate reflects only the tracks visited so far.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null != audioItem) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Example: a persistent record whose file was deleted, or any
                                // persistent record while the cache is unavailable, is set
                                // non-persistent and the list is marked for redraw.
                                if (cacheItem.persistent && !(keepPersistent && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setPersistent(uri, false);
                                    needsUpdate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Download queued items?
                                if (downloadQueued && (CacheItem.CacheState.QUEUED == cacheState)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadAudio(audioItem.uri, false, false);
                                    }
                                } else if (((CacheItem.CacheState.PLAYING == cacheState) || (CacheItem.CacheState.STREAMING == cacheState))
                                        && (!isSamePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The current track's record is then set from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and left as
                            // is when stopped. Because setStatus runs even when nothing changed, a
                            // playing or paused current track always triggers a redraw.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the persistent marks are reconciled; play
                    // states are left untouched.
                    int count = activity.playlist.size();
                    needsUpdate = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null != audioItem) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).persistent
                                    && !(keepPersistent && activity.cachedFileExists(uri))) {
                                activity.cacheService.setPersistent(uri, false);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else {
                // With no playlist or no cache service there is nothing to reconcile, so the
                // result is false and the list is not redrawn.
                if (null != activity.playlist) {
                    AudioCacheService service = activity.cacheService;
                }
                needsUpdate = false;
            }

            return needsUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Update display with results.
            Boolean needsUpdate = (Boolean) result;
            // A task cancelled after doInBackground finished still skips the redraw because
            // isCancelled is checked again here.
            if (!isCancelled() && needsUpdate && (null != activity.recyclerView)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean firstRun = true;
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Ids for the managed showDialog cycle: showing the progress dialog starts the metadata fetch
     * in onPrepareDialog, and the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Context-menu group ids; onContextItemSelected dispatches on the group and takes the playlist
     * index from the item id, which onCreateTrackContextMenu sets to the row's position.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_ONLY = 12;
    private static final int GROUP_STOP_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PAUSE = 15;
    private static final int GROUP_STOP_PLAYER = 16;
    private static final int GROUP_STOP_RELOAD = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Request codes shared by the storage-permission request and onRequestPermissionsResult;
     * REQUEST_MANAGE_WRITE_SETTINGS is used only with the system write-settings screen and returns
     * through onActivityResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    // For storing shared preferences
    private static final String PREF_FILE_NAME = "com.telvoto.malayalamradionews.AudioActivity";
    /**
     * Keys in the named preference file; the stored values are enum names that getRepeatMode and
     * getShuffleMode read back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    // Backup and restore data
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * KEY_LIST_INDEX, KEY_STATE and KEY_CURRENT_TRACK go to the activity's own preferences in
     * savePlaybackState; the remaining keys go to the instance-state bundle in
     * onSaveInstanceState.
     */
    private static final String KEY_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle; it is saved in the bundle so a recreated
     * activity shows it again, and the receivers compare it with the no-track string.
     */
    private String statusText;

    // Service and connection to service
    private AudioService audioService;
    /**
     * Each receiver field doubles as a registered flag: onStart registers only when the field is
     * null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection; onStop unbinds the cache service only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private CacheStatusTask cacheStatusTask;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Restores the dialog's scroll offset after recreation; showTrackInfo resets it to 0 for a
     * freshly fetched track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose metadata is being fetched; it is saved in the bundle so that, when the
     * progress dialog is prepared again, onPrepareDialog can restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned null; isNewBadHtml compares
     * against it so the same failing stream is shown without fetching again.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist the manager can expand; it gates loading
     * in onCreate, saving in onStop and re-requesting in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create; whichever of onServiceConnected and bindPlaylistToList first
     * sees both a playlist and a service clears it, so autoplay of track 0 happens at most once.
     */
    private boolean pendingInitialLoad;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;  // Needs to be remembered for showing refresh progress
    /**
     * Records that a spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it then, and it is saved across recreation.
     */
    private boolean progressVisible;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; its OK and cancel handlers clear it, and
     * onSaveInstanceState saves it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheServiceHolder cacheObserver;

    // Views in the activity
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starts at -1 and onCreate replaces it with StationNames.getDefaultStationId; the share paths
     * pass it to StationNames.getStationName.
     */
    int accentColor = -1;

    // For requesting write settings and storage permissions.
    // -1 means "No permission request is pending."
    private int pendingRequestCode = -1;
    private int pendingItemType = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = 0xDFFFFFFF;   // 87% white
    private int secondaryColor = 0xDFFFFFFF; // 87% white
    /**
     * serviceBound follows the connection callbacks and onStop; serviceStarted is raised when a
     * bind is requested in onStart or playTrack and lowered only in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags gate both the entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; as initialised here, only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    // Blinking current time while paused
    private boolean blinkVisible = false;

    /**
     * A no-argument Handler is tied to the thread that constructs the activity; it moves
     * track-info results and dialog removal onto that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * On connect it takes the service from the binder, starts seek tracking, then reconciles
     * playlists: a non-empty service list that is the same playlist replaces the activity's own,
     * an empty or missing one is replaced by the activity's list, and a different non-empty list
     * is left playing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceReference.get() supplies the service object that every later call in the
            // activity uses.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();  // Begin tracking audioService position
            if (AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
                startBlinking();
            }

            if ((null != playlist) && (null != audioService)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((null != servicePlaylist) && (0 != servicePlaylist.size())) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Follow the service's playlist if it's the same one.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay happens once, and only on a fresh create (see onCreate). It runs only
                // when the service is stopped, or paused on a different playlist.
                if (pendingInitialLoad) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    pendingInitialLoad = false;
                }
            }

            // The indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The cache service is asked for this screen's own cache file name as soon as it
            // connects.
            cacheService.requestCache("Audio293406_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each time BlinkTimer fires this runnable it applies blinkVisible and then flips it, so the
     * current-time view alternates between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (null != currentTimeView) {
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
     * Polls the service once a second while it plays: it copies the position to the bar and clock
     * and re-posts itself only while still playing, so polling stops by itself on pause or stop
     * and updateSeekBar must restart it.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int elapsedTime = audioService.getCurrentPosition();
                    if (-1 != elapsedTime) {
                        seekBar.setProgress(elapsedTime);
                        setCurrentTime(TimeFormatter.format(elapsedTime));
                    } else {
                        // ProgressBar clamps progress into its range, so a -1 position leaves the
                        // bar at the start while the clock reads 0:00.
                        seekBar.setProgress(elapsedTime);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the bar up again when needed because onStop nulls the field; the clock is reset even
     * when no bar exists.
     */
    private void resetSeekBar() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (null != blinkTimer) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The view is forced visible after stopping, since the last tick may have left it
        // invisible; if currentTimeView was never looked up, the timer is not stopped here.
        if ((null != blinkTimer) && (null != currentTimeView)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String uri) {
        // True only when a cache service is bound, the URI is non-empty and the file at the cache
        // path exists on disk.
        return (null != cacheService) && (null != uri) && (0 < uri.length())
                && new File(cacheService.getFilePath(uri)).exists();
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio293406");
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int playlistIndex) {
        // Each entry uses the playlist index as its item id and a GROUP_ constant as its group,
        // which is how onContextItemSelected recovers both; an invalid index leaves the menu
        // empty.
        if ((null != playlist) && playlist.isValidIndex(playlistIndex)) {
            AudioItem audioItem = playlist.getItem(playlistIndex);
            if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, playlistIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices that hasTelephony reports as phones.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_RINGTONE, playlistIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION_SOUND, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM_SOUND, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, playlistIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Records the request in the pending fields so permission callbacks can finish it. With
     * WRITE_EXTERNAL_STORAGE already granted it sets the sound at once and clears them; otherwise
     * it asks, after a rationale dialog when the platform advises one, and
     * onRequestPermissionsResult completes the work.
     */
    private void requestStoragePermissionAndSet(int requestCode, int itemType) {
        pendingRequestCode = requestCode;
        pendingItemType = itemType;
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsRingtoneOrSound(itemType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(itemType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsRingtoneOrSound(itemType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemType = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                             switch (which) {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     // Do the permission request that was deferred until after user sees the rationale
                                                     ActivityCompat.requestPermissions(Audio293406.this,
                                                                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                       pendingRequestCode);
                                                     break;
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                     pendingRequestCode = -1;
                                                     pendingItemType = -1;
                                                     break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialogInterface) {
                                             // User canceled, so no request is going to be done
                                             pendingRequestCode = -1;
                                             pendingItemType = -1;
                                         }
                                     });
            } else {
                // No need to show the permission rationale, so proceed directly with the permission request.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
    }

    /**
     * Checks storage, playlist and item, then hands the item, its folder and the sound type to
     * SetRingtoneService; each failed check shows a long toast instead. position is a playlist
     * index, carried through pendingItemType on the permission path.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        // Check: Is external storage available?
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null != playlist) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (null != audioItem) {
                    if (audioItem.type.isLiveStream()) {   // Can't set a live stream as a sound or ringtone
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                       Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (RingtoneManager.TYPE_RINGTONE == type)) {
                        // No phone: block setting a ringtone.
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // The work happens in the service; its outcome returns as a broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
                           getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks position as current in the playlist first, so the list highlights it even without a
     * service; it then hands the whole playlist to the service and starts the play action with the
     * track index. Nothing plays when the adapter has no item at position or no service is bound.
     */
    private void playTrack(int position) {
        if (null != playlist) {
            // Highlight the new entry in the playlist before playback actually starts.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (null != adapter) ? adapter.getItem(position) : null;
        if ((null != audioItem) && (null != audioService)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view reference makes updateSeekBar look the title view up again and
            // refresh the title from the service.
            trackTitleView = null;
            // If the service is not yet bound, the play intent is also used to bind, and
            // onServiceConnected will start seek tracking; otherwise the bar is updated at once.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores the first fully visible row, which bindPlaylistToList scrolls back to, plus the
     * playlist's playback state name and current index. Nothing is written when the layout manager
     * is missing.
     */
    private void savePlaybackState() {
        // Save the index of the top item.
        if (null != layoutManager) {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as row 0.
            if (topItem == RecyclerView.NO_POSITION) {
                topItem = 0;
            }

            SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
            if (null != activityPrefs) {
                SharedPreferences.Editor editor = activityPrefs.edit();
                if (null != editor) {
                    editor.putInt(KEY_LIST_INDEX, topItem);
                    if (null != playlist) {
                        editor.putString(KEY_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A skeleton
     * carrying id, source, modes and owner goes into the manager's static slot first, then the
     * arrays' ids and the file name go in the intent. The answer is a PLAYLIST_EXPANDED or ERROR
     * broadcast, and the refresh spinner runs until one of them stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio293406.PlaylistManager.action.EXPAND",
                                   null,     // no URI
                                   getApplicationContext(),
                                   Audio293406_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Same id as the playlist onCreate builds straight from resources.
        playlistExpander.id = "Audio293406/playlist_350193_377069_293406";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio293406_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", R.array.Audio293406_track_files);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio293406_track_titles);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio293406_track_descriptions);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio293406_track_types);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio293406_playlist.json");
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Puts the current playlist in the manager's static slot and asks it to write the JSON file;
     * the PLAYLIST_SAVED reply needs no action in PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent inIntent = new Intent("com.telvoto.malayalamradionews.Audio293406.PlaylistManager.action.SAVE",
                                     null,     // no URI
                                     this,
                                     Audio293406_PlaylistManager.class);
        inIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio293406_playlist.json");
        Audio293406_PlaylistManager.setCurrentPlaylist(playlist);
        startService(inIntent);
    }

    // Loads a previously saved playlist.
    private void loadPlaylist(long maxAgeMillis) {
        // maxAgeMillis goes to the manager unchanged; the reply is PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, the latter making the receiver call expandPlaylist.
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio293406.PlaylistManager.action.LOAD",
                                   null,     // no URI
                                   this,
                                   Audio293406_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio293406_playlist.json");
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Example: "Audio" lower-cased plus the suffix gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * currentTimeView is looked up once and kept; with no such view in the layout the text is
     * simply dropped.
     */
    private void setCurrentTime(String timeText) {
        // Get the current track time view, if necessary.
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (null != currentTimeView) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * reapplied later; onStop and playTrack null trackTitleView, forcing a fresh lookup here.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        // Get the current track text view, if necessary.
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != trackTitleView) {
            trackTitleView.setText(titleText);
        }
    }

    private void setTotalTime(String timeText) {
        // Get the total time view, if necessary.
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (null != totalTimeView) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * One Toast instance is reused, its text replaced each time; null or empty messages are
     * dropped.
     */
    private void showToast(String message) {
        if ((null != message) && (0 < message.length())) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Identity is decided by Playlist.isSamePlaylist, not by reference; the result is false
        // when either side is missing.
        return ((null != audioService) && (null != playlist) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Example: a Playing broadcast passes true, but if the service holds another playlist
     * isPlaying becomes false and the play button shows. Exactly one of the two buttons is visible
     * when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Always re-finds the bar, since onStop clears the field. While the service plays this list
     * the bar is enabled, its maximum set to the duration, progress and both clocks set with -1
     * shown as 0:00, and polling restarted if playing; a new listener forwards drags and the
     * buttons follow the service. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if ((null != audioService) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (null == trackTitleView) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int elapsedTime = audioService.getCurrentPosition();
                    if (-1 != elapsedTime) {
                        seekBar.setProgress(elapsedTime);
                        setCurrentTime(TimeFormatter.format(elapsedTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (-1 != duration) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The playlist check is repeated at drag time because the service may switch
                // playlists after the listener was installed; in that case only the clock text
                // follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (null != audioService)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * -1 means the toolbar theme's primary text color, any other value is used as primary.
     * secondaryColor is derived from the theme and primary, staying equal to primary when no
     * toolbar theme resolves. Main controls and times get primary; the shuffle and repeat
     * indicators get secondary, which their update methods use for the off state.
     */
    private void applyToolbarColors(int color) {
        if (-1 == color) {
            int toolbarTheme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if (0 != toolbarTheme) {
                primaryColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (0 != toolbarTheme) {
            secondaryColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarTheme), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (null != playView) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (null != pauseView) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (null != titleView) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (null != currentView) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (null != prevView) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (null != nextView) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffleView) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatView) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (null != totalView) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * SHUFFLE tints the current icon with primaryColor; any other mode restores the shuffle icon
     * and tints it secondaryColor, so the off state always uses the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each mode picks an icon and tint: ALL_TRACKS the repeat icon in primary, ONE_TRACK the
     * repeat-one icon in primary, OFF or anything else the repeat icon in secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist, the indicator and the shared preference in
     * that order; getRepeatMode reads the preference, so it is the value the rest of the screen
     * follows. A null or empty message, as the options-menu paths pass, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((null != toastMessage) && (0 < toastMessage.length())) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE reorders the activity's playlist and then reshuffles the service's list only when
     * its order differs, so when both are the same object, as after onServiceConnected adopts the
     * service list, it is not shuffled twice. SEQUENTIAL only changes the mode fields and keeps
     * the current order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (Playlist.ShuffleMode.SHUFFLE == shuffleMode) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (null != audioService) ? audioService.getPlaylist() : null;
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (Playlist.ShuffleMode.SHUFFLE == shuffleMode) {
                if ((null == playlist) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((null != toastMessage) && (0 < toastMessage.length())) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the adapter on first use, passing this activity as click and context-menu listener,
     * or swaps the playlist into the existing one. It then scrolls to the row savePlaybackState
     * stored and, on a fresh create with a service already bound, runs the one-time autoplay that
     * onServiceConnected would otherwise run.
     */
    private void bindPlaylistToList() {
        if (null != recyclerView) {
            if (null == recyclerView.getAdapter()) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_audio293406));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
            if (null != activityPrefs) {
                // Example: if row 12 was the top fully visible row at the last pause, the list
                // scrolls back to 12; with nothing stored it goes to 0.
                int topItem = activityPrefs.getInt(KEY_LIST_INDEX, 0);
                if (null != layoutManager) {
                    layoutManager.scrollToPosition(topItem);
                }
            }

            if (pendingInitialLoad && (null != playlist) && (null != audioService)) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingInitialLoad = false;
            }
        }
    }

    // Hands the new playlist to the service, carrying over the current track if it is the same list.
    private void inlineSetPlaylist(Playlist newPlaylist) {
        // With no service or no new list it does nothing; when the service has no playlist yet the
        // new list is handed over as is.
        if ((null != audioService) && (null != newPlaylist)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.prepare();
                // Both callers in this class assign playlist before calling, so this compares the
                // service's list with the new one. When they differ but are the same playlist, the
                // new list inherits the service's current track; when they are not the same
                // playlist, the method returns and the service is left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 3 holding an item other than the one playing is
                    // stale, so the playing item is searched in the new list by item, then by URI;
                    // found at 5, the new list's index becomes 5. A -1 result fails isValidIndex
                    // and leaves the new list's index as it was.
                    if ((-1 == index) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            index = newPlaylist.indexOf(currentItem);
                            if (-1 == index) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // had a playlist and the method did not return above.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * The stored enum name decides, defaulting to SEQUENTIAL when nothing was stored; the
     * fallbacks to the playlist or the service apply only when no mode was produced. An unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A named preference file that any code opening the same name shares, unlike getPreferences
     * used for the list position, which is keyed to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
    }

    /**
     * Builds share text: the title, then artist, year and album in parentheses joined by ", " with
     * empty parts skipped, then the URI when the item allows sharing it. Example: title "Song",
     * artist "A", album "B" and no year give "Song (A, B)". Without a title the URI alone is used,
     * with neither an empty string, and the result is wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String now;
        if (null != audioItem) {
            now = audioItem.title;
            if ((null != now) && (0 < now.length())) {
                String featuring = audioItem.artist;
                String courtesyOf = audioItem.year;
                String fromTheAlbum = audioItem.album;
                boolean hasFeaturing = (null != featuring) && (0 < featuring.length());
                boolean hasCourtesyOf = (null != courtesyOf) && (0 < courtesyOf.length());
                boolean hasFromTheAlbum = (null != fromTheAlbum) && (0 < fromTheAlbum.length());
                if (hasFeaturing || hasCourtesyOf || hasFromTheAlbum) {
                    String separator = ", ";
                    now += " (";
                    if (hasFeaturing) {
                        now += featuring;
                        if (hasCourtesyOf) {
                            now += separator + courtesyOf;
                        }
                        if (hasFromTheAlbum) {
                            now += separator + fromTheAlbum;
                        }
                    } else if (hasCourtesyOf) {
                        now += courtesyOf;
                        if (hasFromTheAlbum) {
                            now += separator + fromTheAlbum;
                        }
                    } else if (hasFromTheAlbum) {
                        now += fromTheAlbum;
                    }
                    now += ")";
                }
                // The URI follows the detail group, separated by a space when text precedes it.
                if (audioItem.shouldShareUri()) {
                    if (0 < now.length()) {
                        now += " ";
                    }
                    now += audioItem.uri;
                }
            } else if ((null != audioItem.uri) && (0 < audioItem.uri.length())) {
                now = audioItem.uri;
            } else {
                now = "";
            }
        } else {
            now = "";
        }
        return getString(R.string.listening_to, now);
    }

    /**
     * Used when canWriteSettings is false: after the rationale, OK opens the system write-settings
     * screen for this package and onActivityResult resumes the pending request; Cancel or
     * dismissing the dialog clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemType) {
        pendingRequestCode = requestCode;
        pendingItemType = itemType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     switch (which) {
                                         case DialogInterface.BUTTON_POSITIVE:
                                             Intent changeWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             changeWriteSettingsIntent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                                             startActivityForResult(changeWriteSettingsIntent, REQUEST_MANAGE_WRITE_SETTINGS);
                                             break;
                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default:
                                             pendingRequestCode = -1;
                                             pendingItemType = -1;
                                             break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialogInterface) {
                                     // User canceled, so no request is going to be done
                                     pendingRequestCode = -1;
                                     pendingItemType = -1;
                                 }
                             });
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener dialogCancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(rationale)
        .setPositiveButton(android.R.string.ok, dialogClickListener)
        .setNegativeButton(android.R.string.cancel, dialogClickListener)
        .setOnCancelListener(dialogCancelListener)
        .create().show();
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws, so callers pass
     * only the three types used by the menu.
     */
    private String getTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as telephony present; only a device reporting
        // PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, is treated as having no phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (null == telephonyManager) || (TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  // Settings.System.canWrite(...) requires API 23
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * With the refresh item available its action view becomes the progress layout; otherwise
     * progressVisible records the request and onCreateOptionsMenu applies it once the item exists.
     */
    private void showRefreshProgress() {
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressVisible = false;
        } else {
            progressVisible = true;  // start progress when we can get the menu item
        }
    }

    /**
     * Clearing the action view restores the normal refresh icon; progressVisible is cleared either
     * way so a recreated menu does not restart the spinner.
     */
    private void stopRefreshProgress() {
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressVisible = false;
    }

    /**
     * Fills the dialog fields from the item and, when metadata is non-null and not the empty
     * instance, from the stream data: the song title goes two line breaks below the item title and
     * the stream section lists state and listener counts. Artist, album and year are always
     * cleared, so those dialog sections stay hidden.
     */
    private void fillTrackInfo(AudioItem trackInfoItem, StreamMetadata metadata) {
        if ((null != metadata) && (metadata != StreamMetadata.empty())) {  // If track info fetch worked
            String lineEnd = System.getProperty("line.separator");
            if (0 < metadata.getSongTitle().length()) {
                trackInfoTitle = trackInfoItem.title + lineEnd + lineEnd + metadata.getSongTitle();
            } else {
                trackInfoTitle = trackInfoItem.title;
            }

            // A status of 0 reads as offline and any other value as online; each count goes
            // through its own format string and the parts are joined by the platform line
            // separator.
            trackInfoShoutcast = (metadata.status != 0
                                     ? getString(R.string.metadata_status_online)
                                     : getString(R.string.metadata_status_offline)) +
                                 lineEnd +
                                 getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                 lineEnd +
                                 getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                 lineEnd +
                                 getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                 lineEnd +
                                 getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = trackInfoItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackInfoItem.description;
    }

    /**
     * Called from the fetch listeners; task and pending item are cleared at once, and the dialog
     * swap is posted to the handler so it runs on the activity's thread: progress dialog removed,
     * fields filled, scroll reset, info dialog shown.
     */
    private void showTrackInfo(final AudioItem trackInfoItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(trackInfoItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether this URI differs from lastBadHtml,
                    // which the live-stream listener sets before this call when its fetch returned
                    // null.
                    if (isNewBadHtml(trackInfoItem.uri)) {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewBadHtml(String badHtml) {
        // True for a non-null URI other than the last one whose live fetch failed; a failing
        // stream therefore skips fetching until a different stream fails.
        return (null != badHtml) && !badHtml.equals(lastBadHtml);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio293406_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((-1 != pendingRequestCode) && (-1 != pendingItemType)) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingItemType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemType = -1;
                }
                // Pass to super
                /* falls through */
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if ((0 < grantResults.length) && (PackageManager.PERMISSION_GRANTED == grantResults[0])) {
                    setAsRingtoneOrSound(pendingItemType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if ((0 < grantResults.length) && (PackageManager.PERMISSION_GRANTED == grantResults[0])) {
                    setAsRingtoneOrSound(pendingItemType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if ((0 < grantResults.length) && (PackageManager.PERMISSION_GRANTED == grantResults[0])) {
                    setAsRingtoneOrSound(pendingItemType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the controls by view id. Play hands the playlist to the service and starts it at the
     * current index, while pause and stop only send actions. Prev and next go through the service
     * when it plays this list, otherwise they only move the highlighted row. Shuffle toggles;
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (null != view) {
            int viewId = view.getId();
            if (R.id.play == viewId) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index defaults to 0.
                    intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio293406");
                }
            } else if (R.id.pause == viewId) {
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (R.id.stop == viewId) {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (R.id.prev == viewId) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.previous();    // Just update the playlist view; don't actually play anything
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            } else if (R.id.next == viewId) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            } else if (R.id.indicator_shuffle == viewId) {
                if (Playlist.ShuffleMode.SEQUENTIAL == getShuffleMode()) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (R.id.indicator_repeat == viewId) {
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

    /**
     * The item id carries the playlist index set in onCreateTrackContextMenu and the group picks
     * the action; an id of -1 or an unknown group goes to the base class. For sounds,
     * canWriteSettings decides between the storage step and the write-settings screen first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int idx = item.getItemId();
        if (-1 != idx) {
            handled = true;
            switch (item.getGroupId()) {
                case GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_RINGTONE, idx);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, idx);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_NOTIFICATION_SOUND, idx);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, idx);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_ALARM_SOUND, idx);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, idx);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (null != playlist) {
                            AudioItem audioItem = playlist.getItem(idx);
                            if (null != audioItem) {
                                String now = buildNowPlayingText(audioItem);
                                // The station name is used only when buildNowPlayingText returns
                                // an empty string.
                                if (0 == now.length()) {
                                    now = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, now);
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
                        if (null != shareIntent) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (null != audioItem) {
                            audioItem.type.isLiveStream();
                            // showDialog calls onPrepareDialog, which starts the metadata fetch
                            // for pendingTrackInfoItem.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if ((null != audioItem) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // With a bound cache service the download is requested directly with
                            // its last flag true; otherwise an intent with AUTOPLAY true starts
                            // the service. AudioCacheServiceReceiver plays a track when a cache
                            // broadcast arrives with AUTOPLAY true and a URI in this playlist.
                            if (null != cacheService) {
                                cacheService.downloadAudio(audioItem.uri,
                                                           false,
                                                           true);
                            } else {
                                Intent inIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                                             null,  // no data
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                                inIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI",
                                                  audioItem.uri);
                                inIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY",
                                                  true);
                                startService(inIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio293406");
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_ONLY:
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if ((null != audioItem) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (null != cacheService) {
                                cacheService.downloadAudio(audioItem.uri,
                                                           false,
                                                           false);
                            } else {
                                Intent inIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                                             null,  // no data
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                                inIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI",
                                                  audioItem.uri);
                                inIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY",
                                                  false);
                                startService(inIntent);
                            }
                        }
                    }
                    break;
                case GROUP_STOP_DOWNLOAD:
                    if ((null != playlist) && (null != cacheService)) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (null != audioItem) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case GROUP_PLAY:
                    playTrack(idx);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio293406");
                    break;
                case GROUP_PAUSE:
                    playTrack(idx);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio293406");
                    break;
                case GROUP_STOP_PLAYER:
                    if ((null != audioService) && (null != playlist)) {
                        // Acts only when the chosen row is the current track of the playlist the
                        // service holds; for any other row nothing happens.
                        boolean isMineAndPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(idx);  // Is selected track now playing?
                        if (isMineAndPlaying) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case GROUP_STOP_RELOAD:
                    if ((null != audioService) && (null != playlist)) {
                        boolean isMineAndPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(idx);  // Is selected track now playing?
                        if (isMineAndPlaying) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case GROUP_RESTART:
                    if ((null != audioService) && (null != playlist)) {
                        boolean isMineAndPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(idx);  // Is selected track now playing?
                        // Restart rewinds the service when the row is playing and zeroes the row's
                        // cache progress whenever a cache service is bound; the list redraws if
                        // either happened.
                        boolean playlistChanged;
                        if (isMineAndPlaying) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (null != cacheService) {
                                cacheService.setProgress(playlist.getUri(idx), 0);
                            }
                            playlistChanged = true;
                        } else if (null != cacheService) {
                            cacheService.setProgress(playlist.getUri(idx), 0);
                            playlistChanged = true;
                        } else {
                            playlistChanged = false;
                        }

                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_DELETE:
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (null != audioItem) {
                            // Deletion goes through the bound cache service or, without one, a
                            // DELETE intent that starts it; the list is not redrawn here.
                            if (null != cacheService) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent inIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE",
                                                             null,  // no data
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                                inIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI",
                                                  audioItem.uri);
                                startService(inIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio293406_activity_title);

        ViewStub toolbarStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != toolbarStub) {
            toolbarStub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) leaves the inflated root with the id from its own layout.
            toolbarStub.setInflatedId(-1);
            if (null == toolbarStub.inflate()) {
                toolbarStub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        // Set the prev, next, shuffle and repeat listeners
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (null != button) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (null != button) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != button) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != button) {
            button.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (-1 == accentColor) {
            accentColor = StationNames.getDefaultStationId(this);
        }

        // Restore settings
        boolean restoringTrackInfo;
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // True when the info dialog was up or a metadata fetch was pending at save time.
            restoringTrackInfo = showingTrackInfo || (null != pendingTrackInfoItem);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            progressVisible = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        pendingInitialLoad = (null == savedInstanceState);  // Only autoplay on the initial load

        // While the manager is already loading or expanding, its broadcast will supply the
        // playlist, so no new request is sent.
        if (!Audio293406_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio293406_track_types,
                                                       R.array.Audio293406_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;   // Only show the refresh item if the playlist can be expanded
                // A saved playlist expires after one day unless track info is being restored
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo)
                        ? 86400000L
                        : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and bound at once; the manager is not involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio293406/playlist_350193_377069_293406";
                expander = expander.fromResources(this,
                                                  R.array.Audio293406_track_files,
                                                  R.array.Audio293406_track_titles,
                                                  R.array.Audio293406_track_descriptions,
                                                  R.array.Audio293406_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                bindPlaylistToList();
            }
        } else {
            // Recomputing only on a fresh create keeps the values restored from the bundle
            // otherwise.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio293406_track_types,
                                                           R.array.Audio293406_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio293406_PlaylistManager.isExpanding(this)) {  // An expansion is in progress
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // -1 applies the theme colors; onToolbarSwatchReady may later recolor with a real
        // foreground color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog; with no task running the dialog just closes.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered only when the playlist is expandable, so
        // showRefreshProgress can swap its action view; a spinner requested earlier starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != trackInfoTask) {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Save the current list position
                savePlaybackState();

                // Refresh the manifest of audio items
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio293406");
                Analytics.trackDetailEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // With a service holding a track the text is its now-playing title, unless it is
                // the no-track text, plus the item URI when shareable; otherwise the playlist's
                // current item is formatted, and if all of that is empty the station name is used.
                String now = "";
                if ((null != audioService) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((null != title) && (0 < title.length()) && !title.equals(getString(R.string.no_track))) {
                        now = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((null != audioItem) && audioItem.shouldShareUri()) {
                        if (0 < now.length()) {
                            now += " ";
                        }
                        now += audioItem.uri;
                    }
                } else if ((null != playlist) && (-1 != playlist.getCurrentIndex())) {
                    now = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (0 == now.length()) {
                    now = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, now);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so a later bindPlaylistToList returns to it.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (DIALOG_TRACK_INFO == id) {
            if (showingTrackInfo && (null != trackInfoView)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != titleView) {
                    if ((null != trackInfoTitle) && (0 < trackInfoTitle.length())) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((null != trackInfoArtist) && (0 < trackInfoArtist.length())) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != artistText) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((null != trackInfoAlbum) && (0 < trackInfoAlbum.length())) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != albumText) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != albumText) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((null != trackInfoYear) && (0 < trackInfoYear.length())) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != yearText) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != yearText) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((null != trackInfoShoutcast) && (0 < trackInfoShoutcast.length())) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((null != trackInfoDescription) && (0 < trackInfoDescription.length())) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to the current content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (DIALOG_TRACK_INFO_PROGRESS == id) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (null != audioItem) {
                if (audioItem.type.isLiveStream()) {   // Live stream
                    // A stream whose URI equals lastBadHtml skips the fetch and shows the item
                    // with empty metadata.
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                            public void onResult(StreamMetadata metadata) {
                                // A null result marks this URI as failing, so the next request for
                                // it does not fetch again.
                                if (null == metadata) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {   // Audio files that are not live streams
                    pendingTrackInfoItem = audioItem;
                    MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                        public void onResult(StreamMetadata metadata) {
                            showTrackInfo(audioItem, metadata);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String trackFilename = audioItem.uri;
                            String audioFolder = (null != playlist) ? playlist.folder : null;
                            // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves the file name alone.
                            String assetFileName = ((null != audioFolder) && !"".equals(audioFolder))
                                    ? audioFolder + "/" + trackFilename
                                    : trackFilename;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch then drops the task and pending item and
                            // removes the progress dialog.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (null != handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item the progress dialog is removed at once and an analytics
                // error event is recorded.
                if (null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                Analytics.trackDetailEvent("Audio",
                                      "Show Track Info",
                                      "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (null != item) {
            SubMenu subMenu = item.getSubMenu();
            if (null != subMenu) {
                MenuItem subItem = subMenu.findItem((Playlist.ShuffleMode.SEQUENTIAL == getShuffleMode())
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (null != subItem) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (null != item) {
            SubMenu subMenu = item.getSubMenu();
            if (null != subMenu) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuID;
                switch (repeatMode) {
                    case OFF:
                        menuID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuID = R.id.repeat_mode_all;
                        break;
                    default:
                        menuID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(menuID);
                if (null != subItem) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio293406_PlaylistManager.getStatus(this);
            if (PlaylistStatus.EXPANDED == status) {
                expandPlaylist();
            } else if (PlaylistStatus.SAVED == status) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (null != pendingTrackInfoItem) {
            state.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        state.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (null != trackInfoView)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressVisible);
        state.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;   // Prevent binding again before the first bind completes
            Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, so both bindings are guarded by the
            // audio service's flags.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.Audio293406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio293406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio293406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telvoto.malayalamradionews.Audio293406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telvoto.malayalamradionews.Audio293406.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (null == audioCacheServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (null != audioCacheServiceReceiver) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio293406_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (null != cacheStatusTask) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBound) { unbindService(cacheServiceConnection); cacheServiceBound = false; }

        if (null != audioServiceReceiver) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (null != audioCacheServiceReceiver) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (-1 != backgroundColor) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
