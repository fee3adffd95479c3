package com.syvetor.swindr.common;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Drag of the top card of an OverLayCardLayoutManager stack: a card thrown left or right leaves
 * the stack and is reported with its direction (ItemTouchHelper.LEFT or RIGHT).
 */
public class SwipeCardCallback extends ItemTouchHelper.SimpleCallback {

    public interface OnSwipeListener {
        void onSwiped(int adapterPosition, int direction);

        /** The card is dragged; offset is its distance from the centre, negative to the left. */
        void onSwipeTo(RecyclerView.ViewHolder viewHolder, float offset);
    }

    private OnSwipeListener swipeListener;

    public SwipeCardCallback() {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    public void setSwipeListener(OnSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only the top card, the last position, can be dragged.
        if (viewHolder.getAdapterPosition() != recyclerView.getAdapter().getItemCount() - 1) {
            return 0;
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (swipeListener != null) {
            swipeListener.onSwiped(viewHolder.getAdapterPosition(), direction);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        viewHolder.itemView.setRotation(dX / recyclerView.getWidth() * 15);
        if (swipeListener != null) {
            swipeListener.onSwipeTo(viewHolder, dX);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setRotation(0);
        if (swipeListener != null) {
            swipeListener.onSwipeTo(viewHolder, 0);
        }
    }

    /** Throws the top card to the left, as a drag would. */
    public void toLeft(RecyclerView recyclerView) {
        swipeTop(recyclerView, ItemTouchHelper.LEFT);
    }

    /** Throws the top card to the right, as a drag would. */
    public void toRight(RecyclerView recyclerView) {
        swipeTop(recyclerView, ItemTouchHelper.RIGHT);
    }

    private void swipeTop(RecyclerView recyclerView, int direction) {
        int position = recyclerView.getAdapter().getItemCount() - 1;
        if (position < 0) {
            return;
        }
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            onSwiped(holder, direction);
        }
    }
}
