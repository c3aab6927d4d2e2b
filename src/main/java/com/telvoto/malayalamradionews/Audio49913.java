/*
 * Shows one fixed audio playlist in a RecyclerView with a now-playing bar. Playback is driven by
 * sending intents to AudioService, and the activity also binds to that service and to
 * AudioCacheService. onCreate either builds the playlist directly from string-array resources or
 * asks Audio49913_PlaylistManager to load or expand it, and the reply arrives later as a
 * broadcast. onStart binds both services and registers four receivers; onStop saves, unbinds and
 * unregisters them. When the service connects, the playlist and audioService fields are reconciled
 * so both sides hold the same list, and on a fresh launch the first track plays once both exist.
 * The ringtone actions chain a write-settings screen, a storage permission request and
 * SetRingtoneService, carrying the chosen action and row in pendingRequestCode and
 * pendingItemIndex between the asynchronous steps.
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
 * The activity is its own click listener for the now-playing bar buttons and its own track-click
 * and context-menu listener for the adapter rows, which is why refreshList passes this for the
 * adapter's listener arguments. Shuffle and repeat modes are stored in a named preferences file
 * and copied into whichever playlist is current whenever a list is loaded or a mode changes.
 */
public class Audio49913 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /** Dialog ID for showing track information. */
    private static final int TRACK_INFO_DIALOG = 2;
    /** Dialog ID for progress dialog. */
    private static final int WAIT_DIALOG = 3;
    /** A "set ringtone" request. */
    private static final int REQ_SET_RINGTONE = 1;
    /** A "set notification sound" request. */
    private static final int REQ_SET_NOTIFICATION_SOUND = 2;
    /** A "set alarm sound" request. */
    private static final int REQ_SET_ALARM_SOUND = 3;
    /** Checks whether the parent activity can be reached. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /** Radio station ID */
    /* package */ int stationId = -1;
    /** Current playlist. */
    private Playlist playlist;
    /** The recycler view. */
    protected RecyclerView recycler;
    /** The recycler view layout manager. */
    protected LinearLayoutManager layoutManager;
    /** Pending ringtone/storage request. */
    private int pendingRequestCode = -1;
    /** Item index of pending ringtone/storage request. */
    private int pendingItemIndex = -1;
    /** Active colors. */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
    /** Audio service player type. */
    private PlayerType playerType = PlayerType.STREAM;
    /** Toast used for status messages. */
    private Toast toast = null;
    /** Audio service. */
    private AudioService audioService;
    /** Whether the audio service is bound. */
    private boolean serviceBound = false;
    /** Whether service binding has been requested. */
    private boolean bindRequested = false;
    /** Audio cache service. */
    private AudioCacheService cacheService;
    /** Whether the audio cache service is bound. */
    private boolean cacheBound;
    /** Cache service holder. */
    private CacheServiceHolder cacheHolder;
    /** Track info dialog view */
    private View trackInfoView;
    /** Context menu features */
    private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false,
            shareEnabled = true;
    /** Whether to show the share action */
    private boolean showShareAction = true;
    /** Receives broadcasts about audio service state changes. */
    private AudioServiceReceiver audioServiceReceiver;
    /** Receives broadcasts about setting ringtones. */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Receives broadcasts about the playlist manager. */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Listens for the cache service's DOWNLOADED and ALREADY_IN_CACHE broadcasts. It is created
     * and registered in onStart only while this field is null, and onStop unregisters it and sets
     * the field back to null, so each start registers a fresh receiver and no receiver stays
     * registered while the activity is stopped.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /** The menu item for refreshing the playlist. */
    private MenuItem refreshItem;
    /** The status text. */
    private String statusText;
    /** Whether the refresh progress should start once the refresh action is ready. */
    private boolean startProgressWhenReady;
    /** Whether we need a refresh action. */
    private boolean needRefreshAction;
    /** Whether the current track info is showing. */
    /* package */boolean showingTrackInfo;
    /** The last bad "7.html". */
    /* package */volatile String lastBad7Html;
    /** Whether the playlist is expandable. */
    private boolean playlistExpandable;
    /** Whether the first track should be played once the playlist and service are ready. */
    private boolean refreshPending;
    /** Time total text view. */
    private TextView timeTotal;
    /** Time current text view. */
    private TextView timeCurrent;
    /** Seek bar. */
    private SeekBar seekBar;
    /** UI handler. */
    private final Handler handler = new Handler();
    /** Screen rotation at creation. */
    private int lastRotation = -1;
    /** Whether we are retaining the instance. */
    private boolean retainingInstance;
    /** The toolbar's theme's swatch color. */
    private int swatchColor;
    /** Track information from the current asynchronous track info task. */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it
     * from the live view, onCreate restores it, every new track info result resets it to 0, and
     * onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    /** The audio item we're getting track info for. */
    AudioItem gettingTrackInfo;
    /** Current asynchronous track info task. */
    TrackInfoTask trackInfoTask;
    /** Current asynchronous cache info update task. */
    private CacheStatusTask cacheStatusTask;
    /** Play button. */
    private ImageButton playButton;
    /** Pause Button. */
    private ImageButton pauseButton;
    /** Track title in a now playing bar. */
    private TextView trackTitle;

    /** Audio service connection callback for binding to the audio service. */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread once a bindService call from onStart or playTrack completes. If
        // the service already holds a non-empty list that isSamePlaylist as ours, the activity
        // adopts the service's instance, so both share one current index and state. If the service
        // has no list or an empty one, ours is handed to it. In both of those cases playerType is
        // set to 0 and autoplay is turned off. A different non-empty service list is left in
        // place.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The binder must be a ServiceBinder, or the cast throws ClassCastException.
            // audioService has to be assigned before updateSeekBar runs below; with audioService
            // still null, that method simply disables the seek bar.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // If the service is already paused when the activity attaches, the current-time text
            // starts blinking. This is the same cue AudioServiceReceiver gives when it receives a
            // Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            // playlist is still null here when onCreate handed loading to the playlist manager. In
            // that case reconciliation and the first-track play are skipped, and the
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED handler performs them later through
            // syncServicePlaylist and refreshList.
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    final boolean sameList = playlist.isSamePlaylist(serviceList);
                    if (sameList) {
                        // With our field pointing at the service's instance, later changes such as
                        // setCurrentIndex in playTrack or shuffle in setShuffleMode act on the
                        // very list the service plays from. The adapter is repointed so the rows
                        // show that list's current index.
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                } else {
                    // The service holds no list, or an empty one, so ours becomes its list without
                    // starting playback; autoplay is switched off right after.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // refreshPending is true only on a fresh launch, so the first track plays at most
                // once and not after a rotation, and only when the service is stopped, or paused on
                // another playlist. It is cleared whether or not it played.
                if (refreshPending) {
                    final boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
            // Both indicators are drawn from the saved preferences rather than from the service
            // list, so they show the user's last choice even if the adopted service list carries
            // other modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared. audioService keeps pointing at the old object until
            // onDestroy sets it to null, and onStop decides whether to unbind by checking
            // serviceBound.
            serviceBound = false;
        }
    };

    /** Audio cache service connection callback for binding to the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // Uses the same binder pattern as the audio connection. From this point
            // cachedFileExists can answer, and the download, cancel and delete actions in
            // onContextItemSelected call the service directly instead of sending intents.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // Ask the cache service to load the cache file
            cacheService.requestCache("Audio49913_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // The holder is dropped together with the binding flag; cacheService itself keeps its
            // last value.
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /** Timer task for blinking the current time text view. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick toggles the text: with blinkVisible false the view is hidden and the flag
        // becomes true, so the next tick shows it again. If timeCurrent has not been looked up
        // yet, the tick does nothing and the flag is left unchanged.
        @Override
        public final void run() {
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Blink visibility state for "time current" text view. */
    private boolean blinkVisible = false;

    /** Runnable that periodically updates the seek bar. */
    private Runnable progressUpdater = new Runnable() {
        // Polls the service once per second while it plays. Each run posts itself again 1000 ms
        // later only if isPlaying is true, so pausing or stopping ends the loop, and updateSeekBar
        // starts it again.
        @Override
        public final void run() {
            if (audioService == null) {
                // Not connected to the service
                return;
            }
            if (seekBar != null) {
                final int pos = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when there is no position. Both branches still set
                // the progress, and ProgressBar clamps -1 to 0. The text shows 0:00 in that case
                // instead of a formatted negative time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns the "now playing" text given an audio item.
     *
     * @param audioItem the item
     * @return the given text
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        // Builds the share text for one row. It starts with the title, adds the non-empty ones
        // among album, artist and year in parentheses separated by commas, then the URI when
        // shouldShareUri is true. For example, title "News" with album "Morning", artist "Desk"
        // and no year gives "News (Morning, Desk)". Without a title only the URI is used, and with
        // neither the text is empty.
        String nowPlayingText = "";
        if (audioItem != null) {
            final String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlayingText = trackTitle;
                final String album = audioItem.album, artist = audioItem.artist, year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0,
                    hasArtist = artist != null && artist.length() > 0,
                    hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of the three fields is present,
                // so a bare title never gets an empty pair.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) nowPlayingText += ", " + artist;
                        if (hasYear) nowPlayingText += ", " + year;
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) nowPlayingText += ", " + year;
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.shouldShareUri()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // The no-title branch uses the URI alone, without parentheses and without
                // consulting shouldShareUri.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) nowPlayingText = audioItem.uri;
            }
        }
        // Every result, including the empty text produced for a null item, is passed as the
        // argument of the listening_to format string, so callers always receive the formatted
        // resource.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Requests permission to write external storage, then sets the tone if it is granted.
     *
     * @param request the request code
     * @param itemIndex index of item to make ringtone
     */
    private void requestStoragePermission(final int request, final int itemIndex) {
        // The request and row are stored first because every path except the immediate grant
        // finishes later: in the rationale dialog, in onRequestPermissionsResult or in
        // onActivityResult, and each of those reads the fields back. The request code also serves
        // as the permission request code, so onRequestPermissionsResult can map 1, 2 and 3 back to
        // ringtone, notification and alarm types.
        pendingRequestCode = request;
        pendingItemIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If the permission is already held, the tone is set at once and the pending pair is
        // cleared below. Otherwise the system decides whether a rationale dialog is shown first.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The listener runs after this method has returned, so it
                                    // reads the stored pendingRequestCode. The user's answer
                                    // arrives in onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Audio49913.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining, or any other button, clears the pending pair so
                                    // that a late permission or settings result does nothing for
                                    // this row.
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                // When no rationale is needed, the permission is requested directly, again using
                // the action's code as the permission request code.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    request);
            }
        } else {
            switch (request) {
                case REQ_SET_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_SET_NOTIFICATION_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_SET_ALARM_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Starts the playlist manager service to load the playlist.
     *
     * @param maxAge the maximum age of the saved playlist, in milliseconds
     */
    private void loadPlaylist(final long maxAge) {
        // Loading is asynchronous. The manager service is given the JSON file name and the maximum
        // age from the Javadoc, and its replies arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcasts handled by PlaylistManagerReceiver; the not-loaded case leads to
        // expandPlaylist.
        final Intent refreshIntent = new Intent("com.telvoto.malayalamradionews.Audio49913.PlaylistManager.action.LOAD",
                null, this, Audio49913_PlaylistManager.class);
        refreshIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Audio49913_playlist.json");
        refreshIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(refreshIntent);
    }

    /**
     * Shows the track information dialog.
     *
     * @param item the audio item
     * @param metadata if applicable, an object with the track's metadata
     */
    /* package */void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // May be called from a metadata task's listener, so only field resets happen here and all
        // dialog work is posted to handler, which was created on the activity's thread. Clearing
        // trackInfoTask and gettingTrackInfo first means a later cancel of the wait dialog finds
        // no task, and onSaveInstanceState no longer saves a pending request.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(WAIT_DIALOG);
                    // StreamMetadata.empty() is compared by identity, so only that shared
                    // instance, or null, takes the plain branch. That branch leaves the
                    // listener-statistics text empty, and onPrepareDialog then hides its section.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String NEWLINE = System.getProperty("line.separator");
                        // A non-empty song title is placed below the item title after two line
                        // separators. For example, "Station" and "Song" become "Station\n\nSong"
                        // on a platform whose separator is "\n".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NEWLINE + NEWLINE + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows the offline string and any other value the online
                        // one. The next lines fill the current and unique listeners, peak, maximum
                        // and bitrate resources in that order, one per line.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                        NEWLINE + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                        NEWLINE + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                        NEWLINE + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                        NEWLINE + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream results carry no artist, album or year, so those fields are blanked
                    // and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The fields and showingTrackInfo must be set before showDialog, because
                    // onPrepareDialog runs inside that call and fills the view only when
                    // showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // The analytics label depends only on whether item.uri differs from
                    // lastBad7Html.
                    if (isNewBad7Html(item.uri)) {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Updates the shuffle mode indicator.
     *
     * @param shuffleMode the shuffle mode
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any unexpected value reset the icon and use the inactive tint. SHUFFLE
        // keeps whatever icon is set and only switches to the active tint.
        final ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode and optionally displays a toast message.
     *
     * @param shuffleMode the shuffle mode
     * @param toastMessage the toast message to be displayed. If <code>null</code>, no toast is
     * displayed
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        // Turning shuffle on reshuffles our list immediately. Turning it off changes only the mode
        // and leaves the current order as it is.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // If we just turned shuffle on, we need to shuffle the current list
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // Shuffle the service's list too, unless it is the same list as ours
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored as the enum name so getShuffleMode can read it back with
                // valueOf. commit writes synchronously, so a menu redraw or indicator click right
                // afterwards sees the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the repeat mode indicator.
     *
     * @param repeatMode the repeat mode
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        // OFF and unexpected values show the plain repeat icon with the inactive tint. ONE_TRACK
        // switches to the repeat-one icon, and ALL_TRACKS keeps the plain icon. Both active modes
        // end with the active tint, so they are told apart by icon.
        final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode and optionally displays a toast message.
     *
     * @param repeatMode the repeat mode
     * @param toastMessage the toast message to be displayed. If <code>null</code>, no toast is
     * displayed
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        // The mode is pushed to the service and to our playlist separately because they can be
        // different objects, for example while the service plays another list. The REPEAT_MODE
        // preference is what getRepeatMode, the indicator click and the options menu read later.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a permission request dialog.
     *
     * @param message the permission request message
     * @param okListener listener for the dialog buttons
     * @param cancelListener listener for cancelling the dialog
     */
    private void showPermissionDialog(final String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. Cancelling
        // the dialog, for example with back, goes to cancelListener instead, so callers must clear
        // their pending state in both places.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Updates the play controls based on the given state.
     *
     * @param playing if <code>true</code> and this playlist is playing, the Play button is
     * replaced by the Pause button. Otherwise the Play button is displayed
     */
    private void updatePlayControls(final boolean playing) {
        // The Pause button shows only when the caller says playing and the service holds this
        // activity's playlist. For example, a service playing another list gives false here, so
        // the Play button stays visible. Both buttons are looked up lazily and cached in fields.
        final boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns <code>true</code> if the cached file for the given URI exists.
     *
     * @param uri the item's URI
     * @return <code>true</code> if the file exists
     */
    private boolean cachedFileExists(final String uri) {
        // The short-circuit order keeps getFilePath from being called without a bound cache
        // service or with a null or empty URI. The answer reflects the file system at the moment
        // of the call.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Returns <code>true</code> if the given <code>7.html</code> file is new.
     *
     * @param bad7Html the <code>7.html</code> file
     * @return <code>true</code> if it is new
     */
    private boolean isNewBad7Html(String bad7Html) {
        // Returns false for null and for the URL most recently recorded by a failed metadata
        // fetch. onPrepareDialog then skips fetching that stream again and shows empty metadata.
        // Any other URL, including one that failed before another failure replaced it, is fetched
        // again.
        return bad7Html != null && !bad7Html.equals(lastBad7Html);
    }

    /**
     * Requests to write settings.
     *
     * @param request the request code
     * @param itemIndex index of item to make ringtone
     */
    private void requestWriteSettingsPermission(final int request, final int itemIndex) {
        // The pending pair is stored because the grant happens in the system's write-settings
        // screen. onActivityResult picks it up on request code 50 and continues with
        // requestStoragePermission.
        pendingRequestCode = request;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI tells the settings screen which application the
                            // write-settings switch applies to.
                            intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Gives the audio service the given playlist. If the service is playing an equivalent list,
     * the service's current track is carried over to the given list.
     *
     * @param newList the new playlist
     */
    private void syncServicePlaylist(final Playlist newList) {
        // Gives the service newList and keeps the service's current track when the lists are
        // equivalent. Both receivers assign playlist = loadedList before calling, so the equality
        // test below compares the service list with newList itself. If they are equal, no index is
        // copied. If they are neither equal nor the same playlist, the method returns and the
        // service keeps its own list. Otherwise the current index is carried over. Without a
        // service or with a null newList, nothing happens.
        if (audioService != null && newList != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // Take the current index from the service's list
                    int newCurrent = serviceList.getCurrentIndex();
                    if (newCurrent == -1 || !AudioItem.areSame(serviceList.getItem(newCurrent),
                            audioService.getCurrentItem())) {
                        // Find the service's current track in the new list
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            newCurrent = newList.indexOf(current);
                            if (newCurrent == -1) {
                                // Try to match by URI instead
                                newCurrent = newList.indexOfUri(current.uri);
                            }
                        } else {
                            newCurrent = -1;
                        }
                    }
                    if (newList.isValidIndex(newCurrent)) newList.setCurrentIndex(newCurrent);
                }
                // The playback state is copied whenever the service has a list, including the
                // equal-list path, so newList reports the same playing, paused or stopped state as
                // the service.
                newList.playbackState = audioService.getPlaybackState();
            }
            // Reached whether or not the service had a list; only the early return above leaves
            // the service's list unchanged.
            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }

    /**
     * Displays a toast message.
     *
     * @param message the message to be displayed
     */
    private void showToast(final String message) {
        // One Toast is created on first use and reused, so a new message replaces the text of the
        // one on screen instead of queuing another. Null and empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the active color to the UI and records the inactive color.
     *
     * @param activeColor the color to apply, or -1 to use the activity's color
     */
    private void applyColors(final int activeColor) {
        // -1 means no color was supplied. The active color then comes from the primary text color
        // of the toolbar theme when that attribute resolves to a non-zero resource ID; otherwise
        // the active color keeps its current value. The inactive color starts as a copy of the
        // active one and is replaced by the theme's secondary text color, derived from the active
        // color, when the theme resolves.
        int themeResId;

        if (activeColor == -1) {
            themeResId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, themeResId));
            }
        } else {
            this.activeColor = activeColor;
        }
        inactiveColor = this.activeColor;
        themeResId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, themeResId),
                    this.activeColor);
        }

        // Adjust the colors of various UI elements

        final ImageView playImage = (ImageView)findViewById(R.id.play);
        // The play, pause, previous and next images and the three texts take the active color. The
        // shuffle and repeat indicators start with the inactive color until updateShuffleIndicator
        // or updateRepeatIndicator retints them for the current mode.
        if (playImage != null) playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(this.activeColor);

        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(this.activeColor);

        final ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        final ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        final ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        final TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(this.activeColor);
    }

    /**
     * Sets a ringtone.
     *
     * @param itemIndex index of item to make ringtone
     * @param ringtoneType the type of tone (ringtone,
     * notification sound, or alarm sound)
     */
    private void setRingtone(final int itemIndex, final int ringtoneType) {
        // Refuses with a toast in four cases: external storage is not mounted, there is no
        // playlist or the index is invalid, the item is a live stream, or a ringtone is requested
        // on a device without telephony. Otherwise SetRingtoneService does the work, given the
        // item, the playlist folder and the type. Its RINGTONE_SET and ERROR broadcasts are
        // registered for SetRingtoneReceiver in onStart.
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                // isValidIndex is checked first, so an index of -1 left by a cleared pending
                // request leads to the could-not-get-item toast instead of an item lookup.
                final AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    // Can't set a live stream as a ringtone
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets the total time of the current track.
     *
     * @param totalTime the total time, formatted
     */
    private void setTimeTotal(final String totalTime) {
        // The view is looked up lazily and cached; while the layout lacks it, the call does
        // nothing. onStop does not clear this field, unlike the title and seek bar fields.
        if (timeTotal == null) timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setText(totalTime);
    }

    /**
     * Starts playing the item at the given index.
     *
     * @param track the track number
     */
    private void playTrack(final int track) {
        // The playlist's current index is set first, so the list handed to the service below
        // already points at the requested track.
        if (playlist != null) playlist.setCurrentIndex(track);
        final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(track) : null;
        // With no adapter, or no item at that position, the method returns without contacting the
        // service.
        if (item == null) return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            // The service is started with its own play action and the track index, so it plays
            // even when it is not bound yet. Because it is started and not only bound, it keeps
            // running after onStop unbinds it.
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio49913.this,
                    audioService.getClass());
            // Tell the service which track to play
            serviceIntent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", track);
            startService(serviceIntent);
            // Clearing the cached title view makes the next updateSeekBar look it up again and
            // take the title from the service, since that method sets the title only while
            // trackTitle is null.
            trackTitle = null;
            // When not bound, the service is bound here and onServiceConnected refreshes the seek
            // bar. When already bound, the seek bar is refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Sets the current time of the current track.
     *
     * @param totalTime the current time, formatted
     */
    private void setTimeCurrent(final String totalTime) {
        // Same lazy lookup as setTimeTotal. onStop does not clear this field, so the blink timer
        // and receivers keep reaching the same view.
        if (timeCurrent == null) timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setText(totalTime);
    }

    /**
     * Creates the event name for analytics events.
     *
     * @return the event name
     */
    private static String getEventName() {
        // Lowercases "Audio_event", so the result is always "audio_event".
        String EVENT_NAME = "Audio";
        return (EVENT_NAME + "_event").toLowerCase();
    }

    /**
     * Returns the name of the given ringtone type, which must be one of the following: {@link
     * RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION}, or
     * {@link RingtoneManager#TYPE_ALARM}.
     *
     * @param type the ringtone type
     * @return a user-friendly name for the given type
     */
    private String getTypeName(final int type) {
        // Maps the three RingtoneManager types to the display names used in setRingtone's refusal
        // toasts. Any other type throws IllegalArgumentException, so setRingtone must only be
        // called with one of the three.
        final String typeName;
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
     * Sets and saves the status text.
     *
     * @param statusText the status text
     */
    private void setTrackTitle(final String statusText) {
        // statusText is kept separately from the view so it survives rotation through
        // onSaveInstanceState, and so the service receiver can compare it with the no_track string
        // before blanking the title.
        this.statusText = statusText;
        if (trackTitle == null) trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setText(statusText);
    }

    /**
     * Tells the playlist manager to download and expand the station list.
     */
    private void expandPlaylist() {
        // Starts a full rebuild of the playlist from the track resource arrays. An expander-built
        // playlist with the saved modes and this class as owner is placed in the manager's static
        // slot through setLoadedPlaylist before the EXPAND intent is sent. The intent carries the
        // IDs of the file, title, description and type arrays, the file name and
        // SAVE_AFTER_EXPANDING. The PLAYLIST_EXPANDED handler later stops the refresh animation
        // started here.
        final Intent refreshIntent = new Intent("com.telvoto.malayalamradionews.Audio49913.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio49913_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio49913/playlist_350193_377069_49913";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        final Playlist expandedPlaylist = builder.build();
        Audio49913_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
        refreshIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio49913_track_files);
        refreshIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio49913_track_titles);
        refreshIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio49913_track_descriptions);
        refreshIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio49913_track_types);
        refreshIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Audio49913_playlist.json");
        refreshIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        // If the options menu has not been built yet, startRefresh only sets
        // startProgressWhenReady, and onCreateOptionsMenu starts the animation later.
        startRefresh();
    }

    /**
     * Refreshes the list of tracks.
     */
    private void refreshList() {
        // Creates the adapter on the first call and afterwards only gives it the new playlist. It
        // then scrolls to the row saved by saveListPosition. That row is kept in the activity's
        // own getPreferences file, which is separate from the named file getPrefs uses for the
        // modes.
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio49913));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int lastListIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastListIndex);
                }
            }
            // This is the second place the first-track rule runs. Whichever of this method and
            // onServiceConnected first finds both the playlist and the service plays track 0 and
            // clears refreshPending. For example, a stopped service, or one paused on another
            // list, plays track 0. A service paused on this list, or one that is playing any list,
            // is left alone.
            if (refreshPending && playlist != null && audioService != null) {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Returns the shared preferences for this activity.
     *
     * @return the shared preferences
     */
    private SharedPreferences getPrefs() {
        // Any code that opens the same file name sees the same PLAYLIST_MODE and REPEAT_MODE
        // values, so a mode set here carries over there.
        return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the currently saved repeat mode.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // valueOf never returns null; it throws IllegalArgumentException for a stored name that is
        // not a RepeatMode constant. The fallback chain of playlist, then service, then OFF is
        // therefore reached only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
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
     * Returns the currently saved shuffle mode.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same pattern as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as both the
        // stored default and the last fallback.
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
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

    /**
     * Saves the list position.
     */
    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible,
        // for example in an empty list, and that case is stored as 0. The playback state name and
        // the current index are stored beside it in the same activity-private preferences.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the list position and the playlist's state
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
     * Returns <code>true</code> if this playlist is currently playing. This is accomplished by
     * checking the audio service's current playlist and comparing it to the current activity's
     * playlist.
     *
     * @return the given result
     */
    private boolean isPlayingThisPlaylist() {
        // Compares playlists, not playback. The result is true while the service holds this
        // playlist, whether it is playing, paused or stopped. It is false before the service
        // connects and while our playlist is still loading.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns <code>true</code> if writing settings is allowed.
     *
     * @return <code>true</code> if writing is allowed
     */
    private boolean canWriteSettings() {
        // Before API 23, WRITE_SETTINGS is granted at install time, so Settings.System.canWrite is
        // asked only on newer systems.
        return
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Returns <code>true</code> if there is a telephony facility present.
     *
     * @return <code>true</code> if there is a phone
     */
    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
        // counts as none.
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts a refresh animation on the refresh action icon, if possible.
     */
    private void startRefresh() {
        // The refresh item exists only after onCreateOptionsMenu has run. Until then the request
        // is kept in startProgressWhenReady, which onCreateOptionsMenu checks and which
        // onSaveInstanceState preserves across rotation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh animation on the refresh action icon, if possible.
     */
    private void stopRefresh() {
        // Also clears the deferred flag, so a menu built later does not start the animation after
        // the work has ended.
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar and the track times from the audio service.
     */
    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop clears the field. It is enabled
        // only while the service holds this playlist. With a track loaded, the maximum is the
        // duration, and the texts show position and duration, each falling back to 0:00 when the
        // service reports -1.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the cached view is null, which
                    // playTrack and onStop arrange.
                    if (trackTitle == null) setTrackTitle(audioService.getNowPlayingText());
                    final int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // Starts the once-per-second updater, which keeps rescheduling itself only
                    // while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call, so there is only ever one
                // listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekbar, int seekPosition, final boolean fromUser) {
                        // fromUser separates drags from the setProgress calls made by the updater
                        // and the receivers, so programmatic updates never send a seek back to the
                        // service. isPlayingThisPlaylist is checked again because the service may
                        // have switched lists since this listener was set; in that case only the
                        // time text follows the drag.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(seekPosition);
                            }
                            setTimeCurrent(TimeFormatter.format(seekPosition));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's isPlaying only on this branch, where the
                // service holds our playlist.
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Tells the playlist manager to save the playlist file.
     */
    private void savePlaylistFile() {
        // The intent carries only the file name. The list itself goes through the static
        // setLoadedPlaylist slot, which is filled before the service is started. Both onStop and
        // the PLAYLIST_LOADED handler use this method.
        final Intent serviceIntent = new Intent("com.telvoto.malayalamradionews.Audio49913.PlaylistManager.action.SAVE",
                null, this, Audio49913_PlaylistManager.class);
        serviceIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Audio49913_playlist.json");
        Audio49913_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored. Otherwise the row
        // plays at once and a Play event is tracked.
        if (position >= 0) {
            playTrack(position);
            final String eventName = getEventName();
            final String activityTitle = getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio49913");
        }
    }

    /**
     * Group IDs name the action, and item IDs carry the row position that onContextItemSelected
     * reads back: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. For
     * example, long-pressing row 5 with sharing enabled adds an item with group 4 and ID 5.
     * Nothing is added for a position outside the playlist.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a phone; the notification, alarm and
            // share entries need only their flags.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio49913_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the code requestWriteSettingsPermission passes. If write settings is now allowed
        // and a ringtone request is still pending, the chain moves on to the storage permission;
        // otherwise the pending pair is dropped. super still receives every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Our playlist is handed to the service before the play action, so the
                    // TRACK_INDEX extra refers to this list. The index is the playlist's current
                    // one, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio49913");
                }
            } else if (id == R.id.pause) {
                // Pause and stop send their actions whichever list the service is playing, and do
                // nothing before the service connects.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next go through the service
                // so playback follows. Otherwise only our list's cursor moves and the rows are
                // redrawn to show the new current row, without playing anything.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles on the saved mode rather than the playlist's, so the toggle
                // works even before any list is loaded.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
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
     * The item ID is the row position and the group ID is the action. An item ID of -1 is not a
     * row and goes to super. Recognised groups return true after their action, and unrecognised
     * groups return super's answer directly.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        final boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Write settings must be allowed before the storage permission is asked.
                    // Without it, the settings screen comes first and onActivityResult continues
                    // the chain. If the flag is off, the item is still reported as handled.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQ_SET_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQ_SET_RINGTONE, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQ_SET_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQ_SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQ_SET_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQ_SET_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // The text comes from getNowPlayingText for the selected row; only
                                // an empty result falls back to the station name from stationId.
                                final String nowPlayingText = getNowPlayingText(audioItem);
                                final String shareText = nowPlayingText.length() == 0
                                        ? getString(R.string.listening_to, StationNames.getStationName(this, stationId))
                                        : nowPlayingText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Only the item is recorded and the wait dialog shown. The fetch is started by
                    // onPrepareDialog, which reads gettingTrackInfo, so the field must be set
                    // before showDialog.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(WAIT_DIALOG);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable, non-live items are fetched. With the cache service
                        // bound the call is direct; otherwise a DOWNLOAD intent carries the URI
                        // and AUTOPLAY true. AudioCacheServiceReceiver plays the row once a
                        // broadcast arrives with that flag and the row's URI.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri, false, true);
                            } else {
                                final Intent downloadIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio49913");
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        // Same checks and routes as the previous case, but with autoplay off, so
                        // the track is only cached.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri, false, false);
                            } else {
                                final Intent downloadIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent route for it.
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio49913");
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio49913");
                    break;
                case 16:
                    // Pause acts only when this row is the current track of the list the service
                    // holds. Autoplay is cleared before the pause action is sent.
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
                // Rewinds a row. For the current track of the service's list, the service seeks to
                // 0 and the cached progress is reset when the cache service is bound. For any
                // other row, only the cached progress is reset, which needs the cache service.
                // Rows are redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        final boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deletes the row's cached audio, directly through the bound service
                            // or through a DELETE intent carrying the URI.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unrecognised groups return super's answer here, skipping the handled
                    // assignment below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio49913_activity_title);
        // The music controls come from a ViewStub. With View.NO_ID as the inflated ID, the
        // inflated root keeps the ID from its own layout. A null result from inflate hides the
        // stub.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // -1 means no station was set; the default station ID is used for the share fallback text.
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }
        final boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            final boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info must be restored if a fetch was pending or the dialog was showing. This
            // also decides the maximum age passed to loadPlaylist below.
            restoringTrackInfo = gettingTrackInfo != null || showing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // A null bundle marks a fresh launch, the only case in which the first track is queued to
        // play automatically.
        refreshPending = savedInstanceState == null;
        // If the manager is not already loading, the list is either requested from it or built
        // here. An expandable list is loaded from the saved file, and the refresh action is
        // enabled.
        if (!Audio49913_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio49913_track_types,
                    R.array.Audio49913_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours. 0 is passed instead while track info is shown or
                // being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the saved modes. refreshList fills the rows now and plays the first track if the
                // service is already connected; otherwise onServiceConnected plays it.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio49913/playlist_350193_377069_49913";
                final Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Audio49913_track_files,
                        R.array.Audio49913_track_titles, R.array.Audio49913_track_descriptions,
                        R.array.Audio49913_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // A load is already running, as after a rotation, and its result reaches
            // PlaylistManagerReceiver once onStart registers it. The flags come from the saved
            // state and are computed here only on a fresh launch. An expansion in progress
            // restarts the refresh animation.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio49913_track_types, R.array.Audio49913_track_files);
            }
            if (Audio49913_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's colors until onToolbarSwatchReady supplies a text color.
        applyColors(-1);
    }

    /**
     * These are managed dialogs, built once per ID until removeDialog drops them and filled by
     * onPrepareDialog each time they are shown. The wait dialog is removed after each fetch, so a
     * fresh ProgressDialog is built for the next request.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK and cancel both clear showingTrackInfo, so a later rotation does not
                        // reopen a dialog the user closed.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case WAIT_DIALOG:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the wait dialog cancels the running task with interruption
                        // and removes the dialog. Without a task the dialog is only dismissed by
                        // the cancel itself.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(WAIT_DIALOG);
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is always shown on the toolbar with its share icon; when disabled, the
        // item is removed from the menu.
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is captured only when a refresh action is needed. A pending animation
        // request from startRefresh is honoured here now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        // The track info task is cancelled and the service reference dropped, so callbacks
        // arriving after destruction find no task and no service; the blink timer is stopped too.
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

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList scrolls back to it
                // once PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio49913");
                Analytics.trackDetailEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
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
            case R.id.share: {
                String nowPlayingText = "";
                // The service's track is preferred. Its now-playing text is used unless it is
                // empty or equals the no_track string, and its URI is appended when shareable.
                // Otherwise the playlist's current item is used. An empty result falls back to the
                // station name.
                if (audioService != null && audioService.hasTrack()) {
                    final String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }
                    final AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.shouldShareUri()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                final String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, StationNames.getStationName(this, stationId))
                        : nowPlayingText;
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false for both shuffle items, so super.onOptionsItemSelected also
                // receives them after the mode has changed.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop is sent to whichever list the service holds, and the item counts as handled
                // even without a service.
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

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so a later refreshList in a new instance can
        // scroll back to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown together when its text
                // is non-empty and set to GONE together otherwise, so an empty field takes no
                // space. The same pattern repeats for album, year, listener statistics and
                // description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == WAIT_DIALOG) {
            // The wait dialog starts the fetch for gettingTrackInfo. Live streams go through
            // MetadataFetchTask; other items have their tags read from an asset or a file. Every
            // path ends in removeDialog and, apart from a failed stream fetch, the track info
            // dialog.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream is fetched unless its URL is the last one that failed, in which
                    // case the dialog opens at once with empty metadata.
                    if (isNewBad7Html(item.uri)) {
                        gettingTrackInfo = item;
                        final MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(final StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(final String url, final int code) {
                                // A failure records the URL, so the next request for the same
                                // stream skips the fetch.
                                lastBad7Html = url;
                            }
                        };
                        final MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackMetadata tags) {
                            // With null tags every field is null, so the title falls back to the
                            // item title and the other sections are hidden.
                            final String title = tags != null ? tags.title : null, album = tags != null ? tags.album : null, artist = tags != null ? tags.artist : null, year = tags != null ? tags.year : null;
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            // The listener may run off the main thread, so the dialog work is
                            // posted to handler; clearing the task fields first keeps a cancel
                            // from acting on a finished task.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(WAIT_DIALOG);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        final AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            final String uri = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and URI "intro.mp3" give "audio/intro.mp3";
                            // a null or empty folder leaves the URI as it is.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        final FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item recorded, the wait dialog is removed and the error is tracked.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(WAIT_DIALOG);
                        }
                    });
                }
                Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Runs before each display of the menu, so the checked submenu entries follow the saved modes
     * even after the toolbar indicators have changed them.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone actions passed as permission request codes. An empty
     * grantResults, as when the request is interrupted, sets nothing. The pending pair is cleared
     * for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQ_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart. A manager status of EXPANDED runs the
        // expansion again, SAVED reloads the file with the 24-hour limit, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio49913_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the instance is retained across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The audio item is saved only while a track info fetch is pending, so onCreate can
        // restart it.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is kept out of the bundle and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // playerType is refreshed from the preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // bindRequested keeps a second start from binding again while the first bind is still
        // pending. onStop resets both flags after unbinding, so the next start binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent serviceIntent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so broadcasts reach the activity only between onStart and onStop.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.Audio49913.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio49913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio49913.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telvoto.malayalamradionews.Audio49913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telvoto.malayalamradionews.Audio49913.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (audioCacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        // bindService is asynchronous, so a first start reaches this before onServiceConnected,
        // which calls updateSeekBar again once the service is known.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is written back on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio49913_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding does not stop a service that playTrack or the buttons started. Resetting
        // bindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The cached title and seek bar views are cleared so updateSeekBar and setTrackTitle look
        // them up again after a restart. The refresh animation is also stopped, since its menu
        // item may not survive.
        trackTitle = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatch, final int textColor) {
        // -1 means no swatch, so the controls keep their background. The text color is passed on,
        // where -1 again selects the theme colors.
        if (swatch != -1) {
            swatchColor = swatch;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Receives broadcasts from the set ringtone service. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Receives broadcasts from the playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.Audio49913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service list with the
                // old list: true when the service has no list or holds the same playlist. For
                // example, a service with no list is then given the new list below.
                final boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read from preferences first and forced onto the loaded list, so a
                // saved file carrying other modes cannot override the user's choice.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedList = Audio49913_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    // Make sure the playlist's repeat and shuffle modes match the current settings
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is saved right away through the manager's static
                    // slot.
                    savePlaylistFile();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, the current-time text starts
                    // blinking, matching what onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.telvoto.malayalamradionews.Audio49913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, so we will have to expand it
                expandPlaylist();
            } else if ("com.telvoto.malayalamradionews.Audio49913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as the loaded case except there is no save here, since
                // SAVE_AFTER_EXPANDING was requested from the manager.
                final boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedList = Audio49913_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    // Make sure the playlist's repeat and shuffle modes match the current settings
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The refresh animation stops whether or not the manager supplied a list.
                stopRefresh();
            } else if (!"com.telvoto.malayalamradionews.Audio49913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.telvoto.malayalamradionews.Audio49913.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, which throws for an unknown name; only
                // ERROR_EXPANDING stops the animation.
                String statusText = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(statusText);
                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefresh();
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
                // indexOfUri gives -1 for a URI not in this list, and such broadcasts are ignored;
                // ALREADY_IN_CACHE is handled the same way as DOWNLOADED.
                int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                if (index >= 0) {
                    playTrack(index);
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service holds this activity's
            // playlist, so another list's playback never changes this screen.
            if (isPlayingThisPlaylist()) {
                if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateText = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                    intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    // valueOf throws NullPointerException when the STATE extra is missing and
                    // IllegalArgumentException for an unknown name.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Preparing shows the service's title and the Pause button, stops the
                        // blink and resets the bar and time to zero.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayControls(true);
                            if (blinkTimer != null && timeCurrent != null) {
                                blinkTimer.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        // Stopped resets the bar, shows Play and stops the blink. The title is
                        // blanked unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayControls(false);
                            if (blinkTimer != null && timeCurrent != null) {
                                blinkTimer.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the seek bar, which restarts the once-per-second
                        // updater, and stops the blink.
                        case Playing:
                            updateSeekBar();
                            updatePlayControls(true);
                            if (blinkTimer != null && timeCurrent != null) {
                                blinkTimer.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayControls(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change so the current row reflects
                    // the new state.
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track string. A non-empty text arriving while the
                    // service is stopped is blanked unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)
                        && "com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves the title
                    // unchanged.
                    final String errorMessage = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * For a playlist and cache service, updates the cache status of every item in the playlist.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * The task reads the playlist, both services and cachedFileExists through this reference,
         * so it must be set before execute.
         */
        Audio49913 activity;

        /**
         * Walks every playlist item, checking for cancellation before each one, and returns
         * whether any cache entry changed. With the audio service present, it clears persistence
         * as the settings demand, resumes queued downloads, marks tracks still shown as playing
         * elsewhere as STOPPED, and copies the current track's state from the service. Without the
         * audio service, only persistence is checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // Whether saved items keep their saved state only while their file exists
                final boolean checkSavedFiles = CacheSettings.isCacheAvailable();
                // Whether queued items should be downloaded again
                final boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                int n;
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, current is AudioItem.empty(). isCurrent
                    // is acted on only together with sameList.
                    AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Process every track in the list
                    n = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            // If the cache contains this track...
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Unless the saved file is checked and exists, the item is no longer saved
                                if (cacheItem.persistent && !(checkSavedFiles && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setPersistent(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED entry is downloaded again
                                // without autoplay, but only for downloadable, non-live items.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Download the track if it's not a live stream
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else {
                                    // If the item is playing or streaming, but the player is playing
                                    // another playlist or another track...
                                    if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                        // Force the track to be stopped
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // If the item is the current track...
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Process every track in the list and update the saved state of saved items
                    n = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)
                                    && activity.cacheService.getItem(uri).persistent
                                    && !(checkSavedFiles && activity.cachedFileExists(uri))) {
                                activity.cacheService.setPersistent(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            // The result is boxed because this raw AsyncTask passes Object between doInBackground
            // and onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object results) {
            // The rows are redrawn only when the run was not cancelled and something changed.
            Boolean changed = (Boolean)results;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute for a cancelled run, so cancelled
         * runs end here without touching the list.
         */
        @Override
        protected final void onCancelled () {
        }
    }
}
