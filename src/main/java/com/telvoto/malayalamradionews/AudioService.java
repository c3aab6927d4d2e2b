package com.telvoto.malayalamradionews;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. Screens bind to it (onBind returns a
 * ServiceBinder), hand it their playlist with setPlaylist and then send it play, pause, stop,
 * previous and next intents; it reports what it does with broadcasts. A track that AudioCacheService
 * has downloaded plays from its file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  static final String ACTION_PREFIX = "com.telvoto.malayalamradionews.audio.action.";
  public static final String ACTION_START = ACTION_PREFIX + "START";
  public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
  public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
  public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
  public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
  public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
  public static final String ACTION_PAUSE_IF_PLAYING = ACTION_PREFIX + "PAUSE_IF_PLAYING";
  public static final String ACTION_PLAY_IF_PAUSED = ACTION_PREFIX + "PLAY_IF_PAUSED";

  static final String BCAST_PREFIX = "com.telvoto.malayalamradionews.broadcast.";
  public static final String BCAST_STATE_CHANGED = BCAST_PREFIX + "STATE_CHANGED";
  public static final String BCAST_POSITION_CHANGED = BCAST_PREFIX + "POSITION_CHANGED";
  public static final String BCAST_NOW_PLAYING_TEXT_CHANGED = BCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
  public static final String BCAST_TRACK_CHANGED = BCAST_PREFIX + "TRACK_CHANGED";
  public static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";

  static final String EXTRA_PREFIX = "com.telvoto.malayalamradionews.extra.";
  public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
  public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
  public static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
  public static final String EXTRA_AUDIO_ITEM = EXTRA_PREFIX + "AUDIO_ITEM";
  public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
  public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
  public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
  public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

  /** 0 for the Audio screens, 3 for the Radio screens; sent back with every STATE_CHANGED. */
  public int playerType;

  private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
  private MediaPlayer player;
  // Read from the screens' background sync tasks too.
  private volatile Playlist playlist;
  private volatile AudioItem currentItem;
  private volatile PlaybackState state = PlaybackState.Stopped;
  private volatile boolean streaming;
  /** A pause that came while the track was preparing: it stays paused once prepared. */
  private boolean pauseWhenPrepared;
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  private volatile AudioCacheService cacheService;
  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheService = null;
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    // Flags 0: connected while the screens keep AudioCacheService running, without keeping it so.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
  }

  @Override
  public IBinder onBind(Intent intent) {
    playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    return binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      String action = intent.getAction();
      if (ACTION_PLAY.equals(action)) {
        play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
      } else if (ACTION_PAUSE.equals(action) || ACTION_PAUSE_IF_PLAYING.equals(action)) {
        pause();
      } else if (ACTION_STOP.equals(action)) {
        stop();
      } else if (ACTION_PREVIOUS.equals(action)) {
        previous();
      } else if (ACTION_NEXT.equals(action)) {
        next();
      } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
        // Resumes only the item that was paused; anything played since then is left alone.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
          resume();
        }
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    unbindService(cacheConnection);
    super.onDestroy();
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  /** The live instance the screens handed over, not a copy. */
  public Playlist getPlaylist() {
    return playlist;
  }

  /** Play intents that follow name an index into this playlist; playback itself is not touched. */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  public PlaybackState getPlaybackState() {
    return state;
  }

  /** The item the player holds (or last held), or null before the first track. */
  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public String getNowPlayingText() {
    AudioItem item = currentItem;
    return item != null && item.title != null ? item.title : "";
  }

  /** In ms, or -1 while no track is loaded. */
  public int getCurrentPosition() {
    return hasTrack() ? player.getCurrentPosition() : -1;
  }

  /** In ms, or -1 while no track is loaded. */
  public int getDuration() {
    return hasTrack() ? player.getDuration() : -1;
  }

  /** True once a track is prepared, while it plays or is paused. */
  public boolean hasTrack() {
    return state == PlaybackState.Playing || state == PlaybackState.Paused;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  /** True when the current track plays from the network rather than from a file or an asset. */
  public boolean isStreaming() {
    return streaming;
  }

  /** The playlist's repeat mode, which its next() and previous() follow. */
  public Playlist.RepeatMode getRepeatMode() {
    Playlist list = playlist;
    return list != null ? list.repeatMode : repeatMode;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    Playlist list = playlist;
    return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    this.repeatMode = repeatMode;
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  /** In ms. */
  public void seekTo(int position) {
    if (hasTrack()) {
      player.seekTo(position);
      Intent intent = new Intent(BCAST_POSITION_CHANGED);
      intent.putExtra(EXTRA_SEEK_POSITION, position);
      sendBroadcast(intent);
    }
  }

  /** True starts the playlist's current track when nothing plays; the screens always pass false. */
  public void setAutoPlay(boolean autoPlay) {
    if (autoPlay && state == PlaybackState.Stopped && playlist != null) {
      play(playlist.getCurrentIndex());
    }
  }

  /** Plays the playlist's track at index; the track already loaded is resumed or left playing. */
  private void play(int index) {
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }
    AudioItem item = playlist.getItem(index);
    playlist.setCurrentIndex(index);
    if (state == PlaybackState.Stopped || !item.isSameAs(currentItem)) {
      load(item);
    } else if (state == PlaybackState.Paused) {
      resume();
    } else {
      pauseWhenPrepared = false;
    }
  }

  private void load(AudioItem item) {
    releasePlayer();
    pauseWhenPrepared = false;
    currentItem = item;
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      String copy = downloadedCopy(item);
      if (item.isAsset()) {
        String folder = playlist.folder;
        AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
      } else {
        player.setDataSource(copy != null ? copy : item.uri);
      }
      streaming = copy == null && item.uri.startsWith("http");
      sendBroadcast(new Intent(BCAST_TRACK_CHANGED));
      Intent text = new Intent(BCAST_NOW_PLAYING_TEXT_CHANGED);
      text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
      sendBroadcast(text);
      setState(PlaybackState.Preparing);
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      fail();
    }
  }

  /** The file AudioCacheService has downloaded the item to, or null while it holds none. */
  private String downloadedCopy(AudioItem item) {
    AudioCacheService cache = cacheService;
    if (cache != null && cache.isDownloaded(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
      return cache.getFilePath(item.uri);
    }
    return null;
  }

  private void resume() {
    player.start();
    setState(PlaybackState.Playing);
  }

  private void pause() {
    pauseWhenPrepared = state == PlaybackState.Preparing;
    if (state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void stop() {
    if (state != PlaybackState.Stopped) {
      releasePlayer();
      setState(PlaybackState.Stopped);
    }
  }

  /** Moves back a track; before the first one it wraps with RepeatMode.ALL_TRACKS, else stays. */
  private void previous() {
    if (playlist != null && playlist.previous()) {
      load(playlist.getCurrentItem());
    }
  }

  /** Moves on a track; past the last one it wraps with RepeatMode.ALL_TRACKS, else stops. */
  private void next() {
    if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
      load(playlist.getCurrentItem());
    } else {
      stop();
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    if (pauseWhenPrepared) {
      setState(PlaybackState.Paused);
      return;
    }
    mp.start();
    setState(PlaybackState.Playing);
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
      load(currentItem);
    } else {
      next();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail();
    return true;
  }

  private void fail() {
    releasePlayer();
    setState(PlaybackState.Stopped);
    Intent intent = new Intent(BCAST_ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, getNowPlayingText()));
    sendBroadcast(intent);
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void setState(PlaybackState newState) {
    state = newState;
    // The screens redraw their rows from the playlist they share with the service.
    if (playlist != null) {
      playlist.playbackState = newState;
    }
    Intent intent = new Intent(BCAST_STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
    sendBroadcast(intent);
  }
}
