/*
 * Runs one screen of an audio player: it shows a list of tracks, drives playback through a bound
 * AudioService and tracks downloads and cache state through a bound AudioCacheService. The
 * playlist either comes from resource arrays straight away or is loaded or expanded by the
 * Audio111872_PlaylistManager service, which answers with broadcasts that PlaylistManagerReceiver
 * turns into a new `playlist` handed to the list adapter and the player. onCreate builds the
 * controls and starts that load, onStart binds both services and registers four receivers, and
 * onStop undoes all of it, so every service and receiver lives only between onStart and onStop.
 * Shuffle and repeat modes live in a named preferences file and are reapplied to each new
 * playlist. Track info and ringtone requests run as chains of dialogs, permission requests, async
 * tasks and service intents that meet again in callbacks.
 */
package com.telvoto.malayalamradionews;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Handles the player buttons through onClick and gets track taps and context menu building from
 * the PlaylistAdapter through the two listener interfaces it implements.
 */
public class Audio111872 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
   {
      private static boolean firstRun = true;
      /**
       * Shared by all instances and used only by isParentReachable to decide whether the up
       * navigation target can be reached.
       */
      private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
      /**
       * Background colour taken from the toolbar swatch and also painted behind the music
       * controls.
       */
      private int toolbarColor;
      /**
       * Last text passed to setStatusText. It is kept even when the title view is missing, saved
       * across recreation and compared with the no_track string to decide whether a stopped state
       * should blank the title.
       */
      private String statusText;
      /**
       * Null until audioServiceConnection connects, and set back to null in onDestroy. Nearly
       * every player action checks it first and does nothing while it is null.
       */
      private AudioService audioService;
      private AudioServiceReceiver audioServiceReceiver;
      /**
       * True while cacheServiceConnection is connected. onStop unbinds only when this is set.
       */
      private boolean cacheServiceBound;
      /**
       * Bound cache service. Context menu actions use it directly when present and fall back to
       * sending AudioCacheService intents when it is null.
       */
      private AudioCacheService audioCacheService;
      private SetRingtoneReceiver ringtoneReceiver;
      private PlaylistManagerReceiver playlistReceiver;
      private AudioCacheServiceReceiver cacheServiceReceiver;
      /**
       * Cancelled and dropped in onStop if one is running.
       */
      private CacheSyncTask cacheSyncTask;
      /**
       * Root of the track info dialog layout, inflated in onCreateDialog. onPrepareDialog fills it
       * and onSaveInstanceState reads its scroll offset from it.
       */
      private View trackInfoView;
      /**
       * Vertical scroll of the track info text, saved in the bundle and reapplied after the dialog
       * is laid out. It is reset to 0 whenever new info is shown.
       */
      int trackInfoScrollY;
      /**
       * These six strings are the content of the track info dialog. fillStreamTrackInfo or a tag
       * listener fills them, onPrepareDialog renders them, and an empty or null one hides its
       * whole section.
       */
      String trackInfoTitle;
      String trackInfoAlbum;
      String trackInfoArtist;
      String trackInfoYear;
      String trackInfoShoutcast;
      String trackInfoDescription;
      /**
       * Item whose info is being fetched. It is saved as a parcelable so a recreated activity
       * knows a fetch was under way, and it is cleared once results are shown or the fetch is
       * cancelled.
       */
      AudioItem pendingTrackInfoItem;
      /**
       * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
       */
      TrackInfoTask trackInfoTask;
      /**
       * Url whose metadata fetch last reported an error. It is volatile because the fetch callback
       * writes it and the main thread reads it, and shouldFetchTrackInfo skips the network for
       * that url.
       */
      volatile String lastBadTrackInfoHtml;
      /**
       * Whether the resource track list needs expanding by the playlist manager. This decides if
       * the playlist is loaded, expanded and saved through that service or built directly from
       * resources.
       */
      private boolean playlistExpandable;
      /**
       * True only when onCreate ran without a saved state. Whichever of displayPlaylist or
       * onServiceConnected first sees both a playlist and a bound service consumes it, so autoplay
       * happens at most once per fresh launch.
       */
      private boolean autoPlayOnStart;
      /**
       * Set when the activity hands over a non-configuration instance and cleared on every pause.
       */
      private boolean retainingConfig;
      protected RecyclerView playlistView;
      protected LinearLayoutManager layoutManager;
      private MenuItem refreshMenuItem;
      /**
       * Records a request to show the refresh spinner before the options menu exists.
       * onCreateOptionsMenu honours it once refreshMenuItem is found.
       */
      private boolean startProgressWhenReady;
      /**
       * Whether the refresh action stays in the options menu. It is true exactly when the playlist
       * is expandable.
       */
      private boolean needRefreshAction;
      /**
       * True while the track info dialog is meant to be visible. It is saved so the dialog reopens
       * after recreation and cleared by its OK and cancel handlers.
       */
      boolean showingTrackInfo;
      /**
       * Playlist shown by this screen. It can be swapped for the service's own instance so both
       * sides share the same current index and order.
       */
      private Playlist playlist;
      private CacheListener cacheListener;
      private SeekBar seekBar;
      private TextView currentTimeView;
      private TextView totalTimeView;
      private TextView trackTitleView;
      private ImageButton playButton;
      private ImageButton pauseButton;
      /**
       * Station id used for the fallback share text. -1 means it has not been resolved yet, and
       * onCreate then takes the default station.
       */
      int shareAppId = -1;
      /**
       * The next two fields carry a ringtone request across permission dialogs and the settings
       * screen. -1 in either means no request is pending, and every end of the chain resets both.
       */
      private int pendingRequestCode = -1;
      private int pendingItemIndex = -1;
      /**
       * Refreshed from the podcast preferences on each onStart.
       */
      private PlayerType streamType = PlayerType.STREAM;
      /**
       * One Toast is reused so rapid messages replace each other instead of queueing.
       */
      private Toast toast = null;
      /**
       * Default tint for the controls until applyControlColors replaces it from the theme or the
       * toolbar swatch.
       */
      private int primaryColor = 0xDFFFFFFF;
      private int secondaryColor = 0xDFFFFFFF;
      /**
       * serviceBound is set by the connection callback. serviceBindRequested covers the gap
       * between calling bindService and that callback so onStart and playTrack do not bind twice,
       * and onStop clears both after unbinding.
       */
      private boolean serviceBound = false;
      private boolean serviceBindRequested = false;
      /**
       * These flags decide which context menu entries onCreateTrackContextMenu adds, and
       * onContextItemSelected checks them again before acting.
       */
      private boolean ringtoneMenuEnabled = false;
      private boolean notificationMenuEnabled = false;
      private boolean alarmMenuEnabled = false;
      private boolean shareMenuEnabled = true;
      private boolean shareActionVisible = true;
      /**
       * Current phase of the paused-time blink.
       */
      private boolean blinkOn = false;
      /**
       * Built on the thread that constructs the activity, which is the main thread. Task callbacks
       * post through it so dialogs and views change only on that thread.
       */
      private final Handler uiHandler = new Handler();
      private int lastRotationValue = -1;

      /**
       * Receives the AudioService binding requested in onStart or playTrack.
       */
      private ServiceConnection audioServiceConnection = new ServiceConnection()
         {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
               {
                  // The binder wraps a reference to the service object, which is unwrapped here
                  // instead of going through an interface.
                  audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                  serviceBound = true;
                  // Now that position and duration can be read, the bar and time labels are
                  // redrawn.
                  updateSeekBar();
                  if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                     startBlinking();
                  if(playlist != null && audioService != null)
                     {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // If the service already plays a list with the same identity, the activity
                        // adopts the service's instance so the index and shuffle order shown match
                        // what is playing. An empty or missing service list gets this playlist
                        // instead.
                        if(servicePlaylist != null && servicePlaylist.size() != 0)
                           {
                              if(playlist.isSamePlaylist(servicePlaylist))
                                 {
                                    playlist = servicePlaylist;
                                    // The same player type value is sent as the PLAYER_TYPE extra
                                    // in onStart and onClick.
                                    audioService.playerType = 0;
                                    audioService.setAutoPlay(false);
                                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                                    if(adapter != null)
                                       adapter.setPlaylist(servicePlaylist);
                                 }
                           }
                        else
                           {
                              audioService.setPlaylist(playlist);
                              audioService.playerType = 0;
                              audioService.setAutoPlay(false);
                           }
                        // On a fresh launch, track 0 starts only when the player is stopped, or
                        // paused on a different playlist. Reopening the screen while this same
                        // list plays or is paused leaves playback alone. The flag is cleared
                        // either way so this runs once.
                        if(autoPlayOnStart)
                           {
                              if(audioService.isStopped()
                                    || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                                 playTrack(0);
                              autoPlayOnStart = false;
                           }
                     }
                  // Shuffle and repeat icons are redrawn from the stored preferences.
                  updateModeIndicators();
               }

            @Override
            public final void onServiceDisconnected(ComponentName name)
               {
                  // Only the flag is cleared. The audioService reference stays until onDestroy.
                  serviceBound = false;
               }
         };

      private ServiceConnection cacheServiceConnection = new ServiceConnection()
         {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
               {
                  // Same unwrap as the audio connection. Once bound, the cache service is asked to
                  // load this screen's cache file by name.
                  audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                  cacheServiceBound = true;
                  audioCacheService.requestCache("Audio111872_cache.dat");
               }

            @Override
            public final void onServiceDisconnected(ComponentName name)
               {
                  // Dropping cacheListener along with the binding keeps no listener tied to a dead
                  // service.
                  cacheServiceBound = false;
                  cacheListener = null;
               }
         };

      // Toggles the elapsed time label on and off while playback is paused
      private BlinkTimer blinker = new BlinkTimer(new Runnable()
         {
            @Override
            public final void run()
               {
                  // blinkOn starts false, so the first tick hides the label and the next shows it
                  // again. stopBlinking forces it visible but leaves blinkOn as it was.
                  if(currentTimeView != null)
                     {
                        if(blinkOn)
                           currentTimeView.setVisibility(View.VISIBLE);
                        else
                           currentTimeView.setVisibility(View.INVISIBLE);
                        blinkOn = !blinkOn;
                     }
               }
         });

      /**
       * Redraws the seek position about once a second. It posts itself again only while the
       * service reports playing, so pausing or stopping ends the loop and updateSeekBar restarts
       * it.
       */
      private Runnable progressUpdater = new Runnable()
         {
            @Override
            public final void run()
               {
                  if(audioService != null)
                     {
                        if(seekBar != null)
                           {
                              int position = audioService.getCurrentPosition();
                              // A position of -1 means none is available, so the label falls back
                              // to 0:00 instead of formatting -1.
                              if(position != -1)
                                 {
                                    seekBar.setProgress(position);
                                    setCurrentTimeText(formatTime(position));
                                 }
                              else
                                 {
                                    seekBar.setProgress(position);
                                    setCurrentTimeText("0:00");
                                 }
                              if(audioService.isPlaying())
                                 seekBar.postDelayed(progressUpdater, 1000L);
                           }
                     }
               }
         };

      /**
       * Builds the body of a share message for one track and wraps it in the listening_to string.
       * Only the non-empty tag fields are added in brackets after the title, comma separated, in
       * artist, album, year order. Title "Song", artist "A", album "B" gives "Song (A, B)", and
       * title "Song" with only year "Y" gives "Song (Y)". When the item asks for its uri to be
       * shared, a space and the uri follow. A track with no title falls back to its uri, and a
       * null item gives an empty body.
       */
      private String buildShareText(AudioItem item)
         {
            String text;
            if(item != null)
               {
                  text = item.title;
                  if(text != null && text.length() > 0)
                     {
                        String artist = item.artist;
                        String album = item.album;
                        String year = item.year;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasYear = year != null && year.length() > 0;
                        if(hasArtist || hasAlbum || hasYear)
                           {
                              String details = text + " (";
                              if(hasArtist)
                                 {
                                    details = details + artist;
                                    if(hasAlbum)
                                       details = details + ", " + album;
                                    if(hasYear)
                                       details = details + ", " + year;
                                 }
                              else if(hasAlbum)
                                 {
                                    details = details + album;
                                    if(hasYear)
                                       details = details + ", " + year;
                                 }
                              else if(hasYear)
                                 details = details + year;
                              text = details + ")";
                           }
                        if(item.shouldShareUri())
                           {
                              if(text.length() > 0)
                                 text = text + " ";
                              text = text + item.uri;
                           }
                     }
                  else
                     {
                        String uri = item.uri;
                        if(uri != null && uri.length() > 0)
                           text = item.uri;
                        else
                           text = "";
                     }
               }
            else
               text = "";
            return getString(R.string.listening_to, text);
         }

      /**
       * Second step of the ringtone chain: it makes sure external storage can be written, then
       * calls setRingtone. The request and index are stored first because the permission answer
       * returns later through onRequestPermissionsResult with the same request code. Request codes
       * 1, 2 and 3 map to ringtone types 1, 2 and 4, which getRingtoneTypeName names ringtone,
       * notification sound and alarm sound.
       */
      private void requestStoragePermissionThenSet(int requestCode, int itemIndex)
         {
            pendingRequestCode = requestCode;
            pendingItemIndex = itemIndex;
            // A result other than 0 (PERMISSION_GRANTED) means the permission is missing.
            if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
               {
                  // When the system says a rationale is due, the explanation dialog comes first
                  // and only its positive button goes on to the system prompt. Otherwise the
                  // prompt appears straight away.
                  if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                     {
                        showPermissionDialog(getString(R.string.file_save_permission_request),
                              new DialogInterface.OnClickListener()
                                 {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                       {
                                          switch(which)
                                             {
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                   pendingRequestCode = -1;
                                                   pendingItemIndex = -1;
                                                   break;
                                                case DialogInterface.BUTTON_POSITIVE:
                                                   // The request code is read from the field because
                                                   // the listener runs after this method has returned.
                                                   // It still holds the value stored above unless a
                                                   // cancel reset it.
                                                   ActivityCompat.requestPermissions(Audio111872.this,
                                                         new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                         pendingRequestCode);
                                                   break;
                                                default:
                                                   pendingRequestCode = -1;
                                                   pendingItemIndex = -1;
                                                   break;
                                             }
                                       }
                                 },
                              new DialogInterface.OnCancelListener()
                                 {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                       {
                                          pendingRequestCode = -1;
                                          pendingItemIndex = -1;
                                       }
                                 });
                     }
                  else
                     ActivityCompat.requestPermissions(this,
                           new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
               }
            else
               {
                  // With the permission already granted no callback will come, so the ringtone is
                  // set here and the pending pair is cleared straight away.
                  switch(requestCode)
                     {
                        case 1:
                           setRingtone(itemIndex, 1);
                           break;
                        case 2:
                           setRingtone(itemIndex, 2);
                           break;
                        case 3:
                           setRingtone(itemIndex, 4);
                           break;
                        default:
                           break;
                     }
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }
         }

      /**
       * Asks the playlist manager service to load the saved playlist JSON, passing the maximum
       * accepted age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
       * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass 86400000, which is
       * 24 hours, or 0.
       */
      private void loadPlaylist(long maxAgeMillis)
         {
            Intent intent = new Intent("com.telvoto.malayalamradionews.Audio111872.PlaylistManager.action.LOAD",
                  null, this, Audio111872_PlaylistManager.class);
            intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                  "Audio111872_playlist.json");
            intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS",
                  maxAgeMillis);
            startService(intent);
         }

      /**
       * Fills the track info fields for a live stream from its server metadata. The song title
       * goes under the item title after a blank line, so title "Station" and song "Tune" show as
       * "Station", an empty line, then "Tune". The status and listener counts become one
       * multi-line block. Artist, album and year are emptied so their sections stay hidden. A null
       * metadata object, or the shared empty instance compared by reference, leaves only the title
       * and an empty block.
       */
      private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata)
         {
            if(metadata != null && metadata != StreamMetadata.empty())
               {
                  String separator = System.getProperty("line.separator");
                  if(metadata.getSongTitle().length() > 0)
                     trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                  else
                     trackInfoTitle = item.title;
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
       * Result handler for a stream metadata fetch, which can arrive off the main thread. The task
       * and pending item are cleared at once, and the dialog swap is posted so the progress dialog
       * is removed and the info dialog shown on the main thread.
       */
      private void showStreamTrackInfo(final AudioItem item, final StreamMetadata metadata)
         {
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if(uiHandler != null)
               {
                  uiHandler.post(new Runnable()
                     {
                        @Override
                        public final void run()
                           {
                              removeDialog(3);
                              fillStreamTrackInfo(item, metadata);
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              showDialog(2);
                              // The analytics label records whether this url is still worth
                              // fetching.
                              if(shouldFetchTrackInfo(item.uri))
                                 Analytics.trackDetailEvent("Audio", "Show Track Info", "Valid 7.html");
                              else
                                 Analytics.trackDetailEvent("Audio", "Show Track Info", "Invalid 7.html");
                           }
                     });
               }
         }

      /**
       * Sequential and unknown modes reset the shuffle icon and use the dimmer secondary tint.
       * Shuffle keeps whatever drawable the button has and only switches to the primary tint.
       */
      private void updateShuffleIndicator(Playlist.ShuffleMode mode)
         {
            ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
            if(button != null)
               {
                  switch(mode)
                     {
                        case SEQUENTIAL:
                           button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                           button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                           break;
                        case SHUFFLE:
                           button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                           break;
                        default:
                           button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                           button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                           break;
                     }
               }
         }

      /**
       * Applies a shuffle mode to the local playlist and the service's playlist, saves it and
       * optionally shows a toast. The local list is shuffled first. The service list is shuffled
       * again only if its order then differs, which is false when onServiceConnected made both
       * fields point at one instance, so a shared list is not shuffled twice.
       */
      private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
         {
            if(playlist != null)
               {
                  playlist.shuffleMode = mode;
                  if(mode == Playlist.ShuffleMode.SHUFFLE)
                     playlist.shuffle();
               }
            Playlist servicePlaylist;
            if(audioService != null)
               servicePlaylist = audioService.getPlaylist();
            else
               servicePlaylist = null;
            if(servicePlaylist != null)
               {
                  servicePlaylist.shuffleMode = mode;
                  if(mode == Playlist.ShuffleMode.SHUFFLE
                        && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                     servicePlaylist.shuffle();
               }
            updateShuffleIndicator(mode);
            SharedPreferences preferences = getAudioPreferences();
            if(preferences != null)
               {
                  SharedPreferences.Editor editor = preferences.edit();
                  if(editor != null)
                     {
                        // Stored by enum name so getShuffleMode can read it back with valueOf.
                        editor.putString("PLAYLIST_MODE", mode.name());
                        editor.commit();
                     }
               }
            // Buttons pass a message and menu items pass null, so only button presses show a
            // toast.
            if(message != null && message.length() > 0)
               showToast(message);
         }

      /**
       * Off and unknown modes use the plain repeat icon with the secondary tint. One-track
       * switches to the repeat-one icon and all-tracks keeps the plain icon, both with the primary
       * tint. In the all-tracks case the later setColorFilter call decides the final tint.
       */
      private void updateRepeatIndicator(Playlist.RepeatMode mode)
         {
            ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
            if(view != null)
               {
                  switch(mode)
                     {
                        case OFF:
                           view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                           view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                           break;
                        case ONE_TRACK:
                           view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                           view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                           break;
                        case ALL_TRACKS:
                           view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                           view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                           view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                           break;
                        default:
                           view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                           view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                           break;
                     }
               }
         }

      /**
       * Pushes the repeat mode to the service and the local playlist, then stores it.
       * getRepeatMode reads the preference first, so the stored value is what menus and icons
       * show.
       */
      private void setRepeatMode(Playlist.RepeatMode mode, String message)
         {
            if(audioService != null)
               audioService.setRepeatMode(mode);
            if(playlist != null)
               playlist.repeatMode = mode;
            updateRepeatIndicator(mode);
            SharedPreferences preferences = getAudioPreferences();
            if(preferences != null)
               {
                  SharedPreferences.Editor editor = preferences.edit();
                  if(editor != null)
                     {
                        editor.putString("REPEAT_MODE", mode.name());
                        editor.commit();
                     }
               }
            if(message != null && message.length() > 0)
               showToast(message);
         }

      /**
       * Both buttons share one click listener, which tells them apart by the which argument. The
       * cancel listener covers back presses and taps outside the dialog.
       */
      private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
         {
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
         }

      /**
       * Pause shows only when playback runs and the service holds this playlist. Otherwise play
       * shows, so exactly one of the two buttons is visible whenever both exist. Button lookups
       * are cached on first use.
       */
      private void updatePlayPauseButtons(boolean playing)
         {
            boolean showPause = playing && isPlayingThisPlaylist();
            if(playButton == null)
               playButton = (ImageButton)findViewById(R.id.play);
            if(playButton != null)
               {
                  if(showPause)
                     playButton.setVisibility(View.GONE);
                  else
                     playButton.setVisibility(View.VISIBLE);
               }
            if(pauseButton == null)
               pauseButton = (ImageButton)findViewById(R.id.pause);
            if(pauseButton != null)
               {
                  if(showPause)
                     pauseButton.setVisibility(View.VISIBLE);
                  else
                     pauseButton.setVisibility(View.GONE);
               }
         }

      /**
       * False when the cache service is not bound or the uri is empty, because no path can then be
       * asked for.
       */
      private boolean cachedFileExists(String uri)
         {
            return audioCacheService != null && uri != null && uri.length() > 0
                  && new File(audioCacheService.getFilePath(uri)).exists();
         }

      /**
       * False for a null uri and for the url whose last fetch failed, so that item skips the
       * network.
       */
      private boolean shouldFetchTrackInfo(String uri)
         {
            return uri != null && !uri.equals(lastBadTrackInfoHtml);
         }

      private static String formatTime(int millis)
         {
            return TimeFormatter.format(millis);
         }

      /**
       * First step of the ringtone chain where the app cannot yet change system settings. The
       * pending pair is stored, and the positive button opens the system write-settings screen for
       * this package with request code 50. onActivityResult checks the permission again and goes
       * on to the storage step.
       */
      private void requestWriteSettingsPermission(int requestCode, int itemIndex)
         {
            pendingRequestCode = requestCode;
            pendingItemIndex = itemIndex;
            showPermissionDialog(getString(R.string.write_settings_permission_request),
                  new DialogInterface.OnClickListener()
                     {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                           {
                              switch(which)
                                 {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                       pendingRequestCode = -1;
                                       pendingItemIndex = -1;
                                       break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                       {
                                          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                          intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                                          startActivityForResult(intent, 50);
                                          break;
                                       }
                                    default:
                                       pendingRequestCode = -1;
                                       pendingItemIndex = -1;
                                       break;
                                 }
                           }
                     },
                  new DialogInterface.OnCancelListener()
                     {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                           {
                              pendingRequestCode = -1;
                              pendingItemIndex = -1;
                           }
                     });
         }

      /**
       * Gives the service a newly loaded or expanded playlist and carries the current track over
       * to it. When the service's list is not equal to the field `playlist` and also not the same
       * list as newPlaylist, the service is left alone. Otherwise the new list takes the service's
       * index if that index still points at the service's current item. If not, it looks up that
       * item by identity and then by uri. The playback state is copied as well, so the list rows
       * show the right state.
       */
      private void syncServicePlaylist(Playlist newPlaylist)
         {
            if(audioService != null && newPlaylist != null)
               {
                  Playlist servicePlaylist = audioService.getPlaylist();
                  if(servicePlaylist != null)
                     {
                        Playlist.prepare();
                        // Receivers assign the new list to `playlist` before calling here, so this
                        // compares the service's list with the incoming one.
                        if(!servicePlaylist.isEqualTo(playlist))
                           {
                              if(!servicePlaylist.isSamePlaylist(newPlaylist))
                                 return;
                              int index = servicePlaylist.getCurrentIndex();
                              if(index == -1
                                    || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                                 {
                                    AudioItem current = audioService.getCurrentItem();
                                    if(current != null)
                                       {
                                          index = newPlaylist.indexOf(current);
                                          if(index == -1)
                                             index = newPlaylist.indexOfUri(current.uri);
                                       }
                                    else
                                       index = -1;
                                 }
                              // An index of -1 from a failed lookup fails this check and leaves
                              // the new list's index unchanged.
                              if(newPlaylist.isValidIndex(index))
                                 newPlaylist.setCurrentIndex(index);
                           }
                        newPlaylist.playbackState = audioService.getPlaybackState();
                     }
                  // Reached whenever the service is bound, including when it had no playlist at
                  // all.
                  audioService.setPlaylist(newPlaylist);
                  audioService.playerType = 0;
               }
         }

      /**
       * Empty or null messages are ignored. The shared toast is created lazily with empty text and
       * refilled on each call.
       */
      private void showToast(String message)
         {
            if(message != null && message.length() > 0)
               {
                  if(toast == null)
                     toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                  if(toast != null)
                     {
                        toast.setText(message);
                        toast.show();
                     }
               }
         }

      /**
       * Tints the player controls. -1 means no colour was given, so the primary colour comes from
       * the toolbar theme's text colour and keeps its old value if no theme is set. Opaque white
       * is the same int as -1, so it takes the theme path too. The secondary colour starts equal
       * to the primary and, with a theme, is derived from it. Text and transport buttons get the
       * primary colour, and the shuffle and repeat indicators get the secondary one.
       */
      private void applyControlColors(int color)
         {
            if(color == -1)
               {
                  int themeResId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
                  if(themeResId != 0)
                     primaryColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, themeResId));
               }
            else
               primaryColor = color;
            secondaryColor = primaryColor;
            int themeResId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if(themeResId != 0)
               secondaryColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, themeResId), primaryColor);
            ImageView playView = (ImageView)findViewById(R.id.play);
            if(playView != null)
               playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            ImageView pauseView = (ImageView)findViewById(R.id.pause);
            if(pauseView != null)
               pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            TextView titleView = (TextView)findViewById(R.id.track_title);
            if(titleView != null)
               titleView.setTextColor(primaryColor);
            TextView currentView = (TextView)findViewById(R.id.time_current);
            if(currentView != null)
               currentView.setTextColor(primaryColor);
            ImageView prevView = (ImageView)findViewById(R.id.prev);
            if(prevView != null)
               prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            ImageView nextView = (ImageView)findViewById(R.id.next);
            if(nextView != null)
               nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
            if(shuffleView != null)
               shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
            if(repeatView != null)
               repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            TextView totalView = (TextView)findViewById(R.id.time_total);
            if(totalView != null)
               totalView.setTextColor(primaryColor);
         }

      /**
       * Last step of the ringtone chain. It checks that storage is mounted, the index is valid,
       * the track is not a live stream and, for type 1, that the device has telephony, then hands
       * the item, its folder and the type to SetRingtoneService. Each failed check shows its own
       * long toast instead.
       */
      private void setRingtone(int itemIndex, int ringtoneType)
         {
            if("mounted".equals(Environment.getExternalStorageState()))
               {
                  if(playlist != null)
                     {
                        AudioItem item;
                        if(playlist.isValidIndex(itemIndex))
                           item = playlist.getItem(itemIndex);
                        else
                           item = null;
                        if(item != null)
                           {
                              if(item.type.isLiveStream())
                                 Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                       getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                              else if(!hasTelephony() && ringtoneType == 1)
                                 Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                              else
                                 {
                                    Intent intent = new Intent(this, SetRingtoneService.class);
                                    intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM",
                                          item);
                                    intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER",
                                          playlist.folder);
                                    intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE",
                                          ringtoneType);
                                    startService(intent);
                                 }
                           }
                        else
                           Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  else
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            else
               Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                     getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         }

      /**
       * The view lookup is cached on the first call that finds it.
       */
      private void setTotalTimeText(String totalTime)
         {
            if(totalTimeView == null)
               totalTimeView = (TextView)findViewById(R.id.time_total);
            if(totalTimeView != null)
               totalTimeView.setText(totalTime);
         }

      /**
       * Makes index the current track and asks the service to play it. It needs an adapter row at
       * that index and a bound service, and otherwise it only moves the local cursor.
       * trackTitleView is dropped so the next updateSeekBar looks the view up again and writes the
       * new track's text. If the service is not bound yet, it is bound with the same play intent
       * and onServiceConnected redraws the bar.
       */
      private void playTrack(int index)
         {
            if(playlist != null)
               playlist.setCurrentIndex(index);
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 0;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
                  startService(intent);
                  trackTitleView = null;
                  if(!serviceBound)
                     {
                        serviceBindRequested = true;
                        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                     }
                  else
                     updateSeekBar();
               }
         }

      private void setCurrentTimeText(String currentTime)
         {
            if(currentTimeView == null)
               currentTimeView = (TextView)findViewById(R.id.time_current);
            if(currentTimeView != null)
               currentTimeView.setText(currentTime);
         }

      /**
       * Returns "audio_event". The result is not used by the callers shown.
       */
      private static String getAnalyticsEventName()
         {
            return "Audio".toLowerCase() + "_event";
         }

      /**
       * Maps ringtone types 1, 2 and 4 to display names and throws for any other type. setRingtone
       * is called only with those three types.
       */
      private String getRingtoneTypeName(int ringtoneType)
         {
            String name;
            switch(ringtoneType)
               {
                  case 1:
                     name = getString(R.string.ringtone);
                     break;
                  case 2:
                     name = getString(R.string.notification_sound);
                     break;
                  case 4:
                     name = getString(R.string.alarm_sound);
                     break;
                  default:
                     throw new IllegalArgumentException("Invalid type: " + ringtoneType);
               }
            return name;
         }

      /**
       * The text is stored even when no title view exists so onSaveInstanceState keeps it. The
       * view is looked up again after onStop or playTrack clears the cached reference.
       */
      private void setStatusText(String text)
         {
            statusText = text;
            if(trackTitleView == null)
               trackTitleView = (TextView)findViewById(R.id.track_title);
            if(trackTitleView != null)
               trackTitleView.setText(text);
         }

      /**
       * Asks the playlist manager service to expand the resource track arrays into a full playlist
       * and save it to the JSON file. An empty descriptor with the id and the current modes is
       * first handed over through a static setter, because the intent carries only resource ids.
       * The intent uses the application context. The spinner starts here and stops on
       * PLAYLIST_EXPANDED or an expansion error.
       */
      private void expandPlaylist()
         {
            Intent intent = new Intent("com.telvoto.malayalamradionews.Audio111872.PlaylistManager.action.EXPAND",
                  null, getApplicationContext(), Audio111872_PlaylistManager.class);
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.id = "Audio111872/playlist_350193_377069_111872";
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = getClass().getName();
            Audio111872_PlaylistManager.setCurrentPlaylist(builder.build());
            intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID",
                  R.array.Audio111872_track_files);
            intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID",
                  R.array.Audio111872_track_titles);
            intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                  R.array.Audio111872_track_descriptions);
            intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                  R.array.Audio111872_track_types);
            intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                  "Audio111872_playlist.json");
            intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            startRefreshProgress();
         }

      /**
       * Shows `playlist` in the RecyclerView, creating the adapter on the first call and swapping
       * its data after that. It scrolls to the row saved by saveListState, or row 0. It then
       * applies the same one-time autoplay rule as onServiceConnected for the case where the
       * service bound before the playlist arrived.
       */
      private void displayPlaylist()
         {
            if(playlistView != null)
               {
                  if(playlistView.getAdapter() == null)
                     playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                           R.layout.audio_list_row_audio111872));
                  else
                     {
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if(adapter != null)
                           adapter.setPlaylist(playlist);
                     }
                  SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                  if(preferences != null)
                     {
                        int listIndex = preferences.getInt("listIndex", 0);
                        if(layoutManager != null)
                           layoutManager.scrollToPosition(listIndex);
                     }
                  if(autoPlayOnStart && playlist != null && audioService != null)
                     {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                           playTrack(0);
                        autoPlayOnStart = false;
                     }
               }
         }

      /**
       * Separate from getPreferences, which is private to this activity and holds list position.
       * Shuffle and repeat modes are kept here.
       */
      private SharedPreferences getAudioPreferences()
         {
            return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", Context.MODE_PRIVATE);
         }

      /**
       * valueOf returns a constant or throws for an unknown stored name. It never returns null, so
       * the fallback chain runs only when no preferences object is returned, and a missing key
       * gives OFF.
       */
      private Playlist.RepeatMode getRepeatMode()
         {
            Playlist.RepeatMode mode = null;
            SharedPreferences preferences = getAudioPreferences();
            if(preferences != null)
               mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            if(mode == null)
               {
                  if(playlist != null)
                     mode = playlist.repeatMode;
                  else if(audioService != null)
                     mode = audioService.getRepeatMode();
                  else
                     mode = Playlist.RepeatMode.OFF;
               }
            return mode;
         }

      /**
       * Same as getRepeatMode for the shuffle key. A missing key gives SEQUENTIAL.
       */
      private Playlist.ShuffleMode getShuffleMode()
         {
            Playlist.ShuffleMode mode = null;
            SharedPreferences preferences = getAudioPreferences();
            if(preferences != null)
               mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                     Playlist.ShuffleMode.SEQUENTIAL.name()));
            if(mode == null)
               {
                  if(playlist != null)
                     mode = playlist.shuffleMode;
                  else if(audioService != null)
                     mode = audioService.getShuffleMode();
                  else
                     mode = Playlist.ShuffleMode.SEQUENTIAL;
               }
            return mode;
         }

      /**
       * Stores the first fully visible row, plus the playlist's playback state and current index,
       * in this activity's private preferences. The row value -1, for example when no row is fully
       * on screen, is saved as 0 so displayPlaylist never scrolls to -1. commit writes
       * synchronously, so the values are on disk before onPause returns.
       */
      private void saveListState()
         {
            if(layoutManager != null)
               {
                  int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                  if(firstVisible == -1)
                     firstVisible = 0;
                  SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                  if(preferences != null)
                     {
                        SharedPreferences.Editor editor = preferences.edit();
                        if(editor != null)
                           {
                              editor.putInt("listIndex", firstVisible);
                              if(playlist != null)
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
       * Checks only that the service holds a playlist with the same identity, not that audio is
       * playing. Callers ask isPlaying separately.
       */
      private boolean isPlayingThisPlaylist()
         {
            return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
         }

      /**
       * Does nothing until the time label has been looked up. Otherwise it stops the timer and
       * leaves the label visible.
       */
      private void stopBlinking()
         {
            if(blinker != null && currentTimeView != null)
               {
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               }
         }

      /**
       * Before API 23, being allowed to change system settings is granted at install, so true is
       * returned without asking.
       */
      private boolean canWriteSettings()
         {
            return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
         }

      /**
       * A missing telephony service counts as telephony present. Only a reported PHONE_TYPE_NONE
       * blocks the ringtone entry and action.
       */
      private boolean hasTelephony()
         {
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
         }

      /**
       * Swaps the refresh action for a progress view. Before the options menu exists, the request
       * is deferred through startProgressWhenReady.
       */
      private void startRefreshProgress()
         {
            if(refreshMenuItem != null)
               {
                  MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
                  startProgressWhenReady = false;
               }
            else
               startProgressWhenReady = true;
         }

      /**
       * Also looks up the seek bar, because onStop clears the cached reference.
       */
      private void resetProgress()
         {
            if(seekBar == null)
               seekBar = (SeekBar)findViewById(R.id.seekbar);
            if(seekBar != null)
               seekBar.setProgress(0);
            setCurrentTimeText("0:00");
         }

      /**
       * Clearing the deferred flag means a later menu build will not bring the spinner back.
       */
      private void stopRefreshProgress()
         {
            if(refreshMenuItem != null)
               MenuItemCompat.setActionView(refreshMenuItem, (View) null);
            startProgressWhenReady = false;
         }

      /**
       * Redraws the seek bar and time labels from the service and installs the drag handler. The
       * bar is looked up every time because onStop clears it. It is enabled only while the service
       * holds this playlist and disabled otherwise. With a track loaded, the maximum is the
       * duration, -1 values show as 0:00, and the once-a-second updater is started while playing.
       * The status text is written only when no title view is cached yet, which playTrack arranges
       * by clearing it.
       */
      private void updateSeekBar()
         {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
            if(seekBar != null)
               {
                  if(audioService != null && isPlayingThisPlaylist())
                     {
                        seekBar.setEnabled(true);
                        if(audioService.hasTrack())
                           {
                              seekBar.setMax(audioService.getDuration());
                              if(trackTitleView == null)
                                 setStatusText(audioService.getNowPlayingText());
                              int position = audioService.getCurrentPosition();
                              if(position != -1)
                                 {
                                    seekBar.setProgress(position);
                                    setCurrentTimeText(TimeFormatter.format(position));
                                 }
                              else
                                 {
                                    seekBar.setProgress(0);
                                    setCurrentTimeText("0:00");
                                 }
                              int duration = audioService.getDuration();
                              if(duration != -1)
                                 setTotalTimeText(TimeFormatter.format(duration));
                              else
                                 setTotalTimeText("0:00");
                              if(audioService.isPlaying())
                                 seekBar.postDelayed(progressUpdater, 1000L);
                           }
                        else
                           seekBar.setProgress(0);
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                           {
                              @Override
                              public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                                 {
                                    // Only user drags act. Dragging while another playlist plays
                                    // moves the label but does not seek.
                                    if(fromUser && audioService != null)
                                       {
                                          if(isPlayingThisPlaylist())
                                             audioService.seekTo(progress);
                                          setCurrentTimeText(formatTime(progress));
                                       }
                                 }

                              @Override
                              public final void onStartTrackingTouch(SeekBar bar)
                                 {
                                 }

                              @Override
                              public final void onStopTrackingTouch(SeekBar bar)
                                 {
                                 }
                           });
                        updatePlayPauseButtons(audioService.isPlaying());
                     }
                  else
                     seekBar.setEnabled(false);
               }
         }

      /**
       * The playlist goes to the manager through a static setter and the intent names only the
       * target file. PlaylistManagerReceiver ignores the PLAYLIST_SAVED reply.
       */
      private void savePlaylist()
         {
            Intent intent = new Intent("com.telvoto.malayalamradionews.Audio111872.PlaylistManager.action.SAVE",
                  null, this, Audio111872_PlaylistManager.class);
            intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME",
                  "Audio111872_playlist.json");
            Audio111872_PlaylistManager.setCurrentPlaylist(playlist);
            startService(intent);
         }

      private void startBlinking()
         {
            if(blinker != null)
               blinker.start();
         }

      /**
       * Both indicators are redrawn from the stored preferences rather than from the playlist
       * objects.
       */
      private void updateModeIndicators()
         {
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
         }

      /**
       * Negative indices, such as a row with no adapter position, are ignored.
       */
      @Override
      public final void onTrackClick(int index)
         {
            if(index >= 0)
               {
                  playTrack(index);
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                  Analytics.trackEvent("Audio", "Play", "Audio111872");
               }
         }

      /**
       * Each entry's group id is the action and its item id is the track index, and
       * onContextItemSelected decodes both. Info uses group 6, ringtone 1, notification 2, alarm 3
       * and share 4. A null item keeps the generic header and gets no info entry. Groups 11 to 19,
       * handled in onContextItemSelected, are not added by this method.
       */
      @Override
      public final void onCreateTrackContextMenu(ContextMenu menu, int index)
         {
            if(playlist != null && playlist.isValidIndex(index))
               {
                  AudioItem item = playlist.getItem(index);
                  if(item != null)
                     {
                        menu.setHeaderTitle(item.title);
                        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                     }
                  else
                     menu.setHeaderTitle(R.string.audio_context_menu_title);
                  // The ringtone entry also needs telephony, the same test setRingtone applies for
                  // type 1.
                  if(ringtoneMenuEnabled && hasTelephony())
                     menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                  if(notificationMenuEnabled)
                     menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                  if(alarmMenuEnabled)
                     menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                  if(shareMenuEnabled)
                     menu.add(4, index, 0, R.string.audio_context_menu_share);
               }
         }

      @Override
      protected String getActivityTitleForAnalytics()
         {
            return getString(R.string.Audio111872_activity_title);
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
       * Calls the shared static helper with a fixed style name.
       */
      @Override
      protected boolean isParentReachable()
         {
            return navigationHelper.isReachable(this, "material");
         }

      @Override
      protected boolean isToolbarEnabled()
         {
            return true;
         }

      /**
       * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
       * decision rests on canWriteSettings rather than resultCode. If writing is now allowed and a
       * request is pending, the chain goes on to the storage permission step. Otherwise the
       * pending pair is cleared.
       */
      @Override
      protected void onActivityResult(int requestCode, int resultCode, Intent data)
         {
            if(requestCode == 50)
               {
                  if(canWriteSettings())
                     {
                        if(pendingRequestCode != -1 && pendingItemIndex != -1)
                           requestStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
                     }
                  else
                     {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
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
       * Routes the player buttons. Play hands this playlist to the service and plays its current
       * index, or 0 when there is no playlist. Pause and stop just send the service's actions.
       * Previous and next move the service when it holds this playlist, and otherwise only move
       * the local cursor and redraw the rows. The shuffle button toggles between sequential and
       * shuffle, and the repeat button steps off, one track, all tracks, then off again, each
       * change with a toast.
       */
      @Override
      public void onClick(View view)
         {
            if(view != null)
               {
                  int id = view.getId();
                  if(id == R.id.play)
                     {
                        if(audioService != null)
                           {
                              audioService.setPlaylist(playlist);
                              audioService.playerType = 0;
                              Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                              intent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                              intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                              startService(intent);
                              getAnalyticsEventName();
                              getActivityTitleForAnalytics();
                              Analytics.trackEvent("Audio", "Play", "Audio111872");
                           }
                     }
                  else if(id == R.id.pause)
                     {
                        if(audioService != null)
                           startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                     }
                  else if(id == R.id.stop)
                     {
                        if(audioService != null)
                           startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                     }
                  else if(id == R.id.prev)
                     {
                        // When another playlist is playing, the local cursor moves without
                        // touching playback, so the highlighted row can differ from what is heard.
                        if(isPlayingThisPlaylist())
                           startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        else if(playlist != null)
                           {
                              playlist.previous();
                              RecyclerView.Adapter adapter = playlistView.getAdapter();
                              if(adapter != null)
                                 adapter.notifyDataSetChanged();
                           }
                        else
                           Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     }
                  else if(id == R.id.next)
                     {
                        if(isPlayingThisPlaylist())
                           startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        else if(playlist != null)
                           {
                              playlist.next(Playlist.AdvanceReason.MANUAL);
                              RecyclerView.Adapter adapter = playlistView.getAdapter();
                              if(adapter != null)
                                 adapter.notifyDataSetChanged();
                           }
                        else
                           Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     }
                  else if(id == R.id.indicator_shuffle)
                     {
                        if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                           setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        else
                           setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                     }
                  else if(id == R.id.indicator_repeat)
                     {
                        Playlist.RepeatMode mode = getRepeatMode();
                        switch(mode)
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
       * Item id -1 has no track index and goes to the base class. Groups 1 to 3 start the ringtone
       * chain, asking for write-settings access first when it is missing. Group 4 shares, 6 opens
       * track info, 11 downloads and plays, 12 downloads only, 13 cancels a download, 14 and 15
       * play, 16 pauses and 17 stops only the service's current track of this list, 18 rewinds,
       * and 19 deletes the cached copy. Unknown groups return the base class result directly.
       */
      @Override
      public boolean onContextItemSelected(MenuItem item)
         {
            int itemId = item.getItemId();
            boolean handled;
            if(itemId != -1)
               {
                  switch(item.getGroupId())
                     {
                        case 1:
                           if(ringtoneMenuEnabled)
                              {
                                 if(canWriteSettings())
                                    requestStoragePermissionThenSet(1, itemId);
                                 else
                                    requestWriteSettingsPermission(1, itemId);
                              }
                           break;
                        case 2:
                           if(notificationMenuEnabled)
                              {
                                 if(canWriteSettings())
                                    requestStoragePermissionThenSet(2, itemId);
                                 else
                                    requestWriteSettingsPermission(2, itemId);
                              }
                           break;
                        case 3:
                           if(alarmMenuEnabled)
                              {
                                 if(canWriteSettings())
                                    requestStoragePermissionThenSet(3, itemId);
                                 else
                                    requestWriteSettingsPermission(3, itemId);
                              }
                           break;
                        case 4:
                           if(shareMenuEnabled)
                              {
                                 Intent intent;
                                 if(playlist != null)
                                    {
                                       AudioItem selected = playlist.getItem(itemId);
                                       if(selected != null)
                                          {
                                             String text = buildShareText(selected);
                                             // A share body of length 0 falls back to naming the
                                             // station.
                                             String shareText = text.length() == 0
                                                   ? getString(R.string.listening_to, StationNames.getStationName(this, shareAppId))
                                                   : text;
                                             intent = new Intent("android.intent.action.SEND");
                                             intent.setType("text/plain");
                                             intent.putExtra("android.intent.extra.TEXT", shareText);
                                          }
                                       else
                                          {
                                             Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                   Toast.LENGTH_LONG).show();
                                             intent = null;
                                          }
                                    }
                                 else
                                    {
                                       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                       intent = null;
                                    }
                                 if(intent != null)
                                    startActivity(intent);
                              }
                           break;
                        case 6:
                           if(playlist != null)
                              {
                                 AudioItem selected = playlist.getItem(itemId);
                                 if(selected != null)
                                    {
                                       selected.type.isLiveStream();
                                       // Info is fetched in onPrepareDialog for dialog 3, which
                                       // reads this field, so it must be set before showDialog.
                                       pendingTrackInfoItem = selected;
                                       showDialog(3);
                                    }
                              }
                           break;
                        case 11:
                           if(playlist != null)
                              {
                                 AudioItem selected = playlist.getItem(itemId);
                                 // Live streams and items that are not downloadable are skipped.
                                 // The bound-service call passes true where group 12 passes false,
                                 // which matches the AUTOPLAY extra on the intent path.
                                 // AudioCacheServiceReceiver then plays the track once it is
                                 // cached.
                                 if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                                    {
                                       if(audioCacheService != null)
                                          audioCacheService.downloadAudio(selected.uri, false, true);
                                       else
                                          {
                                             Intent intent = new Intent(
                                                   "com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                                   null, getApplicationContext(), AudioCacheService.class);
                                             intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI",
                                                   selected.uri);
                                             intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
                                             startService(intent);
                                          }
                                       getAnalyticsEventName();
                                       getActivityTitleForAnalytics();
                                       Analytics.trackEvent("Audio", "Play", "Audio111872");
                                    }
                              }
                           break;
                        case 12:
                           if(playlist != null)
                              {
                                 AudioItem selected = playlist.getItem(itemId);
                                 if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                                    {
                                       if(audioCacheService != null)
                                          {
                                             audioCacheService.downloadAudio(selected.uri, false, false);
                                             // Leaving the switch here skips the intent fallback
                                             // because the bound service already took the request.
                                             break;
                                          }
                                       Intent intent = new Intent(
                                             "com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD",
                                             null, getApplicationContext(), AudioCacheService.class);
                                       intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI",
                                             selected.uri);
                                       intent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
                                       startService(intent);
                                    }
                              }
                           break;
                        case 13:
                           if(playlist != null && audioCacheService != null)
                              {
                                 AudioItem selected = playlist.getItem(itemId);
                                 if(selected != null)
                                    audioCacheService.cancelDownload(selected.uri);
                              }
                           break;
                        case 14:
                           {
                              playTrack(itemId);
                              getAnalyticsEventName();
                              getActivityTitleForAnalytics();
                              Analytics.trackEvent("Audio", "Play", "Audio111872");
                              break;
                           }
                        case 15:
                           {
                              playTrack(itemId);
                              getAnalyticsEventName();
                              getActivityTitleForAnalytics();
                              Analytics.trackEvent("Audio", "Play", "Audio111872");
                              break;
                           }
                        case 16:
                           // Pause is sent only when the chosen row is the service's current track
                           // of this same playlist, so pausing another row does nothing.
                           if(audioService != null && playlist != null
                                 && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                              {
                                 audioService.playerType = 0;
                                 audioService.setAutoPlay(false);
                                 startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                              }
                           break;
                        case 17:
                           if(audioService != null && playlist != null
                                 && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                              {
                                 audioService.playerType = 0;
                                 audioService.setAutoPlay(false);
                                 startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                              }
                           break;
                        case 18:
                           // Rewinding the playing track seeks the player to 0 and clears its
                           // saved cache progress. Any other track only has its cache progress
                           // cleared, and that needs the cache service. Rows are redrawn only if
                           // something changed.
                           if(audioService != null && playlist != null)
                              {
                                 boolean changed;
                                 if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                                    {
                                       audioService.playerType = 0;
                                       audioService.setAutoPlay(false);
                                       audioService.seekTo(0);
                                       if(audioCacheService != null)
                                          audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                       changed = true;
                                    }
                                 else if(audioCacheService != null)
                                    {
                                       audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                       changed = true;
                                    }
                                 else
                                    changed = false;
                                 if(changed)
                                    {
                                       RecyclerView.Adapter adapter = playlistView.getAdapter();
                                       if(adapter != null)
                                          adapter.notifyDataSetChanged();
                                    }
                              }
                           break;
                        case 19:
                           if(playlist != null)
                              {
                                 AudioItem selected = playlist.getItem(itemId);
                                 if(selected != null)
                                    {
                                       if(audioCacheService != null)
                                          {
                                             // The bound service deletes directly, and the DELETE
                                             // intent is sent only when it is not bound.
                                             audioCacheService.deleteItem(selected.uri);
                                             break;
                                          }
                                       Intent intent = new Intent(
                                             "com.telvoto.malayalamradionews.AudioCache.action.DELETE",
                                             null, getApplicationContext(), AudioCacheService.class);
                                       intent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI",
                                             selected.uri);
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
               handled = super.onContextItemSelected(item);
            return handled;
         }

      /**
       * Builds the screen and starts getting a playlist. The music controls are inflated from a
       * stub and the buttons wired to onClick. Saved fields come back from the bundle, and
       * autoplay is armed only on a fresh start. If the playlist manager is idle, an expandable
       * list is loaded from its saved JSON, and any other list is built from resource arrays and
       * shown at once. If the manager is busy, as after a rotation during a load, its reply
       * reaches the receiver registered in onStart.
       */
      @Override
      public void onCreate(Bundle savedInstanceState)
         {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio111872_activity_title);
            ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
            if(stub != null)
               {
                  stub.setLayoutResource(R.layout.music_controls);
                  // -1 is View.NO_ID, so the inflated root keeps the id from its layout, which
                  // onToolbarSwatchReady looks up.
                  stub.setInflatedId(-1);
                  if(stub.inflate() == null)
                     stub.setVisibility(View.GONE);
               }
            if(playButton == null)
               playButton = (ImageButton)findViewById(R.id.play);
            if(playButton != null)
               playButton.setOnClickListener(this);
            if(pauseButton == null)
               pauseButton = (ImageButton)findViewById(R.id.pause);
            if(pauseButton != null)
               pauseButton.setOnClickListener(this);
            ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
            if(prevButton != null)
               prevButton.setOnClickListener(this);
            ImageButton nextButton = (ImageButton)findViewById(R.id.next);
            if(nextButton != null)
               nextButton.setOnClickListener(this);
            ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
            if(shuffleButton != null)
               shuffleButton.setOnClickListener(this);
            ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
            if(repeatButton != null)
               repeatButton.setOnClickListener(this);
            playlistView = (RecyclerView)findViewById(R.id.recycler);
            playlistView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            playlistView.setLayoutManager(layoutManager);
            if(shareAppId == -1)
               shareAppId = StationNames.getDefaultStationId(this);
            boolean restoringTrackInfo;
            if(savedInstanceState != null)
               {
                  // Track info must survive recreation if the dialog was open or a fetch was under
                  // way. Either case later makes the load below accept any playlist age.
                  boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                  lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
                  pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
                  restoringTrackInfo = pendingTrackInfoItem != null ? true : showing;
                  trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                  trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                  trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                  trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                  trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                  trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                  trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                  statusText = savedInstanceState.getString("StatusText");
                  if(statusText != null)
                     setStatusText(statusText);
                  startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                  needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                  playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
               }
            else
               restoringTrackInfo = false;
            autoPlayOnStart = savedInstanceState == null;
            if(!Audio111872_PlaylistManager.isLoadingOrExpanding(this))
               {
                  playlistExpandable = Playlist.isExpandable(this, R.array.Audio111872_track_types,
                        R.array.Audio111872_track_files);
                  if(playlistExpandable)
                     {
                        needRefreshAction = true;
                        // 0 is passed as the age while track info is being restored, otherwise 24
                        // hours.
                        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
                     }
                  else
                     {
                        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                        builder.id = "Audio111872/playlist_350193_377069_111872";
                        Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio111872_track_files,
                              R.array.Audio111872_track_titles,
                              R.array.Audio111872_track_descriptions,
                              R.array.Audio111872_track_types);
                        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                        tracksBuilder.shuffleMode = getShuffleMode();
                        tracksBuilder.repeatMode = getRepeatMode();
                        tracksBuilder.ownerClassName = getClass().getName();
                        playlist = tracksBuilder.build();
                        displayPlaylist();
                     }
               }
            else
               {
                  // With no bundle the expandable flag is recomputed. Otherwise the restored flags
                  // stay, so the refresh action does not disappear while a load is in flight.
                  if(savedInstanceState == null)
                     needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                           R.array.Audio111872_track_types, R.array.Audio111872_track_files);
                  if(Audio111872_PlaylistManager.isExpanding(this))
                     startRefreshProgress();
               }
            // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this
            // screen.
            setVolumeControlStream(3);
            AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
            Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if(defaultDisplay != null)
               lastRotationValue = defaultDisplay.getRotation();
            // -1 selects the theme colours until onToolbarSwatchReady supplies the swatch.
            applyControlColors(-1);
         }

      /**
       * Creates the managed dialogs. Dialog 2 shows track info, and its OK and cancel both clear
       * showingTrackInfo so it does not reopen after recreation. Dialog 3 is the indeterminate
       * progress shown during a fetch, and cancelling it cancels the task and removes the dialog
       * so the next request builds a fresh one.
       */
      @Override
      protected Dialog onCreateDialog(int id)
         {
            Dialog dialog;
            switch(id)
               {
                  case 2:
                     trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                     dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                              {
                                 @Override
                                 public final void onClick(DialogInterface dialogInterface, int which)
                                    {
                                       showingTrackInfo = false;
                                    }
                              })
                           .setOnCancelListener(new DialogInterface.OnCancelListener()
                              {
                                 @Override
                                 public final void onCancel(DialogInterface dialogInterface)
                                    {
                                       showingTrackInfo = false;
                                    }
                              })
                           .create();
                     break;
                  case 3:
                     {
                        ProgressDialog progressDialog = new ProgressDialog(this);
                        dialog = progressDialog;
                        progressDialog.setMessage(getString(R.string.getting_track_info));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                           {
                              @Override
                              public final void onCancel(DialogInterface dialogInterface)
                                 {
                                    // A cancel that arrives after the task has already finished
                                    // finds no task and changes nothing.
                                    if(trackInfoTask != null)
                                       {
                                          trackInfoTask.cancel(true);
                                          trackInfoTask = null;
                                          pendingTrackInfoItem = null;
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
       * The share item is forced to show as an action with its own icon, or removed. The refresh
       * item is kept only for expandable playlists and remembered so startRefreshProgress can put
       * a spinner on it. A spinner requested before the menu existed is started here.
       */
      @Override
      public boolean onCreateOptionsMenu(Menu menu)
         {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.audio_list_options_menu, menu);
            if(shareActionVisible)
               {
                  MenuItem shareItem = menu.findItem(R.id.share);
                  if(shareItem != null)
                     {
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        if(shareItem != null)
                           {
                              shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                              shareItem.setIcon(R.drawable.ic_share_black_24dp);
                           }
                     }
               }
            else
               menu.removeItem(R.id.share);
            if(needRefreshAction)
               {
                  refreshMenuItem = menu.findItem(R.id.refresh);
                  if(startProgressWhenReady)
                     startRefreshProgress();
               }
            else
               {
                  refreshMenuItem = null;
                  menu.removeItem(R.id.refresh);
               }
            return super.onCreateOptionsMenu(menuInflater, menu, true);
         }

      /**
       * Cancels any info fetch so its callback finds no pending item. The service reference is
       * dropped and the blink timer stopped so no tick touches views after destruction.
       */
      @Override
      protected void onDestroy()
         {
            super.onDestroy();
            if(trackInfoTask != null)
               {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
               }
            pendingTrackInfoItem = null;
            audioService = null;
            if(blinker != null)
               {
                  blinker.stop();
               }
         }

      /**
       * Refresh saves the scroll position and then expands again from resources. Share prefers the
       * service's now-playing text, ignoring the no_track placeholder, and appends the current
       * item's uri when the item asks for it. Without a loaded track it uses buildShareText on the
       * local current item, and with nothing at all it names the station. The repeat items need a
       * playlist. Unhandled items go to the base class.
       */
      @Override
      public boolean onOptionsItemSelected(MenuItem item)
         {
            boolean handled;
            switch(item.getItemId())
               {
                  case R.id.goto_current_track:
                     Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                     handled = true;
                     break;
                  case R.id.refresh:
                     {
                        saveListState();
                        expandPlaylist();
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Refresh", "Audio111872");
                        Analytics.trackDetailEvent("Audio", "Refresh", null);
                        handled = true;
                        break;
                     }
                  case R.id.repeat_mode_all:
                     if(playlist != null)
                        {
                           setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                           handled = true;
                           break;
                        }
                     handled = false;
                     break;
                  case R.id.repeat_mode_off:
                     if(playlist != null)
                        {
                           setRepeatMode(Playlist.RepeatMode.OFF, null);
                           handled = true;
                           break;
                        }
                     handled = false;
                     break;
                  case R.id.repeat_mode_single:
                     if(playlist != null)
                        {
                           setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                           handled = true;
                           break;
                        }
                     handled = false;
                     break;
                  case R.id.share:
                     {
                        String text = "";
                        if(audioService != null && audioService.hasTrack())
                           {
                              String nowPlaying = audioService.getNowPlayingText();
                              if(nowPlaying != null && nowPlaying.length() > 0
                                    && !nowPlaying.equals(getString(R.string.no_track)))
                                 text = getString(R.string.listening_to, nowPlaying);
                              AudioItem current = audioService.getCurrentItem();
                              if(current != null && current.shouldShareUri())
                                 {
                                    if(text.length() > 0)
                                       text = text + " ";
                                    text = text + current.uri;
                                 }
                           }
                        else if(playlist != null && playlist.getCurrentIndex() != -1)
                           text = buildShareText(playlist.getCurrentItem());
                        String shareText = text.length() == 0
                              ? getString(R.string.listening_to, StationNames.getStationName(this, shareAppId))
                              : text;
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                        startActivity(intent);
                        handled = true;
                        break;
                     }
                  case R.id.shuffle_mode_off:
                     setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                     handled = false;
                     break;
                  case R.id.shuffle_mode_on:
                     setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                     handled = false;
                     break;
                  case R.id.stop:
                     if(audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                     handled = true;
                     break;
                  default:
                     handled = false;
                     break;
               }
            return handled || super.onOptionsItemSelected(item);
         }

      /**
       * The scroll position is saved on every pause so displayPlaylist can restore it.
       */
      @Override
      protected void onPause()
         {
            super.onPause();
            saveListState();
            retainingConfig = false;
         }

      /**
       * Fills dialogs each time they are shown. For dialog 2, each section, with its heading and
       * divider, is visible only when its field is non-empty, and a missing title shows
       * track_has_no_title. For dialog 3, the fetch for pendingTrackInfoItem starts here, so it
       * begins when the progress dialog appears, again after recreation.
       */
      @Override
      protected void onPrepareDialog(int id, Dialog dialog)
         {
            super.onPrepareDialog(id, dialog);
            if(id == 2)
               {
                  if(showingTrackInfo && trackInfoView != null)
                     {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if(titleText != null)
                           {
                              if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                                 titleText.setText(trackInfoTitle);
                              else
                                 titleText.setText(getString(R.string.track_has_no_title));
                           }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                           {
                              if(artistHeading != null)
                                 artistHeading.setVisibility(View.VISIBLE);
                              if(artistLine != null)
                                 artistLine.setVisibility(View.VISIBLE);
                              if(artistText != null)
                                 {
                                    artistText.setText(trackInfoArtist);
                                    artistText.setVisibility(View.VISIBLE);
                                 }
                           }
                        else
                           {
                              if(artistHeading != null)
                                 artistHeading.setVisibility(View.GONE);
                              if(artistLine != null)
                                 artistLine.setVisibility(View.GONE);
                              if(artistText != null)
                                 artistText.setVisibility(View.GONE);
                           }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                           {
                              if(albumHeading != null)
                                 albumHeading.setVisibility(View.VISIBLE);
                              if(albumLine != null)
                                 albumLine.setVisibility(View.VISIBLE);
                              if(albumText != null)
                                 {
                                    albumText.setText(trackInfoAlbum);
                                    albumText.setVisibility(View.VISIBLE);
                                 }
                           }
                        else
                           {
                              if(albumHeading != null)
                                 albumHeading.setVisibility(View.GONE);
                              if(albumLine != null)
                                 albumLine.setVisibility(View.GONE);
                              if(albumText != null)
                                 albumText.setVisibility(View.GONE);
                           }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if(trackInfoYear != null && trackInfoYear.length() > 0)
                           {
                              if(yearHeading != null)
                                 yearHeading.setVisibility(View.VISIBLE);
                              if(yearLine != null)
                                 yearLine.setVisibility(View.VISIBLE);
                              if(yearText != null)
                                 {
                                    yearText.setText(trackInfoYear);
                                    yearText.setVisibility(View.VISIBLE);
                                 }
                           }
                        else
                           {
                              if(yearHeading != null)
                                 yearHeading.setVisibility(View.GONE);
                              if(yearLine != null)
                                 yearLine.setVisibility(View.GONE);
                              if(yearText != null)
                                 yearText.setVisibility(View.GONE);
                           }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                           {
                              if(shoutcastHeading != null)
                                 shoutcastHeading.setVisibility(View.VISIBLE);
                              if(shoutcastLine != null)
                                 shoutcastLine.setVisibility(View.VISIBLE);
                              if(shoutcastText != null)
                                 {
                                    shoutcastText.setText(trackInfoShoutcast);
                                    shoutcastText.setVisibility(View.VISIBLE);
                                 }
                           }
                        else
                           {
                              if(shoutcastHeading != null)
                                 shoutcastHeading.setVisibility(View.GONE);
                              if(shoutcastLine != null)
                                 shoutcastLine.setVisibility(View.GONE);
                              if(shoutcastText != null)
                                 shoutcastText.setVisibility(View.GONE);
                           }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                           {
                              if(descriptionHeading != null)
                                 descriptionHeading.setVisibility(View.VISIBLE);
                              if(descriptionLine != null)
                                 descriptionLine.setVisibility(View.VISIBLE);
                              if(descriptionText != null)
                                 {
                                    descriptionText.setText(trackInfoDescription);
                                    descriptionText.setVisibility(View.VISIBLE);
                                    // The saved scroll is reapplied only when a description is
                                    // shown, because that is the part of the dialog that scrolls.
                                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                    if(scrollView != null)
                                       {
                                          // Restore the scroll offset once the layout has been measured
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
                              if(descriptionHeading != null)
                                 descriptionHeading.setVisibility(View.GONE);
                              if(descriptionLine != null)
                                 descriptionLine.setVisibility(View.GONE);
                              if(descriptionText != null)
                                 descriptionText.setVisibility(View.GONE);
                           }
                     }
               }
            else if(id == 3)
               {
                  final AudioItem item = pendingTrackInfoItem;
                  if(item != null)
                     {
                        // Live streams fetch server metadata unless their url failed before. In
                        // that case the info dialog opens at once with just the title and
                        // description.
                        if(item.type.isLiveStream())
                           {
                              if(shouldFetchTrackInfo(item.uri))
                                 {
                                    pendingTrackInfoItem = item;
                                    MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
                                       {
                                          @Override
                                          public void onResult(StreamMetadata metadata)
                                             {
                                                showStreamTrackInfo(item, metadata);
                                             }

                                          @Override
                                          public void onError(String url, int code)
                                             {
                                                // Only the failing url is recorded, so later info
                                                // requests for it skip the network.
                                                lastBadTrackInfoHtml = url;
                                             }
                                       };
                                    MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                                    trackInfoTask = metadataTask;
                                    metadataTask.execute(new String[]{ item.uri });
                                 }
                              else
                                 showStreamTrackInfo(item, StreamMetadata.empty());
                           }
                        else
                           {
                              pendingTrackInfoItem = item;
                              // Listener for tag reads from files and assets. Null tags become
                              // empty strings, an empty title falls back to the item's title, and
                              // the shoutcast section is cleared. Its work is posted to the main
                              // thread.
                              TrackInfoListener listener = new TrackInfoListener()
                                 {
                                    @Override
                                    public void onTrackInfo(TrackMetadata tags)
                                       {
                                          final String title = tags != null ? tags.title : "", album = tags != null ? tags.album : "",
                                                artist = tags != null ? tags.artist : "", year = tags != null ? tags.year : "";
                                          trackInfoTask = null;
                                          pendingTrackInfoItem = null;
                                          if(uiHandler != null)
                                             {
                                                uiHandler.post(new Runnable()
                                                   {
                                                      @Override
                                                      public final void run()
                                                         {
                                                            removeDialog(3);
                                                            trackInfoTitle = title != null && title.length() > 0
                                                                  ? title : item.title;
                                                            trackInfoAlbum = album;
                                                            trackInfoArtist = artist;
                                                            trackInfoYear = year;
                                                            trackInfoShoutcast = "";
                                                            trackInfoDescription = item.description;
                                                            trackInfoScrollY = 0;
                                                            showingTrackInfo = true;
                                                            showDialog(2);
                                                         }
                                                   });
                                             }
                                       }
                                 };
                              if(item.isAsset())
                                 {
                                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                                    trackInfoTask = assetTask;
                                    try
                                       {
                                          String uri = item.uri;
                                          String folder = playlist != null ? playlist.folder : null;
                                          // Asset tracks sit under the playlist folder when it is
                                          // non-empty: folder "audio" and uri "a.mp3" open
                                          // "audio/a.mp3", and with no folder "a.mp3" is opened as
                                          // is.
                                          String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                          assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                                       }
                                    catch(IOException e)
                                       {
                                          // If the asset cannot be opened, the dialog still
                                          // appears with the item's own title and description,
                                          // built by the stream filler with null metadata.
                                          e.printStackTrace();
                                          trackInfoTask = null;
                                          pendingTrackInfoItem = null;
                                          if(uiHandler != null)
                                             {
                                                uiHandler.post(new Runnable()
                                                   {
                                                      @Override
                                                      public final void run()
                                                         {
                                                            removeDialog(3);
                                                            fillStreamTrackInfo(item, null);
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
                                    FileMetadataTask remoteTask = new FileMetadataTask(listener);
                                    trackInfoTask = remoteTask;
                                    remoteTask.execute(new String[]{ item.uri });
                                 }
                           }
                     }
                  else
                     {
                        // With no pending item, as after a restore with nothing saved, the
                        // progress dialog is removed and an error toast shown.
                        if(uiHandler != null)
                           {
                              uiHandler.post(new Runnable()
                                 {
                                    @Override
                                    public final void run()
                                       {
                                          removeDialog(3);
                                          Toast.makeText(Audio111872.this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                       }
                                 });
                           }
                        Analytics.trackDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                     }
               }
         }

      /**
       * Checks the shuffle and repeat sub-menu items that match the stored modes before the menu
       * opens. Unknown repeat modes check the off entry.
       */
      @Override
      public boolean onPrepareOptionsMenu(Menu menu)
         {
            MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
            if(shuffleItem != null)
               {
                  SubMenu subMenu = shuffleItem.getSubMenu();
                  if(subMenu != null)
                     {
                        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                              ? R.id.shuffle_mode_off
                              : R.id.shuffle_mode_on);
                        if(checkedItem != null)
                           checkedItem.setChecked(true);
                     }
               }
            MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
            if(repeatItem != null)
               {
                  SubMenu subMenu = repeatItem.getSubMenu();
                  if(subMenu != null)
                     {
                        Playlist.RepeatMode mode = getRepeatMode();
                        int checkedId;
                        switch(mode)
                           {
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
                        MenuItem checkedItem = subMenu.findItem(checkedId);
                        if(checkedItem != null)
                           checkedItem.setChecked(true);
                     }
               }
            return super.onPrepareOptionsMenu(menu);
         }

      /**
       * Ends the storage permission request started in requestStoragePermissionThenSet. Codes 1, 2
       * and 3 set ringtone types 1, 2 and 4 when the first result is 0 (PERMISSION_GRANTED). An
       * empty result array, as when the prompt is interrupted, does nothing. The pending pair is
       * cleared for every code, including ones passed to the base class.
       */
      @Override
      public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
         {
            switch(requestCode)
               {
                  case 1:
                     if(grantResults.length > 0 && grantResults[0] == 0)
                        setRingtone(pendingItemIndex, 1);
                     break;
                  case 2:
                     if(grantResults.length > 0 && grantResults[0] == 0)
                        setRingtone(pendingItemIndex, 2);
                     break;
                  case 3:
                     if(grantResults.length > 0 && grantResults[0] == 0)
                        setRingtone(pendingItemIndex, 4);
                     break;
                  default:
                     super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                     break;
               }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }

      /**
       * When the screen comes back into view after being stopped, an expandable playlist is
       * refreshed. If the manager reports EXPANDED it is expanded again, and if SAVED it is loaded
       * with a 24 hour age limit.
       */
      @Override
      protected void onRestart()
         {
            super.onRestart();
            if(playlistExpandable)
               {
                  AdManager.refresh();
                  PlaylistStatus status = Audio111872_PlaylistManager.getStatus(this);
                  if(status == PlaylistStatus.EXPANDED)
                     expandPlaylist();
                  else if(status == PlaylistStatus.SAVED)
                     loadPlaylist(86400000L);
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
            retainingConfig = true;
            return super.onRetainCustomNonConfigurationInstance();
         }

      /**
       * Saves the track info and progress flags under the keys onCreate reads. The dialog's scroll
       * offset is read from the live view only while the dialog is showing, and otherwise the key
       * is left out and onCreate restores 0. The pending item is saved only when set, and its
       * presence tells onCreate a fetch was under way.
       */
      @Override
      public void onSaveInstanceState(Bundle outState)
         {
            super.onSaveInstanceState(outState);
            if(pendingTrackInfoItem != null)
               outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
            outState.putString("LastBad7Html", lastBadTrackInfoHtml);
            outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
            if(showingTrackInfo && trackInfoView != null)
               {
                  View scrollView = trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null)
                     {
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

      /**
       * Binds the player service, unless a bind is already done or in flight, and always binds the
       * cache service. It then registers the four receivers that onStop unregisters: player state,
       * ringtone results, playlist manager replies and cache downloads. BIND_AUTO_CREATE creates
       * the service if needed. Each receiver is registered only when its field is null, so a
       * second onStart does not register twice.
       */
      @Override
      protected void onStart()
         {
            super.onStart();
            streamType = PodcastPreferences.getDefaultPlayMode(this);
            if(!serviceBound && !serviceBindRequested)
               {
                  serviceBindRequested = true;
                  Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this,
                        AudioService.class);
                  intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                  bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
               }
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            if(audioServiceReceiver == null)
               {
                  IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
                  filter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
                  filter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
                  filter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
                  filter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
                  filter.addCategory("android.intent.category.DEFAULT");
                  audioServiceReceiver = new AudioServiceReceiver();
                  if(audioServiceReceiver != null)
                     registerReceiver(audioServiceReceiver, filter);
               }
            if(ringtoneReceiver == null)
               {
                  IntentFilter filter = new IntentFilter(
                        "com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
                  filter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
                  filter.addCategory("android.intent.category.DEFAULT");
                  ringtoneReceiver = new SetRingtoneReceiver();
                  if(ringtoneReceiver != null)
                     registerReceiver(ringtoneReceiver, filter);
               }
            if(playlistReceiver == null)
               {
                  IntentFilter filter = new IntentFilter(
                        "com.telvoto.malayalamradionews.Audio111872.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  filter.addAction(
                        "com.telvoto.malayalamradionews.Audio111872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  filter.addAction(
                        "com.telvoto.malayalamradionews.Audio111872.PlaylistManager.broadcast.PLAYLIST_SAVED");
                  filter.addAction(
                        "com.telvoto.malayalamradionews.Audio111872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  filter.addAction("com.telvoto.malayalamradionews.Audio111872.PlaylistManager.broadcast.ERROR");
                  filter.addCategory("android.intent.category.DEFAULT");
                  playlistReceiver = new PlaylistManagerReceiver();
                  if(playlistReceiver != null)
                     registerReceiver(playlistReceiver, filter);
               }
            // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
            if(cacheServiceReceiver == null)
               {
                  IntentFilter filter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
                  filter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
                  filter.addCategory(Intent.CATEGORY_DEFAULT);
                  cacheServiceReceiver = new AudioCacheServiceReceiver();
                  if(cacheServiceReceiver != null)
                     registerReceiver(cacheServiceReceiver, filter);
               }
            // Redraws the bar for a service that was already bound, since the connection callback
            // may not fire again.
            updateSeekBar();
         }

      @Override
      protected void onStop()
         {
            super.onStop();
            // An expandable playlist is saved on stop unless the manager is already saving or
            // expanding.
            if(playlistExpandable && !Audio111872_PlaylistManager.isSavingOrExpanding(this))
               savePlaylist();
            if(cacheSyncTask != null)
               {
                  cacheSyncTask.cancel(true);
                  cacheSyncTask = null;
               }
            // Unbinding does not call onServiceDisconnected, so the flags are reset here. That
            // lets the next onStart bind again.
            if(serviceBound)
               {
                  unbindService(audioServiceConnection);
                  serviceBound = false;
                  serviceBindRequested = false;
               }
            if(cacheServiceBound)
               {
                  unbindService(cacheServiceConnection);
                  cacheServiceBound = false;
               }
            if(audioServiceReceiver != null)
               {
                  unregisterReceiver(audioServiceReceiver);
                  audioServiceReceiver = null;
               }
            if(ringtoneReceiver != null)
               {
                  unregisterReceiver(ringtoneReceiver);
                  ringtoneReceiver = null;
               }
            if(playlistReceiver != null)
               {
                  unregisterReceiver(playlistReceiver);
                  playlistReceiver = null;
               }
            if(cacheServiceReceiver != null)
               {
                  unregisterReceiver(cacheServiceReceiver);
                  cacheServiceReceiver = null;
               }
            // Cached view references are dropped so the next start looks them up again, and the
            // refresh spinner is stopped.
            trackTitleView = null;
            seekBar = null;
            stopRefreshProgress();
         }

      /**
       * -1 means no background colour was given, so the controls keep their background. The
       * foreground colour goes to applyControlColors, where -1 selects the theme colours.
       */
      @Override
      protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
         {
            if(backgroundColor != -1)
               {
                  toolbarColor = backgroundColor;
                  LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
                  if(layout != null)
                     layout.setBackgroundColor(toolbarColor);
               }
            applyControlColors(foregroundColor);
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
       * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
       * It takes no action on either.
       */
      public class SetRingtoneReceiver extends BroadcastReceiver
         {
            @Override
            public void onReceive(Context context, Intent intent)
               {
                  String action = intent.getAction();
                  if(!"com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET".equals(action))
                     "com.telvoto.malayalamradionews.SetRingtoneService.ERROR".equals(action);
               }
         }

      /**
       * Handles the playlist manager's replies. Loaded and expanded lists replace `playlist`, take
       * the stored shuffle and repeat modes, are synced to the service and shown. A loaded list is
       * also saved and the seek bar redrawn. NOT_LOADED falls back to expanding from resources,
       * SAVED is ignored, and an ERROR carrying ERROR_EXPANDING stops the spinner.
       */
      public class PlaylistManagerReceiver extends BroadcastReceiver
         {
            @Override
            public void onReceive(Context context, Intent intent)
               {
                  boolean updateService = true;
                  String action = intent.getAction();
                  if("com.telvoto.malayalamradionews.Audio111872.PlaylistManager.broadcast.PLAYLIST_LOADED"
                        .equals(action))
                     {
                        // Decided before `playlist` is replaced: the service is not updated when
                        // it is unbound or holds a different list, so switching lists here never
                        // takes over another station's playback.
                        if(audioService == null
                              || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                           updateService = false;
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode playlistMode = getShuffleMode();
                        Playlist loaded = Audio111872_PlaylistManager.getCurrentPlaylist();
                        if(loaded != null)
                           {
                              playlist = loaded;
                              playlist.repeatMode = repeatMode;
                              playlist.shuffleMode = playlistMode;
                              syncServicePlaylist(playlist);
                              displayPlaylist();
                              updateModeIndicators();
                              savePlaylist();
                              if(updateService)
                                 {
                                    audioService.setPlaylist(playlist);
                                    audioService.playerType = 0;
                                 }
                              updateSeekBar();
                              // Restarts the paused blink, because the new list may belong to a
                              // paused session.
                              if(audioService != null && isPlayingThisPlaylist()
                                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                                 startBlinking();
                           }
                     }
                  else if("com.telvoto.malayalamradionews.Audio111872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action))
                     expandPlaylist();
                  else if("com.telvoto.malayalamradionews.Audio111872.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        .equals(action))
                     {
                        if(audioService == null
                              || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                           updateService = false;
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode playlistMode = getShuffleMode();
                        Playlist expanded = Audio111872_PlaylistManager.getCurrentPlaylist();
                        if(expanded != null)
                           {
                              playlist = expanded;
                              playlist.repeatMode = repeatMode;
                              playlist.shuffleMode = playlistMode;
                              syncServicePlaylist(playlist);
                              displayPlaylist();
                              updateModeIndicators();
                              if(updateService)
                                 {
                                    audioService.setPlaylist(playlist);
                                    audioService.playerType = 0;
                                 }
                           }
                        // Stops the spinner even when the manager handed over no playlist.
                        stopRefreshProgress();
                     }
                  else if(!"com.telvoto.malayalamradionews.Audio111872.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        .equals(action)
                        && "com.telvoto.malayalamradionews.Audio111872.PlaylistManager.broadcast.ERROR"
                        .equals(action))
                     {
                        String statusName = intent.getStringExtra(
                              "com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
                        if(statusName != null)
                           {
                              // valueOf throws if the status name is unknown.
                              PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                              switch(status)
                                 {
                                    case ERROR_EXPANDING:
                                       stopRefreshProgress();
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
                  if(intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null)
                     {
                        // A uri not in this playlist gives a negative index and is ignored.
                        int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                        if(index >= 0)
                           playTrack(index);
                     }
               }
         }

      /**
       * Updates the controls from player broadcasts, and only while the service holds this
       * playlist. STATE_CHANGED switches the buttons, blink and time labels for each state and
       * redraws every row. POSITION_CHANGED moves the bar. NOW_PLAYING_TEXT_CHANGED sets the
       * title, ERROR shows the message, and TRACK_CHANGED does nothing.
       */
      public class AudioServiceReceiver extends BroadcastReceiver
         {
            @Override
            public void onReceive(Context context, Intent intent)
               {
                  String action = intent.getAction();
                  if(isPlayingThisPlaylist())
                     {
                        if("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action))
                           {
                              String stateName = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                              intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                              // valueOf throws for a missing or unknown state name.
                              switch(AudioService.PlaybackState.valueOf(stateName))
                                 {
                                    case Preparing:
                                       if(audioService != null)
                                          setStatusText(audioService.getNowPlayingText());
                                       updatePlayPauseButtons(true);
                                       stopBlinking();
                                       if(seekBar != null)
                                          seekBar.setProgress(0);
                                       setCurrentTimeText("0:00");
                                       break;
                                    case Stopped:
                                       resetProgress();
                                       updatePlayPauseButtons(false);
                                       stopBlinking();
                                       // When stopped, the title is blanked unless it already
                                       // shows the no_track placeholder, which stays.
                                       if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                                          setStatusText("");
                                       break;
                                    case Playing:
                                       // updateSeekBar restarts the once-a-second updater that
                                       // stopped when playback paused.
                                       updateSeekBar();
                                       updatePlayPauseButtons(true);
                                       stopBlinking();
                                       break;
                                    case Paused:
                                       updatePlayPauseButtons(false);
                                       startBlinking();
                                       break;
                                    default:
                                       break;
                                 }
                              RecyclerView.Adapter adapter = playlistView.getAdapter();
                              if(adapter != null)
                                 adapter.notifyDataSetChanged();
                           }
                        else if("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action))
                           {
                              if(seekBar != null)
                                 {
                                    int position = intent.getIntExtra(
                                          "com.telvoto.malayalamradionews.extra.SEEK_POSITION", 0);
                                    seekBar.setProgress(position);
                                    setCurrentTimeText(formatTime(position));
                                 }
                           }
                        else if("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                           {
                              String nowPlaying = intent.getStringExtra(
                                    "com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
                              // Empty text becomes the no_track placeholder. Non-empty text is
                              // blanked if the player has stopped and the title is not already the
                              // placeholder, so a stopped player shows no stale track name.
                              if(nowPlaying != null && nowPlaying.length() != 0)
                                 {
                                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                          && statusText != null && !statusText.equals(getString(R.string.no_track)))
                                       nowPlaying = "";
                                 }
                              else
                                 nowPlaying = getString(R.string.no_track);
                              setStatusText(nowPlaying);
                           }
                        else if(!"com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action)
                              && "com.telvoto.malayalamradionews.broadcast.ERROR".equals(action))
                           {
                              String errorMessage = intent.getStringExtra(
                                    "com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
                              if(errorMessage != null)
                                 setStatusText(errorMessage);
                           }
                     }
               }
         }

      // Brings the cache state of each playlist track in line with the player and the files on disk
      final class CacheSyncTask extends AsyncTask
         {
            /**
             * Must be set before execute because all work goes through it. The fields are read
             * from the background thread while the activity may change them.
             */
            Audio111872 activity;

            @Override
            protected final Object doInBackground(Object[] params)
               {
                  boolean changed;
                  if(activity.playlist != null && activity.audioCacheService != null)
                     {
                        boolean cacheEnabled = CacheSettings.isCacheAvailable();
                        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                        if(activity.audioService != null)
                           {
                              boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                              // When another playlist is playing, no track here is treated as
                              // current, so any playing or streaming marks in this list are reset.
                              AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                              int count = activity.playlist.size();
                              changed = false;
                              for(int index = 0; index < count && !isCancelled(); index++)
                                 {
                                    AudioItem track = activity.playlist.getItem(index);
                                    if(track != null)
                                       {
                                          String uri = track.uri;
                                          boolean isCurrent = track.isSameAs(currentItem);
                                          if(activity.audioCacheService.containsItem(uri))
                                             {
                                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                                if(cacheItem.persistent && !(cacheEnabled && activity.cachedFileExists(uri)))
                                                   {
                                                      activity.audioCacheService.setPersistent(uri, false);
                                                      changed = true;
                                                   }
                                                CacheItem.CacheState state = cacheItem.state;
                                                if(autoDownload && state == CacheItem.CacheState.QUEUED)
                                                   {
                                                      if(track.isDownloadable() && !track.type.isLiveStream())
                                                         activity.audioCacheService.downloadAudio(track.uri, false, false);
                                                   }
                                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                                      && (!samePlaylist || !isCurrent))
                                                   {
                                                      activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                                      changed = true;
                                                   }
                                             }
                                          if(samePlaylist && isCurrent)
                                             {
                                                if(activity.audioService.isPlaying())
                                                   {
                                                      if(activity.audioService.isStreaming())
                                                         {
                                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                                            changed = true;
                                                         }
                                                      else
                                                         {
                                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                                            changed = true;
                                                         }
                                                   }
                                                else if(activity.audioService.isPaused())
                                                   {
                                                      activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                                      changed = true;
                                                   }
                                             }
                                       }
                                 }
                           }
                        else
                           {
                              int count = activity.playlist.size();
                              changed = false;
                              for(int index = 0; index < count && !isCancelled(); index++)
                                 {
                                    AudioItem track = activity.playlist.getItem(index);
                                    if(track != null)
                                       {
                                          String uri = track.uri;
                                          if(activity.audioCacheService.containsItem(uri)
                                                && activity.audioCacheService.getItem(uri).persistent
                                                && !(cacheEnabled && activity.cachedFileExists(uri)))
                                             {
                                                activity.audioCacheService.setPersistent(uri, false);
                                                changed = true;
                                             }
                                       }
                                 }
                           }
                     }
                  else
                     {
                        if(activity.playlist != null)
                           {
                              AudioCacheService service = activity.audioCacheService;
                           }
                        changed = false;
                     }
                  return new Boolean(changed);
               }

            @Override
            protected final void onCancelled()
               {
               }

            @Override
            protected final void onPostExecute(Object result)
               {
                  Boolean changed = (Boolean)result;
                  // Rows are redrawn only if the task finished without being cancelled, changed
                  // something, and the list still exists.
                  if(!isCancelled() && changed && activity.playlistView != null)
                     {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if(adapter != null)
                           adapter.notifyDataSetChanged();
                     }
               }
         }
   }
