/*
 * Drives a playlist screen for audio tracks: it builds or loads a playlist, shows it in a
 * RecyclerView, and sends play, pause, seek and navigation requests to a bound AudioService as
 * intents, while mirroring that service's state in the seek bar, title text and buttons. onStart
 * binds the playback and cache services and registers four broadcast receivers, and onStop unbinds
 * and unregisters them, so the service fields can be null at almost any time and nearly every
 * method checks for that. The playlist is built straight from string-array resources or, when
 * expandable, loaded or expanded by a PlaylistManager service whose broadcasts replace the
 * playlist field and resynchronise the playback service. Per-track context menu actions cover
 * sound assignment behind a permission chain, sharing, caching and a track-info dialog filled by
 * background metadata tasks. Shuffle and repeat modes are persisted in SharedPreferences and
 * reapplied to every playlist that arrives.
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
 * The activity is its own click listener for the transport buttons and its own track-click and
 * context-menu listener for the list rows; refreshList passes this instance for all three roles
 * when it creates the PlaylistAdapter.
 */
public class Audio149741 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * A single static helper shared by every instance; it is used only by isParentReachable, which
     * asks it whether the "material" parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Starts at 0xffffffff, which onCreate treats as "not set yet" and replaces with the value
     * from StationNames.getDefaultStationId; the result is later passed back to
     * StationNames.getStationName to build the fallback share text.
     */
    int defaultColor = 0xffffffff;

    private int toolbarColor;
    /**
     * Sound-assignment request waiting on a permission: the code is 1 for ringtone, 2 for
     * notification sound and 3 for alarm, and the value is the track index. Both are -1 when
     * nothing is pending, and every finishing path (grant, refusal, cancel, settings result)
     * resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private Toast toast = null;
    /**
     * Both tints are recomputed by applyToolbarColor; the shuffle and repeat indicators use
     * activeColor when their mode is on and inactiveColor when it is off, and the transport
     * buttons and time texts always use activeColor.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    private TextView titleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * serviceBound is set only by the connection callback, while bindingInProgress is set before
     * bindService is called; together they stop onStart from binding a second time while a
     * connection is still pending, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * None of these flags is reassigned in this class, so the ringtone, notification and alarm
     * entries are never added to the track context menu, while the share entry and the pinned
     * share action are always present.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from metadata
     * callbacks run on the UI thread, where showDialog and removeDialog must be called.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the track resources describe a playlist that must be expanded by the
     * PlaylistManager service; it decides whether the playlist is loaded asynchronously in
     * onCreate, reloaded in onRestart and saved in onStop.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that showRefreshProgress was called before the refresh menu item existed, so
     * onCreateOptionsMenu can show the spinner once the item is found; it is also saved across
     * recreation.
     */
    private boolean progressShowing;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists and survives recreation through the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be visible; the dialog's OK and cancel
     * listeners clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheServiceHolder cacheClient;

    /**
     * The inflated body of the track-info dialog, kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll position; the trackInfo strings below are the values
     * those rows display.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up; it is saved
     * with the instance state, and a non-null value after recreation makes onCreate treat the
     * track-info dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, if any; cancelling the progress dialog and onDestroy both cancel
     * it, and each result path clears it.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last live stream whose metadata fetch reported an error; isNewBadHtml compares
     * against it so the same stream is not fetched again and gets empty metadata instead. It is
     * saved with the instance state.
     */
    volatile String lastBadHtml;


    /**
     * Once bound, the connection adopts the service instance, refreshes the seek bar and
     * reconciles the activity's playlist with the one the service already holds before updating
     * the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose reference points at the
            // AudioService instance; any other binder type would fail this cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Called as soon as audioService is set, because updateSeekBar enables the seek bar
            // and reads position and duration only when a service reference exists.
            updateSeekBar();

            // A service that is already paused should not leave the blinker running from an
            // earlier state.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.stop();
                }
            }

            if (playlist != null && audioService != null)
            {
                // A non-empty service playlist with the same identity replaces the local one, so
                // the list shows the index and state of what is actually playing. An empty or
                // missing service playlist is replaced by the local one. A non-empty service
                // playlist of another identity is left alone, so the service keeps playing its own
                // list.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        // The adapter exists only after refreshList has run, which for an
                        // expandable playlist waits for the PlaylistManager broadcast, so it can
                        // still be null here.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // needsRefresh is true only after a fresh launch (no saved state). Track 0 is
                // played at most once, under the same rule as refreshList, and the flag is cleared
                // to prevent a replay on rebinding.
                if (needsRefresh)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        playTrackAt(0);
                    }
                    needsRefresh = false;
                }
            }

            // Icons are refreshed from the persisted modes rather than from either playlist,
            // because getShuffleMode and getRepeatMode read the preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };


    /**
     * Binds the cache service, which records and downloads cached audio files; CacheSyncTask, the
     * download context actions and isCachedFileAvailable use this reference when it is set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // As soon as the cache service connects it is asked to load this screen's cache record
            // file.
            cacheService.requestCache("Audio149741_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheClient = null;
        }
    };


    /* Toggles the current time text on and off while blinking */
    private BlinkTimer blinker = new BlinkTimer
    (
        new Runnable()
        {
            @Override
            public final void run()
            {
                // Each tick of the blinker shows or hides the current time text according to
                // blinkVisible and then flips the flag, so consecutive ticks alternate between
                // visible and invisible; the callers that start the blinker force the text visible
                // right after.
                if (currentTimeText != null)
                {
                    if (blinkVisible)
                    {
                        currentTimeText.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeText.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            }
        }
    );


    /**
     * Polls the service for the playback position once a second and mirrors it in the seek bar and
     * time text. It reschedules itself only while the service reports playing, so the chain ends
     * on pause or stop, and updateSeekBar starts it again.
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
                    int seekPosition = audioService.getCurrentPosition();

                    // A position of -1 means the service has none; the bar is still given the
                    // value and the time text is reset to 0:00 instead of formatting a negative
                    // time.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posting through the seek bar runs the next tick on the UI thread;
                        // nothing is posted when seekBar is null, which onStop causes by clearing
                        // the field.
                        seekBar.postDelayed(Audio149741.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    /**
     * Builds the share sentence for one item. With a title, the artist, album and year that are
     * present follow it in brackets, separated by commas, and the URI is appended after a space
     * when the item asks to share it. Without a title, only a non-empty URI is used. The result is
     * always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;

            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                // Examples: title "Song", artist "Band", album "Live" gives "Song (Band, Live)";
                // title "Song" with only an album "Live" gives "Song (Live)"; a title alone gives
                // "Song" with no brackets.
                if (hasArtist || hasAlbum || hasYear)
                {
                    result = title + " (";

                    if (hasArtist)
                    {
                        result += artist;

                        if (hasAlbum)
                        {
                            result += ", " + album;
                        }
                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        result += album;

                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        result += year;
                    }

                    result += ")";
                }
                else
                {
                    result = title;
                }

                // The URI is appended only in the titled branch; an untitled item already uses its
                // URI as the whole text.
                if (item.shouldShareUri())
                {
                    if (result.length() > 0)
                    {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
            else
            {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }


    /**
     * Receives the outcome broadcasts of SetRingtoneService; both the success and the error action
     * are accepted and ignored. It is registered in onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                /* No-op */
            }
            else if ("com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action))
            {
                /* No-op */
            }
        }
    }


    /**
     * First step of assigning a track as a sound. The request code and track index are stored
     * before anything else, because the rationale dialog and the system permission callback both
     * read them back from the fields rather than from parameters.
     */
    private void requestStoragePermission(int requestCode, int value)
    {
        pendingRequestCode = requestCode;
        pendingRequestValue = value;

        // With the permission already granted the sound is assigned at once and the pending values
        // are cleared; otherwise the result arrives later in onRequestPermissionsResult.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // showConfirmDialog wires this one listener to both the OK and the Cancel button,
                // so the button index decides whether to ask the system or to drop the pending
                // request.
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio149741.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                };

                // Dismissing the dialog without a button press, such as with the back key, goes
                // through the cancel listener and clears the pending request the same way the
                // Cancel button does.
                showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // The request code selects the RingtoneManager sound type: 1 ringtone, 2 notification,
            // 3 alarm; any other code does nothing.
            switch (requestCode)
            {
                case 1:
                {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }


    /**
     * Asks the PlaylistManager service to load the saved playlist JSON if it is not older than
     * maxAge milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylistAsync(long maxAge)
    {
        Intent restoreIntent = new Intent("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.action.LOAD", null, this, Audio149741_PlaylistManager.class);
        restoreIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio149741_playlist.json");
        restoreIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(restoreIntent);
    }


    /**
     * Fills the track-info strings for a live stream. With no metadata, or the shared empty
     * instance (compared by reference), only the item's title is set and the stream section is
     * blank, which hides it in onPrepareDialog.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        if (metadata == null || metadata == StreamMetadata.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String CRLF = System.getProperty("line.separator");

            // With a song title the dialog title becomes the item title, a blank line and the song
            // title, for example "Station\n\nSong" on a platform whose line separator is "\n".
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + CRLF + CRLF +  metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Five lines are built: online or offline depending on whether status is non-zero,
            // then current and unique listeners, peak listeners, maximum listeners and bitrate,
            // each formatted through a string resource.
            trackInfoShoutcast =
                (
                    metadata.status != 0  ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)
                ) +
                CRLF +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                CRLF +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                CRLF +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                CRLF +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        // Streams have no artist, album or year, so these are always blanked and their rows are
        // hidden when the dialog is prepared.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * Result path of the live-stream metadata fetch. The task and pending item are cleared first,
     * then the dialog swap is posted to the handler so it runs on the UI thread: the progress
     * dialog is removed, the fields are filled and the info dialog is shown from the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post
            (
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        fillTrackInfo(item, metadata);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);

                        if (isNewBadHtml(item.uri))
                        {
                            Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
                        }
                        else
                        {
                            Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
                        }
                    }
                }
            );
        }
    }


    /**
     * In shuffle mode only the tint changes to activeColor; for any other mode the shuffle
     * drawable is set again and tinted with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }


    /**
     * Applies the mode to the local playlist and to the playback service's playlist, reshuffling
     * each when the mode is SHUFFLE, then updates the icon, persists the mode and shows the
     * optional toast.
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

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service copy is reshuffled only when there is no local playlist or hasSameOrder
        // reports a different order from the local one.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The mode is stored by enum name under PLAYLIST_MODE; getShuffleMode reads it back with
        // valueOf, so renaming an enum constant would break previously saved values.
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

        // Menu selections pass null and the shuffle button passes a message, so only the button
        // shows a toast.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }


    /**
     * Repeat-all and repeat-off share the same drawable and differ only by tint; repeat-one
     * switches to its own drawable with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }


    /**
     * Sets the mode on the service first and then on the local playlist, so both agree even when
     * they are different objects, then updates the icon, persists the enum name under REPEAT_MODE
     * and shows the optional toast.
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

        updateRepeatIcon(mode);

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

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }


    /**
     * The same click listener is attached to OK and Cancel so it can tell them apart by the button
     * index; the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and this screen's playlist is the one the service holds, so playback of another playlist
     * leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlaybackActive();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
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
     * True only when the cache service is bound and the file path it reports for the URI exists on
     * disk; CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }


    /**
     * True when the URL is non-null and differs from the last one that failed, for example a retry
     * of a stream that just errored returns false and the dialog shows empty metadata instead of
     * fetching again.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }


    /**
     * Reads the persisted shuffle mode, defaulting to SEQUENTIAL when nothing is stored. The
     * fallbacks to the local playlist, then the service, then SEQUENTIAL are used only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored name is not a constant of the
            // enum.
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
     * Same lookup as getShuffleMode for the repeat mode: the persisted REPEAT_MODE name wins, with
     * OFF as the stored default and the playlist or service used only without preferences.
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
     * Used on Android M and later when the app may not yet write system settings. It stores the
     * pending request and asks for confirmation before opening the settings screen;
     * onActivityResult then continues with the storage permission using the stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, int value)
    {
        pendingRequestCode = requestCode;
        pendingRequestValue = value;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The settings screen is opened for this package's own entry, and request
                        // code 50 is how onActivityResult recognises the return from it.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                        /* Wait for user to grant WRITE_SETTINGS permission in system settings */
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }


    /**
     * Hands a newly loaded or expanded playlist to the playback service while keeping the track it
     * is on. If the service already holds a playlist of another identity, it is left untouched and
     * the method returns early.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // The current index is carried over only when the service's playlist differs from
                // the previous local playlist; when the two are equal the new playlist's own index
                // is kept.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service playlist's index is trusted only if it points at the item the
                    // service is actually playing. Otherwise the item is searched for in the new
                    // playlist, first as an item and then by URI; for example, a playing item
                    // found only by URI at position 5 makes 5 the new current index.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1, from a missing current item or a failed search, fails
                    // isValidIndex and leaves the new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's playback state is copied only when it already had a playlist; in
                // every case that reaches the end, the new playlist is handed to the service with
                // player type 0.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }


    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }


    /**
     * Reuses a single Toast instance, so consecutive messages replace its text instead of creating
     * a new Toast each time; empty or null text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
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
     * Recomputes the active and inactive tints and applies them to the transport controls. The
     * value 0xffffffff means no colour was supplied, so the active colour comes from the toolbar
     * theme's primary text colour; any other value is used as given.
     */
    private void applyToolbarColor(int primaryColor)
    {
        // If the theme attribute does not resolve, activeColor keeps its previous value, which on
        // first use is its initial 0xdfffffff.
        if (primaryColor == 0xffffffff)
        {
            int toolbarStyle = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);

            if (toolbarStyle != 0)
            {
                Context themed = ThemeUtils.themedContext(this, toolbarStyle);
                activeColor = ThemeUtils.primaryTextColor(themed);
            }
        }
        else
        {
            activeColor = primaryColor;
        }

        // inactiveColor defaults to the active colour and is replaced by the theme's secondary
        // text colour when a toolbar theme resolves.
        inactiveColor = activeColor;

        int toolbarStyle = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);

        if (toolbarStyle != 0)
        {
            Context themed = ThemeUtils.themedContext(this, toolbarStyle);
            inactiveColor = ThemeUtils.secondaryTextColor(themed, activeColor);
        }

        // Local lookups are used here rather than the cached fields, so the tint is applied even
        // before those fields are filled.
        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null)
        {
            titleText.setTextColor(activeColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);

        if (currentText != null)
        {
            currentText.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);

        if (totalText != null)
        {
            totalText.setTextColor(activeColor);
        }
    }


    /**
     * Assigns a playlist track as ringtone, notification or alarm through SetRingtoneService.
     * External storage must be mounted, live streams are refused, and ringtones are refused on
     * devices without telephony; each refusal is reported with a long toast.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type; its result is broadcast back to
                        // SetRingtoneReceiver.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(serviceIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }


    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }


    /**
     * Plays one track of this screen's playlist. The local index is set first, then the item is
     * read through the adapter, so nothing happens before refreshList has created it or while the
     * service is unbound.
     */
    private void playTrackAt(final int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is dereferenced without a check; it is assigned in onCreate and expected to
        // exist for the life of the activity.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            // The play request carries the track index and is delivered by startService, which
            // also keeps the service running after the activity unbinds.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes the next updateSeekBar fetch the service's
            // now-playing text, because updateSeekBar sets the title only when titleText is null.
            titleText = null;

            // When not bound, the seek bar is refreshed by onServiceConnected after binding
            // completes; when bound, it is refreshed here straight away.
            if (!serviceBound)
            {
                bindingInProgress = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }


    /**
     * statusText is recorded even when the view cannot be found, because it is saved with the
     * instance state and compared against the no_track string by the service receiver.
     */
    private void setTitleText(String text)
    {
        statusText = text;

        if (titleText == null)
        {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null)
        {
            titleText.setText(text);
        }
    }


    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, and the callers here pass only the alarm, notification and
     * ringtone constants.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;

        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(resId);
    }


    /**
     * Starts a full rebuild of the playlist from the track resources through the PlaylistManager
     * service. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and both end the
     * refresh spinner started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio149741_PlaylistManager.class);

        // The descriptor carries the fixed playlist id and the current persisted modes and is
        // handed over through the manager's static current-playlist slot, which the service reads
        // in place of an intent extra.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Audio149741/playlist_350193_377069_149741";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio149741_PlaylistManager.setCurrentPlaylist(builder.build());

        // The service gets the resource ids of the file, title, description and type arrays plus
        // the JSON file name, and is told to save the expanded result to that file.
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", R.array.Audio149741_track_files);
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio149741_track_titles);
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio149741_track_descriptions);
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio149741_track_types);
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio149741_playlist.json");
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshProgress();
    }


    /**
     * Shows the current playlist in the list, restores the scroll position and, on a fresh launch,
     * may start playback of the first track.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            // The adapter is created once with this activity as context and as both listeners;
            // later calls only swap its playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio149741));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // The row saved by savePlaybackState is read from this activity's private preferences,
            // not from the shared getPrefs file, and defaults to the top row.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // The first track is auto-played only when the service is stopped, or paused on a
            // different playlist; && binds tighter than ||, so a service playing any playlist is
            // never interrupted. needsRefresh is then cleared so this happens at most once.
            if (needsRefresh && playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                {
                    playTrackAt(0);
                }

                needsRefresh = false;
            }
        }
    }


    /**
     * A named preferences file holding the shuffle and repeat modes, distinct from the
     * per-activity file returned by getPreferences that stores the list position and playback
     * state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", MODE_PRIVATE);
    }


    /**
     * Saves the current playlist to its JSON file through the PlaylistManager service; like
     * expansion, the playlist travels through the manager's static slot, which must be set before
     * the intent is sent. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.action.SAVE", null, this, Audio149741_PlaylistManager.class);
        saveIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio149741_playlist.json");
        Audio149741_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }


    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Handles the transport buttons and the shuffle and repeat indicators; every action is a no-op
     * for a null view.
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
                    // Play always hands the local playlist to the service and asks for its current
                    // index, or 0 without a playlist, so pressing play switches the service to
                    // this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;

                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio149741");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go through the service only when it holds this screen's
                // playlist; otherwise they just move the local selection and redraw the list
                // without starting playback.
                if (isPlaybackActive())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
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
            }
            else if (id == R.id.next)
            {
                if (isPlaybackActive())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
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
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle indicator toggles between the two modes; any mode other than
                // SEQUENTIAL counts as on.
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
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

            }
        }
    }


    /**
     * Context menu items encode the track position as the item id and the action as the group id,
     * as set up in onCreateTrackContextMenu; any group not handled here, or an id of -1, is passed
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        int trackIndex = item.getItemId();

        if (trackIndex != -1)
        {
            handled = true;

            switch (item.getGroupId())
            {
                // Sound assignment: before Android M, or once system settings are writable, the
                // flow goes straight to the storage permission; otherwise it opens the
                // write-settings step first. Groups 2 and 3 follow the same pattern for
                // notification and alarm sounds.
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this))
                        {
                            requestStoragePermission(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }

                case 2:
                {
                    if (notificationSoundEnabled)
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this))
                        {
                            requestStoragePermission(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }

                case 3:
                {
                    if (alarmSoundEnabled)
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this))
                        {
                            requestStoragePermission(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }

                // Sharing uses describeItem for the chosen track; a missing item or playlist shows
                // an error toast and no share intent is sent.
                case 4:
                {
                    if (shareEnabled)
                    {
                        AudioItem audioItem = null;
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null)
                            {
                                String text = describeItem(audioItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, StationNames.getStationName(this, defaultColor));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Download and play: with the cache service bound it is asked directly to download
                // and autostart; otherwise the service is started with a DOWNLOAD intent whose
                // AUTOPLAY extra is true, and AudioCacheServiceReceiver plays the track when the
                // matching broadcast arrives. Live streams and non-downloadable items are skipped.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    boolean openWhenDone = false;
                                    boolean autostart = true;

                                    cacheService.downloadAudio(audioItem.uri, openWhenDone, autostart);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio149741");
                            }
                        }
                    }
                    break;
                }

                // Download only: the same two routes as download and play, with autostart and
                // AUTOPLAY set to false.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    boolean openWhenDone = false;
                                    boolean autostart = false;

                                    cacheService.downloadAudio(audioItem.uri, openWhenDone, autostart);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);

                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }

                // Cancelling a download needs the bound cache service; without it the request is
                // ignored.
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Deleting a cached file goes through the bound service, or through a DELETE
                // intent when the service is not bound.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                // Restart from the beginning: the track currently playing from this screen's
                // playlist is sought to 0 in the service and its saved cache progress reset; any
                // other track only has its cache progress reset, which needs the cache service.
                // The list is redrawn only if something changed.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean updated = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            updated = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            updated = true;
                        }

                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Both branches store the item and open the progress dialog; the fetch itself
                // starts in onPrepareDialog, which picks the stream or file path.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            if (audioItem.type.isLiveStream())
                            {
                                pendingItem = audioItem;
                                showDialog(3);
                            }
                            else
                            {
                                pendingItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                }

                // Pause and stop act only on the track that is current in the service's playlist
                // and only when that playlist is this screen's.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(trackIndex))
                            {
                                audioService.playerType = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(trackIndex))
                            {
                                audioService.playerType = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                }

                // Both groups start playback of the chosen track, the same way a row click does.
                case 14:
                {
                    playTrackAt(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio149741");
                    break;
                }

                case 15:
                {
                    playTrackAt(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio149741");
                    break;
                }

                default:
                {
                    handled = false;
                    break;
                }
            }
        }

        if (!handled)
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }


    /**
     * Sets up the controls and list, restores any saved dialog and status state, then chooses how
     * the playlist is obtained before applying audio, ads and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio149741_activity_title);

        // The stub is inflated with the shared music_controls layout; setInflatedId(-1) keeps the
        // id defined in that layout instead of overwriting it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);

            View inflated = musicControls.inflate();

            if (inflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The same views are looked up lazily elsewhere, so caching them here saves later lookups.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The list view is required by the layout; no later use checks it for null.
        recyclerView =  (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Still at its initial sentinel, so the default comes from StationNames.
        if (defaultColor == 0xffffffff)
        {
            defaultColor = StationNames.getDefaultStationId(this);
        }

        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null)
        {
            wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was interrupted, which counts as
            // showing track info for choosing the playlist's maximum age below.
            if (pendingItem != null)
            {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The restored status text is put back into the title view.
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a launch without saved state may auto-play the first track, through refreshList or
        // onServiceConnected, whichever has both playlist and service first.
        needsRefresh = savedInstanceState == null;

        // If the manager is already loading (for example after recreation), its broadcast will
        // deliver the playlist, so only the flags and spinner are restored; otherwise loading
        // starts here.
        if (!Audio149741_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio149741_track_types, R.array.Audio149741_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; when track info is being restored the maximum age
                // passed is 0 instead.
                final long maxAge = 86400000L;
                loadPlaylistAsync(showingTrackInfo || wasShowingTrackInfo ? 0 : maxAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the persisted modes, so the list can be shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = "Audio149741/playlist_350193_377069_149741";

                builder = builder.fromResources(this, R.array.Audio149741_track_files, R.array.Audio149741_track_titles, R.array.Audio149741_track_descriptions, R.array.Audio149741_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio149741_track_types, R.array.Audio149741_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A spinner is shown while an expansion started earlier is still running.
            if (Audio149741_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // The sentinel makes the controls use theme colours until onToolbarSwatchReady supplies
        // the toolbar palette.
        applyToolbarColor(0xffffffff);

    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio149741_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    /**
     * Builds the two managed dialogs: id 2 is the track-info alert over an inflated view kept in
     * trackInfoView, and id 3 is an indeterminate progress dialog shown while metadata is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                // OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
                break;
            }

            case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running fetch and removes the dialog
                // so the next showDialog(3) builds a fresh one; nothing is done when no task is
                // running.
                progressDialog.setOnCancelListener
                (
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (metadataTask != null)
                            {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }


    /**
     * The share action is pinned to the toolbar with its icon while shareMenuVisible is set, and
     * the refresh item survives only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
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

            // Applies a spinner requested before the menu existed; showRefreshProgress now finds
            // the item and clears the deferred flag.
            if (progressShowing)
            {
                showRefreshProgress();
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
     * Stops any metadata fetch and the blinker and drops the service reference; unbinding and
     * receiver cleanup have already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
        if (blinker != null)
        {
            blinker.stop();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // The go-to-current-track entry only ever shows the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Sharing prefers the service's now-playing text, ignoring the no_track placeholder,
            // and appends the current item's URI when it should be shared. Without a track in the
            // service it describes the local current item, and with nothing at all it falls back
            // to the station name.
            case R.id.share:
            {
                String text = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();

                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.shouldShareUri())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, StationNames.getStationName(this, defaultColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }

            // The list position is saved before expansion so the list can return to it when the
            // expanded playlist arrives.
            case R.id.refresh:
            {
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio149741");
                Analytics.trackDetailEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            default:
            {
                break;
            }
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    /**
     * The list position and playback state are saved on every pause, so refreshList can restore
     * the scroll position after a restart.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }


    /**
     * For the track-info dialog, each optional row (artist, album, year, stream details,
     * description) has its heading, divider and text shown together when its string is non-empty
     * and hidden together otherwise. For the progress dialog, it starts the metadata fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                View line;
                View label;

                // This local title view is the dialog's, not the toolbar title field; an empty
                // title shows the track_has_no_title string.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                label = (View) trackInfoView.findViewById(R.id.artist_heading);
                line = (View) trackInfoView.findViewById(R.id.artist_line);

                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                label = (View) trackInfoView.findViewById(R.id.album_heading);
                line = (View) trackInfoView.findViewById(R.id.album_line);

                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }


                label = (View) trackInfoView.findViewById(R.id.year_heading);
                line = (View) trackInfoView.findViewById(R.id.year_line);

                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                label = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                line = (View) trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                label = (View) trackInfoView.findViewById(R.id.description_heading);
                line = (View) trackInfoView.findViewById(R.id.description_line);

                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll position is restored after layout by posting to the scroll
                        // view, because scrolling before the text is measured has no effect.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post
                            (
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingItem;

            if (item != null)
            {
                // Live streams are queried with MetadataFetchTask unless their URL failed last
                // time, in which case the info dialog opens at once with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingItem = item;

                        MetadataFetchTask.ResultListener infoCallback = new MetadataFetchTask.ResultListener()
                        {
                            @Override
                            public void onResult(StreamMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // A failing URL is remembered so the next request for the same
                                // stream skips the fetch.
                                lastBadHtml = url;
                            }
                        };

                        MetadataFetchTask fetchTask = new MetadataFetchTask(infoCallback);
                        metadataTask = fetchTask;
                        fetchTask.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    // Result handler for files and assets. Non-null metadata fills the fields,
                    // falling back to the item title when the metadata title is empty; null
                    // metadata blanks every field, so the dialog shows only the no-title text. The
                    // dialog swap is posted to the UI thread.
                    TrackInfoListener callback = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackMetadata info)
                        {
                            if (info != null)
                            {
                                trackInfoTitle = info.title.length() > 0 ? info.title : item.title;
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                            }
                            else
                            {
                                trackInfoTitle = "";
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = "";
                            }

                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post
                                (
                                    new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    }
                                );
                            }
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;

                        try
                        {
                            // The asset path is the playlist folder, a slash and the item URI, or
                            // the URI alone when the folder is null or empty; for example folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3".
                            String folder = item.uri;
                            String fullPath = (playlist != null) ? playlist.folder : null;

                            if (fullPath == null || "".equals(fullPath))
                            {
                                fullPath = folder;
                            }
                            else
                            {
                                fullPath += "/" + folder;
                            }

                            AssetFileDescriptor assetDescriptor = getAssets().openFd(fullPath);

                            assetTask.execute(assetDescriptor);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post
                                (
                                    new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            showToast("Failed to read track info (" + item.type + ")");
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        metadataTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // Without an item the progress dialog is removed and an error toast and analytics
                // event are issued.
                if (handler != null)
                {
                    handler.post
                    (
                        new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                showToast("Failed to read track info (AudioItem is null)");
                            }
                        }
                    );
                }

                Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }


    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes before the menu
     * is shown; an unexpected repeat mode marks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem smenu = menu.findItem(R.id.shuffle_mode);

        if (smenu != null)
        {
            SubMenu shuffleMenu = smenu.getSubMenu();

            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int item_id;

                item_id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem modeMenu = shuffleMenu.findItem(item_id);
                if (modeMenu != null)
                {
                    modeMenu.setChecked(true);
                }
            }
        }

        MenuItem rmenu = menu.findItem(R.id.repeat_mode);

        if (rmenu != null)
        {
            SubMenu repeatMenu = rmenu.getSubMenu();

            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int item_id;

                switch (mode)
                {
                    case ALL_TRACKS:
                    {
                        item_id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        item_id = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF:
                    {
                        item_id = R.id.repeat_mode_off;
                        break;
                    }
                    default:
                    {
                        item_id = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem modeMenu = repeatMenu.findItem(item_id);
                if (modeMenu != null)
                {
                    modeMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Request codes 1 to 3 assign the pending track as ringtone, notification or alarm sound when
     * granted; an empty result array means the request was cancelled. The pending values are
     * cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }


    /**
     * On return from the write-settings screen, the storage permission step resumes with the
     * stored code and track index if writing is now allowed; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if  (requestCode == 50)
        {
            /* Returning from system settings */
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRequestValue != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingRequestValue);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    /**
     * Stores the first fully visible row, or 0 when none is (the layout manager reports -1),
     * together with the playlist's playback state name and current index, in this activity's
     * private preferences. Nothing is saved before onCreate has created the layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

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
     * True when the service holds a playlist with the same identity as this screen's, whether or
     * not it is currently playing.
     */
    private boolean isPlaybackActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Write-settings permission exists only from Android M, so earlier versions always report
     * true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }


    /**
     * Devices whose TelephonyManager reports PHONE_TYPE_NONE cannot take a ringtone; when no
     * manager is available the device is assumed to have phone service.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null)
        {
            int phoneType = manager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }

        return result;
    }


    /**
     * With the refresh item available, its action view becomes the progress layout; otherwise the
     * request is deferred through progressShowing until onCreateOptionsMenu finds the item.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressShowing = false;
        }
        else
        {
            progressShowing = true;
        }
    }


    /**
     * Clears the spinner and any deferred request, so a later menu creation does not show it
     * again.
     */
    private void hideRefreshProgress()
    {

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressShowing = false;
    }


    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }


    /**
     * When the activity returns from the background with an expandable playlist, ads are refreshed
     * and the manager's last status decides the next step: an expanded playlist is expanded again,
     * and a saved one is reloaded if under 24 hours old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio149741_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistAsync(86400000L);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Looks the seek bar up again on every call, since onStop clears it. It is enabled only while
     * the service holds this screen's playlist; its maximum is the track duration, and positions
     * or durations of -1 are shown as 0:00.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlaybackActive())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the cached title view was
                    // cleared, as after playTrackAt or onStop, so an error or status text already
                    // shown is not overwritten.
                    if (titleText == null)
                    {
                        String name = audioService.getNowPlayingText();

                        setTitleText(name);
                    }

                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // The once-a-second progress updater is started only while the service is
                    // playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // A drag seeks the service only while it holds this screen's playlist, but
                        // the time text follows the thumb in any case.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaybackActive())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        /* No-op */
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        /* No-op */
                    }
                };

                seekBar.setOnSeekBarChangeListener(seekBarListener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    /* Saves UI state changes to the savedInstanceState.            */
    /* This bundle will be passed to onCreate() if the process is   */
    /* killed and restarted.                                        */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a fetch is running, and its presence tells onCreate
        // to restart the track-info flow.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // scroll value is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressShowing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    /**
     * Binds the playback service with the START action unless a binding exists or is pending,
     * binds the cache service, registers the four receivers and refreshes the seek bar. The seek
     * bar refresh may still see a null service, which onServiceConnected covers once binding
     * completes.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            Intent playIntent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it only after the connection
        // callback has set cacheServiceBound.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only when its field is null; onStop unregisters it and nulls
        // the field, so registration happens once per visible period.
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

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (cacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();

            if (cacheServiceReceiver != null)
            {
                registerReceiver(cacheServiceReceiver, filter);
            }
        }

        updateSeekBar();
    }


    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
     * unbinds both services and unregisters every receiver. The cached title and seek bar views
     * are dropped so the next start looks them up again, and the refresh spinner is cleared.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio149741_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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


        titleText = null;
        seekBar = null;

        hideRefreshProgress();
    }


    /**
     * A real primary colour tints the music control bar; the sentinel leaves its background alone.
     * The accent colour then drives the control tints, with the sentinel meaning theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        if (primaryColor != 0xffffffff)
        {
            toolbarColor = primaryColor;

            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlLayout != null)
            {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(accentColor);
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    /**
     * Supplies the layout for the superclass to install.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    /**
     * Negative positions are ignored; any other row click plays that track and records a play
     * event.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio149741");
        }
    }


    /**
     * Builds the per-track menu: each entry uses the row position as its item id and an action
     * code as its group id, which onContextItemSelected decodes. Track info is offered only when
     * the item exists, and the ringtone entry also needs telephony.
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
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Plays a track once "Download and play" has cached it, but only when the broadcast carries a
     * true AUTOPLAY extra and its URI is in this screen's playlist; a URI not found (index -1) is
     * ignored.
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
                {
                    playTrackAt(index);
                }
            }
        }
    }


    /**
     * Reacts to playback service broadcasts only while the service holds this screen's playlist.
     * State changes update the seek bar, buttons, blinker and title and then redraw the list;
     * position, error and now-playing broadcasts update their single view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlaybackActive())
            {
                if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                    intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeText != null)
                            {
                                blinker.start();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                            {
                                blinker.stop();
                            }
                            break;
                        }

                        // Stopping resets the bar and time text and clears the title, unless the
                        // title already shows the no_track text.
                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeText != null)
                            {
                                blinker.start();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                            break;
                        }

                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeText != null)
                            {
                                blinker.start();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action))
                {
                    /* No-op */
                }
                else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                    {
                        setTitleText(errorMessage);
                    }
                }
                else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty now-playing text becomes the no_track string; a non-empty text
                    // received while the service is stopped blanks the title unless it already
                    // shows no_track.
                    String text = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");

                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();

                        if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }

                    setTitleText(text);
                }
            }
        }
    }


    /**
     * Receives the PlaylistManager's results. Loaded and expanded playlists replace the local one,
     * get the persisted modes, are synchronised with the playback service and shown; a failed load
     * falls back to expansion, and an expansion error only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service is given the new playlist
                // only if it has none or holds the old one, so playback of another screen's
                // playlist is not taken over.
                boolean setService = audioService != null &&
                                     (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio149741_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved again at once, while an expanded one needs no
                    // save because expansion was asked to save it.
                    savePlaylist();

                    if (setService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlaybackActive())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean setService = audioService != null &&
                                     (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio149741_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (setService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                /* Fine; nothing more to do */
            }
            else if ("com.telvoto.malayalamradionews.Audio149741.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Background pass that reconciles the cache service's records with the files on disk and the
     * current playback. owner must be set before execution; onStop cancels the task, and
     * onPostExecute redraws the list only when the pass changed something and was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio149741 owner;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null)
            {
                // Without a playback service only the persistent flags are checked; with one,
                // download queue, playback status and persistence are all reconciled, item by item
                // until the end of the playlist or cancellation.
                boolean cacheAvailable = CacheSettings.isCacheAvailable();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                int count;

                if (owner.audioService != null)
                {
                    AudioItem currentItem = null;
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    if (isCurrentPlaylist)
                    {
                        currentItem = owner.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When another playlist is playing, every item is compared against a
                        // placeholder item from AudioItem.empty().
                        currentItem = AudioItem.empty();
                    }

                    count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            CacheItem.CacheState cacheState;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (owner.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                // The persistent flag is cleared unless the cache is available and the
                                // cached file really exists on disk.
                                if (cacheItem.persistent && !(cacheAvailable && owner.isCachedFileAvailable(uri)))
                                {
                                    owner.cacheService.setPersistent(uri, false);
                                    changed = true;
                                }

                                cacheState = cacheItem.state;

                                // With auto-download enabled, queued entries that are downloadable
                                // and not live streams are started without autostart.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        boolean openWhenDone = false;
                                        boolean autostart = false;

                                        owner.cacheService.downloadAudio(audioItem.uri, openWhenDone, autostart);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A record still marked playing or streaming that is no longer
                                    // the current item of the active playlist is reset to stopped.
                                    if (!isCurrentPlaylist || !isCurrentItem)
                                    {
                                        cacheState = CacheItem.CacheState.STOPPED;
                                        owner.cacheService.setStatus(uri, cacheState);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item of the active playlist is marked streaming or
                            // playing according to the service, or paused; a stopped service
                            // leaves its record unchanged.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }

                                    owner.cacheService.setStatus(uri, cacheState);
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                    owner.cacheService.setStatus(uri, cacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (owner.cacheService.containsItem(uri) && owner.cacheService.getItem(uri).persistent && !(cacheAvailable && owner.isCachedFileAvailable(uri)))
                            {
                                owner.cacheService.setPersistent(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }
    }

}
