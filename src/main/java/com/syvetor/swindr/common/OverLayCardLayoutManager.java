package com.syvetor.swindr.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Lays the cards on top of each other, centred, each lower one a little further down. The card
 * of the highest position is on top.
 */
public class OverLayCardLayoutManager extends RecyclerView.LayoutManager {

    /** How many cards show at once. */
    private static final int MAX_SHOW_COUNT = 3;

    private int topOffset = 0;

    public OverLayCardLayoutManager(Context context) {
    }

    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int itemCount = getItemCount();
        int first = Math.max(0, itemCount - MAX_SHOW_COUNT);
        for (int position = first; position < itemCount; position++) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int widthSpace = getWidth() - getDecoratedMeasuredWidth(view);
            int level = itemCount - 1 - position;
            int top = topOffset / 2 * level;
            layoutDecoratedWithMargins(view, widthSpace / 2, top,
                    widthSpace / 2 + getDecoratedMeasuredWidth(view), top + getDecoratedMeasuredHeight(view));
        }
    }
}
