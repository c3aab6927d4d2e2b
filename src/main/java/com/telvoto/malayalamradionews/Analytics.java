package com.telvoto.malayalamradionews;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the outside analytics service the app reports to: it only writes each event to
 * the log (tag "Analytics"); nothing is sent anywhere.
 */
public final class Analytics {
  private static final String TAG = "Analytics";

  private Analytics() {
  }

  public static void trackEvent(String category, String action, String label) {
    Log.i(TAG, "event " + category + " / " + action + " / " + label);
  }

  public static void trackDetailEvent(String category, String action, String label) {
    Log.i(TAG, "detail " + category + " / " + action + " / " + label);
  }

  public static void trackCategory(String category) {
    Log.i(TAG, "category " + category);
  }

  public static void trackScreen(Context context, String screen) {
    Log.i(TAG, "screen " + screen);
  }

  public static void startSession(Context context) {
    Log.i(TAG, "session start " + context.getClass().getSimpleName());
  }

  public static void stopSession(Context context) {
    Log.i(TAG, "session stop " + context.getClass().getSimpleName());
  }

  /** Sends what is queued; the stand-in queues nothing. */
  public static void dispatch() {
    Log.i(TAG, "dispatch");
  }

  public static void flush() {
    dispatch();
  }
}
