/*
 * Watches scrolling to do two things with its SwipeRecyclerViewAdapter. It flags, once, that the
 * rows overflow the screen, which turns the last row into the footer. It then asks the listener
 * for the next page when the user scrolls down onto that footer. isLoading allows one page request
 * at a time; completeLoad, completeAllLoad and a pull to refresh clear it. Refresh works only
 * after setOnRefreshAndLoadListener has been called.
 */
package com.syvetor.swindr.recyclerview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView with pull to refresh (through the SwipeRefreshLayout around it) and load more
 * when the footer row comes into view.
 */
public class SwipeRecyclerView extends RecyclerView {

    public interface OnRefreshAndLoadListener {
        void onRefresh();

        void onUpLoad();
    }

    private OnRefreshAndLoadListener listener;
    private SwipeRefreshLayout refreshLayout;
    /**
     * True from a page request until completeLoad, completeAllLoad or a refresh; it stops repeated
     * onUpLoad calls while the user keeps scrolling.
     */
    private boolean isLoading = false;

    public SwipeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshAndLoadListener(SwipeRefreshLayout swipeRefreshLayout, OnRefreshAndLoadListener onRefreshAndLoadListener) {
        refreshLayout = swipeRefreshLayout;
        listener = onRefreshAndLoadListener;
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cleared here so load more can fire again after a refresh, even if the last page
                // request never reached completeLoad.
                isLoading = false;
                listener.onRefresh();
            }
        });
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        SwipeRecyclerViewAdapter adapter = getSwipeAdapter();
        // Without this adapter type or a linear layout manager there is nothing to track.
        if (adapter == null || !(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
        // True when the first row or the last (footer) row is not fully visible, meaning the list
        // can scroll. With 3 rows and a footer all on screen, first is 0 and last is 3 of a count
        // of 4, so it stays false.
        boolean fullScreen = manager.findFirstCompletelyVisibleItemPosition() > 0
                || manager.findLastCompletelyVisibleItemPosition() < adapter.getItemCount() - 1;
        // Set only once and never reset here; the last row is rebound so its view type switches
        // from the placeholder to the footer.
        if (fullScreen && !adapter.isFullScreen) {
            adapter.isFullScreen = true;
            // Posted so the change notice runs after this scroll callback instead of during the
            // RecyclerView's own scroll work.
            post(new Runnable() {
                @Override
                public void run() {
                    getAdapter().notifyItemChanged(getAdapter().getItemCount() - 1);
                }
            });
        }
        // The footer is in view and still turning: ask for the next page, once until completeLoad.
        if (dy > 0 && adapter.isFullScreen && !adapter.isComplete && !isLoading
                && (adapter.footerHolder == null || adapter.footerHolder.footerRiv.getVisibility() == VISIBLE)
                && manager.findLastVisibleItemPosition() == adapter.getItemCount() - 1
                && (refreshLayout == null || !refreshLayout.isRefreshing())) {
            // Set before calling out, so scroll events that arrive while the page is being fetched
            // cannot ask again.
            isLoading = true;
            if (listener != null) listener.onUpLoad();
        }
    }

    /** The page asked for has arrived. */
    public void completeLoad() {
        isLoading = false;
        SwipeRecyclerViewAdapter adapter = getSwipeAdapter();
        if (adapter != null && adapter.footerHolder != null) {
            adapter.footerHolder.footerRiv.stopRotate();
        }
    }

    /** Every row has arrived: the footer stops and shows the text. */
    public void completeAllLoad(String text) {
        isLoading = false;
        SwipeRecyclerViewAdapter adapter = getSwipeAdapter();
        if (adapter == null) return;
        // This makes the onScrolled condition false for good on this adapter, so no more pages are
        // asked for.
        adapter.isComplete = true;
        if (adapter.footerHolder != null) {
            adapter.footerHolder.footerRiv.stopRotate();
            // Hidden, not just stopped; a hidden spinner also fails the visibility test in
            // onScrolled.
            adapter.footerHolder.footerRiv.setVisibility(View.GONE);
            adapter.footerHolder.footerTv.setText(text);
        }
    }

    private SwipeRecyclerViewAdapter getSwipeAdapter() {
        // Null for any other adapter type; each caller in this class checks for null before using
        // the result.
        return getAdapter() instanceof SwipeRecyclerViewAdapter ? (SwipeRecyclerViewAdapter) getAdapter() : null;
    }
}
