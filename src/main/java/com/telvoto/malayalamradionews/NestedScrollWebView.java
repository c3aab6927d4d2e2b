/*
 * A WebView that acts as a nested-scrolling child, so a parent can take part of each vertical
 * drag. Every NestedScrollingChild method delegates to one NestedScrollingChildHelper using touch
 * type 0, and onTouchEvent drives them: down starts a vertical nested scroll, each move offers the
 * delta to the parent first, scrolls itself and hands the remainder back, and up, cancel or a
 * pointer change stops it. lastMotionY and nestedYOffset carry state from one event of a gesture
 * to the next.
 */
package com.telvoto.malayalamradionews;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	private int lastMotionY;
	private NestedScrollingChildHelper scrollHelper;

	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	/**
	 * Total window offset the parent has applied during the current gesture. It is reset on each
	 * down and added to every incoming event, so WebView sees coordinates that leave out the
	 * view's own movement.
	 */
	private int nestedYOffset;

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScrollHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initScrollHelper();
	}

	private void initScrollHelper() {

		// The helper must exist before setNestedScrollingEnabled runs, because that override
		// delegates to it.
		this.scrollHelper = new NestedScrollingChildHelper(this);

		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return this.scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return this.scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return this.scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return this.scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return this.scrollHelper.hasNestedScrollingParent(0);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return this.scrollHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean returnValue = false;

		// The move branch shifts this copy and passes it to WebView. The other actions pass the
		// original ev, shifted by the running offset.
		MotionEvent event = MotionEvent.obtain(ev);
		final int action = ev.getActionMasked();

		if (action == MotionEvent.ACTION_DOWN) {
			nestedYOffset = 0;
		}

		// y is read before the offset is applied, so deltas are measured in this view's raw
		// coordinates.
		int y = (int) ev.getY();
		ev.offsetLocation(0, nestedYOffset);

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastMotionY = y;
				startNestedScroll(View.SCROLL_AXIS_VERTICAL);
				returnValue = super.onTouchEvent(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				// deltaY is positive when the finger moves up, which scrolls the content down.
				int deltaY = lastMotionY - y;
				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
					deltaY -= scrollConsumed[1];
					event.offsetLocation(0, scrollOffset[1]);
					nestedYOffset += scrollOffset[1];
				}
				int oldY = getScrollY();
				// Subtracting the window offset stops the view's own movement in the window from
				// being counted as finger movement in the next delta.
				lastMotionY = y - scrollOffset[1];
				// Only the top edge is clamped, so this view counts any positive delta as
				// consumed. For example, oldY 10 and deltaY -30 give newScrollY 0, dyConsumed -10
				// and dyUnconsumed -20, which goes to the parent.
				int newScrollY = Math.max(0, oldY + deltaY);
				int dyConsumed = newScrollY - oldY;
				int dyUnconsumed = deltaY - dyConsumed;

				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
					lastMotionY -= scrollOffset[1];
					event.offsetLocation(0, scrollOffset[1]);
					nestedYOffset += scrollOffset[1];
				}
				
				returnValue = super.onTouchEvent(event);
				event.recycle();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_POINTER_DOWN:
				stopNestedScroll();
				returnValue = super.onTouchEvent(ev);
				break;
			// Other actions are not passed to WebView and are reported as unhandled.
			default:
				break;
		}

		return returnValue;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		this.scrollHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return this.scrollHelper.startNestedScroll(axes, 0);
	}

	@Override
	public void stopNestedScroll() {
		this.scrollHelper.stopNestedScroll(0);
	}

}
