/*
 * Records the canvas's maximum bitmap width and height into the static TextureLimits fields during
 * this layout's first draw, then switches its own drawing back off.
 */
package com.telvoto.malayalamradionews;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout
extends LinearLayout
{
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Drawing has to be enabled here, or onDraw would never be called for this layout.
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      if (canvas.isHardwareAccelerated()) {
        TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
        TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
      }
    }
    // Drawing is turned off after the first pass even when nothing was recorded, so a first draw
    // on a non-accelerated canvas leaves TextureLimits as it was.
    setWillNotDraw(true);
  }
}
