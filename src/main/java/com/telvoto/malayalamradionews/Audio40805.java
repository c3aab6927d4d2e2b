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
import android.graphics.Color;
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

/**
 * Acts as the click listener for every music control button and as the track click and
 * context-menu listener for its PlaylistAdapter, so list rows and toolbar buttons both end in
 * playTrack or in intents sent to AudioService.
 */
public class Audio40805 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Station id used only to build the fallback share text; -1 means unset, and onCreate replaces
     * it with the default station id before any share can happen.
     */
    int sourceId = -1;
    /**
     * Sound request kept alive across the write-settings screen and the permission dialog: 1
     * ringtone, 2 notification, 3 alarm, -1 none. It doubles as the permission request code, and
     * each path that finishes or abandons the request puts it back to -1.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track position paired with pendingRingtoneType; read by onRequestPermissionsResult and
     * onActivityResult, and reset to -1 together with the type.
     */
    private int pendingTrackIndex = -1;
    /**
     * Last toolbar swatch color applied to the music controls background; onToolbarSwatchReady
     * stores it only when the swatch is not -1.
     */
    private int toolbarColor;

    /**
     * Refreshed in onStart from the podcast play-mode preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Bound playback service; null before the first connection and cleared again in onDestroy, so
     * every caller tests it before use.
     */
    private AudioService service;
    /**
     * True between onServiceConnected and onStop's unbind; playTrack uses it to decide between
     * binding and refreshing the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so onStart does not issue a second bind while the first
     * connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * On connect it takes the service, restores the seek bar and blink state, reconciles the
     * service's playlist with this activity's, and may auto-start track 0 on a fresh launch.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service; the service object is taken from it
            // rather than talking through the binder.
            service = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            // The seek bar could not be set up before the service existed, so it is refreshed as
            // soon as the connection arrives.
            updateSeekBar();
            // A paused player makes the elapsed-time label blink, matching what the Paused
            // broadcast does later.
            if (service.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (trackBlinker != null) trackBlinker.start();
            }

            // Check if the service is currently playing a playlist that we can transfer to this Activity
            if (playlist != null && service != null)
            {
                // A non-empty service playlist that matches ours is adopted as is, so its current
                // index and playback state carry over; an empty or null one is replaced by ours. A
                // non-empty service playlist that does not match is left alone.
                Playlist playlistToTransfer = service.getPlaylist();
                if (playlistToTransfer != null && playlistToTransfer.size() != 0)
                {
                    // isSamePlaylist compares playlist identity, not contents, so an instance
                    // built on the other side with the same id is adopted.
                    if (playlist.isSamePlaylist(playlistToTransfer))
                    {
                        // ***** Same playlist, transfer the service to this Activity *****
                        playlist = playlistToTransfer;
                        // Each handoff to the service resets playerType to 0 and turns autoplay
                        // off; the other handoffs in this class repeat the same pair.
                        service.playerType = 0;
                        service.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playlistToTransfer);
                    }
                }
                else
                {
                    // Resend any new playlist changes to the service
                    service.setPlaylist(playlist);
                    service.playerType = 0;
                    service.setAutoPlay(false);
                }
                // initialLoad is true only on a fresh create with no saved state. It may start track
                // 0 once, under the same conditions as refreshList, and is then cleared. refreshList
                // can consume the same flag first.
                if (initialLoad)
                {
                    // Auto-start example: service stopped, so track 0 plays; service paused on
                    // another playlist, so track 0 plays; service paused on this same playlist, so
                    // nothing starts and the paused track is kept. Clearing the flag afterwards
                    // keeps this from running again on a later reconnect.
                    if (service.isStopped() || (service.isPaused() && !playlist.isSamePlaylist(service.getPlaylist()))) playTrack(0);
                    initialLoad = false;
                }
            }

            // Indicators are redrawn from the stored preferences, because a transferred playlist
            // may have arrived after the icons were first drawn.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared here; the service reference stays until onDestroy.
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Bound cache service; null until cacheConnection connects, and checked before each direct
     * call, with start-service intents used instead when it is absent.
     */
    private AudioCacheService cacheService;
    private CacheServiceHolder pendingCacheState;
    /**
     * Tracks the cache binding so onStop unbinds only a live connection.
     */
    private boolean cacheBound;
    /**
     * On connect it stores the cache service and asks it to load this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // The cache file name is fixed per screen, so each playlist screen keeps its own cache
            // index.
            cacheService.loadCache("Audio40805_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Pending cache state is dropped with the connection, since it refers to the lost
            // service.
            pendingCacheState = null;
        }
    };

    /**
     * Background reconciliation of cache entries against the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Sound-setting menu items appear only when the matching flag is true; the ringtone item also
     * needs a device with a phone radio.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the per-track share item; shareVisible decides whether the toolbar share
     * action is kept or removed in onCreateOptionsMenu.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Last text passed to setTrackTitle; saved with the instance state and compared with the
     * no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;

    /**
     * Visibility phase of the elapsed-time blink; the runnable shows the label when it is true and
     * hides it otherwise, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Blinks the elapsed-time label while playback is paused; the Playing, Preparing and Stopped
     * broadcasts stop it and force the label visible.
     */
    private BlinkTimer trackBlinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                // Flipping the phase makes successive ticks alternate between visible and
                // invisible.
                blinkVisible = !blinkVisible ? true : false;
            }
        }
    });

    /**
     * True when the track resources describe a playlist that Audio40805_PlaylistManager must
     * expand; it controls the refresh action, reloads in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only for a create with no saved state; refreshList or the service connection, whichever
     * first sees both a playlist and a service, may start track 0 and then clear it.
     */
    private boolean initialLoad;
    /**
     * Set when a non-configuration instance is retained, and cleared in onPause.
     */
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept only when refreshPending is set; the spinner is shown by replacing
     * its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it once the item is there.
     */
    private boolean progressPending;
    /**
     * Whether the menu keeps the refresh action; saved across recreation and set when the playlist
     * is expandable.
     */
    private boolean refreshPending;

    /**
     * True while the track-info dialog (id 2) is up; both of its dismiss paths set it back to
     * false.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied after
     * the dialog is next prepared.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog, filled by fillTrackInfo and saved across recreation;
     * an empty or null field hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; it is saved in the
     * instance state so a recreated activity can resume the fetch.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose stream metadata fetch last failed; isNewErrorHtml checks it so that URL is not
     * fetched again, and it is saved across recreation.
     */
    volatile String lastBadInfoHtml;

    /**
     * This screen's playlist; it may be replaced by the service's instance on connect or by the
     * manager's playlist after a load or expansion.
     */
    private Playlist playlist;
    /**
     * Maps the three RingtoneManager type constants to user-facing labels for error toasts; any
     * other value throws IllegalArgumentException, so callers pass only those constants.
     */
    private String getTypeName(int type)
    {
        String name;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
        return name;
    }

    // The request code is 1 for ringtone, 2 for notification sound and 3 for alarm sound
    private void requestSetSound(int type, int index)
    {
        // The pending request is stored first, because the permission dialog and the permission
        // result both finish the work later from these fields.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        // Without storage permission the request is either explained in a confirm dialog first or
        // asked for directly, using the 1..3 type as the request code so
        // onRequestPermissionsResult knows which sound to set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Confirming passes pendingRingtoneType as the request
                                        // code, which equals the type stored a moment earlier.
                                        ActivityCompat.requestPermissions(Audio40805.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining drops the pending request, so a later
                                        // permission result cannot act on a stale track.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Permission is already granted, so the 1..3 menu type is mapped straight to its
            // RingtoneManager constant and the pending request is cleared.
            switch (type)
            {
                case 1:
                    setItemAsType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item, and
     * for ringtones a phone radio; only when all pass does it start SetRingtoneService with the
     * item, the playlist's asset folder and the RingtoneManager type, and each failed check shows
     * its own toast.
     */
    private void setItemAsType(int index, int type)
    {
        String storage = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storage))
        {
            if (playlist != null)
            {
                // An out-of-range index yields null here, which leads to the could-not-get-item
                // toast instead of an exception.
                AudioItem audioItem = playlist.isValidIndex(index) ?  playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    // A live stream has no fixed file to copy, so it is rejected with a message
                    // naming the sound type.
                    if (audioItem.type.isLiveStream()) Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    else if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private AudioServiceReceiver serviceReceiver;
    /**
     * Reacts to AudioService broadcasts only while the service holds this screen's playlist, so
     * another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying())
            {
                String stateText;
                // STATE_CHANGED carries the name of an AudioService.PlaybackState constant, which
                // is turned back into the enum with valueOf.
                if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action))
                {
                    stateText = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                    intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state)
                    {
                        // Playing refreshes the seek bar, which also starts the once-a-second
                        // progress updates, shows the pause button and stops the blink.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (trackBlinker != null && currentTimeView != null)
                            {
                                trackBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing shows the service's now-playing text and resets the elapsed
                        // time to 0:00 before any position arrives.
                        case Preparing:
                            if (service != null) setTrackTitle(service.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (trackBlinker != null && currentTimeView != null)
                            {
                                trackBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // Paused shows the play button and starts blinking the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (trackBlinker != null) trackBlinker.start();
                            break;
                        // Stopped looks the seek bar up again, since onStop drops the cached view,
                        // resets progress, and blanks the title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (trackBlinker != null && currentTimeView != null)
                            {
                                trackBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                            break;
                    }
                    // Rows show per-track playback state, so the whole list is redrawn after any
                    // state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position is in the same units as the seek bar maximum, which
                    // updateSeekBar takes from service.getDuration.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty or missing text becomes no_track; while the player is stopped and
                    // the title is not already no_track, the incoming text is replaced by an empty
                    // title.
                    String nowPlayingText = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = getString(R.string.no_track);
                    else if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action))
                {
                    // An error message takes over the title line; a broadcast without a message
                    // changes nothing.
                    stateText = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
                    if (stateText != null) setTrackTitle(stateText);
                }
            }
        }
    }
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Registered for the cache's DOWNLOADED and ALREADY_IN_CACHE broadcasts; it acts only when the
     * AUTOPLAY extra is true and the URI belongs to this playlist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track of this playlist that "Download and play" has cached plays as a clicked one.
            if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null)
            {
                // indexOfUri gives a negative index for a URI outside this playlist, and such
                // broadcasts are ignored.
                int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                if (index >= 0)
                {
                    playTrack(index);
                }
            }
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Applies the playlist manager's results: loaded and expanded playlists replace the current
     * one, a failed load triggers an expansion, and expansion errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String statusString;

            String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether to push the new playlist is decided before the playlist field is
                // replaced, because it compares the service against the old playlist: true when
                // the service has none or is on this same playlist.
                boolean refreshing = (service != null && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist)));
                // The modes come from preferences, so the user's latest choice overrides whatever
                // the loaded playlist stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its playlist through a static field; null means there is
                // nothing to adopt.
                Playlist existingPlaylist = Audio40805_PlaylistManager.getCurrentPlaylist();
                if (existingPlaylist != null)
                {
                    playlist = existingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track over to the new
                    // playlist before the list is redrawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted playlist, now holding the current modes, is written back through
                    // the manager.
                    savePlaylist();
                    if (refreshing)
                    {
                        service.setPlaylist(playlist);
                        service.playerType = 0;
                    }
                    updateSeekBar();

                    // Make sure indicator is blinking if we're currently waiting with a paused player
                    if (service != null && isCurrentPlaylistPlaying() && service.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (trackBlinker != null) trackBlinker.start();
                    }
                }
            }
            else if ("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so a fresh one is built by expansion.
                expandPlaylist();
            }
            else if ("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as PLAYLIST_LOADED except for the save call, since expandPlaylist
                // asks the manager to save after expanding; the spinner is stopped even when no
                // playlist came back.
                boolean refreshing = (service != null && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist existingPlaylist = Audio40805_PlaylistManager.getCurrentPlaylist();
                if (existingPlaylist != null)
                {
                    playlist = existingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (refreshing)
                    {
                        service.setPlaylist(playlist);
                        service.playerType = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is the name of a PlaylistStatus constant, and only
                // ERROR_EXPANDING affects this screen, by ending the spinner.
                statusString = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread; task callbacks post dialog changes through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 when no display was returned.
     */
    private int lastRotation = -1;

    // ***** ABSTRACT OVERRIDES ****************************************************************************************

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio40805_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Asks the shared static parentChecker whether the parent screen can be reached.
     */
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Request code 50 is the system write-settings screen opened by promptWriteSettings; if
     * writing is now allowed the stored request resumes through requestSetSound, otherwise it is
     * dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) requestSetSound(pendingRingtoneType, pendingTrackIndex);
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Other request codes, and code 50 as well, still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    // Handles clicks on the music control buttons
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                // Toolbar play/pause buttons
                case R.id.play:
                    // Play pushes the current playlist to the service and starts it at the
                    // playlist's current index, or 0 without a playlist, and does nothing while
                    // the service is unbound.
                    if (service != null)
                    {
                        service.setPlaylist(playlist);
                        service.playerType = 0;

                        Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                        intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventKey();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio40805");
                    }
                    break;
                case R.id.pause:
                    // Pause and stop are sent as service intents; without a bound service the
                    // click is ignored.
                    if (service != null) startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                    break;
                case R.id.stop:
                    if (service != null) startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                    break;
                case R.id.prev:
                    // When the service holds this playlist, previous is handled by the service;
                    // otherwise only the local selection moves and the list is redrawn, with no
                    // playback started.
                    if (isCurrentPlaylistPlaying()) startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Next mirrors previous, marking the local move as MANUAL when the service is
                    // not on this playlist.
                    if (isCurrentPlaylistPlaying()) startService(new Intent(service.getNextAction(), null, this, service.getClass()));
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each step.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode)
                    {
                        case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                        case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                        case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                    }
                    break;
            }
        }
    }
    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions are ignored, so no play request or analytics event is sent for them.
        if (position >= 0)
        {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio40805");
        }
    }
    /**
     * Each menu item's group id names the action and its item id carries the track position, which
     * onContextItemSelected decodes; the info item is added only when the row has an item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed && hasCellular()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    /**
     * Decodes the group id into an action for the track whose position is the item id; an item id
     * of -1 and unknown groups go to the base class, and every known group reports the item as
     * processed even when nothing was done.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean processed = false;

        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // Groups 14 and 15 both play the track at the position and log a play event.
                case 14:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio40805");
                    processed = true;
                    break;
                // Pause is sent only when the service holds this playlist and the position is its
                // current track.
                case 16:
                    if (service != null && playlist != null)
                    {
                        boolean current = playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (current)
                        {
                            service.playerType = 0;
                            service.setAutoPlay(false);
                            startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                        }
                    }
                    processed = true;
                    break;
                case 15:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio40805");
                    processed = true;
                    break;
                // Stop follows the same current-track rule as pause.
                case 17:
                    if (service != null && playlist != null)
                    {
                        boolean current = playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (current)
                        {
                            service.playerType = 0;
                            service.setAutoPlay(false);
                            startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                        }
                    }
                    processed = true;
                    break;
                // Restart from the beginning: the current track is also seeked to 0, while any
                // other track only has its cached progress reset, and the list is redrawn only
                // when something changed.
                case 18:
                    if (service != null && playlist != null)
                    {
                        boolean updated = false;
                        boolean current = playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (current)
                        {
                            service.playerType = 0;
                            service.setAutoPlay(false);
                            service.seekTo(0);
                            if (cacheService != null) cacheService.setProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                updated = true;
                            }
                        }
                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    processed = true;
                    break;
                // Download and play, for downloadable non-live items only. The bound cache service
                // is called directly; otherwise an intent with AUTOPLAY true is sent, and
                // AudioCacheServiceReceiver plays the track once the cache reports it.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    // The third argument is true here and false for the
                                    // download-only group, matching the AUTOPLAY extra each passes
                                    // on the unbound path.
                                    cacheService.downloadAudio(audioItem.uri, false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio40805");
                            }
                        }
                    }
                    processed = true;
                    break;
                // Download only: the same paths as download and play, with the autoplay value
                // false.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadAudio(audioItem.uri, false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    processed = true;
                    break;
                // Cancelling a download needs the bound cache service; without it nothing is sent.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    processed = true;
                    break;
                // Deleting a cached file goes through the bound service when available, otherwise
                // through a DELETE intent.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    processed = true;
                    break;
                // Track info stores the item and opens the progress dialog; onPrepareDialog for id
                // 3 then starts the fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    processed = true;
                    break;
                // Sound groups 1 to 3 first require permission to write system settings, then
                // storage permission inside requestSetSound, and each step stores the pending
                // request.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (!canWriteSettings())
                        {
                            promptWriteSettings(1, position);
                        }
                        else requestSetSound(1, position);
                    }
                    processed = true;
                    break;
                case 2:
                    if (notificationAllowed)
                    {
                        if (!canWriteSettings())
                        {
                            promptWriteSettings(2, position);
                        }
                        else requestSetSound(2, position);
                    }
                    processed = true;
                    break;
                case 3:
                    if (alarmAllowed)
                    {
                        if (!canWriteSettings())
                        {
                            promptWriteSettings(3, position);
                        }
                        else requestSetSound(3, position);
                    }
                    processed = true;
                    break;
                // Shares a description of the chosen track as plain text; when the description is
                // empty, the station name is used instead.
                case 4:
                    if (shareAllowed)
                    {
                        Intent intent = null;
                        String shareText;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) shareText = getString(R.string.listening_to, StationNames.getStationName(this, sourceId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null) startActivity(intent);
                    }
                    processed = true;
                    break;
                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        }
        else processed = super.onContextItemSelected(item);

        return processed;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        ViewStub stub;

        // The base class creates the layout and toolbar, so views are looked up only after this
        // call.
        super.onCreate(savedInstanceState);

        // Set up toolbar
        setToolbarTitle(R.string.Audio40805_activity_title);

        // The music controls are inflated from a stub; with the inflated id set to -1 the inflated
        // root keeps the id from its own layout, and a failed inflate hides the stub.
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }
        // The toolbar buttons send their clicks to onClick through this activity.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        // Set up the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that item changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default station is used when no station was set.
        if (sourceId == -1) sourceId = StationNames.getDefaultStationId(this);

        // Set up any initial states based on saved instance state
        boolean needToGetTrackInfo = false;
        // Restores the track-info state, the title, the spinner and refresh flags and the
        // expandable flag saved by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one used in onSaveInstanceState, since the two are plain
            // strings.
            lastBadInfoHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) needToGetTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a create without saved state may auto-start playback.
        initialLoad = savedInstanceState == null;

        // Load or create the playlist
        if (!Audio40805_PlaylistManager.isLoading(this))
        {
            // We are not currently loading a playlist so try to do so
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio40805_track_types, R.array.Audio40805_track_files);
            // An expandable playlist is loaded from its saved file; the maximum age is a day, or 0
            // when track info is being shown or fetched.
            if (playlistExpandable)
            {
                refreshPending = true;
                loadPlaylist(showingTrackInfo || needToGetTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A fixed playlist is built straight from the resource arrays, with the same id
                // string that expandPlaylist uses, and the list is drawn at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio40805/playlist_350193_377069_40805";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio40805_track_files, R.array.Audio40805_track_titles, R.array.Audio40805_track_descriptions, R.array.Audio40805_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // Reset the playlist expandable flag
            if (savedInstanceState == null) refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio40805_track_types, R.array.Audio40805_track_files);

            // We're already in the process of loading the playlist
            // If we're expanding the playlist, show the refresh progress spinner in the action bar
            if (Audio40805_PlaylistManager.isExpanding(this)) showRefreshSpinner();
        }

        // Set up for volume controls appropriate in an audio-only activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad
        AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is read only when a display is returned.
        if (display != null) lastRotation = display.getRotation();

        // Color.WHITE means no explicit color, so applyToolbarTheme takes the icon colors from the
        // toolbar theme.
        applyToolbarTheme(Color.WHITE);
    }
    /**
     * Builds the track-info dialog (id 2) and the progress dialog (id 3); their contents and the
     * fetch are set up in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progress;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Both the OK button and cancelling clear showingTrackInfo, so
                                    // a recreated activity does not reopen the dialog.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                break;
            case 3:
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog, so the next showDialog(3) builds a fresh one; nothing happens if
                        // no task is running.
                        public void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    /**
     * Inflates the audio menu, keeps or removes the share action, keeps the refresh action only
     * when refreshPending is set, and replays a spinner requested before the menu existed.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem menuItem;
        if (shareVisible)
        {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                // A kept share action always shows in the toolbar, with the share icon.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        if (refreshPending)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) showRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument base call is supplied by AndromoActivity.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    protected void onDestroy()
    {
        super.onDestroy();
        // A fetch still running at destroy is cancelled so its result is not delivered to this
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        service = null;
        // The blinker is stopped so it no longer touches the destroyed views.
        if (trackBlinker != null)
        {
            trackBlinker.stop();
        }
    }
    /**
     * Handles the options menu; shuffle items are not marked handled and so also reach the base
     * class, and repeat items count as handled only when a playlist exists.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This screen only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the new playlist arrives.
                savePosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio40805");
                Analytics.trackDetailEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                String strMessage = "";
                String strTrack;
                // Sharing prefers the service's now-playing text, adding the item URI when the
                // item allows it; without a service track it describes the local current item, and
                // without either it names the station.
                if (service != null && service.hasTrack())
                {
                    strTrack = service.getNowPlayingText();
                    if (strTrack != null && strTrack.length() > 0 && !strTrack.equals(getString(R.string.no_track)))
                    {
                        strMessage = getString(R.string.listening_to, strTrack);
                    }
                    AudioItem audioItem = service.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri())
                    {
                        // A space separates the URI from any message before it.
                        if (strMessage.length() > 0) strMessage = strMessage + " ";
                        strMessage = strMessage + audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        strMessage = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (strMessage.length() == 0) strMessage = getString(R.string.listening_to, StationNames.getStationName(this, sourceId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, strMessage);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (service != null) startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    protected void onPause()
    {
        super.onPause();
        // Leaving the screen stores the list scroll position, playback state and current track.
        savePosition();
        configRetained = false;
    }
    /**
     * For id 2 it fills the track-info dialog from the saved texts; for id 3 it starts the
     * background fetch that fits the item type.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View view;
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows track_has_no_title instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) textView.setText(trackInfoTitle);
                    else textView.setText(getString(R.string.track_has_no_title));
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, separator line and text are shown only when its text is
                // non-empty and hidden otherwise; the album, year, stream and description sections
                // repeat this pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null) view.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null) view.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null) view.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null) view.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The saved scroll offset is posted so it applies after the dialog has
                            // laid out its text.
                            scrollView.post(new Runnable() {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (view != null) view.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null)
            {
                // Live streams are asked for stream metadata unless that URL failed last time, in
                // which case the dialog opens with empty metadata at once.
                if (audioItem.type.isLiveStream())
                {
                    if (isNewErrorHtml(audioItem.uri))
                    {
                        gettingTrackInfoItem = audioItem;
                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
                        {
                            public void onResult(StreamMetadata result)
                            {
                                showTrackInfo(audioItem, result);
                            }

                            public void onError(String url, int code)
                            {
                                // Recording the failing URL keeps isNewErrorHtml from fetching it
                                // again.
                                lastBadInfoHtml = url;
                            }
                        };
                        MetadataFetchTask asyncTask = new MetadataFetchTask(listener);
                        trackInfoTask = asyncTask;
                        asyncTask.execute(audioItem.uri);
                    }
                    else showTrackInfo(audioItem, StreamMetadata.empty());
                }
                else
                {
                    // Stored files use an asset or file metadata task; on completion the dialog
                    // opens with empty stream metadata, so it shows the item's own title and
                    // description.
                    gettingTrackInfoItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        public void onTrackInfo(TrackMetadata metadata)
                        {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    };
                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask asyncTask = new AssetMetadataTask(listener);
                        trackInfoTask = asyncTask;
                        try
                        {
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets in a folder are opened by folder and name, for example folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) path = folder + "/" + path;
                            asyncTask.execute(getAssets().openFd(path));
                        }
                        catch (IOException ioe)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // dialog swap is posted to run after this prepare call.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask asyncTask = new FileMetadataTask(listener);
                        trackInfoTask = asyncTask;
                        asyncTask.execute(audioItem.uri);
                    }
                }
            }
            else
            {
                // Without an item there is nothing to fetch, so removing the progress dialog and
                // the error toast are posted to run after the prepare call returns.
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                            showToast(getString(R.string.unable_to_get_track_info));
                        }
                    });
                }
                Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }
    /**
     * Checks the shuffle and repeat submenu items that match the modes stored in preferences;
     * unknown repeat values check the off item.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:         itemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK:   itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:  itemId = R.id.repeat_mode_all; break;
                    default:               itemId = R.id.repeat_mode_off; break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Request codes 1 to 3 are the sound types used by requestSetSound; on a grant the stored
     * track is set as that type. The pending request is cleared afterwards for every request code.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setItemAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
            case 1:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setItemAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When an expandable playlist's screen is restarted, the manager's status decides the next
        // step: EXPANDED expands again and SAVED reloads the saved file with a day's maximum age.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio40805_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    protected void onResume()
    {
        super.onResume();
    }
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being kept across a configuration change; onPause clears it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending fetch item is saved so onCreate can resume the fetch.
        if (gettingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the last stored
        // value is kept.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    protected void onStart()
    {
        super.onStart();

        // The play mode preference is read again on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The playback service is bound with a START action intent, unless already bound or a bind
        // is pending.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start and unbound in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so start and stop stay paired.
        if (serviceReceiver == null)
        {
            // Register to receive messages
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) registerReceiver(serviceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }

        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (cacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The cache receiver lets a "Download and play" request finish by playing the track.
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) registerReceiver(cacheServiceReceiver, filter);
        }

        // Start updating the SeekBar indicating playback progress if we are playing
        updateSeekBar();
    }
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Audio40805_PlaylistManager.isSaving(this)) savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The bound flags are cleared with the unbind, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }
        if (serviceReceiver != null)
        {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheServiceReceiver != null)
        {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // The cached title and seek bar views are dropped, so they are looked up again after a
        // restart; progressUpdater also stops once the seek bar is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }
    /**
     * A swatch color of -1 leaves the controls background unchanged; the text color is applied in
     * every case.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor)
    {
        LinearLayout layout;
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(primaryTextColor);
    }
    private void applyToolbarTheme(int primaryTextColor)
    {
        // Without an explicit text color, take the icon color from the toolbar theme;
        // the dim icon color for the shuffle and repeat indicators always comes from the theme.
        if (primaryTextColor == Color.WHITE)
        {
            int resourceId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if (resourceId != 0) iconColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, resourceId));
        }
        else iconColor = primaryTextColor;
        // The dim color starts as the icon color and becomes the theme's secondary text color when
        // a toolbar theme is set.
        dimIconColor = iconColor;
        int resourceId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (resourceId != 0) dimIconColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, resourceId), iconColor);

        ImageView imageView;
        // Transport buttons, title and times take the icon color, while the shuffle and repeat
        // indicators take the dim color until their update methods recolor them by mode.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(iconColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(iconColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(iconColor);
    }

    protected void onUserLeaveHint() { }

    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Reconciles the cache service's entries with the playlist off the main thread: it clears the
     * persistent mark on entries whose file is gone or whose cache is unavailable, resumes queued
     * downloads when auto-download is on, and marks stale PLAYING or STREAMING entries as STOPPED.
     * It also sets the current item's state from the player and reports whether anything changed
     * so onPostExecute can redraw. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio40805 activity;
        protected final Object doInBackground(Object[] params)
        {
            AudioItem audioItem;
            String fileName;
            CacheItem cacheItem;
            boolean updated;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both cache settings are read once per run instead of once per track.
                boolean cacheAvailable = CacheSettings.isCacheAvailable();
                boolean resume = CacheSettings.isAutoDownloadEnabled();
                if (activity.service != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    // When the service is on another playlist, no track in this one is treated as
                    // current, and each item is compared against AudioItem.empty() instead.
                    AudioItem currentItem = isCurrentPlaylist ? activity.service.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    updated = false;
                    // The loop stops early once the task is cancelled, and onStop cancels it.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            fileName = audioItem.uri;
                            boolean isSameItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(fileName))
                            {
                                cacheItem = activity.cacheService.getItem(fileName);
                                if (cacheItem.persistent)
                                {
                                    // A persistent entry keeps its mark only while the cache is
                                    // available, the URI is non-empty and the cached file exists
                                    // on disk.
                                    if (!(cacheAvailable && activity.cacheService != null && fileName != null && fileName.length() > 0 && new File(activity.cacheService.getFilePath(fileName)).exists()))
                                    {
                                        activity.cacheService.setPersistent(fileName, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries resume downloading only when auto-download is
                                // enabled and the item is downloadable and not live.
                                if (resume && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) activity.cacheService.downloadAudio(audioItem.uri, false, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(isCurrentPlaylist && isSameItem))
                                {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The playing track's entry becomes STREAMING or PLAYING by how the
                            // player is fed, or PAUSED while paused; a stopped player leaves it as
                            // it was.
                            if (isCurrentPlaylist && isSameItem)
                            {
                                if (activity.service.isPlaying())
                                {
                                    if (activity.service.isStreaming())
                                    {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.service.isPaused())
                                {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the persistent marks are checked.
                    int trackCount = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            fileName = audioItem.uri;
                            if (activity.cacheService.containsItem(fileName))
                            {
                                cacheItem = activity.cacheService.getItem(fileName);
                                if (cacheItem.persistent)
                                {
                                    if (!(cacheAvailable && activity.cacheService != null && fileName != null && fileName.length() > 0 && new File(activity.cacheService.getFilePath(fileName)).exists()))
                                    {
                                        activity.cacheService.setPersistent(fileName, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }
                updated = false;
            }
            // The flag is boxed so it can pass through the Object result type.
            return new Boolean(updated);
        }
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;
            // A cancelled task does not redraw, even when it already changed entries.
            if (!isCancelled() && updated)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
        protected final void onCancelled() { }
    }

    // ***** HELPERS ***************************************************************************************************

    private static boolean autoStartEnabled = true;

    /**
     * Shared by every instance to answer isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Views looked up lazily by id and cached; onStop drops the title and seek bar so they are
     * found again.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * One toast is reused, so a new message replaces the one already showing.
     */
    private Toast toast = null;

    private int iconColor = -536870913;
    private int dimIconColor = -536870913;

    /**
     * File name shared by the save, load and expand requests, so all three use the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio40805_playlist.json";

    /**
     * True whenever the service holds this screen's playlist, whatever its playback state; the
     * receivers and control handlers use it to decide whether the service or the local playlist
     * handles an action.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * On API 23 and later writing system settings needs the user's grant; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings()
    {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }
        else result = true;
        return result;
    }

    private boolean hasCellular()
    {
        boolean result;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A device counts as having a phone radio unless a TelephonyManager exists and reports no
        // phone type, so a missing manager counts as having one.
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) result = true;
        else result = false;
        return result;
    }

    /**
     * The same listener handles both buttons and tells them apart by the which value; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Stores the pending request, then on confirm opens the system write-settings screen for this
     * package with request code 50, which onActivityResult picks up.
     */
    private void promptWriteSettings(final int type, final int trackIndex)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String message)
    {
        // Empty or null messages are skipped.
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Lower-cases the type name, giving "audio_event".
     */
    private static String getEventKey() { return "Audio".toLowerCase() + "_event"; }

    private void setTrackTitle(String title)
    {
        // The text is kept in statusText as well, so it survives recreation and the receivers can
        // compare against it.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing and the service holds this playlist; otherwise play shows.
        boolean playCurrent = playing && isCurrentPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playCurrent) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playCurrent) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }
    private void updateSeekBar()
    {
        // The seek bar is looked up again on every call, because onStop clears the cached view.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Seeking is enabled only when the service holds this playlist; otherwise the bar is
            // disabled and left at its current value.
            if (service != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (service.hasTrack())
                {
                    // The maximum is the service's duration, so progress values and broadcast
                    // positions share its units.
                    seekBar.setMax(service.getDuration());
                    // The title is taken from the service only when the title view is not cached,
                    // which is the case after playTrack or onStop clears it.
                    if (trackTitleView == null) setTrackTitle(service.getNowPlayingText());
                    int currentPosition = service.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = service.getDuration();
                    if (totalDuration != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    }
                    else setTotalTime("0:00");
                    // The first progress tick is posted one second later while playing, and
                    // progressUpdater keeps rescheduling itself from there.
                    if (service.isPlaying()) seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on this playlist; programmatic progress
                        // updates fire this listener too and are ignored.
                        if (fromUser && service != null)
                        {
                            if (isCurrentPlaylistPlaying()) service.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(service.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * Updates the bar and elapsed time from the service once a second and reposts itself only
     * while the service is playing, so pausing or stopping ends the loop; a null service or seek
     * bar ends it as well.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            int currentPosition;
            if (service != null)
            {
                if (seekBar != null)
                {
                    currentPosition = service.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (service.isPlaying()) seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Selects the track locally, then, if the adapter has an item at that position and the service
     * exists, pushes the playlist and starts the service at that index. Without a bound connection
     * it binds with the same intent, and otherwise it refreshes the seek bar at once.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter, so a position outside it yields null and no play
        // request.
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && service != null)
        {
            // Resend any new playlist changes to the service
            service.setPlaylist(playlist);
            service.playerType = 0;
            service.setAutoPlay(false);
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Drop the cached title view so the title is refreshed
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * False for null and for the URL that last failed, so the caller skips the fetch or records an
     * invalid-metadata event.
     */
    private boolean isNewErrorHtml(String url)
    {
        return (url != null && !url.equals(lastBadInfoHtml));
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, shuffling the
     * service's copy only when its order differs from ours, then redraws the indicator, stores the
     * mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist currentPlaylist = service != null ? service.getPlaylist() : null;
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true) currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {

            // SHUFFLE keeps the current icon and only switches it to the full icon color; other
            // modes show the shuffle icon in the dim color.
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service and the local playlist, redraws the indicator, stores the mode
     * under REPEAT_MODE and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (service != null) service.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // OFF shows a dim repeat icon, ONE_TRACK the repeat-one icon and ALL_TRACKS the repeat
            // icon, both in the full icon color.
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showRefreshSpinner()
    {
        // Before the menu exists the request is only recorded in progressPending, and
        // onCreateOptionsMenu replays it.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else progressPending = true;
    }
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }
    /**
     * The playlist is handed over through the manager's static field before the SAVE intent
     * starts, so the service reads the current one.
     */
    private void savePlaylist()
    {
        // ***** Save the current playlist to disk ***************************************************
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.action.SAVE", null, this, Audio40805_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio40805_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver acts on either.
     */
    private void loadPlaylist(long maxAge)
    {
        // ***** Load the saved playlist from disk if possible *********************************************************
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.action.LOAD", null, this, Audio40805_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Seeds the manager with an empty playlist carrying the id, modes and owner class, then sends
     * the track resource ids so the manager can fill it and save it afterwards; the spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        // ***** Fetch the playlist ******************************************************************
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40805.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio40805_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio40805/playlist_350193_377069_40805";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio40805_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", R.array.Audio40805_track_files);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio40805_track_titles);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio40805_track_descriptions);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio40805_track_types);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }
    private void refreshList()
    {
        if (recyclerView != null)
        {
            // The adapter is created once, with this activity as its click and context-menu
            // listener; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio40805));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            // Restore the list view position on refresh
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                // The scroll index saved by savePosition is restored, 0 when nothing was saved.
                int scrollTo = preferences.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(scrollTo);
            }

            // This is one of the two places that may use initialLoad: with a playlist and a bound
            // service, a stopped player, or one paused on another playlist, starts track 0.
            if (initialLoad && playlist != null && service != null)
            {
                boolean playerPlaylistIsSame = playlist.isSamePlaylist(service.getPlaylist());
                boolean autoPlay = service.isStopped() || (service.isPaused() && !playerPlaylistIsSame);
                if (autoPlay) playTrack(0);
                initialLoad = false;
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (service != null && newPlaylist != null)
        {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The service's playlist is compared with the field playlist, not with
                // newPlaylist; when they differ and the service's playlist matches newPlaylist's
                // identity, the current track is carried over.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // The service is on an unrelated playlist, so it is left untouched and nothing
                    // is pushed.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3 and item 3 is still the playing item, so
                    // newPlaylist selects 3. If item 3 no longer matches, the playing item is
                    // searched in newPlaylist, first by item and then by URI; found at 5, it
                    // selects 5, and not found leaves the selection unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem()))
                    {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else index = -1;
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playback state, so rows show the real
                // state.
                newPlaylist.playbackState = service.getPlaybackState();
            }
            // Reaching here with a service playlist that is null or equal to ours pushes
            // newPlaylist as is.
            service.setPlaylist(newPlaylist);
            service.playerType = 0;
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever fields are non-empty, adding the URI
     * when the item allows it, and wraps the result in the listening_to string. For example title
     * "News", artist "Choir" and album "Morning" give "News (Choir, Morning)".
     */
    private String describeTrack(AudioItem audioItem)
    {
        String trackDescription = "";

        if (audioItem != null)
        {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0)
            {
                trackDescription = trackName;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackDescription = trackName + " (";
                    if (hasArtist)
                    {
                        trackDescription = trackDescription + artist;
                        if (hasAlbum) trackDescription = trackDescription + ", " + album;
                        if (hasYear) trackDescription = trackDescription + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        trackDescription = trackDescription + album;
                        if (hasYear) trackDescription = trackDescription + ", " + year;
                    }
                    else if (hasYear) trackDescription = trackDescription + year;
                    trackDescription = trackDescription + ")";
                }
                // The URI is added only in the titled branch; an untitled item uses its URI alone.
                if (audioItem.shouldShareUri()) trackDescription = trackDescription + (trackDescription.length() > 0 ? " " : "") + audioItem.uri;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) trackDescription = audioItem.uri;
        }

        // The text is always wrapped, so even an empty description returns the non-empty
        // listening_to text.
        trackDescription = getString(R.string.listening_to, trackDescription);

        return trackDescription;
    }

    /**
     * All audio screens share this preferences file, so the shuffle and repeat modes apply to all
     * of them.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", MODE_PRIVATE); }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        // Stored values default to SEQUENTIAL; valueOf never returns null, so the playlist and
        // service fallbacks run only when no preferences object is returned.
        if (preferences != null) mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (service != null) mode = service.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        // Same lookup as getShuffleMode, with OFF as the stored default.
        if (preferences != null) mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null) mode = playlist.repeatMode;
            else if (service != null) mode = service.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    private void savePosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored, or 0 when none is, for refreshList to scroll
            // back to.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) scrollIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", scrollIndex);
                    // The playback state and current track index are stored alongside the scroll
                    // index.
                    if (playlist != null) editor.putString("playerState", playlist.playbackState.name());
                    if (playlist != null) editor.putInt("currentTrack", playlist.getCurrentIndex());
                    editor.commit();
                }
            }
        }
    }

    private void fillTrackInfo(final AudioItem audioItem, final StreamMetadata result)
    {
        // Real stream metadata adds the song title under the item title, separated by a blank
        // line, and a block of status, listener and bitrate lines; a nonzero status reads as
        // online.
        if (result != null && result != StreamMetadata.empty())
        {
            String crLf = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) trackInfoTitle = audioItem.title + crLf + crLf + result.getSongTitle();
            else trackInfoTitle = audioItem.title;
            trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + crLf +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crLf +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + crLf +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + crLf +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so those sections are hidden in the dialog,
        // and the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }
    /**
     * Clears the fetch markers at once, then posts to the main thread the swap from the progress
     * dialog to the info dialog, with the scroll reset to the top; the analytics label records
     * whether the URL last failed.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isNewErrorHtml(audioItem.uri)) Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
                    else Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }
}
