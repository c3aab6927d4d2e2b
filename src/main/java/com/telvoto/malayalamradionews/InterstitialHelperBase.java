/*
 * Base for interstitial ad helpers. It holds the action passed to show and runs it once the ad
 * shows, closes or fails. After each such event it asks InterstitialLoader to reload. A static
 * part pauses audio before an ad and resumes it afterwards. pauseAudioIfPlaying registers a
 * receiver and asks AudioService to pause. The receiver records the playing item when the Paused
 * broadcast arrives, and resumeAudioIfPaused replays it. Resume only acts after a pause call,
 * because it depends on the shared static appContext and serviceExists.
 */
package com.telvoto.malayalamradionews;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
  boolean canShow = true;
  /**
   * Set by each show call; runPendingAction runs it and clears it, so one action runs at most
   * once.
   */
  private Runnable pendingAction;

  public static class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null && "com.telvoto.malayalamradionews.broadcast.STATE_CHANGED".equals(intent.getAction())) {
        String stateString = intent.getStringExtra("com.telvoto.malayalamradionews.extra.STATE");
        // Enum valueOf throws IllegalArgumentException for a string that names no state and
        // NullPointerException when the extra is missing.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          case Paused: {
            // Only the first Paused broadcast after pauseAudioIfPlaying records the item; clearing
            // the flag stops later pauses from overwriting it.
            if (pausedByHelper) {
              pendingItem = (AudioItem) intent.getParcelableExtra("com.telvoto.malayalamradionews.extra.CURRENT_ITEM");
              pausedByHelper = false;
            }
            break;
          }
        }
      }
    }
  }

  private static Context appContext;
  private static AudioServiceReceiver stateReceiver;
  static boolean pausedByHelper;
  private static boolean serviceExists;
  static AudioItem pendingItem;

  protected static void pauseAudioIfPlaying(Context context) {
    appContext = context;
    // The receiver is registered before the service is asked to pause, so the resulting Paused
    // broadcast cannot arrive unheard.
    registerStateReceiver(context);
    pausedByHelper = true;
    Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.PAUSE_IF_PLAYING", null, context, AudioService.class);
    ComponentName cn = context.startService(intent);
    // startService returns null when the service cannot be found; the state set above is then
    // rolled back.
    serviceExists = (cn != null);
    new StringBuilder("Audio service exists: ").append(serviceExists);
    if (!serviceExists) {
      appContext = null;
      pausedByHelper = false;
      unregisterStateReceiver(context);
    }
  }

  static void registerStateReceiver(Context context) {
    // The null check means a second call keeps the first receiver instead of registering another.
    if (stateReceiver == null) {
      IntentFilter stateFilter = new IntentFilter("com.telvoto.malayalamradionews.broadcast.STATE_CHANGED");
      stateFilter.addCategory("android.intent.category.DEFAULT");
      stateReceiver = new AudioServiceReceiver();
      context.registerReceiver(stateReceiver, stateFilter);
    }
  }

  static void unregisterStateReceiver(Context context) {
    if (stateReceiver != null) {
      try {
        context.unregisterReceiver(stateReceiver);
      } catch (IllegalArgumentException e) {
        // Thrown when the receiver is not registered with this context
        new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
        e.printStackTrace();
      }
      // Cleared even when unregistering threw, so the next register call creates a new receiver.
      stateReceiver = null;
    }
  }

  /**
   * Does nothing beyond clearing appContext unless a pause was sent to an existing service. With
   * no recorded item, the audio was not playing, so only the flag is reset.
   */
  protected static void resumeAudioIfPaused() {
    if (appContext != null && serviceExists) {
      unregisterStateReceiver(appContext);
      if (pendingItem != null) {
        Intent intent = new Intent("com.telvoto.malayalamradionews.audio.action.PLAY_IF_PAUSED", null,
            appContext, AudioService.class);
        intent.putExtra("com.telvoto.malayalamradionews.extra.AUDIO_ITEM", pendingItem);
        appContext.startService(intent);
        // Cleared so that a later resume cannot replay the same item.
        pendingItem = null;
      } else {
        pausedByHelper = false;
      }
    }
    appContext = null;
  }

  private void runPendingAction() {
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }

  protected abstract int getState();

  protected abstract boolean canShowFor(Activity activity);

  /**
   * Trace: in IDLE the action runs at once, a reload is requested, and tryShow is still attempted.
   * If tryShow fails, or the state is then SHOWING, any action still pending runs now. Otherwise
   * it waits for onAdClosed or onAdFailed. The return value is tryShow's result.
   */
  public final boolean show(Activity activity, Runnable action) {
    pendingAction = action;
    if (getState() == InterstitialState.IDLE) {
      runPendingAction();
      InterstitialLoader.reload();
    }
    boolean success = tryShow(activity);
    if (!success || getState() == InterstitialState.SHOWING) {
      runPendingAction();
      InterstitialLoader.reload();
    }
    return success;
  }

  protected abstract boolean isEnabled(Context context);

  protected abstract void onHidden();

  protected abstract boolean tryShow(Activity activity);

  protected final void onAdClosed() {
    // The action runs only in CLOSED or FAILED; the reload is requested in every state.
    if (getState() == InterstitialState.CLOSED || getState() == InterstitialState.FAILED) {
      runPendingAction();
    }
    InterstitialLoader.reload();
  }

  /**
   * Empty default hook that subclasses may override.
   */
  protected void onActivityStarted(Activity activity) {}

  protected final void onAdFailed() {
    // In any state other than FAILED, the pending action is kept, but a reload is still requested.
    if (getState() == InterstitialState.FAILED) {
      runPendingAction();
    }
    InterstitialLoader.reload();
  }

}
