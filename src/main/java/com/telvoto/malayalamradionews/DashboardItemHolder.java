package com.telvoto.malayalamradionews;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/** A dashboard item's view holder; it asks for a divider above it when it is below the first row. */
public class DashboardItemHolder extends RecyclerView.ViewHolder
    implements SelectiveDividerItemDecoration.DividerAware {
  public final ViewDataBinding binding;
  boolean dividerVisible;

  public DashboardItemHolder(ViewDataBinding binding) {
    super(binding.getRoot());
    this.binding = binding;
  }

  @Override
  public boolean isDividerVisible() {
    return dividerVisible;
  }
}
