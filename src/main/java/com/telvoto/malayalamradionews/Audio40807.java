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
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for the list; refreshList passes it in all three roles when it builds the
 * PlaylistAdapter.
 */
public class Audio40807 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Static and shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only while registered. onStart creates and registers it when
     * the field is null, and onStop unregisters it and sets it back to null. The null check keeps
     * a receiver from being registered twice or unregistered when it never was.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Turns player broadcasts into UI updates. Every action is ignored while the service holds a
     * different playlist, so playback started from another list cannot overwrite this screen's
     * title, seek bar or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateStr = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                    intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold the exact name of a PlaybackState constant;
                    // Enum.valueOf throws on any other string and on null.
                    AudioService.PlaybackState state = Enum.valueOf(AudioService.PlaybackState.class, stateStr);
                    switch (state)
                    {
                        // A new track is loading. The title is refreshed from the service, the
                        // position is reset to 0:00, and the blinker is stopped and the time
                        // readout forced visible, because a blink tick may have left it hidden.
                        case Preparing:
                        {
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if ((blinker != null) && (currentTimeView != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        }

                        // updateSeekBar sets the bar's max from the new duration and restarts the
                        // one-second progressUpdater chain, which stops itself once the service is
                        // no longer playing.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if ((blinker != null) && (currentTimeView != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Only the Play button is shown, and the blinker starts toggling the time
                        // readout so a paused position is easy to spot.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null) blinker.start();
                            break;

                        case Stopped:
                        {
                            // onStop sets seekBar to null, so a Stopped broadcast after a restart
                            // looks the view up again before resetting it.
                            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if ((blinker != null) && (currentTimeView != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stopped player blanks the title, except when the title already
                            // shows the no-track string, which is kept as it is.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }

                    // Sync the highlighted item with the playlist
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position is in the same units as the bar's max, which updateSeekBar
                        // takes from getDuration, so setProgress can use it directly.
                        int seekPos = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text is shown as the no-track string. A non-empty text
                    // that arrives while the service is stopped is blanked, unless the title
                    // currently shows the no-track string; in that case the new text replaces it.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null))
                    {
                        if (!statusText.equals(getString(R.string.no_track)))
                        {
                            // If the current status text is anything but "No current track", clear it out
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action))
                {
                    // A null error message leaves the current title unchanged.
                    String errorMessage = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
                    if (errorMessage != null) setTrackTitle(errorMessage);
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

            if ("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's answers to the LOAD and EXPAND intents sent by loadPlaylist
     * and expandPlaylist. LOADED and EXPANDED swap in the new playlist, NOT_LOADED starts an
     * expansion, and ERROR may stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before playlist is replaced, so it compares the service against the
                // old playlist. A service with no playlist at all also counts, which lets the new
                // list be handed to an idle service.
                boolean playing = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read from preferences before the swap, so the new playlist carries
                // the user's current shuffle and repeat choice rather than whatever the loaded
                // data held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through a static slot rather than the broadcast. A
                // null result leaves the current playlist, list and service untouched.
                Playlist newPlaylist = Audio40807_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshList so the new playlist already has the service's
                    // current index and playback state when the adapter redraws the highlighted
                    // row.
                    synchronizeServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED path saves here; the EXPANDED path does not because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    // updateSeekBar does not start the blinker, so a playlist reloaded while
                    // paused on this list restarts it here.
                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        if ((audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && (blinker != null))
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist links to tracks
                expandPlaylist();
            }
            else if ("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as the LOADED branch, computed against the old playlist for the same
                // reason, but without a save.
                boolean playing = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio40807_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizeServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Stops the spinner started by expandPlaylist even when the manager returned no
                // playlist.
                stopRefreshSpinner();
            }
            else if ("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must hold a PlaylistStatus constant name. Only ERROR_EXPANDING
                // stops the spinner; any other error status leaves it running.
                String statusName = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = Enum.valueOf(PlaylistStatus.class, statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the cache service's DOWNLOADED and ALREADY_IN_CACHE broadcasts, which onStart
     * registers.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track of this playlist that "Download and play" has cached plays as a clicked one.
            if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null)
            {
                // The broadcast names the track only by URI, so it is matched against this
                // playlist. A URI not found here, or an AUTOPLAY flag that is false or missing,
                // starts nothing.
                int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                if (index >= 0)
                {
                    playTrack(index);
                }
            }
        }
    }

    // Playlist
    private static final String PLAYLIST_FILENAME = "Audio40807_playlist.json";
    /**
     * The playlist this screen shows. It is replaced by manager results and, in
     * onServiceConnected, by the service's own instance when both are the same playlist, so both
     * then share one current index.
     */
    private Playlist playlist;
    /**
     * True only when onCreate ran without saved state. It lets the first moment with both a
     * playlist and a bound service start track 0, and is then cleared.
     */
    private boolean needsInitialLoad;

    private boolean retainingInstance;

    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected leaves it set
     * and clears only serviceBound.
     */
    private AudioService audioService;

    // Binding state for audio service
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so onStart does not issue a second bind while the first
     * connection is still pending. onStop clears both flags together with the unbind.
     */
    private boolean bindRequested = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet chosen; onCreate fills in the default station id. Sharing uses that
     * station's name when a track yields no text.
     */
    int shareFallbackId = -1;

    /**
     * Builds share text for one item. A title comes first, followed by whichever of artist, album
     * and year are non-empty, in parentheses and separated by commas; for title "Song", artist
     * "A", no album and year "2001" the result is "Song (A, 2001)". The URI is appended after a
     * space only when the item asks to share it. Without a title the URI alone is used and the
     * other metadata is dropped. The result is always wrapped in the listening_to format string.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String s = "";

        if (item != null)
        {
            String title = item.title;
            boolean hasTitle = ((title != null) && (title.length() > 0));

            if (hasTitle)
            {
                s = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                boolean hasExtra = (hasArtist || hasAlbum || hasYear);

                if (hasExtra)
                {
                    s += " (";

                    if (hasArtist)
                    {
                        s += artist;
                        if (hasAlbum) s += ", " + album;
                        if (hasYear) s += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        s += album;
                        if (hasYear) s += ", " + year;
                    }
                    else if (hasYear)
                    {
                        s += year;
                    }

                    s += ")";
                }

                if (item.shouldShareUri())
                {
                    if (s.length() > 0) s += " ";
                    s += item.uri;
                }
            }
            else
            {
                // Fall back to the track URI
                String uri = (item.uri);
                boolean hasUri = ((uri != null) && (uri.length() > 0));
                if (hasUri) s = item.uri;
            }
        }

        return (getString(R.string.listening_to, s));
    }

    /**
     * First half of the ringtone flow. The request type and track index are stored in fields
     * because onRequestPermissionsResult receives only the request code. The request code passed
     * to the system equals the type, so that callback's switch maps back to the right sound type.
     * When permission is already granted, the sound is set at once and the pending fields are
     * cleared.
     */
    private void requestFileAccess(final int requestID, final int index)
    {
        pendingRequestType = requestID;
        pendingRequestIndex = index;

        // Request write permission

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says an explanation is due, a confirm dialog is shown first. OK asks
            // for the permission with the stored type as request code, while Cancel, another
            // button or a dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                switch (id)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio40807.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, requestID);
            }
        }
        else
        {
            // We already have the file access permission.
            // Call set ringtone, set notification sound, or set alarm sound, as appropriate
            switch (requestID)
            {
                case RINGTONE_REQUEST:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_REQUEST:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_REQUEST:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file. maxAgeMillis is passed through; onCreate
     * uses 86400000 (24 hours) or 0. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.action.LOAD", null, this, Audio40807_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The binder holds only a reference to the service, and the instance is read from it.
            // From here on audioService is used directly, without intents, for queries and
            // setters.
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();    // Synchronize the UI

            // If the user paused, start blinking the time readout
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null) blinker.start();
            }

            // There are three cases. An empty service receives this playlist. A service already on
            // the same playlist keeps its instance, which this screen and its adapter adopt so the
            // current index and order stay shared. A service playing some other non-empty playlist
            // is left untouched.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // Make sure the correct playlist is in the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // needsInitialLoad is true only on a fresh creation. It is consumed by whichever
                // runs first with both playlist and service present, this callback or refreshList.
                // Either starts track 0 only when the service is stopped, or paused on another
                // playlist.
                if (needsInitialLoad)
                {
                    boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist))
                    {
                        playTrack(0);
                    }
                    needsInitialLoad = false;
                }
            }

            // The indicators are redrawn after a possible playlist swap; the modes themselves come
            // from preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps the old reference, and calls made
            // through it until the next connection reach that object.
            serviceBound = false;
        }
    };

    /**
     * Starts the track at index in this playlist. The index is recorded in the playlist even when
     * nothing else happens. The item comes from the adapter, so index must be valid for the
     * adapter's playlist, and without a connected service nothing is started. The play intent
     * carries only the index, because the playlist itself is handed over by setPlaylist first.
     */
    private void playTrack(int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
            startService(intent);
            // Setting the cached title view to null makes updateSeekBar fetch the title from the
            // service again on its next run.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // bindRequested keeps onStart from binding a second time.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Brings cache entries in line with this playlist and the player on a background thread. Stale
     * PLAYING/STREAMING marks are dropped, the current track's mark is set, queued items may be
     * re-requested, and persistent entries whose files are not kept are released. The Boolean
     * result tells onPostExecute whether the list needs redrawing.
     */
    final class CacheStatusTask extends AsyncTask<Object, Void, Object>
    {
        Audio40807 activity;

        @Override
        protected Object doInBackground(Object... params)
        {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Read once per run: whether downloaded files may be kept, and whether queued
                // entries should be handed back to the downloader.
                boolean keepDownloads = CacheSettings.isCacheAvailable();
                boolean resetQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, playing is false. Every PLAYING or
                    // STREAMING entry is then set to STOPPED, and the block that marks the current
                    // item is skipped, whatever isCurrent says.
                    AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    // The loop also stops between items once the task is cancelled, which onStop
                    // does.
                    for (int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String key = item.uri;
                        boolean isCurrent = item.isSameAs(playingItem);
                        if (activity.audioCacheService.containsItem(key))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);

                            // Release persistent items whose files are not kept
                            if (cacheItem.persistent && !(keepDownloads && Audio40807.isDownloadedFile(activity, key)))
                            {
                                activity.audioCacheService.setPersistent(key, false);
                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued entries are re-requested only when auto-download is on. Live
                            // streams and items that are not downloadable are left queued.
                            if (resetQueued && (status == CacheItem.CacheState.QUEUED))
                            {
                                // If it's queued, reset it for download
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.downloadAudio(item.uri, false, false);
                                }
                            }
                            else
                            {
                                // A PLAYING or STREAMING mark survives only on the service's
                                // current item of this same playlist; on any other entry it
                                // becomes STOPPED.
                                if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                {
                                    if (!playing ||
                                            !isCurrent)
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }

                        // The current item gets STREAMING or PLAYING depending on how the service
                        // is playing it, or PAUSED. For example, with the service streaming item
                        // 1, item 1 becomes STREAMING and an item 3 still marked PLAYING becomes
                        // STOPPED. changed is set even if the mark was already correct, so the
                        // list redraws.
                        if (playing && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no player bound, only the persistence pass runs and no play marks
                    // change.
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String key = item.uri;
                        if (activity.audioCacheService.containsItem(key))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);

                            if (cacheItem.persistent && !(keepDownloads && Audio40807.isDownloadedFile(activity, key)))
                            {
                                activity.audioCacheService.setPersistent(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return (new Boolean(changed));
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            boolean update = ((Boolean)result).booleanValue();

            // A cancelled task does not touch the list, and an unchanged cache does not redraw it.
            if (!isCancelled() && update)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connection the cache service is asked to use this screen's cache file. Until then the
     * context-menu actions fall back to intents sent to AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio40807_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag and cacheBinding are cleared; audioCacheService keeps its last
            // reference.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * statusText is stored even when the view is missing, because onSaveInstanceState saves it and
     * the Stopped and text-changed handlers compare it with the no-track string. The view is
     * looked up only when the cached reference has been set to null.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Looks the view up lazily and caches it. A missing view is skipped silently, and a later call
     * tries the lookup again.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * These keys live in the activity's own preferences from getPreferences(int): saveListIndex
     * writes them and refreshList reads the list position back.
     */
    private static final String SAVED_INSTANCE_LIST_POS = "listIndex";
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";

    /**
     * These values serve both as permission request codes and as pendingRequestType, and the
     * switches in requestFileAccess and onRequestPermissionsResult decode them.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;

    /**
     * -1 in both fields means no ringtone request is waiting. Every path that ends or abandons a
     * request resets them.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int OVERFLOW_REQUEST = 50;

    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;

    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is reused, so a quick series of messages replaces the visible text instead of
     * queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Start-up values. applyThemeColors replaces both at the end of onCreate and again whenever
     * onToolbarSwatchReady runs.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Whether the track resources need expanding by the manager. It decides between the manager
     * load path and building the list directly in onCreate, and whether onStop saves and onRestart
     * reloads. It is kept across recreation in the saved bundle.
     */
    private boolean playlistExpandable;

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The same listener gets both buttons, and callers tell them apart by the button id. A
     * dismissal by back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Accent colour marks shuffle as on and tint colour marks it as off. The SHUFFLE case only
     * recolours and keeps the current drawable; the other cases also reset the icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS share the plain repeat
     * icon and differ only in colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The intent carries only the file name. The playlist to save is placed in the manager's
     * static slot before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.action.SAVE", null, this, Audio40807_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio40807_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager. A seed playlist
     * with this screen's id, modes and owner class is placed in the manager's slot, and the intent
     * carries the resource ids. SAVE_AFTER_EXPANDING makes the manager write the file, so the
     * EXPANDED handler does not save again. The spinner runs until the EXPANDED broadcast or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio40807_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is given when onCreate builds the list directly, so both ways of building
        // yield the same playlist id.
        expander.id = "Audio40807/playlist_350193_377069_40807";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio40807_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", R.array.Audio40807_track_files);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio40807_track_titles);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio40807_track_descriptions);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio40807_track_types);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Hands newPlaylist to the service while keeping its place. Both callers assign newPlaylist to
     * playlist first, so the isEqualTo check compares the service against the new list. When the
     * service holds a different playlist id, the method returns at once and leaves that playback
     * alone. Otherwise newPlaylist gets the service's playback state, and the service receives
     * newPlaylist.
     */
    private void synchronizeServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                    // The service's index is carried over as it stands if it still points at the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as an item and then by URI. For example, a track that moved
                    // from position 4 to position 2 ends up at index 2. A missing item, or no
                    // current item, leaves the new list's index as it was.
                    int position = servicePlaylist.getCurrentIndex();
                    if ((position == -1) || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            position = newPlaylist.indexOf(serviceItem);
                            if (position == -1)
                            {
                                position = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) newPlaylist.setCurrentIndex(position);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Make sure the correct playlist is in the service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * The adapter is created on first use, with this activity in all three listener roles, and
     * later calls only swap its playlist. The list then scrolls to the position saveListIndex
     * stored, or 0. The initial-play check mirrors the one in onServiceConnected, and whichever
     * runs first with both playlist and service present clears the flag.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio40807));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            // Scroll to the saved position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int position = preferences.getInt(SAVED_INSTANCE_LIST_POS, 0);

                if (layoutManager != null) layoutManager.scrollToPosition(position);
            }

            if (needsInitialLoad && (playlist != null) && (audioService != null))
            {
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsServicePlaylist))
                {
                    playTrack(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException. setRingtone receives its type from the three request constants, so
     * it stays within them.
     */
    private String getTypeLabel(int type)
    {
        String typeLabel = "";

        switch (type)
        {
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

    /**
     * Set the ringtone, notification sound, or alarm sound
     *
     * @param trackIndex track index in the current playlist
     * @param type ringtone manager type -- TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
     */
    private void setRingtone(int trackIndex, int type)
    {
        // The checks run in order and each failure only shows a toast: storage not mounted, no
        // playlist, bad index, live stream, and, for TYPE_RINGTONE only, a device without phone
        // service. If all pass, SetRingtoneService receives the item, the playlist folder and the
        // type. It answers with the RINGTONE_SET or ERROR broadcast that SetRingtoneReceiver
        // listens for.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
        else if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            AudioItem playlistItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
            if (playlistItem == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (playlistItem.type.isLiveStream())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            }
            else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", playlistItem);
                intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes. Unlike
     * Activity.getPreferences(int), which holds the list position, its name is not tied to this
     * class.
     */
    private SharedPreferences getPreferences()
    {
        return (getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * The stored value must be a ShuffleMode constant name; Enum.valueOf throws on any other
     * string. The default SEQUENTIAL is used when nothing is stored. The fallback chain of
     * playlist, then service, then SEQUENTIAL applies only when no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPreferences();

        if (preferences != null)
        {
            mode = Enum.valueOf(Playlist.ShuffleMode.class, preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                // Sequential
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (mode);
    }

    /**
     * Same scheme as getShuffleMode, under the REPEAT_MODE key with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPreferences();

        if (preferences != null)
        {
            mode = Enum.valueOf(Playlist.RepeatMode.class, preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return (mode);
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and stores it.
     * commit writes synchronously, so the next getRepeatMode already sees the new value. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPreferences();

        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * When shuffle is turned on, the local playlist is shuffled. The service's playlist is
     * shuffled separately only if its order now differs from the local one. When the service
     * shares the same instance, adopted in onServiceConnected, the local shuffle already changed
     * it and it is not shuffled a second time. Turning shuffle off only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlaylist.hasSameOrder(playlist)) servicePlaylist.shuffle();
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPreferences();

        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * False whenever the service or the playlist is missing. Most UI updates and all seeking
     * depend on this answer.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playing = ((audioService != null) && (playlist != null));

        if (playing)
        {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return (playing);
    }

    // Handler for posting dialog updates
    private final Handler handler = new Handler();

    // Blinks the current time readout while paused
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time readout between visible and invisible. Stopping the blinker does
     * not restore visibility, which is why the callers set VISIBLE after calling stop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the bar and time once, then posts itself again in 1000 ms only while the service
     * is playing, so the chain ends on pause or stop. A position of -1 means no position is known.
     * The bar is clamped to its minimum and the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                int pos;

                if (seekBar != null)
                {
                    pos = audioService.getCurrentPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the bar up again each time, because onStop drops the cached view. The bar is enabled
     * only while the service plays this playlist; its max comes from the duration and the title is
     * refetched if its view cache was cleared. It starts the progress chain when playing and
     * installs a fresh seek listener. Otherwise the bar is disabled and left as it is.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                int pos;

                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    pos = audioService.getDuration();
                    if (pos != -1)
                    {
                        setTotalTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                // Only jump if the service playlist is the same as the displayed one
                                audioService.seekTo(progress);
                            }
                            // The time text follows the drag even when no seek is sent to the
                            // service.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Play and Pause are never shown together. Pause appears only when the caller asks for it and
     * the service is on this playlist, so another list's playback shows Play here.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        showPause = (showPause && isPlayingThisPlaylist());

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static String getAnalyticsEvent()
    {
        return(("Audio".toLowerCase()) + "_event");
    }

    /**
     * The item id is the track index given to menu.add in onCreateTrackContextMenu, and the group
     * id selects the action. Groups 1 to 4 and 6 are the ones that method adds. An id of -1 or an
     * unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        int index = item.getItemId();

        if (index != -1)
        {
            handled = true;

            switch (item.getGroupId())
            {
                case 1:
                    // On Android M and later, writing system sound settings needs a separate
                    // grant. Without it the user is sent to the system settings screen first, and
                    // onActivityResult then continues with the storage permission step.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestFileAccess(RINGTONE_REQUEST, index);
                        }
                        else
                        {
                            requestWriteSettings(RINGTONE_REQUEST, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestFileAccess(NOTIFICATION_REQUEST, index);
                        }
                        else
                        {
                            requestWriteSettings(NOTIFICATION_REQUEST, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestFileAccess(ALARM_REQUEST, index);
                        }
                        else
                        {
                            requestWriteSettings(ALARM_REQUEST, index);
                        }
                    }
                    break;

                case 4:
                {
                    Intent sendIntent = null;

                    // The share text comes from formatNowPlaying for the chosen track. If that
                    // text is empty, the fallback station name is used. The chooser opens only
                    // when an intent was built.
                    if (shareAllowed)
                    {
                        String text = null;

                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(index);

                            if (trackItem != null)
                            {
                                text = formatNowPlaying(trackItem);
                                boolean isEmpty = (text.length() == 0);

                                if (isEmpty)
                                {
                                    text = getString(R.string.listening_to, StationNames.getStationName(this, shareFallbackId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (sendIntent != null) startActivity(sendIntent);
                    break;
                }

                // Stores the track and shows the progress dialog. onPrepareDialog for that dialog
                // starts the metadata task, and showTrackInfo later replaces the dialog with the
                // details dialog.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();

                            trackInfoItem = trackItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                // Download and play. With the cache service bound, the download is asked for
                // directly; otherwise an intent with AUTOPLAY true is sent, and
                // AudioCacheServiceReceiver plays the track once the cache broadcasts that it has
                // it. Live streams and items that are not downloadable are ignored.
                case 11:
                    if (playlist != null)
                    {
                        // Download and play track
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadAudio(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio40807");
                        }
                    }
                    break;

                // Same as group 11, but with autoplay off, so the file is only cached.
                case 12:
                    if (playlist != null)
                    {
                        // Download track
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadAudio(audioItem.uri, false, false);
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
                    break;

                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                case 13:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio40807");
                    break;

                case 15:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio40807");
                    break;

                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; otherwise the choice does nothing.
                case 16:
                    if (audioService != null)
                    {
                        boolean isPlayingChoice = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (isPlayingChoice)
                        {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null)
                    {
                        boolean isPlayingChoice = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (isPlayingChoice)
                        {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restarts the track from zero. The current track is also seeked to 0 in the
                // player. Its stored cache progress is reset whenever the cache service is bound,
                // and then the list redraws.
                case 18:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isPlayingChoice = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        boolean handled2 = false;
                        if (isPlayingChoice)
                        {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            handled2 = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            handled2 = true;
                        }

                        if (handled2)
                        {
                            // Update the list view to refresh the corresponding track
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Removes the cached file for the track, directly when the cache service is bound
                // and by intent otherwise.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return(handled);
    }

    /**
     * Track-info dialog state. These fields are written to the saved bundle and read back in
     * onCreate, so an open dialog or a pending fetch survives recreation.
     */
    boolean showingTrackInfo;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    AudioItem trackInfoItem;

    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;    // Tells us not to bother searching for track info in a bad html doc

    /**
     * Null is never new. A URI equal to the last one whose fetch failed is not new either, so
     * onPrepareDialog skips a second fetch for it.
     */
    private boolean isNewTrackInfoHtml(String html)
    {
        return((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * onCreate inflates the control bar, wires its buttons and sets up the list, then restores
     * saved dialog, title and spinner state. After that it starts or resumes building the
     * playlist, sets up volume and ads, and applies the theme colours. needsInitialLoad is set
     * only when there is no saved state, so only a fresh launch can autoplay track 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio40807_activity_title);

        // The controls come from a ViewStub. If inflation yields no view, the stub is hidden, and
        // every later lookup of the controls tolerates null.
        ViewStub cStub = (ViewStub)findViewById(R.id.music_controls);
        if (cStub != null)
        {
            cStub.setLayoutResource(R.layout.music_controls);
            cStub.setInflatedId(View.NO_ID);
            View controlsView = cStub.inflate();
            if (controlsView == null)
            {
                cStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareFallbackId == -1)
        {
            shareFallbackId = StationNames.getDefaultStationId(this);
        }

        boolean restoringTrackInfo = false;

        // Restore state if applicable
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (trackInfoItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsInitialLoad = (savedInstanceState == null);

        // Load or expand playlist
        if (!Audio40807_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio40807_track_types, R.array.Audio40807_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;   // Always display Refresh if it expands links

                if (!showingTrackInfo && !restoringTrackInfo)
                {
                    // Reload playlist if it's more than 24 hours old
                    loadPlaylist(86400000L);     // 24 hours
                }
                else
                {
                    // While the track-info dialog is shown or being restored, loading passes 0
                    // instead of the 24-hour limit.
                    loadPlaylist(0L);
                }
            }
            else
            {
                // Create the playlist directly from the track resource arrays

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio40807/playlist_350193_377069_40807";

                // A list without links is built synchronously from the four resource arrays with
                // the same id and modes as the manager path. refreshList then shows it at once,
                // without a manager round trip.
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio40807_track_files, R.array.Audio40807_track_titles, R.array.Audio40807_track_descriptions,
                        R.array.Audio40807_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio40807_track_types, R.array.Audio40807_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio40807_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 tells applyThemeColors to take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    /**
     * Static and given the activity explicitly, so CacheStatusTask can call it from its background
     * thread. It returns false when the cache service is not bound or the key is null or empty.
     */
    private static boolean isDownloadedFile(Audio40807 activity, String key)
    {
        return (activity.audioCacheService != null) && (key != null) && (key.length() > 0)
                && new File(activity.audioCacheService.getFilePath(key)).exists();
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Before Android M there is no separate write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean isWriteSettingsGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            isWriteSettingsGranted = Settings.System.canWrite(this);
        }

        return(isWriteSettingsGranted);
    }

    /**
     * The dialog's scroll offset is read only while the info dialog is showing and its view
     * exists. Otherwise the last known offset is not written, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (trackInfoItem != null) bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean progressPending;
    private boolean needRefreshAction;

    /**
     * The refresh item exists only after the options menu has been created, which can be later
     * than onCreate or a broadcast. In that case progressPending records the request, and
     * onCreateOptionsMenu replays it. The flag is also saved across recreation.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even when there is no menu item yet, so a later menu creation does
     * not start a spinner that is no longer wanted.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its icon, or removed entirely.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist expands links. Its reference is kept so
        // the spinner can be attached, and a spinner requested before the menu existed is started
        // now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, true));
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands this playlist to the service and starts its current index, or 0 when
            // there is no playlist. Nothing happens until the service is connected.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio40807");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this list, Previous and Next go to the service.
                // Otherwise only the local cursor moves and the highlighted row changes; no
                // playback starts.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves repeat one step through OFF, ONE_TRACK and ALL_TRACKS, then back
                // to OFF, with a toast for each.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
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
     * With -1, the accent becomes the toolbar theme's primary text colour, and keeps its current
     * value if the theme attribute does not resolve. Any other value is used as the accent
     * directly. The tint is the theme's secondary text colour derived from the accent, or the
     * accent itself without a theme. The buttons and times take the accent, and the shuffle and
     * repeat indicators take the tint.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                accentColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, theme));
            }
        }
        else
        {
            accentColor = color;
        }

        tintColor = accentColor;
        int theme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            tintColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, theme), accentColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    public void onTrackClick(int cuePos)
    {
        // Negative positions, which the adapter may report for rows without a valid position, are
        // ignored.
        if (cuePos >= 0)
        {
            playTrack(cuePos);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio40807");
        }
    }

    /**
     * These flags gate both the items added to the track menu and their handling in
     * onContextItemSelected. As set here, ringtone, notification and alarm are off, and sharing
     * and the toolbar share action are on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // An invalid index or missing playlist leaves the menu empty. Each item id is the track
        // index, which is how onContextItemSelected knows the row. Ringtone also requires phone
        // service.
        if ((playlist != null) && (playlist.isValidIndex(index)))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed &&
                    hasPhoneService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio40807_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A swatch colour of -1 keeps the control bar's background. The text colour is always
        // passed on, and -1 there again means theme-derived colours.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown, so the
     * toolbar toggles and the indicators stay in agreement.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem;
        SubMenu shuffleSubMenu;
        MenuItem repeatMenuItem;
        SubMenu repeatSubMenu;

        shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // This item only ever shows the no-current-track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
            {
                handled = true;

                String text = "";

                // Share text prefers the service's now-playing text, skipped when it is the
                // no-track string, plus the current item's URI if it should be shared. Without a
                // track in the service, the playlist's current item is formatted instead. Empty
                // text falls back to the station name.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    boolean hasTitle = ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))));
                    if (hasTitle)
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.shouldShareUri())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }

                boolean isEmpty = (text.length() == 0);

                if (isEmpty)
                {
                    text = getString(R.string.listening_to, StationNames.getStationName(this, shareFallbackId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            }

            // Stores the scroll position first, so the list returns to it when refreshList runs
            // after the EXPANDED broadcast.
            case R.id.refresh:
                handled = true;
                saveListIndex();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio40807");
                Analytics.trackDetailEvent("Audio", "Refresh", null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries count as handled only when a playlist exists; otherwise they are
            // passed to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /*
     * Makes changes to a dialog that has already been shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            // Each section's heading, divider and text are shown together when the value is
            // non-empty and hidden together otherwise. The title section instead falls back to a
            // no-title string.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (view2 != null) view2.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null) view.setVisibility(View.GONE);
                    if (view2 != null) view2.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (view2 != null) view2.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null) view.setVisibility(View.GONE);
                    if (view2 != null) view2.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (view2 != null) view2.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null) view.setVisibility(View.GONE);
                    if (view2 != null) view2.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (view2 != null) view2.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null) view.setVisibility(View.GONE);
                    if (view2 != null) view2.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (view2 != null) view2.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null)
                        {
                            // Posted so the scroll runs after the description text has been laid
                            // out; an immediate scrollTo could be limited by the old content
                            // height.
                            scroller.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (view != null) view.setVisibility(View.GONE);
                    if (view2 != null) view2.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG)
        {
            final AudioItem audioItem = trackInfoItem;

            // Starts the metadata fetch for the stored item. A live stream gets a network fetch
            // unless its URI already failed, in which case empty metadata is shown at once. An
            // asset is read through AssetManager, and any other item through FileMetadataTask.
            // Each path ends in showTrackInfo, which swaps the progress dialog for the details
            // dialog.
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    if (isNewTrackInfoHtml(audioItem.uri))
                    {
                        trackInfoItem = audioItem;

                        MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener()
                        {
                            @Override
                            public void onResult(StreamMetadata metadata)
                            {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Recording the failing URI makes the next request for it skip the
                                // fetch, and makes showTrackInfo report it as invalid.
                                lastBadHtml = url;
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else
                {
                    trackInfoItem = audioItem;

                    MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener()
                    {
                        @Override
                        public void onResult(StreamMetadata metadata)
                        {
                            showTrackInfo(audioItem, metadata);
                        }
                    };

                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String key = audioItem.uri;
                            // Assets sit under the playlist folder when one is set. For example,
                            // folder "audio" and URI "a.mp3" give the key "audio/a.mp3".
                            String path = (playlist != null) ? playlist.folder : null;

                            if ((path != null) && (!"".equals(path)))
                            {
                                key = path + "/" + key;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(key)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                // Dismissal is posted rather than done inline, so it runs after
                                // the showDialog call that triggered this preparation has
                                // returned.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        Toast.makeText(Audio40807.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            Toast.makeText(Audio40807.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // The details view is kept in trackInfoView, where onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll offset. OK or a dismissal clears showingTrackInfo,
        // so the dialog is not restored after recreation.
        if (id == TRACK_INFO_DIALOG)
        {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = (new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create());
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG)
        {
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);

            // Cancelling the progress dialog cancels the running fetch and forgets the item, so a
            // restored activity does not fetch again.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Checking if null prevents race condition
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
            });
        }
        else
        {
            dialog = super.onCreateDialog(id);
        }

        return (dialog);
    }

    private void showTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // showTrackInfo may be called from a task's result callback. The task and item fields are
        // cleared at once, and the dialog work is posted to the main-thread handler.
        final AudioItem audioItem = item;
        final StreamMetadata streamMetadata = metadata;

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // With metadata, the title gets the stream's song title after a blank line,
                    // and trackInfoShoutcast gets five lines: online or offline (from a non-zero
                    // status), current and unique listeners, peak, max and bitrate. Without
                    // metadata, only the item title is shown. Artist, album and year are always
                    // cleared, and the description comes from the item.
                    if ((streamMetadata != null) && (streamMetadata != StreamMetadata.empty()))
                    {
                        String lineBreak = System.getProperty("line.separator");

                        if (streamMetadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + streamMetadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoShoutcast = ((streamMetadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak +
                                getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    if (isNewTrackInfoHtml(audioItem.uri))
                    {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds both services and unregisters every receiver. The cached
     * title view and seek bar are dropped so the next start looks them up again. The spinner is
     * stopped and its pending flag cleared.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio40807_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) { unbindService(cacheConnection); cacheServiceBound = false; }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    private CacheServiceHolder cacheBinding;
    private CacheStatusTask cacheStatusTask;

    /**
     * The player is bound only when not already bound or requested. The cache service is bound on
     * every start, since onStop always unbinds it. All receivers are registered afresh, and
     * updateSeekBar refreshes the controls from a service that is still connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested)
        {
            // Bind to service if it isn't already running
            bindRequested = true;
            Intent serviceIntent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The START action and the player type
            // travel with the bind intent.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40807.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
            {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Stores the first fully visible row; -1, returned when no row is fully visible, becomes 0.
     * The playlist's playback state and current index are stored next to it.
     */
    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1)
            {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(SAVED_INSTANCE_LIST_POS, position);
                    if (playlist != null)
                    {
                        editor.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        // Runs on every pause, so refreshList can restore the position after recreation or a
        // playlist swap.
        super.onPause();

        saveListIndex();

        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning to an expandable playlist refreshes the ads. A playlist last seen as EXPANDED
        // is expanded again, and one left SAVED is reloaded with the 24-hour limit; any other
        // status starts nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio40807_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);     // 24 hours
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only a grant for a known request code sets the sound, for the track stored in
        // pendingRequestIndex. An empty result array, which comes from a cancelled request, or a
        // denial sets nothing.
        switch (requestCode)
        {
            case RINGTONE_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request ends here whatever the outcome, so a stale index cannot be reused by
        // a later callback.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Stores the request, then asks the user to allow writing system settings. OK opens this app's
     * system write-settings page, and the outcome returns to onActivityResult under
     * OVERFLOW_REQUEST. Cancel or a dismissal drops the request.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingRequestType = type;
        pendingRequestIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                                startActivityForResult(intent, OVERFLOW_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == OVERFLOW_REQUEST)
        {
            // The settings screen gives no useful result code, so the grant is checked again
            // directly. If it is granted, the stored request continues to the storage permission
            // step; if not, it is dropped.
            if (canWriteSettings())
            {
                if ((pendingRequestType != -1) && (pendingRequestIndex != -1))
                {
                    requestFileAccess(pendingRequestType, pendingRequestIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels any metadata task that is still running and forgets the item. The service
        // reference is dropped and the blinker stopped.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        if (blinker != null)
        {
            blinker.stop();
        }
    }
}
