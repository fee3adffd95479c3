/*
 * Shows two on/off switches, for push and email notifications, whose states are stored in
 * preferences as 0 or 1, with 1 as the default. A tap sends the opposite value to the server. Only
 * after a successful reply is that value stored and the switch redrawn, so the stored state
 * follows what the server accepted. Back and the top-left button both close the screen.
 */
package com.syvetor.swindr.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvetor.swindr.R;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityNotifications extends ActivityBase implements View.OnClickListener {

    private ImageView img_push,img_email;
    /**
     * Cached copies of the stored values. onClick reads them to choose the value to send, and
     * setView refreshes them.
     */
    private int push_notification;
    private int email_notification;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The top bar and content layout are configured before super.onCreate is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notifications);
        LinearLayout base_content = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(base_content);
        super.showTopLayout(true);
        super.showTitleOrImage(1);
        super.setTopTitle(getResources().getString(R.string.notifications));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);

        super.onCreate(savedInstanceState);

        initView();
        setView();
    }

    private void initView() {
        img_push = (ImageView) findViewById(R.id.img_push);
        img_email = (ImageView) findViewById(R.id.img_email);

        img_push.setOnClickListener(this);
        img_email.setOnClickListener(this);
    }

    private void setView() {
        push_notification = sp.getInt("push_notification", 1);
        email_notification = sp.getInt("email_notification",1);
        // Only 0 and 1 are drawn. Any other stored value leaves the icon as the layout set it, and
        // onClick then sends nothing.
        if (push_notification == 0) {
            img_push.setImageResource(R.mipmap.switch_off);
        } else if (push_notification == 1) {
            img_push.setImageResource(R.mipmap.switch_on);
        }
        if (email_notification==0){
            img_email.setImageResource(R.mipmap.switch_off);
        }else if (email_notification==1){
            img_email.setImageResource(R.mipmap.switch_on);
        }
    }

    private void setNotification(final String type, final int value) {
        // The loading dialog is shown while the request runs and is stopped in both callbacks.
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().pushSwitch(token, type, value).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                // type chooses which key is written, and value is the one that was sent. For
                // example, tapping push while it is 1 sends 0 and stores 0.
                if (type.equals("push_notification")) {
                    editor = sp.edit();
                    editor.putInt("push_notification", value);
                    editor.apply();
                }else if (type.equals("email_notification")){
                    editor = sp.edit();
                    editor.putInt("email_notification", value);
                    editor.apply();
                }
                setView();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                // On failure nothing is stored, so the switch keeps its previous state.
                super.onFail(call, t, response);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v==img_push){
            if (push_notification == 1){
                setNotification("push_notification",0);
            }else if (push_notification == 0){
                setNotification("push_notification",1);
            }
        }else if (v==img_email){
            if (email_notification == 1){
                setNotification("email_notification",0);
            }else if (email_notification == 0){
                setNotification("email_notification",1);
            }
        }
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
}
