/*
 * Feeds a RecyclerView the dashboard's items, one per class name the callbacks give, titled by
 * position from activity_000_titles and tinted with the theme's colorPrimary; binding each item
 * and handling its clicks are left to the callbacks.
 */
package com.telvoto.malayalamradionews;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvoto.malayalamradionews.databinding.DashboardItemBinding;

/**
 * The dashboard's items: one per class name of the callbacks, titled from activity_000_titles in
 * the same order, with images of the given aspect ratio ("16:9").
 */
public class DashboardAdapter extends RecyclerView.Adapter<DashboardItemHolder> {
  private final DashboardCallbacks callbacks;
  private final String aspectRatio;
  private final String[] classNames;
  private final String[] titles;
  private final int imageColor;
  /** The columns of the grid; items past the first row get a divider above them. */
  int spanCount = 1;

  public DashboardAdapter(Context context, DashboardCallbacks callbacks, String aspectRatio) {
    this.callbacks = callbacks;
    this.aspectRatio = aspectRatio;
    classNames = callbacks.getClassNamesArray(context);
    // There must be at least as many titles as class names, or binding a position past the last
    // title throws.
    titles = context.getResources().getStringArray(R.array.activity_000_titles);
    TypedValue color = new TypedValue();
    context.getTheme().resolveAttribute(R.attr.colorPrimary, color, true);
    imageColor = color.data;
    // Positions serve as ids, which holds because the arrays are fixed in the constructor.
    setHasStableIds(true);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public DashboardItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final DashboardItemHolder holder = new DashboardItemHolder(
        DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The holder, not a position, is passed, since recycled holders change position after this
        // listener is set.
        callbacks.onItemClick(view, holder);
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(DashboardItemHolder holder, int position) {
    // Set on every bind because holders are reused: with spanCount 3, positions 0 to 2 get no
    // divider and 3 onward get one.
    holder.dividerVisible = position >= spanCount;
    callbacks.getItemBindingUtils().bind(holder.binding, titles[position], imageColor, aspectRatio);
  }

  @Override
  public int getItemCount() {
    return classNames.length;
  }
}
