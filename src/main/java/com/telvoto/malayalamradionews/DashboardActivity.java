/*
 * Lays out a dashboard screen's items on creation: subclasses supply their settings through the
 * abstract getters, and onCreate derives a column count from the screen width and orientation. It
 * hands that count to the adapter the subclass creates, then fits R.id.recycler with a grid of
 * that many columns, an optional row divider and the adapter.
 */
package com.telvoto.malayalamradionews;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A dashboard: its items in a vertical grid (R.id.recycler of its layout), as many columns as
 * items of the minimum span size fit, within the minimum and maximum span counts.
 */
public abstract class DashboardActivity extends AndromoActivity {
  /** getDecorationType() value for dividers between the rows. */
  static final int DECORATION_DIVIDER = 2;

  protected RecyclerView recyclerView;

  protected abstract DashboardAdapter createAdapter();

  protected abstract int getBackgroundImageDrawableId();

  protected abstract boolean getBackgroundImageEnabled();

  protected abstract float getDecorationSize();

  protected abstract int getDecorationType();

  protected abstract int getLayoutColumns();

  protected abstract boolean getLayoutMatchNaturalSpanSize();

  protected abstract float getLayoutMaxSpanSize();

  protected abstract int getLayoutMaxSpansLandscape();

  protected abstract int getLayoutMaxSpansPortrait();

  /** The narrowest item, in dp. */
  protected abstract float getLayoutMinSpanSize();

  protected abstract int getLayoutMinSpans();

  protected abstract int getLayoutStyle();

  protected abstract boolean getShowAdsOnDashboard();

  protected abstract boolean isHiddenActivity();

  protected abstract boolean isRootDashboard();

  protected abstract boolean isShareActionEnabled();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Configuration config = getResources().getConfiguration();
    int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
        ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
    // Columns are as many minimum-width items as fit, capped at the maximum, then raised to at
    // least the minimum, which wins over the maximum: 360 dp over 100 dp gives 3, and a cap of 2
    // gives 2.
    int spans = Math.max(getLayoutMinSpans(),
        Math.min(maxSpans, (int) (config.screenWidthDp / getLayoutMinSpanSize())));
    DashboardAdapter adapter = createAdapter();
    // The adapter needs the same count as the grid, since it marks every item past the first row
    // for a divider.
    adapter.spanCount = spans;
    // The layout holding R.id.recycler must be set by the time super.onCreate returns, or this
    // lookup gives null.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setLayoutManager(new GridLayoutManager(this, spans));
    if (getDecorationType() == DECORATION_DIVIDER) {
      recyclerView.addItemDecoration(
          new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
    }
    recyclerView.setAdapter(adapter);
  }
}
