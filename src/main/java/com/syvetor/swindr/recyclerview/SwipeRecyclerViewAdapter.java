package com.syvetor.swindr.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvetor.swindr.R;

/**
 * Adapter of a SwipeRecyclerView: the rows of GetItemCount() and one last row, the load-more
 * footer once the rows fill the screen, else an empty placeholder.
 */
public abstract class SwipeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected static final int TYPE_NULL = -1;
    protected static final int TYPE_FOOTER = 1;
    protected static final int TYPE_ITEM = 10;

    /** Set by the list once its rows are taller than the list itself. */
    public boolean isFullScreen = false;
    /** Set once every row has been loaded; the footer then stops turning. */
    public boolean isComplete = false;
    public FooterViewHolder footerHolder;

    public abstract int GetItemCount();

    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public int getItemCount() {
        return GetItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position + 1 == getItemCount()) {
            return isFullScreen ? TYPE_FOOTER : TYPE_NULL;
        }
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindItemViewHolder(holder, position);
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public RotateImageView footerRiv;
        public TextView footerTv;

        public FooterViewHolder(View itemView) {
            super(itemView);
            footerRiv = (RotateImageView) itemView.findViewById(R.id.footer_riv);
            footerTv = (TextView) itemView.findViewById(R.id.footer_tv);
        }
    }

    public class NullViewHolder extends RecyclerView.ViewHolder {
        public NullViewHolder(View itemView) {
            super(itemView);
        }
    }
}
