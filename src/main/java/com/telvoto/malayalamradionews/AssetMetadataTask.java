package com.telvoto.malayalamradionews;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an asset, given the AssetFileDescriptor that the screen opened; the descriptor
 * is closed once read. Listeners as in FileMetadataTask.
 */
public class AssetMetadataTask extends FileMetadataTask {
  public AssetMetadataTask(TrackInfoListener listener) {
    super(listener);
  }

  public AssetMetadataTask(MetadataFetchTask.ResultListener listener) {
    super(listener);
  }

  @Override
  protected void setDataSource(MediaMetadataRetriever retriever, Object source) {
    AssetFileDescriptor descriptor = (AssetFileDescriptor) source;
    try {
      retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
    } finally {
      try {
        descriptor.close();
      } catch (IOException e) {
        // Already read
      }
    }
  }
}
