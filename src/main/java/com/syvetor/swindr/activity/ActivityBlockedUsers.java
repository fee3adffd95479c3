/*
 * Lists the users the signed-in user has blocked, loading per_page at a time, and lets each one be
 * unblocked. A pull-to-refresh goes back to page 1, and a scroll to the end asks for the next
 * page. Both paths go through QueryBlockUsers, and its success path ends in setView, which chooses
 * between the empty text and the list footer. Unblocking removes the row on the device and lowers
 * total, so the count check in setView stays consistent without loading the list again.
 */
package com.syvetor.swindr.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetor.swindr.R;
import com.syvetor.swindr.common.WrapContentLinearLayoutManager;
import com.syvetor.swindr.model.UserInfo;
import com.syvetor.swindr.model.UserInfoList;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.recyclerview.SwipeRecyclerView;
import com.syvetor.swindr.recyclerview.SwipeRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityBlockedUsers extends ActivityBase implements SwipeRecyclerView.OnRefreshAndLoadListener {

	private SwipeRefreshLayout swipe_refresh_widget;
	private SwipeRecyclerView listview;
	private TextView tv_noinfo;
	private List<UserInfo> userInfoVec = new ArrayList<>();
	private BlockedUsersAdapter adapter;
	/**
	 * total is the server's count of all blocked users, not the size of one page. It starts at 0
	 * until the first answer arrives.
	 */
	private int page = 1, per_page = 20, total;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_blockedusers);
		SetContentLayout((LinearLayout) findViewById(R.id.layout));
		super.showTopLayout(true);
		super.showTitleOrImage(1);
		super.setTopTitle(getResources().getString(R.string.label_blocked_profiles));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.onCreate(savedInstanceState);

		tv_noinfo = (TextView) findViewById(R.id.tv_noinfo);
		swipe_refresh_widget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
		swipe_refresh_widget.setColorSchemeResources(R.color.color1);
		listview = (SwipeRecyclerView) findViewById(R.id.listview);
		listview.setOnRefreshAndLoadListener(swipe_refresh_widget, this);
		listview.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		// The first page is requested once the views exist; the list is filled when the answer
		// comes back.
		QueryBlockUsers();
	}

	@Override
	public void onRefresh() {
		page = 1;
		QueryBlockUsers();
	}

	@Override
	public void onUpLoad() {
		// Reads the next page. The current rows stay, and new ones are appended in onSuccess.
		page++;
		QueryBlockUsers();
	}

	private void QueryBlockUsers() {
		ApiClient.getApiService().queryBlockUserList(token, page, per_page).enqueue(new BaseCallback<UserInfoList>() {
			@Override
			protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
				swipe_refresh_widget.setRefreshing(false);
				total = data.total;
				// On page 1 the list is cleared and a fresh adapter is set. This means adapter is
				// only non-null after the first successful load, and rows, and so UnblockUser,
				// exist only after that.
				if (page == 1) {
					userInfoVec.clear();
					listview.setAdapter(adapter = new BlockedUsersAdapter());
				}
				// A null users field adds no rows, but total is still updated.
				if (data.users != null) userInfoVec.addAll(data.users);
				adapter.notifyDataSetChanged();
				setView();
			}

			@Override
			protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
				swipe_refresh_widget.setRefreshing(false);
				listview.completeLoad();
				super.onFail(call, t, response);
			}
		});
	}

	/**
	 * The loaded count is compared with the server total. For example, with 20 of 45 loaded,
	 * completeLoad leaves more pages to fetch. With 45 of 45 loaded, completeAllLoad marks the
	 * end. An empty list also shows tv_noinfo.
	 */
	private void setView() {
		tv_noinfo.setVisibility(userInfoVec.isEmpty() ? View.VISIBLE : View.GONE);
		if (userInfoVec.size() >= total) {
			listview.completeAllLoad("");
		} else {
			listview.completeLoad();
		}
	}

	/**
	 * Shows the loading dialog while the request runs and stops it on both success and failure.
	 */
	private void UnblockUser(final UserInfo model) {
		if (dialog_loading != null) dialog_loading.create().show();
		ApiClient.getApiService().unblockUser(token, model.user_id).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null) dialog_loading.DialogStop();
				// The row is removed by object identity, and total drops by one to match. For
				// example, 3 rows with total 3 become 2 of 2, so setView still marks the list as
				// fully loaded.
				userInfoVec.remove(model);
				total--;
				adapter.notifyDataSetChanged();
				setView();
			}

			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				if (dialog_loading != null) dialog_loading.DialogStop();
				super.onFail(call, t, response);
			}
		});
	}

	public class BlockedUsersAdapter extends SwipeRecyclerViewAdapter {

		@Override
		public int GetItemCount() {
			return userInfoVec.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			// TYPE_FOOTER and TYPE_NULL come from SwipeRecyclerViewAdapter. The footer holder is
			// kept in footerHolder. Every other type is a user row.
			if (viewType == TYPE_FOOTER) {
				return footerHolder = new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, parent, false));
			} else if (viewType == TYPE_NULL) {
				return new NullViewHolder(new TextView(parent.getContext()));
			}
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_blockeduser, parent, false)) {};
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof FooterViewHolder) {
				FooterViewHolder h = (FooterViewHolder) holder;
				// Once isComplete is set, the spinner is hidden and the footer text is blanked.
				h.footerRiv.setVisibility(isComplete ? View.GONE : View.VISIBLE);
				if (isComplete) h.footerTv.setText("");
			} else if (!(holder instanceof NullViewHolder)) {
				final UserInfo model = userInfoVec.get(position);
				((TextView) holder.itemView.findViewById(R.id.tv_name)).setText(model.nickname);
				// The listener captures this row's model, so the click unblocks the user the row
				// was bound to.
				holder.itemView.findViewById(R.id.tv_unblock).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UnblockUser(model);
					}
				});
			}
		}
	}
}
