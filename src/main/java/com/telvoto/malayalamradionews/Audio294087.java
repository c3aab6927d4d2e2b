/*
 * Runs a music-player screen that lists a playlist, plays it through a bound AudioService, and
 * mirrors the service's state through broadcast receivers. onStart binds the player and cache
 * services and registers four receivers, and onStop saves an expandable playlist, unbinds both
 * services and unregisters the receivers, so audioService, audioCacheService and the receivers are
 * only live between those two calls. The playlist is either built straight from resource arrays
 * or, when expandable, obtained from Audio294087_PlaylistManager. That manager answers load and
 * expand requests with broadcasts that replace the playlist and pass it to the service through
 * syncServicePlaylist. Shuffle and repeat modes are stored in shared preferences and read back
 * from there first, with the playlist and service copies kept in step. Track-info lookups run as
 * background tasks whose results come back through small listener classes; these fill the
 * trackInfo fields and show a managed dialog.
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
 * Serves as click listener for the transport buttons, and as both track-click and context-menu
 * listener for the PlaylistAdapter that refreshList creates. refreshList passes this activity in
 * for each of those roles.
 */
public class Audio294087 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * Handles the player service broadcasts registered in onStart. Every action is ignored unless
     * the service is currently playing this screen's playlist, so playback started from elsewhere
     * cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingOurPlaylist()) {
                if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
                    // The state travels as an enum name and is turned back with valueOf. valueOf
                    // throws on a null or unknown name, so the sender must always supply a
                    // PlaybackState name.
                    String stateName = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                    intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state = AudioService.PlaybackState
                            .valueOf(stateName);

                    switch (state) {
                        case Playing:
                            // Playing re-reads duration and position from the service and restarts
                            // the one-second updater. The blink timer is stopped and the time
                            // label is forced visible, because stopping the timer can leave the
                            // label hidden from its last tick.
                            refreshProgressUi();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(TextView.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                // Paused starts the blink timer, which flips the current-time
                                // label on every tick until another state stops it.
                                blinkController.start();
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                // Preparing shows the service's now-playing text at once and
                                // resets the bar and time label to zero, before the new track's
                                // duration is known. The pause button is shown because playback is
                                // about to begin.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(TextView.VISIBLE);
                            }
                            if (progressSeekBar != null) {
                                progressSeekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            // Stopped can arrive after onStop has cleared progressSeekBar, so the
                            // view is looked up again before it is reset to zero.
                            if (progressSeekBar == null) {
                                progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressSeekBar != null) {
                                progressSeekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(TextView.VISIBLE);
                            }
                            // The title is cleared only when it holds something other than the
                            // no-track text, so that placeholder stays on screen after a stop.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change rebuilds all rows against the new service state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is in the same units as the seek bar's maximum, which
                    // refreshProgressUi takes from getDuration. The label is formatted from that
                    // same value, so a missing extra shows 0:00.
                    if (progressSeekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                        progressSeekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text falls back to the no-track string. A non-empty text
                    // is blanked instead while the service is stopped and the title shows
                    // something other than the no-track text, which matches what the Stopped case
                    // leaves on screen.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);

                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);

                } else if ("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(
                            "com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");

                    // A null error message leaves the current title as it is.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Registered for the cache service's DOWNLOADED and ALREADY_IN_CACHE broadcasts. Both actions
     * are handled the same way, so a track already in the cache plays just as a fresh download
     * does.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A track of this playlist that "Download and play" has cached plays as a clicked one.
            if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null) {
                // The uri from the broadcast is mapped back to a position in this playlist. A uri
                // that is not in the list gives a negative index and is ignored.
                int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                if (index >= 0) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies to loadPlaylist, expandPlaylist and savePlaylist.
     * LOADED and EXPANDED swap in the manager's playlist, NOT_LOADED falls back to a fresh
     * expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telvoto.malayalamradionews.Audio294087.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the swap. The service counts as being on this playlist either
                // when it holds no playlist at all or when it holds the same playlist as the old
                // one, so an idle service is also handed the new list.
                boolean wasPlayingOurPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle are read from preferences before the swap and written onto
                // the incoming playlist. This way, a freshly loaded list never overrides the modes
                // the user chose.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio294087_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Runs while the service may still hold the old list, so the current track's
                    // position can be carried over into the new one before the service is given
                    // it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED branch saves here. The EXPANDED request was sent with
                    // SAVE_AFTER_EXPANDING set, so that path is saved by the manager instead.
                    savePlaylist();

                    // When the earlier check found the service on this playlist or on none, it is
                    // handed the new object again and its player type is reset to 0. This also
                    // covers a service whose playlist was null, which syncServicePlaylist passes
                    // over.
                    if (wasPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Progress is refreshed after the swap because isPlayingOurPlaylist now
                    // compares against the new playlist object.
                    refreshProgressUi();

                    // A track that was paused before the reload keeps its blinking time label
                    // afterwards.
                    if (audioService != null && isPlayingOurPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }

            } else if ("com.telvoto.malayalamradionews.Audio294087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved copy could be loaded, the playlist is rebuilt from the resource
                // arrays through expandPlaylist, which also starts the refresh spinner.
                expandPlaylist();

            } else if ("com.telvoto.malayalamradionews.Audio294087.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as in the LOADED branch, but without saving. The spinner is stopped
                // afterwards whether or not a playlist arrived.
                boolean wasPlayingOurPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio294087_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.telvoto.malayalamradionews.Audio294087.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.telvoto.malayalamradionews.Audio294087.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra is turned back into a PlaylistStatus by name, and valueOf
                // throws on an unknown name. Only ERROR_EXPANDING changes the UI, by stopping the
                // spinner that expandPlaylist started.
                String statusString = intent
                        .getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two result actions of the ringtone service, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result needs any handling here
            if ("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Walks the playlist on a background thread and brings each track's cache entry in line with
     * the disk and the player. It clears stale downloaded flags, starts queued downloads and
     * records the playing track's state. The result says whether any entry changed, so
     * onPostExecute redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be set before execute, because every read of the playlist and of both services goes
         * through this reference.
         */
        Audio294087 outerActivity;

        @Override
        protected Object doInBackground(Object... paramVarArgs) {
            boolean changed = false;

            // If the playlist or the cache service is missing, nothing is checked and the task
            // reports no change.
            if (outerActivity.playlist != null && outerActivity.audioCacheService != null) {
                // Both settings are read once per pass, so every track is judged against the same
                // values even if they change during the walk.
                boolean cacheAvailable = CacheSettings.isCacheAvailable();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (outerActivity.audioService != null) {
                    // The service's current item is compared only when the service holds this
                    // playlist. Otherwise AudioItem.empty() is compared instead, and
                    // isStreamingCurrentPlaylist keeps every track out of the status branches that
                    // need it.
                    boolean isStreamingCurrentPlaylist =
                            outerActivity.playlist.isSamePlaylist(outerActivity.audioService.getPlaylist());
                    AudioItem currentPlayingItem = isStreamingCurrentPlaylist
                            ? outerActivity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = outerActivity.playlist.size();

                    // isCancelled is checked on every step, so the cancel(true) in onStop ends a
                    // long pass early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = outerActivity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentlyPlaying = audioItem.isSameAs(currentPlayingItem);

                            // Tracks with no cache entry skip the flag and queue checks, but can
                            // still receive a status below if the service is playing them.
                            if (outerActivity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = outerActivity.audioCacheService.getItem(uri);

                                // The downloaded flag is kept only when the cache is available
                                // and the file exists. With the cache unavailable, every
                                // downloaded flag is cleared on each pass.
                                if (cacheItem.persistent &&
                                        !(cacheAvailable && outerActivity.cacheFileExists(uri))) {
                                    outerActivity.audioCacheService.setPersistent(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are started only while auto-download is on, and
                                // only for downloadable items that are not live streams.
                                // downloadAudio gets the same two false flags as the plain
                                // Download menu action.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            outerActivity.audioCacheService.downloadAudio(audioItem.uri, false, false);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isStreamingCurrentPlaylist || !isCurrentlyPlaying)) {
                                    // A track still marked PLAYING or STREAMING that the service
                                    // is not currently playing from this playlist is reset to
                                    // STOPPED. An example is the previous track after playback
                                    // moves to the next one.
                                    outerActivity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The track the service is on is marked STREAMING or PLAYING,
                            // depending on isStreaming, while it plays, or PAUSED while it is
                            // paused. A stopped service leaves that track's status as it is.
                            if (isStreamingCurrentPlaylist && isCurrentlyPlaying) {
                                if (outerActivity.audioService.isPlaying()) {
                                    if (outerActivity.audioService.isStreaming()) {
                                        outerActivity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        outerActivity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (outerActivity.audioService.isPaused()) {
                                    outerActivity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the downloaded flags are checked, using the
                    // same test as the branch above. No statuses change.
                    int playlistSize = outerActivity.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = outerActivity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (outerActivity.audioCacheService.containsItem(uri)
                                    && outerActivity.audioCacheService.getItem(uri).persistent
                                    && !(cacheAvailable && outerActivity.cacheFileExists(uri))) {
                                outerActivity.audioCacheService.setPersistent(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object changedObj) {
            // The cast is valid because doInBackground returns a Boolean on every path.
            boolean changed = (Boolean) changedObj;

            // A cancelled pass, or one with no changes, leaves the list untouched.
            if (!isCancelled() && changed) {
                if (outerActivity.recyclerView != null) {
                    RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Builds share text from the listening_to string wrapped around the title, with artist, album
     * and year in parentheses and the uri added when the item asks for it. For example, title
     * "News", artist "Band" and album "Live" gives "News (Band, Live)". A track without a title
     * uses its uri, or an empty label. The result always passes through listening_to.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";

        if (audioItem != null) {
            trackLabel = audioItem.title;

            if (trackLabel != null && trackLabel.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only if at least one part exists, and the commas depend
                // on which parts are present. A year alone gives " (Y)", album and year give "
                // (Album, Y)", and all three give " (Artist, Album, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel += " (";

                    if (hasArtist) {
                        trackLabel += artist;
                        if (hasAlbum) {
                            trackLabel += ", " + album;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }

                    } else if (hasAlbum) {
                        trackLabel += album;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }

                    } else if (hasYear) {
                        trackLabel += year;
                    }

                    trackLabel += ")";
                }

                // The uri is added after a space only for items whose shouldShareUri returns true.
                if (audioItem.shouldShareUri()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += audioItem.uri;
                }
            } else {
                // With a null or empty title, the label is the uri alone. It is empty when the uri
                // is null or empty too, and also when audioItem itself is null.
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    trackLabel = audioItem.uri;
                } else {
                    trackLabel = "";
                }
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Stores the action and track in pendingPermissionRequest and pendingTrackIndex so the
     * permission callback can finish the job. If storage write is already granted, it acts at
     * once. User actions 1, 2 and 3 become sound types 1, 2 and 4, which getSoundTypeName names
     * ringtone, notification sound and alarm sound.
     */
    private void ensureStoragePermission(final int userAction, final int whichItem) {
        pendingPermissionRequest = userAction;
        pendingTrackIndex = whichItem;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirmation dialog comes first. OK sends
            // the request with the stored action as its request code. Cancel, a dismissal or any
            // other button clears both pending fields, so no later callback acts on them.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio294087.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        userAction);
            }

        } else {
            // Permission already granted; OK to save file
            switch (userAction) {
                case 1:
                    setItemAsSound(whichItem, 1);
                    break;
                case 2:
                    setItemAsSound(whichItem, 2);
                    break;
                case 3:
                    setItemAsSound(whichItem, 4);
                    break;
                default:
                    break;
            }

            // The pending fields are cleared after the immediate action, so a stray callback later
            // cannot repeat it.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds as the allowed age. PlaylistManagerReceiver handles the outcome through the
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent(
                "com.telvoto.malayalamradionews.Audio294087.PlaylistManager.action.LOAD", null,
                this, Audio294087_PlaylistManager.class);
        serviceIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                SAVED_PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(serviceIntent);
    }

    /**
     * A negative index is ignored. Otherwise the track is played and a Play analytics event is
     * logged.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio294087");
        }
    }

    /**
     * Adds the per-track actions, using the action as the group id and the track index as the item
     * id; onContextItemSelected reads both back. The info entry appears only for a non-null item.
     * Ringtone, notification, alarm and share each depend on their allowed flag, and ringtone also
     * needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                contextMenu.setHeaderTitle(selectedItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called with network metadata by TrackInfoResultListener, or with empty metadata when a
     * stream's uri equals lastBadHtml. It clears the task and pending item at once, then posts the
     * dialog work through handler so it runs on the thread that created the activity.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    final String nl = System.getProperty("line.separator");

                    // With no metadata, only the item title is shown. With metadata, the song
                    // title is added after a blank line when it is non-empty, and the listener
                    // counts and bitrate form the stream section.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (streamMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + streamMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline, and any other value as online. The lines
                        // are joined with the platform line separator.
                        trackInfoShoutcast = (streamMetadata.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + nl +
                                getString(R.string.metadata_current_listeners, streamMetadata.currentListeners,
                                        streamMetadata.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }

                    // Artist, album and year are blanked so that onPrepareDialog hides those
                    // sections for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // The analytics label records whether this uri differs from lastBadHtml.
                    if (isNewTrackInfoHtml(item.uri)) {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE tints the button with activeTint. SEQUENTIAL and any other mode reset the icon and
     * tint it with inactiveTint. The mode must not be null, because the switch dereferences it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = ((ImageButton) findViewById(R.id.indicator_shuffle));

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, stores it in
     * preferences, and shows msg as a toast when msg is non-empty. Turning shuffle on always
     * reshuffles the local playlist. The SEQUENTIAL path changes only the mode field and does not
     * reorder anything here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                audioServicePlaylist.shuffleMode = shuffleMode;

                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list is shuffled separately only when it does not already
                    // match the local order. If both are the same object, the local shuffle above
                    // already reordered it.
                    if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored under SHUFFLE_MODE_PREF. getShuffleMode reads this before any
        // playlist, so the next toggle starts from the stored value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Chooses the repeat or repeat-one icon. ALL_TRACKS and ONE_TRACK are tinted with activeTint,
     * and OFF or any other mode with inactiveTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = ((ImageView) findViewById(R.id.indicator_repeat));

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the repeat mode to the service through its setter and to the local playlist as a
     * field, then stores it under REPEAT_MODE_PREF, which getRepeatMode reads first. It shows msg
     * as a toast when msg is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers dismissal by back or by touching outside, which does not go through
     * the click listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons. The caller's flag counts only while the
     * service is on this playlist, so playback from another screen leaves the play button showing
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(ImageButton.GONE);
            } else {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            } else {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }

    /** Whether the cached copy of the given track exists on disk. */
    private boolean cacheFileExists(String uri) {
        // The path comes from the cache service for the uri. A missing service, or a null or empty
        // uri, counts as no file without touching the disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml.
     */
    private boolean isNewTrackInfoHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Setting a system sound needs the write-settings grant, which the user gives on a system
     * screen. OK opens that screen for this package with request code 50, and onActivityResult
     * then resumes the storage check with the remembered action and track. Cancel, dismissal or
     * other buttons clear both pending fields.
     */
    private void requestWriteSettingsPermission(final int userAction, final int whichItem) {
        pendingPermissionRequest = userAction;
        pendingTrackIndex = whichItem;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track selected
     * when the service was playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new playlist, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldServicePlaylist = audioService.getPlaylist();

            if (oldServicePlaylist != null) {
                Playlist.prepare();

                // If the service's list equals the activity's current list, it is replaced without
                // moving the index. If it is unrelated to the new list, the method returns before
                // setPlaylist and leaves the service's playback alone.
                if (!oldServicePlaylist.isEqualTo(playlist)) {
                    if (!oldServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old current index is trusted only while the item there is still the
                    // service's current item. Otherwise that item is looked up in the new list,
                    // first by indexOf and then by uri. For example, with an old index of -1 and
                    // the current item's uri at position 5 of the new list, index 5 becomes
                    // current.
                    int currentTrack = oldServicePlaylist.getCurrentIndex();

                    if (currentTrack == -1 ||
                            !AudioItem.areSame(
                                    oldServicePlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {

                        AudioItem currentTrackItem = audioService.getCurrentItem();

                        if (currentTrackItem != null) {
                            currentTrack = newPlaylist
                                    .indexOf(currentTrackItem);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist
                                        .indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // A result of -1, or one beyond the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new list copies the service's playback state before the service receives it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Each playlist this screen hands to the service also resets its player type to 0, as
            // in playTrack and the play button.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick repeated toggles update a single toast
     * rather than queuing several.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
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
     * A toolbarColor of -1 means no color is known, so the active tint comes from the toolbar
     * theme's primary text color. Otherwise the given color is used. If the theme attribute
     * resolves to 0 in that case, activeTint keeps its previous value.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            activeTint = toolbarColor;
        }

        // The inactive tint starts equal to the active one and is replaced by the toolbar theme's
        // secondary text color when a toolbar theme is set.
        inactiveTint = activeTint;

        int toolbarTheme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarTheme),
                    activeTint);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeTint);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when a mode is on.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeTint);
        }
    }

    /**
     * Passes the chosen track to SetRingtoneService along with the playlist folder and the sound
     * type: 1 for ringtone, 2 for notification, 4 for alarm. First it checks that external storage
     * is mounted, that the index is valid, that the track is not a live stream, and that no
     * ringtone is requested on a device without a phone radio. Each failed check shows a long
     * toast instead.
     */
    private void setItemAsSound(int which, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(which) ? playlist.getItem(which)
                        : null;

                if (selectedItem != null) {
                    // Every toast message names the sound type through getSoundTypeName, which
                    // throws for any type other than 1, 2 or 4.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        ringtoneIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Binds the playlist to the list and restores the saved scroll position. */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as context and as both listeners.
            // Later calls only give the existing adapter the current playlist object.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio294087));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The row index saved by savePlaybackPosition is restored on each refresh, with 0, the
            // top row, as the default.
            SharedPreferences listState = getPreferences(Context.MODE_PRIVATE);

            if (listState != null) {
                int listIndex = listState.getInt(LIST_INDEX_PREF, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // On a fresh launch, the first track is played once if the service is stopped, or
            // paused on another playlist. Clearing startupRefresh stops this from repeating.
            // onServiceConnected runs the same check, and whichever of the two sees both the
            // playlist and the service first is the one that acts.
            if (startupRefresh && playlist != null && audioService != null) {
                boolean wasPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingOurPlaylist)) {
                    playTrack(0);
                }
                startupRefresh = false;
            }
        }
    }

    /**
     * statusText keeps the last title so the receivers can compare against it and
     * onSaveInstanceState can restore it. The view is looked up again after playTrack or onStop
     * clears it.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * currentTimeView is looked up lazily and cached. The blink timer and the receiver's checks
     * use it, so blinking begins only once this method has run.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps the sound types used by setItemAsSound to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /** Starts the audio service, if not already started, and plays the specified track. */
    private void playTrack(int trackIndex) {
        // The index is set on the playlist first, so the service, which receives this same object
        // below, starts from it.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is fetched from the adapter. With no adapter, no item at that index, or no
        // service yet, nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null
                ? adapter.getItem(trackIndex)
                : null;

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // The cached title view is dropped, so that the next refreshProgressUi sets the title
            // again from the service's now-playing text.
            trackTitleView = null;

            // If the service is not bound yet, a bind is requested with the same intent and
            // flagged, so onStart does not bind again. Otherwise the progress UI is refreshed at
            // once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);

            } else {
                refreshProgressUi();
            }
        }
    }

    /**
     * Returns "audio_event", built by lower-casing the type name.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The mode preferences live in a shared file named after the audio activity. List position and
     * player state use this activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preferences take priority. Whenever getPrefs returns an object, the stored name or OFF is
     * returned, so the playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored text is not a RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF,
                    Playlist.RepeatMode.OFF.name()));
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
     * Works the same way as getRepeatMode: the stored name, or SEQUENTIAL as the default, wins
     * whenever preferences exist, and an unknown stored name throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREF,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's preferences. Nothing is written before onCreate has set the layout
     * manager.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstTrackVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            // When no row is fully visible, for example an empty list, the position falls back to
            // 0.
            if (firstTrackVisible == RecyclerView.NO_POSITION) {
                firstTrackVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, firstTrackVisible);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares with isSamePlaylist rather than by reference, so a reloaded copy of the same
     * playlist still counts as ours.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no runtime grant for writing settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Only a telephony manager that reports PHONE_TYPE_NONE counts as having no phone. A missing
     * manager is treated as having one.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tel = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tel != null && tel.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * The spinner needs the refresh menu item, which exists only after onCreateOptionsMenu. Until
     * then, startProgressWhenReady records the request, and onCreateOptionsMenu starts the spinner
     * once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;

        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a menu built later does not start a spinner for work
     * that has already finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294087_activity_title);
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

    /**
     * Returning from the write-settings screen uses request code 50. If the grant is now present
     * and both pending fields are set, the remembered action goes on to the storage check. Without
     * the grant, the action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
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
     * Dispatches the transport and mode buttons. Play hands this playlist to the service and
     * starts it at the current index, or at 0 when there is no playlist. Pause and stop send the
     * service's own action intents. Each of these needs a bound service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio294087.this,
                            audioService.getClass());
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", startIndex);
                    startIntent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio294087");
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Audio294087.this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio294087.this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it is playing this playlist.
                // Otherwise they just move the local current index and redraw the rows, without
                // starting playback.
                if (isPlayingOurPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, Audio294087.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, Audio294087.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, starting from the stored mode, and shows
                // a toast with the result.
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // showing a toast that names the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the action from the group id and the track index from the item id. Ringtone,
     * notification and alarm need the write-settings grant first and storage permission after it.
     * The other groups act directly. Handled groups return true even when a check stops the
     * action, while id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                // The number passed to ensureStoragePermission is the user action, not the sound
                // type. The later mapping turns 3 into alarm type 4.
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    consumed = true;
                    break;

                case 2: // notification sound
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    consumed = true;
                    break;

                case 3: // alarm sound
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    consumed = true;
                    break;

                case 4: // share
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemIndex);

                            if (selectedItem != null) {
                                // The share text is the track label, with the station name used
                                // instead when the label comes out empty.
                                String trackLabel = buildTrackLabel(selectedItem);

                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to,
                                            StationNames.getStationName(this, defaultIconRes));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    consumed = true;
                    break;

                case 6: // track info
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(itemIndex);

                        if (selectedItem != null) {
                            // The item is remembered and the progress dialog is shown. Preparing
                            // that dialog in onPrepareDialog then starts the lookup for
                            // pendingTrackItem.
                            selectedItem.type.isLiveStream();
                            pendingTrackItem = selectedItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    consumed = true;
                    break;

                case 11: // download and play
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(itemIndex);

                        if (selectedItem != null && selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise an intent to AudioCacheService carries the uri with
                            // AUTOPLAY set to true. Only downloadable items that are not live
                            // streams are sent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio294087");
                        }
                    }
                    consumed = true;
                    break;

                case 12: // download
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(itemIndex);

                        if (selectedItem != null && selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;

                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem selectedItem = playlist.getItem(itemIndex);

                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    consumed = true;
                    break;

                case 14: // play
                case 15:
                    playTrack(itemIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio294087");
                    consumed = true;
                    break;

                case 16: // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the service's current track of this playlist.
                        // For any other row nothing is sent, but the item still counts as handled.
                        final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex);

                        if (isCurrentTrack) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    consumed = true;
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex);

                        if (isCurrentTrack) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    consumed = true;
                    break;

                case 18: // restart
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex);
                        boolean updated = false;

                        // For the current track, playback seeks to 0 and its saved progress is
                        // reset. For any other track only the saved progress is reset, which needs
                        // the cache service. The rows redraw only when something was reset.
                        if (isCurrentTrack) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            updated = true;

                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                                updated = true;
                            }
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;

                case 19: // delete download
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(itemIndex);

                        if (selectedItem != null) {
                            // Deleting goes to the bound cache service, or otherwise through a
                            // DELETE intent that carries the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.telvoto.malayalamradionews.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;

                default:
                    consumed = super.onContextItemSelected(item);
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    /**
     * Inflates the controls, wires up the buttons and the list, and restores track-info and menu
     * state from a saved bundle. It then obtains the playlist: expandable playlists are loaded
     * from the saved file through the manager, and others are built directly from resource arrays.
     * If the manager is already loading, only the flags are set, and the playlist arrives later
     * through its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio294087_activity_title);

        ViewStub toolbarStub = (ViewStub) findViewById(R.id.music_controls);
        if (toolbarStub != null) {
            toolbarStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout instead of taking an
            // id from the stub.
            toolbarStub.setInflatedId(ViewStub.NO_ID);
            View inflatedToolbar = toolbarStub.inflate();

            if (inflatedToolbar == null) {
                toolbarStub.setVisibility(View.GONE);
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultIconRes == -1) {
            defaultIconRes = StationNames.getDefaultStationId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // Track info counts as in progress when a lookup item was saved or the dialog was
            // showing. That forces the saved-playlist load below to accept no age.
            gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        // startupRefresh is true only for a fresh launch, so a rotation never auto-plays the first
        // track.
        startupRefresh = savedInstanceState == null;

        // When the manager is not already loading, this screen decides how to get its playlist
        // from whether the resource arrays can be expanded.
        if (!Audio294087_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio294087_track_types,
                    R.array.Audio294087_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist is accepted for up to a day, unless track info is being shown
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A fixed list is built at once from the title, description, file and type arrays,
                // using the stored modes. refreshList then binds it and may auto-play it.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.id = "Audio294087/playlist_350193_377069_294087";

                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audio294087_track_files,
                        R.array.Audio294087_track_titles,
                        R.array.Audio294087_track_descriptions,
                        R.array.Audio294087_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }

        } else {
            // While the manager is busy, the playlist comes from its broadcast. On a fresh launch,
            // the refresh action is offered only for expandable playlists, and a running expansion
            // restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio294087_track_types,
                        R.array.Audio294087_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio294087_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // The display rotation is recorded at creation, and stays -1 if there is no display.
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the tint from the toolbar theme.
        // onToolbarSwatchReady calls it again once the real colors are known.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog wraps a freshly inflated view kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and OK or cancel clears
     * showingTrackInfo so it is not restored after rotation. The indeterminate progress dialog
     * cancels a running lookup when it is cancelled.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // cancel any running task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Share stays as an always-visible action only when showShareAction is set, and is removed
     * otherwise. The refresh item stays only when needRefreshAction is set. A spinner deferred by
     * startRefreshAnimation is started here, now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any running track-info lookup, drops the service reference and stops the blink timer
     * after the superclass teardown.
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
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Refresh, go-to-track, the repeat entries, share and stop are marked handled. The shuffle
     * entries leave handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The visible row is saved before expanding, so that refreshList can scroll back
                // to it once the new list arrives.
                savePlaybackPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio294087");
                Analytics.trackDetailEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.share:
                String trackLabel = "";

                // Share prefers the service's now-playing text and current item. It falls back to
                // the local current track, and then to the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackLabel = buildTrackLabel(playlist.getCurrentItem());
                }

                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, StationNames.getStationName(this, defaultIconRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio294087.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause. configRetained is reset here and set again by
     * onRetainCustomNonConfigurationInstance during a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();
        configRetained = false;
    }

    /**
     * Runs before each showDialog. For the info dialog it fills each section from the trackInfo
     * fields, hiding the heading, rule and text of any section that is empty. For the progress
     * dialog it starts the lookup that matches pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView itemInfo = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (itemInfo != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        itemInfo.setText(getString(R.string.track_has_no_title));
                    } else {
                        itemInfo.setText(trackInfoTitle);
                    }
                }

                View infoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View infoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView infoArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (infoArtistHeading != null) {
                        infoArtistHeading.setVisibility(View.GONE);
                    }
                    if (infoArtistLine != null) {
                        infoArtistLine.setVisibility(View.GONE);
                    }
                    if (infoArtist != null) {
                        infoArtist.setVisibility(View.GONE);
                    }

                } else {
                    if (infoArtistHeading != null) {
                        infoArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoArtistLine != null) {
                        infoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (infoArtist != null) {
                        infoArtist.setText(trackInfoArtist);
                        infoArtist.setVisibility(View.VISIBLE);
                    }
                }

                View infoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View infoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView infoAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (infoAlbumHeading != null) {
                        infoAlbumHeading.setVisibility(View.GONE);
                    }
                    if (infoAlbumLine != null) {
                        infoAlbumLine.setVisibility(View.GONE);
                    }
                    if (infoAlbum != null) {
                        infoAlbum.setVisibility(View.GONE);
                    }

                } else {
                    if (infoAlbumHeading != null) {
                        infoAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoAlbumLine != null) {
                        infoAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (infoAlbum != null) {
                        infoAlbum.setText(trackInfoAlbum);
                        infoAlbum.setVisibility(View.VISIBLE);
                    }
                }

                View infoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View infoYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView infoYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (infoYearHeading != null) {
                        infoYearHeading.setVisibility(View.GONE);
                    }
                    if (infoYearLine != null) {
                        infoYearLine.setVisibility(View.GONE);
                    }
                    if (infoYear != null) {
                        infoYear.setVisibility(View.GONE);
                    }

                } else {
                    if (infoYearHeading != null) {
                        infoYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoYearLine != null) {
                        infoYearLine.setVisibility(View.VISIBLE);
                    }
                    if (infoYear != null) {
                        infoYear.setText(trackInfoYear);
                        infoYear.setVisibility(View.VISIBLE);
                    }
                }

                View infoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View infoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView infoShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (infoShoutcastHeading != null) {
                        infoShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (infoShoutcastLine != null) {
                        infoShoutcastLine.setVisibility(View.GONE);
                    }
                    if (infoShoutcast != null) {
                        infoShoutcast.setVisibility(View.GONE);
                    }

                } else {
                    if (infoShoutcastHeading != null) {
                        infoShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoShoutcastLine != null) {
                        infoShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (infoShoutcast != null) {
                        infoShoutcast.setText(trackInfoShoutcast);
                        infoShoutcast.setVisibility(View.VISIBLE);
                    }
                }

                View infoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View infoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView infoDescription = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (infoDescriptionHeading != null) {
                        infoDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (infoDescriptionLine != null) {
                        infoDescriptionLine.setVisibility(View.GONE);
                    }
                    if (infoDescription != null) {
                        infoDescription.setVisibility(View.GONE);
                    }

                } else {
                    if (infoDescriptionHeading != null) {
                        infoDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoDescriptionLine != null) {
                        infoDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (infoDescription != null) {
                        infoDescription.setText(trackInfoDescription);
                        infoDescription.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, restoring the offset that
                        // onSaveInstanceState stored.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogId == GETTING_TRACK_INFO_DIALOG) {
            AudioItem audioItem = pendingTrackItem;

            if (audioItem != null) {
                // A stream whose uri differs from lastBadHtml is fetched over the network by
                // MetadataFetchTask. A stream whose uri matches it skips the fetch and shows info
                // with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;

                        TrackInfoResultListener resultListener = new TrackInfoResultListener(
                                this, audioItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(resultListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});

                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    // Handle local file info
                    pendingTrackItem = audioItem;
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback(
                            this, audioItem);

                    // Bundled assets are read through a file descriptor. Files from any other
                    // source are read by FileMetadataTask using the uri itself.
                    if (audioItem.isAsset()) {
                        // Read metadata from the bundled asset
                        AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);
                        trackInfoTask = assetTask;

                        try {
                            String trackFile = audioItem.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // The asset path is relative to the playlist folder when one is set.
                            // For example, folder "a" and file "b.mp3" give "a/b.mp3", while a
                            // null or empty folder uses the file name alone.
                            String assetPath = (playlistFolder == null || "".equals(playlistFolder) ?
                                    trackFile : (playlistFolder + "/" + trackFile));
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(
                                    assetPath)});

                        } catch (IOException e) {
                            e.printStackTrace();

                            // If the asset cannot be opened, the task is dropped and the info
                            // dialog still appears, with the item's own title and description,
                            // through TrackInfoErrorRunnable.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Read metadata from the file
                        FileMetadataTask fileTask = new FileMetadataTask(trackInfoCallback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }

            } else {
                // With no pending item, a toast replaces the info dialog and the analytics record
                // the missing item.
                if (handler != null) {
                    handler.post(new TrackInfoUnavailableRunnable(this));
                }
                Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the menu entries that match the current shuffle and repeat modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // ONE_TRACK and ALL_TRACKS check their own entries. OFF and any other mode check
                // the off entry.
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatModeMenuItemId;

                switch (mode) {
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(repeatModeMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The request code is the user action passed to ensureStoragePermission. A grant sets the
        // remembered track as sound type 1, 2 or 4, and a denial, or an empty result after
        // cancellation, does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // OK to save file
                    setItemAsSound(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // OK to save file
                    setItemAsSound(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // OK to save file
                    setItemAsSound(pendingTrackIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Both pending fields are cleared for every request code, whether it was granted or not.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable playlist re-syncs from the manager's saved status. EXPANDED
     * triggers another expansion, and SAVED reloads the file with the one-day limit. Any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio294087_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Saves the state that onCreate restores: the pending lookup item, lastBadHtml, the track-info
     * fields and flags, the menu flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The dialog's scroll offset is read only while the dialog is showing. Otherwise no offset
        // is written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the player service once per start cycle and always binds the cache service. It
     * registers any of the four receivers that are not yet registered, then refreshes progress in
     * case the service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBindRequested stops a second bind while the first is still pending, including one
        // that playTrack has already started.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it only once cacheBound
        // has been set by the connection callback.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
            iFilter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter rFilter = new IntentFilter(
                    "com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            rFilter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
            rFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, rFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter lFilter = new IntentFilter(
                    "com.telvoto.malayalamradionews.Audio294087.PlaylistManager.broadcast.PLAYLIST_LOADED");
            lFilter.addAction("com.telvoto.malayalamradionews.Audio294087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            lFilter.addAction("com.telvoto.malayalamradionews.Audio294087.PlaylistManager.broadcast.PLAYLIST_SAVED");
            lFilter.addAction("com.telvoto.malayalamradionews.Audio294087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            lFilter.addAction("com.telvoto.malayalamradionews.Audio294087.PlaylistManager.broadcast.ERROR");
            lFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, lFilter);
            }
        }

        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (audioCacheServiceReceiver == null) {
            IntentFilter cFilter = new IntentFilter(
                    "com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            cFilter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
            cFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, cFilter);
            }
        }

        refreshProgressUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the sync task, unbinds both services, unregisters every receiver, and clears the
     * cached title and seek bar so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while a save is already running, so two saves are not started.
        if (playlistExpandable && !Audio294087_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Clearing these views makes setTrackTitle and refreshProgressUi look them up again after
        // the next start.
        trackTitleView = null;

        progressSeekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A known toolbar color paints the controls bar. The primary color is then passed to
     * applyThemeColors, where -1 falls back to the theme's tint.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout toolbarLayout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips blinkVisible and the label's visibility. Stopping the timer does not
            // restore the label, which is why callers set it to VISIBLE themselves after stop.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(TextView.VISIBLE);
                } else {
                    currentTimeView.setVisibility(TextView.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts as false, so the first tick makes the label visible and the next one hides it.
     */
    private boolean blinkVisible = false;


    /**
     * Updates the bar and label from the service position, then re-posts itself on the seek bar
     * every 1000 ms while the service is playing. Once playback stops, the chain ends after its
     * next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00 on the label.
                    if (progress != -1) {
                        progressSeekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        progressSeekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar again on every call and enables it only while the service is playing
     * this playlist. With a track loaded, the bar's maximum is the duration, both time labels are
     * set, and a position or duration of -1 shows 0:00. It then starts the updater if playing,
     * installs the drag listener, and syncs the play and pause buttons.
     */
    private void refreshProgressUi() {
        progressSeekBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressSeekBar != null) {
            // If the service is absent or on another playlist, the bar is disabled and its
            // listener and buttons are left as they were.
            if (audioService != null && isPlayingOurPlaylist()) {
                progressSeekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    progressSeekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        progressSeekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        progressSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressSeekBar.setProgress(0);
                }

                progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int newProgress, boolean isTracking) {
                        // Only user drags seek. The updater's setProgress calls arrive with
                        // isTracking false and are ignored. A drag while the service is on another
                        // playlist moves only the label.
                        if (isTracking && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(newProgress);
                            }
                            setCurrentTime(TimeFormatter.format(newProgress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressSeekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * started, so it is in place when the intent is handled.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.telvoto.malayalamradionews.Audio294087.PlaylistManager.action.SAVE",
                null, this, Audio294087_PlaylistManager.class);
        saveIntent
                .putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                        SAVED_PLAYLIST_FILENAME);
        Audio294087_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Gives the manager a playlist built from an expander carrying this screen's id, source and
     * current modes. The service is then asked to fill it from the four resource arrays and save
     * the result to the playlist file. The spinner runs until PLAYLIST_EXPANDED or an expansion
     * error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.telvoto.malayalamradionews.Audio294087.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio294087_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.id = "Audio294087/playlist_350193_377069_294087";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio294087_PlaylistManager.setPlaylist(playlistExpander.build());

        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio294087_track_files);
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio294087_track_titles);
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio294087_track_descriptions);
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio294087_track_types);
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                SAVED_PLAYLIST_FILENAME);
        expandIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * On connect, keeps the player service reference and refreshes the controls, blinking the time
     * label if the service is paused. If the service already has a non-empty list for the same
     * playlist, the activity adopts the service's object, so both share one current index. If the
     * service has no list or an empty one, it is given this one, and a different playlist is left
     * alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder boundService) {
            audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
            serviceBound = true;
            refreshProgressUi();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // The list handling and auto-play below need the playlist. Without one, only the
            // indicators are refreshed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // On a fresh start the first track is played once if the service is stopped, or
                // paused on another playlist; the flag is cleared so that a reconnect does not
                // start playback again.
                if (startupRefresh) {
                    boolean wasPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingOurPlaylist)) {
                        playTrack(0);
                    }
                    startupRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Keeps the cache service reference and asks it for this screen's cache file as soon as the
     * service connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder boundService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio294087_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheServiceHolder = null;
        }
    };

    /**
     * Written by TrackInfoResultListener for certain fetch errors and compared against stream uris
     * by isNewTrackInfoHtml. Being volatile, a write from a background thread is seen on the UI
     * thread.
     */
    volatile String lastBadHtml;
    static private final String LAST_BAD_HTML_KEY = "LastBad7Html";

    /**
     * Ids of the managed dialogs, passed to showDialog and removeDialog and built in
     * onCreateDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private final static String SAVED_PLAYLIST_FILENAME = "Audio294087_playlist.json";
    private final static String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Keys in this activity's own preferences, written by savePlaybackPosition.
     */
    private final static String LIST_INDEX_PREF = "listIndex";
    private final static String PLAYER_STATE_PREF = "playerState";
    private final static String CURRENT_TRACK_PREF = "currentTrack";
    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate restores.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private String statusText;
    String trackInfoTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlaylistManagerReceiver playlistReceiver;

    private TextView trackTitleView;

    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoArtist;
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. It stays set from the menu choice until a result
     * arrives, and is saved across rotation so the lookup can be restarted.
     */
    AudioItem pendingTrackItem;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar progressSeekBar;

    private View trackInfoView;
    int trackInfoScrollY;

    String trackInfoDescription;
    private AudioService audioService;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    private AudioCacheService audioCacheService;

    /**
     * Stays -1 until onCreate resolves the default station id, which supplies the station name
     * used in share text.
     */
    int defaultIconRes = -1;
    /**
     * A value of -1 means no permission flow is waiting. Every path that ends a flow sets both
     * fields back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    private Playlist playlist;
    private PlayMode playerType = PlayMode.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private CacheServiceHolder cacheServiceHolder;
    private boolean cacheBound;
    private Toast toast = null;

    /**
     * Starting tint, used until applyThemeColors runs at the end of onCreate.
     */
    private int activeTint = -536870913;

    private int inactiveTint = -536870913;
    /**
     * serviceBound is set by the connection callback. serviceBindRequested marks a bind that is
     * already in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the context-menu sound and share actions. Each is checked both when the menu is
     * built and again when an item is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private boolean playlistExpandable;
    /**
     * True only for a launch without saved state, and cleared once the auto-play check has run.
     */
    private boolean startupRefresh;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the menu item existed. It is saved across
     * rotation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Created on the thread that constructs the activity, so the runnables posted to it run on
     * that thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Receives the result of the network metadata lookup for a stream and forwards it to
     * showTrackInfo.
     */
    final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
        final AudioItem audioItem;
        final Audio294087 outer;

        TrackInfoResultListener(Audio294087 outer, AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResult(StreamMetadata HTTPResultsMetadata) {
            this.outer.showTrackInfo(audioItem, HTTPResultsMetadata);
        }

        /**
         * For types -3 and -1 only, the returned text is stored in lastBadHtml, which
         * isNewTrackInfoHtml compares against stream uris. Other types store nothing.
         */
        @Override
        public final void onError(String invalidHTML, int websiteProtectType) {
            // Keep the page's HTML only for these protection types
            switch (websiteProtectType)
            {
            case -3:
            case -1:
                outer.lastBadHtml = invalidHTML;
                break;
            }
        }
    }

    /**
     * Fills the info fields from the tag metadata of a file or asset, blanking artist, album and
     * year when none was read. It then removes the progress dialog and shows the info dialog.
     */
    final class TrackInfoCallback implements TrackInfoListener {
        final AudioItem audioItem;
        final Audio294087 outer;

        TrackInfoCallback(Audio294087 outer, AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackMetadata trackInfo) {
            // The progress dialog is removed before the track info dialog is shown.
            this.outer.removeDialog(GETTING_TRACK_INFO_DIALOG);
            this.outer.trackInfoTask = null;
            this.outer.trackInfoTitle = this.audioItem.title;

            if (trackInfo != null)
            {
                this.outer.trackInfoArtist = trackInfo.artist;
                this.outer.trackInfoAlbum = trackInfo.album;
                this.outer.trackInfoYear = trackInfo.year;
            }
            else
            {
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";
            }

            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.audioItem.description;
            this.outer.trackInfoScrollY = 0;
            this.outer.showingTrackInfo = true;
            this.outer.pendingTrackItem = null;
            this.outer.showDialog(TRACK_INFO_DIALOG);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Posted when an asset cannot be opened. It shows the info dialog with only the item's title
     * and description, and logs the failure.
     */
    final class TrackInfoErrorRunnable implements Runnable {
        final Audio294087 outer;
        final AudioItem audioItem;

        TrackInfoErrorRunnable(Audio294087 outer, AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(GETTING_TRACK_INFO_DIALOG);
            this.outer.trackInfoTask = null;
            this.outer.pendingTrackItem = null;
            this.outer.trackInfoTitle = this.audioItem.title;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.audioItem.description;
            this.outer.trackInfoScrollY = 0;
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(TRACK_INFO_DIALOG);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item.
     */
    final class TrackInfoUnavailableRunnable implements Runnable {
        final Audio294087 outer;

        TrackInfoUnavailableRunnable(Audio294087 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // The progress dialog is closed and a toast is shown instead of the info dialog.
            this.outer.removeDialog(GETTING_TRACK_INFO_DIALOG);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
