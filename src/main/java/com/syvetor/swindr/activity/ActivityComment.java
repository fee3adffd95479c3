/*
 * Shows the comments on the home page of the user passed in the user_id extra and lets the
 * signed-in user post a new one. QueryCommentList loads per_page comments for the current page.
 * onRefresh and onUpLoad set page before calling it, and a failed later page is undone so that
 * page can be asked for again. A post that succeeds clears the box and refreshes from page 1. Each
 * row escapes the user's text, shows their photo, and opens their home page when tapped, unless it
 * is the signed-in user's own comment or the account is disabled.
 */
package com.syvetor.swindr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.syvetor.swindr.R;
import com.syvetor.swindr.common.WrapContentLinearLayoutManager;
import com.syvetor.swindr.model.CommentInfo;
import com.syvetor.swindr.model.CommentInfoList;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.recyclerview.SwipeRecyclerView;
import com.syvetor.swindr.recyclerview.SwipeRecyclerViewAdapter;
import com.syvetor.swindr.utils.CircleTransform;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/** All the comments of the home page of extra user_id, a page at a time, and a box to add one. */
public class ActivityComment extends ActivityBase implements View.OnClickListener, SwipeRecyclerView.OnRefreshAndLoadListener {

    private SwipeRefreshLayout mSwipeRefreshWidget;
    private SwipeRecyclerView listview_comment;
    private EditText et_post;
    private TextView tv_post;
    private CommentAdapter adapter;
    private List<CommentInfo> commentList = new ArrayList<>();
    /**
     * user_id comes from the intent and is 0 when the extra is missing. total is the server's
     * count of all comments.
     */
    private int user_id, total, page = 1, per_page = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extra is read before super.onCreate, so it is set before the first query.
        user_id = getIntent().getIntExtra("user_id", 0);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_comment);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(true);
        super.showTitleOrImage(1);
        super.setTopTitle(getResources().getString(R.string.label_comments));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.onCreate(savedInstanceState);

        mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        listview_comment = (SwipeRecyclerView) findViewById(R.id.listview_comment);
        et_post = (EditText) findViewById(R.id.et_post);
        tv_post = (TextView) findViewById(R.id.tv_post);
        listview_comment.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);
        listview_comment.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new CommentAdapter();
        // The adapter is set once here and kept. Refreshes only clear and refill commentList.
        listview_comment.setAdapter(adapter);
        tv_post.setOnClickListener(this);

        QueryCommentList();
    }

    //page 1 replaces the list, a later page is added to it
    private void QueryCommentList() {
        // The arguments are the token, page, page size, 0, and the profile's user_id.
        ApiClient.getApiService().queryCommentList(token, page, per_page, 0, user_id).enqueue(new BaseCallback<CommentInfoList>() {
            @Override
            protected void onSuccess(Call<Result<CommentInfoList>> call, CommentInfoList data) {
                mSwipeRefreshWidget.setRefreshing(false);
                total = data.total;
                if (page == 1) {
                    commentList.clear();
                }
                if (data.comments != null) {
                    commentList.addAll(data.comments);
                }
                adapter.notifyDataSetChanged();
                // The loaded count is compared with total. For example, with 20 of 35 loaded, more
                // can load. With 35 of 35 loaded, the list is marked complete.
                if (commentList.size() >= total) {
                    listview_comment.completeAllLoad("");
                } else {
                    listview_comment.completeLoad();
                }
            }

            @Override
            protected void onFail(Call<Result<CommentInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<CommentInfoList>> response) {
                mSwipeRefreshWidget.setRefreshing(false);
                listview_comment.completeLoad();
                // Undoing page++ from onUpLoad means a failed page is asked for again on the next
                // scroll. For example, if page 3 fails, page becomes 2 and the next onUpLoad sets
                // it back to 3. Page 1 is left unchanged.
                if (page > 1) {
                    page--;
                }
                super.onFail(call, t, response);
            }
        });
    }

    private void PostComment(String comment) {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().postComment(token, comment, user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                et_post.setText("");
                // Reloads from page 1 so the new comment appears in the server's order.
                onRefresh();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    @Override
    public void onRefresh() {
        page = 1;
        // Clears the complete flag so the footer spinner shows again after the list had reached
        // its end.
        adapter.isComplete = false;
        QueryCommentList();
    }

    @Override
    public void onUpLoad() {
        page++;
        QueryCommentList();
    }

    @Override
    public void onClick(View v) {
        // The text is trimmed before both checks. For example, "  hi  " is sent as "hi", and more
        // than 200 characters after trimming is refused.
        String comment = et_post.getEditableText().toString().trim();
        if (comment.equals("")) {
            Toast.makeText(this, getResources().getString(R.string.comments_empty_tip), Toast.LENGTH_SHORT).show();
        } else if (comment.length() > 200) {
            Toast.makeText(this, getResources().getString(R.string.comments_length_tip), Toast.LENGTH_SHORT).show();
        } else {
            PostComment(comment);
        }
    }

    public class CommentAdapter extends SwipeRecyclerViewAdapter {

        @Override
        public int GetItemCount() {
            return commentList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOTER) {
                footerHolder = new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, parent, false));
                return footerHolder;
            } else if (viewType == TYPE_NULL) {
                return new NullViewHolder(new TextView(parent.getContext()));
            }
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_comment, parent, false));
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder h = (FooterViewHolder) holder;
                h.footerRiv.setVisibility(isComplete ? View.GONE : View.VISIBLE);
                // While more can load, the footer shows the loading text and starts the spinner
                // rotating. When complete, both are hidden or blank.
                h.footerTv.setText(isComplete ? "" : getString(R.string.label_fm_loading));
                if (!isComplete) {
                    h.footerRiv.startRotate();
                }
            } else if (holder instanceof ItemViewHolder) {
                final CommentInfo model = commentList.get(position);
                ItemViewHolder h = (ItemViewHolder) holder;
                // The photo is loaded only when the comment has a user with a non-empty photo_url.
                // Picasso crops it to a circle and shows head_default while loading.
                if (model.user != null && !TextUtils.isEmpty(model.user.photo_url)) {
                    Picasso.with(ActivityComment.this).load(model.user.photo_url).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(h.img_head);
                }
                // Both the nickname and the comment are HTML-escaped before Html.fromHtml, so
                // markup in them shows as plain text. Only the nickname gets the font color. A
                // comment with no user shows the comment alone.
                h.tv_comment.setText(Html.fromHtml("<font color='#232220'>" + (model.user == null ? "" : TextUtils.htmlEncode(model.user.nickname)) + "</font>      " + TextUtils.htmlEncode(model.comment)));
                h.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (model.user == null) {
                            return;
                        }
                        // Status 1 only shows a toast, with no navigation. Tapping your own
                        // comment, where the user_id matches the saved one, does nothing.
                        if (model.user.status == 1) {
                            Toast.makeText(ActivityComment.this, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                        } else if (sp.getInt("user_id", 0) != model.user.user_id) {
                            Intent intent = new Intent(ActivityComment.this, ActivityUserHomePage.class);
                            intent.putExtra("user_id", model.user.user_id);
                            intent.putExtra("nickname", model.user.nickname);
                            startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Holds the two views of a comment row, found once when the holder is created.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView img_head;
        TextView tv_comment;

        ItemViewHolder(View view) {
            super(view);
            img_head = (ImageView) view.findViewById(R.id.img_head);
            tv_comment = (TextView) view.findViewById(R.id.tv_comment);
        }
    }
}
