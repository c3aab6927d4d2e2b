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
 * Serves as the click listener for the transport and mode buttons and as the adapter's track-click
 * and track-context-menu callback; setupRecyclerAdapter passes this activity to the adapter three
 * times, so these callbacks arrive here with a track index.
 */
public class Audio294097 extends AndromoActivity
                               implements View.OnClickListener,
                                          PlaylistAdapter.TrackClickListener,
                                          PlaylistAdapter.TrackContextMenuListener {
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult reacts only to this code and then resumes the pending set-as-sound request.
     * It is separate from the codes 1 to 3 that handleStoragePermissionFor passes to the runtime
     * storage permission request.
     */
    private static final int REQUEST_CODE = 50;

    /**
     * Ids for the two managed dialogs: showDialog creates them through onCreateDialog and refills
     * them in onPrepareDialog on every show, which is where the track-info fetch actually starts
     * for the please-wait dialog.
     */
    private static final int TRACK_INFO_DIALOG_ID  = 2;
    private static final int PLEASE_WAIT_DIALOG_ID = 3;

    /**
     * Name of the shared-preferences file read by getPrefs that keeps the shuffle and repeat mode
     * names. The list scroll index and playback keys below go to the separate per-activity store
     * from getPreferences instead, so the two sets never mix.
     */
    private static final String PREFS_NAME                   = "com.telvoto.malayalamradionews.AudioActivity";
    private static final String PLAYLIST_MODE_KEY            = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY              = "REPEAT_MODE";
    /**
     * Keys written by savePlaybackPosition into the getPreferences store: the current track index
     * and the playlist's playback state name under the first two, and the first fully visible row
     * under LIST_INDEX_KEY, which setupRecyclerAdapter reads to restore the scroll position.
     */
    private static final String CURRENT_TRACK_KEY            = "currentTrack";
    private static final String PLAYBACK_STATE_KEY           = "playerState";
    private static final String LIST_INDEX_KEY               = "listIndex";
    /**
     * This and the following keys name entries in the instance-state Bundle: onSaveInstanceState
     * writes them and onCreate reads them back, so a recreated activity keeps the title text, the
     * refresh spinner request, the refresh-action flag, the expandability flag and the open or
     * pending track-info dialog.
     */
    private static final String STATUS_TEXT_KEY              = "StatusText";
    private static final String START_PROGRESS_KEY           = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY      = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY   = "PlaylistIsExpandable";
    private static final String TRACK_INFO_SHOWING_KEY       = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY      = "TrackInfoScrollY";
    private static final String LAST_BAD_HTML_KEY            = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY       = "GettingTrackInfo";
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Broadcast receivers, each non-null only between onStart, which creates and registers it when
     * the field is null, and onStop, which unregisters it and nulls the field; the null check
     * keeps a receiver from being registered twice.
     */
    private Audio294097.AudioServiceReceiver audioServiceReceiver;
    private Audio294097.SetRingtoneReceiver ringtoneReceiver;
    private Audio294097.PlaylistManagerReceiver playlistReceiver;
    private Audio294097.AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding by the
     * playlist manager service. It decides whether onCreate loads the saved playlist or builds it
     * from resources, whether onStop saves it and whether onRestart reloads it; it is carried
     * across recreation in the instance state.
     */
    private boolean     playlistExpandable;
    /**
     * True only when onCreate ran without saved state. Whichever of onServiceConnected and
     * setupRecyclerAdapter first sees both a playlist and the service makes the single autoplay
     * decision and clears it.
     */
    private boolean     firstStart;
    private boolean     configRetained;
    private int         lastRotationValue = -1;
    protected RecyclerView        recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry, set by onCreateOptionsMenu when needRefreshAction is true.
     * startProgressOnReady records a spinner request made before that item existed, so
     * onCreateOptionsMenu can show it once the menu is built; needRefreshAction says whether the
     * refresh entry stays in the menu at all.
     */
    private MenuItem    refreshItem;
    private boolean     startProgressOnReady;
    private boolean     needRefreshAction;
    /**
     * True while the track-info dialog is open or about to be shown; OK and cancel clear it, and
     * onPrepareDialog fills the dialog views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet set; onCreate replaces it with StationNames.getDefaultStationId, and the
     * share actions pass it to StationNames.getStationName to build their fallback text.
     */
    int     accentColor = -1;
    /**
     * Vertical scroll of the track-info dialog's description, read from the live view in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog; each new track-info
     * result resets it to 0.
     */
    int     trackInfoScrollY;
    private Playlist            playlist;
    private AudioService        audioService;
    /**
     * serviceBound follows the audio service connection callbacks. serviceStarted is set as soon
     * as a bind is requested, so a second onStart before onServiceConnected does not bind again;
     * onStop clears both after unbinding so the next start binds anew.
     */
    private boolean             serviceBound = false;
    private boolean             serviceStarted = false;
    /**
     * The pending set-as-sound request while permissions are obtained: A is the sound kind (1
     * ringtone, 2 notification, 3 alarm, matching the context-menu group ids and used as the
     * permission request code) and B is the track index. -1 in both means nothing pending; every
     * grant, denial and cancel path resets them.
     */
    private int                 pendingRequestA = -1;
    private int                 pendingRequestB = -1;
    /**
     * Feature switches for the track context menu. With these initial values only the share entry
     * is added, and onContextItemSelected checks each flag again before acting.
     */
    private boolean             ringtoneEnabled = false;
    private boolean             notificationEnabled = false;
    private boolean             alarmEnabled = false;
    private boolean             contextShareEnabled = true;
    private boolean             showShareAction = true;

    private AudioCacheService   cacheService;
    /**
     * Follows the cache service connection and decides whether onStop unbinds it.
     */
    private boolean             cacheBound;
    private CacheServiceHolder        cacheSession;
    /**
     * Views are looked up lazily and cached. onStop nulls trackTitleView and seekBar so the next
     * start finds them again, and playTrack nulls trackTitleView so the next updateSeekBar reloads
     * the now-playing text into the title.
     */
    private SeekBar             seekBar;
    private TextView            trackTitleView;
    private TextView            currentTimeView;
    private TextView            totalTimeView;
    private ImageButton         playButton;
    private ImageButton         pauseButton;
    private int                 toolbarColor;
    /**
     * Tints for active and inactive controls; the starting value is replaced in onCreate by
     * applyToolbarColors, and both are recomputed when the toolbar swatch arrives.
     */
    private int                 activeColor = -536870913;
    private int                 inactiveColor = -536870913;
    /**
     * Text last put into the title, kept even when the view is missing; it is saved in instance
     * state and compared with the no_track string to decide whether a stop or a new now-playing
     * text blanks the title.
     */
    private String              statusText;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * View inflated once for the track-info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. showTrackInfo or the track-info callback sets them on the
     * UI thread before showDialog, and they are saved and restored across recreation so
     * onPrepareDialog can redraw the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata task, kept so canceling the wait dialog or destroying the activity can
     * cancel it; every completion path sets it back to null.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URL the live-stream metadata fetch last reported an error for; isNewBadHtml compares against
     * it so the same URL is not fetched again. volatile makes a write from the task's error
     * callback visible to the UI thread whichever thread the callback runs on.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. Saved as a Parcelable so a recreated activity, whose
     * managed wait dialog is shown again, runs onPrepareDialog and restarts the fetch for it.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Background pass that reconciles cache entries with the playlist; onStop cancels it.
     */
    private Audio294097.CacheSyncTask cacheTask;
    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Audio service connection. On connect it stores the service, reconciles the playlists, makes
     * the first-start autoplay decision and syncs the indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, and its serviceReference gives the service
            // object that this activity then calls directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Now that audioService is set, the seek bar can be enabled, sized and filled if the
            // service is already on this playlist.
            updateSeekBar();

            // Start blinking
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciling lists: a service with no list or an empty one gets this playlist without
            // autoplay; a service already on the same playlist keeps its own instance, which this
            // activity and the adapter adopt so both share the service's current index and state.
            // A service on another playlist is left as it is.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // firstStart is true only when the activity was created without saved state. It is
                // cleared on the first connection, so a later reconnect never restarts track 0.
                // Autoplay follows the same idle/paused rule as the adapter setup.
                if (firstStart) {
                    // Example: a service that is fully stopped, or paused on another playlist,
                    // means track 0 of this playlist starts; a service paused on this same
                    // playlist stays paused so playback can resume where it was.
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    firstStart = false;
                }
            }
            // The indicators show the modes stored in preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection; on connect it asks the service for this screen's cache file, and
     * on disconnect clears the bound flag and the session holder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Audio294097_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Runs while playback is paused and flips the current-time label between visible and invisible
     * on each tick. The receivers stop it and force the label visible on Preparing, Playing and
     * Stopped so it never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * Polls the service position once a second while playing. It reposts itself only while
     * isPlaying is true, so the chain ends by itself on pause or stop, and updateSeekBar posts it
     * again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a playlist item and formats it into the listening_to string. Example:
     * title Song, artist A, no album, year 1999 gives Song (A, 1999), and when shouldShareUri is
     * true the item URI follows after a space. With no title the URI alone is used, and with
     * neither the string is formatted with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if ((text == null) || (text.length() <= 0)) {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Details are joined with commas in artist, album, year order, skipping missing
                // ones; example: only album B and year 2001 give (B, 2001).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    text = details;
                }
                if (item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request, then runs it at once when write-external-storage is already granted.
     * Otherwise it either explains first and requests on OK, or requests directly; requestA
     * doubles as the permission request code so onRequestPermissionsResult can map 1, 2 or 3 back
     * to a sound type.
     */
    private void handleStoragePermissionFor(int requestA, int requestB) {
        pendingRequestA = requestA;
        pendingRequestB = requestB;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio294097.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestA);
                                        break;
                                    // Any button other than OK drops the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestA = -1;
                                        pendingRequestB = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestA = -1;
                                pendingRequestB = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestA);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm, matching the context-menu
            // groups; any other code runs nothing but still clears the pending request.
            switch (requestA) {
                case 1:
                    setAsSound(pendingRequestB, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingRequestB, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingRequestB, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestA = -1;
            pendingRequestB = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * through as the allowed age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver expands from resources on the latter.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio294097.PlaylistManager.action.LOAD",
                null,
                this,
                Audio294097_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio294097_playlist.json");
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream and opens the info dialog. The loader and pending
     * item are cleared first so later saves or cancels no longer treat the fetch as running, and
     * the UI work is posted to the handler so it runs on the UI thread even when called from a
     * task callback.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PLEASE_WAIT_DIALOG_ID);

                    // Show current track and artist, if we got it
                    String lineSep = System.getProperty("line.separator");
                    // StreamMetadata.empty() is compared by identity, so the shared empty value,
                    // like null, gets the title-only layout with no stream section.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title News and song title Headlines give News, a blank
                            // line, then Headlines.
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Non-zero status reads as online; the following lines append current and
                        // unique listeners, peak, maximum and bitrate, each ending in the platform
                        // line separator except the last.
                        trackInfoShoutcast = (metadata.status != 0)
                            ? getString(R.string.metadata_status_online) + lineSep
                            : getString(R.string.metadata_status_offline) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so values from an earlier file-track
                    // dialog do not show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    // The analytics label depends on whether the item URI differs from the last
                    // URL the metadata fetch failed on.
                    if (isNewBadHtml(item.uri)) {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Shuffle tints the current icon with activeColor; sequential and any other value restore the
     * plain shuffle icon with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's list, redraws the indicator,
     * commits the mode name to preferences and shows a non-empty announcement. The local list is
     * shuffled first, then the service list only when hasSameOrder reports an order different from
     * the local list, or when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String announcement) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                // commit writes synchronously, so getShuffleMode, which reads preferences first,
                // sees the new value at once.
                prefEditor.putString(PLAYLIST_MODE_KEY, mode.name())
                          .commit();
            }
        }
        if ((announcement != null) && (announcement.length() > 0)) {
            showToast(announcement);
        }
    }

    /**
     * One-track repeat gets the repeat-one icon; all-tracks and off share the plain repeat icon
     * and differ in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, redraws the indicator, commits
     * the mode name to preferences and shows a non-empty announcement; a null announcement, as
     * from the options menu, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(REPEAT_MODE_KEY, mode.name())
                          .commit();
            }
        }
        if ((announcement != null) && (announcement.length() > 0)) {
            showToast(announcement);
        }
    }

    /**
     * Both buttons call okListener, which tells them apart by the button constant it receives;
     * cancelListener covers back presses and outside taps.
     */
    private void showConfirmDialog(String title,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(title)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * The pause button shows only when the service reports playing and its list is this playlist;
     * otherwise the play button shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean servicePlaying) {
        boolean playing = servicePlaying && isPlaylistPlaying();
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
     * True for a non-null URL that differs from the last failing one; null returns false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and asks to open the system screen that lets this package modify
     * system settings. On OK the screen opens for a result with REQUEST_CODE and onActivityResult
     * continues with the storage permission step; any other button or cancel clears the request.
     */
    private void requestWriteSettingsPermission(int requestA, int requestB) {
        pendingRequestA = requestA;
        pendingRequestB = requestB;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permIntent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                                startActivityForResult(permIntent, REQUEST_CODE);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestA = -1;
                                pendingRequestB = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestA = -1;
                        pendingRequestB = -1;
                    }
                });
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing is sent. When the service has no list at all,
        // the new list is handed over directly without index or state transfer.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list equals the old local one, the index transfer is skipped.
                // Otherwise the new list is handed over only when isSamePlaylist ties it to the
                // service's list; a service on an unrelated list keeps it and the method returns.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only while it still points at the item
                    // the service reports as current; otherwise that item is looked up in the new
                    // list, first as an item and then by URI. Example: the service plays item X
                    // but its list says index 3 holds Y, so X is searched for in the new list and
                    // found at 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1 when nothing matched, leaves
                    // the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state so both report the same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Does nothing for null or empty text; the toast is created once with empty text and reused.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks activeColor from the swatch, or for -1 from the toolbar theme's primary text color,
     * and inactiveColor from the theme's secondary text color with activeColor as fallback; when
     * the theme attribute resolves to 0 the previous colors stay. It then tints play, pause, prev,
     * next and the labels active and both mode indicators inactive; the indicators get their
     * per-mode tint when updateShuffleIndicator and updateRepeatIndicator run.
     */
    private void applyToolbarColors(int swatch) {
        if (swatch == -1) {
            int toolbarResId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                activeColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarResId));
            }
        } else {
            activeColor = swatch;
        }

        inactiveColor = activeColor;
        int toolbarResId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            inactiveColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarResId), activeColor);
        }

        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(activeColor);
        }
        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(activeColor);
        }
        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that index names
     * an item, that it is not a live stream, and that a ringtone request has telephony; each
     * failure shows a long toast. When all pass, SetRingtoneService is started with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringIntent = new Intent(this, SetRingtoneService.class);
                        ringIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item);
                        ringIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up on first use and cached; a missing view makes this a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects trackIndex in the local playlist, then, only when the adapter has an item there and
     * the service is connected, hands the playlist to the service and sends the play intent with
     * that index. trackTitleView is nulled so updateSeekBar reloads the title, and an unbound
     * service is bound with the same intent. recyclerView must already be set, as it is from
     * onCreate on.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           Audio294097.this,
                                           audioService.getClass());
                intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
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

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three types setAsSound handles.
     */
    private String getSoundTypeName(int soundType) {
        String typeDesc;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeDesc = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeDesc = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeDesc = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeDesc;
    }

    /**
     * statusText is updated even if the view cannot be found, so it is still saved in instance
     * state and used in later comparisons.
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
     * Rebuilds the playlist from the resource arrays through the playlist manager service. An
     * expander carrying the playlist id, the stored modes and this class name is set as the
     * manager's current playlist, and the intent names the file, title, description and type
     * arrays, the output file and a save-after-expanding flag. The spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio294097.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294097_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio294097/playlist_350193_377069_294097";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio294097_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID",        R.array.Audio294097_track_files);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID",       R.array.Audio294097_track_titles);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294097_track_descriptions);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Audio294097_track_types);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",            "Audio294097_playlist.json");
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so reloads reuse the same
     * adapter.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_audio294097));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore to first displayed track
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // The row index comes from savePlaybackPosition; 0 when none was saved.
                final int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Same autoplay rule as onServiceConnected, for the case where the service connected
            // before the playlist arrived; clearing firstStart here means the two paths start
            // track 0 at most once.
            if (firstStart && (playlist != null) && (audioService != null)) {
                boolean audioListIsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !audioListIsCurrentPlaylist)) {
                    playTrack(0);
                }
                firstStart = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. Enum.valueOf throws for
     * an unknown name rather than returning null, so the playlist, service and OFF fallbacks run
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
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
     * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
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
     * Saves the first fully visible row, using 0 when none is fully visible such as for an empty
     * list, plus the playlist's playback state and current index, into the per-activity
     * preferences. Called on pause and before a refresh so setupRecyclerAdapter can scroll back.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt(LIST_INDEX_KEY, listIndex);

                    // Save scroll position and playback state
                    if (playlist != null) {
                        prefEditor.putString(PLAYBACK_STATE_KEY, playlist.playbackState.name())
                                  .putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service is connected and isSamePlaylist says its list is this playlist; it
     * does not check that audio is actually playing, which callers ask the service separately.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null) {
            if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                playing = true;
            }
        }
        return playing;
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions skip the check and report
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
     * Treats a missing TelephonyManager as having telephony; only a device reporting
     * PHONE_TYPE_NONE counts as without, which hides the ringtone menu entry and blocks ringtone
     * setting.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the refresh item present the spinner layout replaces its action view now; before the
     * menu exists the request is remembered and onCreateOptionsMenu applies it.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Removes the spinner and any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressOnReady = false;
    }

    /**
     * Refreshes the seek bar from the service. The bar is enabled only while the service's list is
     * this playlist; then its max is the track duration, the title is fetched when the cached
     * title view was dropped, position and total time fill the labels with 0:00 for -1, and the
     * poller starts if playing. Otherwise the bar is just disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so setProgress calls from the poller and
                        // broadcasts do not feed back into the service; the label still follows
                        // the drag when the service is on another list.
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager service reads the list from its static current-playlist slot, so it is set
     * before the save intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio294097.PlaylistManager.action.SAVE", null, this, Audio294097_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio294097_playlist.json");
        Audio294097_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onTrackClick(final int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            Audio294097.getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio294097");
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6,
                                    index,
                                    Menu.NONE,
                                    R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only on devices with telephony.
                if (ringtoneEnabled && hasTelephony()) {
                    contextMenu.add(1,
                                    index,
                                    Menu.NONE,
                                    R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2,
                                    index,
                                    Menu.NONE,
                                    R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3,
                                    index,
                                    Menu.NONE,
                                    R.string.audio_context_menu_alarm_sound);
                }
                if (contextShareEnabled) {
                    contextMenu.add(4,
                                    index,
                                    Menu.NONE,
                                    R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequestA != -1) && (pendingRequestB != -1)) {
                    handleStoragePermissionFor(pendingRequestA, pendingRequestB);
                }
            } else {
                pendingRequestA = -1;
                pendingRequestB = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio294097.this, audioService.getClass());
                    int nextTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", nextTrack);
                    intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio294097.getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio294097");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio294097.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio294097.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying being true guarantees audioService is non-null here.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio294097.this, audioService.getClass());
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
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio294097.this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // Tapping shuffle flips between sequential and shuffle and announces the new state
                // in a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Tapping repeat cycles off, one track, all tracks, then off again.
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
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean handled = false;
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 4:
                    if (contextShareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String nowPlaying = buildNowPlayingText(shareItem);
                                // Empty share text falls back to the station name for accentColor.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                                           StationNames.getStationName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                case 1:
                    if (ringtoneEnabled) {
                        // The write-settings check comes first; the storage permission step
                        // follows directly or after the settings screen returns.
                        if (canWriteSettings()) {
                            handleStoragePermissionFor(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermissionFor(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermissionFor(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;

                // Download and play: only downloadable items that are not live streams qualify.
                // The bound cache service is called directly, otherwise a DOWNLOAD intent with
                // AUTOPLAY true starts it; AudioCacheServiceReceiver plays the track when a cache
                // broadcast carries the autoplay flag and its URI.
                case 11:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(downloadItem.uri, false, true);
                            } else {
                                Intent dlIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                                dlIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", downloadItem.uri);
                                dlIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
                                startService(dlIntent);
                            }
                            Audio294097.getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio294097");
                        }
                    }
                    handled = true;
                    break;

                // Download only: same checks and routes as above, with autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(downloadItem.uri, false, false);
                            } else {
                                Intent dlIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                                dlIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", downloadItem.uri);
                                dlIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
                                startService(dlIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancel works only while the cache service is bound.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null) {
                            cacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Both play entries start the track like a tap on it.
                case 14:
                    playTrack(index);
                    Audio294097.getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio294097");
                    handled = true;
                    break;

                case 15:
                    playTrack(index);
                    Audio294097.getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio294097");
                    handled = true;
                    break;

                // Pause applies only when the service is on this playlist and the chosen track is
                // its current one.
                case 16:
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            boolean isCurrent = playlist.isCurrentIndex(index);
                            if (isCurrent) {
                                audioService.playerType = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                                null,
                                                                Audio294097.this,
                                                                audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Stop, under the same current-track condition as pause.
                case 17:
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            boolean isCurrent = playlist.isCurrentIndex(index);
                            if (isCurrent) {
                                audioService.playerType = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(),
                                                               null,
                                                               Audio294097.this,
                                                               audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Resets a track's saved progress: a current track is also sought to 0, and the
                // cache progress is set to 0 when the cache service is bound. The list is redrawn
                // only when something was reset.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean progressReset;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String url = playlist.getUri(index);
                                cacheService.setProgress(url, 0);
                            }
                            progressReset = true;
                        } else if (cacheService != null) {
                            String url = playlist.getUri(index);
                            cacheService.setProgress(url, 0);
                            progressReset = true;
                        } else {
                            progressReset = false;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Deletes the cached copy, directly when the cache service is bound or through a
                // DELETE intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE",
                                                                 null,
                                                                 getApplicationContext(),
                                                                 AudioCacheService.class);
                                deleteIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Track info: the item is stored and the wait dialog shown; onPrepareDialog for
                // that dialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            pendingTrackInfoItem = infoItem;
                            showDialog(PLEASE_WAIT_DIALOG_ID);
                        }
                    }
                    handled = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio294097_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout; if
            // inflation returns null the stub is hidden.
            View inflated = stub.inflate();
            if (inflated == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; recyclerView is used without null checks from
        // here on, in playTrack and several click paths.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultStationId(this);
        }
        boolean needPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A dialog open or pending at save time makes needPlaylist true, which forces a zero
            // max age in the load below.
            needPlaylist = showingTrackInfo || (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        firstStart = (savedInstanceState == null);

        // Only one load or expansion is started at a time; when the manager is idle this starts
        // one, otherwise a recreated activity waits on the one in flight.
        if (!Audio294097_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio294097_track_types, R.array.Audio294097_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of the persisted playlist in milliseconds
                long maxAge = ((showingTrackInfo == false) && !needPlaylist) ? 1000L * 60 * 60 * 24 : 0L;
                // maxAge is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, normally, and 0 when a
                // track-info dialog is open or pending.
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, with no refresh action.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio294097/playlist_350193_377069_294097";
                expander = expander.fromResources(this, R.array.Audio294097_track_files, R.array.Audio294097_track_titles, R.array.Audio294097_track_descriptions, R.array.Audio294097_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupRecyclerAdapter();
            }
        } else {
            // A fresh start while the manager is busy still needs the expandability flags; a
            // recreated one already restored them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio294097_track_types, R.array.Audio294097_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner again for an expansion that is still running.
            if (Audio294097_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }

        // Initial tints from the toolbar theme; onToolbarSwatchReady replaces them when swatch
        // colors arrive.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = dialogBuilder.create();
                break;

            case PLEASE_WAIT_DIALOG_ID:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PLEASE_WAIT_DIALOG_ID);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.shouldShareUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Saves the scroll position first, since the expanded playlist reaches
            // setupRecyclerAdapter, which scrolls back to the saved row.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                Audio294097.getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio294097");
                Analytics.trackDetailEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio294097.this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                CharSequence text;
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (txtView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text = trackInfoTitle;
                            txtView.setText(text);
                        } else {
                            text = getString(R.string.track_has_no_title);
                            txtView.setText(text);
                        }
                    }
                    final View artistSubhead = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistRule = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistSubhead != null) {
                            artistSubhead.setVisibility(View.VISIBLE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistSubhead != null) {
                            artistSubhead.setVisibility(View.GONE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumSubhead = trackInfoView.findViewById(R.id.album_heading);
                    final View albumRule = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumSubhead != null) {
                            albumSubhead.setVisibility(View.VISIBLE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumSubhead != null) {
                            albumSubhead.setVisibility(View.GONE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearSubhead = trackInfoView.findViewById(R.id.year_heading);
                    final View yearRule = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearSubhead != null) {
                            yearSubhead.setVisibility(View.VISIBLE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearSubhead != null) {
                            yearSubhead.setVisibility(View.GONE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastSubhead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastSubhead != null) {
                            shoutcastSubhead.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastSubhead != null) {
                            shoutcastSubhead.setVisibility(View.GONE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descSubhead = trackInfoView.findViewById(R.id.description_heading);
                    final View descRule = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descSubhead != null) {
                            descSubhead.setVisibility(View.VISIBLE);
                        }
                        if (descRule != null) {
                            descRule.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descSubhead != null) {
                            descSubhead.setVisibility(View.GONE);
                        }
                        if (descRule != null) {
                            descRule.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case PLEASE_WAIT_DIALOG_ID:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live-stream URL that last failed is not fetched again; the dialog
                        // shows with empty metadata right away. Otherwise MetadataFetchTask
                        // fetches it, calling showTrackInfo on a result and recording the URL on
                        // error.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onResult(final StreamMetadata result) {
                                    showTrackInfo(item, (result != null) ? result : StreamMetadata.empty());
                                }

                                @Override
                                public void onError(String url, int code) {
                                    lastBadHtml = url;
                                }
                            };
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            trackInfoLoader = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackMetadata result) {
                                // The loader is cleared before posting, and the UI update is
                                // posted to the handler so it runs on the UI thread.
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean error = false;
                                            if (result != null) {
                                                trackInfoTitle = result.title;
                                                trackInfoArtist = result.artist;
                                                trackInfoAlbum = result.album;
                                                trackInfoYear = result.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                // Title fallback: with title empty, artist A and
                                                // album B give A / B; only album B gives B; all
                                                // empty falls to the item URI, and an empty URI
                                                // marks an error. The result fields must be non-null
                                                // because their lengths are read.
                                                if (trackInfoTitle.length() == 0) {
                                                    if (trackInfoArtist.length() != 0) {
                                                        trackInfoTitle = trackInfoArtist;
                                                        if (trackInfoAlbum.length() != 0) {
                                                            trackInfoTitle = trackInfoTitle + " / " + trackInfoAlbum;
                                                        }
                                                    } else if (trackInfoAlbum.length() != 0) {
                                                        trackInfoTitle = trackInfoAlbum;
                                                    }
                                                }
                                                if (trackInfoTitle.length() == 0) {
                                                    trackInfoTitle = item.uri;
                                                }
                                                if (trackInfoTitle.length() == 0) {
                                                    error = true;
                                                }
                                            } else {
                                                error = true;
                                            }
                                            // On error every field is reset so no partial data
                                            // shows, and the analytics label records the reply.
                                            if (error) {
                                                trackInfoTitle = getString(R.string.unable_to_get_track_info);
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoDescription = "";
                                                trackInfoShoutcast = "";
                                                Analytics.trackDetailEvent("Audio",
                                                                          "Show Track Info",
                                                                          "Error (reply was " +
                                                                          ((result != null) ? ("(TrackInfo=" + result + ")") : "null") +
                                                                          ")");
                                            } else {
                                                Analytics.trackDetailEvent("Audio",
                                                                          "Show Track Info",
                                                                          "Site parsed");
                                            }
                                            showingTrackInfo = true;
                                            removeDialog(PLEASE_WAIT_DIALOG_ID);
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are opened from the app's assets, prefixed by the playlist
                        // folder when one is set; example: folder audio and URI a.mp3 open
                        // audio/a.mp3. Other tracks are read by FileMetadataTask from their URI.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoLoader = assetTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                // If the asset cannot be opened the dialog still shows, with only
                                // the item title.
                                ex.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                            trackInfoShoutcast = "";
                                            showingTrackInfo = true;
                                            removeDialog(PLEASE_WAIT_DIALOG_ID);
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask streamTask = new FileMetadataTask(callback);
                            trackInfoLoader = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, for example after a restore that saved none, the
                    // wait dialog is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PLEASE_WAIT_DIALOG_ID);
                            }
                        });
                    }
                    Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu master = item.getSubMenu();
            if (master != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int currentId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = master.findItem(currentId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu master = item.getSubMenu();
            if (master != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int currentId;
                switch (mode) {
                    case ONE_TRACK:
                        currentId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        currentId = R.id.repeat_mode_off;
                        break;
                }
                item = master.findItem(currentId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestB, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestB, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestB, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestA = -1;
        pendingRequestB = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio294097_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SHOWING_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, startProgressOnReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                // bindService with BIND_AUTO_CREATE creates the service if needed; the START
                // action and player type reach the service only through the bind intent.
                Intent audioIntent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this, AudioService.class);
                audioIntent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
                // The cache service is bound under the same guard, so it is bound only when the
                // audio service bind is requested.
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track changes and errors
            // go to AudioServiceReceiver.
            IntentFilter audioServiceFilter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio294097.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio294097.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.telvoto.malayalamradionews.Audio294097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.telvoto.malayalamradionews.Audio294097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.telvoto.malayalamradionews.Audio294097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.telvoto.malayalamradionews.Audio294097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.telvoto.malayalamradionews.Audio294097.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio294097.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (cacheServiceReceiver == null) {
            IntentFilter cacheServiceFilter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new Audio294097.AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                registerReceiver(cacheServiceReceiver, cacheServiceFilter);
            }
        }
        // When the service is already connected this catches up with playback that went on while
        // the activity was stopped; otherwise onServiceConnected does it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio294097_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // serviceStarted is reset with serviceBound so the next onStart binds again.
            serviceStarted = false;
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int vibrantColor) {
        if (lightVibrantColor != -1) {
            toolbarColor = lightVibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294097_activity_title);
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

    /**
     * Turns playlist manager broadcasts into the shared playlist: a loaded or expanded list
     * replaces the local one and is synced to the service, an unloaded one triggers expansion, and
     * an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.Audio294097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it must compare the service's list
                // with the list this screen showed until now; also true when the service has no
                // list.
                boolean audioListIsCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio294097_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    // The stored modes override whatever modes the loaded list came with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager service.
                    savePlaylist();
                    // A service that had no list, or had this screen's old list, gets the new one.
                    if (audioListIsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();

                    // Start blinking
                    if ((audioService != null) && isPlaylistPlaying()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.telvoto.malayalamradionews.Audio294097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.telvoto.malayalamradionews.Audio294097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, without saving here since expandPlaylist
                // already asked the manager to save after expanding; the spinner stops either way.
                boolean audioListIsCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedList = Audio294097_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioListIsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.telvoto.malayalamradionews.Audio294097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.telvoto.malayalamradionews.Audio294097.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING stops the spinner; other error statuses leave the
                    // screen as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track of this playlist that "Download and play" has cached plays as a clicked one.
            if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null) {
                // indexOfUri returning -1 means the URI is not in this playlist, and the broadcast
                // is ignored.
                int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                if (index >= 0) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Mirrors audio service broadcasts onto the controls, but only while the service's list is
     * this playlist; broadcasts while it is on another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistPlaying = isPlaylistPlaying();
            if (playlistPlaying) {
                if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                    intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing: the title takes the service's now-playing text, the pause
                        // button shows, blinking stops with the label visible, and the position
                        // resets to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Paused: the play button shows and the time label starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        // Playing: updateSeekBar resizes the bar and restarts the one-second
                        // poller.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Stopped: the position resets, the play button shows, and the title is
                        // blanked unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the list rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position jumps update the bar and label at once instead of waiting for
                        // the next poll.
                        int position = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track; non-empty text is blanked while the service is
                    // stopped, unless the title already shows no_track.
                    String nowPlayingText = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title; a null message leaves it.
                    String msg = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with this playlist in the background. The activity field must be
     * set before execute, since doInBackground uses it without a null check. It returns true when
     * any cache entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio294097 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanged = false;
            if (activity.playlist != null) {
                if (activity.cacheService != null) {
                    boolean playlistIsCurrent;
                    // Cache availability and auto-download settings are read once per pass.
                    boolean cacheAvailable = CacheSettings.isCacheAvailable();
                    boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                    if (activity.audioService != null) {
                        playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        // When the service is on another list the comparison target is
                        // AudioItem.empty(), so isSameAs compares each item against the empty
                        // item.
                        AudioItem audioItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        int size = activity.playlist.size();
                        // The loop checks isCancelled on each item, so the cancel from onStop ends
                        // the pass early.
                        for (int i = 0; (i < size) && !isCancelled(); ++i) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.uri;
                                boolean itemIsCurrent = item.isSameAs(audioItem);
                                if (activity.cacheService.containsItem(url)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);
                                    // A persistent entry whose file is gone, or whose cache
                                    // storage is unavailable, loses its persistent mark.
                                    if (cacheItem.persistent) {
                                        boolean exists = false;
                                        if (cacheAvailable && (activity.cacheService != null)) {
                                            exists = (url != null) && (url.length() > 0) && (new File(activity.cacheService.getFilePath(url)).exists());
                                        }
                                        if (!exists) {
                                            activity.cacheService.setPersistent(url, false);
                                            anyChanged = true;
                                        }
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // Queued entries start downloading when auto-download is on
                                    // and the item is downloadable and not a live stream.
                                    if (queueDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            activity.cacheService.downloadAudio(item.uri, false, false);
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!playlistIsCurrent || !itemIsCurrent) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            anyChanged = true;
                                        }
                                    }
                                }
                                // The service's current item gets STREAMING or PLAYING while
                                // playing, or PAUSED while paused; a stopped service leaves its
                                // status alone.
                                if (playlistIsCurrent && itemIsCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            anyChanged = true;
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            anyChanged = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        anyChanged = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a service only the persistent-file check runs.
                        int size = activity.playlist.size();
                        for (int i = 0; (i < size) && !isCancelled(); ++i) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.uri;
                                if (activity.cacheService.containsItem(url)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);
                                    if (cacheItem.persistent) {
                                        boolean exists = false;
                                        if (cacheAvailable && (activity.cacheService != null)) {
                                            exists = (url != null) && (url.length() > 0) && (new File(activity.cacheService.getFilePath(url)).exists());
                                        }
                                        if (!exists) {
                                            activity.cacheService.setPersistent(url, false);
                                            anyChanged = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            boolean changed = (Boolean) arg;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
