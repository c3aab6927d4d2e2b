package com.telvoto.malayalamradionews;

import android.content.Context;

/** What a DashboardAdapter asks its dashboard: the items' class names, how to bind them, clicks. */
public interface DashboardCallbacks extends ItemClickListener {
  String[] getClassNamesArray(Context context);

  ItemBindingUtils getItemBindingUtils();
}
