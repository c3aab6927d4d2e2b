/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, seek, shuffle and
 * repeat controls. Playback is delegated to AudioService and downloads to AudioCacheService; both
 * are bound in onStart and unbound in onStop. Playlists are loaded, expanded or saved by starting
 * Audio40806_PlaylistManager with intents, and the results come back as broadcasts to receivers
 * that exist only between onStart and onStop. The playlist field, the audioService reference and
 * the refresh-spinner flags are the shared state that these callbacks read and replace. The order
 * is: onCreate builds the views and asks for a playlist, onStart connects services and receivers,
 * and onStop saves the playlist and disconnects.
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
 * Registers itself as the click listener for the control buttons, and passes itself to
 * PlaylistAdapter as both the track-click listener and the context-menu listener. Row taps
 * therefore arrive in onTrackClick, and long-press menus are built by onCreateTrackContextMenu.
 */
public class Audio40806 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    private static boolean sFirstRun = true;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable passes it
     * this activity and the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Until the service
     * connects it is null, so every use below either checks for null first or is reached only
     * after isPlayingPlaylist has returned true.
     */
    private AudioService audioService;
    /**
     * Holds the last toolbar swatch color other than -1 received in onToolbarSwatchReady, which
     * also paints the music-controls bar with it.
     */
    private int swatchColor;

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this,"material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio40806_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // onCreate()
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class sets up the content view and toolbar here, so the findViewById calls
        // below only work after this call.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio40806_activity_title);

        //
        // Add the music controls
        //
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub's place. If inflation yields nothing, the
        // stub is hidden so no empty space is left where the controls would be.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps whatever id its own layout gives it instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields because updateControlButtons swaps their
        // visibility on every state change. That method repeats the same lazy lookup in case these
        // fields are still null.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton;
        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The shuffle and repeat indicators act as buttons. In onClick, shuffle toggles and repeat
        // cycles through its three modes.
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        //
        // Use a RecyclerView
        //
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change, which happens on every playback-state broadcast.
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //
        // Load any previous application state
        //
        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultStationId(this);
        // Becomes true when a track-info request was still pending when the state was saved. It
        // then forces a maximum playlist age of zero below, just as an open info dialog does.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null)
        {
            // These keys must match the ones written in onSaveInstanceState, including the unusual
            // "LastBad7Html". If a key is renamed on only one side, that value is silently lost on
            // rotation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoredTrackInfo |= (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText = savedInstanceState.getString("StatusText");
            // Besides redrawing the title, setTrackTitle stores the text back into statusText.
            // This keeps the value ready for the next save.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start, with no saved state, may auto-start playback. The flag is consumed
        // by whichever of onServiceConnected or refreshList first has both a playlist and a
        // connected service.
        needsInitialSync = (savedInstanceState == null);

        // When a previous instance, for example one destroyed by rotation, left the manager
        // loading, no second load is started. The running load reports back through
        // PlaylistManagerReceiver once the receivers are registered.
        if (!Audio40806_PlaylistManager.isLoading(this))
        {
            // Load a saved playlist if one exists and is not obsolete
            // (or start expansion).
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio40806_track_types, R.array.Audio40806_track_files);
            // An expandable playlist is built in the background by the manager service, and the
            // refresh menu item is kept for it. A fixed one is built right here from resource
            // arrays.
            if (playlistExpandable)
            {
                // If it is expandable, load it in the background.
                refreshNeeded = true;
                // The default age limit is 86,400,000 ms (24 × 60 × 60 × 1000, one day). It is
                // replaced by 0 when track info was on screen or pending before the activity was
                // recreated.
                long maxAgeMillisecs;
                if (showingTrackInfo || restoredTrackInfo)
                    maxAgeMillisecs = 0;
                else
                    maxAgeMillisecs = 86400000L;
                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                // The track list is fixed and is loaded
                // directly from resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same id string as expandPlaylist, so a playlist built either way
                // carries the same id.
                expander.id = "Audio40806/playlist_350193_377069_40806";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,R.array.Audio40806_track_files,R.array.Audio40806_track_titles,
                        R.array.Audio40806_track_descriptions,R.array.Audio40806_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // The fixed playlist is ready synchronously, so the list is filled at once without
                // waiting for a broadcast.
                playlist = resourceExpander.build();
                // Populate the list
                refreshList();
            }
        }
        else
        {
            // A recreated instance keeps the expandability it restored. A fresh one that found a
            // load already running has to compute it, so the refresh menu item still appears.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio40806_track_types, R.array.Audio40806_track_files);
            // A previous instance might already be expanding the list
            if (Audio40806_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Make the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Show ads
        //
        AdManager.setupAds(this,(LinearLayout)findViewById(R.id.contentAdLayout));

        // Detect rotation changes
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The current display rotation is recorded in the rotation field, which otherwise stays
        // -1.
        Display display = wm.getDefaultDisplay();
        if (display != null)
            this.rotation = display.getRotation();

        // Passing -1 means no accent color yet, so the colors come from the toolbar theme.
        // onToolbarSwatchReady calls applyColors again later with the toolbar's text color.
        applyColors(-1);
    }

    // Preferences
    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat choices live in this named preferences file. The scroll position and
        // player state go to getPreferences(MODE_PRIVATE), which is a different, per-activity
        // file.
        return getSharedPreferences("com.telvoto.malayalamradionews.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, and the default is OFF. valueOf either returns a constant or throws,
     * so the fallback chain below (local playlist, then service, then OFF) is reached only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatModeName = prefs.getString(repeatModePrefName, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Works the same way as getRepeatMode, with SEQUENTIAL as the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleModeName = prefs.getString(shuffleModePrefName, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // Playlist management
    private boolean playlistExpandable;
    /**
     * Set only for a fresh creation, and cleared after the first sync decides whether to start
     * track 0.
     */
    private boolean needsInitialSync;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It is replaced when the manager broadcasts a loaded or
     * expanded playlist, or by the service's own instance when onServiceConnected finds the two to
     * be the same playlist.
     */
    private Playlist playlist;

    /**
     * Seeds the manager with a configured but unfilled playlist, then starts the EXPAND action
     * with the four resource-array ids. The manager answers with PLAYLIST_EXPANDED or an ERROR
     * broadcast, and either answer stops the spinner started at the end of this method.
     */
    private void expandPlaylist()
    {
        // Expand the playlist
        Intent playlistManagerIntent = new Intent("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio40806_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio40806/playlist_350193_377069_40806";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The seed, with the same id, modes and owner as the fixed playlist, is stored before the
        // service is started.
        Audio40806_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistManagerIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILES_RES_ID", R.array.Audio40806_track_files);
        playlistManagerIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio40806_track_titles);
        playlistManagerIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio40806_track_descriptions);
        playlistManagerIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio40806_track_types);
        playlistManagerIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio40806_playlist.json");
        // Asks the manager to also write the expanded result to the JSON file that loadPlaylist
        // later reads.
        playlistManagerIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved JSON file, limited by the given maximum age. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.action.LOAD",null,this,Audio40806_PlaylistManager.class);
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio40806_playlist.json");
        intent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Stays -1 until onCreate can read the default display's rotation.
     */
    private int rotation = -1;

    // ListView
    private void savePosition()
    {
        // Stores the first fully visible row so refreshList can scroll back to it. An empty or
        // unlaid list reports NO_POSITION, which is stored as 0.
        if (layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex",pos);
                    if (playlist != null)
                    {
                        // The playback state is stored by enum name, and the current track as the
                        // playlist's index, which may be -1.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before expandPlaylist
                    // or the pause sequence continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, or else swaps in the current playlist. It then restores
     * the saved scroll row and, on a fresh start, may begin playback.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            // The adapter gets this activity as its context and as both listeners, along with the
            // row layout for this screen.
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_audio40806));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt("listIndex",0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
            // Playback starts at track 0 when the service is stopped, or when it is paused on a
            // different playlist. If the service is paused on this same playlist, it is left
            // paused so the user can resume where they were.
            if (needsInitialSync && playlist != null && audioService != null)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                    playTrack(0);
                needsInitialSync = false;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Blinks the current time while playback is paused
    private boolean blinkOn = false;

    /**
     * Each run flips the current-time text between visible and invisible, so repeated runs by
     * BlinkTimer make it blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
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
                blinkOn = !blinkOn;
            }
        }
    });

    // Progress Management
    private SeekBar seekBar;
    /**
     * Cached lazily by setCurrentTimeText and also toggled by blinkTimer.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Records that the spinner was requested before the options menu existed. onCreateOptionsMenu
     * starts it once refreshItem is available, and the flag is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Decides whether the refresh item is kept in the options menu. It is true for expandable
     * playlists.
     */
    private boolean refreshNeeded;

    /**
     * Replaces the refresh item's icon with the progress layout. Without a menu item yet, it only
     * sets the flag so the spinner starts when the menu is built.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        }
        else
            startProgressWhenActionReady = true;
    }

    /**
     * Clears the action view and the deferred flag, so a spinner requested before the menu existed
     * will not appear later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenActionReady = false;
    }

    // Service Connection Management
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Binds the service reference and then brings the seek bar, the playlists and the
        // indicators into line with whatever the service is already doing.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // This method is called on the main thread.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The binder must be a ServiceBinder. Its reference is read once here and held until
            // onDestroy.
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;

            // The seek bar can now show the service's duration and position and begin polling if
            // it is playing.
            updateSeekBar();

            // If the service is already paused, the blink timer is stopped.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.stop();
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    // Sync the service with the adapter
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no tracks is given this playlist without autoplay, so binding
                    // never starts sound by itself.
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        // Sync the adapter with any existing,
                        // compatible service playlist.
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            // Adopting the service's instance means the activity and the service
                            // share one Playlist object, so index and state changes made by either
                            // one are seen by both. The adapter is switched to the same object.
                            playlist = servicePlaylist;
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // On a fresh creation this starts track 0 when the service is idle, or paused
                    // on a different lineup, then clears the flag so refreshList will not repeat it.
                    if (needsInitialSync)
                    {
                        // This is the same rule as in refreshList. The flag is cleared here so
                        // that refreshList does not apply it a second time.
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                            playTrack(0);
                        needsInitialSync = false;
                    }
                }
            }

            // The indicators are redrawn from the saved preferences, not from the service's
            // playlist, so the user's last choice is what is shown.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // This method is called on the main thread.
            serviceBound = false;
        }
    };

    /**
     * Together with serviceStarting, this keeps onStart from binding the audio service twice.
     */
    private boolean serviceBound = false;

    // Menu Handling
    private MenuItem refreshItem;

    /**
     * The share item is forced onto the action bar. The refresh item is removed unless
     * refreshNeeded is set, and the deferred spinner is started once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            // Set up the share menu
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
        // refreshItem is kept only when the refresh item stays in the menu. Everywhere else, a
        // null refreshItem means there is no spinner to show.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Initialized to true and read only by onCreateOptionsMenu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Each handled case sets handled, and the rest go to the base class. The two shuffle cases
     * leave handled false, so the base class also sees those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
            break;
        // The repeat choices are applied only once a playlist exists. Otherwise the item passes
        // through to the base class.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF,null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                handled = true;
            }
            break;
        // This case only shows a toast saying there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Stop is sent as a service action intent through startService rather than as a direct
        // method call.
        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;
        // The scroll row is saved before expandPlaylist replaces the list, so refreshList can
        // restore it afterwards.
        case R.id.refresh:
            savePosition();
            expandPlaylist();
            handled = true;
            getEventAction();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Refresh", "Audio40806");
            Analytics.trackDetailEvent("Audio", "Refresh", null);
            break;
        // Builds the share text from, in order: the service's now-playing text, the playlist's
        // current item, and finally the station name. For example, a now-playing text of "Evening
        // News" from an item whose URI should be shared becomes the listening_to text followed by
        // a space and the URI.
        case R.id.share:
            {
                String statusString = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // Empty text, or the placeholder no_track text, does not count as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        statusString = getString(R.string.listening_to, title);
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.shouldShareUri())
                    {
                        if (statusString.length() > 0)
                            statusString += " ";
                        statusString += item1.uri;
                    }
                }
                else if (playlist != null)
                {
                    // Without a track in the service, the playlist's selected item is described,
                    // but only when one is selected (index other than -1).
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                        statusString = describeItem(playlist.getCurrentItem());
                }

                // Any case that produced nothing falls back to naming the station chosen in
                // onCreate.
                if (statusString.length() == 0)
                    statusString = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, statusString);
                startActivity(intent);
            }
            handled = true;
            break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens, so the radio
     * marks follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Every shuffle mode other than SEQUENTIAL shows as shuffle-on.
                int selectedItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = submenu.findItem(selectedItemId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedItemId;
                // An unexpected repeat mode shows as off, matching the OFF default.
                switch (repeatMode)
                {
                case OFF:
                    selectedItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    selectedItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedItemId = R.id.repeat_mode_all;
                    break;
                default:
                    selectedItemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem selectedItem = submenu.findItem(selectedItemId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the mode to the local playlist and then to the service's. It redraws the indicator,
     * saves the mode name, and shows the message only when one is given; menu selections pass
     * null, indicator taps pass a text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles immediately. Choosing SEQUENTIAL only changes the mode
            // and leaves the current order as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When both references point to one shared Playlist, the local shuffle above
                // already reordered it. hasSameOrder is then true, and the list is not shuffled a
                // second time. With no local playlist, the service's list is always shuffled.
                boolean shuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffle)
                    servicePlaylist.shuffle();
            }
        }
        // The indicator follows the requested mode even when neither playlist exists.
        updateShuffleIndicator(shuffleMode);
        // Save the desired shuffle mode
        SharedPreferences prefs = getPrefs();
        // getShuffleMode reads this saved name back, so it outlasts the activity and the playlist.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(shuffleModePrefName,shuffleMode.name());
                editor.commit();
            }
        }
        // A message is shown only if it is non-empty. showToast repeats the same check.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only tints the current image and does not reset it. The other modes set
                // the shuffle icon and the inactive tint.
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat mode is given to the service through setRepeatMode, even when the
     * service is playing a different playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        // Save the desired repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(repeatModePrefName,repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Picks the icon and tint for each repeat mode. Only ONE_TRACK uses the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces the tint set here, so ALL_TRACKS
                    // ends up with activeColor and the SRC_IN mode.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both colors start with the same value and are overwritten by applyColors.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * An accent of -1 means the active color comes from the toolbar theme's primary text color.
     * Because -1 is also the int value of opaque white, that color passed as an accent is treated
     * the same as no color.
     */
    private void applyColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int resId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            if (resId != 0)
                activeColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, resId));
        }
        else
            activeColor = accentColor;

        // Without a toolbar theme, inactive equals active, so the indicators look the same whether
        // on or off until a theme is present.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
        if (resId != 0)
            inactiveColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, resId), activeColor);

        // Transport buttons and time texts get the active color. The shuffle and repeat indicators
        // start with the inactive tint until their update methods retint them.
        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * The sound-setting request (1 ringtone, 2 notification, 3 alarm) and its row are kept across
     * permission prompts and the system settings screen. -1 in either field means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Routes each control by view id. Transport actions go to the service as intents, while prev
     * and next move only the local selection when the service is playing something else.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // The service is handed this playlist first, so Play always plays this list,
                // starting from its selected index, or 0 when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio40806");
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
                // When the service plays this playlist, the service moves the track. Otherwise
                // only the local selection moves and the rows are redrawn, without starting any
                // sound.
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        // Refresh the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        // Refresh the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between its two modes and shows a short toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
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
     * Selects the row and then asks the service to play that index. Nothing plays when the adapter
     * has no item at the index or the service is not connected, but the playlist's selection still
     * changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The row is looked up through the adapter, so a playlist the adapter has not yet received
        // yields no item.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                // Auto-play is turned off before the explicit play intent is sent, so only this
                // request starts playback.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.telvoto.malayalamradionews.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Clearing the cached title view makes updateSeekBar fetch the now-playing text
                // again.
                titleView = null;

                // If the service connection was dropped, the same intent is used to bind again,
                // and onServiceConnected will then update the seek bar.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateSeekBar();
            }
        }
    }

    /**
     * True only when a service and a playlist both exist and the service holds the same playlist.
     * The receivers, the seek bar and prev/next use this test to ignore playback that belongs to
     * another list.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updateControlButtons(boolean playing)
    {
        // The pause button shows only while this playlist is playing. Exactly one of play or pause
        // is visible at a time.
        boolean showPause = playing && isPlayingPlaylist();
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
     * Registers four receivers: playback state, ringtone results, playlist-manager results and
     * cache downloads. The null checks stop a second onStart from registering any of them twice,
     * and stopReceivers undoes each one and clears its field.
     */
    private void startReceivers()
    {
        // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR from
        // the audio service all go to AudioServiceReceiver.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.telvoto.malayalamradionews.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.telvoto.malayalamradionews.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Load, not-loaded, saved, expanded and error broadcasts from the manager all go to
        // PlaylistManagerReceiver, which swaps in new playlists.
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }

        // AudioCacheServiceReceiver to play a track once "Download and play" has cached it
        if (cacheServiceReceiver == null)
        {
            // Both a finished download and a file already in the cache can trigger auto-play.
            IntentFilter intentFilter = new IntentFilter("com.telvoto.malayalamradionews.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.telvoto.malayalamradionews.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                registerReceiver(cacheServiceReceiver, intentFilter);
        }
    }

    /**
     * Must run in onStop, the counterpart of onStart, so no receiver outlives the visible period.
     */
    private void stopReceivers()
    {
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
    }

    /**
     * Each field is non-null exactly while its receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    // Hands a newly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Works only when a service and a loaded playlist both exist. Without a service, the
        // loaded playlist is handed over on a later sync instead.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has no playlist yet, the loaded one is handed over below without
            // copying any index or state.
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Both callers have already assigned loadedPlaylist to playlist, so this compares
                // the service's list with the loaded one.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service playing a different lineup keeps its own playlist, and the method
                    // returns without touching it.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;
                    // The service's own index is kept when it still points at the track the
                    // service is playing.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing track is searched for in the loaded list, first by
                    // item and then by URI. For example, with the service index at -1 while item X
                    // plays, and X at row 2 of the loaded list, the loaded list selects row 2.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        // Get the index of the current track from
                        // the loaded playlist.
                        if (item != null)
                        {
                            trackIndex = loadedPlaylist.indexOf(item);
                            // If the item wasn't found, look it up by its path.
                            if (trackIndex == -1)
                                trackIndex = loadedPlaylist.indexOfUri(item.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index not found (-1) or out of range leaves the loaded list's own
                    // selection unchanged.
                    if (loadedPlaylist.isValidIndex(trackIndex))
                        loadedPlaylist.setCurrentIndex(trackIndex);
                }
                // The loaded list takes the service's playback state, so the rows show the right
                // playing or paused state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The loaded list always replaces the service's list at this point, with player type
            // 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Handles manager results on the main thread. A loaded or expanded playlist replaces the local
     * one, is synced to the service and is shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            // Each action string here must match one added to the filter in startReceivers.
            String action = intent.getAction();
            if ("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Compared against the old playlist before it is replaced. The result is true when
                // a service exists and its playlist is either null or the same as the one on
                // screen.
                boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes are read before the swap and then override whatever modes the
                // loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio40806_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The manager's shared playlist becomes the activity's own.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Update the service
                    syncServicePlaylist(playlist);
                    // refreshList may also apply the first-start auto-play if the service is
                    // already connected.
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist
                    saveCurrentPlaylist();
                    // samePlaylist being true implies audioService is non-null, so these calls
                    // cannot dereference null.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // The seek bar and buttons are refreshed for the new list, and the blink timer
                    // is stopped when the service is paused on it.
                    updateSeekBar();
                    if (!(audioService == null || !isPlayingPlaylist() || audioService.getPlaybackState() != AudioService.PlaybackState.Paused))
                        if (blinkTimer != null)
                            blinkTimer.stop();
                }
            }
            else if ("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the list is built from scratch, which
                // also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded case, except the result is not re-saved here, since the
                // expand request already asked the manager to save.
                boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio40806_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    //
                    // Sync the service playlist with the new playlist
                    //
                    syncServicePlaylist(playlist);
                    // Refresh the list
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Update the service
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand back.
                stopRefreshAnimation();
            }
            else if ("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as an enum name. Only ERROR_EXPANDING matters here, because
                // that is the operation the spinner is shown for.
                String statusValue = intent.getStringExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // valueOf throws if the name does not match a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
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
     * Mirrors the service's playback broadcasts in the controls, but only while the service is
     * playing this playlist. Broadcasts about any other list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action = intent.getAction();
            // This check comes before any action is examined, so even errors from another list's
            // playback are not shown.
            if (isPlayingPlaylist())
            {
                if ("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(action))
                {
                    String myState = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
                    intent.getIntExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE",0);
                    // The state arrives as an enum name and must match an
                    // AudioService.PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(myState);
                    switch (state)
                    {
                    // While preparing, the pause button shows and the clock resets to 0:00,
                    // because there is no position yet.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControlButtons(true);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and the clock, shows play, and blanks the title
                    // unless it already shows the no-track text.
                    case Stopped:
                        // Set the seekbar to zero
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updateControlButtons(false);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Paused swaps back to the play button and stops the blink timer.
                    case Paused:
                        updateControlButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.stop();
                        break;

                    // updateSeekBar restarts the once-per-second position polling, because
                    // playback is running again.
                    case Playing:
                        updateSeekBar();
                        updateControlButtons(true);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    default:
                        break;
                    }

                    // Refresh the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws all rows, so the adapter can mark the current
                    // track's state.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.telvoto.malayalamradionews.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position is in the same units as the seek bar's maximum, which comes
                        // from getDuration, and TimeFormatter turns it into the clock text.
                        int position = intent.getIntExtra("com.telvoto.malayalamradionews.extra.SEEK_POSITION",0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.telvoto.malayalamradionews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text shows the no-track text. When stopped, a non-placeholder title is
                    // blanked instead, matching the Stopped case above.
                    String myNowPlayingText = intent.getStringExtra("com.telvoto.malayalamradionews.extra.NOW_PLAYING_TEXT");
                    if (myNowPlayingText == null || myNowPlayingText.length() == 0)
                        myNowPlayingText = getString(R.string.no_track);
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        myNowPlayingText = "";
                    setTrackTitle(myNowPlayingText);
                }
                else if ("com.telvoto.malayalamradionews.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.telvoto.malayalamradionews.broadcast.ERROR".equals(action))
                {
                    // A service error replaces the title line, and stays there until the next
                    // title update.
                    String errorMessage = intent.getStringExtra("com.telvoto.malayalamradionews.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Plays a track once its download finishes or turns out to be cached already, but only when
     * the request asked for auto-play and the URI is in the current playlist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            // A track of this playlist that "Download and play" has cached plays as a clicked one.
            if (intent.getBooleanExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false) && playlist != null)
            {
                // A URI not in this playlist gives -1 and is ignored.
                int index = playlist.indexOfUri(intent.getStringExtra("com.telvoto.malayalamradionews.extra.FROM_URI"));
                if (index >= 0)
                {
                    playTrack(index);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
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
     * isNewBadHtml compares stream paths against this value. It is saved across recreation, and
     * volatile makes a write from any thread visible to later reads on the main thread.
     */
    volatile String lastBadHtml;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the same keys that onCreate reads. The info dialog's scroll offset is read live from
     * its ScrollView, because trackInfoScrollY is only updated here and in showTrackInfo.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a pending item is stored. A null pending item leaves the key absent, which onCreate
        // reads back as null.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html",lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);

        // The deferred-spinner, refresh and expandable flags are saved so that a recreated
        // activity rebuilds the same menu without recomputing them.
        outState.putBoolean("StartProgressWhenActionReady",startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction",refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);

        outState.putString("StatusText",statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set just before the base class hands back its retained object, and onPause
        // clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Read by onPrepareDialog for dialog 2, and cleared by that dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * -1 means no station chosen yet. onCreate then replaces it with the default station, which
     * the share text names as a fallback.
     */
    int stationIndex = -1;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata task currently running for dialog 3. It is cancelled when the dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info dialog 3 is fetching. It is set before showDialog(3), because
     * onPrepareDialog reads it to choose the task.
     */
    AudioItem pendingTrackItem;
    /**
     * The title text last shown, saved across recreation and used to decide whether a stop blanks
     * the title.
     */
    private String statusText;

    /**
     * Cancels the info task, drops references to the pending item and the service, and stops the
     * blink timer.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancel potentially conflicting tasks
        if (trackInfoTask != null)
        {
            // cancel(true) also interrupts the worker thread if the task is already running.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Clean any references that prevent the
        // activity from being garbage collected
        pendingTrackItem = null;

        // Clean service connections so that the
        // services can be garbage collected
        audioService = null;
        // The blink timer is stopped so its runnable does not run after the activity is gone.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Reads the default play mode from preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceStarting covers the gap between bindService and onServiceConnected, so a second
        // onStart does not issue a second bind.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            // Bind to the audio service.
            // This triggers onServiceConnected on the main
            // thread when it becomes connected.
            Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.START", null, this, AudioService.class);
            // The START intent carries player type 0, the same value given to
            // audioService.playerType everywhere in this activity.
            intent.putExtra("com.telvoto.malayalamradionews.extra.PLAYER_TYPE", 0);
            bindService(intent,serviceConnection,Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start. cacheConnection sets cacheBound, and onStop
        // checks it before unbinding.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The receivers are registered before the first seek-bar refresh, so broadcasts sent in
        // response to that refresh are not missed.
        startReceivers();
        updateSeekBar();
    }

    /**
     * Stays true from the bind in onStart until onStop unbinds a connected service.
     */
    private boolean serviceStarting = false;

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, removes the
     * receivers and drops cached views. This is the counterpart of onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the current playlist unless a save is already in progress
        if (playlistExpandable && !Audio40806_PlaylistManager.isSaving(this))
            saveCurrentPlaylist();

        // Cancelled so the background pass does not keep working after the services it reads are
        // unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound)
        {
            // Unbinding and clearing both flags lets the next onStart bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The cache service is unbound only if its connection actually arrived.
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

        // Receivers go away together with the bindings, so no broadcast arrives while the activity
        // is stopped.
        stopReceivers();

        // Clean any references that prevent the
        // activity from being garbage collected
        titleView = null;
        // Dropping the seek bar also ends the progress polling, whose runnable checks seekBar
        // before rescheduling itself.
        seekBar = null;
        // Clears any spinner or deferred spinner request. A new one can start when the menu is
        // rebuilt.
        stopRefreshAnimation();
    }

    /**
     * Saves through the manager's shared playlist slot under the same file name that loadPlaylist
     * reads. The manager answers PLAYLIST_SAVED, which the receiver accepts without further
     * action.
     */
    private void saveCurrentPlaylist()
    {
        Intent playlistManagerIntent = new Intent("com.telvoto.malayalamradionews.Audio40806.PlaylistManager.action.SAVE",null,this,Audio40806_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.telvoto.malayalamradionews.PlaylistManager.extra.FILENAME", "Audio40806_playlist.json");
        // The playlist is stored in the manager's static slot before the SAVE intent is started.
        Audio40806_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Plays the tapped row and records a play event.
     */
    @Override
    public final void onTrackClick(int index)
    {
        // Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0)
        {
            playTrack(index);
            getEventAction();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio","Play", "Audio40806");
        }
    }

    // Asks for storage permission if needed, then sets the sound
    private void requestSoundSetting(int requestCode, int position)
    {
        // The request is remembered first, so the dialog callbacks and onRequestPermissionsResult
        // can finish it later.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Writing a sound file needs external-storage write permission. Without it, the work moves
        // to the permission flow and ends in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says to explain first, a confirmation dialog comes before the
            // permission request. Declining or cancelling it clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from the field when OK is tapped,
                                    // which is the same value stored above.
                                    ActivityCompat.requestPermissions(Audio40806.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
        else
        {
            // With permission already granted, codes 1, 2 and 3 map straight to the ringtone,
            // notification and alarm types. Any other code does nothing.
            switch (requestCode)
            {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending request is cleared here, because no permission callback will follow.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Codes 1 to 3 are this activity's sound-setting requests and use the position stored before
     * the prompt. Every other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // Only the first result is checked, because each request asks for a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are reset after every result, including denials and codes handled by
        // the base class.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Checks the preconditions in order: storage mounted, playlist present, valid row, not a live
     * stream, and a phone for ringtones. It then hands the item, the playlist folder and the sound
     * type to SetRingtoneService. Each failure shows its own toast.
     */
    private void setAsSound(int position,int settingType)
    {
        // The check happens here as well as when the permission is requested, because the storage
        // state can change in between.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted)
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    // A live stream has no file to install, so it is refused, with the toast
                    // naming the requested sound type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getTypeName(settingType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && settingType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the playlist folder as well as the item, presumably
                        // so it can resolve a relative URI.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telvoto.malayalamradionews.SetRingtoneService.RINGTONE_TYPE", settingType);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getTypeName(settingType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getTypeName(int settingType)
    {
        String typeName;
        switch (settingType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + settingType);
        }
        return typeName;
    }

    /**
     * With the initial values (ringtone, notification and alarm off, share on),
     * onCreateTrackContextMenu adds only the track-info and share entries.
     */
    private boolean ringtoneEnabled = false;

    /**
     * Builds the long-press menu for a row. The group id encodes the action and the item id
     * carries the row index, which onContextItemSelected decodes. For example, Share on row 7
     * becomes group 4 with id 7.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 opens the track-info flow. It is offered only for a real item, so the
                // row's title can head the menu.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also requires telephony, because a device without a phone cannot
            // use it.
            if (ringtoneEnabled && hasTelephony())
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Decodes the group id as the action and the item id as the row. Unknown groups and id -1 go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        boolean handled = false;

        int id = item.getItemId();
        // The item id is the playlist row chosen when the menu was built, so it is used directly
        // as an index.
        if (id != -1)
        {
            handled = true;
            int positionId = id;
            int groupID = item.getGroupId();
            switch (groupID)
            {
                case 1:
                    if (ringtoneEnabled)
                    {
                        // On API 23 and later, setting a sound first needs the write-settings
                        // permission, and only then the storage permission. requestWriteSettings
                        // resumes this same path from onActivityResult.
                        if (canWriteSettings())
                            requestSoundSetting(1, positionId);
                        else
                            requestWriteSettings(1, positionId);
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestSoundSetting(2, positionId);
                        else
                            requestWriteSettings(2, positionId);
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestSoundSetting(3, positionId);
                        else
                            requestWriteSettings(3, positionId);
                    }
                    break;

                // Shares the row's description text, falling back to the station name. A missing
                // playlist or item shows an error instead of the share sheet.
                case 4:
                    if (shareEnabled)
                    {
                        intent = null;
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(positionId);
                            if (track != null)
                            {
                                String statusString = describeItem(track);
                                if (statusString.length() == 0)
                                    statusString = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, statusString);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    // Show the track info.
                    // This will pull down the stream metadata
                    // if applicable.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(positionId);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // Dialog 3 reads this item in onPrepareDialog to choose and start the
                            // right metadata task.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download and play: the bound cache service is used when present. Otherwise the
                // cache service is started with AUTOPLAY true, and AudioCacheServiceReceiver plays
                // the row once the file arrives.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(positionId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadAudio(audioItem.uri, false, true);
                            } else
                            {
                                Intent serviceIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                                // This extra comes back on the DOWNLOADED or ALREADY_IN_CACHE
                                // broadcast and is what allows the receiver to auto-play.
                                serviceIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio40806");
                        }
                    }
                }
                break;

                // Download only. The same two routes as case 11 are used, with auto-play off.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(positionId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadAudio(audioItem.uri, false, false);
                            } else
                            {
                                Intent serviceIntent = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.telvoto.malayalamradionews.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;

                // Cancelling needs the bound cache service. There is no intent fallback here.
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(positionId);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                // Cases 14 and 15 both play the row and record a play event.
                case 14:
                    playTrack(positionId);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio","Play", "Audio40806");
                    break;

                case 15:
                    playTrack(positionId);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio","Play", "Audio40806");
                    break;

                case 16:
                    // Pause
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop act only when the service is playing this playlist and
                        // the row is its current track, so pausing some other row does nothing.
                        boolean isSameTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(positionId));
                        if (isSameTrack)
                        {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null)
                    {
                        // The same current-track test as Pause.
                        boolean isSameTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(positionId));
                        if (isSameTrack)
                        {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 18:
                    // Restart the track from the beginning
                    if (audioService != null && playlist != null)
                    {
                        // Rewinding the current track seeks the service to 0. For any row, the
                        // cached progress is also reset when the cache service is bound. The rows
                        // are redrawn only if something changed.
                        boolean refresh = false;
                        boolean sameTrackAndPosition = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(positionId));
                        if (sameTrackAndPosition)
                        {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                String path = playlist.getUri(positionId);
                                cacheService.setProgress(path, 0);
                            }
                            refresh = true;
                        } else if (cacheService != null)
                        {
                            // A row that is not playing only has its stored progress reset, which
                            // needs the cache service.
                            String path = playlist.getUri(positionId);
                            cacheService.setProgress(path, 0);
                            refresh = true;
                        }
                        if (refresh)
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
                        AudioItem audioItem = playlist.getItem(positionId);
                        if (audioItem != null)
                        {
                            // Deletes through the bound service, or otherwise starts the service
                            // with a DELETE intent.
                            if (cacheService != null)
                                cacheService.deleteItem(audioItem.uri);
                            else
                            {
                                // Ask the cache service to delete the file;
                                // this starts the service.
                                Intent intent2 = new Intent("com.telvoto.malayalamradionews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.telvoto.malayalamradionews.extra.FROM_URI", audioItem.uri);
                                startService(intent2);
                            }
                        }
                    }
                    break;

                // Unknown groups clear handled so the base class can process the item.
                default:
                    handled = false;
                    break;
            }
        }

        return (handled || super.onContextItemSelected(item));
    }

    /**
     * Creates the two managed dialogs: 2 shows the track info and 3 shows progress while it is
     * fetched. They are filled and started in onPrepareDialog, because that runs on every
     * showDialog.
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
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text fields and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Closing the dialog either way clears the flag, so a rotation
                                // does not bring it back.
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
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the task and removes the dialog, so the next
                // showDialog(3) builds a fresh one and starts a new fetch. Nothing happens when no
                // task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the saved track-info strings, or, for dialog 3, starts the metadata task
     * that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // The dialog is filled only while the flag is set and the view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream statistics, description) shows its
                // heading, divider and text only when its string is non-empty. Otherwise all three
                // are set to GONE.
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
                        // The scroll view is looked up only when there is a description, because
                        // only then is the position restored.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the previous scroll position
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    // This runs after layout has finished, because scrolling
                                    // before layout would have no content height to scroll within.
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        else if (id == 3)
        {
            // With no pending item, the dialog is removed on the next main-loop turn and an error
            // event is logged.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // A live stream is fetched only when its path differs from lastBadHtml. A path
                    // equal to it skips the fetch and shows empty metadata at once.
                    if (isNewBadHtml(audioItem.uri))
                    {
                        pendingTrackItem = audioItem;
                        MetadataFetchListener listener = new MetadataFetchListener(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                    else
                        showTrackInfo(audioItem, StreamMetadata.empty());
                }
                else
                {
                    // The pending item is kept until the listener calls showTrackInfo, which
                    // clears it.
                    pendingTrackItem = audioItem;

                    // Execute the task to get the info
                    AudioTrackInfoListener listener = new AudioTrackInfoListener(this, audioItem);
                    // Bundled assets are read through a file descriptor from AssetManager. Any
                    // other URI goes to FileMetadataTask as a path string.
                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String path = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The playlist folder is prefixed when it is non-empty. For example,
                            // folder "audio" and URI "a.mp3" give "audio/a.mp3", and an empty
                            // folder gives just "a.mp3".
                            String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + path : path;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Removing the dialog is posted rather than done directly, because the
                            // dialog is still being prepared in this call.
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
                        }
                    } else
                    {
                        FileMetadataTask task = new FileMetadataTask(listener);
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
                            removeDialog(3);
                        }
                    });
                }
                Analytics.trackDetailEvent("Audio","Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as having no phone. A
     * missing TelephonyManager counts as having one.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        hasTelephony = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    private boolean canWriteSettings()
    {
        boolean allowed;
        // Before API 23, writing system settings needs no runtime grant, so it is always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            allowed = Settings.System.canWrite(this);
        else
            allowed = true;
        return allowed;
    }

    /**
     * Asks the user to open the system write-settings screen for this package. The answer arrives
     * in onActivityResult under code 50, which then continues with requestSoundSetting.
     */
    private void requestWriteSettings(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen directly for this app.
                            intent.setData(Uri.parse("package:com.telvoto.malayalamradionews"));
                            startActivityForResult(intent, PERMISSIONS_WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            });
    }

    /**
     * The same listener handles both OK and Cancel, and the callers tell them apart by the button
     * constant in which. Cancel by back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Returning to an expandable playlist refreshes the ad and re-reads the manager's saved
     * status. EXPANDED re-expands, SAVED reloads with the one-day age limit, and other statuses
     * change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Read the playlist
        if (playlistExpandable)
        {
            // Refresh the ad
            AdManager.refresh();
            // The status comes from the manager's own storage, so it also reflects a save made by
            // an earlier instance.
            PlaylistStatus status = Audio40806_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the scroll row on every pause, which covers leaving the screen as well as rotation.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the current scroll position
        savePosition();

        // Reset on pause, so the flag set by onRetainCustomNonConfigurationInstance does not carry
        // over.
        retainingConfig = false;
    }

    /**
     * Looks up the time view lazily. When the controls layout is absent, the call does nothing.
     */
    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTotalTimeText(String timeString)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * across recreation.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Re-reads the seek bar on every call, because onStop clears the field. The bar is enabled
     * only while the service plays this playlist.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // For any other list, the bar is disabled and no seek listener is installed.
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The maximum is the service's duration. Positions from POSITION_CHANGED and
                    // from polling use the same units.
                    seekBar.setMax(audioService.getDuration());
                    // A null title view means playTrack or onStop cleared it, so the now-playing
                    // text is fetched again.
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet. The bar shows 0 and the
                    // clock "0:00". A duration of -1 also shows "0:00".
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
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Polling starts only while audio plays. progressRunnable then keeps
                    // rescheduling itself each second until playback stops.
                    boolean playing = audioService.isPlaying();
                    if (playing)
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);
                // A new listener replaces any earlier one. User drags seek the service only while
                // it plays this list, and the clock text changes at once.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress)); // Set the text so we don't have to wait for the service to notify us that it changed
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // The buttons follow the service's playing flag, again limited to this playlist by
                // updateControlButtons.
                updateControlButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Created with the activity on the main thread. It is used to run dialog changes on that
     * thread, including from showTrackInfo.
     */
    private final Handler handler = new Handler();

    /**
     * Runs once per second while audio plays, copying the service's position to the bar and the
     * clock. It stops rescheduling when playback stops, when the service is gone or when the seek
     * bar has been cleared.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // A position of -1 is passed straight to setProgress, which clamps it to
                        // the bar's minimum, and the clock shows "0:00".
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing)
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // Task that will synchronize what is in the cache and what is in
    // the current play list
    private CacheSyncTask cacheSyncTask;

    /**
     * A background pass over the playlist that brings the cache service's records in line with the
     * files on disk and with the service's playback. It returns whether anything changed, so
     * onPostExecute redraws the list only when needed. owner must be set before execute, because
     * every access goes through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio40806 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // The work needs both a playlist and a bound cache service. Without them, nothing
            // changes and false is returned.
            if (owner.playlist != null && owner.cacheService != null)
            {
                // Both settings are read once before the loop, so a change while the loop runs
                // takes effect on the next pass.
                boolean cacheAvailable = CacheSettings.isCacheAvailable();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    boolean playlistSame = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, each row is compared with an empty item
                    // instead of the service's track.
                    AudioItem currentItem = playlistSame ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // isCancelled is checked on every row, so onStop's cancel ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (owner.cacheService.containsItem(path))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(path);
                                // A persistent entry is demoted when the cache is unavailable or
                                // its file is missing.
                                if (cacheItem.persistent && !(cacheAvailable && isFileReady(path)))
                                {
                                    owner.cacheService.setPersistent(path, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued downloadable non-stream items are
                                // sent for download. A PLAYING or STREAMING entry that is not the
                                // current track is reset to STOPPED.
                                if (queueDownloads && status == CacheItem.CacheState.QUEUED)
                                {
                                    // Download queueing is enabled
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.cacheService.downloadAudio(item.uri, false, false);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && !(playlistSame && current))
                                {
                                    owner.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry is set to STREAMING, PLAYING or PAUSED to
                            // match the service. A stopped service leaves the entry unchanged.
                            if (playlistSame && current)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        owner.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service, only the persistence check runs.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            boolean notPersistent = true;
                            String path = item.uri;
                            if (owner.cacheService.containsItem(path) && owner.cacheService.getItem(path).persistent)
                            {
                                notPersistent = !(cacheAvailable && isFileReady(path));
                                if (notPersistent)
                                {
                                    owner.cacheService.setPersistent(path, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (owner.playlist != null)
                {
                    AudioCacheService service = owner.cacheService;
                }
            }
            // The boxed result is unboxed by onPostExecute.
            return new Boolean(changed);
        }

        /**
         * True only when the cache service is bound, the path is non-empty, and the file at the
         * cache's path for it exists.
         */
        private boolean isFileReady(String path)
        {
            boolean ready = false;
            if (owner.cacheService != null && path != null && path.length() > 0)
            {
                File file = new File(owner.cacheService.getFilePath(path));
                ready = file.exists();
            }
            return ready;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * A cancelled pass, or one with no changes, leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // This method is called on the main thread.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // Like the audio binder, this must be a ServiceBinder whose reference resolves to the
            // cache service.
            cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;
            // Once connected, the cache service is asked to use this screen's own cache file.
            cacheService.requestCache("Audio40806_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // This method is called on the main thread.
            cacheBound = false;
            // On disconnect, only the bound flag and the holder are cleared. The cacheService
            // reference stays in place.
            cacheServiceHolder = null;
        }
    };

    private CacheServiceHolder cacheServiceHolder;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Called by the metadata listeners when a fetch finishes. Everything after the first two
     * assignments runs through the handler on the main thread, where the progress dialog is
     * removed and the info dialog is filled and shown.
     */
    void showTrackInfo(final AudioItem fileItem, final StreamMetadata metadata)
    {
        // Cleared immediately, so cancelling the progress dialog after this point finds no task to
        // cancel.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    // Without stream metadata, the title is the item title and the statistics
                    // section is left empty, which hides it.
                    if (metadata == null || metadata == StreamMetadata.empty())
                    {
                        trackInfoTitle = fileItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // A stream's song title is added below the item title after a blank line.
                        // For example, "Station" with song "Song" gives "Station", an empty line,
                        // then "Song".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = fileItem.title + newLine + newLine + metadata.getSongTitle();
                        else
                            trackInfoTitle = fileItem.title;
                        StringBuilder listenerTextBuilder = new StringBuilder();
                        // A status other than 0 reads as online. Listener counts, peak, maximum
                        // and bitrate each take one line below it.
                        listenerTextBuilder.append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        listenerTextBuilder.append(newLine);
                        listenerTextBuilder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        listenerTextBuilder.append(newLine);
                        listenerTextBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        listenerTextBuilder.append(newLine);
                        listenerTextBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        listenerTextBuilder.append(newLine);
                        listenerTextBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = listenerTextBuilder.toString();
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = fileItem.description;
                    // A new info dialog starts at the top instead of an old scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the stream path differs from
                    // lastBadHtml.
                    if (isNewBadHtml(fileItem.uri))
                        Analytics.trackDetailEvent("Audio","Show Track Info", "Valid 7.html");
                    else
                        Analytics.trackDetailEvent("Audio","Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True only for a non-null path that differs from lastBadHtml. A null path returns false.
     */
    private boolean isNewBadHtml(String streamPath)
    {
        boolean ok = false;
        if (streamPath != null)
            ok = !streamPath.equals(lastBadHtml);
        return ok;
    }

    /**
     * Builds a "listening to" line from a playlist item. An untitled item uses its URI alone. A
     * titled one adds the available artist, album and year in parentheses, and then the URI when
     * the item should be shared.
     */
    private String describeItem(AudioItem audioItem)
    {
        String title = "";
        if (audioItem != null)
        {
            title = audioItem.title;
            if (title == null || title.length() <= 0)
            {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                    title = audioItem.uri;
                else
                    title = "";
            }
            else
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parts are joined with ", " in the order artist, album, year. For example, title
                // "News" with artist "A" and album "B" gives "News (A, B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                if (audioItem.shouldShareUri())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
            }
        }
        // Even a null item or an empty title goes through the listening_to format, in which case
        // the formatted title is empty.
        return getString(R.string.listening_to, title);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventAction()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor,int textColor)
    {
        // A swatch color of -1 leaves the controls' background unchanged, but the text color is
        // applied either way.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.swatchColor);
        }
        // A textColor of -1 makes applyColors fall back to the toolbar theme colors.
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the return from the write-settings screen (code 50). If the permission is now
     * granted and a request is pending, it continues to the storage step. Otherwise it drops the
     * request. Every result is also passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        switch (requestCode)
        {
            case PERMISSIONS_WRITE_SETTINGS_REQUEST_CODE:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingPosition != -1)
                        requestSoundSetting(pendingRequestCode, pendingPosition);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * The request code used for the write-settings screen. It must not collide with any request
     * code the base class uses.
     */
    private static final int PERMISSIONS_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * One Toast is reused, so quick taps on the indicators replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Replaced in every onStart by the default play mode from preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These are the keys within getPrefs' file. Renaming either one loses the saved shuffle or
     * repeat choice, and reading falls back to the defaults.
     */
    private static final String shuffleModePrefName = "PLAYLIST_MODE";
    private static final String repeatModePrefName = "REPEAT_MODE";
}
