/*
 * Registration screen that gathers a nickname, email, password with confirmation, a location, an
 * account type and agreement consent, then submits them through `ApiClient.createUser`. The
 * location comes one of two ways. The first is automatic: the last known device position is
 * reverse-geocoded over HTTP into `currCountry`, `currState` and `currCity`, a "getlocation"
 * broadcast follows, and the receiver resolves those names to a `LocationInfo` through
 * `locationLookup`. The second is manual: `PopWindow_ChoiseArea` reports the user's pick back
 * through a "choiselocation" broadcast. Both paths end by setting the shared `locationInfo` field,
 * which submission requires. The receiver is registered in `onCreate` and unregistered in
 * `onDestroy`.
 */
package com.syvetor.swindr.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.swindr.R;
import com.syvetor.swindr.common.Dialog_DanXuan;
import com.syvetor.swindr.common.HttpUtil;
import com.syvetor.swindr.common.PopWindow_ChoiseArea;
import com.syvetor.swindr.model.LocationInfo;
import com.syvetor.swindr.model.UserInfo;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.utils.AndroidUtils;
import com.syvetor.swindr.utils.MarketUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegister extends ActivityBase implements View.OnClickListener{

    private RelativeLayout layout_location,layout_account_type;
    private TextView tv_location,tv_account_type,tv_xieyi,tv_reg;
    private ImageView img_xieyi;
    /**
     * Screen size read in `onCreate` and passed to every area pop-up.
     */
    private int ScreenWidth,ScreenHeight;
    private MyBroadcastReciver myReceiver;
    /**
     * The `curr*` names are filled by `showResponse` from the geocode reply. `latitude` and
     * `longitude` are only set when a last known position exists, and they are sent to
     * `createUser` as they stand, so they stay null if the location was picked manually.
     */
    private String currCountry,currState,currCity,longitude,latitude;
    /**
     * Null until a lookup or manual pick succeeds. While null, registration is refused, and
     * tapping the location row retries automatic detection instead of opening the picker.
     */
    private LocationInfo locationInfo;
    /**
     * Copied from `locationInfo` at submission; a missing state or city is sent as "0".
     */
    private String  country_id,state_id,city_id;
    /**
     * Index from the account-type dialog; the value 0 is treated as "not chosen" and blocks
     * submission.
     */
    private int gender = 0;

    private EditText et_nickname,et_email,et_password,et_confirmpassword;
    private String nickname = "",email = "",password = "";
    /**
     * Agreement checkbox state: 1 means agreed, 0 not agreed, toggled by tapping `img_xieyi`.
     */
    private int is_click = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before any content view is set, so this
        // must stay ahead of `setContentView`.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);
        LinearLayout container=(LinearLayout)findViewById(R.id.layout);
        SetContentLayout(container);

        showTopLayout(true);
        showTitleOrImage(1);
        setTopTitle(getResources().getString(R.string.welcome));
        SetIsShowLeftButton(true);
        SetLeftButtonBG(R.mipmap.btn_back);
        SetIsShowRightButton(false);
        SetIsShowRightTextview(false);

        super.onCreate(savedInstanceState);

        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvetor.swindr.getlocation");
        intentFilter.addAction("com.syvetor.swindr.choiselocation");
        // One receiver serves both location actions. The permission argument limits delivery to
        // senders holding that permission, and the null scheduler runs `onReceive` on the main
        // thread, which its view updates rely on.
        registerReceiver(myReceiver, intentFilter, "com.syvetor.swindr.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        ScreenHeight = wm.getDefaultDisplay().getHeight();

        // `initView` must run first because `setView_xieyi` writes into `tv_xieyi`, which
        // `initView` looks up.
        initView();
        setView_xieyi();
    }

    /**
     * Unregisters the receiver registered in `onCreate` so it is not leaked past this activity.
     */
    protected void onDestroy() {
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }


    /**
     * The activity itself handles clicks for the location row, account-type row, agreement image
     * and register button; `onClick` tells them apart by view identity.
     */
    private void initView(){
        et_nickname = (EditText)findViewById(R.id.et_nickname);
        et_email = (EditText)findViewById(R.id.et_email);
        et_password = (EditText)findViewById(R.id.et_password);
        et_confirmpassword = (EditText)findViewById(R.id.et_confirmpassword);

        layout_location = (RelativeLayout)findViewById(R.id.layout_location);
        tv_location = (TextView)findViewById(R.id.tv_location);
        layout_account_type = (RelativeLayout)findViewById(R.id.layout_account_type);
        tv_account_type = (TextView)findViewById(R.id.tv_account_type);
        img_xieyi = (ImageView)findViewById(R.id.img_xieyi);
        tv_xieyi = (TextView)findViewById(R.id.tv_xieyi);
        tv_reg = (TextView)findViewById(R.id.tv_reg);

        layout_location.setOnClickListener(this);
        layout_account_type.setOnClickListener(this);
        img_xieyi.setOnClickListener(this);
        tv_reg.setOnClickListener(this);

    }

    /**
     * Builds the agreement sentence and makes the terms and policy words clickable. For example,
     * with tip "Agree to", terms "Terms" and policy "Policy", the text is "Agree to Terms and
     * Policy", so the terms span covers 9–14 and the policy span 19–25. `indexOf` takes the first
     * match, so a word that already appears inside the tip would be spanned there.
     */
    private void setView_xieyi(){

        String agreement_info = getResources().getString(R.string.agreement_tip_1);
        String agreement_1 = getResources().getString(R.string.terms);
        String agreement_2 = getResources().getString(R.string.policy);
        agreement_info += " "+agreement_1+" and "+agreement_2;
        int start1 = agreement_info.indexOf(agreement_1);
        int end1 = agreement_info.indexOf(agreement_1)+agreement_1.length();
        int start2 = agreement_info.indexOf(agreement_2);
        int end2 = agreement_info.indexOf(agreement_2)+agreement_2.length();

        SpannableString spanableInfo = new SpannableString(agreement_info);
        spanableInfo.setSpan(new Clickable(termsListener), start1,end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //设置部份字符的点击事件
        spanableInfo.setSpan(new Clickable(policyListener), start2,end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //设置部份字符的点击事件
        tv_xieyi.setText(spanableInfo);
        // Without `LinkMovementMethod`, taps on the `TextView` are never routed to the
        // `ClickableSpan` handlers.
        tv_xieyi.setMovementMethod(LinkMovementMethod.getInstance());



    }
    /**
     * Span that forwards its click to an ordinary `View.OnClickListener`, and draws its text in
     * the agreement colour without an underline.
     */
    class Clickable extends ClickableSpan {
        private final View.OnClickListener mListener;
        public Clickable(View.OnClickListener listener) {
            mListener = listener;
        }
        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(getResources().getColor(R.color.textcolor_xieyi));
        }
    }

    /**
     * Opens the shared web screen, passing a title and page URL as extras; `policyListener` below
     * does the same for the privacy page.
     */
    private View.OnClickListener termsListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(ActivityRegister.this,ActivityDefaultWeb.class);
            intent.putExtra("title", getResources().getString(R.string.terms));
            intent.putExtra("url","https://site.example/terms.html");
            startActivity(intent);
        }
    };
    private View.OnClickListener policyListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(ActivityRegister.this,ActivityDefaultWeb.class);
            intent.putExtra("title", getResources().getString(R.string.policy));
            intent.putExtra("url","https://site.example/privacy.html");
            startActivity(intent);

        }
    };



    /**
     * Prefers GPS, then network, then passive among the enabled providers; with none enabled, the
     * manual picker opens instead. Only existing permissions are checked and none are requested,
     * so with neither fine nor coarse permission granted, or with no cached position, the picker
     * opens as well.
     */
    private void GetLocationInfo(){
        String locationProvider = "";
        LocationManager mlocationmanager = (LocationManager) getSystemService
                (Context.LOCATION_SERVICE);
        List<String> prividerLists = mlocationmanager.getProviders(true);
        if (prividerLists.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (prividerLists.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else if(prividerLists.contains(LocationManager.PASSIVE_PROVIDER)){
            locationProvider = LocationManager.PASSIVE_PROVIDER;
        }else{
            openChoiseAreaPop();
            return;
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            Location location = mlocationmanager.getLastKnownLocation(locationProvider);
            if(location != null) {
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());
                // The geocode base URL can be overridden by a system property. For example,
                // latitude 40.5 and longitude -3.25 give the query
                // "?latlng=40.5,-3.25&sensor=false&language=en_us".
                String url = String.format(System.getProperty("swindr.geocode", "http://maps.google.cn/maps/api/geocode/json") + "?latlng=%s,%s&sensor=false&language=en_us", latitude, longitude);
                sendLocationAdressRequest(url);
            }else {
                openChoiseAreaPop();
            }
        }else {
            openChoiseAreaPop();
        }


    }



    //打开地区选择框
    private void openChoiseAreaPop(){
        // The pop-up receives the current `locationInfo` (possibly null) and is anchored at
        // `layout_bottom`, which comes from the base activity.
        PopWindow_ChoiseArea pop = new PopWindow_ChoiseArea(ActivityRegister.this,locationInfo,ScreenWidth,ScreenHeight);
        pop.showPopupWindow(layout_bottom);
    }


    /**
     * Shows the loading dialog while the geocode request runs. On failure it only stops the
     * dialog, so nothing further happens until the user taps the location row again.
     */
    private void sendLocationAdressRequest(String address){
        if(dialog_loading!=null){
            dialog_loading.create().show();
        }
        HttpUtil.sendOkHttpRequest(address, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                // The body is parsed whatever the HTTP status, and the broadcast goes out even if
                // parsing found nothing. In that case the lookup runs with whatever `curr*` values
                // were already held, which are null at first.
                if(response!=null){
                    final String responseData = response.body().string();
                    // Parsing happens before the broadcast so the receiver reads the freshly set
                    // `curr*` fields.
                    showResponse(responseData);
                    //发送广播，获取地区信息
                    Intent intent = new Intent();
                    intent.setAction("com.syvetor.swindr.getlocation");
                    sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Reads only the first geocode result and classifies each address component by the first entry
     * of its "types" array. For example, types ["locality","political"] with short_name "X" sets
     * `currCity` to "X". Malformed JSON returns silently, and components that are absent leave
     * their field unchanged.
     */
    private void showResponse (String response){
        JSONObject object = null;
        try {
            object = new JSONObject(response);
        } catch (JSONException e) {
            return;
        }
        try{
            JSONArray jsonArray = AndroidUtils.getJsonArray(object,"results");
            if(jsonArray.length() > 0){
                JSONArray address_components = jsonArray.getJSONObject(0).getJSONArray("address_components");
                if(address_components.length() > 0) {
                    for (int i = 0; i < address_components.length(); i++) {
                        JSONObject subJsonObiect = address_components.getJSONObject(i);
                        JSONArray tempArr = AndroidUtils.getJsonArray(subJsonObiect, "types");
                        if (tempArr.getString(0).equals("locality")) {
                            currCity = AndroidUtils.getJsonString(subJsonObiect, "short_name", "");
                        } else if (tempArr.getString(0).equals("administrative_area_level_1")) {
                            currState = AndroidUtils.getJsonString(subJsonObiect, "short_name", "");
                        } else if (tempArr.getString(0).equals("country")) {
                            currCountry = AndroidUtils.getJsonString(subJsonObiect, "short_name", "");
                        }
                    }
                }

            }
        }catch (JSONException e){}
    }

    /**
     * The top-left button and the back key both simply close the screen without any confirmation.
     */
    @Override
    public void TopLeftButtonClick() {
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            finish();
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public void onClick(View v) {
        // Automatic detection runs only while no location is held; after that, tapping reopens the
        // picker seeded with the current `locationInfo`.
        if(v == layout_location){
            if(locationInfo == null){
                GetLocationInfo();
            }else {
                openChoiseAreaPop();
            }
        }else if(v == layout_account_type){
            // Single-choice dialog over the account-type string array; the chosen index becomes
            // `gender`, and its label is shown in the row.
            final String[] xingbieArr=getResources().getStringArray(R.array.xingbie);
            final Dialog_DanXuan.Builder builder=new Dialog_DanXuan.Builder(ActivityRegister.this, xingbieArr);
            builder.setCannel(true);
            builder.setChoiseButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    gender = builder.getChoiseIndex();
                    tv_account_type.setText(builder.getChoiseContent());
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }else if(v == img_xieyi){
            if(is_click == 0){
                is_click = 1;
                img_xieyi.setImageResource(R.mipmap.reg_agree_yes);
            }else if(is_click == 1){
                is_click = 0;
                img_xieyi.setImageResource(R.mipmap.reg_agree_no);
            }
        }else if(v == tv_reg){
            //提交注册请求
            nickname = et_nickname.getEditableText().toString().trim();
            // Checks run in this order and stop at the first failure with a toast: nickname,
            // email, password, confirmation, match, location, account type, agreement. All inputs
            // are trimmed, so surrounding spaces in a password are dropped.
            if(nickname.equals("")){
                Toast.makeText(ActivityRegister.this,getResources().getString(R.string.reg_nickname_empty_tip),Toast.LENGTH_SHORT).show();
                return;
            }
            email = et_email.getEditableText().toString().trim();
            if(email.equals("")){
                Toast.makeText(ActivityRegister.this,getResources().getString(R.string.reg_email_empty_tip),Toast.LENGTH_SHORT).show();
                return;
            }
            password = et_password.getEditableText().toString().trim();
            if(password.equals("")){
                Toast.makeText(ActivityRegister.this,getResources().getString(R.string.reg_password_empty_tip),Toast.LENGTH_SHORT).show();
                return;
            }
            String password_confirm = et_confirmpassword.getEditableText().toString().trim();
            if(password_confirm.equals("")){
                Toast.makeText(ActivityRegister.this,getResources().getString(R.string.reg_password_confirm_empty_tip),Toast.LENGTH_SHORT).show();
                return;
            }
            if(! password.equals(password_confirm)){
                Toast.makeText(ActivityRegister.this,getResources().getString(R.string.password_equal_tip),Toast.LENGTH_SHORT).show();
                return;
            }
            if(locationInfo == null){
                Toast.makeText(ActivityRegister.this,getResources().getString(R.string.reg_location_empty_tip),Toast.LENGTH_SHORT).show();
                return;
            }else {
                // `country_id` is only assigned when a country exists; otherwise it keeps its
                // previous value, which is null on first use.
                if(locationInfo.country != null){
                    country_id = locationInfo.country.id;
                }
                if(locationInfo.state != null){
                    state_id = locationInfo.state.id;
                }else {
                    state_id = "0";
                }
                if(locationInfo.city != null) {
                    city_id = locationInfo.city.id;
                }else {
                    city_id = "0";
                }
            }
            if(gender == 0){
                Toast.makeText(ActivityRegister.this,getResources().getString(R.string.reg_account_type_empty_tip),Toast.LENGTH_SHORT).show();
                return;
            }
            if(is_click == 0){
                Toast.makeText(ActivityRegister.this,getResources().getString(R.string.xieyi_agree_tip),Toast.LENGTH_SHORT).show();
                return;
            }

            if(dialog_loading!=null){
                dialog_loading.create().show();
            }
            // The password goes through `MarketUtils.encrypt` before sending, while the
            // coordinates are sent as raw strings.
            ApiClient.getApiService().createUser(gender, nickname, country_id, state_id, city_id, email, MarketUtils.encrypt(password),  longitude,  latitude).enqueue(new BaseCallback<UserInfo>() {
                @Override
                protected void onSuccess(retrofit2.Call<Result<UserInfo>> call, UserInfo data) {
                    if(dialog_loading!=null){
                        dialog_loading.DialogStop();
                    }
                    // On success the returned user is stored via `sp` and the next profile screen
                    // opens. This activity is not finished, so it stays on the back stack.
                    MarketUtils.SaveUserInfo_Login(sp,data);
                    Intent intent = new Intent();
                    intent.setClass(ActivityRegister.this, ActivityMoreInfo.class);
                    startActivity(intent);
                }

                @Override
                protected void onFail(retrofit2.Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable retrofit2.Response<Result<UserInfo>> response) {
                    if(dialog_loading!=null){
                        dialog_loading.DialogStop();
                    }
                    // After stopping the dialog, error reporting is left to `BaseCallback`'s
                    // default handling.
                    super.onFail(call, t, response);
                }
            });


        }
    }

    /**
     * Turns both location broadcasts into a stored `locationInfo` and a label of the form "city,
     * state", "state, country" or "country", depending on which parts are present.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.syvetor.swindr.getlocation")){
                // Resolves the geocoded names to server-side location records. A null result or a
                // failure clears `locationInfo` and falls back to the manual picker.
                ApiClient.getApiService().locationLookup(currCountry,currState,currCity).enqueue(new BaseCallback<LocationInfo>() {
                    @Override
                    protected void onSuccess(retrofit2.Call<Result<LocationInfo>> call, LocationInfo data) {
                        locationInfo =data;
                        if(locationInfo!=null) {
                            if(locationInfo.city != null){
                                tv_location.setText(locationInfo.city.name+", "+locationInfo.state.name);
                            }else if(locationInfo.state != null){
                                tv_location.setText(locationInfo.state.name+", "+locationInfo.country.name);
                            }else {
                                tv_location.setText(locationInfo.country.name);
                            }
                        }else {
                            openChoiseAreaPop();
                        }
                    }

                    @Override
                    protected void onFail(retrofit2.Call<Result<LocationInfo>> call, @Nullable Throwable t, @Nullable retrofit2.Response<Result<LocationInfo>> response) {
                        locationInfo = null;
                        openChoiseAreaPop();
                    }
                });
            }else if(action.equals("com.syvetor.swindr.choiselocation")){
                // The picker's choice arrives as a serialized `LocationInfo` extra and replaces
                // any automatically detected location.
                locationInfo = (LocationInfo)intent.getSerializableExtra("locationInfo");
                String msg = "";
                if(locationInfo.city != null) {
                    msg += locationInfo.city.name+", "+locationInfo.state.name;
                }else if(locationInfo.state != null){
                    msg += locationInfo.state.name+", "+locationInfo.country.name;
                }else {
                    msg += locationInfo.country.name;
                }
                tv_location.setText(msg);
            }
        }
    }

}
