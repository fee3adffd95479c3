/*
 * A one-to-one chat screen that uses DbMessage as the single source of what is shown. Every change
 * is written there first, then ShowMessages reloads the newest page * per_page rows into
 * messageVec, which MessageAdapter reads. On open it marks leftover sending rows and shows what is
 * stored. It then fetches server pages with the value selectMinIdByUserId gives as min_id and
 * stores them together. Outgoing text is stored as sending, sent through WsManagerNew and settled
 * by Settle. Incoming socket messages arrive through the registered broadcast receiver. onDestroy
 * unregisters it, closes the store and tells other screens to refresh.
 */
package com.syvetor.swindr.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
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
import com.syvetor.swindr.dbutils.DbMessage;
import com.syvetor.swindr.imagepicker.MultiImageSelectorActivity;
import com.syvetor.swindr.model.MessageInfoSub;
import com.syvetor.swindr.model.MessageInfoSubList;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.utils.AndroidUtils;
import com.syvetor.swindr.utils.CircleTransform;
import com.syvetor.swindr.utils.MarketUtils;
import com.syvetor.swindr.webscoket.ICallback;
import com.syvetor.swindr.webscoket.WsManagerNew;
import com.syvetor.swindr.webscoket.WsSendInfo;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

/**
 * The chat with extra user_id. Messages are kept in DbMessage (type 1 sent, 0 received; state 0
 * sending, 1 sent, 2 failed) and shown from there; the server adds those newer than the stored ones.
 */
public class ActivityMessage extends ActivityBase implements View.OnClickListener {

	/**
	 * Request code for the picture picker; onActivityResult checks it.
	 */
	private static final int REQUEST_IMAGE = 2;

	private SwipeRefreshLayout mSwipeRefreshWidget;
	private RecyclerView listview;
	private EditText et_message;
	private TextView tv_send;
	private ImageView img_pic;

