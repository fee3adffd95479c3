/*
 * Edits the user's nickname and location. setView pre-fills the nickname and builds a LocationInfo
 * from the stored country, state and city ids and names. Tapping the location row opens
 * PopWindow_ChoiseArea. The chosen location returns as a broadcast, which MyBroadcastReciver uses
 * to replace locationInfo and the label. On Done, the nickname is checked and the ids are taken
 * from locationInfo, then the basic-info update is sent. After that succeeds, the full profile is
 * fetched again and saved, a refresh broadcast is sent, and the screen closes.
 */
package com.syvetor.swindr.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.swindr.R;
import com.syvetor.swindr.SwindrApplication;
import com.syvetor.swindr.common.PopWindow_ChoiseArea;
import com.syvetor.swindr.model.City;
import com.syvetor.swindr.model.Country;
import com.syvetor.swindr.model.LocationInfo;
import com.syvetor.swindr.model.State;
import com.syvetor.swindr.model.UserInfo;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

/******
 * @see 修改用户个人资料界面
 *      (nickname)，(country_id)，(state_id)，(city_id)
 * 
 */

public class ActivityUpdateInfo extends ActivityBase implements View.OnClickListener {

	private RelativeLayout layout_nickname, layout_location;
	private EditText et_nickname;
	private TextView tv_location, tv_done;

	private LocationInfo locationInfo;
	private String nickname;
	/**
	 * These start from preferences in setView and are overwritten from locationInfo just before
	 * each update request.
	 */
	private String country_id, state_id, city_id;
	
	/**
	 * The display size in pixels is read once in onCreate and passed to the area picker popup.
	 */
	private int ScreenWidth, ScreenHeight;
	
