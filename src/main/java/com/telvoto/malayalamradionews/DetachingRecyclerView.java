/*
 * RecyclerView that gives up its adapter when removed from the window, so a detached list keeps
 * neither the adapter nor its item views.
 */
package com.telvoto.malayalamradionews;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

  public DetachingRecyclerView(Context context) {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Passing null with true removes and recycles the current item views and unregisters this view
    // from the old adapter; this runs after the superclass's own detach handling.
    swapAdapter(null, true);
  }

}
