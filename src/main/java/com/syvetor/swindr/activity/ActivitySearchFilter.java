/*
 * Shows the signed-in user's saved search filter and lets them edit it before a search. initData
 * loads the filter row for the stored user id through DbSearchFilter and rebuilds a LocationInfo
 * from its flat fields, then setView fills the labels. The show-me, location and age pickers
 * report their choices back as broadcasts, which MyBroadcastReciver applies to the in-memory
 * filter and its labels. The activity choice comes from a dialog open only to VIP users. Done
 * writes the filter to the database, announces a new search and closes; the back key and the
 * top-left button close without saving.
 */
package com.syvetor.swindr.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvetor.swindr.R;
import com.syvetor.swindr.common.Dialog_DanXuan;
import com.syvetor.swindr.common.Dialog_Model;
import com.syvetor.swindr.common.PopWindow_ChoiseAgeRange;
import com.syvetor.swindr.common.PopWindow_ChoiseArea;
import com.syvetor.swindr.common.PopWindow_ChoiseLiketomeet;
import com.syvetor.swindr.dbutils.DbSearchFilter;
import com.syvetor.swindr.model.City;
import com.syvetor.swindr.model.Country;
import com.syvetor.swindr.model.LocationInfo;
import com.syvetor.swindr.model.SearchFilterInfo;
import com.syvetor.swindr.model.State;
import com.syvetor.swindr.utils.MarketUtils;

public class ActivitySearchFilter extends ActivityBase implements View.OnClickListener{

	private RelativeLayout layout_show_me,layout_location,layout_activity;
	private LinearLayout layout_age_range;
	private TextView tv_show_me,tv_location,tv_activity,tv_min,tv_max,tv_done;
	
	/**
	 * Screen size in pixels, handed to the area picker when it opens.
	 */
	private int ScreenWidth,ScreenHeight;
	
	/**
	 * Working copy of the filter. The click handlers and the receiver change it, and it is written
	 * to the database only when Done is tapped.
	 */
	private SearchFilterInfo searchFilterInfo;
	/**
	 * Seeds the area picker and is replaced by the object carried in each location broadcast.
	 */
	private LocationInfo locationInfo;
	
	private DbSearchFilter dbSearchFilter;
	
	private MyBroadcastReciver myReceiver;
	
	/**
	 * The layout and the base-class title bar are set before super.onCreate. The receiver and
	 * dbSearchFilter must exist before initData, which reads through dbSearchFilter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_searchfilter);
		LinearLayout layout = (LinearLayout)findViewById(R.id.layout);
		SetContentLayout(layout);
		super.showTopLayout(true);
		super.showTitleOrImage(1);
		super.setTopTitle(getResources().getString(R.string.filter));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.onCreate(savedInstanceState);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		ScreenWidth = wm.getDefaultDisplay().getWidth();
		ScreenHeight = wm.getDefaultDisplay().getHeight();
		
		myReceiver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.syvetor.swindr.choiseagerange");
		intentFilter.addAction("com.syvetor.swindr.choiseliketomeet");
		intentFilter.addAction("com.syvetor.swindr.choiselocation");
		// Passing a broadcast permission means only senders that hold it are delivered. The null
		// handler makes onReceive run on the main thread, so it may touch views directly.
		registerReceiver(myReceiver, intentFilter, "com.syvetor.swindr.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		
		dbSearchFilter = new DbSearchFilter(ActivitySearchFilter.this);
		
		initView();
		initData();
		setView();
	}
	
	@Override
	protected void onDestroy() {
		// Undoes the registration made in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}
	
	private void initView(){
		layout_show_me = (RelativeLayout)findViewById(R.id.layout_show_me);
		layout_location = (RelativeLayout)findViewById(R.id.layout_location);
		layout_activity = (RelativeLayout)findViewById(R.id.layout_activity);
		layout_age_range = (LinearLayout)findViewById(R.id.layout_age_range);
		tv_show_me = (TextView)findViewById(R.id.tv_show_me);
		tv_location = (TextView)findViewById(R.id.tv_location);
		tv_activity = (TextView)findViewById(R.id.tv_activity);
		tv_min = (TextView)findViewById(R.id.tv_min);
		tv_max = (TextView)findViewById(R.id.tv_max);
		tv_done = (TextView)findViewById(R.id.tv_done);
		
		layout_show_me.setOnClickListener(this);
		layout_location.setOnClickListener(this);
		layout_activity.setOnClickListener(this);
		layout_age_range.setOnClickListener(this);
		tv_done.setOnClickListener(this);
	}
	
	/**
	 * The user id comes from preferences and defaults to 0. The fields are tested with equals(""),
	 * so they must be non-null strings.
	 */
	private void initData(){
		searchFilterInfo = dbSearchFilter.selectInfoByUserId(sp.getInt("user_id", 0));
		
		locationInfo = new LocationInfo();
		// The country is always built, even when its fields are empty.
		Country country_model = new Country();
		country_model.id = searchFilterInfo.country_id;
		country_model.name = searchFilterInfo.country_name;
		country_model.iso = searchFilterInfo.country_iso;
		locationInfo.country = country_model;
		// An empty id means no state or city was chosen, so that part of locationInfo stays null.
		// The picker and the receiver rely on this.
		if(!searchFilterInfo.state_id.equals("")){
			State state_model = new State();
			state_model.id = searchFilterInfo.state_id;
			state_model.country_id = searchFilterInfo.country_id;
			state_model.name = searchFilterInfo.state_name;
			locationInfo.state = state_model;
		}
		if(!searchFilterInfo.city_id.equals("")){
			City city_model = new City();
			city_model.id = searchFilterInfo.city_id;
			city_model.name = searchFilterInfo.city_name;
			city_model.state_id = searchFilterInfo.state_id;
			locationInfo.city = city_model;
		}
		
	}
	
