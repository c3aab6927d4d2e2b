package com.telvoto.malayalamradionews;

/** Placeholder holding only PlaybackState until the services task lands the real AudioService. */
public class AudioService {
  public enum PlaybackState { Preparing, Playing, Paused, Stopped }
}
