package com.telvoto.malayalamradionews;

/**
 * The default play mode of the podcast settings (pref "DEFAULT_PLAY_MODE", whose entry values are
 * these names): play a track by streaming it.
 */
public enum PlayerType implements PlayMode {
  STREAM
}
