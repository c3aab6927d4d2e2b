package com.telvoto.malayalamradionews;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every half second on the UI thread between start() and stop(); the screens use it
 * to blink the elapsed time while the player is paused.
 */
public class BlinkTimer {
  private static final long INTERVAL_MS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;

  public BlinkTimer(final Runnable action) {
    tick = new Runnable() {
      @Override
      public void run() {
        action.run();
        handler.postDelayed(this, INTERVAL_MS);
      }
    };
  }

  /** Calling it while already running keeps the one running timer. */
  public void start() {
    if (!running) {
      running = true;
      handler.postDelayed(tick, INTERVAL_MS);
    }
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }
}
