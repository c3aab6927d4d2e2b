package com.telvoto.malayalamradionews;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.GradientDrawable;

import com.telvoto.malayalamradionews.databinding.DashboardItemBinding;

/**
 * Binds a DashboardItemBinding: the title, and a solid placeholder image whose size has the
 * adapter's aspect ratio ("16:9"), which the item's AspectRatioImageView keeps.
 */
public class ItemBindingUtilsImpl implements ItemBindingUtils {
  @Override
  public void bind(ViewDataBinding binding, String title, int imageColor, String aspectRatio) {
    DashboardItemBinding item = (DashboardItemBinding) binding;
    item.itemTitle.setText(title);
    String[] ratio = aspectRatio.split(":");
    GradientDrawable image = new GradientDrawable();
    image.setColor(imageColor);
    image.setSize(Integer.parseInt(ratio[0].trim()) * 10, Integer.parseInt(ratio[1].trim()) * 10);
    item.itemImage.setImageDrawable(image);
  }
}
