/*
 * Shows one playlist of tracks in a RecyclerView and drives playback through a bound AudioService,
 * with a bound AudioCacheService for downloads and per-track cache state. onCreate either builds
 * the playlist straight from resource arrays or, when the playlist is expandable, asks
 * Audio111881_PlaylistManager to load a saved copy or expand one; PlaylistManagerReceiver then
 * installs the result and hands it to the player. onStart binds both services and registers four
 * broadcast receivers, and onStop saves, unbinds and unregisters them again. The player's
 * broadcasts update the seek bar, the play and pause buttons and the title line. Shuffle and
 * repeat modes persist in shared preferences, and the track info dialog is filled by metadata
 * tasks started from onPrepareDialog.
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

/**
 * Activity that lists the tracks of a playlist and controls their playback through AudioService.
 * Track info is loaded with asynchronous tasks while a progress dialog is shown.
 */
public class Audio111881 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Name of the cache that cacheConnection asks the cache service for as soon as it is bound.
     */
    private static final String CACHE_NAME = "Audio111881_cache.dat";
    /**
     * File under which the playlist manager saves and reloads the expanded playlist; every LOAD,
     * SAVE and EXPAND intent built here carries it as the FILENAME extra.
     */
    private static final String SAVED_PLAYLIST_NAME = "Audio111881_playlist.json";

    /**
     * Keys in getAppPreferences where setShuffleMode and setRepeatMode store the enum constant's
     * name; getShuffleMode and getRepeatMode turn it back with valueOf, so renaming an enum
     * constant makes an already stored value unreadable.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is passed as the maximum age of the saved playlist
     * file when loading it in onCreate and onRestart.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000; // 1 day in milliseconds

    /**
     * Key in this activity's own getPreferences file (not getAppPreferences) for the first fully
     * visible list row; savePlaybackPosition writes it and refreshAdapter scrolls back to it.
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * Request codes for the three sound targets. The same value goes to requestPermissions and
     * into pendingRequestCode, and handleStoragePermission and onRequestPermissionsResult each map
     * it to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
     */
    private static final int PERMISSION_REQUEST_ID_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_ID_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ID_ALARM = 3;
    /**
     * Request code of the system write-settings screen; onActivityResult matches it to continue
     * the pending sound request.
     */
    private static final int PERMISSION_REQUEST_SETTINGS = 50;

    /**
     * Ids of the two managed dialogs. Showing GET_TRACK_INFO_DIALOG is what starts a metadata
     * fetch, because onPrepareDialog launches the task; TRACK_INFO_DIALOG then shows the result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Bundle keys for state that must survive recreation; onSaveInstanceState writes each of these
     * and onCreate reads them back, so a key changed on one side only loses that value.
     */
    private static final String TEMP_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TEMP_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TEMP_TRACK_INFO_VIEW = "ShowingTrackInfo";
    private static final String TEMP_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private static final String TEMP_STATUS_TEXT = "StatusText";
    private static final String TEMP_REFRESH_SPINNER = "StartProgressWhenActionReady";
    private static final String TEMP_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String TEMP_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_TITLE = "TrackInfoTitle";
    private static final String TRACK_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_ARTIST = "TrackInfoArtist";
    private static final String TRACK_YEAR = "TrackInfoYear";
    private static final String TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_DESCRIPTION = "TrackInfoDescription";

    /**
     * Extra keys on cache download intents. The cache service's DOWNLOADED broadcast is read by
     * AudioCacheServiceReceiver with the same two strings written out in full, so both places must
     * change together.
     */
    private static final String KEY_URI = "com.telvoto.malayalamradionews.extra.FROM_URI";
    private static final String KEY_AUTOPLAY = "com.telvoto.malayalamradionews.extra.AUTOPLAY";
    /**
     * Extras on intents to the player service: the list index to start and the player type, which
     * this screen sets to 0 wherever it puts one.
     */
    private static final String EXTRA_TRACK_INDEX = "com.telvoto.malayalamradionews.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.telvoto.malayalamradionews.extra.PLAYER_TYPE";

    private static boolean autoPlayEnabled = true;
    /**
     * Shared checker that decides whether Up is shown: it looks for this class's name in the
     * dashboard's class array from getParentClassNamesArray.
     */
    private static AndromoActivity.ParentChecker parentReachabilityHelper = new AndromoActivity.ParentChecker();

    /**
     * Last background colour passed to onToolbarSwatchReady, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Text last shown in the title line; kept even when the view is missing, saved across
     * recreation, and compared with the no_track string to decide whether a stop clears it.
     */
    private String statusText;
    /**
     * Set by playerConnection once the bind completes and cleared in onDestroy. Binding is
     * asynchronous, so every control path checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound and cacheService are set together on connect; onStop unbinds only when cacheBound
     * is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Cancelled and dropped in onStop so no sync outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog's layout, inflated by onCreateDialog and filled by
     * onPrepareDialog; onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Texts the track info dialog shows; onPrepareDialog hides the heading, divider and text of
     * any field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(GET_TRACK_INFO_DIALOG), read
     * in onPrepareDialog to start the task, cleared by showTrackInfo or cancel, and saved as a
     * Parcelable so a recreated screen knows a fetch was running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, held so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the stream whose metadata page last failed to read; isNewBadHtml compares against it.
     * volatile makes a write from any thread visible to the UI thread that reads it.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It chooses
     * load-or-expand over building from resources in onCreate, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * True only on a fresh start (no saved state). Whichever of playerConnection or refreshAdapter
     * first sees both a playlist and a service may start track 0, then clears the flag so it
     * happens once.
     */
    private boolean initialLoad;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu exists or when refresh is removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made while refreshMenuItem was still null; onCreateOptionsMenu applies it
     * once the item exists, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be up; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheServiceHolder cacheHandle;
    /**
     * Views cached on first lookup. onStop drops seekBar and trackTitleView so the next start
     * finds them again; updateSeekBar also uses a null trackTitleView as the cue to fetch the
     * title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Station id whose name fills a share text when no track text is available; -1 until onCreate
     * takes the default from StationNames.
     */
    int fallbackTitleId = -1;
    /**
     * The sound request and list index waiting for a permission answer, or -1 when none. Refusal,
     * cancel and a finished result all reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Default play mode, read again from PodcastPreferences on each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One Toast reused by showToast, so rapid mode changes update a single toast instead of
     * creating one per tap.
     */
    private Toast toast = null;
    /**
     * -1 has every bit set; clearing bit 29 gives 0xDFFFFFFF. This is only the starting tint:
     * applyToolbarTint(-1) in onCreate replaces it with the toolbar theme's primary text colour
     * when that theme attribute resolves.
     */
    private int activeTint = -1 & ~(1 << 29);
    /**
     * Tint for the shuffle and repeat icons when their mode is off; applyToolbarTint derives it
     * from the toolbar theme's secondary text colour.
     */
    private int inactiveTint = activeTint;
    /**
     * playerStarting stops onStart and playItem from binding a second time while a bind is still
     * in flight; onStop clears both flags after unbinding.
     */
    private boolean playerBound = false;
    private boolean playerStarting = false;
    /**
     * Context menu switches: a sound entry is added in onCreateTrackContextMenu and acted on in
     * onContextItemSelected only while its flag is true. The three sound flags start false and
     * share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with its icon; when
     * false it removes the item.
     */
    private boolean shareButtonVisible = true;
    /**
     * Visibility phase the blinker flips on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main looper; task callbacks use it to run
     * dialog work on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the seek bar and
     * resumes blinking if paused, then reconciles playlists: a service already holding the same
     * playlist lends us its object so the list shows live state, and a service with none or an
     * empty one gets ours. Finally, on a fresh start, it may begin the first track.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder)
        {
            // The binder only carries a reference to the service object; get() yields the instance
            // this screen then calls directly.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            playerBound = true;

            // Must come after audioService is set, since updateSeekBar reads position, duration
            // and title from it.
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // the service already plays this playlist, so take over its state
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Sharing one Playlist object with the service means its current index and
                        // playback state changes show in our list without copying.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // An empty or absent service playlist is replaced by ours without autoplay, so
                    // the play button and list taps have something to play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on a different playlist. Example: paused on this same playlist, nothing
                // is started and the pause is kept.
                if (initialLoad)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                        playItem(0);
                    initialLoad = false;
                }
            }

            // Icons come from the stored modes, so they are right even when the service's playlist
            // was taken over.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp)
        {
            // Only the flag is cleared; audioService stays set until onDestroy.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // Asking for the named cache as soon as the bind completes lets the cache service load
            // this screen's cache state.
            cacheService.requestCache(CACHE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp)
        {
            cacheBound = false;
            // A dropped cache connection also drops the cache handle tied to it.
            cacheHandle = null;
        }
    };

    // toggles the current time view while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The blinker can tick before onCreate's views are looked up or after they are
            // dropped, so the null view is skipped.
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Toggling after each tick alternates visible and invisible: one tick shows, the
                // next hides.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Ticks the seek bar and elapsed time once a second. It posts itself again only while the
     * service reports playing, so a pause ends the loop and the next Playing broadcast restarts it
     * through updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet; that case shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio111881.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "T", artist "A", album "B", no year gives
     * "T (A, B)"; only a year gives "T (Y)"; items flagged shouldShareUri get a space and their
     * uri appended. An empty title falls back to the uri, and a null item to an empty string,
     * before all of it goes into R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String buffer;
        if (item != null)
        {
            buffer = item.title;
            if (buffer != null && buffer.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part is added only when at least one detail is present, and
                // its first present detail takes no leading comma.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String text = buffer + " (";
                    if (hasArtist)
                    {
                        text = text + artist;
                        if (hasAlbum)
                            text = text + ", " + album;
                        if (hasYear)
                            text = text + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        text = text + album;
                        if (hasYear)
                            text = text + ", " + year;
                    }
                    else if (hasYear)
                    {
                        text = text + year;
                    }
                    buffer = text + ")";
                }

                // The uri is appended only on the titled path; an untitled item already uses its
                // uri as the text.
                if (item.shouldShareUri())
                {
                    if (buffer.length() > 0)
                        buffer = buffer + " ";
                    buffer = buffer + item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    buffer = item.uri;
                else
                    buffer = "";
            }
        }
        else
        {
            buffer = "";
        }
        return getString(R.string.listening_to, buffer);
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. When missing, it shows a rationale
     * dialog first if the system asks for one, otherwise requests directly;
     * onRequestPermissionsResult later applies the sound using pendingItemId. When already held,
     * it sets the sound at once and clears the pending pair.
     */
    private void handleStoragePermission(int requestCode, int itemId)
    {
        // Stored before any dialog or request because the answers arrive in other callbacks that
        // have only these fields to go on.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                    break;
                                }

                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingRequestCode still holds the requestCode stored above,
                                    // so the result comes back under the same sound type.
                                    ActivityCompat.requestPermissions(Audio111881.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                }

                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission already held: the request code picks the RingtoneManager type straight
            // away; an unknown code does nothing.
            switch (requestCode)
            {
                case PERMISSION_REQUEST_ID_RINGTONE:
                    setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_ID_NOTIFICATION:
                    setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ID_ALARM:
                    setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved file, passing maxAge as the oldest age
     * in milliseconds to accept. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; PlaylistManagerReceiver expands the playlist on the latter.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio111881_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_NAME);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. The check against StreamMetadata.empty() is by
     * reference, so only that shared empty instance counts as no metadata. Example: item title
     * "Radio" and song "Song" give "Radio", two line separators, then "Song"; the second block
     * lists status, listeners, peak, maximum and bitrate on separate lines.
     */
    private void setTrackInfoFromMetadata(AudioItem item, StreamMetadata metadata)
    {
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String terminator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + terminator + terminator + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            // A nonzero status reads as online, zero as offline.
            trackInfoShoutcast = new StringBuilder()
                .append(metadata.status != 0
                        ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline))
                .append(terminator)
                .append(getString(R.string.metadata_current_listeners,
                        Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                .append(terminator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                .append(terminator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                .append(terminator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream metadata has no artist, album or year, so these are blanked and onPrepareDialog
        // hides their rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the fetch callbacks with the result. Task and pending item are cleared at once, so
     * a cancel arriving later finds nothing to cancel; the dialog work is posted to the main
     * handler so it runs on the UI thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds a fresh one.
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    setTrackInfoFromMetadata(item, metadata);
                    // New info starts at the top instead of at a previous track's scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // When a fetch has just failed for this uri, lastBadTrackInfoHtml already
                    // equals it, so the event is logged as "Invalid 7.html".
                    if (isNewBadHtml(item.uri))
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the drawable with the inactive tint; SHUFFLE keeps the
     * drawable and only switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's. Our playlist is reshuffled when
     * shuffle is turned on; the service's is reshuffled only when its order differs from ours, or
     * when we have no playlist, so a service list already matching our new order is left alone.
     * The mode is then shown, stored and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously, so getShuffleMode called right after sees the new
                // value.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; the other modes use the plain repeat drawable
     * and differ only in tint. For ALL_TRACKS the later setColorFilter call is the one that stays,
     * so the icon ends in activeTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first so a track ending right now follows the new mode; the playlist
     * copy, icon, stored preference and toast follow in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The same listener serves both buttons, so callers switch on the button id; back or a touch
     * outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String messageText,
                                      DialogInterface.OnClickListener callback,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(messageText)
            .setPositiveButton(android.R.string.ok, callback)
            .setNegativeButton(android.R.string.cancel, callback)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only when playing is true
     * and the service holds this playlist.
     */
    private void updatePlayPauseVisibility(boolean playing)
    {
        boolean showPause = playing && isPlayingOurPlaylist();

        // Looked up lazily because this can run from a broadcast before onCreate's own lookup has
        // cached the button.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the
     * service's path for it exists.
     */
    private boolean isCacheFilePresent(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True when the uri is non-null and differs from the last failed one. Example: last failure
     * "a", uri "a" gives false; uri "b" gives true; a null uri gives false.
     */
    private boolean isNewBadHtml(String contentUrl)
    {
        return contentUrl != null && !contentUrl.equals(lastBadTrackInfoHtml);
    }

    /**
     * Sound changes need the write-settings grant, which the user gives on a system screen. The
     * positive button opens that screen for this package with startActivityForResult;
     * onActivityResult then continues with the storage permission for the stored request, and the
     * negative button or cancel clears it.
     */
    private void requestSettingsPermission(int requestId, int itemId)
    {
        pendingRequestCode = requestId;
        pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        }

                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package in this uri must match the application id, or the
                            // settings screen opens for another app.
                            intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                            startActivityForResult(intent, PERMISSION_REQUEST_SETTINGS);
                            break;
                        }

                        default:
                        {
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            });
    }

    // hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Hands a freshly loaded playlist to the service while keeping its place. When the service
        // holds a different playlist that is not the same one as the loaded list, it returns and
        // leaves the service untouched. Otherwise it takes the service's current index if that
        // still points at the service's current item, else finds that item in the loaded list by
        // identity, then by uri, and applies the index only when valid. The service's playback
        // state is copied before the list is handed over.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist already equals ours no index search is needed; only
                // the playback state is carried over.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    int itemIndex = servicePlaylist.getCurrentIndex();
                    if (itemIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Example: the service plays uri "x" at index 4 but the reloaded list
                            // has it at 2; indexOf or indexOfUri finds 2 and that becomes the
                            // current index.
                            itemIndex = loadedPlaylist.indexOf(currentItem);
                            if (itemIndex == -1)
                                itemIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            itemIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(itemIndex))
                        loadedPlaylist.setCurrentIndex(itemIndex);
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all, which then simply gets the
            // loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    private void showToast(String msg)
    {
        // Empty or null messages are ignored, which lets setShuffleMode and setRepeatMode pass
        // null to stay silent.
        if (msg != null && msg.length() > 0)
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
     * -1 means use theme colours: the active tint becomes the toolbar theme's primary text colour,
     * if that attribute resolves. Any other value is taken as the active tint directly. The
     * inactive tint is derived from the toolbar theme's secondary text colour with activeTint
     * passed along, then every control is repainted.
     */
    private void applyToolbarTint(int rgb)
    {
        if (rgb == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeTint = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarTheme));
        }
        else
        {
            activeTint = rgb;
        }

        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveTint = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarTheme), activeTint);

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeTint);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(activeTint);

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive tint here; updateModeIcons repaints whichever
        // mode is on.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(activeTint);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when setting a ringtone. Each failure shows its own long toast; otherwise
     * SetRingtoneService gets the item, the playlist's folder and the RingtoneManager type and
     * does the work.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem currentItem;
                if (playlist.isValidIndex(itemIndex))
                    currentItem = playlist.getItem(itemIndex);
                else
                    currentItem = null;

                if (currentItem != null)
                {
                    if (currentItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", currentItem);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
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
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Moves our current index first, even when there is no row at that index, then acts only when
     * the adapter has an item there and the service is known. The play intent goes through
     * startService so playback continues after this screen unbinds; binding is added only if not
     * already bound.
     */
    private void playItem(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // updateSeekBar fetches the service's now-playing text only while trackTitleView is
            // null, so clearing it here lets the new track's title replace the old one.
            trackTitleView = null;
            if (!playerBound)
            {
                playerStarting = true;
                // playerStarting keeps onStart from issuing a second bind while this one is in
                // flight.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by this screen have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void setTrackTitleText(String text)
    {
        // Stored even when the view is missing, so onSaveInstanceState keeps the text and a later
        // view lookup can show it.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Starts a playlist expansion. An empty playlist carrying the id, source, stored modes and
     * owner class is registered with the manager as its current one, and the intent names the four
     * resource arrays to expand from. SAVE_AFTER_EXPANDING makes the manager save the result;
     * PLAYLIST_EXPANDED installs it and hides the spinner, as does an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio111881_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id as the resource-built playlist in onCreate, so both paths describe one playlist.
        builder.id = "Audio111881/playlist_350193_377069_111881";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio111881_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio111881_track_files);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio111881_track_titles);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio111881_track_descriptions);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio111881_track_types);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_NAME);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shown now; if the menu is not yet created the request waits in refreshSpinning.
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls back to the saved
     * row, and on a fresh start may begin track 0 under the same rule as playerConnection.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio111881));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // The row index lives in this activity's own preferences, not in the shared modes
            // file.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // Whichever of this and playerConnection sees both a playlist and a service first
            // starts playback; the other then finds initialLoad false.
            if (initialLoad && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playItem(0);
                initialLoad = false;
            }
        }
    }

    /**
     * Named file holding the shuffle and repeat modes, separate from getPreferences, which holds
     * the list position and player state of this activity.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, OFF when none is stored. valueOf throws IllegalArgumentException for
     * a name that matches no constant. The fallback chain of playlist, service, then OFF is used
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        if (mode == null)
        {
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
     * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and the fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
        {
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
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's playback state name and current index when a playlist exists.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int selectedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selectedPosition == -1)
                selectedPosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, selectedPosition);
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
     * True only when both exist and the service's playlist is the same playlist as ours; most
     * controls and the broadcast receiver act on the service only in that case.
     */
    private boolean isPlayingOurPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The time view is forced visible so a stop never leaves it hidden mid-blink.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M there is no runtime write-settings grant, so this is true there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE is
     * treated as having no telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshSpinner()
    {
        // without the menu item yet, remember to start the spinner once the menu is created
        if (refreshMenuItem != null)
        {
            // The progress layout as action view turns the refresh item into a spinner; the
            // waiting request is then satisfied.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Puts the bar at 0 and the time at 0:00; used when playback stops.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the waiting flag too, so a spinner requested before the menu existed is not started
     * later.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshSpinning = false;
    }

    /**
     * Looked up fresh on each call. The bar is enabled only while the service plays our playlist;
     * then its maximum becomes the duration, progress and both time labels follow the service, the
     * progress ticker starts if playing, and a drag listener is installed. With no track the bar
     * just returns to 0.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingOurPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // Only when the title view has not been cached yet; playItem and onStop clear
                    // it to get here.
                    if (trackTitleView == null)
                        setTrackTitleText(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int audioDuration = audioService.getDuration();
                    // -1 means the duration is not known yet and is shown as 0:00.
                    if (audioDuration != -1)
                        setTotalTimeText(TimeFormatter.format(audioDuration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar view, int progress, boolean fromUser)
                    {
                        // Only user drags count. The seek reaches the service only while it plays
                        // our playlist, but the time label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingOurPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar view) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar view) {}
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed over as the manager's current playlist before the SAVE intent, since
     * the intent carries only the file name.
     */
    private void savePlaylistState()
    {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio111881_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_NAME);
        Audio111881_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Icons follow the stored modes rather than the playlist's fields.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION (-1) for a row that is being removed, is
     * ignored.
     */
    @Override
    public final void onTrackClick(int index)
    {
        if (index >= 0)
        {
            playItem(index);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio111881");
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the list index;
     * onContextItemSelected reads both back. The track info entry (group 6) is added only when the
     * item exists, and the sound and share entries only under their flags.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs telephony as well as the flag, matching the check in setItemAsSound.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio111881_activity_title);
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

    /**
     * Class names of the dashboard's items, which ParentChecker searches for this class.
     */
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

    @Override
    protected boolean isParentReachable()
    {
        return parentReachabilityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Back from the write-settings screen. If the grant is now present and a request is waiting,
     * the storage permission step continues with it; without the grant the waiting request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PERMISSION_REQUEST_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemId != -1)
                    handleStoragePermission(pendingRequestCode, pendingItemId);
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands our playlist to the service and starts its current index, or 0 without a
     * playlist. Pause and stop go to the service as intents. Previous and next move the service
     * when it plays our playlist; otherwise they only move our own index and redraw the list, and
     * with no playlist a toast says so.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent playNow = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playNow.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    playNow.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playNow);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio111881");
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
                if (isPlayingOurPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingOurPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat)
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a context entry by group id, with the item id as the list index. NO_ID and
     * unknown groups go to the base class; every listed group reports the item handled, even when
     * a null check stopped it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled;

        if (itemId != View.NO_ID)
        {
            switch (item.getGroupId())
            {
                // Sound entries: without the write-settings grant the settings screen is requested
                // first; with it the storage permission step runs. The break inside the if leaves
                // the switch before requestSettingsPermission.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(PERMISSION_REQUEST_ID_RINGTONE, itemId);
                            break;
                        }
                        requestSettingsPermission(PERMISSION_REQUEST_ID_RINGTONE, itemId);
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(PERMISSION_REQUEST_ID_NOTIFICATION, itemId);
                            break;
                        }
                        requestSettingsPermission(PERMISSION_REQUEST_ID_NOTIFICATION, itemId);
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(PERMISSION_REQUEST_ID_ALARM, itemId);
                            break;
                        }
                        requestSettingsPermission(PERMISSION_REQUEST_ID_ALARM, itemId);
                    }
                    break;

                // Uses the item's share text, or the station name when the built text is empty,
                // and sends it as plain text through ACTION_SEND.
                case 4:
                    if (shareAllowed)
                    {
                        Intent intent;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String text = buildNowPlayingText(audioItem);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, StationNames.getStationName(this, fallbackTitleId))
                                        : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Only marks the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable items that are not live streams can be cached.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent starts it. The intent's KEY_AUTOPLAY true is what
                            // AudioCacheServiceReceiver later checks before playing the cached
                            // track.
                            if (cacheService != null)
                            {
                                cacheService.downloadAudio(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent downloadMessage = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                                                    null,
                                                                    getApplicationContext(),
                                                                    AudioCacheService.class);
                                downloadMessage.putExtra(KEY_URI, audioItem.uri);
                                downloadMessage.putExtra(KEY_AUTOPLAY, true);
                                startService(downloadMessage);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio111881");
                        }
                    }
                    break;

                // Same as the previous case but with autoplay off, so the track is only cached.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadAudio(audioItem.uri, false, false);
                                break;
                            }
                            Intent downloadMessage = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                                                null,
                                                                getApplicationContext(),
                                                                AudioCacheService.class);
                            downloadMessage.putExtra(KEY_URI, audioItem.uri);
                            downloadMessage.putExtra(KEY_AUTOPLAY, false);
                            startService(downloadMessage);
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the entry does nothing.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case 14:
                {
                    playItem(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio111881");
                    break;
                }

                case 15:
                {
                    playItem(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio111881");
                    break;
                }

                // Pause and stop reach the service only when the chosen row is the current track
                // of the playlist it is playing.
                case 16:
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Restarts from the beginning: seeks to 0 when the row is the current track in the
                // service, and sets the cached progress for the row's uri to 0 whenever the cache
                // service is bound. The list is redrawn when either happened.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean refreshList;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            refreshList = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            refreshList = true;
                        }
                        else
                        {
                            refreshList = false;
                        }

                        if (refreshList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // With the cache service bound the item is deleted directly; otherwise
                            // a DELETE intent starts the service to do it.
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra(KEY_URI, audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * The base onCreate has already set the layout and toolbar. The controls stub is inflated
     * before the button lookups that follow, since findViewById does not see views still inside a
     * stub.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio111881_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking the
            // stub's.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept when already set, so a value chosen earlier survives.
        if (fallbackTitleId == -1)
            fallbackTitleId = StationNames.getDefaultStationId(this);

        boolean trackInfoActive;
        if (savedInstanceState != null)
        {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(TEMP_TRACK_INFO_VIEW);
            lastBadTrackInfoHtml = savedInstanceState.getString(TEMP_LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(TEMP_GETTING_TRACK_INFO);
            // The dialog counts as active when a fetch was pending or the info was on screen at
            // save time.
            trackInfoActive = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TEMP_TRACK_INFO_SCROLL, 0);

            statusText = savedInstanceState.getString(TEMP_STATUS_TEXT);
            // Shows the saved title at once instead of waiting for the service's next broadcast.
            if (statusText != null)
                setTrackTitleText(statusText);

            refreshSpinning = savedInstanceState.getBoolean(TEMP_REFRESH_SPINNER);
            refreshNeeded = savedInstanceState.getBoolean(TEMP_REFRESH_NEEDED);
            playlistIsExpandable = savedInstanceState.getBoolean(TEMP_PLAYLIST_EXPANDABLE);
        }
        else
        {
            trackInfoActive = false;
        }

        // Only a fresh start may auto-play; a recreated screen keeps whatever the service was
        // doing.
        initialLoad = savedInstanceState == null;

        // When the manager is not already working, this screen decides how to get its playlist;
        // when it is, the manager's broadcast will deliver the playlist and nothing new is
        // started.
        if (!Audio111881_PlaylistManager.isLoading(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this,
                                                         R.array.Audio111881_track_types,
                                                         R.array.Audio111881_track_files);
            if (playlistIsExpandable)
            {
                // Expandable playlists keep the refresh item in the menu. Example: with no dialog
                // active the saved file is accepted up to ONE_DAY (86,400,000 ms) old; with the
                // dialog active the limit passed is 0.
                refreshNeeded = true;
                // while track info is shown, reload the saved playlist regardless of its age
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? ONE_DAY : 0L);
            }
            else
            {
                // Non-expandable playlists are built right here from the four resource arrays,
                // with the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio111881/playlist_350193_377069_111881";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio111881_track_files,
                        R.array.Audio111881_track_titles,
                        R.array.Audio111881_track_descriptions,
                        R.array.Audio111881_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are computed now; on recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio111881_track_types,
                        R.array.Audio111881_track_files);
            }

            if (Audio111881_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 picks the theme colours; a swatch arriving later through onToolbarSwatchReady
        // repaints the controls.
        applyToolbarTint(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog fills
     * them before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach the
                // dialog's views through it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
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

            case GET_TRACK_INFO_DIALOG:
            {
                ProgressDialog loader = new ProgressDialog(this);
                dialog = loader;
                loader.setMessage(getString(R.string.getting_track_info));
                loader.setIndeterminate(true);
                // Back on the progress dialog stops the fetch and removes the dialog, so a later
                // request builds a new one and starts a new task.
                loader.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The screen's own menu is inflated first; the base overload then appends the preferences
     * item, so it comes after these entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                // Pinned as a toolbar action with its share icon.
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

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts here.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any running metadata task and drops the pending item and the service reference; the
     * blinker is stopped so it stops toggling the time view.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinker != null)
        {
            blinker.stop();
        }
    }

    /**
     * Items not handled here fall to the base class, which handles the preferences item and Up.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
            {
                // The visible row is saved first so refreshAdapter can scroll back to it once the
                // expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio111881");
                Analytics.trackDetailEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            // Repeat entries act only with a playlist; without one the item is passed on.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Prefers the service's now-playing text unless it is the no_track placeholder, adding
            // the current item's uri when flagged. Otherwise it uses our playlist's current item.
            // An empty result falls back to the station name.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, track);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getStationName(this, fallbackTitleId))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle entries set the mode and leave handled false, so the item also goes on
            // to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop goes to the service when known and counts as handled either way.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause, so the row survives even if the process is ended in the
        // background.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills and shows or
     * hides each section; for the progress dialog it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG)
        {
            // Skipped when the dialog is being shown for a fetch that has not finished, or before
            // its view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title.setText(trackInfoTitle);
                    else
                        title.setText(getString(R.string.track_has_no_title));
                }

                // headings without content are hidden
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            // Posted because the ScrollView has no laid-out height yet; scrolling
                            // after layout restores the saved offset.
                            scroll.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG)
        {
            // Read once so a cancel that clears the field meanwhile cannot change which item is
            // fetched.
            final AudioItem localItem = pendingTrackInfoItem;
            if (localItem != null)
            {
                if (localItem.type.isLiveStream())
                {
                    // A stream whose last metadata fetch failed is not fetched again. Its
                    // dialog opens at once with empty metadata.
                    if (isNewBadHtml(localItem.uri))
                    {
                        pendingTrackInfoItem = localItem;
                        // The callback remembers a stream whose metadata page could not be read.
                        MetadataFetchTask.ResultListener callback = new Audio111881$16(this, localItem);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{localItem.uri});
                    }
                    else
                    {
                        showTrackInfo(localItem, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = localItem;
                    // Local files and assets are read for tags by a metadata task; assets open
                    // from the app package, other items by uri.
                    TrackInfoListener callback = new Audio111881$17(this, localItem);

                    if (localItem.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = localItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; AssetMetadataTask closes the descriptor once read.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        }
                        catch (IOException e)
                        {
                            // On failure the fetch state is cleared and a runnable is posted to
                            // the main handler for this item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio111881$18(this, localItem));
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{localItem.uri});
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed, a toast says so, and the case is logged.
                if (handler != null)
                {
                    handler.post(new Audio111881$19(this));
                }
                // Logged even when no handler exists to post the cleanup.
                Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem check = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (check != null)
                    check.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode)
                {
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

                MenuItem check = subMenu.findItem(itemId);
                if (check != null)
                    check.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * One permission is requested at a time, so only the first result is checked. The stored item
     * index is used, and the pending pair is cleared whatever the outcome, including unknown codes
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_ID_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_ID_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ID_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Coming back to an expandable playlist, an EXPANDED status runs a fresh expansion and a SAVED
     * one reloads the file if it is at most a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio111881_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(ONE_DAY);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is under way; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch, dialog and title state. The dialog's scroll offset is read from the live
     * view only while the dialog is shown; otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingTrackInfoItem != null)
            state.putParcelable(TEMP_GETTING_TRACK_INFO, pendingTrackInfoItem);

        state.putString(TEMP_LAST_BAD_7_HTML, lastBadTrackInfoHtml);
        state.putBoolean(TEMP_TRACK_INFO_VIEW, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                state.putInt(TEMP_TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }

        state.putString(TRACK_TITLE, trackInfoTitle);
        state.putString(TRACK_ALBUM, trackInfoAlbum);
        state.putString(TRACK_ARTIST, trackInfoArtist);
        state.putString(TRACK_YEAR, trackInfoYear);
        state.putString(TRACK_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_DESCRIPTION, trackInfoDescription);
        state.putBoolean(TEMP_REFRESH_SPINNER, refreshSpinning);
        state.putBoolean(TEMP_REFRESH_NEEDED, refreshNeeded);
        state.putBoolean(TEMP_PLAYLIST_EXPANDABLE, playlistIsExpandable);
        state.putString(TEMP_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Picked up on each start so a change made in preferences takes effect on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds to the player unless a bind is already done or in flight; the connection callback
        // does the rest.
        if (!playerBound && !playerStarting)
        {
            playerStarting = true;
            Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in onStop when cacheBound is set.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when absent, and onStop unregisters and nulls it, so a
        // start never registers one twice.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
            filter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, filter);
        }

        // Works only if the player is already bound; otherwise playerConnection calls it once the
        // bind completes.
        updateSeekBar();
    }

    /**
     * onStop undoes the work of onStart. The order is: save an expandable playlist that is not yet
     * saved, cancel the cache sync, unbind the player, unregister the four receivers, then drop
     * the cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving, so two saves of the same file do not run at
        // once.
        if (playlistIsExpandable && !Audio111881_PlaylistManager.isSaving(this))
            savePlaylistState();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (playerBound)
        {
            unbindService(playerConnection);
            playerBound = false;
            playerStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropped so the next start looks the views up again, and so updateSeekBar refetches the
        // title.
        trackTitleView = null;
        seekBar = null;

        // Also clears a waiting spinner request, so a restart does not show a stale spinner.
        hideRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the controls bar background as it is. The text colour is always
     * forwarded, where -1 means theme colours in applyToolbarTint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int inverseSwatchRgb)
    {
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTint(inverseSwatchRgb);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's current playlist with the stored
     * modes, sync it to the service and refresh the list and icons; LOADED also saves it and
     * resumes blinking if paused. PLAYLIST_NOT_LOADED starts an expansion, and an ERROR with
     * status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old playlist, before it is replaced: allowed when the
                // service exists and either holds no playlist or holds the same one as ours.
                boolean permitSetIndex = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    permitSetIndex = false;
                }

                // Modes come from preferences so a reloaded file cannot override what the user
                // chose last.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio111881_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The installed playlist, with the stored modes applied, is written back
                    // through the manager.
                    savePlaylistState();

                    if (permitSetIndex)
                    {
                        // audioService is non-null here, because permitSetIndex is false whenever
                        // the service is missing.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.telvoto.malayalamradionews.Audio111881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean permitSetIndex = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    permitSetIndex = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio111881_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    if (permitSetIndex)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Hidden whether or not the manager had a playlist to deliver.
                hideRefreshSpinner();
            }
            else if (!"com.telvoto.malayalamradionews.Audio111881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.telvoto.malayalamradionews.Audio111881.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatusString = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track of this playlist that "Download and play" has cached plays as a clicked one.
            if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null)
            {
                // The broadcast's source uri is looked up in our playlist; -1 means the track is
                // not in it and nothing plays.
                int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                if (index >= 0)
                    playItem(index);
            }
        }
    }

    /**
     * Applies the player's broadcasts to the controls, but only while the service plays our
     * playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingOurPlaylist())
            {
                if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                    // The state extra carries a PlaybackState constant name; valueOf turns it back
                    // into the enum.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Preparing already shows the pause button and resets the time so the
                        // screen reacts before audio starts.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitleText(audioService.getNowPlayingText());
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            // A real title is blanked on stop; the no_track placeholder is left
                            // showing.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitleText("");
                            break;

                        case Playing:
                            // updateSeekBar reads the new duration and restarts the once-a-second
                            // ticker.
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            break;

                        // Paused shows play and blinks the time until playback resumes or stops.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // refresh the list to highlight the current track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra reads as 0.
                        int pos = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                }
                else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0)
                    {
                        // A text that arrives after a stop does not replace the blanked title,
                        // unless the title is the no_track placeholder.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                    else
                    {
                        // An empty or missing text shows the no_track placeholder.
                        nowPlaying = getString(R.string.no_track);
                    }

                    setTrackTitleText(nowPlaying);
                }
                else if (!"com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)
                        && "com.telvoto.malayalamradionews.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // brings the cache states of the playlist's items in line with the player and the cache files
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Set by whoever creates the task, before execute; doInBackground reads the playlist and
         * both services through it.
         */
        Audio111881 activity;

        /**
         * Runs off the UI thread. For each playlist item it clears the persistent flag when
         * caching is off or the file is gone, starts queued downloads when auto-download is on,
         * stops stale playing or streaming states, and gives the current item the service's live
         * state. It returns true when any state changed.
         */
        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean updated;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty placeholder item stands
                    // in, so no item here counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    updated = false;
                    // The loop checks isCancelled each step so onStop's cancel ends it early.
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A persistent entry stays persistent only while caching is
                                // available and its file is present; otherwise the flag is
                                // cleared.
                                if (cacheItem.persistent && !(cacheEnabled && activity.isCacheFilePresent(uri)))
                                {
                                    activity.cacheService.setPersistent(uri, false);
                                    updated = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only with auto-download on, and
                                // only for downloadable items that are not live streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadAudio(item.uri, false, false);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item mirrors the player: STREAMING or PLAYING while it
                            // plays, PAUSED while paused; a stopped player leaves its state as set
                            // above.
                            if (samePlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the player only the persistent flags can be checked.
                    int n = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)
                                    && activity.cacheService.getItem(uri).persistent
                                    && !(cacheEnabled && activity.isCacheFilePresent(uri)))
                            {
                                activity.cacheService.setPersistent(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            else
            {
                updated = false;
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list is redrawn only for an uncancelled run that changed something, and only while
         * the activity still has its RecyclerView.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
