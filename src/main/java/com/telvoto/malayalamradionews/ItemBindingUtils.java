package com.telvoto.malayalamradionews;

import android.databinding.ViewDataBinding;

/** Fills a dashboard item's binding. */
public interface ItemBindingUtils {
  void bind(ViewDataBinding binding, String title, int imageColor, String aspectRatio);
}
