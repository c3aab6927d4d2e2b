package com.telvoto.malayalamradionews;

import android.content.Context;

/**
 * The station a screen names in its "listening to" share text when no track text can be built.
 * A station id is the string resource of the station's name; the app is one station.
 */
public class StationNames {

  public static int getDefaultStationId(Context context) {
    return R.string.app_name;
  }

  public static String getStationName(Context context, int stationId) {
    return context.getString(stationId);
  }
}
