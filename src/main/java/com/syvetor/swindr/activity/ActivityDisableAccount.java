/*
 * Disables the signed-in user's account after the password is entered. The password goes through
 * MarketUtils.encrypt to the server. On success the saved user data and the cached comments are
 * cleared, and the app restarts at the login or register screen in a new task.
 */
package com.syvetor.swindr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvetor.swindr.R;
import com.syvetor.swindr.SwindrApplication;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityDisableAccount extends ActivityBase implements View.OnClickListener {

	private EditText et_password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_disableaccount);
		SetContentLayout((LinearLayout) findViewById(R.id.layout));
		super.showTopLayout(true);
		super.showTitleOrImage(1);
		super.setTopTitle(getResources().getString(R.string.label_disable_your_account));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.onCreate(savedInstanceState);

		et_password = (EditText) findViewById(R.id.et_password);
		findViewById(R.id.tv_done).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String password = et_password.getText().toString();
		// Only an empty check is done here; the password is not trimmed.
		if (password.equals("")) {
			Toast.makeText(this, R.string.reg_password_empty_tip, Toast.LENGTH_SHORT).show();
		} else {
			DisableAccount(MarketUtils.encrypt(password));
		}
	}

	private void DisableAccount(String password) {
		if (dialog_loading != null) dialog_loading.create().show();
		ApiClient.getApiService().disableAccount(token, password).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null) dialog_loading.DialogStop();
				// The user data in the preferences is cleared, and the shared comment cache is set
				// to null, so nothing of the old account stays for the next sign-in.
				MarketUtils.ClearUserInfo(sp);
				SwindrApplication.getInstance().set_commentInfo(null);
				Intent intent = new Intent(ActivityDisableAccount.this, ActivityLogOrReg.class);
				// NEW_TASK together with CLEAR_TASK removes every screen of the old session, so
				// Back from the login screen cannot return to them.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}

			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				if (dialog_loading != null) dialog_loading.DialogStop();
				super.onFail(call, t, response);
			}
		});
	}
}
