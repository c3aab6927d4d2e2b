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
 * An activity that displays a list of audio files and allows you to select one to play using a media player.
 */
public class Audio40795 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    //region VARIABLES

    // Constants
    private static final int DIALOG_TRACK_INFO = Menu.FIRST + 1;
    private static final int DIALOG_GETTING_TRACK_INFO = Menu.FIRST + 2;

    // Shared variables
    int stationId = -1;
    /**
     * -1 in both fields means no tone request is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private static boolean firstRun = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Variables used in multiple methods or inner classes
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private String statusText;
    private AudioService audioService;
    /**
     * onStart checks both flags before binding; serviceBinding covers the time between bindService
     * and the connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private Playlist currentPlaylist;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * True only on a fresh start with no saved state. It is cleared after the first playTrack(0),
     * so rotation does not restart playback.
     */
    private boolean initialLoad;
    private boolean retainingConfig;
    private CacheServiceHolder cacheServiceHolder;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean blinkVisible = false;
    /**
     * Created with the activity. showTrackInfo and onPrepareDialog post dialog work to it.
     */
    private final Handler handler = new Handler();

    // Variables used by Dialogs
    volatile String lastBad7Html;
    /**
     * Non-null while a track info fetch is pending; saved under GettingTrackInfo.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog should be open; saved and restored across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info dialog, restored by onPrepareDialog.
     */
    int trackInfoScrollY;

    // Display rotation at start
    private int displayRotation = -1;

    // Variables used by on-screen controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int toolbarColor;

    //endregion

    //region PRIVATE METHODS

    /**
     * Builds the current track text.
     * @return A String containing the label with the current track text.
     */
    private String buildTrackText(AudioItem audioItem) {
        // Example: title "Song", artist "A", no composer, album "B" gives "Song (A, B)". With a
        // shareable URI it becomes "Song (A, B) " followed by the URI. The result is always
        // wrapped in R.string.listening_to.
        String trackText = "";
        if (audioItem != null) {

            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                trackText = title;

                // Show additional info in parentheses
                String artist = audioItem.artist;
                String composer = audioItem.year;
                String album = audioItem.album;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                // Parentheses are added only when at least one of artist, composer or album is
                // non-empty. Present parts are joined with ", " in that order.
                if (hasArtist || hasComposer || hasAlbum) {
                    trackText += " (";

                    if (hasArtist) {
                        trackText += artist;

                        if (hasComposer) {
                            trackText += ", " + composer;
                        }

                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                    } else if (hasComposer) {
                        trackText += composer;

                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                    } else if (hasAlbum) {
                        trackText += album;
                    }

                    trackText += ")";
                }

                // Add the URI if it should be shared
                if (audioItem.shouldShareUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.uri;
                }
            } else {
                // Without a title, the URI is used alone; artist, album and the share flag are not
                // consulted.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }
        // An item with neither title nor URI still yields the listening_to text, with an empty
        // argument.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Sets a tone with permission if needed.
     * @param type  The type of tone request (1 = ringtone, 2 = notification, 3 = alarm).
     * @param index The index of the track in the current playlist.
     */
    private void applyToneWithPermission(int type, int index) {
        // The request is kept in pendingType and pendingIndex so the permission callbacks can
        // finish it. Both go back to -1 once the request is settled, whether a tone is set or the
        // request is refused.
        pendingType = type;
        pendingIndex = index;
        // Types 1 to 3 double as permission request codes. onRequestPermissionsResult maps them
        // back through the same Menu.FIRST cases.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //region Make sure we have permission to write external storage
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                // pendingType is used as the request code here, matching the
                                // direct request in the else branch below.
                                ActivityCompat.requestPermissions(Audio40795.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            //endregion
        } else {
            //region Permission is granted
            switch (type) {
                // Menu.FIRST is 1, so 1, 2 and 3 select ringtone, notification and alarm, as sent
                // from onContextItemSelected.
                case Menu.FIRST:
                    setAsTone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case Menu.FIRST + 1:
                    setAsTone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case Menu.FIRST + 2:
                    setAsTone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
            //endregion
        }
    }

    /**
     * Creates and sends the appropriate Intent to the PlaylistManager service to load the saved playlist.
     *
     * @param maxAge The maximum age of the playlist, in milliseconds.
     */
    private void loadPlaylistFromFile(long maxAge) {
        // Create an Intent that will start the PlaylistManager Service to load the contents from a file.
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40795.PlaylistManager.action.LOAD",
                null, this, Audio40795_PlaylistManager.class);

        // Add extras to the Intent to tell the PlaylistManager what to load. The activity will be notified of the results in a broadcast receiver.
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Audio40795_playlist.json");

        // Add extra to allow playlists to be cached for a certain amount of time
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // Start the service
        startService(intent);
    }

    /**
     * Called to show track information once the task to get track information finishes. Shows the track info Dialog with the metadata.
     *
     * @param audioItem The track information.
     * @param metadata  The audio metadata.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // The fetch is over, so the task and pending item are cleared first. onSaveInstanceState
        // then no longer saves a pending fetch.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The UI work is posted to the Handler created with the activity, so the dialog calls
            // run on that thread whichever thread invoked the listener.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Set the local variable for the title
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // metadata is compared by reference with StreamMetadata.empty(). The
                        // stream title goes below the item title after a blank line; for example,
                        // "News" and "Live" give "News", an empty line, then "Live".
                        String lineEnd = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineEnd + lineEnd + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Build a metadata string to display
                        StringBuilder sb = new StringBuilder();

                        // Build Shoutcast text
                        sb.append(metadata.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                .append(lineEnd)
                                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                                .append(lineEnd)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(lineEnd)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(lineEnd)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate));

                        // Set the shoutcast variable
                        trackInfoShoutcast = sb.toString();
                    } else {
                        // Build a title
                        trackInfoTitle = audioItem.title;

                        // There is no metadata
                        trackInfoShoutcast = "";
                    }

                    // Set local variables to default
                    trackInfoArtist = "";
                    // Artist, album and year stay empty, so onPrepareDialog hides those sections.
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Set the description variable
                    trackInfoDescription = audioItem.description;

                    // Set the initial scroll position to 0
                    trackInfoScrollY = 0;

                    // Set showing info variable to true so it will be saved
                    showingTrackInfo = true;

                    // Show the track info dialog
                    showDialog(DIALOG_TRACK_INFO);

                    // Send to analytics
                    if (isNewBad7Html(audioItem.uri)) {
                        // The event is valid when the URI differs from the last one that returned
                        // no metadata. The listener records a failure in lastBad7Html before this
                        // runs, so a failed stream reports as invalid.
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Updates the state of the shuffle indicator to match the specified value.
     *
     * @param mode The new shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    // Shuffle is off
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE changes only the tint; the drawable stays whatever was last set.
                case SHUFFLE:
                    // Shuffle mode is on
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Unknown shuffle state, set to off
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the shuffle mode to the current player and keeps it and all other shuffle indicators in sync. It will also save the shuffle
     * mode to the current playlist and to SharedPreferences as the default shuffle mode to apply to the next playlist.
     *
     * @param mode     The new shuffle mode.
     * @param toastMsg The message to display when the mode changes.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        // Apply the new shuffle mode to the local playlist
        if (currentPlaylist != null) {
            // The local playlist gets a fresh shuffle order each time SHUFFLE is applied, even if
            // shuffle was already on.
            currentPlaylist.shuffleMode = mode;

            // Generate a new shuffle list for the local playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // Apply the new shuffle mode to the playlist held by the service
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Generate a new shuffle list for the service playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Generate a new shuffle list for the service playlist if it wasn't already done for the local playlist
                boolean doShuffle = currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true;
                // The service playlist is shuffled only when it is a different instance. When both
                // are the same object, the shuffle above already covered it. With no local
                // playlist, it is always shuffled.
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the on-screen indicator to match the new mode
        updateShuffleIndicator(mode);

        // Save the shuffle mode to SharedPreferences as the default for the next time this app is started
        SharedPreferences prefs = getPrefs();
        // Saved to the shared file so the next playlist built in onCreate or expandPlaylist starts
        // in this mode.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode reads back
                // with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the specified text message
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Updates the state of the repeat indicator to match the specified value.
     *
     * @param mode The new repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and ALL_TRACKS share the repeat icon and differ only by tint. ONE_TRACK switches to
        // the repeat-one icon.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    // Repeat is off
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Repeat mode is on, repeating a single track (repeat_one icon)
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Repeat mode is on, repeating all tracks (repeat icon)
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Unknown repeat state, set to off
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the current player and keeps it and the repeat indicator in sync. It will also save the
     * repeat mode to the current playlist and to SharedPreferences as the default repeat mode to apply to the next playlist.
     *
     * @param mode     The new repeat mode.
     * @param toastMsg The message to display when the mode changes.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // Apply the new repeat mode to the player and the playlist
        if (audioService != null) {
            // Update the player
            audioService.setRepeatMode(mode);
        }
        // The mode goes to the service and to the local playlist independently; either may be
        // absent.
        if (currentPlaylist != null) {
            // Update the current playlist
            currentPlaylist.repeatMode = mode;
        }

        // Update the UI
        updateRepeatIndicator(mode);

        // Save the repeat mode to SharedPreferences as the default for the next time this app is started
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under REPEAT_MODE, which getRepeatMode reads back with
                // valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the specified text message
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Displays a dialog containing the request message and OK and cancel buttons. Allows you to handle the button-click and dialog-cancel events.
     *
     * @param message        The message to display.
     * @param listener       The event listener to handle button-click events.
     * @param cancelListener The event listener to handle cancel events.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Updates the visibility of the Play or Pause button based on the specified value and the current playlist.
     *
     * @param isPlaying True if playing, false if not.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Update the state of the play/pause buttons
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
        // The pause button shows only while playing this activity's playlist. Exactly one of the
        // two buttons is visible.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Determines whether a cached file exists on disk for the specified URI.
     *
     * @param uri The URI of the track.
     * @return True if the cached file exists, false otherwise.
     */
    private boolean hasCachedFile(String uri) {
        // Returns false for an unbound cache service or a null or empty URI, before any file
        // lookup.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Determines if the specified URL differs from the last 7.html address that failed.
     *
     * @param url The URL of the candidate 7.html file.
     * @return True if the URL is new, false otherwise.
     */
    private boolean isNewBad7Html(String url) {
        // A null URL is never treated as new. A null lastBad7Html makes every non-null URL new.
        return (url != null && !url.equals(lastBad7Html));
    }

    /**
     * Submits a request to launch the system activity used to grant WRITE_SETTINGS permission.
     * @param type  The type of tone request.
     * @param index The index of the track in the current playlist.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Stored so onActivityResult can resume the tone request after the settings screen
        // returns.
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The package: URI opens the WRITE_SETTINGS page for this app
                                // rather than the global list.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                                // Request code 50 is the one onActivityResult checks.
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Hands the specified playlist to the service, keeping the current track and player state when the service plays the same playlist.
     *
     * @param playlist The playlist to give to the service.
     */
    private void updateServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign currentPlaylist = playlist before calling, so this compares the
                // service playlist with the incoming one. If the service holds another playlist
                // that is neither equivalent nor the same playlist, nothing is handed over and the
                // service keeps its own list.
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Preserve the index of the track that the player is using
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while it still points at the item the
                    // player is using. Otherwise the player's current item is looked up in the new
                    // playlist, first as an item and then by URI. Example: the service index is -1
                    // and the player's item sits at index 5 of the new list, so index 5 is used.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = playlist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                // No match, try again using the URI
                                currentIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // If a match was found, set the index
                    if (playlist.isValidIndex(currentIndex)) {
                        // Only an index that is valid in the new playlist is applied. A failed
                        // lookup (-1) leaves the playlist's own index as it was.
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied even when the playlists are equivalent, so the list
                // rows can reflect what the player is doing.
                playlist.playbackState = audioService.getPlaybackState();
            }

            // Copy the playlist to the player
            audioService.setPlaylist(playlist);
            // startPosition is reset to 0 on every hand-over, as at every other setPlaylist call
            // in this class.
            audioService.playerType = 0;
        }
    }

    /**
     * Shows the specified Toast text message if there is one.
     * @param message The message to display.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text of the same Toast instead of
            // creating another.
            if (toast == null) {
                toast = Toast.makeText(Audio40795.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the theme colors defined by this activity.
     *
     * @param foregroundColor The toolbar foreground color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int foregroundColor) {
        // Store the parent toolbar foreground color
        if (foregroundColor == -1) {
            // -1 means take the text color from the toolbar theme. Without a toolbar_theme
            // attribute, primaryColor keeps its previous value.
            int themeId = ThemeUtils.resolveAttrResId(Audio40795.this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, themeId));
            }
        } else {
            primaryColor = foregroundColor;
        }

        // Initialize secondary to the primary color
        secondaryColor = primaryColor;

        // Secondary color is derived from the toolbar theme and the primary color
        int themeId = ThemeUtils.resolveAttrResId(Audio40795.this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // Secondary is derived from the theme and the primary color; it equals primary when no
            // toolbar theme is found.
            secondaryColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, themeId), primaryColor);
        }

        // Play button color = primary color
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button color = primary color
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Title views = primary color
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Playback indicators = secondary color
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time view = primary color
        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryColor);
        }
    }

    /**
     * Sets the selected track as ringtone, notification sound or alarm sound.
     *
     * @param itemIndex The index of the item in the list of tracks.
     * @param type      The type of tone to create. Can be RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or
     *                  RingtoneManager.TYPE_ALARM.
     */
    private void setAsTone(int itemIndex, int type) {
        // Tones need mounted external storage. Each refusal below ends in a Toast and no service
        // call.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(itemIndex)) {
                    audioItem = currentPlaylist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    // Checks run in this order: live stream first, then ringtone without phone
                    // service. Notification and alarm tones skip the phone check.
                    if (audioItem.type.isLiveStream()) {
                        // Show an alert that it is not possible to set a live stream as a tone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Show an alert that it is not possible to set a ringtone on a device with no phone service
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start the service to process the tone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // Add the track to be copied to intent extra
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // Add the name of the folder containing asset-based tracks to intent extra
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        // Add the tone type (notification, alarm or ringtone) to the intent
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", type);
                        // Start the service to begin the process
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Show an alert that it is not possible to set tones without external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the total time to the specified value.
     *
     * @param text The value of the total time.
     */
    private void setTotalTimeText(String text) {
        // Check for null reference (can occur during screen orientation change)
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Loads and plays the track at the specified index in the list.
     *
     * @param index The index of the track in the current playlist.
     */
    private void playTrack(int index) {
        // Set the track as the current index of the playlist
        if (currentPlaylist != null) {
            // The index is set before setPlaylist below, so the playlist handed to the service
            // already points at the chosen track.
            currentPlaylist.setCurrentIndex(index);
        }

        // Get the AudioItem from the list
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter. With no adapter, no item or no service, nothing is
        // played.
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // Update the player's playlist
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            // Send an Intent to the AudioService to play the audio item
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
            startService(intent);

            // Update the player UI
            trackTitleView = null;
            // When not yet bound, the same play Intent is used to bind, and onServiceConnected
            // refreshes the UI. trackTitleView was cleared just above, so updatePlaybackUi reloads
            // the title from the service.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Updates the elapsed time to the specified value.
     *
     * @param text The value of the elapsed time.
     */
    private void setCurrentTimeText(String text) {
        // Check for null reference (can occur during screen orientation change)
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Creates a lower-case event string for Analytics event names based on the activity type.
     *
     * @return The event name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the name of the tone type based on the specified constant value.
     *
     * @param type The tone type constant value.
     * @return The name of the tone type.
     */
    private String getToneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                // Only the three RingtoneManager types are accepted; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Sets the track title of the audio item that is currently playing or paused.
     *
     * @param title The title of the track.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so it can be saved and restored
        // across recreation.
        statusText = title;

        // Check for null reference (can occur during screen orientation change)
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the PlaylistManager service to expand the playlist from the track resources and save it.
     */
    private void expandPlaylist() {
        // Create an Intent that will start the PlaylistManager Service to expand the playlist
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40795.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio40795_PlaylistManager.class);

        // Create the playlist and provide it to the service
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // This is the same id as the static playlist built in onCreate.
        builder.id = "Audio40795/playlist_350193_377069_40795";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The playlist is stored in the manager before the service starts. The Intent carries only
        // resource ids, the file name and the save flag.
        Audio40795_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add extras to the Intent to tell the PlaylistManager what to expand. The activity will be notified of the results in a broadcast receiver.
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio40795_track_files);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio40795_track_titles);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio40795_track_descriptions);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio40795_track_types);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Audio40795_playlist.json");
        // The expanded playlist is saved to the same JSON file that loadPlaylistFromFile and
        // savePlaylistToFile use.
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(intent);

        // Start the refresh animation in the action bar
        startRefreshAnimation();
    }

    /**
     * Refreshes the list with the current playlist and restores the saved scroll position.
     */
    private void refreshList() {
        // Refresh the RecyclerView
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio40795));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            // Get the first visible item
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // listIndex lives in the activity's own preferences, written by savePlaybackState, not
            // in the shared file from getPrefs.
            if (prefs != null) {
                int firstPos = prefs.getInt("listIndex", 0);

                // Scroll the first item into view
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstPos);
                }
            }

            // Play the playlist if this is the initial load
            if (initialLoad && currentPlaylist != null && audioService != null) {
                // Start the selected service playing the current track
                boolean isPlayingCurrentList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play on first load starts track 0 when the player is stopped, or when it is
                // paused on a different playlist. A player paused on this playlist, or one that is
                // playing, is left alone.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingCurrentList)) {
                    playTrack(0);
                }

                // Turn off the flag so this does not execute for screen orientation changes
                initialLoad = false;
            }
        }
    }

    /**
     * Returns the SharedPreferences that will be used to preserve user selections.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Retrieves the repeat mode from SharedPreferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get the saved repeat mode
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key defaults to OFF. The stored value is an enum name written by
            // applyRepeatMode.
            String saved = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(saved);
        }
        if (repeatMode == null) {
            // Use the default repeat mode
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Retrieves the shuffle mode from SharedPreferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get the saved shuffle mode
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key defaults to SEQUENTIAL. The stored value is an enum name written by
            // applyShuffleMode.
            String saved = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (shuffleMode == null) {
            // Use the default shuffle mode
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the list position and the current state of the playlist.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the top visible item position
            int topVisibleViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list. It is stored as 0
            // so refreshList scrolls to the top.
            if (topVisibleViewIndex == -1) {
                topVisibleViewIndex = 0;
            }
            // These are activity-private preferences, separate from the shared file that holds the
            // shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topVisibleViewIndex);
                    if (currentPlaylist != null) {
                        // playerState and currentTrack are saved only when a playlist exists; the
                        // list position is saved regardless.
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gets whether the current playlist is the playlist currently being used by the media player.
     *
     * @return True if the current playlist is the playlist currently being used by the media player. False otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Gets whether the app can write system settings. On API 23+ the WRITE_SETTINGS permission gives access. On earlier versions it
     * is granted automatically so this method will always return true.
     *
     * @return True if the app has permission to write system settings.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23; earlier versions grant the permission
        // at install.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Gets whether the device supports phone service.
     *
     * @return True if the device has phone service or its type is unknown, false otherwise.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE reports
        // false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Animates the refresh button, or remembers to do so once the button is available.
     */
    private void startRefreshAnimation() {
        // Start the refresh button animation
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // The menu does not exist yet, so onCreateOptionsMenu starts the animation once
            // refreshItem is found.
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh button animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        // Clearing the flag keeps a later onCreateOptionsMenu from restarting an animation that
        // was already ended.
        startProgressWhenReady = false;
    }

    /**
     * Updates the SeekBar, times, track title and play/pause buttons from the state of the service.
     */
    private void updatePlaybackUi() {
        // Update the progress SeekBar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls follow the service only while it plays this activity's playlist.
            // Otherwise the SeekBar is disabled and left as is.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Update the UI
                if (audioService.hasTrack()) {
                    // Set the seekbar maximum
                    seekBar.setMax(audioService.getDuration());

                    // Update the track info
                    if (trackTitleView == null) {
                        // The title is taken from the service only when trackTitleView is null.
                        // That happens after onStop or playTrack cleared it, or after the views
                        // were recreated. Otherwise broadcasts keep the title current.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the current time
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet; it is shown as 0:00 with
                    // the bar at the start.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Update the total time text.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Update the seekbar position every 1000 ms
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Reset the seekbar progress
                    seekBar.setProgress(0);
                }

                // Update the playhead position if the user changes it with the SeekBar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Calls to setProgress from this class arrive
                        // with fromUser false and are ignored here.
                        if (fromUser && audioService != null) {
                            // Only seek if this is the current media
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The elapsed label follows the drag even when the service plays
                            // another playlist, but the seek itself is applied only to this
                            // playlist.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // not needed
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // not needed
                    }
                });

                // Update the state of the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sends an Intent to the PlaylistManager service to save the playlist to a file.
     */
    private void savePlaylistToFile() {
        // Create an Intent that will start the PlaylistManager Service to save the playlist to a file.
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40795.PlaylistManager.action.SAVE",
                null, this, Audio40795_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                "Audio40795_playlist.json");
        // The playlist is handed over through the manager's static holder before the service
        // starts; only the file name travels in the Intent.
        Audio40795_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    //endregion

    //region PRIVATE CLASSES

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The service has completed setting the ringtone
            } else if ("com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action)) {
                // Error was encountered while setting the ringtone
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this activity's playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action)) {
                    // Get the player state
                    String stateString = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                    intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    // The state extra is an enum name, and valueOf needs an exact match.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    // Update the UI for the new player state
                    switch (state) {
                        case Preparing:
                            //region The player is buffering but not yet playing
                            // Display the current track info
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Update the play/pause button
                            updatePlayPauseButtons(true);

                            // Stop blinking and show the elapsed time
                            if (blinkTimer != null && currentTimeView != null) {
                                // Preparing, Playing and Stopped all stop the blink and make the
                                // label visible, so it is not left hidden mid-blink.
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Reset the seekbar progress
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            // Update the track elapsed time label
                            setCurrentTimeText("0:00");
                            //endregion
                            break;
                        case Playing:
                            //region The player has started playing the current track
                            // Display the current track info
                            updatePlaybackUi();

                            // Update the play/pause button
                            updatePlayPauseButtons(true);

                            // Stop blinking and show the elapsed time
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            //endregion
                            break;
                        case Stopped:
                            //region The player has stopped
                            // Reset the seekbar position
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            // Update the track elapsed time label
                            setCurrentTimeText("0:00");

                            // Update the play/pause button
                            updatePlayPauseButtons(false);

                            // Stop blinking and show the elapsed time
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Set the title text to blank if it was not already set to "no track"
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            //endregion
                            break;
                        case Paused:
                            //region The player is paused
                            // Update the play/pause button
                            updatePlayPauseButtons(false);

                            // Start blinking the elapsed time
                            if (blinkTimer != null) {
                                // Paused starts the blink; each tick flips the elapsed time
                                // between visible and invisible.
                                blinkTimer.start();
                            }
                            //endregion
                            break;
                        default:
                            break;
                    }

                    // Re-bind the list so the player state will show in the list
                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                } else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action)) {
                    //region Update the playhead position
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    //endregion
                } else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    //region Get the new "now playing" text from the extra and display it
                    String infoText = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
                    if (infoText == null || infoText.length() == 0) {
                        // Text is not available for the current track so display "no track"
                        infoText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            // This activity is showing a player that is now stopped
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // There is track information for a player that is now stopped. Clear the text view.
                                infoText = "";
                            }
                        }
                    }
                    setTrackTitle(infoText);
                    //endregion
                } else if ("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action)) {
                    //region The player encountered an error
                    String errorMsg = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
                    // A null message leaves the title unchanged.
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                    //endregion
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track of this playlist that "Download and play" has cached plays as a clicked one.
            if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && currentPlaylist != null) {
                int index = currentPlaylist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                if (index >= 0) {
                    playTrack(index);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.Audio40795.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A playlist has been loaded
                boolean reloadService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist originalPlaylist = Audio40795_PlaylistManager.getCurrentPlaylist();
                if (originalPlaylist != null) {
                    // reloadService above is computed against the previous currentPlaylist, so it
                    // must be evaluated before this assignment replaces it. Moved below, it would
                    // compare the service playlist with the new instance instead.
                    currentPlaylist = originalPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Preserve the currently playing track and player state
                    updateServicePlaylist(currentPlaylist);
                    refreshList();

                    // Update the shuffle mode
                    updateShuffleIndicator(getShuffleMode());

                    // Update the repeat mode
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist to a file
                    savePlaylistToFile();

                    // Update the service playlist to the current playlist
                    if (reloadService) {
                        // reloadService is true when the service had no playlist or was on the
                        // previous instance of this one. In that case it receives the new
                        // instance.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();

                    // Start blinking if the player is paused on the current playlist
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.telvoto.malayalamradionews.Audio40795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded so the tracks must be expanded and saved
                expandPlaylist();
            } else if ("com.telvoto.malayalamradionews.Audio40795.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // A playlist has been expanded
                boolean reloadService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist originalPlaylist = Audio40795_PlaylistManager.getCurrentPlaylist();
                if (originalPlaylist != null) {
                    // As in the loaded case, reloadService was computed from the previous
                    // currentPlaylist and must stay ahead of this assignment. This branch does not
                    // call savePlaylistToFile, because expandPlaylist already asked the manager to
                    // save after expanding.
                    currentPlaylist = originalPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Preserve the currently playing track and player state
                    updateServicePlaylist(currentPlaylist);
                    refreshList();

                    // Update the shuffle mode
                    updateShuffleIndicator(getShuffleMode());

                    // Update the repeat mode
                    updateRepeatIndicator(getRepeatMode());

                    // Update the service playlist to the current playlist
                    if (reloadService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }
                }

                // The list has been refreshed, so stop the progress animation
                stopRefreshAnimation();
            } else if ("com.telvoto.malayalamradionews.Audio40795.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // A playlist has been saved
            } else if ("com.telvoto.malayalamradionews.Audio40795.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the error code
                String statusString = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra is an enum name. Only ERROR_EXPANDING ends the refresh
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // An error was encountered while expanding a playlist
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
     * Synchronizes the cache status of the tracks in the current playlist with the files and the player state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        /**
         * This must be assigned before execute(), because doInBackground and onPostExecute reach
         * every field through it.
         */
        Audio40795 activity;

        /**
         * Performs the synchronization on a background thread
         * @param arrays Not used
         * @return Boolean value indicating if any cache statuses were changed.
         */
        @Override
        protected Object doInBackground(Object[] arrays) {
            boolean changed;

            // With no playlist or no bound cache service, the task reports no change and touches
            // nothing.
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                // Get the cache settings that affect how the synchronization is done
                boolean cachingEnabled = CacheSettings.isCacheAvailable();
                boolean resumeInterrupted = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no item of this list counts as current.
                    AudioItem serviceAudioItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Synchronize tracks of the current playlist
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    // isCancelled() is checked before each item, so cancel(true) from onStop ends
                    // the loop early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        // Get the next item from the list
                        AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            // Get the properties of the item
                            String audioFilePath = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(serviceAudioItem);

                            if (activity.audioCacheService.containsItem(audioFilePath)) {
                                // Get the cache item by its URI
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioFilePath);

                                // Clear the downloaded flag if the cached file is not usable
                                if (cacheItem.persistent && !(cachingEnabled && activity.hasCachedFile(audioFilePath))) {
                                    // A downloaded flag survives only while caching is enabled and
                                    // the file still exists on disk. If either fails, the flag is
                                    // cleared.
                                    activity.audioCacheService.setPersistent(audioFilePath, false);
                                    changed = true;
                                }

                                // Restart downloads that did not finish (QUEUED), but only if the option is set to do it
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are downloads that did not finish. They restart
                                // only when resuming is enabled and the track is downloadable and
                                // not a live stream. A PLAYING or STREAMING mark on a track the
                                // player is no longer on is reset to STOPPED.
                                if (resumeInterrupted && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isCurrentItem)) {
                                    // The item is no longer playing, so reset it to "stopped"
                                    activity.audioCacheService.setStatus(audioFilePath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped player leaves the status as
                            // set above.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                // Set the status of the track so it shows correctly in the list
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(audioFilePath, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(audioFilePath, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioFilePath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the downloaded flags are checked and play
                    // states are left untouched.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String audioFilePath = audioItem.uri;
                            if (activity.audioCacheService.containsItem(audioFilePath)
                                    && activity.audioCacheService.getItem(audioFilePath).persistent
                                    && !(cachingEnabled && activity.hasCachedFile(audioFilePath))) {
                                activity.audioCacheService.setPersistent(audioFilePath, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Called when the sync task is complete to update the list so the changes appear to the user.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task does not touch the list. The adapter is refreshed only when some
            // status actually changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runnable that updates the SeekBar and elapsed time with the progress of the audio playback.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            // Make sure the service is still running
            if (audioService != null) {
                // onStop nulls seekBar, which ends this chain of updates.
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Update the seekbar position again if the track is still playing
                    if (audioService.isPlaying()) {
                        // Reposts itself every 1000 ms while playing. Once playback stops, the
                        // chain ends until updatePlaybackUi posts it again.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Manages the connection between the Activity and the AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get a reference to the service
            ServiceBinder playerBinder = (ServiceBinder)binder;
            audioService = (AudioService)playerBinder.serviceReference.get();
            serviceBound = true;

            // Display the current track info
            updatePlaybackUi();

            // Blink the elapsed time while the player is paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Handle differences between the current playlist and the player playlist
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // An empty service playlist counts as none, so the loaded one replaces it. When
                // the service holds the same playlist, its instance is adopted, so later changes
                // to currentPlaylist act on the list the service plays.
                if (playlist != null && playlist.size() != 0) {
                    // Player already has a playlist
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        // Playlist is the same as the one loaded in the player, so use the player's instance
                        currentPlaylist = playlist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        // Refresh the list with the player's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // Player has no playlist, so add the loaded playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // First start only: playTrack(0) runs here or in refreshList, whichever first has
                // both the playlist and the service. Each clears initialLoad so it runs once.
                if (initialLoad) {
                    // Start playing the first track only if the player is stopped, or paused on another playlist
                    boolean isPlayingCurrentList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingCurrentList)) {
                        playTrack(0);
                    }

                    // Turn off flag so we don't do this again
                    initialLoad = false;
                }
            }

            // Restore the playback modes
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared on a disconnect; the audioService reference is kept.
            serviceBound = false;
        }
    };

    /**
     * Manages the connection between the Activity and the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Called when the activity connects to the service.
         * @param className     The name of the service component.
         * @param serviceBinder A binder containing a reference to the service.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Get a reference to the service
            audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
            cacheBound = true;

            // Start reading the cache file
            audioCacheService.requestCache("Audio40795_cache.dat");
        }

        /**
         * Called when the connection to the service is lost.
         * @param className The name of the service component.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheServiceHolder = null;
        }
    };

    /**
     * A timer that creates a blinking effect on the elapsed time.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Check for null reference (can occur during screen orientation change)
            if (currentTimeView != null) {
                // Toggle the visibility of the elapsed time label
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    //endregion

    //region LIFE CYCLE METHODS

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //region Set the views
        // Set the title
        setToolbarTitle(R.string.Audio40795_activity_title);

        // Configure the playback controls
        ViewStub playbackControlStub = (ViewStub)findViewById(R.id.music_controls);
        if (playbackControlStub != null) {
            // The inflated id is NO_ID, so the inflated root keeps the id from its own layout.
            playbackControlStub.setLayoutResource(R.layout.music_controls);
            playbackControlStub.setInflatedId(ViewStub.NO_ID);
            View playbackControls = playbackControlStub.inflate();
            if (playbackControls == null) {
                // Layout was not inflated
                playbackControlStub.setVisibility(View.GONE);
            }
        }

        // Set the play button click listeners
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Configure on-screen indicators for playback state
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Configure the list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the station ID
        if (stationId == -1) {
            // -1 means the station id has not been looked up yet.
            stationId = StationNames.getDefaultStationId(this);
        }
        //endregion

        //region Restore the state
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Check for Dialogs
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track info fetch was in progress when the state was saved.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored either when a fetch was pending or when the dialog
            // itself was open.
            restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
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

            // Check for action bar buttons
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Is this the first start? If so, flag to start playing once the playlist and service are ready
        initialLoad = savedInstanceState == null;
        //endregion

        //region Fill the list with tracks from the resource file
        // Only fill the list if the tracks are not being loaded by the PlaylistManager service
        if (!Audio40795_PlaylistManager.isLoading(this)) {
            // Determine if the playlist is expandable based on the track types and files in the resources
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio40795_track_types, R.array.Audio40795_track_files);
            // Expandable playlists are loaded from the saved file with a one-day limit: 24 × 60 ×
            // 60 × 1000 = 86,400,000 ms. When track info is being restored, the limit is 0. The
            // result arrives in PlaylistManagerReceiver.
            if (playlistExpandable) {
                // A Refresh button is needed for an expandable playlist
                needRefreshAction = true;

                // Load the saved playlist, allowing one day before it is expanded again unless track info is being restored
                loadPlaylistFromFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Build the static playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The static playlist is built right here, so no manager broadcast follows and the
                // list is filled at once.
                builder.id = "Audio40795/playlist_350193_377069_40795";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio40795_track_files,
                        R.array.Audio40795_track_titles, R.array.Audio40795_track_descriptions,
                        R.array.Audio40795_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is still loading, playlistExpandable comes from the saved state
            // after a recreate and is computed only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio40795_track_types, R.array.Audio40795_track_files);
            }

            // Update the Refresh action if the playlist is being expanded now
            if (Audio40795_PlaylistManager.isExpanding(this)) {
                // An expansion that is already running gets its animation back, deferred until the
                // menu exists if needed.
                startRefreshAnimation();
            }
        }
        //endregion

        //region Additional setup tasks
        // Enable volume control in this app
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure advertisements
        AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the display rotation at start
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set theme colors
        applyThemeColors(-1);
        //endregion
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio40795_activity_title);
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
        return Audio40795.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        //region Set the player type based on the preference
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        //endregion

        //region Bind to the service and connect the receivers
        if (!serviceBound && !serviceBinding) {
            // Bind to the AudioService
            serviceBinding = true;
            // serviceBinding blocks a second bindService while the first connection is pending.
            // onStop clears it together with serviceBound.
            Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // AudioServiceReceiver to receive status info from AudioService
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null. onStop unregisters and
            // nulls it, so each onStart registers it once.
            IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // SetRingtoneReceiver to receive status info from SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // PlaylistManagerReceiver to receive status info from the PlaylistManager service
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.Audio40795.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.telvoto.malayalamradionews.Audio40795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.telvoto.malayalamradionews.Audio40795.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.telvoto.malayalamradionews.Audio40795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.telvoto.malayalamradionews.Audio40795.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        //endregion

        //region Update the play/pause button and track title based on the service's current state
        updatePlaybackUi();
        //endregion
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Check for changes to playlist
        if (playlistExpandable) {
            AdManager.refresh();

            // Get the playlist state
            PlaylistStatus playlistStatus = Audio40795_PlaylistManager.getStatus(this);
            // EXPANDED means expanded but not yet saved, so the expansion is run again. SAVED
            // reloads the file with the same one-day limit as onCreate (24 × 60 × 60 × 1000 =
            // 86,400,000 ms).
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Playlist was just expanded but not yet saved
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Playlist has been expanded and saved
                loadPlaylistFromFile(24 * 60 * 60 * 1000);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save application state
        savePlaybackState();

        // Reset the flag that is set when the configuration is retained
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If this is an expandable playlist, save it to a file
        if (playlistExpandable && !Audio40795_PlaylistManager.isSaving(this)) {
            // Skipped while a save is already running.
            savePlaylistToFile();
        }

        // Cancel the cache sync task
        if (cacheSyncTask != null) {
            // cancel(true) lets doInBackground stop at its next isCancelled() check. onPostExecute
            // is not delivered for a cancelled AsyncTask.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the AudioService
        if (serviceBound) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

        // Unregister the Broadcast Receivers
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

        // Remove references to views that will be set again when bound to the service
        trackTitleView = null;
        // These views are found again on next use. updatePlaybackUi reloads the title only when
        // trackTitleView is null.
        seekBar = null;

        // Reset the refresh action button to a non-animated state
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel async tasks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //region Save Dialogs
        if (trackInfoItem != null) {
            // Saved only while a fetch is pending. onCreate reads its presence as a signal to
            // restore track info.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the dialog shows. Otherwise the key is not
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        //endregion

        //region Save the action bar refresh button state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        //endregion

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get the inflater for the menu
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu and store a reference to the Refresh button
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when the refresh action is needed. Otherwise it is nulled, so
        // the animation calls do nothing.
        if (needRefreshAction) {
            // Record the Refresh menu item so it can be animated as needed
            refreshItem = menu.findItem(R.id.refresh);

            // Start the animation if it was requested before the menu was ready
            if (startProgressWhenReady) {
                // Picks up an animation requested before the menu existed.
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // User chose to refresh, so expand the playlist again
                savePlaybackState();
                // The list position is saved first so the list can return to it after the expanded
                // playlist arrives.
                expandPlaylist();

                // Send to analytics tracker
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio40795");
                Analytics.trackDetailEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false here, so super.onOptionsItemSelected also receives the item.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    // Repeat changes from the menu need a loaded playlist. Without one, the item
                    // falls through to the superclass.
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Text priority: first the service's now-playing text (unless it is the no_track
                // string) plus a shareable URI; then the playlist's current item; then the station
                // name.
                String shareText = "";

                // Get the message text if the service has a track
                if (audioService != null && audioService.hasTrack()) {
                    // Build the message to provide the most accurate, current info
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    // Append the URI if it should be shared
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // A current index of -1 means no current track, so this step is skipped.
                    shareText = buildTrackText(currentPlaylist.getCurrentItem());
                }

                // Use the station name if there is no track info to share
                if (shareText.length() == 0) {
                    String stationName = StationNames.getStationName(this, stationId);
                    shareText = getString(R.string.listening_to, stationName);
                }

                // Share the text
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);

                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode item as checked
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                // The checked items follow the saved preferences, not the service.
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set the repeat mode item as checked
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                // Get the current repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Show the repeat selection in the menu
                int itemId;
                switch (repeatMode) {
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
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Menu.FIRST:
                // The tone is set only on an explicit grant. An empty result array means the
                // request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case Menu.FIRST + 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case Menu.FIRST + 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes go to the superclass, but the pending tone request below is
                // cleared in every case.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // User has returned from the system WRITE_SETTINGS activity
            if (canWriteSettings()) {
                // Retries through applyToneWithPermission, which may still ask for storage
                // permission before setting the tone.
                if (pendingType != -1 && pendingIndex != -1) {
                    applyToneWithPermission(pendingType, pendingIndex);
                }
            } else {
                // Permission was not granted
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int activityColor, int textColor) {
        // Set the bottom row background to the toolbar background color
        if (activityColor != -1) {
            // -1 leaves the bottom row's background unchanged. The text colors are applied either
            // way, with -1 falling back to the theme.
            toolbarColor = activityColor;
            LinearLayout playbackControlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (playbackControlLayout != null) {
                playbackControlLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Set the color of the text
        applyThemeColors(textColor);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                //region Create the track info Dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by button or by cancel clears the flag, so a later save
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                //endregion
                break;
            case DIALOG_GETTING_TRACK_INFO:
                //region Create dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    /**
                     * Called when waiting for track info to be gathered and user cancels the dialog. Cleans up the task and related variables.
                     */
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Clean up
                        if (trackInfoTask != null) {
                            // Acts only while a task exists. Clearing trackInfoItem also stops
                            // onSaveInstanceState from saving a pending fetch.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Remove the dialog
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                //endregion
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // onPrepareDialog runs each time the dialog is shown, so every section is shown or
            // hidden anew from the fields.
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title of the dialog
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // Each section below follows the same rule: heading, line and text are visible
                    // only for a non-empty value.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set the artist view
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        // Display the artist
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Set the album view
                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        // Display the album
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Set the year view
                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        // Display the year
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Set the shoutcast info
                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        // Display the stream info
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Set the description and restore the scroll position
                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        // Display the track description
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll to the previous position
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posted so the scroll is applied after the text has been laid out.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Copied into a final local because the listeners below outlive trackInfoItem, which
            // showTrackInfo clears.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // For live streams, a URI equal to lastBad7Html is not fetched again; it goes
                // straight to showTrackInfo with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    //region Get stream metadata
                    // Check if the 7.html file is new, meaning it needs to be fetched at least once
                    if (isNewBad7Html(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        // Create the task to fetch the stream metadata in the background
                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata metadata) {
                                // Remember the address if no metadata was found
                                if (metadata == null || metadata == StreamMetadata.empty()) {
                                    // Remembering the URI stops the next request for the same
                                    // stream from fetching again, and makes the analytics call
                                    // report it as invalid.
                                    lastBad7Html = audioItem.uri;
                                }
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;

                        // Try to fetch metadata for this track
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                    //endregion
                } else {
                    //region Get file metadata
                    trackInfoItem = audioItem;

                    // Create the listener for the file metadata
                    MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                        @Override
                        public void onResult(StreamMetadata metadata) {
                            showTrackInfo(audioItem, metadata);
                        }
                    };

                    if (audioItem.isAsset()) {
                        // Analyze the audio file from the assets folder
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            // Get the path of the file in the asset folder
                            String fileName = audioItem.uri;
                            String audioFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3". A null
                            // or empty folder opens "a.mp3".
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;

                            // Get the track metadata
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Clear the async task
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Close the progress dialog and show the basic track info
                            if (handler != null) {
                                // If the asset cannot be opened, the progress dialog is closed and
                                // the basic info is shown with empty metadata.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Analyze audio file from local storage
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;

                        // Get the track metadata
                        task.execute(new String[]{audioItem.uri});
                    }
                    //endregion
                }
            } else {
                // AudioItem is null, close the progress dialog
                if (handler != null) {
                    // Without an item, only the progress dialog is closed and no info dialog
                    // follows.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }

                // Send to analytics
                Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Handles clicks on the playback controls and indicators.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {

            // Determine which button was clicked
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Update the player's playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    // Get the track index from the current playlist, if there is one
                    int trackIndex = 0;
                    // With no playlist, track 0 is requested.
                    if (currentPlaylist != null) {
                        trackIndex = currentPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Send to analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio40795");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Let the player move back if it is playing the current playlist, otherwise move within the list
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        // Moving the local cursor does not start playback; the redraw shows the
                        // new current row.
                        currentPlaylist.previous();
                        if (recyclerView.getAdapter() != null) {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Let the player move forward if it is playing the current playlist, otherwise move within the list
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        if (recyclerView.getAdapter() != null) {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the playlist's own field.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, based on the saved
                // mode.
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        //region Called when a track on the screen is clicked by the user
        if (position >= 0) {
            // Negative positions are ignored.
            playTrack(position);

            // Send to analytics
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio40795");
        }
        //endregion
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each item's id is the list position and its group id the action: 1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 track info. onContextItemSelected reads them back the
        // same way.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            // Set menu header
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                // The track info entry is offered only when the item exists.
                menu.setHeaderTitle(audioItem.title);

                // Track info item
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Create ringtone item
            if (ringtoneEnabled && hasPhoneService()) {
                // Ringtone needs phone service as well as the flag, matching the check in
                // setAsTone.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Create notification item
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Create alarm item
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Create Share item
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the position of the list item that has the open context menu
        boolean handled;
        // The item id carries the list position set in onCreateTrackContextMenu; the group id
        // selects the action.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set the track at the position in the list as ringtone
                    if (ringtoneEnabled) {
                        // Without WRITE_SETTINGS the request detours through the system settings
                        // screen, and onActivityResult resumes it with the stored type and
                        // position.
                        if (canWriteSettings()) {
                            applyToneWithPermission(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    // Set the track at the position in the list as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyToneWithPermission(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    // Set the track at the position in the list as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyToneWithPermission(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4: {
                    // Share the track text if sharing is enabled
                    if (shareEnabled) {
                        Intent intent;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                // Build the message to share
                                String shareText = buildTrackText(audioItem);
                                if (shareText.length() == 0) {
                                    String stationName = StationNames.getStationName(this, stationId);
                                    shareText = getString(R.string.listening_to, stationName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    // Show the track info
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download and play
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent to AudioCacheService as an Intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            // Send to analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio40795");
                        }
                    }
                    break;
                }
                case 12: {
                    // Download only
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, false);
                                // This break leaves the switch, so handled is still set to true
                                // below.
                                break;
                            }
                            Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel the pending download
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrack(position);

                    // Send to analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio40795");
                    break;
                case 16:
                    // Pause playback if the track is the current one in the player
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop playback if the track is the current one in the player
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18: {
                    // Reset the track position to the start
                    if (audioService != null && currentPlaylist != null) {
                        boolean invalidate;
                        // For the track the player is on, the service also seeks to 0. For other
                        // tracks only the cached progress is reset, which needs the cache service.
                        // Without it nothing changes and the list is not redrawn.
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                            }
                            invalidate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                            invalidate = true;
                        } else {
                            invalidate = false;
                        }

                        if (invalidate) {
                            if (recyclerView.getAdapter() != null) {
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete from the cache
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups return straight from the superclass, skipping handled = true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    //endregion
}
