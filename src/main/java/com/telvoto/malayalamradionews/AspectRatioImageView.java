/*
 * Measures an ImageView so that its drawable keeps its intrinsic aspect ratio while one or both
 * sides follow the space the parent offers. The constructor reads flags, two ratios and an
 * optional ancestor id from XML attributes. onMeasure narrows the available size by padding and,
 * when an ancestor with that id is found, by that ancestor's size times the ratios. It then hands
 * exact specs to ImageView.onMeasure. Without a drawable, or with neither flag set, the parent's
 * specs pass through unchanged.
 */
package com.telvoto.malayalamradionews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Attribute index 0 is read as a bitmask: value 1 sets matchWidth, 2 sets matchHeight, 3
		// sets both, and the default 0 sets neither.
		matchWidth = (array.getInt(0, 0) & 1) == 1;
		matchHeight = (array.getInt(0, 0) & 2) == 2;
		// -1 marks that no reference id was given, and onMeasure tests for exactly this value.
		referenceViewId = array.getResourceId(2, -1);
		// Both ratios default to 1.0, and while both stay 1.0 the reference view is never looked
		// up.
		widthRatio = array.getFloat(3, 1.0F);
		heightRatio = array.getFloat(1, 1.0F);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		// Padding is kept as an int to add back onto the result and as a double for the scaling
		// arithmetic, so drawable sizes are computed inside the padding.
		int padding = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();
		double doublePadding = padding;
		double doublePaddingV = paddingV;
		double suggestedWith = MeasureSpec.getSize(widthMeasureSpec) - doublePadding;
		double suggestedHeight = MeasureSpec.getSize(heightMeasureSpec) - doublePaddingV;
		// When both dimensions are matched, an unspecified dimension places no bound on the scaling.
		double boundWidth = widthSpecMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : suggestedWith;
		double boundHeight = heightSpecMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : suggestedHeight;
		View referenceView = null;

		// if there is a reference view and we need to resize at least
		// in one dimension, try to obtain the size of it first
		if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent viewParent = getParent();
			View parent = viewParent instanceof View ? (View) viewParent : null;
			// Walks up the ancestors until one has referenceViewId. The search stops at the first
			// parent that isn't a View, and only the nearest match is used.
			while (parent != null) {
				if (parent.getId() == referenceViewId) {
					referenceView = parent;
					ViewGroup.LayoutParams refParams = parent.getLayoutParams();
					if (refParams != null) {
						double refW, refH;
						// we want to use a refW and refH in the given ratio
						if (refParams.width > 0) {
							refW = refParams.width * widthRatio - doublePadding;
						} else {
							refW = referenceView.getMeasuredWidth() * widthRatio - doublePadding;
						}
						if (refParams.height > 0) {
							refH = refParams.height * heightRatio - doublePaddingV;
						} else {
							refH = referenceView.getMeasuredHeight() * heightRatio - doublePaddingV;
						}

						// Reference sizes only ever shrink the available sizes, never grow them,
						// and a result of 0 or less, such as from an ancestor not yet measured, is
						// ignored.
						if (refH > 0 && suggestedHeight > refH) {
							suggestedHeight = refH;
						}
						if (refW > 0 && suggestedWith > refW) {
							suggestedWith = refW;
						}
						if (refH > 0 && boundHeight > refH) {
							boundHeight = refH;
						}
						if (refW > 0 && boundWidth > refW) {
							boundWidth = refW;
						}
					}
					break;
				}
				viewParent = parent.getParent();
				parent = viewParent instanceof View ? (View) viewParent : null;
			}
		}

		Drawable d = getDrawable();
		double multiplier = 1.0;
		int measuredWidth = 0;
		int measuredHeight = 0;

		if (d != null) {
			if (matchWidth && matchHeight) {
				// scale the drawable so that it fits inside the available
				// width and height
				double intrWd = d.getIntrinsicWidth();
				double intrHd = d.getIntrinsicHeight();
				// A drawable without an intrinsic size reports -1 and can't be scaled, so the
				// parent's specs are used.
				if (intrWd > 0 && intrHd > 0) {
					// Takes the smaller scale so the image fits both bounds: a 100x50 drawable in
					// a 300x200 bound gives min(3, 4) = 3, which yields 300x150 before padding.
					multiplier = Math.min(Math.abs(boundWidth / intrWd), Math.abs(boundHeight / intrHd));
					// With both specs UNSPECIFIED both quotients are infinite, so the drawable is
					// shown at its intrinsic size.
					if (Double.isInfinite(multiplier)) {
						multiplier = 1.0;
					}

					measuredWidth = (int)(intrWd * multiplier + 0.5) + padding;
					measuredHeight = (int)(intrHd * multiplier + 0.5) + paddingV;
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (matchWidth) {
				// derive the height from the available width
				double intrWd = d.getIntrinsicWidth();
				if (intrWd > 0) {
					double intrHd = d.getIntrinsicHeight();
					// Height follows width in the drawable's ratio, rounded to nearest: width 300
					// and a 100x50 drawable give 150 plus vertical padding. The width spec itself
					// passes on unchanged.
					measuredHeight = (int)(suggestedWith * intrHd / intrWd + 0.5)+paddingV;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (matchHeight) {
				// derive the width from the available height
				double intrHd = d.getIntrinsicHeight();
				if (intrHd > 0) {
					double intrWd = d.getIntrinsicWidth();
					// Width 400 comes from height 200 and a 100x50 drawable, plus horizontal
					// padding. This exact width is not limited by the parent's width spec.
					measuredWidth = (int)(suggestedHeight * intrWd / intrHd + 0.5)+padding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// keep the given measure specs as they are
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
