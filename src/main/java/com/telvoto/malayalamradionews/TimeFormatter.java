package com.telvoto.malayalamradionews;

/** Formats player positions and durations for the on-screen controls. */
public class TimeFormatter {

  /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on; 75000 gives "1:15". */
  public static String format(int ms) {
    int seconds = Math.max(ms, 0) / 1000;
    int hours = seconds / 3600;
    int minutes = seconds / 60 % 60;
    return hours > 0
        ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
        : String.format("%d:%02d", minutes, seconds % 60);
  }
}
