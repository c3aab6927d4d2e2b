/*
 * Inflates layout dashboard_item and keeps its root, image and title views, so a dashboard row can
 * be filled without looking its views up again.
 */
package com.telvoto.malayalamradionews.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvoto.malayalamradionews.R;

/** The binding of layout dashboard_item, written by hand as data binding would generate it. */
public class DashboardItemBinding extends ViewDataBinding {
  public final ConstraintLayout itemRoot;
  public final ImageView itemImage;
  public final TextView itemTitle;

  private DashboardItemBinding(ConstraintLayout root) {
    super(root);
    itemRoot = root;
    itemImage = (ImageView) root.findViewById(R.id.item_image);
    itemTitle = (TextView) root.findViewById(R.id.item_title);
  }

  /**
   * With attachToParent true, LayoutInflater returns the parent rather than the new row, so the
   * ConstraintLayout cast then holds only if the parent is one.
   */
  public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    return new DashboardItemBinding(
        (ConstraintLayout) inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
  }
}
