package com.telvoto.malayalamradionews;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from each track's URI to its CacheItem. Setters add the item when it is
 * missing; getters of a missing item answer as for CacheItem.empty(). It travels as a parcel
 * between AudioCacheService, AudioCacheSaver and AudioCacheLoader; the listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  /** Read and written whole by AudioCacheSaver and AudioCacheLoader. */
  final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
  private CacheListener listener;

  public AudioCacheMap() {
  }

  private CacheItem item(String uri) {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = CacheItem.empty();
      items.put(uri, item);
    }
    return item;
  }

  @Override
  public CacheItem getItem(String uri) {
    CacheItem item = items.get(uri);
    return item != null ? item : CacheItem.empty();
  }

  /** The app's own folder on external storage, which needs no permission on newer Android. */
  @Override
  public String getCacheDirectory() {
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/com.telvoto.malayalamradionews/cache/audio").getPath();
  }

  @Override
  public boolean containsItem(String uri) {
    return items.containsKey(uri);
  }

  @Override
  public boolean isDownloaded(String uri) {
    return getItem(uri).persistent;
  }

  @Override
  public CacheItem.CacheState getStatus(String uri) {
    return getItem(uri).state;
  }

  @Override
  public void setListener(CacheListener listener) {
    this.listener = listener;
  }

  @Override
  public void setProgress(String uri, int progress) {
    item(uri).progress = progress;
  }

  @Override
  public void setFilePath(String uri, String filePath) {
    item(uri).filePath = filePath;
  }

  @Override
  public String getFilePath(String uri) {
    return getItem(uri).filePath;
  }

  @Override
  public void setPersistent(String uri, boolean persistent) {
    item(uri).persistent = persistent;
  }

  /** The URI's hash keeps apart files of the same name from different addresses. */
  @Override
  public String getLocalName(String uri) {
    String name = Uri.parse(uri).getLastPathSegment();
    return Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name.replaceAll("[^\\w.-]", "_") : "");
  }

  @Override
  public String createFilePath(String uri) {
    return new File(getCacheDirectory(), getLocalName(uri)).getPath();
  }

  /** The listener hears of a state only when it differs from the item's last one. */
  @Override
  public void setStatus(String uri, CacheItem.CacheState status) {
    CacheItem item = item(uri);
    if (item.state != status) {
      item.state = status;
      if (listener != null) {
        listener.onStatusChanged(uri, status);
      }
    }
  }

  @Override
  public void setStatusWithProgress(String uri, int progress, CacheItem.CacheState status) {
    item(uri).progress = progress;
    setStatus(uri, status);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeString(entry.getKey());
      out.writeString(item.filePath);
      out.writeInt(item.progress);
      out.writeInt(item.persistent ? 1 : 0);
      out.writeString(item.state.name());
    }
  }

  public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
    @Override
    public AudioCacheMap createFromParcel(Parcel in) {
      AudioCacheMap map = new AudioCacheMap();
      for (int count = in.readInt(); count > 0; count--) {
        CacheItem item = map.item(in.readString());
        item.filePath = in.readString();
        item.progress = in.readInt();
        item.persistent = in.readInt() != 0;
        item.state = CacheItem.CacheState.valueOf(in.readString());
      }
      return map;
    }

    @Override
    public AudioCacheMap[] newArray(int size) {
      return new AudioCacheMap[size];
    }
  };
}
