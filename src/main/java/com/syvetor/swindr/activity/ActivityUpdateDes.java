/*
 * Edits the user's profile text, using the "type" extra to pick the mode: 1 edits tagline and bio,
 * 2 edits the date idea. setView shows only that mode's inputs and pre-fills them from
 * preferences. Pressing Done trims and checks each field, then sends one update request while a
 * loading dialog is shown. On success the new values are written back to preferences, a
 * refresh-user-info broadcast is sent, and the screen closes. On failure the dialog is closed, the
 * base callback handles the error, and the screen stays open.
 */
package com.syvetor.swindr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.swindr.R;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;

import retrofit2.Call;
import retrofit2.Response;

/******
 * @see 修改用户个人资料界面
 *      (tagline)，(bio)，(date_idea)
 * 
 */

public class ActivityUpdateDes extends ActivityBase implements View.OnClickListener{

	private LinearLayout layout_tagline, layout_bio, layout_date_idea;
	private EditText et_tagline, et_bio, et_date_idea;
	private TextView tv_done;
	
	/**
	 * Any value other than 1 or 2 leaves all three layouts as inflated, and Done then does
	 * nothing.
	 */
	private int type; // 1 更新tagline 和 bio ；2 更新 date idea

	
	/**
	 * These hold the trimmed values captured in onClick; the success callbacks read them again
	 * when saving to preferences, so they must be set before a request is sent.
	 */
	private String tagline;
	private String bio;
	private String date_idea;
	
	private void initParam(){
		// The default is 1, so an intent without the extra opens the tagline/bio editor.
		type = getIntent().getIntExtra("type", 1);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_updatedes);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(layout);
		super.showTopLayout(true);
		super.showTitleOrImage(1);
		super.setTopTitle(getResources().getString(R.string.profile_edit));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.onCreate(savedInstanceState);
		// The order matters: type must be read and the views found before setView branches on type
		// and fills the inputs.
		initParam();
		initView();
		setView();
	}
	
	private void initView(){
		layout_tagline = (LinearLayout) findViewById(R.id.layout_tagline);
		layout_bio = (LinearLayout) findViewById(R.id.layout_bio);
		layout_date_idea = (LinearLayout) findViewById(R.id.layout_date_idea);
		et_tagline = (EditText) findViewById(R.id.et_tagline);
		et_bio = (EditText) findViewById(R.id.et_bio);
		et_date_idea = (EditText) findViewById(R.id.et_date_idea);
		tv_done = (TextView) findViewById(R.id.tv_done);
		tv_done.setOnClickListener(this);
	}
	
	private void setView(){
		if(type == 1){
			layout_tagline.setVisibility(View.VISIBLE);
			layout_bio.setVisibility(View.VISIBLE);
			layout_date_idea.setVisibility(View.GONE);
			// Pre-filling means Done can resend unchanged text, and an empty stored value simply
			// leaves the field blank.
			et_tagline.setText(sp.getString("tagline", ""));
			et_bio.setText(sp.getString("bio", ""));
		}else if(type == 2){
			layout_tagline.setVisibility(View.GONE);
			layout_bio.setVisibility(View.GONE);
			layout_date_idea.setVisibility(View.VISIBLE);
			et_date_idea.setText(sp.getString("date_idea", ""));
		}
	}
	
	
	@Override
	public void TopLeftButtonClick() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed by returning true and closes the screen directly; every other
		// key is passed to the base class.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	private void UpdateUserDes(){
		// The loading dialog is shown only if the base class supplied one, and both callbacks
		// guard the same way before stopping it.
		if (dialog_loading != null) {
			dialog_loading.create().show();
		}
		// The call passes bio before tagline, and both always go together even if only one
		// changed.
		ApiClient.getApiService().updateUserBio(token, bio, tagline).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				// editor is a shared field that is re-fetched from sp for each save; apply writes
				// in the background.
				editor = sp.edit();
				editor.putString("bio", bio);
				editor.putString("tagline", tagline);
				editor.apply();

				Intent intent = new Intent();
				// Any receiver registered for this action can reload the profile, which now
				// matches the values just saved locally.
				intent.setAction("com.syvetor.swindr.refreshuserinfo");
				sendBroadcast(intent);

				finish();
			}

			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t,
								  @Nullable Response<Result<Void>> response) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				// The screen is not closed here, so the typed text stays and the user can press
				// Done again.
				super.onFail(call, t, response);
			}
		});
	}
	
	private void UpdateUserDateIdea(){
		if (dialog_loading != null) {
			dialog_loading.create().show();
		}
		// The date idea takes the same path as the bio update but uses a separate endpoint and a
		// single preference key.
		ApiClient.getApiService().updateUserDateIdea(token, date_idea).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				editor = sp.edit();
				editor.putString("date_idea", date_idea);
				editor.apply();

				Intent intent = new Intent();
				intent.setAction("com.syvetor.swindr.refreshuserinfo");
				sendBroadcast(intent);

				finish();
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

	@Override
	public void onClick(View v) {
		if(v == tv_done){
			if(type == 1){
				// Checks run in order and stop at the first failure; for example, a tagline of "
				// " trims to "", shows tip 1, and the bio is never read.
				tagline = et_tagline.getEditableText().toString().trim();
				if(tagline.equals("")){
					Toast.makeText(ActivityUpdateDes.this, getResources().getString(R.string.tell_us_more_tip_1), Toast.LENGTH_SHORT).show();
					return;
				}
				bio = et_bio.getEditableText().toString().trim();
				if(bio.equals("")){
					Toast.makeText(ActivityUpdateDes.this, getResources().getString(R.string.tell_us_more_tip_2), Toast.LENGTH_SHORT).show();
					return;
				}
				UpdateUserDes();
			}else if(type == 2){
				date_idea = et_date_idea.getEditableText().toString().trim();
				if(date_idea.equals("")){
					Toast.makeText(ActivityUpdateDes.this, getResources().getString(R.string.tell_us_more_tip_3), Toast.LENGTH_SHORT).show();
					return;
				}
				UpdateUserDateIdea();
			}
		}
	}
	
}
