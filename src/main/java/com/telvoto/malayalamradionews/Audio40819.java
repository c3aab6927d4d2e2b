/*
 * Shows one fixed audio playlist as a scrolling list with a control bar, and drives two bound
 * services from it: AudioService for playback and AudioCacheService for downloads and saved
 * progress. The playlist is either built at once from resource arrays or, when those arrays need
 * expanding, loaded and expanded by Audio40819_PlaylistManager. That manager answers through
 * broadcasts, which PlaylistManagerReceiver turns into the shown list, and syncServicePlaylist
 * then lines the list up with what the service is playing. Service bindings and four broadcast
 * receivers are set up in onStart and torn down in onStop. The control bar follows service
 * broadcasts only while isPlayingOurPlaylist holds. Per-track context actions cover ringtone,
 * notification and alarm sounds behind a write-settings then storage permission chain, sharing, a
 * track-info dialog filled by background metadata tasks, and cache operations, while shuffle and
 * repeat modes persist in a named preferences file.
 */
package com.telvoto.malayalamradionews;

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

/**
 * The activity is its own click listener for every control-bar button, and also the row-click and
 * row-context-menu callback that PlaylistAdapter receives in refreshList.
 */
public class Audio40819 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * These three codes serve two roles. They are the runtime-permission request codes, and
     * requestStoragePermission and onRequestPermissionsResult also use them to pick the
     * RingtoneManager type to save.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Result code for the system write-settings screen. onActivityResult matches it to resume a
     * pending ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids for the managed dialogs that pass through showDialog, onCreateDialog and
     * onPrepareDialog. The "getting info" progress dialog is what starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean sFirstRun = true;
    /**
     * Static, so every instance shares one helper. isParentReachable asks it whether up-navigation
     * has a parent.
     */
    private static AndromoActivity.ParentChecker sNavHelper = new AndromoActivity.ParentChecker();
    private Playlist playlist;
    /**
     * True when the resource playlist must be expanded by the playlist manager. It decides whether
     * onCreate loads or builds the list, whether onStop saves it, and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears it.
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set just before a configuration-change recreation, in
     * onRetainCustomNonConfigurationInstance, and cleared by the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Dropped to null when the cache service disconnects.
     */
    private CacheServiceHolder cacheState;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Background pass that reconciles cache entries with the playlist. onStop cancels it.
     */
    private CacheStateTask cacheStateTask;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * True between onServiceConnected and the unbind in onStop or an unexpected disconnect.
     * playTrack and onStart read it to decide whether to bind again.
     */
    private boolean audioServiceBound = false;

    /**
     * Text shown in the track-info dialog. showTrackInfo fills it for live streams and the
     * file-metadata callback fills it otherwise, and all six values are saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * URI of the last live stream whose metadata fetch returned nothing. hasNewBadTrackInfo
     * compares against it so the same stream is not queried again, and it is volatile so a write
     * made from a task callback is visible to other threads.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * Set when refresh progress is requested before the refresh menu item exists.
     * onCreateOptionsMenu applies it once the item is inflated.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched while the progress dialog shows. It is saved as a
     * parcelable, so a recreated activity can resume the fetch.
     */
    AudioItem pendingTrackInfoItem;
    private MenuItem refreshMenuItem;
    /**
     * Scroll offset of the track-info description. It is saved from the live view in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    private Toast toast = null;
    /**
     * Request code and list index waiting for a permission answer. Here -1 means nothing is
     * pending, and both survive the trip through the rationale dialog, the system permission
     * prompt or the settings screen.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Station id, filled with the default station in onCreate when still -1. Share actions use it
     * for fallback text when no track can be described.
     */
    int playerColorIndex = -1;

    /**
     * Tint colors for the control bar. applyToolbarColors replaces both at the end of onCreate and
     * again whenever a toolbar swatch arrives.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Last text given to setTrackTitle. It is kept even when the view is missing, so it can be
     * saved and restored.
     */
    private String statusText;
    /**
     * Feature switches, all on here. They gate which context-menu entries are offered and whether
     * the share action is pinned to the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    private int toolbarColor;

    /**
     * Set while a bind is in flight, so a second onStart does not bind again before
     * onServiceConnected sets audioServiceBound.
     */
    private boolean audioServiceConnecting = false;
    /**
     * Overwritten in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread. Posts made through it run dialog and view work
     * there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * On connect, reconciles this screen's playlist with the one the service already holds. It
     * then refreshes the seek bar and mode icons from the service's state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only because the binder is a local ServiceBinder that carries a
            // reference to the running service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            updateSeekBar();
            // A paused service shows its elapsed time blinking, the same as the Paused broadcast
            // does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Give the audio service our playlist, or adopt its playlist if it matches ours.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A non-empty service list is adopted only if it is the same playlist, so the rows
                // show the service's current index and state. A different playlist in the service
                // is left playing untouched, and an empty or absent one is replaced with ours.
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        // Each hand-over to the service in this class sets playerType to 0 and
                        // turns autoplay off before any play request.
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh requested before the service was available starts the first track now
                // that playback is possible.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Binds the cache service, which tracks download state and saved progress per URI. The
     * context-menu cache actions and CacheStateTask call it directly while it is bound.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Asks the service for this screen's own cache file, keyed by the activity name.
            audioCacheService.requestCache("Audio40819_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Cached state belongs to the lost connection, so it is discarded.
            cacheState = null;
        }
    };

    /**
     * Each run flips the elapsed-time label between visible and invisible, so repeated runs make
     * it blink while playback is paused. stopBlinking stops the timer and forces the label
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = (blinkOn) ? false : true;
            }
        }
    });

    /**
     * Moves the seek bar once a second while playing by reposting itself every 1000 ms. The chain
     * ends when the service stops playing or when seekBar is null, which onStop causes.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position, so the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio40819.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases the type name, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for a track. A title is followed by album, artist and year in parentheses,
     * with whichever are present joined by commas, and the URI is appended when the item allows
     * it. For example, title "Song", album "Live", year "2001" and no artist give "Song (Live,
     * 2001)". With no title, the URI alone is used and the details are skipped, and the result is
     * always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            s = item.title;
            if (s == null || s.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    s = item.uri;
                } else {
                    s = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    s = s + " (";
                    if (hasAlbum) {
                        s = s + album;
                        if (hasArtist) {
                            s = s + ", " + artist;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasArtist) {
                        s = s + artist;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    s = s + ")";
                }
                // The item decides whether its URI is part of what gets shared. The URI is
                // separated by a space only when text precedes it.
                if (item.shouldShareUri()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Second step of the ringtone chain, run once write-settings access exists. The pending code
     * and index are stored first, because the rationale dialog and onRequestPermissionsResult read
     * them rather than these parameters. If storage is already granted, the save runs at once.
     * Otherwise the prompt is shown, with a rationale dialog first when the platform asks for one.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pending code, so the result is routed
                                        // through onRequestPermissionsResult to the same ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Audio40819.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        break;
                                    // Declining or dismissing the rationale drops the pending
                                    // request entirely.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // Already granted: each request code maps to its RingtoneManager type. Unknown codes
            // do nothing.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    saveAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    saveAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    saveAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here only on the granted path. On the other paths the dialog callbacks or
            // onRequestPermissionsResult clear them.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and, for ringtones only, the device has telephony. The
     * first check that fails shows a toast and stops. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the type, and reports back through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void saveAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio40819_activity_title);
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
        // Class names of the parent activities, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return sNavHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The menu item id carries the list position and the group id selects the action.
     * onCreateTrackContextMenu sets these for groups 1 to 4 and 6. Items with id -1 or an unknown
     * group go to the base class, and every handled group consumes the selection even when its
     * checks find nothing to do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int listIndex = item.getItemId();
        if (listIndex != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // On API 23 and later, writing a ringtone needs write-settings access
                        // first. Without it, the user goes through the settings screen and
                        // onActivityResult resumes the chain with the same code and index.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_RINGTONE, listIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, listIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, listIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, listIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ALARM_SOUND, listIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, listIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(listIndex);
                            if (selectedItem != null) {
                                String shareText = describeItem(selectedItem);
                                // Falls back to naming the station when describeItem produced
                                // nothing.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            StationNames.getStationName(this, playerColorIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio40819.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(Audio40819.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Stores the item and opens the progress dialog. onPrepareDialog sees
                // pendingTrackInfoItem and starts the right metadata task.
                case 6: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(listIndex);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            pendingTrackInfoItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Download and then play. Without a bound cache service, an intent carries
                // AUTOPLAY true, and the resulting DOWNLOADED or ALREADY_IN_CACHE broadcast
                // reaches AudioCacheServiceReceiver, which plays the track. Live streams and
                // non-downloadable items are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(listIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Call download service directly if cache service is bound.
                                audioCacheService.downloadAudio(item1.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio40819");
                        }
                    }
                    break;
                }
                // Same download path as above, but with autoplay off, so the track is only cached.
                case 12: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(listIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Call download service directly if cache service is bound.
                                audioCacheService.downloadAudio(item1.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service. There is no intent fallback.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(listIndex);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                }
                // Both groups simply play the chosen row.
                case 14:
                case 15: {
                    playTrack(listIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio40819");
                    break;
                }
                // Pause is sent only if this row is the current track of the playlist the service
                // is playing, so a row from another playlist cannot pause unrelated playback.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isBeingPlayed = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(listIndex);
                        if (isBeingPlayed) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Same guard as pause: stop only when this row is what the service is playing.
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isBeingPlayed = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(listIndex);
                        if (isBeingPlayed) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Resets a track's listening position. For the current track, the player seeks to
                // 0 and the saved progress is zeroed if the cache is bound. For any other track,
                // the saved progress can only be zeroed through the bound cache, otherwise nothing
                // changes. The adapter redraws only when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        boolean isBeingPlayed = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(listIndex);
                        if (isBeingPlayed) {
                            // If this is the current track, stop resuming it and seek to zero.
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(listIndex), 0);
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
                }
                // Deletes the cached file, directly when the cache service is bound and through a
                // DELETE intent otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(listIndex);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                // Call delete service directly if cache service is bound.
                                audioCacheService.deleteItem(item1.uri);
                            } else {
                                Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Order matters here. The control stub is inflated before the buttons are looked up, saved
     * state is read before choosing how to obtain the playlist, and toolbar colors are applied
     * last, once every control view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio40819_activity_title);

        // Replaces the stub with the music_controls layout. NO_ID lets the inflated root keep its
        // own id, and the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields here. updatePlayPauseButtons looks them up lazily if they
        // are still null.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain the recycler, because it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Picks the default station only on first creation, while the field still holds -1.
        if (playerColorIndex == -1) {
            playerColorIndex = StationNames.getDefaultStationId(this);
        }

        boolean restoringTrackInfo;
        // Restores the dialog and menu state saved by onSaveInstanceState. restoringTrackInfo
        // becomes true when a fetch was in progress or the info dialog was open.
        if (savedInstanceState != null) {
            boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view.
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        pendingRefresh = false;
        // If the manager is not already loading, either load the saved expandable playlist or
        // build the fixed one directly. If it is loading, its broadcast will deliver the list, so
        // only the menu flags and progress indicator are set up.
        if (!Audio40819_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio40819_track_types, R.array.Audio40819_track_files);
            // Expandable playlists get a refresh action. When restoring track info, the load
            // passes 0 rather than a day as the maximum age.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; it is considered stale after a day.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Builds the fixed playlist synchronously from the four parallel resource arrays.
                // The id, modes and owner class match expandPlaylist, and refreshList attaches it
                // to the recycler right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio40819/playlist_350193_377069_40819";
                Playlist.PlaylistExpander withResources = expander.fromResources(this,
                        R.array.Audio40819_track_files, R.array.Audio40819_track_titles,
                        R.array.Audio40819_track_descriptions, R.array.Audio40819_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                refreshList();
            }
        } else {
            // A fresh start while the manager is still loading recomputes the flags that a restore
            // would otherwise supply.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio40819_track_types, R.array.Audio40819_track_files);
            }
            // The progress indicator is deferred through progressWhenReady until the menu exists.
            if (Audio40819_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no swatch yet, so the theme's toolbar text colors are used.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. The track-info view is
     * kept in trackInfoView so onPrepareDialog can fill it each time, and closing it by OK or
     * cancel clears showingTrackInfo so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, (di, which) ->
                                showingTrackInfo = false)
                        .setOnCancelListener((di) ->
                                showingTrackInfo = false)
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a fresh one. Cancelling when no task exists leaves the
                // dialog in place.
                progress.setOnCancelListener(di -> {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Pins share to the toolbar with its icon when enabled, or removes it. The refresh item is
     * kept, and remembered for progress display, only when needRefreshAction is set. Progress
     * requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any metadata fetch, drops service and item references, and stops the blink timer.
     * Unbinding has already happened in onStop.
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

    /**
     * Handles toolbar and overflow actions. The two shuffle cases leave result false, so the base
     * class is also offered those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Saves scroll and playback state before asking the manager to re-expand the playlist.
            case R.id.refresh: {
                result = true;
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio40819");
                Analytics.trackDetailEvent("Audio", "Refresh", null);
                break;
            }
            case R.id.stop: {
                result = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            // Share text comes from the service's now-playing text, unless that is the no_track
            // placeholder, plus the URI when the item allows it. With no service track, the
            // playlist's current item is described. If both give nothing, the station name is
            // used.
            case R.id.share: {
                result = true;
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackPart = audioService.getNowPlayingText();
                    if (trackPart != null && trackPart.length() > 0 &&
                            !trackPart.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to,
                                trackPart);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.shouldShareUri()) {
                        if (shareText.length() > 0) shareText = shareText + " ";
                        shareText = shareText + item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNames.getStationName(this, playerColorIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Starts a fresh expansion. A playlist shell with the same id, source, modes and owner as in
     * onCreate is handed to the manager through setCurrentPlaylist, and the intent carries only
     * the resource ids, the file name and a request to save afterwards. The result arrives as a
     * PLAYLIST_EXPANDED broadcast, and the progress indicator stays until that broadcast or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40819.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio40819_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio40819/playlist_350193_377069_40819";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio40819_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio40819_track_files);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio40819_track_titles);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio40819_track_descriptions);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio40819_track_types);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Audio40819_playlist.json");
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Saves scroll position and playback info on each pause, so refreshList can restore the list
     * position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * For the info dialog, fills the title and up to five sections. Any section whose value is
     * empty has its heading, divider and text hidden. For the progress dialog, starts the fetch
     * for pendingTrackInfoItem and shows the info dialog when it finishes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the description has been laid out.
                            // Scrolling earlier would be limited by the previous content height.
                            scrollView.post(() -> {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream is queried for stream metadata unless its URI was the last one to
                // come back empty. That case goes straight to an empty result.
                boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    if (hasNewBadTrackInfo(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata metadata) {
                                // An empty result marks this URI as bad, so the next request for
                                // it skips the network fetch.
                                if (metadata == null || metadata == StreamMetadata.empty()) {
                                    lastBadTrackInfoHtml = item.uri;
                                }
                                onTrackInfoReady(item, metadata);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoReady(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // Files and assets show the item's own title and description. The album,
                    // artist, year and stream-status fields are set to empty strings.
                    MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener() {
                        @Override
                        public void onResult(StreamMetadata result) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = item.title;
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Asset paths are relative to the playlist folder. For example, folder "audio"
                    // and uri "a.mp3" open "audio/a.mp3", and an empty folder opens the uri as
                    // given.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String audioPath = item.uri;
                            String audioFolderName = playlist != null ? playlist.folder : null;
                            if (audioFolderName != null && !"".equals(audioFolderName)) {
                                audioPath = audioFolderName + "/" + audioPath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(() -> removeDialog(DIALOG_GETTING_TRACK_INFO));
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to describe, for example after a restore with nothing saved, so the
                // progress dialog is closed and the failure is recorded.
                if (handler != null) {
                    handler.post(() -> removeDialog(DIALOG_GETTING_TRACK_INFO));
                }
                Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the modes stored in preferences.
     * Any unexpected repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Replays the saved ringtone action with the stored row index when the first permission is
     * granted. Denial or an empty result does nothing, and the pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Returning from the stopped state with an expandable playlist: ads are refreshed, and the
     * manager's status decides the next step. EXPANDED triggers a new expansion. SAVED triggers a
     * reload with a one-day age limit (1000 × 60 × 60 × 24 = 86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio40819_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys read back in onCreate. The description scroll offset is read from the live
     * dialog view only while it is showing, otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written only when a fetch is pending, so on restore getParcelable returns null and no
        // fetch resumes.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds both services once per start cycle, and registers four
     * receivers. Each receiver is guarded by its field, so a repeated onStart never registers
     * twice, and onStop unregisters and nulls them. updateSeekBar then reflects any service
     * reference still held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceConnecting) {
            audioServiceConnecting = true;
            Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null,
                    this, AudioService.class);
            // The bind intent carries player type 0, matching the playerType value set on every
            // hand-over.
            intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard as the audio service, so both are
            // bound and unbound together.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.Audio40819.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40819.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40819.PlaylistManager.broadcast.ERROR");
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
        updateSeekBar();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache pass, unbinds both services, unregisters all receivers and hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio40819_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            // Clearing the connecting flag lets the next onStart bind again.
            audioServiceConnecting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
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
        // Clearing the cached views makes updateSeekBar look them up again and rewrite the title
        // from the service on the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three types used in this class.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Play hands the playlist to the service and starts the current index. Prev and next go
     * through the service only while it plays this playlist, otherwise they move the local cursor
     * and redraw. The shuffle indicator toggles its mode, and the repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    /**
                     * Set the playlist and index, so the AudioService
                     * knows the playlist and what to start playing.
                     */
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio40819");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED both adopt the manager's playlist and
     * reapply the stored modes; only LOADED saves it and restores blinking, and only EXPANDED
     * hides refresh progress. NOT_LOADED starts an expansion instead. SAVED is ignored, and ERROR
     * hides progress only for an ERROR_EXPANDING status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.Audio40819.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The service is updated only if it exists and holds no playlist or the same
                // playlist. This keeps another playlist's playback untouched and also keeps the
                // later audioService calls from running on null.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The modes are read from preferences before the playlist is replaced, so the
                // user's settings override whatever the manager's copy carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio40819_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingOurPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.telvoto.malayalamradionews.Audio40819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.telvoto.malayalamradionews.Audio40819.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio40819_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.telvoto.malayalamradionews.Audio40819.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.telvoto.malayalamradionews.Audio40819.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String errorString = intent.getStringExtra(
                        "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings a newly loaded playlist in line with the one the audio service is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's list is not equal to the current one but is the same playlist, the
        // service's current item is located in the new list. The service's own index is used if it
        // still points at that item, otherwise the item is searched for, then its URI. A valid
        // result becomes the new current index. For example, if the service's index 3 now holds a
        // different item and the playing item sits at 5 in the new list, index 5 is chosen. The
        // service's playback state is copied and the new list handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Compares against the playlist field, which both callers have just set to
                // newPlaylist.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        // A different playlist in the service is left alone. This return also
                        // skips the hand-over at the end.
                        return;
                    }
                    int serviceListIndex = serviceList.getCurrentIndex();
                    if (serviceListIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(serviceListIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceListIndex = newPlaylist.indexOf(currentItem);
                            if (serviceListIndex == -1) {
                                serviceListIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceListIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceListIndex)) {
                        newPlaylist.setCurrentIndex(serviceListIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Looks up the seek bar on every call, because onStop clears the field. The bar is disabled
     * unless the service plays this playlist. Otherwise it takes the duration as its maximum and
     * the current position as progress, updates both time labels, starts the once-a-second updater
     * while playing, attaches the drag listener and syncs the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || isPlayingOurPlaylist() == false) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when the view field was cleared, by onStop or
                    // playTrack, so text set by broadcasts is not overwritten on every refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek the player, and only while it plays this playlist.
                        // The time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Zeroes the bar and the elapsed label without touching the total, as the Stopped broadcast
     * requires.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Background pass that reconciles cache entries with the playlist and current playback. Its
     * activity field must be set before execute. For each playlist item it clears a persistent
     * flag unless auto-caching is available and the file exists, starts queued downloads when
     * auto-download is on, marks playing or streaming entries as stopped when they are not the
     * current track, and sets the current track's state from the service. It returns whether
     * anything changed.
     */
    final class CacheStateTask extends AsyncTask {
        Audio40819 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoCache = CacheSettings.isCacheAvailable();
                boolean queueCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchesCacheList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item. The matchesCacheList checks below keep any item from being
                    // marked as playing.
                    AudioItem currentItem = matchesCacheList
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    dirty = false;
                    // Each loop also stops early once the task is cancelled.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.persistent && !(autoCache && activity.isCached(url))) {
                                    activity.audioCacheService.setPersistent(url, false);
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (queueCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!matchesCacheList || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current item's cache state follows the service: streaming or
                            // playing while active, paused when paused. Stopped playback leaves
                            // the state as set above.
                            if (matchesCacheList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the persistent flags are reconciled.
                    int itemCount = activity.playlist.size();
                    dirty = false;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.containsItem(url)
                                    && activity.audioCacheService.getItem(url).persistent
                                    && !(autoCache && activity.isCached(url))) {
                                activity.audioCacheService.setPersistent(url, false);
                                dirty = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                dirty = false;
            }
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // A cancelled pass or an unchanged cache leaves the list as it is.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Records the text even when the view cannot be found, so it is still saved with the instance
     * state.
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
     * Applies the mode to the local playlist, reshuffling it when turning shuffle on, and also to
     * the service's list. It then updates the icon, stores the mode under PLAYLIST_MODE and shows
     * the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioList = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioList != null) {
            audioList.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioList.hasSameOrder(playlist) == false) {
                    audioList.shuffle();
                }
            }
        }
        updateShuffleIcon(newShuffleMode);
        // Save the state.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value immediately.
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, then updates the icon, stores
     * the mode under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);
        // Save the state.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Sequential or unknown modes draw the shuffle icon in the dimmer accent color. Shuffle on
     * keeps the drawable and switches to the normal color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newShuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (newShuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off shows the plain repeat icon in the accent color. Repeat-one switches to its own
     * drawable, and repeat-all shows the plain icon in the normal color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (newRepeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both modes come from preferences through the getters.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel).create().show();
    }

    /**
     * Reuses one Toast instance and only updates its text, so quick successive mode changes reuse
     * the same toast.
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

    /**
     * Negative positions, such as a row that is no longer in the adapter, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio40819");
        }
    }

    /**
     * The playlist's current index moves even if nothing can be played. Playback needs both an
     * adapter item at that index and a service: the playlist is handed over with autoplay off, and
     * a play request carries the index. If the service is not bound yet, the same play intent is
     * also used to bind, and onServiceConnected then refreshes the bar.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            /**
             * Set the playlist and index, so the AudioService
             * knows which item to start playing.
             */
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes the following updateSeekBar write the new track's
            // title.
            trackTitleView = null;
            if (audioServiceBound == false) {
                audioServiceConnecting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The row position becomes each entry's item id and the group id selects the action, matching
     * the cases in onContextItemSelected. The info entry needs a real item, and the ringtone entry
     * is offered only on devices with telephony.
     */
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
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and pause is shown only when the service plays
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingOurPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Lazily resolves and caches the label. Nothing happens if the layout lacks it.
     */
    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Needs the label. Stopping mid-blink could leave it hidden, so it is forced visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter is created once and later only given the new playlist. The scroll position saved
     * by savePlaybackState is then restored, and a pending refresh starts track 0 only when the
     * service is stopped, or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_audio40819));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position.
            SharedPreferences preferences =
                    getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean matchesCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && matchesCurrentList == false)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The manager receives the playlist through the static setCurrentPlaylist, not in the intent.
     * The intent only names the file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40819.PlaylistManager.action.SAVE",
                null, this, Audio40819_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Audio40819_playlist.json");
        Audio40819_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Named preferences file that stores the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, along with the playlist's
     * playback state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == -1) firstItemIndex = 0;
            SharedPreferences preferences =
                    getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemIndex);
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
     * The stored name defaults to SEQUENTIAL, and valueOf throws on a name that is not a mode. The
     * playlist, service and SEQUENTIAL fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String s = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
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

    /**
     * Same pattern as getShuffleMode, with OFF as the stored default and the final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String s = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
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

    /**
     * True only when both exist and the service's playlist is the same playlist as this screen's.
     * Control-bar updates and service broadcasts depend on it.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 no runtime grant exists for writing settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony manager counts as having telephony. Only a reported phone type of none
     * disables the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Shows progress on the refresh action, or defers it until the action exists.
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // The progress layout replaces the refresh icon, and the deferred flag is cleared.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon if the item exists, and always drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * First step of the ringtone chain when write-settings access is missing. It stores the
     * pending code and row like requestStoragePermission does.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = index;
        // Ask the user to allow writing system settings; the operation is retried in onActivityResult.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's
                                // toggle rather than a general list.
                                intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }

    /**
     * Access is checked again rather than trusting the result code. For example, choosing the
     * alarm sound on row 4 stores (3, 4), and once access exists requestStoragePermission(3, 4)
     * continues toward saveAsRingtone(4, TYPE_ALARM).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            // If we can write to settings, retry the requested action for this item.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered in onStart for the two outcome broadcasts of SetRingtoneService.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track of this playlist that "Download and play" has cached plays as a clicked one.
            if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null) {
                // indexOfUri returns -1 for a URI outside this playlist, and that case is ignored.
                int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                if (index >= 0) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Updates the control bar from playback broadcasts, and only while the service plays this
     * playlist. Every state change redraws the list so the row icons follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingOurPlaylist()) {
                if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                    intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is starting: show its title and the pause button, stop any
                        // blink and zero the position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is cleared unless it already shows the no_track
                            // placeholder.
                            if ((statusText != null) &&
                                    (statusText.equals(getString(R.string.no_track)) == false)) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Pausing swaps in the play button and blinks the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Update the list's track icons.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. While stopped with a real title
                    // already showing, the title is cleared rather than replaced.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        setTrackTitle(getString(R.string.no_track));
                    } else if (!(audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(nowPlayingText);
                    } else {
                        setTrackTitle("");
                    }
                } else if (!"com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)
                        && "com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) {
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
     * A swatch of -1 leaves the control bar background unchanged. The controls are tinted either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int invertedSwatch) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(invertedSwatch);
    }

    /**
     * The normal color is the inverted swatch or, without one, the toolbar theme's primary text
     * color. The accent is the theme's secondary text color derived from it. Transport controls
     * and labels take the normal color and the mode indicators the accent, though
     * updateShuffleIcon and updateRepeatIcon retint the indicators per mode.
     */
    private void applyToolbarColors(int invertedSwatch) {
        if (invertedSwatch == -1) {
            int theme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                normalColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, theme));
            }
        } else {
            normalColor = invertedSwatch;
        }
        accentColor = normalColor;
        int theme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, theme), normalColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Clears the fetch state at once and posts the dialog work to the main thread, where it runs
     * after the current onPrepareDialog finishes when called from there. The progress dialog is
     * removed, the fields are filled, and the info dialog opens at the top. The analytics label
     * depends on whether this URI is now marked bad.
     */
    private void onTrackInfoReady(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (hasNewBadTrackInfo(item.uri)) {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * With metadata, the title is the item title, a blank line, then the song, as in "Station" +
     * two separators + "Song". The status text lists online or offline (from a nonzero status),
     * current and unique listeners, peak, maximum and bitrate on separate lines. Without metadata,
     * only the item title is used. Artist, album and year are always empty, and the description
     * comes from the item.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // The title is the station name followed by the current track.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True when url is non-null and differs from the last URI whose metadata came back empty. A
     * null url gives false.
     */
    private boolean hasNewBadTrackInfo(String url) {
        boolean valid;
        if (url != null && !url.equals(lastBadTrackInfoHtml)) {
            valid = true;
        } else {
            valid = false;
        }
        return valid;
    }

    /**
     * True only with a bound cache service, a non-empty URL, and an existing file at the path the
     * service reports for it.
     */
    private boolean isCached(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAge milliseconds. It
     * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40819.PlaylistManager.action.LOAD",
                null, this, Audio40819_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Audio40819_playlist.json");
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

}
