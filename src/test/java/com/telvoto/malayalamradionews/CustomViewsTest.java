/*
 * Checks three custom views under Robolectric: the dashboard item image keeps 16:9 proportions,
 * SelectiveDividerItemDecoration draws dividers only above holders that ask for one, and
 * NestedScrollWebView reports to a nested-scrolling parent how far it actually scrolled. The
 * divider test replaces the dashboard list's layout manager, decorations and adapter with its own
 * and records each drawRect call through a Canvas subclass.
 */
package com.telvoto.malayalamradionews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
  @Test
  public void theDashboardItemImageIsSixteenByNine() {
    Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
    View image = list.getChildAt(0).findViewById(R.id.item_image);
    assertTrue(image.getMeasuredWidth() > 100);
    // Integer maths gives the height, with a tolerance of 1 for rounding; a width of 400 gives 400
    // * 9 / 16 = 225.
    assertEquals(image.getMeasuredWidth() * 9 / 16, image.getMeasuredHeight(), 1);
  }

  /** Holders of a test list: true/false ask for a divider or not; null is not DividerAware. */
  @Test
  public void dividersAreDrawnOnlyAboveHoldersThatAskForOne() {
    Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
    // getItemViewType returns the position, so the viewType parameter of onCreateViewHolder is
    // also the position used to pick each holder.
    final List<Boolean> asks = Arrays.asList(true, true, false, null, true);
    RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
    list.setLayoutManager(new LinearLayoutManager(dashboard));
    // The dashboard's own decorations are removed so only the test's dividers draw on the canvas.
    while (list.getItemDecorationCount() > 0) {
      list.removeItemDecorationAt(0);
    }
    SelectiveDividerItemDecoration dividers =
        new SelectiveDividerItemDecoration(dashboard, null, LinearLayoutManager.VERTICAL);
    list.addItemDecoration(dividers);
    list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int position) {
        View row = new View(parent.getContext());
        // Five rows of 50 px fit in the 2000 px list, so all are laid out and getChildAt(4)
        // exists.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        if (asks.get(position) == null) {
          return new RecyclerView.ViewHolder(row) { };
        }
        return new Holder(row, asks.get(position));
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      }

      @Override
      public int getItemViewType(int position) {
        return position;
      }

      @Override
      public int getItemCount() {
        return asks.size();
      }
    });
    // Measuring and laying out by hand gives the children positions without attaching the list to
    // a window.
    list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 400, 2000);

    final List<Integer> bottoms = new ArrayList<>();
    // The theme's divider is a GradientDrawable, which draws one rectangle.
    Canvas canvas = new Canvas(Bitmap.createBitmap(400, 2000, Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawRect(RectF rect, Paint paint) {
        // Only the bottom is kept: each divider sits right above its item, so its bottom equals
        // that item's top.
        bottoms.add((int) rect.bottom);
      }
    };
    dividers.onDraw(canvas, list, new RecyclerView.State());
    // Each divider ends where its item begins. Position 0 never gets one; of the others,
    // positions 1 and 4 ask.
    assertEquals(Arrays.asList(list.getChildAt(1).getTop(), list.getChildAt(4).getTop()), bottoms);
  }

  /** A drag of 30 px on a web view already scrolled to 50 scrolls it by 30, not to 80. */
  @Test
  public void aDragTellsTheScrollingParentHowFarTheWebViewScrolled() {
    Context context = RuntimeEnvironment.getApplication();
    final List<Integer> consumed = new ArrayList<>();
    FrameLayout parent = new FrameLayout(context) {
      @Override
      public boolean onStartNestedScroll(View child, View target, int axes) {
        return true;
      }

      @Override
      public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        consumed.add(dyConsumed);
      }
    };
    NestedScrollWebView web = new NestedScrollWebView(context, null);
    parent.addView(web);
    // Starting at 50 shows the report is the change in scroll, 30, and not the new offset, 80.
    web.scrollTo(0, 50);
    // The finger goes from y 100 to y 70, an upward drag of 30 px, which scrolls the content down
    // by 30.
    web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
    web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 70, 0));
    // The parent accepts the nested scroll, so exactly one onNestedScroll arrives, with dyConsumed
    // 30.
    assertEquals(Arrays.asList(30), consumed);
  }

  private static class Holder extends RecyclerView.ViewHolder
      implements SelectiveDividerItemDecoration.DividerAware {
    private final boolean divider;

    Holder(View view, boolean divider) {
      super(view);
      this.divider = divider;
    }

    @Override
    public boolean isDividerVisible() {
      return divider;
    }
  }
}
