/*
 * Lets the user write a moment, checks its length locally and posts it with the stored token.
 * After a successful post it broadcasts refresh_moment and closes the screen. A failure leaves the
 * screen and the typed text in place.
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

public class ActivityPostMoment extends ActivityBase implements View.OnClickListener {

    private EditText et_content;
    private TextView tv_done;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_postmoment);
        LinearLayout base_content = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(base_content);
        super.showTopLayout(true);
        super.showTitleOrImage(1);
        super.setTopTitle(getResources().getString(R.string.moment));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);

        super.onCreate(savedInstanceState);

        initView();
    }

    private void initView() {
        et_content = (EditText) findViewById(R.id.et_content);
        tv_done = (TextView) findViewById(R.id.tv_done);

        tv_done.setOnClickListener(this);
    }

    private void SendMoment(String moment) {
        // The second loading dialog is shown while the request runs and is stopped in both
        // callbacks.
        if (dialog_loading_1 != null) {
            dialog_loading_1.create().show();
        }
        ApiClient.getApiService().postMoment(token, moment).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.DialogStop();
                }
                // The text is cleared and the broadcast sent before finish, so receivers can
                // reload the moment list.
                et_content.setText("");
                Intent intent = new Intent();
                intent.setAction("com.syvetor.swindr.refresh_moment");
                sendBroadcast(intent);

                finish();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.DialogStop();
                }
                // On failure the text is not cleared, so the user can retry without retyping.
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
        if (keyCode == KeyEvent.KEYCODE_BACK) {   //监控/拦截/屏蔽返回键
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == tv_done) {
            // The text is trimmed before the checks, so whitespace-only input counts as empty. A
            // trimmed length of 200 is accepted and 201 is refused, and the trimmed text is what
            // gets sent.
            String moment = et_content.getEditableText().toString().trim();
            if (moment.equals("")) {
                Toast.makeText(ActivityPostMoment.this, getResources().getString(R.string.moment_empty_tip), Toast.LENGTH_SHORT).show();
            } else if (moment.length() > 200) {
                Toast.makeText(ActivityPostMoment.this, getResources().getString(R.string.moment_length_tip), Toast.LENGTH_SHORT).show();
            } else {
                SendMoment(moment);
            }
        }
    }
}
