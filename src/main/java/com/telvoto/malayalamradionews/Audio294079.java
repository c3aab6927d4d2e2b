/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, while AudioService does the playing and AudioCacheService keeps downloads and
 * per-track progress. The playlist is either built at once from the Audio294079 resource arrays or
 * loaded, expanded and saved as a JSON file by Audio294079_PlaylistManager. In that case
 * PlaylistManagerReceiver adopts the manager's current playlist and syncServicePlaylist hands it
 * to the service. onStart binds both services and registers the broadcast receivers, and onStop
 * undoes both, so service broadcasts drive the seek bar, time labels, title and play/pause buttons
 * in between. Track info uses progress dialog 3 while a metadata task runs, then dialog 2. Setting
 * a ringtone passes through the write-settings screen, then the storage permission, then
 * SetRingtoneService.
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
 * The activity is its own click listener for the transport buttons and its own track click and
 * context-menu listener for the PlaylistAdapter rows, so onClick, onTrackClick and
 * onCreateTrackContextMenu all land here.
 */
public class Audio294079 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    private static boolean firstRun = true;

    /**
     * One checker is shared by every instance of the activity; isParentReachable asks it whether
     * the parent is reachable under the "material" key.
     */
    private static AndromoActivity.ParentChecker fallbackChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the primary color from onToolbarSwatchReady, which paints it behind the music
     * controls; it is left unchanged when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Holds the last text given to setTrackTitle, even when no title view was found. It is saved
     * as "StatusText" and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Filled from the binder in playerConnection and set back to null in onDestroy, so nearly
     * every path checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * True from the cache connection's onServiceConnected until onStop unbinds it, so the unbind
     * happens only after a successful bind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Only cancelled and cleared in onStop; a task still running would otherwise keep touching the
     * cache service after the activity stops.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated by onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * Saved scroll offset of the track info text, restored by a posted scrollTo in onPrepareDialog
     * and reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the content of the track info dialog. setTrackInfo or the file
     * metadata listener fills them, and they are saved and restored so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog(3) reads it, and it is saved as "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL recorded by the last stream metadata error; isNewBadHtml compares against it. It is
     * volatile, so a write from the fetch callback is seen by readers on other threads.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * True when the resource-defined tracks must go through the playlist manager. onCreate uses it
     * to choose the loading path, onRestart to reload, and onStop to save.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create. Whichever of onServiceConnected or refreshPlaylistView first
     * sees both a playlist and a service may start track 0, then clears it so this happens at most
     * once.
     */
    private boolean needsInitialLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item. It is null before onCreateOptionsMenu runs or when the refresh action
     * was removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is showing. The OK button and cancel clear it, and it is
     * saved so the dialog state survives recreation.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. After onServiceConnected adopts the service's list, both sides can
     * hold the same object, so changes made through one are seen by the other.
     */
    private Playlist playlist;
    private CacheServiceHolder cacheController;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starts at -1, meaning unset, and onCreate replaces it with StationNames.getDefaultStationId.
     * It is later passed to StationNames.getStationName when share text falls back to a station
     * name.
     */
    int themeColor = -1;

    /**
     * Pending ringtone request: type 1, 2 or 3 selects ringtone, notification or alarm and doubles
     * as the permission request code; index is the track position. Both are -1 when nothing is
     * pending and go back to -1 after every outcome.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the current toast
     * instead of stacking another one.
     */
    private Toast toast = null;

    /**
     * Starting tints for the control icons; applyThemeColors replaces both from the toolbar theme
     * or the swatch color.
     */
    private int iconColor = -536870913;
    private int dimIconColor = -536870913;

    /**
     * serviceBound follows playerConnection. serviceStarting blocks a second bind while one is in
     * flight, and onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * These flags decide which context-menu actions appear and whether their selections act. The
     * three ringtone-type actions start off, and sharing starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    // Toggled on each blink of the current time text
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed on the main thread, so posted runnables run on the
     * UI thread even when they are posted from metadata task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connects to AudioService and reconciles its playlist with this activity's. A non-empty
     * service list with the same identity is adopted, and an empty or missing one is replaced with
     * ours. A non-empty list of another playlist is left alone.
     */
    private final ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder whose serviceReference yields an AudioService;
            // any other binder fails the cast.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service is shown by blinking the current-time label, the same as the Paused
            // broadcast does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist svcList = audioService.getPlaylist();

                if ((svcList != null) && (svcList.size() != 0))
                {
                    // Adopting the service's own object keeps the current index and playback state
                    // that the adapter draws identical to what the service plays.
                    if (playlist.isSamePlaylist(svcList))
                    {
                        playlist = svcList;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(svcList);
                        }
                    }
                }
                else
                {
                    // The service has nothing to play, so it receives this playlist with player
                    // type 0 and autoplay off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                if (needsInitialLoad)
                {
                    // On a fresh create: a stopped service starts track 0, and so does a service
                    // paused on another playlist. A service that is playing or paused on this
                    // playlist is left alone.
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist()))))
                    {
                        playTrack(0);
                    }
                    // Cleared whether or not playback started, so the initial start is tried only
                    // once.
                    needsInitialLoad = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService and asks it to load this activity's cache file,
     * "Audio294079_cache.dat".
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            cacheService.requestCache("Audio294079_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // cacheService keeps its last value, so isCachedFileAvailable and the context actions
            // can still call it after a disconnect.
            cacheController = null;
        }
    };

    /**
     * Each tick of the BlinkTimer flips the current-time label between visible and invisible,
     * which marks a paused track; stopBlinking makes it visible again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // blinkVisible holds the state the label takes on this tick. Starting from false,
                // the first tick hides the label and the second shows it.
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
     * Refreshes the seek bar and time label, then posts itself again after 1000 ms only while the
     * service is playing. It stops at the first tick after playback stops; updateSeekBar restarts
     * it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the label then falls
                    // back to 0:00.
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
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item as title plus bracketed artist, album and year, skipping
     * empty parts, plus the URI when the item allows sharing it, then wraps the result in
     * listening_to. For example title "Song", artist "Ann", album "Live" gives "Song (Ann, Live)";
     * with only the album it gives "Song (Live)".
     */
    private String buildTrackLabel(AudioItem item)
    {
        String label;

        if (item != null)
        {
            label = item.title;
            if ((label != null) && (label.length() > 0))
            {
                String artistName = item.artist;
                String albumName = item.album;
                String trackYear = item.year;

                boolean hasArtist = ((artistName != null) && (artistName.length() > 0));
                boolean hasAlbum = ((albumName != null) && (albumName.length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));
                // The bracket is added only when at least one of artist, album or year is
                // non-empty, so a bare title stays unbracketed.
                if ((hasArtist) || (hasAlbum) || (hasYear))
                {
                    label += " (";
                    if (hasArtist)
                    {
                        label += artistName;

                        if (hasAlbum)
                        {
                            label += ", " + albumName;
                        }

                        if (hasYear)
                        {
                            label += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        label += albumName;
                        if (hasYear)
                        {
                            label += ", " + trackYear;
                        }
                    }
                    else if (hasYear)
                    {
                        label += trackYear;
                    }

                    label += ")";
                }

                // The URI is appended after a space, for example "Song (Ann) http-uri", when
                // shouldShareUri says the item may show it.
                if (item.shouldShareUri())
                {
                    if (label.length() > 0)
                    {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
            else
            {
                // An item without a title is described by its URI alone, with no artist, album or
                // year and no duplicate URI. With neither title nor URI the label is empty.
                boolean hasURI = ((item.uri != null) && (item.uri.length() > 0));
                if (hasURI)
                {
                    label = item.uri;
                }
                else
                {
                    label = "";
                }
            }
        }
        else
        {
            label = "";
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Second step of setting a sound: records type and index, then either acts at once when
     * storage writing is already granted, or asks for WRITE_EXTERNAL_STORAGE. The type is the
     * request code, so onRequestPermissionsResult knows which kind to set.
     */
    private void requestStoragePermissionForSet(final int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        boolean hasStoragePermission = (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasStoragePermission)
        {
            // True when the user denied the permission before; a confirm dialog then explains why
            // before the system prompt is shown.
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldExplain)
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code comes from the field, not the parameter, so
                                    // it is whatever was pending when the user pressed OK.
                                    ActivityCompat.requestPermissions(Audio294079.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining drops the pending request, so a later permission
                                    // result cannot reuse a stale index.
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                                }
                            }
                        },
                    new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface arg0)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // Here the code is asked for straight away; the answer arrives in
                // onRequestPermissionsResult with this type as requestCode.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Permission is already held; types other than 1, 2 and 3 fall through and do nothing,
            // and the pending values are cleared in either case.
            switch (type)
            {
            case 1:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than the
     * given number of milliseconds. The answer comes back as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long cacheMilliseconds)
    {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.action.LOAD", null, this, Audio294079_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio294079_playlist.json");
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. With real metadata the title gains the
     * current song and a status block of listener counts and bitrate. Otherwise only the item's
     * title is used. Artist, album and year are cleared because stream metadata has none.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // The comparison is by reference with what StreamMetadata.empty() returns, so only that
        // exact object counts as no data.
        if ((metadata != null) && (metadata != StreamMetadata.empty()))
        {
            String separator = System.getProperty("line.separator");
            // For an item titled "Radio" playing song "Tune", the title becomes "Radio", two line
            // separators, then "Tune"; an empty song title leaves just "Radio".
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // A non-zero status reads as online. Each count is formatted into its own string
            // resource, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a metadata fetch. The task and item are cleared first, so a cancel of the progress
     * dialog no longer finds a task. The dialog switch is posted to the handler, so it runs on the
     * UI thread even when called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);

                        setTrackInfo(item, metadata);
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);

                        // The analytics label depends only on whether this URI equals the one
                        // recorded by the last metadata error.
                        if (isNewBadHtml(item.uri))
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
     * Shuffle on shows the shuffle icon in full icon color. Sequential, or any other mode, resets
     * the icon and dims it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, redraws the
     * indicator, persists the mode under PLAYLIST_MODE and shows the optional toast.
     * getShuffleMode later reads the stored value, so the preference decides the mode across
     * restarts.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist svcList = (audioService != null ? audioService.getPlaylist() : null);
        if (svcList != null)
        {
            svcList.shuffleMode = mode;
            // The service list is shuffled only if ours is missing or its order differs from the
            // one just produced for ours. When both sides hold the same object, hasSameOrder
            // decides whether a second shuffle is skipped.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!svcList.hasSameOrder(playlist))))
            {
                svcList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so the next getShuffleMode already reads the new name.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Draws the repeat indicator: the repeat icon dimmed for off, the repeat-one icon in full
     * color for one track, and the repeat icon in full color for all tracks. Any other value is
     * drawn as off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            switch (mode)
            {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and this playlist, redraws the indicator, persists it
     * under REPEAT_MODE and shows the optional toast. A null toast message, as the options menu
     * passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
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

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which must switch on the button code. Back or a tap
     * outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                          DialogInterface.OnCancelListener cancelListener)
    {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is on and the
     * service is playing this playlist, so another playlist's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = ((playing) && (isPlayingCurrentPlaylist()));

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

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

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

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

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at the cache
     * service's path for it exists on disk.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && (new File(cacheService.getFilePath(uri)).exists());
    }

    /**
     * False for a null URI or for the URL that failed last, so onPrepareDialog skips refetching a
     * stream whose metadata request just failed.
     */
    private boolean isNewBadHtml(String trackUri)
    {
        return (trackUri != null) && (!trackUri.equals(lastBadTrackInfoHtml));
    }

    /**
     * First step when the app cannot write system settings: a confirm dialog, then the system
     * write-settings screen for this package with request code 50. onActivityResult picks up from
     * there using the pending fields stored here.
     */
    private void requestWriteSettingsPermission(final int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package URI opens the settings page for this app directly,
                            // rather than the list of all apps.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        }
                    }
                },
            new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newList)
    {
        if ((audioService != null) && (newList != null))
        {
            Playlist svcList = audioService.getPlaylist();

            if (svcList != null)
            {
                Playlist.prepare();

                // When the service list is equal to this activity's playlist, no index search is
                // needed and only the playback state is copied.
                if (!svcList.isEqualTo(playlist))
                {
                    // A different playlist identity means the new list is unrelated to what the
                    // service plays, so the service keeps its list.
                    if (!svcList.isSamePlaylist(newList))
                    {
                        return;
                    }

                    // The service list's current index is trusted only if it points at the item
                    // the service reports as current. Otherwise that item is looked up in the new
                    // list, by item first and by URI second. For example, if item lookup gives -1
                    // but the URI is at row 4, row 4 becomes current.
                    int foundIndex = svcList.getCurrentIndex();

                    if ((foundIndex == -1) ||
                        (!AudioItem.areSame(svcList.getItem(foundIndex), audioService.getCurrentItem())))
                    {
                        AudioItem refItem = audioService.getCurrentItem();
                        if (refItem != null)
                        {
                            foundIndex = newList.indexOf(refItem);
                            if (foundIndex == -1) { foundIndex = newList.indexOfUri(refItem.uri); }
                        }
                        else
                        {
                            foundIndex = -1;
                        }
                    }

                    // An index of -1 leaves the new list's own current index in place.
                    if (newList.isValidIndex(foundIndex))
                    {
                        newList.setCurrentIndex(foundIndex);
                    }
                }

                // Copies the service's playback state, so the new list reports playing or paused
                // the same way as the list it replaces.
                newList.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service has no list or the list identities match; the service then
            // plays from the new list with player type 0.
            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the icon colors. An argument of -1 means take the primary text color of the toolbar
     * theme; any other value is used as is. The dim color is the theme's secondary text color for
     * it. Then the play, pause, prev and next icons and the time and title texts are tinted.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int theme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                iconColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, theme));
            }
        }
        else
        {
            iconColor = textColor;
        }
        // Without a toolbar theme attribute the dim color stays equal to the icon color.
        dimIconColor = iconColor;

        int theme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            dimIconColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, theme), iconColor);
        }

        ImageView playIcon = ((ImageView)findViewById(R.id.play));
        if (playIcon != null)
        {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = ((ImageView)findViewById(R.id.pause));
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = ((TextView)findViewById(R.id.track_title));
        if (titleText != null)
        {
            titleText.setTextColor(iconColor);
        }

        TextView timeText = ((TextView)findViewById(R.id.time_current));
        if (timeText != null)
        {
            timeText.setTextColor(iconColor);
        }

        ImageView prevIcon = ((ImageView)findViewById(R.id.prev));
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = ((ImageView)findViewById(R.id.next));
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Both mode indicators are tinted dim here whatever their mode; updateShuffleIndicator and
        // updateRepeatIndicator give the active one its full color again.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = ((TextView)findViewById(R.id.time_total));
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(iconColor);
        }
    }

    /**
     * Final step of setting a sound, after both permissions. It needs mounted external storage,
     * refuses live streams, and refuses ringtones on devices without phone service. Otherwise it
     * hands the item, the playlist folder and the type to SetRingtoneService, whose RINGTONE_SET
     * or ERROR broadcast reports the outcome.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts. A read-only or removed card takes the no-external-storage
        // toast, which names the sound type.
        boolean hasStorage = (Environment.MEDIA_MOUNTED.equals(state));

        if (hasStorage)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                            Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The folder lets the service locate the item's file the same way the
                        // asset path is built in onPrepareDialog.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = ((TextView)findViewById(R.id.time_total));
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts a track by index. It moves this playlist's cursor, hands the playlist to the service
     * and sends the play action with TRACK_INDEX. With no adapter item at that index, or no
     * service yet, only the cursor moves.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so the index must be an adapter row as well as a
        // playlist index.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem toPlay = (adapter != null ? adapter.getItem(index) : null);

        if ((toPlay != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updateSeekBar take the service's now-playing
            // text again, because it sets the title only while this view is null.
            trackTitleView = null;

            // If the service was not bound yet, it is bound with the same intent;
            // onServiceConnected then updates the seek bar.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = ((TextView)findViewById(R.id.time_current));
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Callers pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName = null;

        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            ringtoneTypeName = (getString(R.string.ringtone));
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneTypeName = (getString(R.string.notification_sound));
            break;

        case RingtoneManager.TYPE_ALARM:
            ringtoneTypeName = (getString(R.string.alarm_sound));
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * statusText is recorded even when the view is missing, so the text is saved with the state
     * and shown after recreation.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = ((TextView)findViewById(R.id.track_title));
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the JSON
     * afterwards. An empty shell with this playlist's id, the persisted modes and the owner class
     * is registered first as the manager's current playlist. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294079_PlaylistManager.class);

        // The id ties this list to the one in onCreate, so isSamePlaylist comparisons with the
        // service's list still match after a refresh.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio294079/playlist_350193_377069_294079";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Playlist newList = playlistExpander.build();
        Audio294079_PlaylistManager.setCurrentPlaylist(newList);

        // The manager receives resource ids, not arrays, and reads files, titles, descriptions and
        // track types itself.
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294079_track_files);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294079_track_titles);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294079_track_descriptions);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294079_track_types);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio294079_playlist.json");
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist. The adapter is created once and later only told about the new
     * list. The list is scrolled back to the row saved by savePlaybackPosition, and the initial
     * start is tried if it has not run yet.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio294079);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's own file, separate from getPrefs, which keeps the
            // modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Same rule as in onServiceConnected: start track 0 when the service is stopped, or
            // paused on another playlist. Whichever of the two runs when both playlist and service
            // exist does it.
            if ((needsInitialLoad) && (playlist != null) && (audioService != null))
            {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSameList)))
                {
                    playTrack(0);
                }

                needsInitialLoad = false;
            }
        }
    }

    /**
     * Shared preference file for shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF. An unknown stored name makes valueOf
     * throw IllegalArgumentException. valueOf never returns null, so the fallbacks below run only
     * when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

        return mode;
    }

    /**
     * Reads the persisted shuffle mode, defaulting to SEQUENTIAL, with the same rules as
     * getRepeatMode: an unknown stored name throws, and the fallbacks run only without
     * preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex, plus this playlist's playback state name
     * and current index, in the activity's own preferences. It runs in onPause and before a
     * refresh, and does nothing before the layout manager exists.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            // When no row is fully visible, NO_POSITION (-1) is stored as 0, so
            // refreshPlaylistView scrolls to the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) { firstVisible = 0; }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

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
     * True only when the service is connected and plays a list with the same identity as this one.
     * Seek bar, buttons, prev/next and all service broadcasts are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The label is made visible again, because the blinker may have stopped on a tick that hid it.
     */
    private void stopBlinking()
    {
        if ((progressBlinker != null) && (currentTimeView != null))
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android 6.0 (API 23) there is no separate write-settings grant, so writing is always
     * allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
     * tablet without a modem, counts as none.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Shows the progress layout in place of the refresh icon. Before the menu exists it only sets
     * refreshSpinning, which onCreateOptionsMenu replays.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Sets the seek bar and current-time label back to zero, finding the seek bar first if onStop
     * dropped it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Puts the refresh icon back and clears any deferred spinner request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Brings the seek bar up to date with the service. It is looked up again on each call because
     * onStop drops it. It is enabled only while the service plays this playlist, and then gets
     * max, position, total time and a 1000 ms update loop when playing.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingCurrentPlaylist()))
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, which
                    // playTrack and onStop force by dropping it.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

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

                    // A duration of -1 is shown as 0:00 in the total-time label.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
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

                // User drags seek the service only while it plays this playlist; the time label
                // follows the drag in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                    {
                        if ((fromUser) && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(position);
                            }

                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Disabled while the service plays another playlist or is not connected.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Registers this playlist as the manager's current one before the SAVE request, so the manager
     * writes this object to the JSON file; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.action.SAVE", null, this, Audio294079_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio294079_playlist.json");
        Audio294079_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (progressBlinker != null)
        {
            progressBlinker.start();
        }
    }

    /**
     * Redraws both indicators from the persisted modes rather than from either playlist object.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Row clicks with negative positions, such as NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio294079");
        }
    }

    /**
     * Builds a row's context menu. The group id selects the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position;
     * onContextItemSelected reads both back. Rows outside the playlist get no menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check in
            // setAsRingtoneOrSound.
            if ((ringtoneAllowed) && (hasPhoneService()))
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio294079_activity_title);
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
     * Parent classes come from the activity_000_classes string array.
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
        return fallbackChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Returns from the write-settings screen opened with request code 50. The grant is checked
     * again with canWriteSettings instead of trusting resultCode. If granted, the pending type and
     * index continue to the storage permission step; otherwise they are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            boolean granted = canWriteSettings();

            if (granted)
            {
                if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1))
                {
                    requestStoragePermissionForSet(pendingPermissionType, pendingPermissionIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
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
     * Handles the control buttons. Play, pause and stop go to the service as intents. Prev and
     * next go to the service only while it plays this playlist; otherwise they just move this
     * list's cursor and redraw without playing. The shuffle indicator toggles, and the repeat
     * indicator cycles.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            switch (id)
            {
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at this playlist's current index, or 0 when there is no
                    // playlist.
                    intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio294079");
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Only the cursor moves; nothing plays until the user presses play or taps a
                    // row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    // The toggle reads the persisted mode, so it flips SEQUENTIAL to SHUFFLE and
                    // any other value to SEQUENTIAL.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

            case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                    // announced by a toast.
                    switch (repeatMode)
                    {
                    case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        }
                        break;

                    case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        }
                        break;

                    case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Decodes a context action from the item's group id and the row index from its item id, as set
     * in onCreateTrackContextMenu. Every group listed here counts as handled even when its allowed
     * flag blocks it, so only other groups reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        final int selectedItemIndex = item.getItemId();
        if (selectedItemIndex != -1)
        {
            switch (item.getGroupId())
            {
            case 1:
                // Set as ringtone
                if (ringtoneAllowed)
                {
                    // With settings writing allowed the flow skips to the storage permission;
                    // otherwise the write-settings screen comes first and onActivityResult resumes
                    // from there.
                    if (canWriteSettings())
                    {
                        requestStoragePermissionForSet(1, selectedItemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, selectedItemIndex);
                    }
                }
                handled = true;
                break;

            case 2:
                // Set as notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionForSet(2, selectedItemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, selectedItemIndex);
                    }
                }
                handled = true;
                break;

            case 3:
                // Set as alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionForSet(3, selectedItemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, selectedItemIndex);
                    }
                }
                handled = true;
                break;

            case 4:
                // Share
                if (shareAllowed)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem itemToShare = playlist.getItem(selectedItemIndex);
                        if (itemToShare != null)
                        {
                            // Share text comes from buildTrackLabel; an empty label is replaced by
                            // listening_to with the station name.
                            String trackLabel = buildTrackLabel(itemToShare);

                            if (trackLabel.length() == 0)
                            {
                                trackLabel = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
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

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;

            case 6:
                // Track info
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(selectedItemIndex);
                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();

                        // pendingItem must be set before showDialog(3), because onPrepareDialog(3)
                        // reads it to start the fetch.
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;

            case 11:
                // Download and play
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(selectedItemIndex);

                    // Only downloadable, non-live items are downloaded. With the cache service
                    // bound it is called directly; otherwise an intent starts it with AUTOPLAY
                    // true, and AudioCacheServiceReceiver plays the track once it is cached.
                    if ((downloadItem != null) && (downloadItem.isDownloadable()) && (!downloadItem.type.isLiveStream()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadAudio(downloadItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio294079");
                    }
                }
                handled = true;
                break;

            case 12:
                // Download only
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(selectedItemIndex);

                    if ((downloadItem != null) && (downloadItem.isDownloadable()) && (!downloadItem.type.isLiveStream()))
                    {
                        if (cacheService != null)
                        {
                            // Same as download and play, but with autoplay off, so the cached
                            // track is not started.
                            cacheService.downloadAudio(downloadItem.uri, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            // Cancelling needs the bound cache service; without it this does nothing.
            case 13:
                // Cancel download
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem downloadItem = playlist.getItem(selectedItemIndex);

                    if (downloadItem != null)
                    {
                        cacheService.cancelDownload(downloadItem.uri);
                    }
                }
                handled = true;
                break;

            // Both play groups start the selected row through playTrack.
            case 14:
            case 15:
                // Play
                playTrack(selectedItemIndex);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio294079");
                handled = true;
                break;

            case 16:
                // Pause
                if ((audioService != null) && (playlist != null))
                {
                    // Pause acts only when the service plays this playlist and the selected row is
                    // its current track; pausing another row does nothing.
                    boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex);
                    if (isPlayingItem)
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;

            case 17:
                // Stop
                if ((audioService != null) && (playlist != null))
                {
                    boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex);
                    if (isPlayingItem)
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;

            // Clears saved progress. The current track is also seeked to 0 in the service; any
            // other track only has its cached progress set to 0. The rows are redrawn when
            // something changed.
            case 18:
                // Clear playback progress
                if ((audioService != null) && (playlist != null))
                {
                    boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex);
                    boolean updateList = false;

                    if (isPlayingItem)
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(selectedItemIndex), 0);
                        }
                        updateList = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(selectedItemIndex), 0);
                        updateList = true;
                    }

                    if (updateList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19:
                // Delete download
                if (playlist != null)
                {
                    AudioItem deleteItem = playlist.getItem(selectedItemIndex);

                    if (deleteItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(deleteItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            }
        }

        if (!handled)
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the screen, restores the saved state and picks how the playlist appears. If the
     * manager is idle and the tracks are expandable, it loads the JSON; if not expandable, it
     * builds the list from resources at once. If the manager is busy, its broadcast delivers the
     * list. Ads, rotation and theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio294079_activity_title);

        // The music controls are inflated into the stub; with NO_ID the inflated root keeps the id
        // from its own layout instead of taking the stub's.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons only
        // need their listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up Recycler view

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler must exist in audio_main; it is used without a null check here.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = StationNames.getDefaultStationId(this);
        }

        boolean trackInfoPending;

        if (savedInstanceState != null)
        {
            // A dialog that was showing or a fetch that was in progress both count as track info
            // pending, which changes how the playlist is loaded below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = (showingTrackInfo) || (pendingItem != null);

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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Only a fresh create may start track 0 on its own; recreation keeps whatever the service
        // is doing.
        needsInitialLoad = (savedInstanceState == null);

        // While the manager is loading or expanding, starting another load is skipped and its
        // broadcast is awaited.
        if (!Audio294079_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio294079_track_types, R.array.Audio294079_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Normally a saved playlist up to 24 h old is accepted (24 × 60 × 60 × 1000 =
                // 86,400,000 ms). While track info is pending the maximum age is 0.
                long cacheMilliseconds = ((!showingTrackInfo) && (!trackInfoPending)) ? (24 * 60 * 60 * 1000) : 0;
                loadPlaylist(cacheMilliseconds);
            }
            else
            {
                // Not expandable, just configure presets

                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Same id as in expandPlaylist, so lists built either way are seen as the same
                // playlist by isSamePlaylist.
                playlistExpander.id = "Audio294079/playlist_350193_377069_294079";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio294079_track_files,
                    R.array.Audio294079_track_titles, R.array.Audio294079_track_descriptions, R.array.Audio294079_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation these values came from the saved state, so they are computed only
            // on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio294079_track_types, R.array.Audio294079_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the spinner is requested, and kept until the menu
            // exists.
            if (Audio294079_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = ((LinearLayout)findViewById(R.id.contentAdLayout));
        AdManager.setupAds(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 means icon colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // text color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while it is fetched. Other ids go to
     * super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        case 2:
            // Track info
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear the flag, so a closed dialog is not reshown
                            // after recreation.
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
                .create();
            break;

        case 3:
            {
                // Progress while track info is fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog stops the fetch and drops it only
                            // when a task exists; without a task the dialog just closes.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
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
     * Inflates the options menu. Share is kept as an always-visible icon or removed; refresh is
     * kept only when needRefreshAction is set. A spinner requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a startRefreshAnimation call that ran before refreshMenuItem existed.
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any running metadata fetch, drops the service reference and stops the blinker.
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

        pendingItem = null;

        audioService = null;
        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }
    }

    /**
     * Handles the options menu. Items that leave success false, such as the shuffle items, are
     * also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success = false;

        switch (item.getItemId())
        {
        // This item always reports that there is no current track.
        case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
            }
            break;

        case R.id.refresh:
            {
                // The list position is saved first, so refreshPlaylistView can scroll back to it
                // once the expanded list arrives.
                savePlaybackPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio294079");
                Analytics.trackDetailEvent("Audio", "Refresh", null);
                success = true;
            }
            break;

        // The repeat items act only once a playlist exists.
        case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
            }
            break;

        case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
            }
            break;

        case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
            }
            break;

        // Share text comes from the service's now-playing text when it has a track, skipping the
        // no_track placeholder and adding the URI when allowed. Otherwise it comes from this
        // playlist's current item. Failing both, it names the station.
        case R.id.share:
            {
                Intent intent = null;
                String text = "";

                String trackTitle = "";
                String trackLabel = "";

                if ((audioService != null) && (audioService.hasTrack()))
                {
                    trackTitle = audioService.getNowPlayingText();

                    // The no_track placeholder counts as no title, so it is never shared.
                    boolean hasTrack = ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))));
                    if (hasTrack)
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // With no usable title the URI alone becomes the text, for example "some-uri"
                    // rather than "listening to ... some-uri".
                    if ((currentItem != null) && (currentItem.shouldShareUri()))
                    {
                        String uri = currentItem.uri;

                        if (text.length() > 0)
                        {
                            text += " " + uri;
                        }
                        else
                        {
                            text = uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Used when the service has no track; the label then comes from the playlist's
                    // current item.
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackLabel = buildTrackLabel(currentItem);
                    text = trackLabel;
                }

                // Last fallback: listening_to with the station name for themeColor.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                success = true;
            }
            break;

        // The shuffle items persist the mode silently, without a toast.
        case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

        case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

        case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                success = true;
            }
            break;
        }

        if (!success)
        {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    /**
     * Saves the scroll row and playback state on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * Fills dialogs before they show. For 2, each section (artist, album, year, stream status,
     * description) is shown with its heading and line only when its text is non-empty. For 3, the
     * metadata fetch for pendingItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Nothing is filled when the dialog is not flagged as showing, or before its view was
            // inflated.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String title = trackInfoTitle;
                    // An empty or missing title shows track_has_no_title.
                    if ((title != null) && (title.length() > 0))
                    {
                        titleText.setText(title);
                    }
                    else
                    {
                        title = getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                }
                String label;

                // The artist, album, year, status and description blocks repeat one pattern:
                // heading, divider line and text are shown together or hidden together.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                label = trackInfoArtist;
                if ((label != null) && (label.length() > 0))
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(label);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                label = trackInfoAlbum;
                if ((label != null) && (label.length() > 0))
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(label);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                label = trackInfoYear;
                if ((label != null) && (label.length() > 0))
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(label);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                label = trackInfoShoutcast;
                if ((label != null) && (label.length() > 0))
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(label);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                label = trackInfoDescription;
                if ((label != null) && (label.length() > 0))
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(label);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog's views are laid out and
                            // the saved offset can be reached.
                            scrollView.post(new Runnable()
                                {
                                    @Override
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
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Progress dialog: picks the fetch by item kind. Live streams use MetadataFetchTask,
            // assets use AssetMetadataTask and other files use FileMetadataTask.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream whose URL failed last time is not fetched again; its info is shown
                    // at once without metadata.
                    if (isNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
                        {
                            @Override
                            public void onResult(StreamMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Records the failing URL, so isNewBadHtml is false for it on the
                                // next attempt.
                                lastBadTrackInfoHtml = url;
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    // File metadata listener. It ends the fetch, takes title, artist, album and
                    // year from the metadata (keeping the item's title when none is found) and
                    // switches from dialog 3 to dialog 2.
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata)
                        {
                            String title = (metadata != null) ? metadata.title : null, artist = (metadata != null) ? metadata.artist : null, album = (metadata != null) ? metadata.album : null, year = (metadata != null) ? metadata.year : null;
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);

                            // A null or empty metadata title falls back to the item's title.
                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Assets are opened through AssetManager.openFd, so the task receives a file
                    // descriptor rather than a URI.
                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // For folder "sounds" and uri "a.mp3" the path is "sounds/a.mp3"; a
                            // null or empty folder leaves "a.mp3".
                            String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + uri : uri;
                            task.execute(getAssets().openFd(path));
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, info is shown from the item alone, on
                            // the UI thread through the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            setTrackInfo(item, StreamMetadata.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed by a post to the handler.
                if (handler != null)
                {
                    handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                }

                Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the persisted modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                // Any repeat value not listed checks the off entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode)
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

                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request. Codes 1, 2 and 3 come from
     * requestStoragePermissionForSet and set the matching sound type for the pending row. A
     * denial, or an empty grantResults from an interrupted request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        boolean handled = false;

        switch (requestCode)
        {
        case 3:
        case 2:
        case 1:
            handled = true;
            if (grantResults.length > 0)
            {
                boolean granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    switch (requestCode)
                    {
                    case 3:
                        setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                        break;

                    case 2:
                        setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;

                    case 1:
                    default:
                        setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                        break;
                    }
                }
            }
            break;

        default:
            break;
        }

        if (!handled)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending values are cleared after every result, including codes this activity did not
        // issue.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * When the activity comes back into view with an expandable playlist, ads are refreshed and
     * the list is reloaded from the manager's last status. EXPANDED expands again; SAVED loads the
     * file with a 24 h maximum age. Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus lastStatus = Audio294079_PlaylistManager.getStatus(this);
            if (lastStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (lastStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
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
     * Marks that a configuration change is retaining this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate restores: pending fetch item, last failing URL, dialog flag and
     * contents, spinner, refresh action, expandability and title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        if (pendingItem != null)
        {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedState.putString("LastBad7Html", lastBadTrackInfoHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the dialog shows; otherwise the key
        // is left out and onCreate's default of 0 applies.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and AudioCacheService unless a bind is done or in flight. It creates and
     * registers each receiver only if it is missing, so a second onStart without onStop registers
     * nothing twice. Then it syncs the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if ((!serviceBound) && (!serviceStarting))
        {
            serviceStarting = true;
            Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
            // The bind intent carries the START action and player type 0; bound state arrives in
            // playerConnection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound alongside the player, under the same guard.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter audioIntentFilter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");

            // Each filter also requires CATEGORY_DEFAULT.
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");

            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (cacheReceiver == null)
        {
            // DOWNLOADED and ALREADY_IN_CACHE both reach AudioCacheServiceReceiver, so a track
            // that was already cached still plays when autoplay was asked for.
            IntentFilter cacheFilter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");

            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Runs even when the service is not yet bound; the seek bar is then disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases the service bindings and receivers that onStart created.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipping the save while the manager is busy avoids a second write of the JSON file
        // alongside the manager's own.
        if ((playlistExpandable) && (!Audio294079_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Undoes onStart: the binding and all four receivers are released, so each start or stop
        // pair registers them exactly once.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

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

        // Cached views are dropped, so the next onStart and playTrack look them up again, and
        // updateSeekBar takes the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred spinner request, because refreshSpinning ends false.
        stopRefreshAnimation();
    }

    /**
     * Receives toolbar colors. A primary color other than -1 paints the music controls. The text
     * color, where -1 means use the theme, retints all icons.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColorValue, int textColorValue)
    {
        if (primaryColorValue != -1)
        {
            toolbarColor = primaryColorValue;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColorValue);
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

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts.
     */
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
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with the persisted modes and sync it into the service. NOT_LOADED starts an expansion. An
     * ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced. It is true when the service has no
                // list or plays a list of the same identity as the old one, and false when no
                // service is connected, which also guards the later service calls.
                boolean isCurrentList = true;
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    isCurrentList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio294079_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    // The persisted modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries over the service's current track and playback
                    // state, unless the service plays an unrelated playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // A freshly loaded list is saved back through the manager right away.
                    savePlaylist();

                    // When the service already played this playlist it is given the new object, so
                    // both sides share it again.
                    if (isCurrentList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrentList = true;
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    isCurrentList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedList = Audio294079_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null)
                {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (isCurrentList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops even when the manager returns no playlist.
                stopRefreshAnimation();
            }
            else if ((!"com.telvoto.malayalamradionews.Audio294079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                    && ("com.telvoto.malayalamradionews.Audio294079.PlaylistManager.broadcast.ERROR".equals(action)))
            {
                String statusString = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name PlaylistStatus
                    // does not define; of the known values only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's DOWNLOADED and ALREADY_IN_CACHE broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track of this playlist that "Download and play" has cached plays as a clicked one.
            if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && (playlist != null))
            {
                int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                // indexOfUri gives -1 for a URI outside this playlist, so downloads of other
                // playlists' tracks are ignored.
                if (index >= 0)
                {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service plays this
     * playlist; broadcasts about any other playlist, or with no service, are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            // Each state change sets buttons, title, seek bar and blinking, then redraws the rows
            // so their per-track state matches.
            if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                int playerType = intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                // Preparing resets progress to 0:00, takes the now-playing title and shows pause
                // ahead of the actual start.
                case Preparing:
                    if (audioService != null)
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // Stopping blanks the title unless it already shows the no_track text.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if (statusText != null)
                    {
                        String noTrack = getString(R.string.no_track);
                        if (!statusText.equals(noTrack))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                // updateSeekBar also restarts the one-second progress updater, which stopped when
                // playback did.
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused shows play and blinks the frozen time label.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seek positions are applied only while a seek bar is cached.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped, unless the title already shows no_track, so a stopped player shows no
                // stale song.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null)
                            {
                                if (!statusText.equals(getString(R.string.no_track)))
                                {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ((!"com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action))
                    && ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)))
            {
                // Errors replace the title with the service's message; TRACK_CHANGED and other
                // actions fall through untouched.
                String message = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that lines up the cache service's per-track state with playback. It clears
     * persistence that can't be kept, queues automatic downloads and marks the current track's
     * status. It returns whether anything changed, and onPostExecute then redraws the list.
     * Everything is read through the activity field, which must be set before execute.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio294079 activity;

        @Override
        protected final Object doInBackground(Object[] nothing)
        {
            boolean dirty;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                boolean keepDownloads = CacheSettings.isCacheAvailable();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // If the service plays another playlist, the empty item stands in as current,
                    // so no row counts as the current track.
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    dirty = false;

                    for (int i = 0; (i < count) && (!isCancelled()); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A persistent entry loses persistence when downloads aren't kept
                                // or its file is missing. For example, keepDownloads true but a
                                // deleted file still clears the flag.
                                if ((cacheItem.persistent) && (!((keepDownloads) && (activity.isCachedFileAvailable(uri)))))
                                {
                                    activity.cacheService.setPersistent(uri, false);
                                    dirty = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic downloading on, a queued downloadable non-live
                                // track is downloaded without autoplay.
                                if ((autoCache) && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                                    {
                                        activity.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!(isCurrentList && isCurrentTrack)))
                                {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of this list is reset to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays it, or PAUSED while paused; every such update sets dirty.
                            if ((isCurrentList) && (isCurrentTrack))
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only persistence is checked, because no row can be
                    // current.
                    int count = activity.playlist.size();
                    dirty = false;

                    for (int i = 0; (i < count) && (!isCancelled()); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if ((activity.cacheService.containsItem(uri)) && (activity.cacheService.getItem(uri).persistent)
                                    && (!((keepDownloads) && (activity.isCachedFileAvailable(uri)))))
                            {
                                activity.cacheService.setPersistent(uri, false);
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else
            {
                dirty = false;
            }

            // The Boolean result reaches onPostExecute as an Object and is unboxed there.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object resultObj)
        {
            Boolean updated = (Boolean)resultObj;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if ((!isCancelled()) && (updated) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
