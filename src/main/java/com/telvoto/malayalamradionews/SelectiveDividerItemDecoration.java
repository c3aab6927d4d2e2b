/*
 * Adds spacing and dividers between RecyclerView items in a vertical or horizontal list. Whether
 * an item gets a divider before it is asked of its ViewHolder through DividerAware, with
 * defaultDividerVisible as the fallback. getItemOffsets reserves room for the divider plus padding
 * before such items, and extra spacing at the list's start and end; onDraw paints the divider into
 * that reserved room.
 */
package com.telvoto.malayalamradionews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    private int dividerPadding;
    /**
     * Set true by the constructor, so the leading edge spacing goes to position 1 rather than 0.
     */
    private boolean skipFirstItem;
    private boolean defaultDividerVisible;
    private int edgeSpacing;

    /**
     * Default divider will be used
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider comes from the theme's listDivider attribute.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        this.skipFirstItem = true;

        // Edge spacing and divider padding share the material_padding dimension.
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing = dividerPadding;
    }

    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        boolean draw;
        if (holder instanceof DividerAware) {
            draw = ((DividerAware) holder).isDividerVisible();
        } else {
            draw = defaultDividerVisible;
        }
        return draw;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildLayoutPosition(view);

        int itemCount = parent.getAdapter().getItemCount();

        int leadingEdgeSpacing = 0;
        int trailingEdgeSpacing = 0;
        // Example, vertical, five items, spacing and padding 16, divider height 2: position 0 gets
        // no offset, position 1 with a divider gets top 16+16+2=34, and position 4 with a divider
        // gets top 18 and bottom 16. When position 1 is also the last, only the leading spacing
        // applies.
        if (pos == (skipFirstItem ? 1 : 0)) {
            leadingEdgeSpacing = this.edgeSpacing;
        } else if (pos == parent.getAdapter().getItemCount() - 1) {
            trailingEdgeSpacing = this.edgeSpacing;
        }

        // Position 0 never gets a divider or divider padding, whatever its holder reports.
        if (pos > 0 && shouldDrawDivider(view, parent)) {
            leadingEdgeSpacing += dividerPadding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, leadingEdgeSpacing + divider.getIntrinsicHeight(), 0, trailingEdgeSpacing);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(leadingEdgeSpacing + divider.getIntrinsicWidth(), 0, trailingEdgeSpacing, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leadingEdgeSpacing, 0, trailingEdgeSpacing);
            } else {
                outRect.set(leadingEdgeSpacing, 0, trailingEdgeSpacing, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();

            final int length = divider.getIntrinsicHeight();
            // Starts at child index 1, so the first attached child, whatever its adapter position,
            // gets no divider.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The rounded translation keeps dividers moving with children during item
                    // animations.
                    final int translation = (int) (child.getTranslationY() + 0.5f);
                    // The divider ends at the child's top minus its margin, inside the space
                    // getItemOffsets reserved above it.
                    final int top = child.getTop() - params.topMargin - length + translation;

                    final int bottom = top + length;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int length = divider.getIntrinsicHeight();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translation = (int) (child.getTranslationX() + 0.5f);
                    final int left = child.getLeft() - params.leftMargin + translation;

                    final int right = left + length;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by ViewHolders that decide per item whether a divider is drawn before them.
     */
    public interface DividerAware {
        boolean isDividerVisible();
    }
}
