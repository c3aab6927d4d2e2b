/*
 * An Android activity that shows one fixed playlist of audio tracks in a RecyclerView, with play,
 * pause, previous, next, shuffle and repeat controls and a seek bar. The playlist is built
 * straight from resource arrays, or, when those arrays mark it as expandable, by the
 * Audio111878_PlaylistManager service: the activity sends it LOAD, EXPAND and SAVE intents and
 * merges the broadcasts that come back. Playback goes to a bound AudioService, and cache state
 * comes from a bound AudioCacheService. onStart sets the service references and registers the
 * broadcast receivers; onStop unbinds the services and unregisters the receivers. A per-track
 * context menu chains write-settings and storage permission requests before setting a ringtone.
 * The same menu shares text, fetches track info through async tasks behind a progress dialog, and
 * drives cache downloads. Shuffle and repeat modes are stored in SharedPreferences and read back
 * through getShuffleModeSetting and getRepeatModeSetting.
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
 * Implements the Audio111878 Activity
 */

public class Audio111878 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Background pass that brings the cache service's per-track records in line with the playlist
     * and the player: it clears stale persistent and playing flags, resumes queued downloads and
     * marks the current track. doInBackground reads the outer activity's playlist,
     * audioCacheService and audioService fields, and returns a Boolean telling onPostExecute
     * whether to redraw the list.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio111878 owner;

        CacheRefreshTask(Audio111878 listener) {
            this.owner = listener;
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            // Set to true whenever a persistent flag or a status is written, even when the written
            // status equals the old one; only this value decides whether the adapter is refreshed
            // afterwards.
            boolean cacheChanged = false;

            // Without both a playlist and a bound cache service, nothing is touched and the task
            // reports no change.
            if ((playlist != null) && (audioCacheService != null)) {
                // Read once per pass. When keepDownloads is false, every persistent flag met in
                // this pass is cleared, whether or not its file is still on disk.
                boolean keepDownloads = CacheSettings.isCacheAvailable();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                // With a bound player the pass also reconciles PLAYING, STREAMING and PAUSED
                // flags. Without one it only checks persistent flags, in the else branch.
                if (audioService != null) {
                    // When the service is playing another playlist, currentTrack is the
                    // AudioItem.empty() item rather than null, so isSameAs below compares against
                    // that item for every row.
                    boolean sameAsCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = sameAsCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    for (int i = 0; i < size; i++) {

                        // Checked before each item, so cancel(true) from onStop ends the loop at
                        // the next item. Changes already written to the cache service stay in
                        // place.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItemIsThisItem = item.isSameAs(currentTrack);

                            // Items with no cache record skip the persistent and state checks and
                            // go straight to the playing block below.
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // PERSISTENT

                                if (cacheItem.persistent) {
                                    boolean fileExists = false;

                                    // fileExists stays false unless the keep-downloads setting is
                                    // on and a file exists at the cache service's path for this
                                    // uri.
                                    if (keepDownloads) {
                                        // A null or empty uri never gets here with fileExists
                                        // true, so such an item always loses its persistent flag.
                                        if ((audioCacheService != null) &&
                                                (uri != null) && (uri.length() > 0)) {
                                            File file = new File(audioCacheService.getFilePath(uri));
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        // The persistent flag is set but we've disabled the setting or the file
                                        // doesn't exist so revert the persistent flag.
                                        audioCacheService.setPersistent(uri, false);
                                        cacheChanged = true;
                                    }
                                }

                                // CACHE STATE

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // QUEUED records are restarted only when auto download is on and
                                // the item is downloadable and not a live stream. Other queued
                                // items keep their QUEUED state. The call uses the same false,
                                // false arguments as the AUTODOWNLOAD context action.
                                if (autoCache && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Resume the download of queued tracks
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                         (cacheState == CacheItem.CacheState.STREAMING)) {

                                    // A PLAYING or STREAMING record is reset to STOPPED when the
                                    // player is on another list or on another track. For example,
                                    // with the service playing track 3 of this list, a record for
                                    // track 5 still marked PLAYING becomes STOPPED.
                                    if (!sameAsCurrentList || !currentItemIsThisItem) {
                                        // Clear the currently playing or streaming flag if we're not playing it
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }

                                }
                            }

                            // PLAYING

                            // Set the currently playing or streaming flag if we're playing it

                            if (sameAsCurrentList && currentItemIsThisItem) {
                                // Runs for the current track whether or not it had a cache record.
                                // setStatus is called on every pass while the track plays or is
                                // paused, so cacheChanged becomes true and the list is redrawn
                                // each time. A stopped current track matches neither branch and
                                // keeps its status.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No player is bound here, so only persistent flags are checked; PLAYING or
                    // STREAMING records are left as they are.
                    int size = playlist.size();

                    for (int i = 0; i < size; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // PERSISTENT

                                if (cacheItem.persistent) {
                                    boolean fileExists = false;

                                    if (keepDownloads) {
                                        if ((audioCacheService != null) &&
                                                (uri != null) && (uri.length() > 0)) {
                                            File file = new File(audioCacheService.getFilePath(uri));
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        // The persistent flag is set but we've disabled the setting or the file
                                        // doesn't exist so revert the persistent flag.
                                        audioCacheService.setPersistent(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The task uses the raw AsyncTask type, so the flag is boxed into an Object;
            // onPostExecute unboxes it.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so this cast always holds.
            boolean cacheChanged = ((Boolean)result).booleanValue();
            // The list is redrawn only when the pass was not cancelled, something changed, and the
            // view still exists.
            if (!isCancelled() && cacheChanged && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * -1 means not yet looked up; onCreate fills it from StationNames, and it names the station in
     * share text when no track text is available.
     */
    int defaultStationId = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry the chosen context action group and track
     * index across permission dialogs, the settings screen and permission results. -1 means
     * nothing is pending. Each end of that chain resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that quick repeated taps replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Placeholder tint until applyThemeColor derives the real colours. activeColor is used for the
     * play, pause, previous and next controls and for the times; inactiveColor is used for shuffle
     * and repeat when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio111878.CacheRefreshTask cacheTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog shows. They are filled just before
     * showDialog and read in onPrepareDialog. onSaveInstanceState and onCreate carry them over, so
     * the dialog shows the same text after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set by the context menu before the progress
     * dialog is shown, read by onPrepareDialog to start the fetch, and kept as a parcelable across
     * recreation so the fetch restarts.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch that is running. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream url whose metadata fetch reported an error. isNewBadHtml compares against it
     * so that stream is not fetched again, and it is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * decides whether onCreate loads, onRestart reloads and onStop saves through the manager.
     */
    private boolean playlistExpandable;
    /**
     * True only when the activity is created without saved state. The first time both the playlist
     * and the player are present, track 0 may be started, and then the flag is cleared.
     */
    private boolean needsInitialRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * replays the spinner once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel clear
     * it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheServiceHolder cachedPlaylistState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * serviceBound becomes true once the player connection is live. serviceStarted stops onStart
     * from sending a second bind request while the first is still pending. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioService audioService;
    /**
     * Feature switches for context menu entries. Ringtone, notification and alarm are off, so
     * those entries are never added; share is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Toggled on every blink tick to alternate the current-time text between visible and hidden.
     */
    private boolean blinkOn = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * The last text given to setTrackTitle. It is kept even when the view is missing, saved across
     * recreation, and compared with R.string.no_track when playback stops.
     */
    private String statusText;
    /**
     * Each tick flips the current-time view's visibility. Starting from blinkOn false, the first
     * tick hides the time and the next one shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * A Handler built on the thread that constructs the activity, which is the main thread. Fetch
     * callbacks post their dialog work through it so views are touched on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set from the display's rotation in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Builds share text for one item: the title, followed by artist, album and year in brackets
     * when any of them exist, and the uri when the item allows sharing it. For example, title "T",
     * artist "A" and album "B" give "T (A, B)". An item with no title falls back to its uri. The
     * result is always formatted through R.string.listening_to, even when the inner text is empty,
     * as it is for a null item.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                nowPlaying = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Brackets are added only when at least one of artist, album or year is non-empty,
                // and their parts are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {

                    nowPlaying += " (";

                    if (hasArtist) {
                        nowPlaying += artist;

                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // The uri is appended only in the titled branch; an untitled item already uses its
                // uri as the whole text.
                if (item.shouldShareUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Records the pending action, then takes one of three paths. If WRITE_EXTERNAL_STORAGE is
     * already granted, it sets the sound at once. If a rationale is due, it shows a dialog whose
     * OK requests the permission. Otherwise it requests the permission directly. The request code
     * is the context action group, so onRequestPermissionsResult can tell which sound type to set
     * and read the index from pendingTrackIndex.
     */
    private void ensureStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // Check if we have write permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener permissionDialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Cancel and any other button clear the pending action, so a later
                        // permission result finds nothing to act on.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio111878.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        permissionDialogClickListener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permissions
            // Calling setRingtoneFromItem now rather than waiting for onRequestPermissionsResult.
            switch (requestCode) {
                case ACTION_GROUP_NOTIFICATION_SOUND:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_GROUP_ALARM_SOUND:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                case ACTION_GROUP_RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Below API 23, apps with the manifest permission need no runtime grant to write system
     * settings, so this counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Callers pass only TYPE_ALARM,
     * TYPE_NOTIFICATION or TYPE_RINGTONE; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing how old, in milliseconds,
     * the saved copy may be. The outcome comes back as one of the PlaylistManager broadcasts that
     * PlaylistManagerReceiver listens for.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio111878.PlaylistManager.action.LOAD",
                null, this, Audio111878_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Audio111878_playlist.json");
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Shows stream info once a metadata fetch returns, or with StreamMetadata.empty() when the
     * fetch was skipped. The task references are cleared at once; the view work is posted to the
     * handler so it runs on the main thread, where the progress dialog is removed, the dialog
     * fields are filled and the info dialog is shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public final void run() {

                    removeDialog(DIALOG_PROGRESS);

                    String lineSeparator = System.getProperty("line.separator");

                    // Compared by reference with the empty sentinel, so only real fetch results
                    // add the song line and the server block.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        // A non-empty song title goes below the item title after a blank line, for
                        // example "Station", an empty line, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    lineSeparator + lineSeparator +
                                    metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline, chosen by whether metadata.status is
                        // non-zero, then current and unique listeners, peak listeners, max
                        // listeners and bitrate, each from its own format string.
                        trackInfoShoutcast =
                                ((metadata.status != 0) ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream metadata carries no artist, album or year, so these are blanked;
                    // otherwise onPrepareDialog would still show the previous track's values.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the item's uri differs from
                    // lastBadHtml at the moment the dialog is shown.
                    if (isNewBadHtml(item.uri)) {
                        Analytics.trackDetailEvent(getActivityTypeForAnalytics(),
                                "Show Track Info",
                                "Valid 7.html");
                    } else {
                        Analytics.trackDetailEvent(getActivityTypeForAnalytics(),
                                "Show Track Info",
                                "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Sets one track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, the playlist folder and the type. It needs mounted external storage, a playlist, a
     * valid index and an item that is not a live stream. Each failed check ends in a toast and
     * starts nothing. The ringtone type also needs isCellularUnavailable to return true;
     * notification and alarm sounds skip that check.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtonetype) {
        AudioItem item = null;

        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtonetype);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (isCellularUnavailable() || (ringtonetype != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE",
                                ringtonetype);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtonetype);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies a repeat mode to the player and the local playlist, updates the icon, and stores the
     * mode name under PREF_REPEAT_MODE so getRepeatModeSetting returns it next. commit writes
     * synchronously, so a setting read right after sees the new value. A null or empty msg shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * WRITE_SETTINGS cannot be granted through the runtime permission dialog, so OK opens the
     * system ACTION_MANAGE_WRITE_SETTINGS screen for this package. Its return arrives in
     * onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS, which continues with the stored
     * action and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener permissionDialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                permissionDialogClickListener,
                cancelListener);
    }

    /**
     * True for any non-null url that differs from the last failed one, including every url while
     * lastBadHtml is null. A null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNewBadHtml = false;
        if ((url != null) && !url.equals(lastBadHtml)) {
            isNewBadHtml = true;
        }
        return isNewBadHtml;
    }

    /**
     * Returns true when there is no TelephonyManager or the device reports any phone type other
     * than PHONE_TYPE_NONE. It returns false only on devices whose phone type is PHONE_TYPE_NONE,
     * and it gates the ringtone action.
     */
    private boolean isCellularUnavailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this playlist; in
     * every other case play shows and pause is gone. Both buttons are looked up once and cached.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean canShowPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canShowPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canShowPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looked up lazily, because the controls come from a ViewStub inflated in onCreate.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The same listener serves OK and Cancel and branches on the button. Back or a touch outside
     * the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener permissionDialogClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, permissionDialogClickListener)
                .setNegativeButton(android.R.string.cancel, permissionDialogClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Applies a shuffle mode to the local playlist and the player's list, updates the icon and
     * stores the mode under PREF_PLAYLIST_MODE. Turning shuffle on reshuffles the local list. The
     * player's list is reshuffled only when it does not already have the local list's order, so
     * the two do not end up in different orders. Turning shuffle off only sets the mode; this
     * method reorders nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
     * returns -1, together with the playback state name and current index. It uses getPreferences,
     * a file private to this activity and separate from getPrefs. refreshPlaylistView scrolls back
     * to the stored row.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LISTINDEX, first);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYERSTATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENTTRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into the existing one,
     * then scrolls back to the saved row. On a fresh start it may also start track 0: when the
     * service is stopped, or paused on another list. If the service is playing anything, or paused
     * on this list, nothing starts. If the service is not bound yet, the flag stays set and
     * onServiceConnected applies the same rule.
     */
    private void refreshPlaylistView() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio111878));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int selectionTop = prefs.getInt(PREF_LISTINDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(selectionTop);
                }
            }

            if (needsInitialRefresh) {
                if ((playlist != null) && (audioService != null)) {

                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || ((audioService.isPaused()) && !samePlaylist)) {
                        playTrackAt(0);
                    }

                    needsInitialRefresh = false;
                }
            }
        }
    }

    /**
     * Sequential and any other mode use the shuffle drawable with the inactive tint. SHUFFLE only
     * switches to the active tint and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable,
     * told apart by the active or inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the text in statusText before the view lookup, so the title survives recreation even
     * when the view is not found.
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * False when either the service or the local playlist is missing; otherwise
     * Playlist.isSamePlaylist decides.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            isPlayingCurrentPlaylist = playlist.isSamePlaylist(serviceList);
        }
        return isPlayingCurrentPlaylist;
    }

    /**
     * Looks up the seek bar again on every call, because onStop drops it. When the service plays
     * this list, the bar is enabled and its max is set to the track duration. Position and
     * duration are shown through TimeFormatter, with -1 shown as 0:00. While playing,
     * progressUpdater is scheduled one second later. Otherwise the bar is disabled and left as it
     * is.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // playTrackAt and onStop null trackTitleView, so this is where the title is
                    // refreshed from the service after a new track or a restart.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek, and only while this
                // list is still the service's list; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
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

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * Moves the seek bar and the time text every second. It reschedules itself only while the
     * service is playing, so the chain ends on pause or stop, and also once onStop has dropped the
     * seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reuses one Toast, replacing its text; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF. valueOf throws
     * IllegalArgumentException if the stored name matches no constant. The fallback to the
     * playlist, the service or OFF applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeStr = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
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
     * A named preferences file, so the shuffle and repeat modes here are shared with any code that
     * opens the same file name, unlike the getPreferences file used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Same pattern as getRepeatModeSetting, with SEQUENTIAL as the default and fallback; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = null;


        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeStr = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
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
     * Moves the local index, fetches the item through the adapter, which needs recyclerView from
     * onCreate, hands this playlist to the service and starts the play action with the index. If
     * the service is not bound yet, the same intent is used to bind and serviceStarted is set.
     * When the item or service is missing, only the local index has changed.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar, or the next bind, pull the new
            // track's title from the service.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The playlist object does not travel in the intent; it is handed over through the manager's
     * static setter before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio111878.PlaylistManager.action.SAVE",
                null, this, Audio111878_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Audio111878_playlist.json");
        Audio111878_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Removes the spinner action view and drops any pending request to show it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item there is nowhere to show the spinner,
     * so the request is deferred through startProgressWhenReady.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Puts an empty playlist with this list's id, source, modes and owner into the manager, then
     * sends EXPAND with the resource ids of the four track arrays and a request to save
     * afterwards. The spinner stays until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio111878.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio111878_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio111878/playlist_350193_377069_111878";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.ownerClassName = this.getClass().getName();

        Audio111878_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio111878_track_files);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio111878_track_titles);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio111878_track_descriptions);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio111878_track_types);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Audio111878_playlist.json");
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * A color of -1 means the caller gives no color, so the active color comes from the toolbar
     * theme's primary text color; if no toolbar theme resolves, the previous activeColor is kept.
     * The inactive color starts equal to the active one and becomes the theme's secondary text
     * color when a theme exists. The play, pause, previous, next and time views get the active
     * color, shuffle and repeat the inactive one.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context context = ThemeUtils.themedContext(this, theme);
                activeColor = ThemeUtils.primaryTextColor(context);
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context context = ThemeUtils.themedContext(this, theme);
            inactiveColor = ThemeUtils.secondaryTextColor(context, activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            Analytics.trackEvent(getActivityTypeForAnalytics(),
                    "Play",
                    "Audio111878");
        }
    }

    /**
     * Each entry's group id is the action and its item id is the track position;
     * onContextItemSelected reads both back. Track info is offered only for a non-null item, and
     * ringtone only when it is enabled and isCellularUnavailable returns true.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ACTION_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isCellularUnavailable()) {
                menu.add(ACTION_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ACTION_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ACTION_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ACTION_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio111878_activity_title);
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
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen, canWriteSettings decides, not resultCode. If writing is now
     * allowed and an action is pending, it continues to the storage permission step with the same
     * action and index; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play starts the service at the playlist's current index, or 0 without a playlist, but does
     * not bind. Previous and next go to the service only when it plays this list; otherwise they
     * move the local index and redraw the rows. Shuffle toggles between its two modes, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {

            switch (v.getId()) {

                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int startTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", startTrackIndex);
                        intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        Analytics.trackEvent(getActivityTypeForAnalytics(),
                                "Play",
                                "Audio111878");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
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
                    break;

                case R.id.next:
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
                    break;

                case R.id.indicator_shuffle:
                    if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatModeSetting();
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
                    break;

            }
        }
    }

    /**
     * The item id is the track index set by onCreateTrackContextMenu, and -1 is passed to the
     * superclass. Sound actions go through the write-settings screen first when needed, then the
     * storage permission. Track info stores the item and shows the progress dialog, whose
     * onPrepareDialog starts the fetch. Cache actions use the bound cache service when present, or
     * start AudioCacheService with an intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case ACTION_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(ACTION_GROUP_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(ACTION_GROUP_RINGTONE, index);
                        }
                    }
                    break;

                case ACTION_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(ACTION_GROUP_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(ACTION_GROUP_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case ACTION_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(ACTION_GROUP_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(ACTION_GROUP_ALARM_SOUND, index);
                        }
                    }
                    break;

                case ACTION_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                // getNowPlayingText always formats through R.string.listening_to,
                                // so this station-name fallback is used only when that formatted
                                // result comes out empty.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            StationNames.getStationName(this, defaultStationId));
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
                    break;

                case ACTION_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            // isStream is computed here but the branch is chosen later, in
                            // onPrepareDialog.
                            boolean isStream = item2.type.isLiveStream();
                            pendingTrackItem = item2;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case ACTION_GROUP_DOWNLOAD:

                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(item1.uri, false, true);
                            } else {
                                // Without a bound cache service, the download goes through an
                                // intent with AUTOPLAY true. AudioCacheServiceReceiver plays the
                                // track when a broadcast arrives with that flag and the uri.
                                Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            Analytics.trackEvent(getActivityTypeForAnalytics(),
                                    "Play",
                                    "Audio111878");
                        }
                    }
                    break;

                case ACTION_GROUP_AUTODOWNLOAD:

                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(item1.uri, false, false);
                            } else {
                                // Same path as DOWNLOAD but with AUTOPLAY false, so the receiver
                                // will not start playback for this track.
                                Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case ACTION_GROUP_CANCELDOWNLOAD:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;

                case ACTION_GROUP_DELETE:

                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item1.uri);
                            } else {
                                Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // If the chosen track is the current one in the list the service plays, playback
                // seeks to 0 and the stored progress is cleared; otherwise only the stored
                // progress in the cache service is cleared. Rows are redrawn only when one of
                // these happened.
                case ACTION_GROUP_RESET:
                    if ((audioService != null) && (playlist != null)) {
                        boolean reset = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case ACTION_GROUP_PLAY:
                    playTrackAt(index);

                    Analytics.trackEvent(getActivityTypeForAnalytics(),
                            "Play",
                            "Audio111878");
                    break;

                case ACTION_GROUP_PLAYPAUSE:
                    playTrackAt(index);

                    Analytics.trackEvent(getActivityTypeForAnalytics(),
                            "Play",
                            "Audio111878");
                    break;

                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing; for any other row they do nothing.
                case ACTION_GROUP_PAUSE:
                    if ((audioService != null) && (playlist != null)) {

                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = playlist.isCurrentIndex(index);

                        if (samePlaylist && sameTrack) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case ACTION_GROUP_STOP:
                    if ((audioService != null) && (playlist != null)) {

                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = playlist.isCurrentIndex(index);

                        if (samePlaylist && sameTrack) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the player controls, wires the buttons and the list, and restores the dialog, title
     * and menu state. It then gets the playlist. If the manager is idle, an expandable playlist is
     * loaded through it, and a plain one is built at once from the resource arrays. If the manager
     * is already busy, only the expandable flag and spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio111878_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated view keeps the id given in its own layout
            // instead of receiving a new one.
            stub.setInflatedId(-1);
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
        // Later methods dereference recyclerView without checking it, so the audio_main layout
        // must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultStationId == -1) {
            defaultStationId = StationNames.getDefaultStationId(this);
        }

        // True only for a fresh start. It feeds needsInitialRefresh, so a rotation or other
        // recreation does not trigger the automatic start of track 0 again.
        boolean updatePlaylist = (savedInstanceState == null);
        boolean wasShowingTrackInfo = false;
        boolean wasGettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasGettingTrackInfo = true;
            }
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsInitialRefresh = updatePlaylist;

        if (!Audio111878_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio111878_track_types, R.array.Audio111878_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMilliseconds;
                // Zero is passed as the maximum age when a track info dialog was showing or being
                // fetched; otherwise the limit is one day.
                if (showingTrackInfo || wasShowingTrackInfo || wasGettingTrackInfo) {
                    maxAgeMilliseconds = 0;
                } else {
                    // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, one day.
                    maxAgeMilliseconds = 86400000L;
                }

                startPlaylistLoad(maxAgeMilliseconds);
            } else {
                final Playlist.PlaylistExpander baseExpander = new Playlist.PlaylistExpander(this);
                baseExpander.id = "Audio111878/playlist_350193_377069_111878";
                Playlist.PlaylistExpander expander =
                baseExpander
                        .fromResources(this, R.array.Audio111878_track_files,
                                R.array.Audio111878_track_titles,
                                R.array.Audio111878_track_descriptions,
                                R.array.Audio111878_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleModeSetting();
                expander.repeatMode = getRepeatModeSetting();
                expander.ownerClassName = this.getClass().getName();

                // A non-expandable playlist is complete from the resources, so it is shown at once
                // without going through the manager service.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation these flags were already restored from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio111878_track_types, R.array.Audio111878_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio111878_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for colors from the toolbar theme; onToolbarSwatchReady later calls this again
        // with a real text color.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs are created once per id and reused, and onPrepareDialog runs before every
     * show. That is why other code calls removeDialog on the progress dialog: the next showDialog
     * rebuilds it and runs onPrepareDialog again, which starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder
                        .create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling only has effect while a fetch task exists; it stops the task, forgets
                // the item and removes the dialog so the next request creates a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Audio111878.this.trackInfoTask != null) {
                            Audio111878.this.trackInfoTask
                                    .cancel(true);
                            Audio111878.this.trackInfoTask = null;
                            Audio111878.this.pendingTrackItem = null;
                            Audio111878.this.removeDialog(DIALOG_PROGRESS);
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
     * Share is pinned to the action bar. The refresh item is kept only when needRefreshAction is
     * set, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Stops any running info fetch, drops the service reference, which onStop keeps, and stops the
     * blinker.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * The share action prefers the service's now-playing text, unless it equals R.string.no_track,
     * and adds the current uri when the item allows it. Otherwise it uses the local current item,
     * and if the text is still empty it names the station. The shuffle entries leave handled
     * false, so the superclass also sees them; the repeat entries count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();

                Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", "Audio111878");
                Analytics.trackDetailEvent(getActivityTypeForAnalytics(), "Refresh", null);
                handled = true;
                break;

            case R.id.share: {
                String nowPlaying = "";

                if ((audioService != null) && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    boolean shouldShareTrackTitle = (title != null) && (title.length() > 0);
                    if (shouldShareTrackTitle) {
                        shouldShareTrackTitle = !title.equals(getString(R.string.no_track));
                    }

                    if (shouldShareTrackTitle) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.shouldShareUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(item2);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            StationNames.getStationName(this, defaultStationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog it fills title, artist, album, year, stream info and description. Each
     * empty section has its heading, divider and text hidden. For the progress dialog it starts
     * the fetch for pendingTrackItem, or removes the dialog when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && (trackInfoView != null)) {
                TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    // An empty or missing title shows the R.string.track_has_no_title placeholder
                    // instead of a blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        trackInfoTitleView.setText(trackInfoTitle);
                    } else {
                        trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description text has been laid
                        // out. It is restored only when a description is shown, using the saved
                        // offset or 0 for a new dialog.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_PROGRESS) {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {

                boolean isStream = trackItem.type.isLiveStream();

                if (isStream) {
                    // A stream whose url last failed skips the network fetch and is shown at once
                    // with empty metadata, so only the item's own title and description appear.
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {

                            @Override
                            public void onResult(StreamMetadata metadata) {
                                showTrackInfoDialog(trackItem, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Records the failing url so the next request for it takes the
                                // empty-metadata path above.
                                lastBadHtml = url;
                            }
                        });
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    } else {
                        StreamMetadata empty = StreamMetadata.empty();
                        showTrackInfoDialog(trackItem, empty);
                    }
                }
                else {
                    pendingTrackItem = trackItem;
                    TrackInfoListener sink = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(TrackMetadata tags) {
                            // Null tags give empty strings, and the posted dialog code falls back
                            // to the item's title.
                            final String title = tags != null ? tags.title : "", artist = tags != null ? tags.artist : "",
                                    album = tags != null ? tags.album : "", year = tags != null ? tags.year : "";
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);

                                        // A tag title that is null or empty falls back to the
                                        // playlist's title for the item.
                                        trackInfoTitle = ((title != null) && (title.length() > 0))
                                                ? title : trackItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Bundled assets are read through a file descriptor. The item url is relative
                    // to playlist.folder when one is set; for example, folder "audio" and url
                    // "a.mp3" give "audio/a.mp3".
                    if (trackItem.isAsset()) {
                        // The task is stored before openFd, so a cancel during opening still finds
                        // it.
                        AssetMetadataTask task = new AssetMetadataTask(sink);
                        trackInfoTask = task;
                        try {
                            String filePath = trackItem.uri;
                            String assetPath = (playlist != null) ? playlist.folder : null;
                            if ((assetPath != null) && !"".equals(assetPath)) {
                                filePath = assetPath + "/" + filePath;
                            }
                            // openFd throws IOException when the asset path is missing or cannot
                            // be opened as a file descriptor; the catch below then shows the
                            // dialog from the item's own title and description.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS);

                                        String description = "";

                                        if (trackItem.description != null) {
                                            description = trackItem.description;
                                        }

                                        trackInfoTitle = trackItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoDescription = description;
                                        trackInfoShoutcast = "";
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Items that are neither streams nor assets are read by FileMetadataTask
                        // from the item's uri.
                        FileMetadataTask fileTask = new FileMetadataTask(sink);
                        trackInfoTask = fileTask;
                        fileTask.execute(trackItem.uri);
                    }
                }
            } else {
                // Without a pending item, for example after a cancel cleared it, the progress
                // dialog is removed on the handler and an error event is logged.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                Analytics.trackDetailEvent(getActivityTypeForAnalytics(),
                        "Show Track Info",
                        "Error (AudioItem null)");
            }
        }

    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; an unmatched repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeMenu != null) {
                int shuffleModeId = getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleModeSetting = shuffleModeMenu.findItem(shuffleModeId);
                if (shuffleModeSetting != null) {
                    shuffleModeSetting.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatModeVal = getRepeatModeSetting();

                int repeatModeId;
                switch (repeatModeVal) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatModeSetting = repeatModeMenu.findItem(repeatModeId);
                if (repeatModeSetting != null) {
                    repeatModeSetting.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context action group that ensureStoragePermission used. A grant sets
     * the matching sound for pendingTrackIndex; an empty result array means the request was
     * cancelled. The pending fields are cleared after every result, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ACTION_GROUP_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ACTION_GROUP_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case ACTION_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, the ads are refreshed and the manager's last status decides what
     * happens. EXPANDED runs a new expansion, SAVED reloads with a one-day age limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus audioPlaylistStatus = Audio111878_PlaylistManager.getStatus(this);
            if (audioPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (audioPlaylistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    /**
     * Context action group ids for cache actions; together with the groups below they must stay
     * distinct so onContextItemSelected can dispatch on them.
     */
    private static final int ACTION_GROUP_DOWNLOAD = 11;
    private static final int ACTION_GROUP_AUTODOWNLOAD = 12;
    private static final int ACTION_GROUP_CANCELDOWNLOAD = 13;

    private static final int ACTION_GROUP_TRACK_INFO = 6;

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read from the live view only while the dialog is showing;
     * otherwise the last known value is saved. onCreate reads every key written here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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

    /**
     * Binds AudioService with a START action unless a bind is live or pending. Binding creates the
     * service if needed, but a bind alone does not call onStartCommand; play requests are sent
     * separately with startService. The cache service is bound on every start. Each receiver is
     * registered only if it is null, and onStop unregisters and nulls them, so each start
     * registers one fresh set.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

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
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter playlistFilter = new IntentFilter(
                    "com.telvoto.malayalamradionews.Audio111878.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.telvoto.malayalamradionews.Audio111878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.telvoto.malayalamradionews.Audio111878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.telvoto.malayalamradionews.Audio111878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.telvoto.malayalamradionews.Audio111878.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }

        // audioService keeps its reference across onStop until onDestroy, so this call can show
        // the player's state before the new binding completes.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds both services, unregisters all receivers and drops cached views so they are looked
     * up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio111878_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * -1 means no swatch, so the controls' background is left alone; the text color is always
     * passed to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Keys in the getPrefs file for the shuffle and repeat mode names; the three keys after them
     * live in the activity's own getPreferences file.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LISTINDEX = "listIndex";
    private static final String PREF_PLAYERSTATE = "playerState";
    private static final String PREF_CURRENTTRACK = "currentTrack";

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static final int ACTION_GROUP_RINGTONE = 1;
    private static final int ACTION_GROUP_NOTIFICATION_SOUND = 2;
    private static final int ACTION_GROUP_ALARM_SOUND = 3;
    private static final int ACTION_GROUP_SHARE = 4;
    private static final int ACTION_GROUP_PLAY = 14;
    private static final int ACTION_GROUP_PAUSE = 16;
    private static final int ACTION_GROUP_STOP = 17;
    private static final int ACTION_GROUP_RESET = 18;
    private static final int ACTION_GROUP_DELETE = 19;
    private static final int ACTION_GROUP_PLAYPAUSE = 15;

    /**
     * Request code for the write-settings screen; it lies outside the context action group ids
     * used as permission request codes, so onActivityResult can tell it apart.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs created in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * On connect it takes the service from the binder and refreshes the seek bar. If the service
     * has no list, it gets this playlist. If the service already holds this list, the activity
     * adopts the service's object so both share one current index. If the service holds another
     * list, that list is left alone. Then the fresh-start rule may start track 0, and both mode
     * icons are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            if ((playlist != null) && (audioService != null)) {

                Playlist serviceList = null;
                serviceList = audioService.getPlaylist();

                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    // From here the activity and the service share one Playlist object, so index
                    // changes made by the service show in the rows.
                    playlist = serviceList;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // As in refreshPlaylistView, track 0 is started only when the service is stopped,
                // or paused on another list.
                if (needsInitialRefresh) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    needsInitialRefresh = false;
                }
            }

            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Only stores the service, marks it bound and asks it for this list's cache file. The
     * connection is made by the unconditional bind in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.requestCache("Audio111878_cache.dat");

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cachedPlaylistState = null;
        }
    };

    /**
     * Recognises the two SetRingtoneService results but takes no action on either.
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

    /**
     * LOADED and EXPANDED take the manager's playlist, keep the stored modes and merge with the
     * player. If the service holds an equal list, or the same list in another state, it gets the
     * new one with the current index carried over. If it holds an unrelated list, it keeps that
     * list. NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.Audio111878.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Computed from the playlist shown before replacement. When the service had no
                // list or had that list, it is given the new playlist once more after the view
                // refresh.
                boolean updateCurrentPlaylist = true;
                if (audioService == null) {
                    updateCurrentPlaylist = false;
                } else {
                    Playlist serviceList = audioService.getPlaylist();
                    if ((serviceList != null) && !serviceList.isSamePlaylist(playlist)) {
                        updateCurrentPlaylist = false;
                    }
                }

                Playlist.RepeatMode oldRepeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode oldShuffleMode = getShuffleModeSetting();

                Playlist mainList = Audio111878_PlaylistManager.getCurrentPlaylist();
                if (mainList != null) {
                    playlist = mainList;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    if (audioService != null) {
                        // Stays false when the service holds an unrelated playlist
                        boolean assignToService = true;
                        Playlist serviceList = audioService.getPlaylist();
                        if (serviceList != null) {
                            Playlist.prepare();
                            if (!serviceList.isEqualTo(playlist)) {
                                if (serviceList.isSamePlaylist(mainList)) {
                                    int currentIndex = serviceList.getCurrentIndex();
                                    boolean updateIndex = false;
                                    if (currentIndex != -1) {
                                        AudioItem mainItem = serviceList.getItem(currentIndex);
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        // Keeps the service's index only if the item at that index
                                        // is the one actually playing. For example, if the
                                        // service's index points to X while Y plays, mainList is
                                        // searched for Y, first by item and then by uri. If Y is
                                        // found at 2, index 2 is used; if it is not found, the
                                        // result is -1 and the index is left unchanged.
                                        updateIndex = !AudioItem.areSame(mainItem, currentItem);
                                    } else {
                                        updateIndex = true;
                                    }
                                    if (updateIndex) {
                                        currentIndex = -1;
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            int index2 = mainList.indexOf(currentItem);
                                            if (index2 == -1) {
                                                index2 = mainList.indexOfUri(currentItem.uri);
                                            }
                                            currentIndex = index2;
                                        }
                                    }
                                    if (mainList.isValidIndex(currentIndex)) {
                                        mainList.setCurrentIndex(currentIndex);
                                    }
                                } else {
                                    assignToService = false;
                                }
                            }
                            if (assignToService) {
                                // The new list takes over the service's playback state so the rows
                                // draw the right play or pause state.
                                mainList.playbackState = audioService.getPlaybackState();
                            }
                        }
                        if (assignToService) {
                            audioService.setPlaylist(mainList);
                            audioService.playerType = 0;
                        }
                    }

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    // A loaded playlist is written back through the manager right away; the
                    // expanded branch below skips this because the EXPAND request already asked
                    // for a save.
                    savePlaylist();

                    if (updateCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState()
                                    == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.stop();
                                }
                            }
                        }
                    }
                }
            } else if ("com.telvoto.malayalamradionews.Audio111878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.telvoto.malayalamradionews.Audio111878.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean updateCurrentPlaylist = true;
                if (audioService == null) {
                    updateCurrentPlaylist = false;
                } else {
                    Playlist serviceList = audioService.getPlaylist();
                    if ((serviceList != null) && !serviceList.isSamePlaylist(playlist)) {
                        updateCurrentPlaylist = false;
                    }
                }

                Playlist.RepeatMode oldRepeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode oldShuffleMode = getShuffleModeSetting();

                Playlist mainList = Audio111878_PlaylistManager.getCurrentPlaylist();
                if (mainList != null) {
                    playlist = mainList;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    if (audioService != null) {
                        // Stays false when the service holds an unrelated playlist
                        boolean assignToService = true;
                        Playlist serviceList = audioService.getPlaylist();
                        if (serviceList != null) {
                            Playlist.prepare();
                            if (!serviceList.isEqualTo(playlist)) {
                                if (serviceList.isSamePlaylist(mainList)) {
                                    int currentIndex = serviceList.getCurrentIndex();
                                    boolean updateIndex = false;
                                    if (currentIndex != -1) {
                                        AudioItem mainItem = serviceList.getItem(currentIndex);
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        updateIndex = !AudioItem.areSame(mainItem, currentItem);
                                    } else {
                                        updateIndex = true;
                                    }
                                    if (updateIndex) {
                                        currentIndex = -1;
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            int index2 = mainList.indexOf(currentItem);
                                            if (index2 == -1) {
                                                index2 = mainList.indexOfUri(currentItem.uri);
                                            }
                                            currentIndex = index2;
                                        }
                                    }
                                    if (mainList.isValidIndex(currentIndex)) {
                                        mainList.setCurrentIndex(currentIndex);
                                    }
                                } else {
                                    assignToService = false;
                                }
                            }
                            if (assignToService) {
                                mainList.playbackState = audioService.getPlaybackState();
                            }
                        }
                        if (assignToService) {
                            audioService.setPlaylist(mainList);
                            audioService.playerType = 0;
                        }
                    }

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    if (updateCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Runs even when the manager returns no playlist, so the spinner never stays after
                // an expansion finishes.
                hideRefreshProgress();
            } else if ("com.telvoto.malayalamradionews.Audio111878.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.telvoto.malayalamradionews.Audio111878.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusValue = intent.getStringExtra(
                        "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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

    /**
     * DOWNLOADED and ALREADY_IN_CACHE are treated alike. Nothing happens without a playlist, for a
     * broadcast without AUTOPLAY, or when the uri is not in this list and indexOfUri returns a
     * negative index.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track of this playlist that "Download and play" has cached plays as a clicked one.
            if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null) {
                int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                if (index >= 0) {
                    playTrackAt(index);
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. State changes update
     * the seek bar, buttons, blinker and title, then redraw all rows. Position changes move the
     * bar, now-playing text updates the title, and errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                    int playerType = intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the state extra is missing or is not a PlaybackState
                    // name; unknown but valid states fall to default and only redraw the rows.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // After a stop the title is blanked, unless it currently shows
                            // R.string.no_track, which is kept.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String str = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes R.string.no_track. When the player is stopped and the
                    // title is not already that string, the new text is replaced by an empty
                    // title, matching the Stopped case above.
                    if ((str == null) || (str.length() == 0)) {
                        str = getString(R.string.no_track);
                    }
                    else if ((audioService != null) &&
                             (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                             (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        str = "";
                    }
                    setTrackTitle(str);
                } else if ("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }
}
