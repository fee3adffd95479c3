/*
 * Settings menu. Each row opens its own screen, and the privacy and terms rows reuse
 * ActivityDefaultWeb with a title and a page address. Exit asks for confirmation, calls the logout
 * API, then clears the local session and returns to ActivityLogOrReg.
 */
package com.syvetor.swindr.activity;

import android.content.DialogInterface;
import android.content.Intent;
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
import com.syvetor.swindr.common.Dialog_Model;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

public class ActivitySetting extends ActivityBase implements View.OnClickListener{

	private RelativeLayout layout_notifications,layout_blocked_profiles,layout_email_address,layout_change_password;
	private RelativeLayout layout_send_us_feedback,layout_disable_your_account,layout_about,layout_privacy_policy,layout_terms_conditions;
	private TextView tv_exit;
	
	/**
	 * The layout and the base-class title bar are configured before super.onCreate, the same order
	 * the other screens use.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
		LinearLayout layout = (LinearLayout)findViewById(R.id.layout);
		SetContentLayout(layout);
		super.showTopLayout(true);
		super.showTitleOrImage(1);
		super.setTopTitle(getResources().getString(R.string.setting));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.onCreate(savedInstanceState);
		
		initView();
		
	}
	
	private void initView(){
		layout_notifications = (RelativeLayout)findViewById(R.id.layout_notifications);
		layout_blocked_profiles = (RelativeLayout)findViewById(R.id.layout_blocked_profiles);
		layout_email_address = (RelativeLayout)findViewById(R.id.layout_email_address);
		layout_change_password = (RelativeLayout)findViewById(R.id.layout_change_password);
		layout_send_us_feedback = (RelativeLayout)findViewById(R.id.layout_send_us_feedback);
		layout_disable_your_account = (RelativeLayout)findViewById(R.id.layout_disable_your_account);
		layout_about = (RelativeLayout)findViewById(R.id.layout_about);
		layout_privacy_policy = (RelativeLayout)findViewById(R.id.layout_privacy_policy);
		layout_terms_conditions = (RelativeLayout)findViewById(R.id.layout_terms_conditions);
		tv_exit = (TextView)findViewById(R.id.tv_exit);
		
		layout_notifications.setOnClickListener(this);
		layout_blocked_profiles.setOnClickListener(this);
		layout_email_address.setOnClickListener(this);
		layout_change_password.setOnClickListener(this);
		layout_send_us_feedback.setOnClickListener(this);
		layout_disable_your_account.setOnClickListener(this);
		layout_about.setOnClickListener(this);
		layout_privacy_policy.setOnClickListener(this);
		layout_terms_conditions.setOnClickListener(this);
		tv_exit.setOnClickListener(this);
	}
	
	/**
	 * token and dialog_loading come from the base class. Both callbacks run the same steps, so the
	 * local sign-out happens whether the server accepts the logout or the request fails.
	 */
	private void LogOut(){
		if(dialog_loading!=null) dialog_loading.create().show();
		ApiClient.getApiService().logout(token).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if(dialog_loading!=null) dialog_loading.DialogStop();
				// Clears the stored user data in preferences and the cached comment info held by
				// the application.
				MarketUtils.ClearUserInfo(sp);
				SwindrApplication.getInstance().set_commentInfo(null);
				Intent intent = new Intent();
				intent.setClass(ActivitySetting.this, ActivityLogOrReg.class);
				ActivitySetting.this.startActivity(intent);
				// Finishing removes the settings screen, so Back from the login screen does not
				// return here.
				ActivitySetting.this.finish();
			}
			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				if(dialog_loading!=null) dialog_loading.DialogStop();
				MarketUtils.ClearUserInfo(sp);
				SwindrApplication.getInstance().set_commentInfo(null);
				Intent intent = new Intent();
				intent.setClass(ActivitySetting.this, ActivityLogOrReg.class);
				ActivitySetting.this.startActivity(intent);
				ActivitySetting.this.finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if(v==layout_notifications){
			Intent intent = new Intent();
			intent.setClass(ActivitySetting.this, ActivityNotifications.class);
			startActivity(intent);
		}else if(v==layout_blocked_profiles){
			Intent intent = new Intent();
			intent.setClass(ActivitySetting.this, ActivityBlockedUsers.class);
			startActivity(intent);
		}else if(v==layout_email_address){
			Intent intent = new Intent();
			intent.setClass(ActivitySetting.this, ActivityChangeEmail.class);
			startActivity(intent);
		}else if(v==layout_change_password){
			Intent intent = new Intent();
			intent.setClass(ActivitySetting.this, ActivityChangePassword.class);
			startActivity(intent);
		}else if(v==layout_send_us_feedback){
			Intent intent = new Intent();
			intent.setClass(ActivitySetting.this, ActivityFeedback.class);
			startActivity(intent);
		}else if(v==layout_disable_your_account){
			Intent intent = new Intent();
			intent.setClass(ActivitySetting.this, ActivityDisableAccount.class);
			startActivity(intent);
		}else if(v==tv_exit){
			// Logout starts only after the positive button is tapped. Cancel just closes the
			// dialog.
			Dialog_Model.Builder builder = new Dialog_Model.Builder(ActivitySetting.this);
			builder.setCannel(true);
			builder.setTitle(getResources().getString(R.string.sign_out_tip));
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LogOut();
					dialog.dismiss();
				}
			});
			builder.create().show();
		}else if(v==layout_about){
			Intent intent = new Intent();
			intent.setClass(ActivitySetting.this, ActivityAbout.class);
			startActivity(intent);
		}else if(v==layout_privacy_policy){
			// ActivityDefaultWeb reads the title and url extras to show a page.
			Intent intent = new Intent();
			intent.setClass(ActivitySetting.this, ActivityDefaultWeb.class);
			intent.putExtra("title", getResources().getString(R.string.privacy_policy));
			intent.putExtra("url", "https://app.example/privacy.html");
			startActivity(intent);
		}else if(v==layout_terms_conditions){
			Intent intent = new Intent();
			intent.setClass(ActivitySetting.this, ActivityDefaultWeb.class);
			intent.putExtra("title", getResources().getString(R.string.terms_conditions));
			intent.putExtra("url", "https://app.example/terms.html");
			startActivity(intent);
		}
	}
	
	@Override
	public void TopLeftButtonClick() {
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back and the top-left button both just close the screen.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
            return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