	/**
	 * page grows by one per pull-down and never shrinks. per_page is both the server page size and
	 * the local page size. user_id is 0 when the extra is missing.
	 */
	private int user_id, page = 1, per_page = 20;
	private String photo_url;
	/**
	 * messageVec is replaced, not changed in place, by each ShowMessages. serverVec collects pages
	 * across the chained QueryMessageSubList calls and is emptied once they are stored.
	 */
	private List<MessageInfoSub> messageVec = new ArrayList<MessageInfoSub>();
	private List<MessageInfoSub> serverVec = new ArrayList<MessageInfoSub>();
	private MessageAdapter messageAdapter;
	private DbMessage dbMessage;
	private MyBroadcastReciver myReceiver;
	/**
	 * Formats addtime for messages made on this device, both sent ones and those pushed by the
	 * socket, using the device's default zone.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_message);
		SetContentLayout(findViewById(R.id.layout));
		super.showTopLayout(true);
		super.showTitleOrImage(1);
		super.setTopTitle(getIntent().getStringExtra("nickname"));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.onCreate(savedInstanceState);

		user_id = getIntent().getIntExtra("user_id", 0);
		photo_url = getIntent().getStringExtra("photo_url");
		dbMessage = new DbMessage(this);
		// Messages left sending by an earlier visit will not be confirmed any more.
		dbMessage.updateMessageState();
		myReceiver = new MyBroadcastReciver();
		// Registered here and unregistered in onDestroy; the action must match the one the socket
		// side broadcasts.
		registerReceiver(myReceiver, new IntentFilter("com.syvetor.swindr.messagedetail"));

		initView();
		ShowMessages(true);
		// Runs after ShowMessages, so stored messages appear before the network answers; the
		// store's value is cast to int for the request.
		QueryMessageSubList(1, (int) dbMessage.selectMinIdByUserId(user_id));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
		dbMessage.closeDb();
		Intent intent = new Intent("com.syvetor.swindr.refreshmessage");
		// setPackage keeps the refresh broadcast inside this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void initView() {
		mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
		listview = (RecyclerView) findViewById(R.id.listview);
		et_message = (EditText) findViewById(R.id.et_message);
		tv_send = (TextView) findViewById(R.id.tv_send);
		img_pic = (ImageView) findViewById(R.id.img_pic);
		tv_send.setOnClickListener(this);
		img_pic.setOnClickListener(this);

		// Pulling down shows one more page of older messages.
		mSwipeRefreshWidget.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// For example, page 2 with per_page 20 loads the newest 40 rows. Passing false
				// keeps the list from jumping to the end while reading older messages.
				page++;
				ShowMessages(false);
				// The local read above is synchronous, so the spinner can stop at once.
				mSwipeRefreshWidget.setRefreshing(false);
			}
		});
		listview.setLayoutManager(new LinearLayoutManager(this));
		messageAdapter = new MessageAdapter();
		listview.setAdapter(messageAdapter);
	}

	// The newest page * per_page stored messages, oldest first.
	private void ShowMessages(boolean toEnd) {
		messageVec = dbMessage.selectMessageInfoByUserId(user_id, 1, page * per_page);
		// The query gives newest first. Reversing it puts the newest at the bottom, which is why
		// scrolling to size - 1 shows the latest.
		Collections.reverse(messageVec);
		messageAdapter.notifyDataSetChanged();
		if (toEnd && messageVec.size() > 0) {
			listview.scrollToPosition(messageVec.size() - 1);
		}
	}

	// Page 1 holds the newest messages after min_id; every page is fetched, then all are stored in order.
	private void QueryMessageSubList(final int p, final int min_id) {
		ApiClient.getApiService().queryMessageSubList(token, p, per_page, user_id, min_id).enqueue(new BaseCallback<MessageInfoSubList>() {
			@Override
			protected void onSuccess(Call<Result<MessageInfoSubList>> call, MessageInfoSubList data) {
				// Each later page goes in front of those already collected. With total 45 and
				// per_page 20, pages 1, 2 and 3 are fetched (20 < 45, 40 < 45, then 60 ≥ 45
				// stops). Nothing is stored until the last page arrives.
				serverVec.addAll(0, data.list);
				if (p * per_page < data.total) {
					QueryMessageSubList(p + 1, min_id);
					return;
				}
				for (MessageInfoSub model : serverVec) {
					// A message from the chat partner is received (0); any other sender is this
					// user, so it counts as sent (1).
					model.type = model.from_id == user_id ? 0 : 1;
				}
				dbMessage.insertMessageListBySql(serverVec);
				serverVec.clear();
				ShowMessages(true);
			}
		});
	}

	// Stored at once as sending; the t=message_id reply or the last timeout settles it.
	private void SendMessage(String text) {
		final MessageInfoSub model = new MessageInfoSub();
		// reqId ties the stored row to the socket reply and to Settle. time is reqId in whole
		// seconds: for example, reqId 123456 gives time 123.
		model.reqId = System.currentTimeMillis();
		model.user_id = user_id;
		model.type = 1;
		model.message = text;
		model.time = model.reqId / 1000;
		model.addtime = format.format(new Date(model.reqId));
		dbMessage.insertMessageInfoBySql(model);
		ShowMessages(true);

		WsSendInfo info = new WsSendInfo();
		info.type = "chat";
		info.to_id = String.valueOf(user_id);
		info.text = text;
		info.reqId = model.reqId;
		// The value 10 * 1000 is the timeout passed to sendReq.
		WsManagerNew.getInstance().sendReq(info, new ICallback<String>() {
			@Override
			public void onSuccess(String data) {
				// The reply holds the message's id, or id 0 and the server's error.
				try {
					JSONObject json = new JSONObject(data);
					int id = AndroidUtils.getJsonInt(json, "id", 0);
					// Settle runs before the toast, so the row is already marked failed when the
					// error shows.
					Settle(id, model.reqId);
					if (id == 0) {
						Toast.makeText(ActivityMessage.this, AndroidUtils.getJsonString(json, "error", ""), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFail(final WsSendInfo reqInfo, String error) {
				// Runs on the timeout thread after the last retry.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The failure settles the row by its reqId with id 0, which marks it
						// failed (state 2).
						Settle(0, reqInfo.reqId);
					}
				});
			}
		}, 10 * 1000);
	}

	// Confirmed with the message's id, or failed with 0. Once the chat has closed, the store is
	// opened again for it.
	private void Settle(int id, long reqId) {
		DbMessage db = isDestroyed() ? new DbMessage(getApplicationContext()) : dbMessage;
		if (id > 0) {
			db.updateMessageInfo(id, reqId);
		} else {
			db.updateMessageStateByReqId(reqId, 2);
		}
		// Only the screen's own store leads to a redraw. A store opened after the screen closed is
		// closed again straight after its update.
		if (db == dbMessage) {
			ShowMessages(false);
		} else {
			db.closeDb();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == tv_send) {
			// Text that trims to nothing is not sent. The field is cleared before sending, so a
			// slow reply does not hold the typed text.
			String text = et_message.getText().toString().trim();
			if (text.length() > 0) {
				et_message.setText("");
				SendMessage(text);
			}
		} else if (v == img_pic) {
			Intent intent = new Intent(this, MultiImageSelectorActivity.class);
			// The picker is limited to one picture per message.
			intent.putExtra("max_select_count", 1);
			startActivityForResult(intent, REQUEST_IMAGE);
		}
	}

	// A picture goes as pic_before and its base64 in the text.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
			List<String> paths = data.getStringArrayListExtra("select_result");
			if (paths != null && paths.size() > 0) {
				// The file's stored orientation is passed along so the encoded image comes out
				// upright; an empty result means nothing is sent.
				String base64 = MarketUtils.GetBase64ByImagePath(paths.get(0), MarketUtils.getBitmapDegree(paths.get(0)));
				if (base64.length() > 0) {
					SendMessage(getResources().getString(R.string.pic_before) + base64);
				}
			}
		}
	}

	public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ItemViewHolder> {

		@Override
		public int getItemCount() {
			return messageVec.size();
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ItemViewHolder(LayoutInflater.from(ActivityMessage.this).inflate(R.layout.item_message, parent, false));
		}

		@Override
		public void onBindViewHolder(ItemViewHolder h, int position) {
			final MessageInfoSub model = messageVec.get(position);
			boolean mine = model.type == 1;
			String pic_before = getResources().getString(R.string.pic_before);
			// Whether a message is a picture depends only on this prefix in its text, whether it
			// was sent or received.
			boolean picture = model.message.startsWith(pic_before);
			// The time shows above the first message and after a pause of 5 minutes.
			h.tv_time.setVisibility(position == 0 || model.time - messageVec.get(position - 1).time >= 300 ? View.VISIBLE : View.GONE);
			h.tv_time.setText(model.addtime);
			h.layout_item.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
			h.img_head.setVisibility(mine ? View.GONE : View.VISIBLE);
			if (!mine && photo_url != null && !photo_url.equals("")) {
				Picasso.with(ActivityMessage.this).load(photo_url).placeholder(R.mipmap.head_default)
						.transform(new CircleTransform()).into(h.img_head);
			}
			// The state label shows only on this user's unconfirmed messages: state 0 reads as
			// sending, state 2 as failed.
			h.tv_state.setVisibility(mine && model.state != 1 ? View.VISIBLE : View.GONE);
			h.tv_state.setText(model.state == 2 ? R.string.label_chat_failed : R.string.label_chat_sending);
			h.tv_message.setVisibility(picture ? View.GONE : View.VISIBLE);
			h.tv_message.setText(model.message);
			h.tv_message.setBackgroundColor(mine ? getResources().getColor(R.color.main_color) : Color.WHITE);
			h.tv_message.setTextColor(mine ? Color.WHITE : getResources().getColor(R.color.textcolor_main));
			h.img_picture.setVisibility(picture ? View.VISIBLE : View.GONE);
			if (picture) {
				// Only the text after the prefix is decoded here. The viewer gets the full
				// message, prefix included.
				h.img_picture.setImageBitmap(MarketUtils.base64ToBitmap(model.message.substring(pic_before.length())));
				h.img_picture.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ActivityMessage.this, ActivityShowPicture.class);
						intent.putExtra("base64Pic", model.message);
						startActivity(intent);
					}
				});
			}
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public TextView tv_time, tv_state, tv_message;
			public LinearLayout layout_item;
			public ImageView img_head, img_picture;

			public ItemViewHolder(View itemView) {
				super(itemView);
				tv_time = (TextView) itemView.findViewById(R.id.tv_time);
				tv_state = (TextView) itemView.findViewById(R.id.tv_state);
				tv_message = (TextView) itemView.findViewById(R.id.tv_message);
				layout_item = (LinearLayout) itemView.findViewById(R.id.layout_item);
				img_head = (ImageView) itemView.findViewById(R.id.img_head);
				img_picture = (ImageView) itemView.findViewById(R.id.img_picture);
			}
		}
	}

	// A message from this chat's user, pushed by the socket, is stored and shown at once.
	public class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Pushes from other users are ignored here. The row is stored as already confirmed
			// (state 1) with the server's message id.
			if (intent.getIntExtra("from_id", 0) == user_id) {
				MessageInfoSub model = new MessageInfoSub();
				model.id = intent.getIntExtra("message_id", 0);
				model.user_id = user_id;
				model.message = intent.getStringExtra("content");
				model.time = intent.getLongExtra("time", 0);
				// The pushed time is in seconds, so it is multiplied by 1000 for Date.
				model.addtime = format.format(new Date(model.time * 1000));
				model.state = 1;
				dbMessage.insertMessageInfoBySql(model);
				ShowMessages(true);
			}
		}
	}
}
