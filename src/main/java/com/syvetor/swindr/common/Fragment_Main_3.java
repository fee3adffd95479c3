/*
 * Shows the conversation list, loaded from the server a page at a time into messageInfoVec, which
 * the adapter reads directly. Pull-to-refresh, the empty-list label, a refreshmessage broadcast
 * and a finished delete all go through onRefresh, which resets to page 1; scrolling to the footer
 * goes through onUpLoad. A tap marks a conversation read and opens its chat; a long press confirms
 * and deletes it on the server, then in the local store. The receiver registered in onCreateView
 * is unregistered in onDestroy.
 */
package com.syvetor.swindr.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syvetor.swindr.R;
import com.syvetor.swindr.activity.ActivityMessage;
import com.syvetor.swindr.dbutils.DbMessage;
import com.syvetor.swindr.model.MessageInfo;
import com.syvetor.swindr.model.MessageInfoList;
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

public class Fragment_Main_3 extends Fragment implements SwipeRecyclerView.OnRefreshAndLoadListener {

	private MyBroadcastReciver myReceiver;
	private SwipeRefreshLayout mSwipeRefreshWidget;
	private SwipeRecyclerView listview;
	private TextView tv_noinfo;
	private Context mContext;
	private String token;
	/**
	 * Owned by the fragment and read by the adapter on every bind, so any change must be followed
	 * by notifyDataSetChanged.
	 */
	private List<MessageInfo> messageInfoVec = new ArrayList<MessageInfo>();
	private MessageInfoAdapter messageInfoAdapter;
	/**
	 * Page is 1-based; per_page is how many conversations each request asks for.
	 */
	private int page = 1, per_page = 20;
	/**
	 * One builder for every delete, so its create() also dismisses a spinner left from an earlier
	 * delete.
	 */
	private Dialog_Loading.Builder dialog_loading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getContext();
		// An empty token is sent as is when none is stored.
		token = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("token", "");
		myReceiver = new MyBroadcastReciver();
		// Paired with the unregister in onDestroy; registering again without it would leak the
		// receiver.
		mContext.registerReceiver(myReceiver, new IntentFilter("com.syvetor.swindr.refreshmessage"));
		dialog_loading = new Dialog_Loading.Builder(mContext);
		// Not cancelable, so the user cannot dismiss the spinner while a delete runs.
		dialog_loading.setCannel(false);

