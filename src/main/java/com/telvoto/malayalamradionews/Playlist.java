package com.telvoto.malayalamradionews;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with a cursor (the current index, -1 for none) and the shuffle and
 * repeat modes. It comes from a PlaylistExpander (built from a screen's four resource arrays) or a
 * PlaylistLoader (read back from "<Screen>_playlist.json" in the app's files dir). The same instance
 * is shared by the screen, its adapter, its PlaylistManager and AudioService.
 */
public class Playlist {
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum PlaylistSource { AUTOMATIC }

  public enum AdvanceReason { MANUAL }

  /** The key the screen's expander sets ("<Screen>/playlist_..."); equal ids mean the same playlist. */
  public String id;
  public String title;
  /** Folder of the asset-based tracks in the app's assets; empty for none. */
  public String folder = "";
  public String ownerClassName;
  public PlaylistSource source;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
  /** Descriptive fields the PlaylistManagers copy from one playlist to its expansion. */
  public String annotation, artist, album, artwork, artworkUrl, author, baseUrl, cacheKey, category,
      contentType, copyright, count, coverImage, createdAt, createdMillis, creator, dateTime, description,
      extension, format, image, imageUrl, info, lang, language, lastModified, lastUpdated, link, locale,
      owner, playlistName, prefix, quality, region, serverId, sortOrder, sourceType, sourceUrl, suffix,
      templateDescription, templateFile, templateTitle, templateTrackType, timestamp, updatedAt, url,
      version, year;

  private final List<AudioItem> items = new ArrayList<AudioItem>();
  private int currentIndex = -1;

  /**
   * Whether the screen's playlist goes through its PlaylistManager (expanded in the background,
   * saved and loaded from its file) rather than being built directly from the arrays: true when it
   * names at least one track that is not bundled in the app.
   */
  public static boolean isExpandable(Context context, int typesResId, int filesResId) {
    Resources resources = context.getResources();
    String[] types = resources.getStringArray(typesResId);
    String[] files = resources.getStringArray(filesResId);
    for (int i = 0; i < files.length; i++) {
      if (TrackType.fromName(i < types.length ? types[i] : null) != TrackType.ASSET) {
        return true;
      }
    }
    return false;
  }

  /** Called by the screens before they compare playlists; there is nothing to prepare. */
  public static void prepare() {
  }

  public int size() {
    return items.size();
  }

  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getUri(int index) {
    AudioItem item = getItem(index);
    return item == null ? null : item.uri;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public boolean isCurrentIndex(int index) {
    return index == currentIndex && isValidIndex(index);
  }

  /** By identity; see indexOfUri for a track whose object was rebuilt. */
  public int indexOf(AudioItem item) {
    return items.indexOf(item);
  }

  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (uri != null && uri.equals(items.get(i).uri)) {
        return i;
      }
    }
    return -1;
  }

  /** A new order on each call; the current track stays current. */
  public void shuffle() {
    AudioItem current = getCurrentItem();
    Collections.shuffle(items);
    currentIndex = current == null ? -1 : items.indexOf(current);
  }

  /** Moves the cursor back, wrapping only with ALL_TRACKS. Returns whether it moved. */
  public boolean previous() {
    if (currentIndex > 0) {
      currentIndex--;
    } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
      currentIndex = items.size() - 1;
    } else {
      return false;
    }
    return true;
  }

  /**
   * Moves the cursor on, wrapping only with ALL_TRACKS; a MANUAL advance moves on in ONE_TRACK mode
   * too. Returns whether it moved.
   */
  public boolean next(AdvanceReason reason) {
    if (currentIndex + 1 < items.size()) {
      currentIndex++;
    } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
      currentIndex = 0;
    } else {
      return false;
    }
    return true;
  }

  /** Identity: this very instance. */
  public boolean isEqualTo(Object other) {
    return this == other;
  }

  /** The same playlist: the same id, whichever instance holds it. other may be null. */
  public boolean isSamePlaylist(Playlist other) {
    return other != null && id != null && id.equals(other.id);
  }

  /** The same track objects in the same order, so that shuffling one would not match the other. */
  public boolean hasSameOrder(Playlist other) {
    return other != null && items.equals(other.items);
  }

  /**
   * Fills a playlist from the four parallel track arrays (files, titles, descriptions, types). The
   * expander is the playlist it fills: build() hands it on. cancel() stops a running expansion.
   */
  public static class PlaylistExpander extends Playlist {
    private enum State { PENDING, RUNNING, DONE, CANCELLED }

    private volatile State state = State.PENDING;

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String title) {
      this.id = id;
      this.title = title;
    }

    public PlaylistExpander(String id, PlaylistSource source) {
      this.id = id;
      this.source = source;
    }

    public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
        int descriptionsResId, int typesResId) {
      Resources resources = context.getResources();
      return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
          resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
    }

    /** One track per file; a shorter titles, descriptions or types array leaves the rest null. */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
        String[] types) {
      if (state == State.PENDING) {
        state = State.RUNNING;
      }
      for (int i = 0; i < files.length && state == State.RUNNING; i++) {
        ((Playlist) this).items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), null,
            null, null, TrackType.fromName(at(types, i))));
      }
      if (state == State.RUNNING) {
        state = State.DONE;
      }
      return this;
    }

    private static String at(String[] array, int i) {
      return i < array.length ? array[i] : null;
    }

    public Playlist build() {
      return this;
    }

    public void cancel() {
      state = State.CANCELLED;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    public boolean isPending() {
      return state == State.PENDING;
    }

    public boolean isRunning() {
      return state == State.RUNNING;
    }
  }

  /**
   * Saves a playlist to, or loads one from, a JSON file in the app's files dir. A load is two
   * steps: load(context, filename) reads the file and its timestamp (the time of the save), then
   * toPlaylist(context) builds the Playlist, so a caller can judge the age first.
   */
  public static class PlaylistLoader {
    public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /** Set to CANCELLED from another thread to cancel a load. */
    public volatile LoaderState state = LoaderState.PENDING;
    /** When the loaded file was saved, in epoch milliseconds. */
    public long timestamp;
    /** The playlist to save, or the one loaded. */
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /** A missing file throws FileNotFoundException; an unreadable or malformed one IOException. */
    public void load(Context context, String filename) throws IOException {
      state = LoaderState.RUNNING;
      try (InputStream in = context.openFileInput(filename)) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
          bytes.write(buffer, 0, n);
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        timestamp = json.getLong("timestamp");
        playlist = fromJson(json);
      } catch (IOException | JSONException | ReflectiveOperationException | IllegalArgumentException e) {
        if (state != LoaderState.CANCELLED) {
          state = LoaderState.FAILED;
        }
        throw e instanceof IOException ? (IOException) e : new IOException(e);
      }
      if (state == LoaderState.RUNNING) {
        state = LoaderState.DONE;
      }
    }

    /** The playlist of the loaded file, or null if nothing was loaded. */
    public Playlist toPlaylist(Context context) {
      return playlist;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException, ReflectiveOperationException {
      Playlist result = new Playlist();
      for (Field field : Playlist.class.getFields()) {
        if (field.getType() == String.class && json.has(field.getName())) {
          field.set(result, json.getString(field.getName()));
        }
      }
      if (json.has("source")) {
        result.source = PlaylistSource.valueOf(json.getString("source"));
      }
      result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      JSONArray tracks = json.getJSONArray("items");
      for (int i = 0; i < tracks.length(); i++) {
        JSONObject track = tracks.getJSONObject(i);
        result.items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
            track.optString("description", null), track.optString("artist", null),
            track.optString("album", null), track.optString("year", null),
            TrackType.valueOf(track.getString("type"))));
      }
      result.currentIndex = json.getInt("currentIndex");
      return result;
    }

    /** Writes the playlist given to the constructor, stamped with the current time. */
    public void save(Context context, String filename) throws IOException {
      state = LoaderState.RUNNING;
      try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
        JSONObject json = new JSONObject();
        for (Field field : Playlist.class.getFields()) {
          if (field.getType() == String.class) {
            json.put(field.getName(), field.get(playlist));
          }
        }
        json.put("source", playlist.source == null ? null : playlist.source.name());
        json.put("shuffleMode", playlist.shuffleMode.name());
        json.put("repeatMode", playlist.repeatMode.name());
        json.put("currentIndex", playlist.currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.items) {
          tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
              .put("description", item.description).put("artist", item.artist)
              .put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        json.put("items", tracks);
        json.put("timestamp", System.currentTimeMillis());
        out.write(json.toString().getBytes("UTF-8"));
        state = LoaderState.DONE;
      } catch (JSONException | IllegalAccessException e) {
        state = LoaderState.FAILED;
        throw new IOException(e);
      }
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == LoaderState.FAILED;
    }

    public boolean isPending() {
      return state == LoaderState.PENDING;
    }

    public boolean isRunning() {
      return state == LoaderState.RUNNING;
    }
  }
}