	/**
	 * It is registered in onCreate and unregistered in onDestroy, so a location choice is only
	 * received while this screen exists.
	 */
	private MyBroadcastReciver myReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_updateinfo);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(layout);
		super.showTopLayout(true);
		super.showTitleOrImage(1);
		super.setTopTitle(getResources().getString(R.string.profile_edit));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.onCreate(savedInstanceState);

		myReceiver = new MyBroadcastReciver();
		IntentFilter intentFilter_getlocation = new IntentFilter();
		intentFilter_getlocation.addAction("com.syvetor.swindr.choiselocation");
		// Passing a broadcast permission means only senders that hold that permission can deliver
		// this action to the receiver.
		registerReceiver(myReceiver, intentFilter_getlocation, "com.syvetor.swindr.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		ScreenWidth = wm.getDefaultDisplay().getWidth();
		ScreenHeight = wm.getDefaultDisplay().getHeight();

		initView();
		setView();
	}
	
	@Override
	protected void onDestroy() {
		// This pairs with the registration in onCreate; without it the receiver would stay
		// registered after the activity is gone.
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	private void initView() {
		layout_location = (RelativeLayout) findViewById(R.id.layout_location);
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		tv_location = (TextView) findViewById(R.id.tv_location);
		tv_done = (TextView) findViewById(R.id.tv_done);
		layout_location.setOnClickListener(this);
		tv_done.setOnClickListener(this);
	}

	private void setView() {
		et_nickname.setText(sp.getString("nickname", ""));
		String country = sp.getString("country_name", "");
		String state = sp.getString("state_name", "");
		String city = sp.getString("city_name", "");
		country_id = sp.getString("country_id", "");
		state_id = sp.getString("state_id", "");
		city_id = sp.getString("city_id", "");
		String country_iso = sp.getString("country_iso", "");
		// After this, locationInfo and all three of its parts are non-null, though their ids and
		// names may be empty strings.
		locationInfo = new LocationInfo();
		Country countryModel = new Country();
		countryModel.id = country_id;
		countryModel.name = country;
		countryModel.iso = country_iso;
		locationInfo.country = countryModel;
		State stateModel = new State();
		stateModel.id = state_id;
		stateModel.country_id = country_id;
		stateModel.name = state;
		locationInfo.state = stateModel;
		City cityModel = new City();
		cityModel.id = city_id;
		cityModel.name = city;
		cityModel.state_id = state_id;
		locationInfo.city = cityModel;
		// The label uses the most specific part available: a non-empty city gives "city, state",
		// otherwise a non-empty state gives "state, country", and otherwise the country is shown
		// alone. For example, city "", state "S" and country "C" give "S, C".
		if(!city.equals("")){
			tv_location.setText(city + ", " + state);
		}else if(!state.equals("")){
			tv_location.setText(state + ", " + country);
		}else{
			tv_location.setText(country);
		}
	}

	@Override
	public void TopLeftButtonClick() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void UpdateUserInfo() {
		if (dialog_loading != null) {
			dialog_loading.create().show();
		}
		// The loading dialog covers only this request; it is stopped before GetUserInfo starts, so
		// the re-fetch runs with no indicator.
		ApiClient.getApiService().updateUserBasicInfo(token, nickname, country_id, state_id, city_id).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				// The update response carries no data, so the profile is fetched again to refresh
				// preferences and the application's comment list.
				GetUserInfo();
			}

			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t,
								  @Nullable Response<Result<Void>> response) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				super.onFail(call, t, response);
			}
		});
	}

	private void GetUserInfo() {
		ApiClient.getApiService().getUserInfo(token, 1).enqueue(new BaseCallback<UserInfo>() {
			@Override
			protected void onSuccess(Call<Result<UserInfo>> call, UserInfo userInfo) {
				MarketUtils.SaveUserInfo(sp, userInfo);

				SwindrApplication.getInstance().set_commentInfo(userInfo.comments);

				// The refresh broadcast and closing happen only after the re-fetch succeeds. If
				// the re-fetch fails, the screen stays open and shows the error.
				Intent intent = new Intent();
				intent.setAction("com.syvetor.swindr.refreshuserinfo");
				sendBroadcast(intent);

				finish();
			}

			@Override
			protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t,
								  @Nullable Response<Result<UserInfo>> response) {
				// This only delegates to the base handling, so the update is already on the server
				// while the local copy stays old.
				super.onFail(call, t, response);
			}
		});

	}

	@Override
	public void onClick(View v) {
		if (v == layout_location) {
			// The popup receives the current selection; its result comes back through the
			// choiselocation broadcast, not through a return value.
			PopWindow_ChoiseArea pop = new PopWindow_ChoiseArea(this, locationInfo, ScreenWidth, ScreenHeight);
			pop.showPopupWindow(layout_bottom);
		} else if (v == tv_done) {
			nickname = et_nickname.getEditableText().toString().trim();
			if(nickname.equals("")){
				Toast.makeText(ActivityUpdateInfo.this, getResources().getString(R.string.reg_nickname_empty_tip), Toast.LENGTH_SHORT).show();
				return;
			}
			// A null country keeps the id loaded from preferences, while a null state or city is
			// sent as "0". For example, a selection with state null sends state_id "0" and city_id
			// "0".
			if (locationInfo.country != null) {
				country_id = locationInfo.country.id;
			}
			if (locationInfo.state != null) {
				state_id = locationInfo.state.id;
			} else {
				state_id = "0";
			}
			if (locationInfo.city != null) {
				city_id = locationInfo.city.id;
			} else {
				city_id = "0";
			}
			UpdateUserInfo();
		}

	}
	
	
	public class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.syvetor.swindr.choiselocation")) {
				// The whole object is replaced, so the next Done press sends the ids from this
				// selection.
				locationInfo =  (LocationInfo) intent.getSerializableExtra("locationInfo");
				String msg = "";
				// The label follows the same city, state, country order as setView, but here a
				// part may be null as well as empty.
				if (locationInfo.city != null && !locationInfo.city.name.equals("")) {
					msg += locationInfo.city.name + ", " + locationInfo.state.name;
				} else if (locationInfo.state != null
						&& !locationInfo.state.name.equals("")) {
					msg += locationInfo.state.name + ", " + locationInfo.country.name;
				} else {
					msg += locationInfo.country.name;
				}
				tv_location.setText(msg);
		    }
		}

	}

}
