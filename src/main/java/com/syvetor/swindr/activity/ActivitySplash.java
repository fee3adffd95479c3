/*
 * Picks the first screen after launch from the stored login and the server's copy of the profile.
 * If the saved token or secret is empty, it queues the login/register screen at once. Otherwise it
 * fetches the user's info, saves it, hands its comments to the application, and queues either the
 * more-info screen (no plus data or empty bio) or the main screen. If the fetch fails, it clears
 * the saved user data and queues login/register. Every route goes through a delayed message to
 * mHandler, so the splash always shows for at least the delay.
 */
package com.syvetor.swindr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Window;
import android.widget.LinearLayout;

import com.syvetor.swindr.R;
import com.syvetor.swindr.SwindrApplication;
import com.syvetor.swindr.model.UserInfo;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.utils.MarketUtils;
import com.umeng.analytics.MobclickAgent;

import retrofit2.Call;
import retrofit2.Response;

public class ActivitySplash extends ActivityBase {

    /**
     * These three codes are the message "what" values that handleMessage switches on; each one
     * maps to one navigation method.
     */
    private static final int GO_HOME = 1000;
    private static final int GO_LogOrReg = 1001;
    private static final int GO_MoreInfo = 1002;
    /**
     * The delay starts only once the route is chosen, so on the network path the splash lasts for
     * the request time plus 2000 ms.
     */
    private static final long SPLASH_DELAY_MILLIS = 2000;

    private String latitude, longitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before any content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(false);
        super.onCreate(savedInstanceState);

        //umeng统计
        MobclickAgent.setScenarioType(ActivitySplash.this, MobclickAgent.EScenarioType.E_UM_NORMAL);

        init();
    }

    private void init() {
        // A missing key reads back as empty, so the first launch after install takes the
        // login/register branch.
        token = sp.getString("token", "");
        secret = sp.getString("secret", "");

        // Either value being empty is enough to skip the server entirely.
        if (token.equals("") || secret.equals("")) {
            mHandler.sendEmptyMessageDelayed(GO_LogOrReg, SPLASH_DELAY_MILLIS);
        } else {
            // Only the token is sent with the profile request; the secret is checked here but not
            // passed on.
            GetUserInfo();
        }
    }

    /**
     * Each message starts its target screen and finishes this one, so back never returns to the
     * splash. Each path posts only one message; once the user has left with back, it does nothing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case GO_HOME:
                    goHome();
                    break;
                case GO_LogOrReg:
                    goLogOrReg();
                    break;
                case GO_MoreInfo:
                    goMoreInfo();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void goHome() {
        Intent intent = new Intent(ActivitySplash.this, ActivityMain.class);
        startActivity(intent);
        finish();
    }

    private void goLogOrReg() {
        Intent intent = new Intent(ActivitySplash.this, ActivityLogOrReg.class);
        startActivity(intent);
        finish();
    }

    private void goMoreInfo() {
        Intent intent = new Intent(ActivitySplash.this, ActivityMoreInfo.class);
        startActivity(intent);
        finish();
    }

    private void GetUserInfo() {

        // The request runs asynchronously, and one of the two callbacks below posts the single
        // navigation message.
        ApiClient.getApiService().getUserInfo(token, 1).enqueue(new BaseCallback<UserInfo>() {
            @Override
            protected void onSuccess(Call<Result<UserInfo>> call, UserInfo userInfo) {
                // The fresh profile is written to preferences before any screen is queued, so it
                // is stored by the time the delay ends.
                MarketUtils.SaveUserInfo(sp, userInfo);

                SwindrApplication.getInstance().set_commentInfo(userInfo.comments);

                // For example, if plus is present but its bio is "", the user is sent to the
                // more-info screen rather than to the main screen.
                if (userInfo.plus == null || userInfo.plus.bio.equals("")) {
                    mHandler.sendEmptyMessageDelayed(GO_MoreInfo, SPLASH_DELAY_MILLIS);
                } else {
                    mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
                }
            }

            @Override
            protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t,
                                  @Nullable Response<Result<UserInfo>> response) {
                // Both a network error and an error response end here, and the stored user data is
                // wiped before the user is sent to sign in again.
                MarketUtils.ClearUserInfo(sp);
                mHandler.sendEmptyMessageDelayed(GO_LogOrReg, SPLASH_DELAY_MILLIS);
            }
        });
    }
}
