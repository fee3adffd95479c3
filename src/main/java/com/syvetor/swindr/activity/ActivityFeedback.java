/*
 * Sends a feedback text to the server with the user's token. Done trims the text and refuses it if
 * empty. The loading dialog is shown during the request. Success shows a toast and closes the
 * screen, and failure leaves the text in place for another try.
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

import retrofit2.Call;
import retrofit2.Response;

public class ActivityFeedback extends ActivityBase implements View.OnClickListener {

	private EditText et_content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feedback);
		SetContentLayout((LinearLayout) findViewById(R.id.layout));
		super.showTopLayout(true);
		super.showTitleOrImage(1);
		super.setTopTitle(getResources().getString(R.string.label_send_us_feedback));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.onCreate(savedInstanceState);

		et_content = (EditText) findViewById(R.id.et_content);
		findViewById(R.id.tv_done).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Trimmed before the empty check, so text made only of spaces is refused, and the trimmed
		// form is what is sent.
		String content = et_content.getText().toString().trim();
		if (content.equals("")) {
			Toast.makeText(this, R.string.feedback_empty_tip, Toast.LENGTH_SHORT).show();
		} else {
			FeedBack(content);
		}
	}

	private void FeedBack(String content) {
		if (dialog_loading != null) dialog_loading.create().show();
		ApiClient.getApiService().feedBack(token, content).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null) dialog_loading.DialogStop();
				Toast.makeText(ActivityFeedback.this, R.string.successfully, Toast.LENGTH_SHORT).show();
				// The screen closes only on success. On failure it stays open with the text kept
				// in the field.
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
