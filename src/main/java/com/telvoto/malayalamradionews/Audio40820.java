/*
 * Runs an audio playlist screen. It lists tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors playback in a control bar with a
 * seek bar, play/pause, previous/next, shuffle and repeat. The playlist is either built at once
 * from resource arrays or, when expandable, obtained from Audio40820_PlaylistManager through
 * intents, with PlaylistManagerReceiver handling the broadcasts that come back. onStart binds both
 * services and registers four receivers, and onStop undoes each step, so service and view
 * references are only kept up to date between those two calls. Shuffle and repeat modes are stored
 * in shared preferences and pushed to both the activity's playlist and the service's playlist.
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
 * Implements PlaylistAdapter's row click and context menu callbacks as well as button clicks, so
 * the adapter attached in refreshList reports taps and long presses back to this activity.
 */
public class Audio40820 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    // Constants
    private static final String DOWNLOAD_FILENAME = "Audio40820_cache.dat";
    /**
     * File that the playlist manager loads from and writes to; loadPlaylist, expandPlaylist and
     * savePlaylist all pass this same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio40820_playlist.json";
    /**
     * Maximum age handed to the playlist manager on a normal load: 60 × 60 × 24 × 1000 =
     * 86,400,000 ms.
     */
    private static final int EXPIRY_TIME = (60 * 60 * 24) * 1000;   // 24 hours, in milliseconds

    // Static variables
    private static boolean shouldLoadPlaylist = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Instance variables
    int stationIndex = -1;
    /**
     * Ringtone request held across permission dialogs and the system settings screen: type 1
     * ringtone, 2 notification, 3 alarm, or -1 when nothing is pending. Every path that finishes
     * or abandons a request resets both fields to -1.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position for the pending ringtone request, always set and cleared together with
     * pendingRingtoneType.
     */
    private int pendingTrackIndex = -1;

    /**
     * Last text put into the track title view; it is saved with instance state and compared
     * against the no-track string when playback stops.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; most playback
     * actions do nothing while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connection until onStop or a disconnect; onStop only unbinds
     * when it is set.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Cancelled and cleared in onStop so no background pass outlives the started state.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the view inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    // Persistent track info dialog state
    int trackInfoScrollY;
    /**
     * The track info fields survive recreation through the saved Bundle, so dialog 2 can be
     * refilled with the same text after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved as a Parcelable
     * so the fetch can restart after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, kept so that cancelling dialog 3 or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last URL for which a stream metadata fetch reported an error; isNewBadPage stops the same
     * URL from being fetched again. volatile makes a write on one thread visible to reads on any
     * other.
     */
    volatile String lastBad7Html;

    /**
     * True when the resource playlist must be expanded through the playlist manager instead of
     * being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts playing once both the service and the playlist are ready, checked
     * in onServiceConnected and in refreshList; each of those clears it after acting.
     */
    private boolean autoPlayPending;
    private int toolbarColor;               // The color of the Toolbar
    private boolean retainingInstance;

    // UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the Refresh menu item exists;
     * onCreateOptionsMenu then starts the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its Refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is open; its OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheServiceHolder cacheServiceHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Play mode
    private PlayerType playerType = PlayerType.STREAM;

    // Dynamic colors
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors, which
     * onCreate calls, replaces both initial colors.
     */
    private int inactiveColor = -536870913;

    // Playback
    private Toast toast = null;
    /**
     * serviceBound is true once connected. serviceBindRequested stays true from bindService until
     * onStop, so onStart does not bind a second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Component enabled and disabled states
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each switch decides both whether a context menu entry is added and whether
     * onContextItemSelected acts on it.
     */
    private boolean notificationSoundMenuEnabled = true;
    private boolean alarmSoundMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, Share is shown in the action bar; otherwise the item is removed from the options
     * menu.
     */
    private boolean shareInActionBar = true;

    // Service connections
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // On connect, reconciles the service's playlist with the activity's so that the list and
        // the player refer to the same data.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Called when the connection with the service is established
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            // From here on, onStop will unbind this connection.
            serviceBound = true;
            // Redraws the controls now that the service's position and state can be read.
            updateProgressUi();
            // A track that is already paused is shown by blinking the current time.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Do we have a playlist?
            if ((playlist != null) && (audioService != null))
            {
                // Without an activity playlist nothing is reconciled yet; refreshList or
                // PlaylistManagerReceiver does it when the playlist arrives.
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty service playlist takes the activity's. A non-empty one is only adopted
                // when it is the same playlist; otherwise the service keeps playing its own.
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0))
                {
                    // No playlist in the service or it has no track entries; use the one from the activity
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Make sure the service's playlist and the activity's playlist are actually the same one...
                    if (playlist.isSamePlaylist(svcPlaylist))
                    {
                        // Using the service's object means changes the service makes to the
                        // current index and playback state show up in the list; the adapter is
                        // pointed at the same object for that reason.
                        playlist = svcPlaylist;             // Use the service's playlist if it matches
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                }
                // Play immediately if we have a play request pending
                if (autoPlayPending)
                {
                    // A play request made before the service connected is carried out here, once.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle and repeat indicator icons colors
            updateShuffleIndicator(getSavedShuffleMode());
            // Indicators follow the stored modes, not the mode held by either playlist.
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Called when the connection with the service is established
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // On every connect the cache named by DOWNLOAD_FILENAME is requested from the cache
            // service.
            cacheService.requestCache(DOWNLOAD_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The holder is dropped together with the connection.
            cacheServiceHolder = null;
        }
    };

    // Blink timer for the current time while paused
    private boolean blinkOn = false;
    /**
     * Each tick flips the current time view between visible and invisible, which makes it blink
     * while paused; startBlinking and stopBlinking drive the timer.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // blinkOn holds the phase for the next tick: false hides the view, true shows it.
                blinkOn = !blinkOn;
            }
        }
    });

    // Handlers
    private final Handler handler = new Handler();

    // Display rotation
    private int displayRotation = -1;

    // Progress timer
    private Runnable progressUpdater = new Runnable()
    {
        // Updates the seek bar and elapsed time once a second from the service's position. It
        // reposts itself only while the service reports playing, so a pause or stop ends the loop.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                // onStop nulls seekBar, which ends the loop at its next tick.
                if (seekBar == null)
                    return;

                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the elapsed time then reads 0:00.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds share text for an item: its title, then album, artist and year in parentheses joined
     * by commas, then its URI when the item allows sharing it, all passed into the listening_to
     * string. With title "Song", album "Live", artist "Band" and no year the inner text is "Song
     * (Live, Band)". An untitled item uses its URI alone with no details, and a null item gives an
     * empty inner text.
     */
    private String buildNowPlayingText(final AudioItem item)
    {
        String nowPlaying;

        if (item != null)
        {
            nowPlaying = item.title;
            if ((nowPlaying != null) && (nowPlaying.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // Only present fields are joined, so with just an artist the suffix is " (Band)",
                // and with none of the three no parentheses are added.
                if (haveAlbum || haveArtist || haveYear)
                {
                    // Format and append the Album, Artist, and Year
                    nowPlaying += " (";
                    if (haveAlbum)
                    {
                        nowPlaying += album;
                        if (haveArtist)
                            nowPlaying += ", " + artist;
                        if (haveYear)
                            nowPlaying += ", " + year;
                    }
                    else if (haveArtist)
                    {
                        nowPlaying += artist;
                        if (haveYear)
                            nowPlaying += ", " + year;
                    }
                    else if (haveYear)
                        nowPlaying += year;
                    nowPlaying += ")";
                }

                // Show the URL?
                if (item.shouldShareUri())
                {
                    // This branch is only reached with a non-empty title, so a space always
                    // separates the title and the URI.
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else
            {
                // No title; fall back to the URL
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    nowPlaying = item.uri;
                else
                    nowPlaying = "";
            }
        }
        else
            nowPlaying = "";

        // The inner text fills the single format argument of the listening_to string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets a ringtone, notification or alarm sound (type 1, 2 or 3) for the track at index once
     * the external storage write permission is held. Without it, the request is kept in the
     * pending fields and a runtime permission request is made whose request code is the type, so
     * onRequestPermissionsResult can tell which sound to set. When the platform wants a rationale,
     * a confirm dialog comes first and only its OK button makes the request.
     */
    private void setRingtoneWithPermission(final int type, final int index)
    {
        // Remember which request this is for in case the permission check calls us back...
        pendingRingtoneType = type;
        // Stored before any dialog because the rationale dialog's OK button reads
        // pendingRingtoneType as its request code.
        pendingTrackIndex = index;

        // Do we have permission to save files?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Do we need to show a rationale for this permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; after the user sees it, try again to request the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both buttons share this listener; any button other than the
                                // positive one abandons the request.
                                switch (which)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                        // "OK"
                                        ActivityCompat.requestPermissions(Audio40820.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;

                                    default:
                                        // "Cancel"
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Dialog was cancelled
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // We have permission; go ahead and set the ringtone
            switch (type)
            {
                // Types 1 to 3 map onto RingtoneManager's ringtone, notification and alarm types;
                // any other value sets nothing but still clears the pending request.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing expiryMillisecs
     * as the maximum age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * that PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(final long expiryMillisecs)
    {
        // Load the playlist
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40820.PlaylistManager.action.LOAD", null, this, Audio40820_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillisecs);
        startService(intent);
    }

    /**
     * Last step of a track info request: clears the pending fetch, then on the main thread removes
     * progress dialog 3, fills the track info fields from the item and the stream metadata, and
     * shows dialog 2. Null or empty metadata gives only the item's title and description.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // No longer waiting on results
        trackInfoTask = null;
        // Cleared before the dialog switch so that a later save of instance state no longer
        // records a fetch in progress.
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // Show the track info
                    if ((metadata != null) && (metadata != StreamMetadata.empty()))
                    {
                        // Lines of the dialog text are joined with the platform line separator.
                        final String LF = System.getProperty("line.separator");

                        // Be sure we're displaying the most current title
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + LF + LF + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // One line each for online status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate; a title with a non-empty song
                        // title was built above as item title, two separators, then the song
                        // title.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + LF +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + LF +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + LF +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + LF +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        // No stream metadata
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those rows for
                    // every track shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly filled dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // Logs whether the item's URI differs from the last URL that failed a metadata
                    // fetch.
                    if (isNewBadPage(item.uri))
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Tints the shuffle button: the active color for SHUFFLE, and the plain shuffle icon with the
     * inactive color for SEQUENTIAL or anything else. With no such button in the layout nothing
     * happens.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        // Update the shuffle control color
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // Assume off
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist, the service playlist, the indicator and the
     * stored preference, then shows toastMsg if it is non-empty. Switching to SHUFFLE reshuffles
     * the order immediately.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMsg)
    {
        // Update the playlist, if it exists
        if (playlist != null)
        {
            // Update it
            playlist.shuffleMode = mode;
            // If we're shuffling, update the shuffled track order now
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // If a track is playing, be sure to update it too
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The service may be playing a different playlist; its mode is changed as well.
        if (svcPlaylist != null)
        {
            // Update it
            svcPlaylist.shuffleMode = mode;
            // When the two playlists already have the same order, for example the same object
            // shuffled just above, shuffling again is skipped; with no activity playlist the
            // service's is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // If the service playlist is different from the activity playlist, shuffle it
                // If they were the same, it will already have been shuffled above
                if (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)
                    svcPlaylist.shuffle();
            }
        }

        // Update the shuffle indicator
        updateShuffleIndicator(mode);

        // Update the stored value
        SharedPreferences prefs = getPrefs();
        // The name written under PLAYLIST_MODE is what getSavedShuffleMode reads back.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }

        // Show the results
        if ((toastMsg != null) && (toastMsg.length() > 0))
            showToast(toastMsg);
    }

    /**
     * Picks the repeat icon and tint: the repeat-one icon for ONE_TRACK and the plain icon
     * otherwise; the active tint for ONE_TRACK and ALL_TRACKS and the inactive tint for OFF or
     * anything else.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        // Update the repeat control color
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            switch (mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // Assume off
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the activity playlist, refreshes the indicator,
     * stores it under REPEAT_MODE and shows toastMsg if non-empty. The service receives the mode
     * through setRepeatMode rather than through its playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMsg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        // Update the repeat control color
        updateRepeatIndicator(mode);

        // Update the stored value
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the results
        if ((toastMsg != null) && (toastMsg.length() > 0))
            showToast(toastMsg);
    }

    /**
     * Shows an OK/Cancel alert with one listener for both buttons, so the listener must tell them
     * apart by its which argument; dismissing with back or an outside touch reaches cancelListener
     * instead.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Plays the tapped row; a negative position is ignored.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio40820");
        }
    }

    /**
     * Builds a row's long-press menu. Each entry's group id names the action and its item id
     * carries the row position, which onContextItemSelected reads back. Track Info is only offered
     * when an item exists at that position, and the ringtone entry only on devices with a phone
     * radio.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Add the "Track Info" option
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneMenuEnabled)
            {
                if (hasPhoneService())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio40820_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen, request code 50. If the permission
     * is now held, the pending ringtone request goes on to the storage permission step; otherwise
     * it is abandoned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Now we can set the ringtone
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
            }
            else
            {
                // Not allowed
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result, including code 50, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the player control buttons. Play hands the activity's playlist to the service and
     * starts it at the playlist's current index, or 0 without a playlist. Previous and next go to
     * the service when it holds this playlist; otherwise they only move the activity playlist's
     * cursor and redraw the list. Shuffle toggles between the two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Commands reach the service as started-service intents carrying the action
                    // names the service supplies.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio40820");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // isPlaylistPlaying only returns true with a bound service holding this playlist,
                // so audioService is non-null on this path.
                if (isPlaylistPlaying())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle the shuffle mode
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Rotate through the repeat modes
                switch (getSavedRepeatMode())
                {
                    // The cycle starts from the stored mode, not from either playlist's mode.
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
                        // No-op
                        break;
                }
            }
        }
    }

    /**
     * Acts on a context menu choice. The item id is the row position and the group id picks the
     * action; -1 means the menu was not built for a row, and such items, like unknown groups, go
     * to the base class. Every handled group reports consumed even when its guard fails and
     * nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;
        boolean consumed = false;

        int index = item.getItemId();
        if (index != -1)
        {
            // Handle item selection
            Intent intent;
            String nowPlayingText;
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 6:
                    // Track info
                    if ((playlist != null) && ((audioItem = playlist.getItem(index)) != null))
                    {
                        audioItem.type.isLiveStream();
                        // Progress dialog 3 is shown next; onPrepareDialog starts the fetch for
                        // this pending item.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                    consumed = true;
                    break;

                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrackAt(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio40820");
                    consumed = true;
                    break;

                case 15:
                    playTrackAt(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio40820");
                    consumed = true;
                    break;

                // Pause only applies when the row is the current track of the playlist the service
                // holds; any other row is ignored.
                case 16:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        // Pause (or resume) the track that's playing
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        // Send the service the Pause command
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    consumed = true;
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        // Stop the track that's playing
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        // Send the service the Stop command
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    consumed = true;
                    break;

                // Restart: for the playing track, seek to 0 and clear its cached progress; for any
                // other row, only clear the cached progress. The list is redrawn only when
                // something changed.
                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean refresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            // Re-play the track that's playing
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        else if (cacheService != null)
                        {
                            // Set the clicked item's progress to zero
                            cacheService.setProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    consumed = true;
                    break;

                // Groups 1 to 3 set a ringtone, notification or alarm sound. Without
                // WRITE_SETTINGS the user is first sent to the system settings screen; the storage
                // permission is checked afterwards in setRingtoneWithPermission.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    consumed = true;
                    break;

                case 2:
                    if (notificationSoundMenuEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    consumed = true;
                    break;

                case 3:
                    if (alarmSoundMenuEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    consumed = true;
                    break;

                // Shares the row's text as plain text through ACTION_SEND, falling back to the
                // station name when the built text is empty.
                case 4:
                    if (shareMenuEnabled)
                    {
                        intent = null;
                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null)
                            {
                                // Start a chooser and let the user pick which service to handle the Share intent
                                nowPlayingText = buildNowPlayingText(shareItem);
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    consumed = true;
                    break;

                // Download and play, only for downloadable items that are not live streams. With
                // the cache service bound the call is direct; otherwise an intent starts the
                // service, and when the file is cached AudioCacheServiceReceiver plays it because
                // AUTOPLAY is true.
                case 11:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                                cacheService.downloadAudio(audioItem.uri, false, true);
                            else
                            {
                                intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio40820");
                        }
                    }
                    consumed = true;
                    break;

                // Download only: the same path as group 11, but with autoplay false.
                case 12:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                                cacheService.downloadAudio(audioItem.uri, false, false);
                            else
                            {
                                intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;

                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case 13:
                    if ((playlist != null) && (cacheService != null))
                    {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    consumed = true;
                    break;

                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                                cacheService.deleteItem(audioItem.uri);
                            else
                            {
                                intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            // Context menu wasn't attached to a list item
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    /**
     * Inflates the player controls, wires their clicks, sets up the list, restores saved state and
     * obtains the playlist. An expandable playlist is requested from the playlist manager and
     * arrives later by broadcast; a plain one is built at once from the resource arrays. Services
     * and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio40820_activity_title);

        // Inflate and attach the player controls
        ViewStub playerViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerViewStub != null)
        {
            // With NO_ID the inflated root keeps whatever id its own layout gives it.
            playerViewStub.setLayoutResource(R.layout.music_controls);
            playerViewStub.setInflatedId(View.NO_ID);
            View inflated = playerViewStub.inflate();
            if (inflated == null)
                playerViewStub.setVisibility(View.GONE);
        }

        // Configure the player controls
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // The buttons are looked up only when not already cached.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Configure the list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row content changes do not resize the list itself.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no station chosen yet, so the default station id is taken; share text falls
        // back to that station's name.
        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultStationId(this);

        // Check saved state
        boolean autoPlay = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // After recreation, autoPlay is true when a track info fetch was running or the dialog
            // was open; it then decides the maximum age passed to loadPlaylist below.
            autoPlay = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title shown before recreation.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Use the playlist manager's copy, if it has one
        autoPlayPending = false;
        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is sent.
        if (!Audio40820_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio40820_track_types, R.array.Audio40820_track_files);
            if (playlistExpandable)
            {
                // Start the spinner in the Refresh menu item
                needRefreshAction = true;
                // A normal start passes the 24-hour maximum age; when track info was in progress
                // or open, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !autoPlay ? EXPIRY_TIME : 0L);
            }
            else
            {
                // A non-expandable playlist is built here from the files, titles, descriptions and
                // types arrays with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio40820/playlist_350193_377069_40820";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio40820_track_files,
                        R.array.Audio40820_track_titles,
                        R.array.Audio40820_track_descriptions,
                        R.array.Audio40820_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes whether Refresh is needed; after recreation the
            // restored flags stand.
            if (savedInstanceState == null)
            {
                // Playlist already loaded; update the Refresh menu item from there
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio40820_track_types, R.array.Audio40820_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restarts the spinner for an expansion still running.
            if (Audio40820_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Configure volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize an ad view, if one is in the UI
        AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set the current display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Without a display the rotation stays -1.
        if (display != null)
            displayRotation = display.getRotation();

        // Set the accent colors
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog, whose view is kept in trackInfoView
     * for onPrepareDialog, and 3 is the indeterminate progress dialog shown while metadata is
     * fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        LayoutInflater inflater;
        ProgressDialog progress;

        switch (id)
        {
            case 2:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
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
                // Cancelling stops the fetch and removes the dialog so the next showDialog(3)
                // builds and prepares a fresh one; with no task running the dialog is left as it
                // is.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
     * Inflates the options menu, places Share in the action bar or removes it, and keeps Refresh
     * only when needRefreshAction is set. The kept Refresh item is stored so startRefreshAnimation
     * can put the spinner on it, and a spinner requested earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar)
        {
            // Show the Share icon in the action bar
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
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            // Show the Refresh icon in the action bar
            refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshAnimation ran before this menu existed and left the flag set.
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            // Do not show the Refresh icon
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through a base-class overload that also takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any metadata fetch, drops the service reference and stops the blink timer; unbinding
     * happens in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stop any metadata download in progress
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        if (blinkTask != null)
        {
            blinkTask.stop();
        }
    }

    /**
     * Handles the options menu. Repeat items act only when a playlist exists. Shuffle items apply
     * the mode but leave consumed false, so the base class also receives them, as it does every id
     * not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        String nowPlayingText;
        boolean consumed;

        switch (item.getItemId())
        {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // The list position is saved first so refreshList can scroll back to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                // Expand or update the static list
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio40820");
                Analytics.trackDetailEvent("Audio", "Refresh", null);
                consumed = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                else
                    consumed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                else
                    consumed = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                else
                    consumed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            // Share text comes from the service's now playing text when it has a track, skipping
            // the no-track string, plus the item URI when sharing it is allowed; otherwise from
            // the activity playlist's current item; otherwise from the station name.
            case R.id.share:
                // Start a chooser and let the user pick which service to handle the Share intent
                nowPlayingText = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    // Get the track title
                    String audioText = audioService.getNowPlayingText();
                    if ((audioText != null) && (audioText.length() > 0) && !audioText.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, audioText);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.shouldShareUri())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                consumed = true;
                break;

            default:
                consumed = false;
                break;
        }

        if (!consumed)
            consumed = super.onOptionsItemSelected(item);

        return consumed;
    }

    /**
     * Saves the list position on every pause so refreshList can restore it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills managed dialogs before each show. For 2 it copies the stored track info fields into
     * the view. For 3 it starts the metadata fetch for pendingTrackInfoItem: stream metadata for
     * live streams, and file metadata from an asset or a path otherwise. Each successful fetch
     * ends in showTrackInfo, which replaces dialog 3 with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // trackInfoView is only set after onCreateDialog(2) has run.
            if (showingTrackInfo && (trackInfoView != null))
            {
                // Update the dialog view with the data we just got
                // Title
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    // A missing title shows the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        text.setText(trackInfoTitle);
                    else
                        text.setText(getString(R.string.track_has_no_title));
                }
                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // Artist, album, year, stream info and description all follow one pattern:
                // heading, divider and text become VISIBLE when the value is non-empty and GONE
                // otherwise.
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout; before layout the view has
                        // no content height to scroll within.
                        if (scrollView != null)
                        {
                            // Scroll to the last known position
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Get the Audio item for which we're retrieving track info
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null)
            {
                // Live streams fetch stream metadata, except for the URL that last failed, which
                // is shown with empty metadata straight away.
                if (audioItem.type.isLiveStream())
                {
                    // Get the Shoutcast stream metadata
                    if (isNewBadPage(audioItem.uri))
                    {
                        pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.ResultListener tasker = new MetadataFetchTask.ResultListener()
                        {
                            @Override
                            public final void onResult(StreamMetadata result)
                            {
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public final void onError(String url, int code)
                            {
                                // Records the failing URL so isNewBadPage skips it next time.
                                lastBad7Html = url;
                            }
                        };

                        // Retrieve the Shoutcast metadata asynchronously
                        MetadataFetchTask fetchTask = new MetadataFetchTask(tasker);
                        trackInfoTask = fetchTask;
                        // Runs asynchronously; the listener's onResult calls showTrackInfo.
                        fetchTask.execute(new String[]{audioItem.uri});
                    }
                    else
                        showTrackInfo(audioItem, StreamMetadata.empty());
                }
                else
                {
                    pendingTrackInfoItem = audioItem;

                    // Get the file metadata; this is an async call
                    MetadataFetchTask.ResultListener tasker = new MetadataFetchTask.ResultListener()
                    {
                        @Override
                        public final void onResult(StreamMetadata result)
                        {
                            // Show the track info
                            showTrackInfo(audioItem, result);
                        }
                    };
                    // Assets open through the AssetManager, prefixed with the playlist folder when
                    // it has one: folder "audio" and uri "a.mp3" give "audio/a.mp3".
                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(tasker);
                        trackInfoTask = assetTask;
                        try
                        {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder))
                                filename = folder + "/" + filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still gets a dialog, showing only the
                            // item's own title and description.
                            e.printStackTrace();

                            // No track info
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        // Show what we know about the track
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask fileTask = new FileMetadataTask(tasker);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else
            {
                // No valid audio item
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // With no item to fetch for, the progress dialog is removed on a later
                            // pass of the main thread rather than during its own preparation.
                            removeDialog(3);
                        }
                    });
                Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes before the menu
     * shows; any unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null)
        {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null)
            {
                modeItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        // Check the current repeat mode
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null)
        {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null)
            {
                int item;
                switch (getSavedRepeatMode())
                {
                    case OFF:
                        item = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        item = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        item = R.id.repeat_mode_all;
                        break;

                    default:
                        item = R.id.repeat_mode_off;
                        break;
                }
                modeItem = subMenu.findItem(item);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request made in setRingtoneWithPermission, whose request
     * code is the sound type: 1 ringtone, 2 notification, 3 alarm. A grant sets that sound for
     * pendingTrackIndex; a cancelled request arrives with empty arrays and sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If the permission request was cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    // Permission was granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Done with any pending requests
        pendingRingtoneType = -1;
        // The pending request is cleared for every request code, including those passed to the
        // base class.
        pendingTrackIndex = -1;
    }

    /**
     * When returning to an expandable playlist, re-reads the manager's stored status: EXPANDED
     * starts a new expansion, SAVED reloads the file with the 24-hour maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            // Refresh the ads
            AdManager.refresh();

            PlaylistStatus status = Audio40820_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(EXPIRY_TIME);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the fetch in progress, the last failed metadata URL, the track
     * info dialog state and text, the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save the item whose track info is being fetched
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        // Save the last known bad 7.html
        savedInstanceState.putString("LastBad7Html", lastBad7Html);

        // Save showing track info status
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the refresh state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and AudioCacheService and registers the four broadcast receivers; onStop
     * reverses each step, and the null checks keep each receiver registered only once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read the play mode as set by the user
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested)
        {
            // Both services are bound behind this one flag, so neither is bound twice.
            serviceBindRequested = true;
            Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates a service that is not yet running; each connection's
            // onServiceConnected then finishes the setup.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register our broadcast receivers
        if (audioServiceReceiver == null)
        {
            // Playback state, now playing text, position, track change and error broadcasts;
            // AudioServiceReceiver ignores them unless the service holds this playlist.
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            // Outcome broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            // Outcomes of the load, save and expand requests sent to this screen's playlist
            // manager.
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.Audio40820.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40820.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telvoto.malayalamradionews.Audio40820.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (audioCacheServiceReceiver == null)
        {
            // Download-finished and already-cached notices; only those carrying AUTOPLAY lead to
            // playback.
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Set the player UI state
        updateProgressUi();
    }

    /**
     * Saves an expandable playlist unless an expansion is running, cancels the cache sync task,
     * unbinds both services, unregisters every receiver and drops cached view references so they
     * are looked up again after a restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist, if it's expandable and not being expanded
        if (playlistExpandable && !Audio40820_PlaylistManager.isExpanding(this))
            savePlaylist();

        // Cancel any sync task that might still be running
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind our service connection
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Resetting the request flag lets the next onStart bind again.
            serviceBindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregister our broadcast receivers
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

        // Nulling trackTitleView makes updateProgressUi re-read the now playing text, and nulling
        // seekBar ends the progress loop at its next tick.
        trackTitleView = null;
        seekBar = null;

        // Clears any spinner; onCreate or onRestart starts another if an expansion is still
        // running.
        stopRefreshAnimation();
    }

    /**
     * Receives toolbar colors from the base class; a color of -1 leaves the control bar background
     * unchanged and only the accent is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accent)
    {
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Do not close automatically when switching to another foreground activity
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * True when the URL is non-null and is not the last one that failed a metadata fetch; a null
     * URL gives false.
     */
    private boolean isNewBadPage(final String html)
    {
        // Is this different from the last known bad 7.html?
        return (html != null) && !html.equals(lastBad7Html);
    }

    /**
     * Static and given the activity explicitly so CacheSyncTask can call it; true only when the
     * cache service is bound, the URI is non-empty and a file exists at the path the cache service
     * reports for it.
     */
    private static boolean isCacheFileOk(Audio40820 activity, String uri)
    {
        // The cached file exists on disk
        return (activity.cacheService != null) && (uri != null) && (uri.length() > 0) && new File(activity.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String type = null;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return type;
    }

    /**
     * Stores the pending request and offers to open the system screen where this app can be
     * granted WRITE_SETTINGS; the user's return reaches onActivityResult with request code 50.
     * Cancel or dismiss abandons the request.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        // Require WRITE_SETTINGS permission
        // Save the pending request(s)
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        // WRITE_SETTINGS can only be granted through the system settings screen
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // "OPEN"
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this application
                                // directly.
                                intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                // "Cancel"
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Dialog was cancelled
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Ignores null or empty messages; otherwise shows msg with the shared Toast, creating it on
     * first use.
     */
    private void showToast(final String msg)
    {
        // Show a Toast using our Toast instance
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets activeColor and inactiveColor and tints the player controls. A color of -1 takes the
     * active color from the toolbar theme's primary text color; any other value is used as is. The
     * inactive color is the theme's secondary text color derived from the active color, or equals
     * the active color when the theme attribute does not resolve.
     */
    private void applyThemeColors(int color)
    {
        // Initialize the active and inactive colors
        if (color == -1)
        {
            // Get the active color from the toolbar theme
            int theme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            // A resolved id of 0 means the toolbar theme attribute is not set, so the active color
            // keeps its previous value.
            if (theme != 0)
                activeColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, theme));
        }
        else
            activeColor = color;
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (theme != 0)
            inactiveColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, theme), activeColor);

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(activeColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(activeColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator apply the tint for each mode afterwards.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView time = (TextView)findViewById(R.id.time_total);
        if (time != null)
            time.setTextColor(activeColor);
    }

    /**
     * Sets the track at index as the given RingtoneManager sound by starting SetRingtoneService
     * with the item, its playlist folder and the type. It refuses with a toast when external
     * storage is not mounted, when there is no playlist or item, when the item is a live stream,
     * or when a ringtone is requested on a device with no phone radio.
     */
    private void setRingtone(final int index, final int type)
    {
        // Set the ringtone for the clicked item
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // Get the selected item
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    // Is this a live stream?
                    if (audioItem.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    else
                    {
                        // Notification and alarm sounds are allowed without a phone; only
                        // TYPE_RINGTONE needs one.
                        if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            // Start a service to handle this
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the total time view once and reuses it afterwards.
     */
    private void setTotalTimeText(final String text)
    {
        // Set the total time text field; use a cached value for efficiency
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Makes index the playlist's current track and tells the service to play it. The item is read
     * through the adapter, so the adapter must already be attached; without an item or a service,
     * only the index changes. If the service is not bound, the same play intent is also used to
     * bind.
     */
    private void playTrackAt(final int index)
    {
        if (playlist != null)
        {
            // Remember this as the new current item
            playlist.setCurrentIndex(index);
        }

        // Play the clicked item on the already-bound service
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if ((audioItem != null) && (audioService != null))
        {
            // Send the service the Play command
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateProgressUi fetch the new now playing
            // text.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateProgressUi();
        }
    }

    /**
     * Looks up the current time view once and reuses it; the blink timer and stopBlinking act on
     * the same cached reference.
     */
    private void setCurrentTimeText(final String text)
    {
        // Set the current time text field; use a cached value for efficiency
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Returns "audio_event": the lowercased type followed by "_event".
     */
    private static String getAnalyticsEvent()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Records the title in statusText, which is saved with instance state, and shows it when the
     * view exists.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A starting
     * playlist with the stored modes is handed over through setLoadedPlaylist before the intent is
     * sent. The manager saves after expanding and then broadcasts PLAYLIST_EXPANDED or an ERROR
     * status; both stop the spinner started here.
     */
    private void expandPlaylist()
    {
        // Send the playlist manager the Expand command
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40820.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio40820_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio40820/playlist_350193_377069_40820";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio40820_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", R.array.Audio40820_track_files);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio40820_track_titles);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio40820_track_descriptions);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio40820_track_types);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the progress animation
        startRefreshAnimation();
    }

    /**
     * Attaches a PlaylistAdapter on the first call and swaps its playlist on later ones, scrolls
     * to the row saved by saveListPosition, and, with auto-play pending, plays track 0 when the
     * service is stopped, or paused on another playlist.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            // Get a list adapter for the list
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio40820));
            else
            {
                // Just update the list
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Position in the list
            int index;
            // The activity's own preferences hold the list position, apart from the named store
            // used for the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // Should we auto-play?
            if (autoPlayPending && (playlist != null) && (audioService != null))
            {
                boolean audioMatchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                boolean paused = audioService.isPaused();
                // A service paused on this same playlist is left alone so that resuming keeps its
                // place.
                if (stopped || (paused && !audioMatchesPlaylist))
                    playTrackAt(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preference store holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none was saved. The stored string must
     * name a RepeatMode constant, since Enum.valueOf throws for any other name. The fallbacks to
     * the playlist or the service only apply when getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs;

        Playlist.RepeatMode mode = null;
        prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            // No mode set; get one
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same as getSavedRepeatMode for shuffle, read from PLAYLIST_MODE with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs;

        Playlist.ShuffleMode mode = null;
        prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            // No mode set; get one
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
     * returns -1, together with the playlist's playback state name and current index.
     */
    private void saveListPosition()
    {
        // Save the current list position
        int pos;
        SharedPreferences prefs;

        if (layoutManager != null)
        {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
                pos = 0;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);
                    // Also save the playback state and current track
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. When the service
     * holds a different object for the same playlist, its current track is found in newPlaylist,
     * first by item and then by URI, and made current there; the service's playback state is
     * copied across. If the service holds an unrelated playlist, the method returns without
     * handing anything over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.prepare();
                // Both callers set the playlist field to newPlaylist first, so this compares the
                // service's playlist with the new one.
                if (!svcPlaylist.isEqualTo(playlist))
                {
                    // The service's playlist must at least match the new one
                    if (!svcPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Find the service's current track in the new playlist
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's index is kept only when its item there matches what the
                    // service is playing; otherwise the playing item is searched for. Example:
                    // index 3 holds a different item than the one playing, which sits at 5 in
                    // newPlaylist, so 5 becomes current.
                    if ((index == -1) || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1 or one out of range leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * True when the service is bound and holds the same playlist as the activity, whether or not
     * it is actually playing; much of the UI only follows the service in that case.
     */
    private boolean isPlaylistPlaying()
    {
        boolean isPlaying = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());

        return isPlaying;
    }

    /**
     * Before API 23 WRITE_SETTINGS was granted at install time, so it counts as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Swaps the Refresh item's icon for a progress view; when the item does not exist yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Restores the Refresh icon and drops any remembered start request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    private void startBlinking()
    {
        if (blinkTask != null)
            blinkTask.start();
    }

    /**
     * Forces the time view visible after stopping, since the timer may have stopped on a hidden
     * phase; nothing happens until that view has been looked up.
     */
    private void stopBlinking()
    {
        if ((blinkTask != null) && (currentTimeView != null))
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00 elapsed, looking up the seek bar first if needed.
     */
    private void resetProgress()
    {
        // Get the seek bar, if we don't have a reference to it yet
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Rereads the seek bar and syncs it with the service. It is enabled only while the service
     * holds this playlist, with max, position, elapsed and total times taken from the service when
     * it has a track, and a value of -1 shown as 0:00. It also restarts the once-a-second
     * progressUpdater when playing, installs the seek listener and sets the play/pause buttons.
     */
    private void updateProgressUi()
    {
        // Find the current play position and duration and update the UI
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when no title view is cached, which playTrackAt
                    // and onStop arrange by clearing it.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // Seek when the user moves the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; calls to setProgress from code report fromUser as
                        // false and are ignored.
                        if (fromUser)
                        {
                            // Seek to the selected position
                            if (audioService != null)
                            {
                                if (isPlaylistPlaying())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // No-op
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // No-op
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Hands the current playlist to the manager through setLoadedPlaylist, then asks it to write
     * PLAYLIST_FILENAME; a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40820.PlaylistManager.action.SAVE", null, this, Audio40820_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio40820_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Cache sync task
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Background pass that reconciles cache entries with the playlist and playback: it clears
         * persistence flags when caching is unavailable or the file is gone, starts queued
         * downloads when auto-download is on, and rewrites PLAYING and STREAMING states so only
         * the current track keeps them. This field must be set before execute, since
         * doInBackground reads through it.
         */
        Audio40820 activity;

        /**
         * Returns true when any cache entry changed; cancellation is checked before each item so
         * onStop's cancel ends the loop early.
         */
        @Override
        protected final Boolean doInBackground(Object... params)
        {
            String cacheUri;
            CacheItem cacheItem;
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                boolean autoCache = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean isCurrentTrack;
                AudioItem audioItemAt;
                CacheItem.CacheState cacheState;

                if (activity.audioService != null)
                {
                    // Get the current audio item, if the playlist matches
                    AudioItem currentItem;
                    boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in as the
                    // current item, and every current-track test below is also guarded by
                    // playlistMatches.
                    if (playlistMatches)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        audioItemAt = activity.playlist.getItem(i);
                        if (audioItemAt != null)
                        {
                            cacheUri = audioItemAt.uri;
                            isCurrentTrack = audioItemAt.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(cacheUri))
                            {
                                // Remove the persistence flag if auto-caching is disabled or the file is gone
                                cacheItem = activity.cacheService.getItem(cacheUri);
                                if (cacheItem.persistent)
                                {
                                    // Persistence is dropped when auto-caching is unavailable or
                                    // the file is no longer on disk.
                                    if (!autoCache || !isCacheFileOk(activity, cacheUri))
                                    {
                                        activity.cacheService.setPersistent(cacheUri, false);
                                        changed = true;
                                    }
                                }
                                // Start downloading any queued track if auto-download is on
                                cacheState = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items are handed
                                // to the downloader.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    // Enqueue the download
                                    if (audioItemAt.isDownloadable() && !audioItemAt.type.isLiveStream())
                                        activity.cacheService.downloadAudio(audioItemAt.uri, false, false);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // Reset the state if this item is not the current track
                                    if (!playlistMatches || !isCurrentTrack)
                                    {
                                        // Any other track left in a playing or streaming state is
                                        // reset to STOPPED.
                                        activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // If this is the current track, update its state
                            if (playlistMatches && isCurrentTrack)
                            {
                                // The current track is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused; a stopped current track is left
                                // unchanged.
                                if (activity.audioService.isPlaying())
                                {
                                    // Set the status to streaming or playing
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the persistence flags are checked
                    int count = activity.playlist.size();
                    // Without the audio service only the persistence check runs.
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        audioItemAt = activity.playlist.getItem(i);
                        if (audioItemAt != null)
                        {
                            cacheUri = audioItemAt.uri;
                            if (activity.cacheService.containsItem(cacheUri))
                            {
                                cacheItem = activity.cacheService.getItem(cacheUri);
                                if (cacheItem.persistent)
                                {
                                    if (!autoCache || !isCacheFileOk(activity, cacheUri))
                                    {
                                        activity.cacheService.setPersistent(cacheUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
            // No-op
        }

        /**
         * Runs on the main thread and redraws the list only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            if (isCancelled() || !changed)
                return;

            // Redraw the list rows
            if (activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives SetRingtoneService outcomes; neither one leads to any further action here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Ringtone set
            }
            else if ("com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action))
            {
                // No-op
            }
        }
    }

    /**
     * Plays a track once the cache service reports it downloaded or already cached, but only when
     * the broadcast carries AUTOPLAY true and its URI is found in this playlist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track of this playlist that "Download and play" has cached plays as a clicked one.
            if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null)
            {
                int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                if (index >= 0)
                    playTrackAt(index);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both replace the activity playlist
     * with the manager's, reapply the stored modes, sync the service's current track, refresh the
     * list and indicators, and give the service the new playlist if it held none or the same one.
     * LOADED also rewrites the file and refreshes the player UI. NOT_LOADED starts an expansion,
     * and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.telvoto.malayalamradionews.Audio40820.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist.
                boolean sameAsService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The loaded playlist comes through a static slot on the manager rather than in
                // the intent.
                Playlist loadedPlaylist = Audio40820_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the service's current track with the playlist
                    syncServicePlaylist(playlist);

                    // Update the list
                    refreshList();

                    // Update the shuffle and repeat indicator icons colors
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Write the new playlist file
                    savePlaylist();

                    // Update the audio service with the new playlist
                    if (sameAsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateProgressUi();

                    // Start the blink timer if the track is paused
                    if ((audioService != null) && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.telvoto.malayalamradionews.Audio40820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.telvoto.malayalamradionews.Audio40820.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean sameAsService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio40820_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the service's current track with the playlist
                    syncServicePlaylist(playlist);

                    // Update the list
                    refreshList();

                    // Update the shuffle and repeat indicator icons colors
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Update the audio service with the new playlist
                    if (sameAsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Stop the progress animation
                stopRefreshAnimation();
            }
            else if ("com.telvoto.malayalamradionews.Audio40820.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // No-op
            }
            else if ("com.telvoto.malayalamradionews.Audio40820.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // Stop the progress animation
                            stopRefreshAnimation();
                            break;

                        default:
                            // No-op
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from audio service broadcasts, all of which are ignored unless the
     * service holds this playlist. STATE_CHANGED sets buttons, blinking and progress for each
     * playback state and then redraws the list; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only process broadcasts for our playlist
            if (!isPlaylistPlaying())
                return;

            if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action))
            {
                // The state has changed; update the play/pause icon
                String stateName = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                        // Show the title
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;

                    case Playing:
                        // Initialize the seek bar and start updating the progress timer
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Show the play icon and blink the current time
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        // Reset the progress and show the play icon
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already holds the no-track
                        // string.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        // No-op
                        break;
                }

                // Update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the progress
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is absent.
                    int pos = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. While the service is stopped, any new text
                // is replaced by an empty title unless the current title is the no-track string.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    nowPlaying = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            }
            else if ("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action))
            {
                // Track has changed
            }
            else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action))
            {
                // Show the error message
                String errorMsg = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }
}
