package com.telvoto.malayalamradionews;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. It travels in Bundles and Intents, so it is Parcelable; its fields are
 * filled by the playlist's expander or loader and only read elsewhere.
 */
public class AudioItem implements Parcelable {
  /** Stream URL, remote file URL, or asset path relative to Playlist.folder; also the cache key. */
  public final String uri;
  public final String title;
  public final String description;
  public final String artist;
  public final String album;
  public final String year;
  public final TrackType type;

  AudioItem(String uri, String title, String description, String artist, String album, String year,
      TrackType type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.artist = artist;
    this.album = album;
    this.year = year;
    this.type = type;
  }

  /** A non-null sentinel that matches no real item. */
  public static AudioItem empty() {
    return new AudioItem(null, null, null, null, null, null, TrackType.FILE);
  }

  public boolean isAsset() {
    return type == TrackType.ASSET;
  }

  public boolean isDownloadable() {
    return type == TrackType.FILE;
  }

  /** Assets have no address worth sharing; streams and remote files have. */
  public boolean shouldShareUri() {
    return !isAsset();
  }

  /** The same track: this very object, or one rebuilt with the same uri (after a reload or parcel). */
  public boolean isSameAs(AudioItem other) {
    return other == this || (other != null && uri != null && uri.equals(other.uri));
  }

  public static boolean areSame(AudioItem a, AudioItem b) {
    return a == null ? b == null : a.isSameAs(b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(type.name());
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
          in.readString(), in.readString(), TrackType.valueOf(in.readString()));
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