	/**
	 * The location label uses the most specific level present. City "A" with state "B" gives "A,
	 * B". With no city it shows the state name, a space and the country. With neither it shows the
	 * country alone.
	 */
	private void setView(){
		setView_showme();
		if(!searchFilterInfo.city_name.equals("")){
			tv_location.setText(searchFilterInfo.city_name+", "+searchFilterInfo.state_name);
		}else if(!searchFilterInfo.state_name.equals("")){
			tv_location.setText(searchFilterInfo.state_name+" "+searchFilterInfo.country_name);
		}else{
			tv_location.setText(searchFilterInfo.country_name);
		}
		// The stored activity value is one below the index MarketUtils expects. The dialog handler
		// subtracts the same 1 when it saves a choice.
		tv_activity.setText(MarketUtils.GetFilterActivityByInt(ActivitySearchFilter.this, searchFilterInfo.filter_activity+1));
		tv_min.setText(""+searchFilterInfo.filter_min_age);
		tv_max.setText(""+searchFilterInfo.filter_max_age);
	}
	
	/**
	 * filter_showme holds one '0' or '1' per entry of like_to_meet_content. With three entries,
	 * "101" shows "first,third". If the lengths differ, the label is left empty.
	 */
	private void setView_showme(){
		String[] looking_forArr = getResources().getStringArray(R.array.like_to_meet_content);
		String message = "";
		char[] genderArr = searchFilterInfo.filter_showme.toCharArray();
		if(looking_forArr.length==genderArr.length){
			for (int i=0;i<genderArr.length;i++) {
				if(String.valueOf(genderArr[i]).equals("1")){
					message += looking_forArr[i]+",";
				}
			}
		}
		if(!message.equals("")){
			// Drops the trailing comma that the loop adds after every name.
			message = message.substring(0, message.length()-1);
		}
		tv_show_me.setText(message);
	}

