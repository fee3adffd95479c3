/*
 * Edits the user's looking-for settings: who to meet, age range, and drinking and smoking
 * preferences, then saves them to the server. Starting values come from shared preferences in
 * setView. Drinking and smoking use single-choice dialogs that update the fields directly.
 * Who-to-meet and age range open popup windows, and their fields change only when
 * MyBroadcastReciver gets a matching broadcast; the receiver is registered in onCreate and
 * unregistered in onDestroy. Done checks the fields, sends them, reloads the user info, broadcasts
 * a refresh and closes.
 */
package com.syvetor.swindr.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvetor.swindr.R;
import com.syvetor.swindr.SwindrApplication;
import com.syvetor.swindr.common.Dialog_DanXuan;
import com.syvetor.swindr.common.PopWindow_ChoiseAgeRange;
import com.syvetor.swindr.common.PopWindow_ChoiseLiketomeet;
import com.syvetor.swindr.model.UserInfo;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityUpdateLookingfor extends ActivityBase implements View.OnClickListener {
	
	private LinearLayout layout_interested_in;
	private RelativeLayout layout_like_to_meet,layout_like_drink,layout_like_smoke;
	private TextView tv_like_to_meet,tv_min,tv_max,tv_like_drink,tv_like_smoke,tv_done;
	
	/**
	 * like_to_meet is a string of '0'/'1' flags, one per like_to_meet_content entry, where "000"
	 * means none chosen; drinking and smoking are 1-based indexes into their arrays.
	 */
	private String like_to_meet;
	private int min_age;
	private int max_age;
	private int like_drink;
	private int like_smoke;
	private MyBroadcastReciver myReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These defaults last only until setView overwrites them from preferences later in
		// onCreate.
		like_to_meet = "000";
		min_age= 18;
		max_age = 59;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_updatelookingfor);
		LinearLayout container = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(container);
		
		super.showTopLayout(true);
		super.showTitleOrImage(1);
		super.setTopTitle(getResources().getString(R.string.looking_for));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		
		super.onCreate(savedInstanceState);
		
		//注册广播
		myReceiver = new MyBroadcastReciver();
		IntentFilter myFilter = new IntentFilter();
		myFilter.addAction("com.syvetor.swindr.choiseagerange");
		myFilter.addAction("com.syvetor.swindr.choiseliketomeet");
		// With a broadcast permission, only senders holding it reach the receiver; it stays
		// registered for the activity's life so popup results can arrive.
		registerReceiver(myReceiver, myFilter, "com.syvetor.swindr.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		
		initView();
		// initView must precede setView, which writes into the text views.
		setView();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}
	
	private void initView() {
		layout_like_to_meet = (RelativeLayout) findViewById(R.id.layout_like_to_meet);
		tv_like_to_meet = (TextView) findViewById(R.id.tv_like_to_meet);
		layout_interested_in = (LinearLayout) findViewById(R.id.layout_interested_in);
		tv_min = (TextView) findViewById(R.id.tv_min);
		tv_max = (TextView) findViewById(R.id.tv_max);
		layout_like_drink = (RelativeLayout) findViewById(R.id.layout_like_drink);
		layout_like_smoke = (RelativeLayout) findViewById(R.id.layout_like_smoke);
		tv_like_drink = (TextView) findViewById(R.id.tv_like_drink);
		tv_like_smoke = (TextView) findViewById(R.id.tv_like_smoke);
		tv_done = (TextView) findViewById(R.id.tv_done);
		
		layout_like_to_meet.setOnClickListener(this);
		layout_interested_in.setOnClickListener(this);
		layout_like_drink.setOnClickListener(this);
		layout_like_smoke.setOnClickListener(this);
		tv_done.setOnClickListener(this);
	}
	
	private void setView() {
		like_to_meet = sp.getString("lookfor_dating_type", "000");
		setView_like_to_meet();
		
		// Missing ages read as 0 here, not the 18 and 59 set in onCreate, and are shown as 0.
		min_age = sp.getInt("lookfor_min_age", 0);
		max_age = sp.getInt("lookfor_max_age", 0);
		tv_min.setText(""+min_age);
		tv_max.setText(""+max_age);
		
		// A missing preference defaults to 1, which shows the first array entry.
		like_drink = sp.getInt("lookfor_drinking", 1);
		String[] like_drinkArr = getResources().getStringArray(R.array.drink_content_1);
		tv_like_drink.setText(like_drinkArr[like_drink-1]);
		
		like_smoke = sp.getInt("lookfor_smoking", 1);
		String[] like_smokeArr = getResources().getStringArray(R.array.smoke_content_1);
		tv_like_smoke.setText(like_smokeArr[like_smoke-1]);
	}
	
	// like_to_meet holds one '0'/'1' flag per entry of like_to_meet_content
	private void setView_like_to_meet() {
		String[] like_to_meetArr = getResources().getStringArray(R.array.like_to_meet_content);
		String message = "";
		char[] genderArr = like_to_meet.toCharArray();
		// Flags and entries are matched by position: "101" with three entries gives the first and
		// third joined by a comma. If the lengths differ, nothing is listed and the text is empty.
		if (like_to_meetArr.length==genderArr.length) {
			for (int i = 0; i < genderArr.length; i++) {
				if (String.valueOf(genderArr[i]).equals("1")) {
					message=message+like_to_meetArr[i]+",";
				}
			}
		}
		// Drops the trailing comma left by the loop.
		if (!message.equals("")) {
			message = message.substring(0, message.length()-1);
		}
		tv_like_to_meet.setText(message);
	}
	
	private void UpdateLookfor() {
		if (dialog_loading!=null) {
			dialog_loading.create().show();
		}
		// On success, stops the loading dialog and reloads the user info; on failure, stops it and
		// defers to BaseCallback.
		ApiClient.getApiService().updateUserLookfor(token,like_to_meet, min_age, max_age, like_drink, like_smoke)
		.enqueue(new BaseCallback<Void>() {
			
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading!=null) {
					dialog_loading.DialogStop();
				}
				GetUserInfo();
			}
			
			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				if (dialog_loading!=null) {
					dialog_loading.DialogStop();
				}
				super.onFail(call, t, response);
			}
		});
	}
	
	private void GetUserInfo() {
    	// Same reload as after a profile edit: caches the user info, broadcasts the refresh action
    	// and closes this screen, or stays open on failure.
    	ApiClient.getApiService().getUserInfo(token,1).enqueue(new BaseCallback<UserInfo>() {
			@Override
			protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
				UserInfo userInfo = data;
				MarketUtils.SaveUserInfo(sp, userInfo);
				SwindrApplication.getInstance().set_commentInfo(userInfo.comments);
				Intent intent = new Intent();
				intent.setAction("com.syvetor.swindr.refreshuserinfo");
				sendBroadcast(intent);
				finish();
			}

			@Override
			protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {
				super.onFail(call, t, response);
			}
		});
    }
	
	@Override
	public void TopLeftButtonClick() {
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		Dialog_DanXuan.Builder builder;
		if (v==layout_like_to_meet) {
			// The popup gets the current flags; like_to_meet changes only when the
			// choiseliketomeet broadcast reaches MyBroadcastReciver.
			PopWindow_ChoiseLiketomeet pop = new PopWindow_ChoiseLiketomeet(ActivityUpdateLookingfor.this, like_to_meet);
			pop.showPopupWindow(layout_bottom);
		}else if (v==layout_interested_in) {
			// The popup gets the current range; min_age and max_age change only when the
			// choiseagerange broadcast arrives.
			PopWindow_ChoiseAgeRange pop = new PopWindow_ChoiseAgeRange(ActivityUpdateLookingfor.this, min_age, max_age);
			pop.showPopupWindow(layout_bottom);
		}else if (v==layout_like_drink) {
			String[] like_drinkArr = getResources().getStringArray(R.array.drink_content_1);
			builder = new Dialog_DanXuan.Builder(ActivityUpdateLookingfor.this, like_drinkArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					like_drink = builder.getChoiseIndex();
					tv_like_drink.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		}else if (v==layout_like_smoke) {
			String[] like_smokeArr = getResources().getStringArray(R.array.smoke_content_1);
			builder = new Dialog_DanXuan.Builder(ActivityUpdateLookingfor.this, like_smokeArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					like_smoke = builder.getChoiseIndex();
					tv_like_smoke.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		}else if (v==tv_done) {
			// Done silently does nothing when no meet option is set (empty or "000") or drinking
			// or smoking is 0.
			if (like_to_meet.equals("")||like_to_meet.equals("000")||like_drink==0||like_smoke==0) {
				return;
			}else {
				UpdateLookfor();
			}
		}
	}
	
	/**
	 * Inner receiver, so it can write this activity's fields and views directly.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.syvetor.swindr.choiseagerange")) {
				// Missing extras fall back to 18 and 59.
				min_age = intent.getIntExtra("min", 18);
				max_age = intent.getIntExtra("max", 59);
				tv_min.setText(""+min_age);
				tv_max.setText(""+max_age);
			}else if (action.equals("com.syvetor.swindr.choiseliketomeet")) {
				// Formats the new flags into text the same way as setView_like_to_meet.
				like_to_meet = intent.getStringExtra("showme");
				String[] like_to_meetArr = getResources().getStringArray(R.array.like_to_meet_content);
				String message = "";
				char[] genderArr = like_to_meet.toCharArray();
				if (like_to_meetArr.length==genderArr.length) {
					for (int i = 0; i < genderArr.length; i++) {
						if (String.valueOf(genderArr[i]).equals("1")) {
							message=message+like_to_meetArr[i]+",";
						}
					}
				}
				if (!message.equals("")) {
					message = message.substring(0, message.length()-1);
				}
				tv_like_to_meet.setText(message);
			}
		}
		
	}
}
