package com.telvoto.malayalamradionews;

import android.view.View;

/** Told when a dashboard item is clicked. */
public interface ItemClickListener {
  void onItemClick(View view, DashboardItemHolder itemHolder);
}
