/*
 * Runs the audio player screen for one built-in playlist. It shows the tracks in a list, drives
 * the audio service through start intents and a bound connection, and keeps a cache service in
 * step with the list. onStart binds both services and registers the broadcast receivers, and
 * onStop saves, unbinds and unregisters them, so the service and view fields are only live between
 * the two calls. The playlist is either built straight from resource arrays or handled by a
 * playlist manager service, which loads, expands and saves it and answers with broadcasts.
 * Playback state comes back from the audio service through AudioServiceReceiver into the seek bar,
 * the time texts, the play/pause pair and the title. Shuffle and repeat modes persist in shared
 * preferences and are copied onto both the local and the service playlist.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for the control buttons and as both the track-click and the track
 * context-menu listener, which refreshList passes to PlaylistAdapter.
 */
public class Audio40808 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone request once the user returns.
     */
    private static final int REQUEST_APP_SETTINGS = 50;

    private static boolean sEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; almost every method
     * null-checks it because it stays null until the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection callback and onServiceDisconnected or onStop; onStop
     * unbinds the cache service only while it is set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog: fillTrackInfo writes them, onPrepareDialog reads them, and
     * they survive recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means the progress dialog is pending, so it is
     * saved as a parcelable and restored in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch task started from onPrepareDialog; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written by another thread is seen by the main thread; a live-stream uri
     * equal to it skips the metadata fetch and shows empty metadata.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True when the resource track list must be expanded by the playlist manager; it gates the
     * refresh menu item, saving in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * True only when onCreate ran without saved state; whichever of refreshList and
     * onServiceConnected first sees both a playlist and a service consumes it.
     */
    private boolean initialLoad;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * applies it then, and it is kept in the saved state.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh item stays in the options menu at all.
     */
    private boolean refreshAvailable;
    /**
     * True while the track-info dialog is up; its OK button and cancel clear it, and it is saved
     * so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Local playlist shown in the list; onServiceConnected may swap in the service's own object,
     * and PlaylistManagerReceiver the manager's loaded or expanded one.
     */
    private Playlist playlist;
    private CacheServiceHolder cacheConnectionTask;
    /**
     * Views looked up lazily through findViewById; onStop nulls seekBar and trackTitleView so they
     * are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate replaces it with the default station id, whose name fills the share text
     * when no track text is available.
     */
    int shareAppId = -1;
    /**
     * -1 means no ringtone request is pending; otherwise it holds the request code (1 ringtone, 2
     * notification, 3 alarm), and pendingPermissionType holds the track index, carried across the
     * dialogs, the settings screen and the permission callback.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder until applyThemeColors, called from onCreate and onToolbarSwatchReady, sets it;
     * iconColor is derived from it there.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Stops onStart and playTrackAt from binding a second time while a bind still waits for its
     * connection callback.
     */
    private boolean serviceBindRequested = false;
    /**
     * Context-menu switches: the ringtone, notification and alarm entries appear only when their
     * flags are set, while share appears by default.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Phase of the paused-time blink: each tick shows the label when true and hides it when false,
     * then flips the value.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that built the activity;
     * dialog work from callbacks goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 unless onCreate can read the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Connects the bound audio service to the activity and reconciles the local and service
     * playlists on each connection.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service instance held by the binder's reference; the lines below use it
            // directly.
            Audio40808.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio40808.this.serviceBound = true;
            Audio40808.this.updatePlaybackUi();
            Audio40808.isDev();
            // A service that is already paused when the bind completes gets the blinking time
            // label at once instead of waiting for a state broadcast.
            if (Audio40808.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio40808.this.startBlinking();
            }
            if (Audio40808.this.playlist != null && Audio40808.this.audioService != null) {
                Playlist servicePlaylist = Audio40808.this.audioService.getPlaylist();
                // Three cases: the service holds the same playlist, so the activity adopts the
                // service's object and both then share one current index and order; it holds a
                // different non-empty playlist, which is left untouched; or it holds none or an
                // empty one, so it receives the local playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio40808.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio40808.this.playlist = servicePlaylist;
                        Audio40808.this.audioService.playerType = 0;
                        // isCacheStatusEnabled always returns false, so autoplay is switched off
                        // here and in the branch below.
                        Audio40808.this.audioService.setAutoPlay(Audio40808.isCacheStatusEnabled());
                        Audio40808.isCacheStatusEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio40808.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio40808.this.audioService.setPlaylist(Audio40808.this.playlist);
                    Audio40808.this.audioService.playerType = 0;
                    Audio40808.this.audioService.setAutoPlay(Audio40808.isCacheStatusEnabled());
                }
                Audio40808.isCacheStatusEnabled();
                // Only on a fresh creation (no saved state) does connecting start track 0, only
                // once, and only when the service is stopped or paused on another playlist.
                if (Audio40808.this.initialLoad) {
                    boolean samePlaylist = Audio40808.this.playlist.isSamePlaylist(Audio40808.this.audioService.getPlaylist());
                    if (Audio40808.this.audioService.isStopped() || Audio40808.this.audioService.isPaused() && !samePlaylist) {
                        Audio40808.this.playTrackAt(0);
                    }
                    Audio40808.this.initialLoad = false;
                }
            }
            // Runs even without a local playlist, because the modes are read from preferences.
            Audio40808.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its value until onDestroy nulls it.
            Audio40808.this.serviceBound = false;
        }
    };

    /**
     * On connect it loads this screen's cache file into the cache service; on disconnect it clears
     * the bound flag and the connection holder.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio40808.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio40808.this.cacheBound = true;
            Audio40808.this.audioCacheService.loadCache("Audio40808_cache.dat");
            Audio40808.isCacheStatusEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio40808.this.cacheBound = false;
            Audio40808.this.cacheConnectionTask = null;
            Audio40808.isCacheStatusEnabled();
        }
    };

    // Toggles the current time text on and off while playback is paused
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick is skipped while currentTimeView has not yet been looked up.
            if (Audio40808.this.currentTimeView != null) {
                if (Audio40808.this.blinkOn) {
                    Audio40808.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio40808.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio40808.this.blinkOn = !Audio40808.this.blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing, moving the seek bar and the
     * current-time label; it stops rescheduling itself as soon as isPlaying() returns false.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio40808.this.audioService != null) {
                if (Audio40808.this.seekBar != null) {
                    int position = Audio40808.this.audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar then gets -1 too and the label
                    // falls back to 0:00.
                    if (position != -1) {
                        Audio40808.this.seekBar.setProgress(position);
                        Audio40808.this.setCurrentTimeText(Audio40808.formatTime(position));
                    } else {
                        Audio40808.this.seekBar.setProgress(position);
                        Audio40808.this.setCurrentTimeText("0:00");
                    }
                    if (Audio40808.this.audioService.isPlaying()) {
                        Audio40808.this.seekBar.postDelayed(Audio40808.this.progressRunnable, 1000L);
                    }
                } else {
                    Audio40808.isDev();
                }
            }
        }
    };

    /**
     * Builds share text from the title plus a bracketed list of the non-empty artist, album and
     * year joined by commas: title T, artist X, album Y and no year give "T (X, Y)", while an
     * album Y alone gives "T (Y)". The uri follows after a space when the item asks for it. An
     * untitled item falls back to its uri, and a null item to an empty text. The result is always
     * wrapped in the listening_to string.
     */
    private String getTrackDisplayText(AudioItem item) {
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
                // The uri is added only on the titled path; an untitled item already shows the uri
                // alone.
                if (item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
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

    /**
     * Second step of the ringtone flow: request is the code 1, 2 or 3 and type is the track index.
     * With storage write permission already granted it saves at once; otherwise it asks the
     * system, first showing a rationale dialog when the platform says one is due. The grant result
     * comes back to onRequestPermissionsResult with request as its request code.
     */
    private void requestStoragePermissionForRingtone(int request, int type) {
        // Stored first, because the dialog and permission callbacks only receive the request code
        // and still need the track index.
        this.pendingPermissionRequest = request;
        this.pendingPermissionType = type;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is
        // missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE; only
                        // OK goes on to the system prompt, and any other button drops the pending
                        // request.
                        switch (which) {
                            case -2:
                                Audio40808.this.pendingPermissionRequest = -1;
                                Audio40808.this.pendingPermissionType = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio40808.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio40808.this.pendingPermissionRequest);
                                break;
                            default:
                                Audio40808.this.pendingPermissionRequest = -1;
                                Audio40808.this.pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio40808.this.pendingPermissionRequest = -1;
                        Audio40808.this.pendingPermissionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            }
        } else {
            // Maps request codes to ringtone types as getRingtoneTypeLabel reads them: 1 to
            // ringtone, 2 to notification sound, and 3 to type 4, alarm sound.
            switch (request) {
                case 1:
                    saveRingtoneForType(type, 1);
                    break;
                case 2:
                    saveRingtoneForType(type, 2);
                    break;
                case 3:
                    saveRingtoneForType(type, 4);
                    break;
                default:
                    break;
            }
            // Cleared after an immediate save, so a later settings result cannot repeat the same
            // request.
            this.pendingPermissionRequest = -1;
            this.pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver. Callers pass
     * 86400000 ms, which is 24 h, or 0.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.action.LOAD",
                null, this, Audio40808_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Audio40808_playlist.json");
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. Metadata counts only when
     * it is non-null and not the shared empty instance; then a non-empty song title goes below the
     * item title after two line separators, and the stream block lists online state, current and
     * unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * cleared, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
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
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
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
     * Receives the fetched metadata. It clears the task and the item first, so a later cancel or
     * save sees no fetch in flight, then posts the dialog work through handler so it runs on that
     * handler's thread whatever thread calls this method.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and forgets the progress dialog before the result dialog opens.
                    Audio40808.this.removeDialog(3);
                    Audio40808.this.fillTrackInfo(item, metadata);
                    Audio40808.this.trackInfoScrollY = 0;
                    Audio40808.this.showingTrackInfo = true;
                    Audio40808.this.showDialog(2);
                    // The analytics label depends on whether the uri differs from
                    // lastBadTrackInfoHtml; a different uri is logged as valid.
                    if (Audio40808.this.isNewBadTrackInfo(item.uri)) {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour; SEQUENTIAL and any
     * other value reset the shuffle icon and use the icon colour.
     */
    private void setShuffleModeIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, updates the indicator,
     * stores the mode name under PLAYLIST_MODE and shows the message as a toast when it is
     * non-empty. The local list is reshuffled each time SHUFFLE is applied, even if it was already
     * shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is reshuffled only when there is no local playlist, or when
            // hasSameOrder reports that its order differs from the local one.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        setShuffleModeIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so getShuffleMode reads the new value immediately
                // afterwards.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in the accent
     * colour; OFF and any other value show the plain icon in the icon colour.
     */
    private void setRepeatModeIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service takes the mode through its own setRepeatMode, while the local
     * playlist field is set directly; the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        setRepeatModeIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Both buttons share one click listener, which tells them apart by its which argument; a back
     * press or outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this activity's playlist, so a service busy with another playlist leaves play visible.
     */
    private void updateControlVisibility(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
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

    private static boolean shouldRefreshPlaybackUi() {
        return true;
    }

    /**
     * True only with a bound cache service, a non-empty url and an existing file at the path the
     * service returns for that url.
     */
    private boolean isCachedFileAvailable(String url) {
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * A null url gives false; any other url gives true unless it equals lastBadTrackInfoHtml.
     */
    private boolean isNewBadTrackInfo(String url) {
        return url != null && !url.equals(lastBadTrackInfoHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * First step of the ringtone flow when the app may not change system settings: OK opens the
     * system write-settings screen for this app with REQUEST_APP_SETTINGS, and onActivityResult
     * resumes with the storage step if the user granted access. Cancel, back or any other button
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int request, int type) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionType = type;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio40808.this.pendingPermissionRequest = -1;
                        Audio40808.this.pendingPermissionType = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                        Audio40808.this.startActivityForResult(intent, REQUEST_APP_SETTINGS);
                        break;
                    default:
                        Audio40808.this.pendingPermissionRequest = -1;
                        Audio40808.this.pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio40808.this.pendingPermissionRequest = -1;
                Audio40808.this.pendingPermissionType = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void applyShuffleMode(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; with a service but no service playlist
        // it simply hands the new one over below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist differs from the local one, it must still be the same
                // playlist as the new one; otherwise the method returns and the service keeps its
                // other playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if its item matches the service's
                    // current item; otherwise the current item is searched in the new playlist by
                    // item, then by uri. E.g. service index 3 holding item A while B plays, with B
                    // at position 5 in the new list, gives index 5.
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
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Reuses one Toast, so quick successive messages replace each other's text instead of queueing
     * separate toasts; empty messages show nothing.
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

    private static boolean isDev() {
        return false;
    }

    /**
     * A color of -1 means none was given: the accent then comes from the primary text colour of
     * the toolbar theme, if that theme attribute resolves. The icon colour starts as the accent
     * and becomes the theme's secondary text colour derived from it when the theme resolves. Play,
     * pause, previous, next and the title and time texts take the accent; shuffle and repeat take
     * the icon colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, themeId));
            }
        } else {
            accentColor = color;
        }
        iconColor = accentColor;
        int themeId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, themeId), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * index is a track position and type a ringtone type, 1, 2 or 4. It requires mounted external
     * storage, a playlist, a valid index and a non-live track, and refuses type 1 on a device
     * without telephony; each refusal shows a long toast. On success SetRingtoneService receives
     * the item, the playlist folder and the type.
     */
    private void saveRingtoneForType(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static boolean shouldShowNowPlayingText() {
        return true;
    }

    /**
     * Plays the row at index: it moves the local cursor, then, only if the adapter has an item
     * there and a service exists, hands over the playlist and sends the play action with
     * TRACK_INDEX. Without a bound service it also binds with the same intent, so the UI attaches
     * once the connection arrives.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes updatePlaybackUi fetch the now-playing text
            // again, because it only sets the title while this view is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // Flag 1 is Context.BIND_AUTO_CREATE.
                bindService(intent, audioServiceConnection, 1);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns false; onServiceConnected passes the result to setAutoPlay.
     */
    private static boolean isCacheStatusEnabled() {
        return false;
    }

    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the ringtone types 1, 2 and 4; any other value throws IllegalArgumentException,
     * so request code 3 must already be mapped to type 4.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;
        switch (type) {
            case 1:
                label = getString(R.string.ringtone);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * statusText keeps the last title even while the view is missing, and it is saved so onCreate
     * can restore the title.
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
     * Starts a rebuild of the playlist from resource arrays by the manager. The manager first
     * receives a playlist built from the expander settings (id, current modes and owner class)
     * through setCurrentPlaylist, then the array resource ids and a request to save when done. The
     * spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio40808_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Uses the same id string as the resource-built playlist in onCreate.
        expander.id = "Audio40808/playlist_350193_377069_40808";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio40808_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio40808_track_files);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio40808_track_titles);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio40808_track_descriptions);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio40808_track_types);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Audio40808_playlist.json");
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener;
     * otherwise it swaps the playlist into the existing adapter. It then scrolls to the row saved
     * by savePlaybackState and consumes initialLoad the same way onServiceConnected does, so track
     * 0 starts at most once.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio40808));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences(0) is the activity's private preference file, where savePlaybackState
            // writes listIndex; without a stored value the list scrolls to row 0.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (initialLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Shared preference file holding the shuffle and repeat mode names; the getters and setters
     * for both modes use it.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", 0);
    }

    /**
     * Reads the stored name first, defaulting to OFF when absent; the playlist and service
     * fallbacks are used only when no preference object is returned. A stored string that is not a
     * RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same order as getRepeatMode, with SEQUENTIAL as the default; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, using 0 when none is fully visible and -1 comes back,
     * plus the playlist's playback state name and current index when a playlist exists. It runs
     * from onPause and before a refresh, and refreshList reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Central test for whether service events and controls apply to this screen: a service exists
     * and its playlist is the same as the local one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Forces the time label back to visible after stopping, since the last blink tick may have
     * left it hidden.
     */
    private void stopBlinking() {
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions have no such runtime
        // check, so true is returned.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none,
     * which blocks ringtone type 1.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh icon with the progress layout; before the menu exists it only records
     * the request in refreshPending.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Looks up the seek bar if needed, then moves it and the current-time label back to zero.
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
     * Restores the refresh icon and drops any pending spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The bar is enabled only while
     * the service holds this playlist. With a track, the maximum becomes the duration, the current
     * and total times show 0:00 for -1, and the one-second poll restarts while playing. The touch
     * listener is reinstalled on each call.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // User drags seek only while this playlist is playing, but always update
                        // the time label.
                        if (fromUser && Audio40808.this.audioService != null) {
                            if (Audio40808.this.isPlayingCurrentPlaylist()) {
                                Audio40808.this.audioService.seekTo(progress);
                            }
                            Audio40808.this.setCurrentTimeText(Audio40808.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updateControlVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the local playlist into the manager's static slot, then asks the manager to write the
     * playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.action.SAVE",
                null, this, Audio40808_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Audio40808_playlist.json");
        Audio40808_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blink timer that toggles the current-time label while paused.
     */
    private void startBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    /**
     * Refreshes both mode icons from the stored preferences.
     */
    private void updateModeIndicators() {
        setShuffleModeIndicator(getShuffleMode());
        setRepeatModeIndicator(getRepeatMode());
    }

    /**
     * Negative indices from the adapter are ignored; the analytics play event is sent after the
     * play attempt.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio40808");
        }
    }

    /**
     * Each entry carries the track index as its item id and the action as its group id (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. An invalid
     * index leaves the menu empty; a null item still gets the other entries under a generic title.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio40808_activity_title);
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

    /**
     * Asks the shared checker, with the "material" argument, whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if the permission is now granted and a request is
     * pending, the flow continues with the storage step; if not, the request is forgotten.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_APP_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStoragePermissionForRingtone(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play always hands the local playlist to the
     * service and starts at the local current index, or 0 without a playlist. Previous and next go
     * to the service only when it holds this playlist; otherwise they move the local cursor and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio40808");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
                // mode.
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

    /**
     * The item id is the track index and the group id the action. Groups 1 to 3 set a sound,
     * opening the settings dialog first when system settings may not be written. Groups 11 and 12
     * download with and without autoplay, 13 cancels, 19 deletes; 14 and 15 play; 16 and 17 pause
     * or stop only the service's current track; 18 rewinds it or resets stored progress. Unknown
     * groups and id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (showShareOption) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = getTrackDisplayText(audioItem);
                                // An empty display text falls back to listening_to with the
                                // station name.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, StationNames.getStationName(this, shareAppId)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Live streams and items that are not downloadable are ignored; without a
                        // bound cache service the request goes as a start intent instead.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio40808");
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, false);
                                // This break skips the start intent when the bound service already
                                // took the request.
                                break;
                            }
                            Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio40808");
                    break;
                case 15:
                    playTrackAt(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio40808");
                    break;
                case 16:
                    // Acts only when the row is the current track of the playlist the service
                    // holds; other rows are left alone.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the service's current track it seeks to 0 and resets the stored
                        // progress; for any other row it resets only the cache's stored progress,
                        // which needs the cache service. The list is redrawn only when something
                        // changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the controls, the list and the playlist. The controls come from a view stub, and each
     * button uses this activity as listener. Saved state restores the track-info fields, the
     * title, the refresh flags and the expandable flag. The playlist is then requested from the
     * manager, built synchronously from resource arrays, or, when the manager is already busy,
     * left to its pending broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio40808_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) keeps the id of the inflated layout's root instead of replacing it with
            // one from the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (shareAppId == -1) {
            shareAppId = StationNames.getDefaultStationId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as restoring track info even if the result dialog was not yet
            // showing.
            restoringTrackInfo = trackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Fresh creation only; refreshList or onServiceConnected clears it after the automatic
        // start of track 0.
        initialLoad = savedInstanceState == null;
        if (!Audio40808_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio40808_track_types,
                    R.array.Audio40808_track_files);
            if (playlistIsExpandable) {
                refreshAvailable = true;
                // A max age of 86400000 ms (24 h) normally, 0 while track info is shown or
                // pending.
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built here on the main thread and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio40808/playlist_350193_377069_40808";
                Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Audio40808_track_files,
                        R.array.Audio40808_track_titles,
                        R.array.Audio40808_track_descriptions,
                        R.array.Audio40808_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                refreshList();
            }
        } else {
            // After recreation the flag comes from saved state; only a fresh start recomputes it,
            // and the refresh item follows it.
            if (savedInstanceState == null) {
                refreshAvailable = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio40808_track_types,
                        R.array.Audio40808_track_files);
            }
            if (Audio40808_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details in a freshly inflated layout kept in trackInfoView for
     * onPrepareDialog to fill; dialog 3 is an indeterminate progress dialog whose cancel aborts
     * the fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio40808.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio40808.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Audio40808.this.trackInfoTask != null) {
                            Audio40808.this.trackInfoTask.cancel(true);
                            Audio40808.this.trackInfoTask = null;
                            Audio40808.this.trackInfoItem = null;
                            Audio40808.this.removeDialog(3);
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
     * 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar. The refresh item
     * reference is kept only when refresh is available, and a spinner requested earlier is applied
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Stops the metadata fetch and the blink timer and drops the service reference, so no callback
     * refers to a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
    }

    /**
     * Refresh saves the list position first so the rebuilt list can scroll back to it. Share
     * prefers the service's now-playing text unless it is empty or the no-track string, appending
     * the uri if the item asks; otherwise it uses the local current item, and finally the station
     * name. The shuffle items return false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio40808");
                Analytics.trackDetailEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getTrackDisplayText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getStationName(this, shareAppId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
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
                if (audioService != null) {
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

    /**
     * Saves list position and playback state whenever the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills each section and hides its
     * heading, divider and text when the value is empty. For dialog 3 it starts the fetch for
     * trackInfoItem: live streams query stream metadata unless the uri equals
     * lastBadTrackInfoHtml, while asset and file tracks are read by their own tasks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // An empty or missing title shows the track_has_no_title string.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; ScrollView
                            // limits scrollTo to the current content size.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio40808.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadTrackInfo(item.uri)) {
                        this.trackInfoItem = item;
                        TrackInfoResultListener listener = new TrackInfoResultListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        // A uri equal to lastBadTrackInfoHtml opens the dialog with empty metadata
                        // instead of fetching again.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoFileListener listener = new TrackInfoFileListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder when set, e.g. folder audio
                            // and uri a.mp3 give audio/a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On failure the task and item are cleared and an error runnable is
                            // posted through handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the no-info runnable runs through handler and the failure
                // goes to analytics.
                if (handler != null) {
                    handler.post(new NoTrackInfoRunnable(this));
                }
                Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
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
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermissionForRingtone; a first grant result
     * of 0 (PERMISSION_GRANTED) saves the pending track with type 1, 2 or 4. The pending pair is
     * cleared afterwards for every request code and outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    saveRingtoneForType(pendingPermissionType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    saveRingtoneForType(pendingPermissionType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    saveRingtoneForType(pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * For expandable playlists only, coming back from the background refreshes ads and, by the
     * manager's status, re-expands an expanded playlist or reloads a saved one with a 24 h max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio40808_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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
        // Marks a configuration-change retention; onPause clears the flag again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The scroll offset is written only while the
     * dialog is showing; otherwise no offset is stored, and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per start, guarded by serviceBindRequested, and the cache
     * service on every start. Each receiver is created and registered only when its field is null,
     * pairing with onStop, which unregisters and nulls it. It ends by syncing the playback
     * controls, which stay disabled until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
            // onServiceConnected fills audioService when this bind completes.
            bindService(intent, audioServiceConnection, 1);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * cancels the sync task, unbinds both services and unregisters every receiver. The cached
     * title and seek bar views are dropped so the next start looks them up again, and the spinner
     * is cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio40808_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // serviceBindRequested is reset only together with an active binding.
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 means no colour; the text colour is passed on, where -1 selects the
     * theme-derived accent.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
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
     * Reacts to playlist manager broadcasts. LOADED and EXPANDED both replace the local playlist
     * with the manager's current one, reapply the stored modes, pass it to the service through
     * applyShuffleMode and redraw; LOADED also saves it and refreshes the playback UI. NOT_LOADED
     * starts an expansion, and ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Checked against the old local playlist before it is replaced: without a service,
                // or when the service holds a different playlist, updateService is false, which
                // also keeps the later setPlaylist call off a null service.
                if (Audio40808.this.audioService == null
                        || Audio40808.this.audioService.getPlaylist() != null
                        && !Audio40808.this.audioService.getPlaylist().isSamePlaylist(Audio40808.this.playlist)) {
                    updateService = false;
                }
                // Modes are read from preferences, so the loaded playlist follows the user's
                // current settings rather than those saved with it.
                Playlist.RepeatMode repeatMode = Audio40808.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio40808.this.getShuffleMode();
                Playlist loaded = Audio40808_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio40808.this.playlist = loaded;
                    Audio40808.this.playlist.repeatMode = repeatMode;
                    Audio40808.this.playlist.shuffleMode = shuffleMode;
                    Audio40808.this.applyShuffleMode(Audio40808.this.playlist);
                    Audio40808.this.refreshList();
                    Audio40808.this.updateModeIndicators();
                    Audio40808.this.savePlaylist();
                    if (updateService) {
                        Audio40808.this.audioService.setPlaylist(Audio40808.this.playlist);
                        Audio40808.this.audioService.playerType = 0;
                    }
                    Audio40808.shouldRefreshPlaybackUi();
                    Audio40808.this.updatePlaybackUi();
                    Audio40808.isDev();
                    if (Audio40808.this.audioService != null && Audio40808.this.isPlayingCurrentPlaylist()
                            && Audio40808.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio40808.this.startBlinking();
                    }
                    Audio40808.isCacheStatusEnabled();
                }
            } else if ("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio40808.this.expandPlaylist();
            } else if ("com.telvoto.malayalamradionews.Audio40808.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio40808.this.audioService == null
                        || Audio40808.this.audioService.getPlaylist() != null
                        && !Audio40808.this.audioService.getPlaylist().isSamePlaylist(Audio40808.this.playlist)) {
                    updateService = false;
                }
                // Same takeover as for a loaded playlist, but without saving; the manager was
                // already asked to save after expanding.
                Playlist.RepeatMode repeatMode = Audio40808.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio40808.this.getShuffleMode();
                Playlist expanded = Audio40808_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio40808.this.playlist = expanded;
                    Audio40808.this.playlist.repeatMode = repeatMode;
                    Audio40808.this.playlist.shuffleMode = shuffleMode;
                    Audio40808.this.applyShuffleMode(Audio40808.this.playlist);
                    Audio40808.this.refreshList();
                    Audio40808.this.updateModeIndicators();
                    if (updateService) {
                        Audio40808.this.audioService.setPlaylist(Audio40808.this.playlist);
                        Audio40808.this.audioService.playerType = 0;
                    }
                    Audio40808.isCacheStatusEnabled();
                }
                Audio40808.this.hideRefreshAction();
            } else if (!"com.telvoto.malayalamradionews.Audio40808.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.telvoto.malayalamradionews.Audio40808.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio40808.this.hideRefreshAction();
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
            Audio40808.isCacheStatusEnabled();
            // A track of this playlist that "Download and play" has cached plays as a clicked one.
            if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null) {
                // Maps the broadcast uri to a row of this playlist; a negative index leaves
                // playback alone.
                int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                if (index >= 0) {
                    playTrackAt(index);
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the controls, but only while the service holds this
     * activity's playlist, so events for another playlist leave the screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio40808.this.isPlayingCurrentPlaylist()) {
                if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                    intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name, or valueOf throws.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio40808.this.audioService != null) {
                                Audio40808.this.setTrackTitle(Audio40808.this.audioService.getNowPlayingText());
                            }
                            Audio40808.this.updateControlVisibility(true);
                            Audio40808.this.stopBlinking();
                            if (Audio40808.this.seekBar != null) {
                                Audio40808.this.seekBar.setProgress(0);
                            }
                            Audio40808.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio40808.this.resetSeekBar();
                            Audio40808.this.updateControlVisibility(false);
                            Audio40808.this.stopBlinking();
                            // A stop clears the title unless it already shows the no-track text.
                            if (Audio40808.this.statusText != null
                                    && !Audio40808.this.statusText.equals(Audio40808.this.getString(R.string.no_track))) {
                                Audio40808.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio40808.shouldRefreshPlaybackUi();
                            Audio40808.this.updatePlaybackUi();
                            Audio40808.this.updateControlVisibility(true);
                            Audio40808.this.stopBlinking();
                            break;
                        case Paused:
                            Audio40808.this.updateControlVisibility(false);
                            Audio40808.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so they reflect the new state.
                    RecyclerView.Adapter adapter = Audio40808.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio40808.this.seekBar != null) {
                        int position = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION",
                                0);
                        Audio40808.this.seekBar.setProgress(position);
                        Audio40808.this.setCurrentTimeText(Audio40808.formatTime(position));
                    } else {
                        Audio40808.isDev();
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    Audio40808.shouldShowNowPlayingText();
                    String nowPlaying = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string; a non-empty one is blanked while
                    // the service is stopped and the title is not already the no-track text.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (Audio40808.this.audioService != null
                                && Audio40808.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio40808.this.statusText != null
                                && !Audio40808.this.statusText.equals(Audio40808.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio40808.this.getString(R.string.no_track);
                    }
                    Audio40808.this.setTrackTitle(nowPlaying);
                } else if (!"com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)
                        && "com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) {
                    // ERROR shows the service's message in the title line when one is given.
                    String errorMessage = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio40808.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads its playlist and services from a
         * worker thread.
         */
        Audio40808 activity;

        /**
         * With a service, each row is checked: a persistent flag is dropped when the cache is
         * unavailable or the file is gone, queued entries start downloading when auto-download is
         * on, PLAYING or STREAMING entries that are not the current track become STOPPED, and the
         * current track's state is set from the service. Without a service only the persistent
         * check runs. The loops stop once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheAvailable = CacheSettings.isCacheAvailable();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, isCurrent is computed against
                    // AudioItem.empty(), and the current-track update below requires samePlaylist
                    // as well.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A persistent flag survives only if the cache is available and the
                                // cached file is still on disk.
                                if (cacheItem.persistent && !(cacheAvailable && activity.isCachedFileAvailable(url))) {
                                    activity.audioCacheService.setPersistent(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items download without autoplay, and only non-live
                                // downloadable ones.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // A playing track becomes STREAMING or PLAYING by the service's
                            // streaming state, a paused one PAUSED; a stopped current track gets
                            // no update here.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.containsItem(url)
                                    && activity.audioCacheService.getItem(url).persistent
                                    && !(cacheAvailable && activity.isCachedFileAvailable(url))) {
                                activity.audioCacheService.setPersistent(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread; redraws the rows only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
