package com.telvoto.malayalamradionews;

/**
 * Receives the tags that a FileMetadataTask or AssetMetadataTask read, on the UI thread; null when
 * the file could not be read.
 */
public interface TrackInfoListener {
  void onTrackInfo(TrackMetadata metadata);
}
