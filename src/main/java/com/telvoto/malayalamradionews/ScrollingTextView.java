/*
 * A TextView that always claims to be focused and ignores focus loss, so focus-driven TextView
 * behaviour such as marquee scrolling keeps running while other views hold focus.
 */
package com.telvoto.malayalamradionews;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView to scroll.
 * 
 * @see android.widget.TextView
 */
public class ScrollingTextView extends TextView {
	
	/**
	 * Class constructor.
	 *
	 * @param context the context
	 */
	public ScrollingTextView(Context context) {
		super(context);
	}	

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#isFocused()
	 */
	@Override
	public boolean isFocused() {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.TextView#onFocusChanged(boolean, int, android.graphics.Rect)
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Only gaining focus reaches TextView; losing it is dropped, so focus-loss handling never
		// runs.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
	

	/* (non-Javadoc)
	 * @see android.view.View#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFoci) {
	    // Window focus is filtered the same way: a window losing focus is never passed on to
	    // TextView.
	    if (hasWindowFoci) {
	    	super.onWindowFocusChanged(hasWindowFoci);
	    }
	}
}
