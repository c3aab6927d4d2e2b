package com.telvoto.malayalamradionews;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file, given its path or its http(s) URL. A TrackInfoListener gets the
 * tags (null when the file could not be read). A MetadataFetchTask.ResultListener, as the screens
 * pass it for all their tasks, gets StreamMetadata.empty(): a file has no server status.
 */
public class FileMetadataTask extends TrackInfoTask<TrackMetadata> {
  private final TrackInfoListener trackInfoListener;
  private final MetadataFetchTask.ResultListener resultListener;

  public FileMetadataTask(TrackInfoListener listener) {
    trackInfoListener = listener;
    resultListener = null;
  }

  public FileMetadataTask(MetadataFetchTask.ResultListener listener) {
    trackInfoListener = null;
    resultListener = listener;
  }

  @Override
  protected TrackMetadata doInBackground(Object... params) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      setDataSource(retriever, params[0]);
      return new TrackMetadata(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        // Nothing more to free
      }
    }
  }

  protected void setDataSource(MediaMetadataRetriever retriever, Object source) {
    String uri = (String) source;
    if (uri.startsWith("http://") || uri.startsWith("https://")) {
      retriever.setDataSource(uri, new HashMap<String, String>());
    } else {
      retriever.setDataSource(uri);
    }
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata) {
    if (trackInfoListener != null) {
      trackInfoListener.onTrackInfo(metadata);
    } else {
      resultListener.onResult(StreamMetadata.empty());
    }
  }
}
