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

public class Audio40802 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Part of the saved-state key for lastBadHtml and of the analytics labels, so changing it
     * makes a value saved under the old key unreadable after restore.
     */
    private static final String SHOUTCAST_VERSION = "7";
    /**
     * Handed to cacheService.requestCache as soon as the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio40802_cache.dat";
    /**
     * Sent as the FILENAME extra on every LOAD, SAVE and EXPAND intent, so all three manager
     * operations work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio40802_playlist.json";
    /**
     * Set as the id of every playlist this activity builds, both from resources and as the seed
     * for expansion.
     */
    private static final String PLAYLIST_HASH = "Audio40802/playlist_350193_377069_40802";

    private static final String MIME_TYPE = "text/plain";

    /**
     * Managed-dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; DIALOG_PROGRESS
     * starts a metadata fetch and DIALOG_TRACK_INFO shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // Request codes for setting a track as a sound.
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * These three values also serve as permission request codes: setRingtoneWithPermission passes
     * the type as the code, and onRequestPermissionsResult switches on it to choose the
     * RingtoneManager type, so they must stay distinct from other codes this activity uses.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;

    /**
     * Context-menu group ids. onCreateTrackContextMenu puts the list position in each item's id,
     * so onContextItemSelected reads the action from getGroupId and the track from getItemId.
     */
    private static final int RING_CONTEXT_MENU = Menu.FIRST;
    private static final int NOTIFICATION_CONTEXT_MENU = Menu.FIRST + 1;
    private static final int ALARM_CONTEXT_MENU = Menu.FIRST + 2;
    private static final int SHARE_CONTEXT_MENU = Menu.FIRST + 3;

    private static final int TRACK_INFO_CONTEXT_MENU = Menu.FIRST + 5;
    /**
     * Cache-related groups handled in onContextItemSelected; each one acts on the playlist entry
     * whose position is the item id.
     */
    private static final int CACHE_AND_PLAY_CONTEXT_MENU = Menu.FIRST + 10;
    private static final int CACHE_WITHOUT_PLAYING_CONTEXT_MENU = Menu.FIRST + 11;
    private static final int REMOVE_CACHED_CONTEXT_MENU = Menu.FIRST + 12;
    private static final int PLAY_CACHED_CONTEXT_MENU = Menu.FIRST + 13;
    private static final int RESUME_CACHED_CONTEXT_MENU = Menu.FIRST + 14;
    private static final int PAUSE_CACHED_CONTEXT_MENU = Menu.FIRST + 15;
    private static final int STOP_CACHED_CONTEXT_MENU = Menu.FIRST + 16;
    private static final int RESET_CACHED_CONTEXT_MENU = Menu.FIRST + 17;
    private static final int DELETE_CACHED_CONTEXT_MENU = Menu.FIRST + 18;

    private static boolean sDefaultEnabled = true;

    /**
     * Used by isParentReachable to decide whether the parent activity can be navigated to.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; most playback paths
     * check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Cancelled and cleared in onStop so a running cache sync does not outlive the started state.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated track-info layout; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the dialog's text between the metadata fetch and onPrepareDialog,
     * and are saved and restored so the dialog keeps its content across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched; it is set before DIALOG_PROGRESS is shown and cleared
     * on result, error or cancel, and it is saved in the bundle so a fetch can be identified after
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last failed metadata fetch; a live stream whose uri equals it skips the network
     * request and shows empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand; gates loading
     * through the manager, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state; cleared the first time autoplay is
     * considered.
     */
    private boolean firstCreate;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is created.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheServiceHolder pendingCacheLoad;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves the station id; used for the station-name fallback in share text.
     */
    int defaultArtRes = -1;

    /**
     * Holds the sound type and list position while permission dialogs or the settings screen are
     * open; -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionArg = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Opaque placeholders until applyThemeColors derives real colors from the toolbar theme or a
     * swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    /**
     * serviceBindRequested stays true from bindService until onStop, which keeps onStart from
     * binding twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Context-menu switches: share starts on, while ringtone, notification and alarm start off, so
     * onCreateTrackContextMenu adds those three entries only if these flags are changed.
     */
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused-time blink; flipped on every BlinkTimer tick.
     */
    private boolean blinkVisible = false;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread, so metadata callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; it is dereferenced once here and kept
            // in audioService for all later calls.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs after audioService is set because refreshPlaybackUi reads position and duration
            // from the service.
            refreshPlaybackUi();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSamePlaylist matches, the activity adopts the service's instance so both share the
            // current index and state. If the service holds nothing, it receives this one. If it
            // holds a different playlist, neither side changes.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                    }
                    // firstCreate is true only on a launch without saved state. So the first track
                    // autoplays at most once per fresh launch, only while the service is idle or
                    // paused on another playlist, and not after a rotation. Clearing it stops
                    // later rebinds from restarting playback.
                    if (firstCreate) {
                        // Autoplay needs both a bound service and a playlist; whichever arrives
                        // second, here or in bindPlaylistAdapter, triggers the same check.
                        if (audioService.isStopped() || (audioService.isPaused()
                                && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrackAt(0);
                        }
                        firstCreate = false;
                    }
                }
            }
            // Indicators are drawn from the stored preferences, not from whichever playlist object
            // was adopted above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Cache metadata is requested right after connecting, so cache-dependent code can rely
            // on it only once cacheService is non-null.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Pending cache work is dropped with the connection.
            pendingCacheLoad = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // blinkVisible starts false, so the first tick hides the time, the second shows it,
            // and so on; stopBlinking forces the view visible again so it does not stay hidden
            // mid-cycle.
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
     * Polls the service once a second while it is playing and stops rescheduling as soon as
     * isPlaying is false; refreshPlaybackUi starts the loop again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (getService() != null) {
                if (seekBar != null) {
                    int pos = getService().getCurrentPosition();
                    // -1 means the service reports no position, so the label falls back to 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases the literal and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A null html returns false, so an item with a null uri is treated like the last bad URL and
     * skips fetching.
     */
    private boolean isDifferentFromLastBad(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * False when the cache service is not bound or the url is null or empty; otherwise it checks
     * the path the cache service maps the url to.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Null-guarded because onDestroy stops the timer and later callbacks may still arrive.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlinking() {
        // Nothing happens until the time view has been looked up by setCurrentTimeText or
        // refreshPlaybackUi.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeros both the bar and the elapsed
     * label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Called from metadata task callbacks. It clears the task and pending item at once, then posts
     * the dialog work to the main-thread handler so removeDialog and showDialog run on the UI
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // Compared by reference, so only the exact object returned by
                    // StreamMetadata.empty() takes the plain branch. A song title is appended
                    // after a blank line: item "News" with song "Headlines" gives "News", an empty
                    // line, then "Headlines".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder shoutcastBuilder = new StringBuilder();
                        // Builds the multi-line status block: online or offline from status (any
                        // non-zero value counts as online), then current and unique listeners,
                        // peak, max and bitrate, one per line.
                        shoutcastBuilder
                                .append((metadata.status != 0) ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)).append(separator).append(
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners));
                        shoutcastBuilder.append(separator)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(separator);
                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(separator);
                        shoutcastBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = shoutcastBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for every item shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether this uri matches lastBadHtml, so a
                    // skipped fetch is logged as Invalid.
                    if (isDifferentFromLastBad(item.uri)) {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid " + SHOUTCAST_VERSION + ".html");
                    } else {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid " + SHOUTCAST_VERSION + ".html");
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the accent tint; every other mode
     * restores the plain shuffle icon with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's. The service's playlist
     * is shuffled again only when hasSameOrder reports that its order differs from the locally
     * shuffled one, so an order the local shuffle already gave it is not replaced.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String modeText) {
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
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name, which getShuffleMode reads back with valueOf, so
                // renaming a ShuffleMode constant breaks reading values saved earlier.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu paths pass null to change the mode silently; the indicator button passes text so
        // the user sees a toast.
        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    /**
     * ONE_TRACK is the only mode with the repeat-one drawable; ONE_TRACK and ALL_TRACKS both end
     * with the accent tint, and OFF and unknown values use iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service, the local playlist, the indicator and the REPEAT_MODE preference, in
     * that order; getRepeatMode later reads the preference first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    /**
     * The pending fields are stored before any dialog because the permission result carries only
     * the request code; the position has to be read back from pendingPermissionArg.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionArg = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog runs first. -1 and -2 are the positive and
            // negative button values of DialogInterface, and only OK goes on to the system
            // permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case -2: // cancel
                                        pendingPermissionType = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                    case -1: // OK
                                        ActivityCompat.requestPermissions(Audio40802.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already granted: the request-code type is mapped to its
            // RingtoneManager type and the pending state is cleared at once.
            switch (type) {
                case RINGTONE_TYPE_RINGTONE:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_TYPE_NOTIFICATION:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_TYPE_ALARM:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionArg = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio40802_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent activity for the "material" style can be
        // reached.
        return sParentChecker.isReachable(this, "material");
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
        // Candidate parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Looks the view up lazily because onCreate does not cache it; this is the only writer of the
     * elapsed-time label.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private AudioService getService() {
        return audioService;
    }

    /**
     * False when the service is unbound or there is no playlist; it gates seeking, broadcast
     * handling and previous/next routing.
     */
    private boolean isPlayingThisPlaylist() {
        return getService() != null && playlist != null && playlist.isSamePlaylist(getService().getPlaylist());
    }

    private void refreshPlaybackUi() {
        // Looked up again each call because onStop nulls seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the bound service is on this playlist; otherwise it
            // stays disabled so a drag cannot seek another playlist's track.
            if (getService() != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (getService().hasTrack()) {
                    seekBar.setMax(getService().getDuration());
                    // The title is written only when titleView is null, which happens after onStop
                    // or playTrackAt; other refreshes keep the title set by broadcasts.
                    if (titleView == null) {
                        setTrackTitle(getService().getNowPlayingText());
                    }
                    int pos = getService().getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = getService().getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second seekUpdater loop while the service is playing.
                    if (getService().isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek, and only on this playlist; progress set from code,
                        // such as the poller, reports fromTouch false and does not seek.
                        if (fromTouch) {
                            if (getService() != null) {
                                if (isPlayingThisPlaylist()) {
                                    getService().seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(getService().isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the local current index, then asks the service to play that track. The item is read
     * from the adapter, so adapter positions must match playlist indices. With no bound service
     * reference nothing is sent and only the local index moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playlistItem = (adapter != null) ? adapter.getItem(index) : null;
        if (playlistItem != null && getService() != null) {
            getService().setPlaylist(playlist);
            getService().playerType = 0;
            getService().setAutoPlay(false);
            // The play action goes out as a started-service intent with TRACK_INDEX; handing over
            // the playlist and clearing autoplay first means the service plays from this
            // activity's list.
            Intent intent = new Intent(getService().getPlayAction(), null, this, getService().getClass());
            intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next refreshPlaybackUi rewrites the title from the service's
            // now-playing text.
            titleView = null;
            // After a disconnect, serviceBound is false, so the same intent is used to bind again;
            // a live binding just refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps the title
     * across recreation.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays. The seed playlist
        // travels through the static setPlaylist because the intent carries only resource ids.
        // SAVE_AFTER_EXPANDING has the manager store the result, which comes back as
        // PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40802.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio40802_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_HASH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio40802_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio40802_track_files);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio40802_track_titles);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio40802_track_descriptions);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio40802_track_types);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The menu spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setToolbarTitle(R.string.Audio40802_activity_title);

        // The controls layout is inflated into the stub; with NO_ID as the inflated id, the
        // inflated root keeps whatever id the music_controls layout assigns, and the stub is
        // hidden if inflation returns nothing.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause share onClick with the other control buttons, which switches on the view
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // recyclerView is required: playTrackAt, onClick and the receivers call getAdapter on it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultArtRes == -1) {
            defaultArtRes = StationNames.getDefaultStationId(this);
        }
        // Restores the dialog state, the title and the refresh-menu flags; the dialog views are
        // refilled later by onPrepareDialog.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad" + SHOUTCAST_VERSION + "Html");
            pendingTrackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        firstCreate = savedState == null;

        // If the manager is not already loading, an expandable playlist is loaded from file and a
        // fixed one is built synchronously from resources. If it is loading, no new request is
        // made and the result arrives through PlaylistManagerReceiver.
        if (!Audio40802_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio40802_track_types, R.array.Audio40802_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliSecs;
                // Passes a one-day maximum age normally, and 0 when a track-info dialog is showing
                // or being fetched.
                if (!showingTrackInfo && pendingTrackInfoItem == null) {
                    maxAgeMilliSecs = 86400000L; // 1 day.
                } else {
                    maxAgeMilliSecs = 0L;
                }
                loadPlaylist(maxAgeMilliSecs);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_HASH;
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio40802_track_files,
                        R.array.Audio40802_track_titles, R.array.Audio40802_track_descriptions,
                        R.array.Audio40802_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                // Non-expandable playlists exist right away, so the adapter can be bound now;
                // autoplay then waits for the service connection.
                this.playlist = tracksBuilder.build();
                bindPlaylistAdapter();
            }
        } else {
            // On recreation the flags were restored from the bundle; only a fresh launch
            // recomputes them.
            if (savedState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio40802_track_types, R.array.Audio40802_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio40802_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xFFFFFFFF works as the "no swatch color" marker here and in onToolbarSwatchReady, so a
        // true opaque-white swatch is treated the same as none.
        applyThemeColors(0xFFFFFFFF);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchAccentColor) {
        // The controls background takes the toolbar color only when a real swatch color arrives.
        if (color != 0xFFFFFFFF) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchAccentColor);
    }

    private void applyThemeColors(int color) {
        // Without a given color, fall back to the toolbar theme's accent color.
        if (color == 0xFFFFFFFF) {
            // Without a toolbar theme attribute (id 0), accentColor keeps its previous value.
            int toolbarThemeId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarThemeId));
            }
        } else {
            accentColor = color;
        }
        // iconColor starts equal to accentColor and is replaced by a secondary text color derived
        // from the toolbar theme when one exists; shuffle and repeat use it, the other controls
        // use the accent.
        iconColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarThemeId), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Shuffle and repeat live in this named preference file, while the list position uses the
     * activity's own getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver answers by expanding.
     */
    private void loadPlaylist(long maxLoadTime) {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40802.PlaylistManager.action.LOAD",
                null, this, Audio40802_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxLoadTime);
        startService(intent);
    }

    private void bindPlaylistAdapter() {
        if (recyclerView != null) {
            // The adapter is created once and later given new playlists, which keeps the
            // RecyclerView's adapter instance stable.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio40802));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restores the scroll position written by saveListPosition, defaulting to the top.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // The same autoplay check as in onServiceConnected; whichever of playlist binding and
            // service connection comes second runs it, and clearing firstCreate keeps it from
            // running twice.
            if (firstCreate && playlist != null && getService() != null) {
                boolean sameAsService = playlist.isSamePlaylist(getService().getPlaylist());
                if (getService().isStopped() || (getService().isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
                firstCreate = false;
            }
        }
    }

    /**
     * Moves the service's current track into the given playlist and hands the playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, newPlaylist is handed over directly and keeps its own index
        // and state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is content-equal to the current local one, no index
                // is carried over. Otherwise the new playlist must match the service's with
                // isSamePlaylist, and if it does not the method returns without touching the
                // service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if that slot still holds the current item;
                    // otherwise it searches the new playlist by item, then by uri. Example: the
                    // service is at index 3, but the current item sits at 5 in the new list, so
                    // the new current index becomes 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the playback state so the new playlist reports playing or paused like the
                // one it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only written while a fetch is pending; onCreate then reads null for this key.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad" + SHOUTCAST_VERSION + "Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its view exists;
        // other trackInfo fields are always written.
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position on every pause so bindPlaylistAdapter can restore it.
        saveListPosition();
        retainingInstance = false;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row; NO_POSITION, such as with an empty list or no
            // row fully visible, becomes 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // The playback state name and current index are stored next to the list
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion, SAVED reloads the file with a one-day age limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio40802_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 86400000L; // 1 day
                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change retains state and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Pairs with onStop: the player binding and the four receivers exist only while the activity
     * is started. serviceBindRequested prevents a second bind while the first connection is still
     * pending.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read from preferences on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Both services are bound together, so the cache service is bound again only when the
        // player binding is also being redone.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START intent asks for player type 0, matching the playerType value this activity
            // gives the service everywhere else.
            Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, and onStop nulls the field after
        // unregistering, so a start never registers the same receiver twice.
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.telvoto.malayalamradionews.Audio40802.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.telvoto.malayalamradionews.Audio40802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.telvoto.malayalamradionews.Audio40802.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.telvoto.malayalamradionews.Audio40802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.telvoto.malayalamradionews.Audio40802.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

        // Brings the seek bar up to date for a service that may already be bound; a new binding
        // refreshes again in onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is written on stop unless the manager is already saving.
        if (playlistExpandable && !Audio40802_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // The connection is released only when it completed; both flags are reset so onStart
            // binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) { unbindService(cacheConnection); cacheServiceBound = false; }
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
        // Views are dropped so they are looked up again after the next start, and the refresh
        // spinner is cleared because the expand broadcast cannot arrive while the receiver is
        // unregistered.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private void savePlaylist() {
        // The playlist object goes to the manager through the static setPlaylist; the intent
        // carries only the file name, and the reply is PLAYLIST_SAVED.
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40802.PlaylistManager.action.SAVE",
                null, this, Audio40802_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio40802_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // From API 23, changing system sounds needs the user to grant write-settings access in
        // system settings; earlier versions need no such grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * OK opens the system write-settings screen for this package; onActivityResult then resumes
     * with the stored type and position. Cancel or dismiss clears the pending state.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionArg = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2: // cancel
                                pendingPermissionType = -1;
                                pendingPermissionArg = -1;
                                break;
                            case -1: // OK
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                                startActivityForResult(manageIntent, MANAGE_WRITE_SETTINGS_REQUEST);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface
            .OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Both buttons report to the same listener, so callers tell them apart by the which
        // argument.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * One Toast is reused, so rapid mode changes replace the shown text instead of queueing
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Exactly one of the two buttons is visible; pause shows only when the service is playing
        // this playlist, so another playlist's playback still shows play.
        boolean thisPlaylistIsPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(thisPlaylistIsPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(thisPlaylistIsPlaying ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (getService() != null) {
                        // Play gives the service this playlist and its current index, or 0 without
                        // a playlist, so it resumes from the highlighted track.
                        getService().setPlaylist(playlist);
                        getService().playerType = 0;
                        Intent intent = new Intent(getService().getPlayAction(), null, this, getService().getClass());
                        intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio40802");
                    }
                    break;
                case R.id.pause:
                    if (getService() != null) {
                        Intent intent = new Intent(getService().getPauseAction(), null, this, getService().getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (getService() != null) {
                        Intent intent = new Intent(getService().getStopAction(), null, this,
                                getService().getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // While this playlist is playing, previous and next are commands to the
                    // service; otherwise only the local index moves and the list is redrawn to
                    // show the new selection.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(getService().getPreviousAction(), null, this, getService()
                                .getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(getService().getNextAction(), null, this, getService().getClass
                                ());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                    // OFF, with a toast at each step.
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
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws for anything else; every caller
     * passes one of those three.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // no phone.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setItemAsSound(int position, int type) {
        // Checks run in order: external storage mounted, a playlist present, a valid position, the
        // track not a live stream, and, for ringtones only, phone service. Each failure shows its
        // own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService gets the item, the playlist folder and the type; its
                        // outcome comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // The preference defaults to OFF, and valueOf throws IllegalArgumentException if the
            // stored text is not a RepeatMode name. The fallbacks below run only when the
            // preferences object is null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Same lookup as getRepeatMode: the PLAYLIST_MODE preference with SEQUENTIAL as the
            // default, and playlist, service or constant fallbacks only without preferences.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name
                    ()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar when shown, and removed otherwise.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; a spinner requested earlier
        // through progressPending starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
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
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the stored shuffle mode each time the menu
                // is prepared.
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId;
                // Maps the stored repeat mode to its submenu entry, with OFF for unknown values.
                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(menuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio40802");
                Analytics.trackDetailEvent("Audio", "Refresh", null);
                result = true;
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                String msg = "";
                // Share text comes first from the service's current track (its now-playing text
                // unless that is the no-track text, plus the uri if it may be shared), then from
                // the playlist's current item, and last from the station name.
                if (getService() != null && getService().hasTrack()) {
                    String currentTitle = getService().getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R
                            .string.no_track))) {
                        msg = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = getService().getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Covers a service track with neither usable text nor a shareable uri, and the
                // case of no current track at all.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, StationNames.getStationName(this, defaultArtRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(MIME_TYPE);
                intent.putExtra("android.intent.extra.TEXT", msg);
                startActivity(intent);
                result = true;
                break;
            // The shuffle menu entries leave result false, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (getService() != null) {
                    Intent stopIntent = new Intent(getService().getStopAction(), null, this, getService().getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty and appends the uri
     * when shouldShareUri allows it. Example: title "Evening Bulletin", album "Daily", artist
     * "Desk" and no year gives "Evening Bulletin (Daily, Desk)". Without a title, the uri alone is
     * used. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String msg;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                msg = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String info = title + " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += ", " + artist;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasArtist) {
                        info += artist;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    msg = info + ")";
                }
                if (item.shouldShareUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                msg = item.uri;
            } else {
                msg = "";
            }
        } else {
            msg = "";
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Plays the track at the clicked position.
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as an unbound adapter position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio40802");
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid index, and each one carries the position as its item
        // id for onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT_MENU, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires phone service, matching the check setItemAsSound
            // makes later.
            if (ringtoneOptionEnabled && hasPhoneService()) {
                menu.add(RING_CONTEXT_MENU, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(NOTIFICATION_CONTEXT_MENU, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(ALARM_CONTEXT_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(SHARE_CONTEXT_MENU, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int position = item.getItemId();
        // Item id -1 is not a track position, so super handles it.
        if (position != -1) {
            switch (item.getGroupId()) {
                case RING_CONTEXT_MENU:
                    if (ringtoneOptionEnabled) {
                        // Sound setting needs write-settings access first and storage permission
                        // second; without the first, the settings path runs and resumes the
                        // storage step afterwards.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_TYPE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, position);
                        }
                    }
                    break;
                case NOTIFICATION_CONTEXT_MENU:
                    if (notificationOptionEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_TYPE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, position);
                        }
                    }
                    break;
                case ALARM_CONTEXT_MENU:
                    if (alarmOptionEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_TYPE_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, position);
                        }
                    }
                    break;
                case SHARE_CONTEXT_MENU:
                    if (shareOptionEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(position);
                            if (playlistItem != null) {
                                String msg = buildNowPlayingText(playlistItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, StationNames.getStationName(this,
                                            defaultArtRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType(MIME_TYPE);
                                intent.putExtra("android.intent.extra.TEXT", msg);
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
                    break;
                case TRACK_INFO_CONTEXT_MENU:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Only records the item; the fetch itself starts in onPrepareDialog
                            // when DIALOG_PROGRESS is prepared.
                            pendingTrackInfoItem = trackItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case CACHE_AND_PLAY_CONTEXT_MENU:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        // Downloads apply only to downloadable, non-live items. A bound cache
                        // service is called directly; otherwise a DOWNLOAD intent starts it. The
                        // autoplay flag makes AudioCacheServiceReceiver play the track once it is
                        // cached.
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(playlistItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI",
                                        playlistItem.uri);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio40802");
                        }
                    }
                    break;
                case CACHE_WITHOUT_PLAYING_CONTEXT_MENU:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(playlistItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI",
                                        playlistItem.uri);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case REMOVE_CACHED_CONTEXT_MENU:
                    // Cancelling a download needs the bound cache service; there is no intent path
                    // here.
                    if (playlist != null && cacheService != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            cacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                case PLAY_CACHED_CONTEXT_MENU:
                case RESUME_CACHED_CONTEXT_MENU:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio40802");
                    break;
                case PAUSE_CACHED_CONTEXT_MENU:
                    // Pause and stop apply only when the chosen row is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
                                .getClass());
                        startService(intent);
                    }
                    break;
                case STOP_CACHED_CONTEXT_MENU:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                                .getClass());
                        startService(intent);
                    }
                    break;
                case RESET_CACHED_CONTEXT_MENU:
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        // For the current track, playback seeks to 0 and the saved cache progress
                        // is zeroed; for another track only the cache progress is reset, which
                        // needs the cache service. The list is redrawn only when something
                        // changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DELETE_CACHED_CONTEXT_MENU:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            // Deletion uses the bound cache service, or a DELETE intent when it is
                            // not bound.
                            if (cacheService != null) {
                                cacheService.deleteItem(playlistItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.telvoto.malayalamradionews.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI",
                                        playlistItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return super's result at once, skipping the result = true
                    // below.
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The text is filled only while showingTrackInfo is set and the view has been
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    text.setText(trackInfoTitle);
                } else {
                    text.setText(getString(R.string.track_has_no_title));
                }
            }
            View labelView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // The artist, album, year, status and description sections each hide their heading,
            // divider and text when the value is empty, so the dialog shows only the data it has.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after the new text has been laid
                    // out; scrolling at once would act on stale content height.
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
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Each time the progress dialog is prepared, a fetch starts for the pending item;
            // removeDialog elsewhere makes every showDialog go through onCreateDialog and
            // onPrepareDialog again.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri already failed skips the network and goes straight
                    // to an info dialog with empty metadata.
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                trackInfoTask = null;
                                // Records the failing URL so the next request for this stream
                                // skips the fetch; then the progress dialog is swapped for the
                                // info dialog on the main thread.
                                lastBadHtml = url;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener() {
                        @Override
                        public void onResult(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onError(String url, int code) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Non-live items use one of two tasks: packaged assets are opened through
                    // AssetManager, and other uris are handed to the file task.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String baseUrl = item.uri;
                            String baseFolder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder plus the uri when a folder is
                            // set. Example: folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            String assetPath = baseFolder != null && !"".equals(baseFolder)
                                    ? baseFolder + "/" + baseUrl : baseUrl;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after the fetch finished before recreation,
                // the progress dialog is replaced by the info dialog and the case is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_PROGRESS);
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
                Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll view.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo so the dialog is not
                                // treated as open in saved state.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch task and discards the dialog so
                        // the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio40802.this.removeDialog(DIALOG_PROGRESS);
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
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an unfinished metadata task and drops the service reference and blink timer.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the RINGTONE_TYPE value passed in setRingtoneWithPermission; the
        // position comes from pendingPermissionArg. The pending state is cleared whatever the
        // outcome.
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RINGTONE_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST) {
            // On return from the settings screen, a granted write right resumes through
            // setRingtoneWithPermission, which may still ask for storage permission; otherwise the
            // request is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionArg != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionArg);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startRefreshAnimation() {
        // Before the menu exists, the request is remembered in progressPending and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Clearing progressPending as well keeps a menu created later from starting a stale
            // spinner.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.Audio40802.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it checks whether the service was on
                // the previous playlist or had none.
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Stored preferences override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio40802_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back at once through the manager.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if (getService() != null && isPlayingThisPlaylist()
                            && getService().getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.telvoto.malayalamradionews.Audio40802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.telvoto.malayalamradionews.Audio40802.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio40802_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same steps as the load branch, minus the save, since the expansion request
                    // already asked the manager to save; the spinner stops whether or not a
                    // playlist arrived.
                    syncServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.telvoto.malayalamradionews.Audio40802.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.telvoto.malayalamradionews.Audio40802.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                        intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException on a status text that is not a
                    // PlaylistStatus name; only ERROR_EXPANDING has an effect, which is stopping
                    // the spinner.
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
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track of this playlist that "Download and play" has cached plays as a clicked one.
            if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null) {
                // The cached uri is matched against this playlist; indexOfUri returns -1 for a
                // track not in it, and then nothing plays.
                int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                if (index >= 0) {
                    playTrackAt(index);
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist's playback are ignored, so this screen's controls
            // follow only its own tracks.
            if (isPlayingThisPlaylist()) {
                if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                    intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing already shows the pause button and a zeroed bar, before
                        // playback actually starts.
                        case Preparing:
                            if (getService() != null) {
                                setTrackTitle(getService().getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stop blanks the title unless it already shows the no-track text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes the whole bar, which also restarts the one-second
                            // position poll.
                            refreshPlaybackUi();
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
                    // Each state change redraws the list so rows can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra(
                            "com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track string; a real title received
                    // while stopped is blanked if a non-placeholder title is currently shown.
                    if (title != null && title.length() != 0) {
                        if (getService() != null && getService().getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }
                    setTrackTitle(title);
                } else if ("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra(
                            "com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
                    // Errors from the service replace the title text.
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache entries of the playlist's tracks in line with the player state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * The activity whose playlist, services and list this task reads and updates.
         */
        Audio40802 activity;

        @Override
        protected final Boolean doInBackground(Object... args) {
            boolean refreshView;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheAvailable = CacheSettings.isCacheAvailable();
                boolean restartDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the current
                    // one, so no row here matches it.
                    AudioItem currentItem = isPlayingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    refreshView = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                // The persistent flag is cleared unless the cache is available and
                                // the file exists.
                                if (cacheItem.persistent && !(cacheAvailable && activity.cachedFileExists(itemUrl))) {
                                    activity.cacheService.setPersistent(itemUrl, false);
                                    refreshView = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED entry for a downloadable,
                                // non-live item is requested again. Otherwise a PLAYING or
                                // STREAMING entry that is not the current track of this playlist
                                // is set to STOPPED.
                                if (restartDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    refreshView = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            // Example: if track 2 plays from a file and track 1 still says
                            // STREAMING, track 1 becomes STOPPED, track 2 becomes PLAYING, and the
                            // list is redrawn.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        refreshView = true;
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        refreshView = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    refreshView = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the persistent flags are checked against the cache
                    // and file state.
                    int count = activity.playlist.size();
                    refreshView = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.cacheService.containsItem(itemUrl)
                                    && activity.cacheService.getItem(itemUrl).persistent
                                    && !(cacheAvailable && activity.cachedFileExists(itemUrl))) {
                                activity.cacheService.setPersistent(itemUrl, false);
                                refreshView = true;
                            }
                        }
                    }
                }
            } else {
                refreshView = false;
            }
            return new Boolean(refreshView);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean isChanged) {
            // The list is redrawn only for a task that was not cancelled and changed at least one
            // entry.
            if (!isCancelled() && isChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