		View view = inflater.inflate(R.layout.fragment_main_3, container, false);
		tv_noinfo = (TextView) view.findViewById(R.id.tv_noinfo);
		tv_noinfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onRefresh();
			}
		});
		mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
		mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
		listview = (SwipeRecyclerView) view.findViewById(R.id.listview);
		listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);
		listview.setLayoutManager(new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
		messageInfoAdapter = new MessageInfoAdapter();
		listview.setAdapter(messageInfoAdapter);
		// First load runs with page still at its initial value of 1.
		QueryMessageList();
		return view;
	}

	@Override
	public void onDestroy() {
		mContext.unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	// page 1 replaces the list, a later page is added to it.
	private void QueryMessageList() {
		ApiClient.getApiService().queryMessageList(token, page, per_page).enqueue(new BaseCallback<MessageInfoList>() {
			@Override
			protected void onSuccess(Call<Result<MessageInfoList>> call, MessageInfoList data) {
				mSwipeRefreshWidget.setRefreshing(false);
				// Ends the footer's loading state on both success and failure, so another load can
				// start.
				listview.completeLoad();
				if (page == 1) {
					messageInfoVec.clear();
				}
				messageInfoVec.addAll(data.list);
				// Stops further paging once everything is held: with total 45 and 20 per page,
				// page 3 brings the list to 45 and the footer shows the no-more label.
				if (messageInfoVec.size() >= data.total) {
					listview.completeAllLoad(mContext.getResources().getString(R.string.label_chat_no_more));
				}
				// The label is the only way to retry when the list is empty, since its click calls
				// onRefresh.
				tv_noinfo.setVisibility(messageInfoVec.size() > 0 ? View.GONE : View.VISIBLE);
				messageInfoAdapter.notifyDataSetChanged();
			}

			@Override
			protected void onFail(Call<Result<MessageInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<MessageInfoList>> response) {
				mSwipeRefreshWidget.setRefreshing(false);
				listview.completeLoad();
				// Undoes the increment from onUpLoad, so the next scroll to the footer asks for
				// the same page again; page 1 stays 1.
				if (page > 1) {
					page--;
				}
				super.onFail(call, t, response);
			}
		});
	}

	private void MarkRead(final MessageInfo model) {
		ApiClient.getApiService().markRead(token, model.conv_id).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				// Cleared locally on success rather than refetching the list.
				model.unread_cnt = 0;
				messageInfoAdapter.notifyDataSetChanged();
			}
		});
	}

	// The stored messages of the conversation go with it.
	private void DeleteMessage(final MessageInfo model) {
		// Shown before the request and stopped in both callbacks.
		dialog_loading.create().show();
		ApiClient.getApiService().deleteMessage(token, model.conv_id).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				dialog_loading.DialogStop();
				DbMessage dbMessage = new DbMessage(mContext);
				// Local messages are keyed by the other user's id, not by the conversation id the
				// server uses.
				dbMessage.delMessageInfo(model.with.user_id);
				dbMessage.closeDb();
				// Reloads from page 1 so the removed row disappears and paging restarts.
				onRefresh();
			}

			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				dialog_loading.DialogStop();
				super.onFail(call, t, response);
			}
		});
	}

	@Override
	public void onUpLoad() {
		// Advanced before the request; onFail steps it back if the request fails.
		page++;
		QueryMessageList();
	}

	@Override
	public void onRefresh() {
		page = 1;
		// Lets the footer spin again after an earlier load reached the end.
		messageInfoAdapter.isComplete = false;
		QueryMessageList();
	}

	public class MessageInfoAdapter extends SwipeRecyclerViewAdapter {

		@Override
		public int GetItemCount() {
			return messageInfoVec.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			// The footer and empty view types come from the base adapter; every other type is a
			// conversation row.
			if (viewType == TYPE_FOOTER) {
				// Kept in the base adapter's field so it can update the footer later.
				footerHolder = new FooterViewHolder(LayoutInflater.from(mContext).inflate(R.layout.refresh_footer, parent, false));
				return footerHolder;
			} else if (viewType == TYPE_NULL) {
				return new NullViewHolder(new TextView(mContext));
			}
			return new ItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_message_list, parent, false));
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The footer spins only while more pages may come.
			if (holder instanceof FooterViewHolder) {
				if (!isComplete) {
					((FooterViewHolder) holder).footerRiv.startRotate();
				}
			} else if (holder instanceof ItemViewHolder) {
				final MessageInfo model = messageInfoVec.get(position);
				ItemViewHolder h = (ItemViewHolder) holder;
				h.tv_name.setText(model.with.nickname);
				String message = model.last_message.message;
				// A last message starting with the picture prefix is shown as a fixed picture
				// label instead of its text.
				h.tv_message.setText(message.startsWith(getResources().getString(R.string.pic_before))
						? getResources().getString(R.string.label_chat_picture) : message);
				h.tv_time.setText(model.last_message.addtime);
				h.tv_unread_cnt.setVisibility(model.unread_cnt > 0 ? View.VISIBLE : View.GONE);
				h.tv_unread_cnt.setText(String.valueOf(model.unread_cnt));
				// Only non-empty URLs are loaded; the image is cropped to a circle with the
				// default head as placeholder.
				if (!model.with.photo_url.equals("")) {
					Picasso.with(mContext).load(model.with.photo_url).placeholder(R.mipmap.head_default)
							.transform(new CircleTransform()).into(h.img_head);
				}
				h.layout_item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Marks read only when there is something unread, saving a request.
						if (model.unread_cnt > 0) {
							MarkRead(model);
						}
						Intent intent = new Intent();
						intent.setClass(mContext, ActivityMessage.class);
						// Passes the other user's details to the chat screen.
						intent.putExtra("user_id", model.with.user_id);
						intent.putExtra("nickname", model.with.nickname);
						intent.putExtra("photo_url", model.with.photo_url);
						intent.putExtra("is_vip", model.with.is_vip);
						intent.putExtra("is_other_side_sent", model.with.is_other_side_sent);
						startActivity(intent);
					}
				});
				h.layout_item.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
						builder.setCannel(true);
						builder.setTitle(getResources().getString(R.string.message_delete_tip));
						builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								DeleteMessage(model);
							}
						});
						builder.create().show();
						// Returning true consumes the long press, so the click handler does not
						// also fire.
						return true;
					}
				});
			}
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public LinearLayout layout_item;
			public ImageView img_head;
			public TextView tv_name, tv_message, tv_time, tv_unread_cnt;

			public ItemViewHolder(View itemView) {
				super(itemView);
				layout_item = (LinearLayout) itemView.findViewById(R.id.layout_item);
				img_head = (ImageView) itemView.findViewById(R.id.img_head);
				tv_name = (TextView) itemView.findViewById(R.id.tv_name);
				tv_message = (TextView) itemView.findViewById(R.id.tv_message);
				tv_time = (TextView) itemView.findViewById(R.id.tv_time);
				tv_unread_cnt = (TextView) itemView.findViewById(R.id.tv_unread_cnt);
			}
		}
	}

	public class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any refreshmessage broadcast reloads the list from page 1.
			onRefresh();
		}
	}
}
