/*
 * Activity that shows a dashboard of items, hands the base dashboard activity fixed layout,
 * decoration, toolbar and ad settings, and opens another screen when an item is tapped. The
 * adapter reports taps back through the two onItemClick methods. The tapped position indexes two
 * parallel resource arrays, one of class names and one of titles, and ActivityLauncher.launch
 * starts the chosen entry. When sharedElementsEnabled is set, it first gives the tapped item's
 * views transition names built from the item id. It then builds a list pairing those views with
 * names chosen from the target's theme.
 */
package com.telvoto.malayalamradionews;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvoto.malayalamradionews.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, DashboardCallbacks {
  /**
   * Static and shared by every instance; only isParentReachable consults it.
   */
  private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

  /**
   * FLAG_ACTIVITY_CLEAR_TOP means that if this dashboard is already in the task, the activities
   * above it are finished and it receives the intent, rather than a second copy being stacked.
   */
  public static Intent createIntent(Context context) {
    Intent i = new Intent(context, Dashboard_000.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return i;
  }
  private static final boolean rootDashboard = true;
  private boolean ready = true;
  private boolean animating = true;

  /**
   * Walks the tree depth first: it detaches each background drawable's callback so the drawable no
   * longer holds its view, and it visits the children before removeAllViews, because after removal
   * getChildCount would be zero. A null view is ignored.
   */
  private void unbindDrawables(View view) {
    if (view != null) {
      if (view.getBackground() != null) {
        view.getBackground().setCallback(null);
      }
      if (view instanceof ViewGroup) {
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
          unbindDrawables(((ViewGroup) view).getChildAt(i));
        }
        ((ViewGroup) view).removeAllViews();
      }

    }
  }

  @Override
  protected DashboardAdapter createAdapter() {
    // This activity is passed twice, as the item click listener and as the dashboard callbacks;
    // the string is passed through unchanged.
    return new DashboardAdapter(this, this, "16:9");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Dashboard_000_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Dashboard";
  }

  @Override
  protected int getBackgroundImageDrawableId() {
    return 0;
  }

  @Override
  protected boolean getBackgroundImageEnabled() {
    return false;
  }

  public DashboardItemBinding getBinding(ViewDataBinding binding) {
    // Class.cast returns null for null and throws ClassCastException for any binding that is not a
    // DashboardItemBinding.
    return DashboardItemBinding.class.cast(binding);
  }

  @Override
  public String[] getClassNamesArray(Context context) {
    // Reads the same array as getParentClassNamesArray, but through the given context's resources
    // rather than this activity's.
    return context.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected float getDecorationSize() {
    return (float)1;
  }

  @Override
  protected int getDecorationType() {
    return DECORATION_DIVIDER;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public Class<DashboardItemBinding> getItemBindingClass() {
    return DashboardItemBinding.class;
  }

  /**
   * Static, so it is created on the first call and then reused by every later instance of this
   * activity.
   */
  private static ItemBindingUtilsImpl itemBindingUtils;
  @Override
  public ItemBindingUtils getItemBindingUtils() {
    if (itemBindingUtils == null) {
      itemBindingUtils = new ItemBindingUtilsImpl();
    }
    return itemBindingUtils;
  }

  @Override
  protected int getLayoutColumns() {
    return 4;
  }

  @Override
  protected boolean getLayoutMatchNaturalSpanSize() {
    return true;
  }

  @Override
  protected float getLayoutMaxSpanSize() {
    return (float)0;
  }

  @Override
  protected int getLayoutMaxSpansLandscape() {
    return 8;
  }

  @Override
  protected int getLayoutMaxSpansPortrait() {
    return 3;
  }

  @Override
  protected float getLayoutMinSpanSize() {
    return (float)180;
  }

  @Override
  protected int getLayoutMinSpans() {
    return 2;
  }

  @Override
  protected int getLayoutStyle() {
    return 2;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getShowAdsOnDashboard() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isHiddenActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // rootDashboard is always true, so this always returns false and helper.isReachable is never
    // evaluated.
    return !isRootDashboard() && helper.isReachable(this, "material");
  }

  @Override
  protected boolean isRootDashboard() {
    return rootDashboard;
  }

  @Override
  protected boolean isShareActionEnabled() {
    return true;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Dashboard_000_activity_title);
  }

  /**
   * An unknown (negative) position and positions past the class-name array are ignored: nothing
   * launches and the transition state is left alone.
   */
  public void onItemClick(View view, int itemPosition, long itemId, ViewDataBinding viewBinding) {
    // The position indexes both arrays, but the bounds check below tests only classNames, so the
    // titles array must be at least as long.
    final String[] activityTitles = getResources().getStringArray(R.array.activity_000_titles);
    final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
    if (itemPosition >= 0 && itemPosition < classNames.length) {
      String activityClassName = classNames[itemPosition];
      if (sharedElementsEnabled) {
        // Reads the app_bar_layout attribute from the theme of the target activity class, so the
        // pairs below match the app bar that the target will show.
        int layoutAppBarLayout = ThemeUtils.resolveThemeLayout(
          ThemeUtils.getThemeResId(this, activityClassName),
          R.attr.app_bar_layout);
        // For example, collapsing_app_bar_with_image gives collapsing true and image true, and
        // standard_app_bar_no_image gives both false.
        boolean isCollapsingToolbarLayout = layoutAppBarLayout == R.layout.collapsing_app_bar_no_image
          || layoutAppBarLayout == R.layout.collapsing_app_bar_with_image;
        // Every layout except the explicit "no image" ones is treated as showing an image
        boolean isImageLayout = layoutAppBarLayout != R.layout.collapsing_app_bar_no_image
          && layoutAppBarLayout != R.layout.standard_app_bar_no_image;

        DashboardItemBinding binding = (DashboardItemBinding) viewBinding;
        ConstraintLayout itemRoot = binding.itemRoot;
        if (itemRoot != null) {
          // Names include the item id so that each item's names are unique; itemId 5 gives
          // "item_root_5".
          ViewCompat.setTransitionName(itemRoot, "item_root_" + itemId);
        }
        ImageView itemImage = binding.itemImage;
        if (itemImage != null) {
          ViewCompat.setTransitionName(itemImage, "item_image_" + itemId);
        }
        // These are platform ids for the system bar backgrounds; findViewById can return null for
        // either one.
        View statusBar = findViewById(android.R.id.statusBarBackground);
        View navigationBar = findViewById(android.R.id.navigationBarBackground);
        List<Pair> pairs = new ArrayList<>(8);
        if (itemImage != null) {
          // A ColorDrawable is a plain colour rather than a picture, so it maps to the app bar
          // even when the target layout shows an image.
          if (itemImage.getDrawable() instanceof ColorDrawable || !isImageLayout) {
            pairs.add(Pair.create(itemImage, "app_bar_layout"));
          } else {
            pairs.add(Pair.create(itemImage, "activity_image"));
          }
        }
        TextView itemTitle = binding.itemTitle;
        if (itemTitle != null) {
          ViewCompat.setTransitionName(itemTitle, "item_title_" + itemId);
          if (isCollapsingToolbarLayout) {
            pairs.add(Pair.create(itemTitle, "collapsing_toolbar"));
          } else {
            pairs.add(Pair.create(itemTitle, "toolbar"));
          }
        }
        pairs.add(Pair.create(statusBar, "android:status:background"));
        pairs.add(Pair.create(navigationBar, "android:navigation:background"));
        // toolbar is the field inherited from the base activity.
        pairs.add(Pair.create(toolbar, "toolbar"));

        final String className = classNames[itemPosition];
        final String title = activityTitles[itemPosition];
        pairs.toArray(new Pair[pairs.size()]);
        ActivityLauncher.launch(this, className, title);
      } else {
        ActivityLauncher.launch(this, classNames[itemPosition], activityTitles[itemPosition]);
      }
      // Runs after either launch path, so the shared transition state is reset on every valid
      // click.
      ItemTransition.inProgress = false;
      ItemTransition.pendingPosition = 0;
    }
  }

  @Override
  public void onItemClick(View view, DashboardItemHolder itemHolder) {
    // getAdapterPosition returns -1 (NO_POSITION) for a holder that is not bound, and the bounds
    // check in the other overload then ignores the tap.
    onItemClick(view, itemHolder.getAdapterPosition(), itemHolder.getItemId(), itemHolder.binding);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.material_dashboard_vertical_main);
  }

}
