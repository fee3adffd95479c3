/*
 * Changes the signed-in user's password. Done checks that the old and new fields are filled and
 * that the confirm field matches the new one. It then sends both passwords through
 * MarketUtils.encrypt to the server. The screen closes with a success toast only when the server
 * accepts.
 */
package com.syvetor.swindr.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvetor.swindr.R;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityChangePassword extends ActivityBase implements View.OnClickListener {

	private EditText et_old_password, et_new_password, et_confirm_password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_changepassword);
		SetContentLayout((LinearLayout) findViewById(R.id.layout));
		super.showTopLayout(true);
		super.showTitleOrImage(1);
		super.setTopTitle(getResources().getString(R.string.label_change_password));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.onCreate(savedInstanceState);

		et_old_password = (EditText) findViewById(R.id.et_old_password);
		et_new_password = (EditText) findViewById(R.id.et_new_password);
		et_confirm_password = (EditText) findViewById(R.id.et_confirm_password);
		findViewById(R.id.tv_done).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String old_password = et_old_password.getText().toString();
		String new_password = et_new_password.getText().toString();
		// Either empty field gives the same empty-password toast. The confirm field is not checked
		// on its own, but if the new password is filled it must equal the confirm field.
		if (old_password.equals("") || new_password.equals("")) {
			Toast.makeText(this, R.string.reg_password_empty_tip, Toast.LENGTH_SHORT).show();
		} else if (!new_password.equals(et_confirm_password.getText().toString())) {
			Toast.makeText(this, R.string.password_equal_tip, Toast.LENGTH_SHORT).show();
		} else {
			// The plain texts are compared first, and only then encrypted. The confirm value is
			// never sent.
			ChangePassword(MarketUtils.encrypt(old_password), MarketUtils.encrypt(new_password));
		}
	}

	private void ChangePassword(String old_password, String new_password) {
		if (dialog_loading != null) dialog_loading.create().show();
		ApiClient.getApiService().changePassword(token, old_password, new_password).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				// The loading dialog shown in ChangePassword is stopped on both paths before
				// anything else happens.
				if (dialog_loading != null) dialog_loading.DialogStop();
				Toast.makeText(ActivityChangePassword.this, R.string.successfully, Toast.LENGTH_SHORT).show();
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