	@Override
	public void onClick(View v) {
		if(v==layout_show_me){
			PopWindow_ChoiseLiketomeet pop = new PopWindow_ChoiseLiketomeet(ActivitySearchFilter.this, searchFilterInfo.filter_showme);
			// Each picker is anchored to layout_bottom. It does not return a value; its result
			// arrives later as a broadcast.
			pop.showPopupWindow(layout_bottom);
		}else if(v==layout_location){
			PopWindow_ChoiseArea pop = new PopWindow_ChoiseArea(ActivitySearchFilter.this, locationInfo, ScreenWidth, ScreenHeight, 1);
			pop.showPopupWindow(layout_bottom);
		}else if(v==layout_activity){
			// A missing or zero is_vip counts as non-VIP. Such users go to ActivityPayVIP when
			// Google Play is supported and otherwise only see a notice.
			if(sp.getInt("is_vip", 0)==0){
				if(MarketUtils.CheckSupportGooglePlay(ActivitySearchFilter.this)){
					Intent intent = new Intent();
					intent.setClass(ActivitySearchFilter.this, ActivityPayVIP.class);
					intent.putExtra("index", 1);
					startActivity(intent);
				}else{
					Dialog_Model.Builder builder_1 = new Dialog_Model.Builder(ActivitySearchFilter.this);
					builder_1.setCannel(true);
					builder_1.setMessage(getResources().getString(R.string.zhifu_tip));
					builder_1.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder_1.create().show();
					
				}
			}else{
				final String[] activityArr = getResources().getStringArray(R.array.activity_content);
				final Dialog_DanXuan.Builder builder1 = new Dialog_DanXuan.Builder(ActivitySearchFilter.this, activityArr);
				builder1.setCannel(true);
				builder1.setChoiseButton(new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The chosen index is stored minus one, the reverse of the +1 in setView.
						searchFilterInfo.filter_activity = builder1.getChoiseIndex()-1;
						tv_activity.setText(builder1.getChoiseContent());
						dialog.dismiss();
					}
				});
				builder1.create().show();
			}
		}else if(v==layout_age_range){
			PopWindow_ChoiseAgeRange pop = new PopWindow_ChoiseAgeRange(ActivitySearchFilter.this, searchFilterInfo.filter_min_age, searchFilterInfo.filter_max_age);
			pop.showPopupWindow(layout_bottom);
		}else if(v==tv_done){
			// With the flag string "000" nothing is saved and the screen stays open.
			if(!searchFilterInfo.filter_showme.equals("000")){
				dbSearchFilter.updateInfoByUserId(searchFilterInfo);
				Intent intent = new Intent();
				// Tells receivers of this action that the saved filter has changed.
				intent.setAction("com.syvetor.swindr.search");
				sendBroadcast(intent);
				finish();
			}
		}
	}
	
	@Override
	public void TopLeftButtonClick() {
		finish();
	}
	
	public class MyBroadcastReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Missing levels are written back as "", the same form initData treats as not chosen.
			// The country fields are replaced only when a country is present.
			if(action.equals("com.syvetor.swindr.choiselocation")){
				locationInfo = (LocationInfo)intent.getSerializableExtra("locationInfo");
				String msg = "";
				if(locationInfo.city!=null){
					searchFilterInfo.city_id = locationInfo.city.id;
					searchFilterInfo.city_name = locationInfo.city.name;
				}else{
					searchFilterInfo.city_id = "";
					searchFilterInfo.city_name = "";
				}
				if(locationInfo.state!=null){
					searchFilterInfo.state_id = locationInfo.state.id;
					searchFilterInfo.state_name = locationInfo.state.name;
				}else{
					searchFilterInfo.state_id = "";
					searchFilterInfo.state_name = "";
				}
				if(locationInfo.country!=null){
					searchFilterInfo.country_id = locationInfo.country.id;
					searchFilterInfo.country_name = locationInfo.country.name;
					searchFilterInfo.country_iso = locationInfo.country.iso;
				}
				if(locationInfo.city!=null){
					msg += (locationInfo.city.name+", "+locationInfo.state.name);
				}else if(locationInfo.state!=null){
					msg += (locationInfo.state.name+", "+locationInfo.country.name);
				}else{
					msg += (locationInfo.country.name);
				}
				tv_location.setText(msg);
			}else if(action.equals("com.syvetor.swindr.choiseagerange")){
				// If an extra is missing, the range falls back to 18 to 59.
				searchFilterInfo.filter_min_age = intent.getIntExtra("min", 18);
				searchFilterInfo.filter_max_age = intent.getIntExtra("max", 59);
				tv_min.setText(""+searchFilterInfo.filter_min_age);
				tv_max.setText(""+searchFilterInfo.filter_max_age);
			}else if(action.equals("com.syvetor.swindr.choiseliketomeet")){
				// Builds the label the same way as setView_showme, from the new flag string.
				searchFilterInfo.filter_showme = intent.getStringExtra("showme");
				String[] looking_forArr = getResources().getStringArray(R.array.like_to_meet_content);
				String message = "";
				char[] genderArr = searchFilterInfo.filter_showme.toCharArray();
				if(looking_forArr.length==genderArr.length){
					for (int i=0;i<genderArr.length;i++) {
						if(String.valueOf(genderArr[i]).equals("1")){
							message += looking_forArr[i]+",";
						}
					}
				}
				if(!message.equals("")){
					message = message.substring(0, message.length()-1);
				}
				tv_show_me.setText(message);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back closes without saving, so unsaved edits to the filter are lost.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
            return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
