/*
 * Runs the app's main screen: a four-page pager driven by four bottom tabs, whose icons and text
 * colours follow the current page. onCreate registers two receivers, binds the views, starts the
 * websocket manager and fills the pager. It then sends the last known location and a version check
 * to the server, using the token from the "setting" preferences. currenttab_main is shared by the
 * tab clicks, the adapter's finishUpdate and setView_main, so the highlighting stays in step
 * whether the page changes by a tap, a notification intent or a broadcast. onDestroy unregisters
 * both receivers and disconnects the websocket.
 */
package com.syvetor.swindr.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvetor.swindr.R;
import com.syvetor.swindr.SwindrApplication;
import com.syvetor.swindr.common.Dialog_Model;
import com.syvetor.swindr.common.Fragment_Main_1;
import com.syvetor.swindr.common.Fragment_Main_2;
import com.syvetor.swindr.common.Fragment_Main_3;
import com.syvetor.swindr.common.Fragment_Main_4;
import com.syvetor.swindr.common.NoScrollViewPager;
import com.syvetor.swindr.model.AppVersion;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.utils.MarketUtils;
import com.syvetor.swindr.webscoket.WsManagerNew;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

//入口
public class ActivityMain extends FragmentActivity implements View.OnClickListener{

    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * Read once in onCreate. It is an empty string when no token is stored, and it is sent as-is
     * in both server requests.
     */
    private String token;

    private NoScrollViewPager viewpager_main;
    private RelativeLayout layout_bottom_item1,layout_bottom_item2,layout_bottom_item3,layout_bottom_item4;
    private ImageView img_bottom_1,img_bottom_2,img_bottom_3,img_bottom_4;
    private TextView tv_bottom_1,tv_bottom_2,tv_bottom_3,tv_bottom_4;
    private TextView tv_unread_cnt;

    /**
     * Index 0–3 of the highlighted tab. It starts at 0, matching the pager's first page.
     */
    private int currenttab_main = 0;
    private List<Fragment> fragmentList_main;
    private Fragment_Main_1 fragment_main_1;
    private Fragment_Main_2 fragment_main_2;
    private Fragment_Main_3 fragment_main_3;
    private Fragment_Main_4 fragment_main_4;

    /**
     * Kept as fields so onDestroy can unregister the same instances that onCreate registered.
     */
    private MyBroadcastReciver myReceiver;
    private NetStatusReceiver netStatusReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sp = this.getSharedPreferences("setting", MODE_PRIVATE);
        token = sp.getString("token", "");
        // onDestroy sets this flag back to false, so it is true only while this activity exists.
        sp.edit().putBoolean("isAppRunning", true).apply();

        netStatusReceiver = new NetStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netStatusReceiver, intentFilter);
        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter_1 = new IntentFilter();
        intentFilter_1.addAction("com.syvetor.swindr.message_unread_cnt");
        intentFilter_1.addAction("com.syvetor.swindr.turntosearch");
        intentFilter_1.addAction("com.syvetor.swindr.userblock");
        // Passing a broadcaster permission means only senders that hold it are delivered to this
        // receiver.
        registerReceiver(myReceiver, intentFilter_1, "com.syvetor.swindr.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        // initView must run before setView_main_content, which uses viewpager_main.
        initView();
        
        WsManagerNew.getInstance().init();
        setView_main_content();
        GetLocationInfo();
        // Both requests are asynchronous, so their callbacks run after onCreate has returned.
        CheckAppVersion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sp.edit().putBoolean("isAppRunning", false).apply();
        unregisterReceiver(netStatusReceiver);
        unregisterReceiver(myReceiver);
        WsManagerNew.getInstance().disconnect();

    }

    // UMeng Analytics
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // For example, push_type "like_you" moves to page 1 and broadcasts turnpage2, and
        // "message" moves to page 2. Any other type only clears the keys.
        boolean click_notification = sp.getBoolean("click_notification", false);
        if (click_notification) {
            String push_type = sp.getString("push_type", "");
            if (push_type.equals("like_you")) {
                viewpager_main.setCurrentItem(1);
                Intent intent1 = new Intent();
                intent1.setAction("com.syvetor.swindr.turnpage2");//切换到第二页
                sendBroadcast(intent1);
            } else if (push_type.equals("message")) {
                viewpager_main.setCurrentItem(2);
            }

            // Both keys are cleared so that a later onNewIntent without a fresh notification does
            // not switch pages again.
            editor = sp.edit();
            editor.putString("push_type","");
            editor.putBoolean("click_notification",false);
            editor.apply();
        }
    }

    private void initView() {
        viewpager_main = (NoScrollViewPager) findViewById(R.id.viewpager_main);
        viewpager_main.setNoScroll(true);
        layout_bottom_item1 = (RelativeLayout) findViewById(R.id.layout_bottom_item1);
        layout_bottom_item2 = (RelativeLayout) findViewById(R.id.layout_bottom_item2);
        layout_bottom_item3 = (RelativeLayout) findViewById(R.id.layout_bottom_item3);
        layout_bottom_item4 = (RelativeLayout) findViewById(R.id.layout_bottom_item4);

        img_bottom_1 = (ImageView) findViewById(R.id.img_bottom_1);
        img_bottom_2 = (ImageView) findViewById(R.id.img_bottom_2);
        img_bottom_3 = (ImageView) findViewById(R.id.img_bottom_3);
        img_bottom_4 = (ImageView) findViewById(R.id.img_bottom_4);

        tv_bottom_1 = (TextView) findViewById(R.id.tv_bottom_1);
        tv_bottom_2 = (TextView) findViewById(R.id.tv_bottom_2);
        tv_bottom_3 = (TextView) findViewById(R.id.tv_bottom_3);
        tv_bottom_4 = (TextView) findViewById(R.id.tv_bottom_4);

        layout_bottom_item1.setOnClickListener(this);
        layout_bottom_item2.setOnClickListener(this);
        layout_bottom_item3.setOnClickListener(this);
        layout_bottom_item4.setOnClickListener(this);

        tv_unread_cnt = (TextView) findViewById(R.id.tv_unread_cnt);
    }

    /**
     * Each tab has two icons: the "…2" variant when selected and "…1" otherwise. For example,
     * currenttab_main 2 shows main_bottom_32 and colours tv_bottom_3 with bottom_color_on. A value
     * outside 0–3 changes nothing.
     */
    private void setView_main() {
        if (currenttab_main == 0) {
            img_bottom_1.setImageResource(R.mipmap.main_bottom_12);
            img_bottom_2.setImageResource(R.mipmap.main_bottom_21);
            img_bottom_3.setImageResource(R.mipmap.main_bottom_31);
            img_bottom_4.setImageResource(R.mipmap.main_bottom_41);

            tv_bottom_1.setTextColor(getResources().getColor(R.color.bottom_color_on));
            tv_bottom_2.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_3.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_4.setTextColor(getResources().getColor(R.color.bottom_color_off));
        } else if (currenttab_main == 1) {
            img_bottom_1.setImageResource(R.mipmap.main_bottom_11);
            img_bottom_2.setImageResource(R.mipmap.main_bottom_22);
            img_bottom_3.setImageResource(R.mipmap.main_bottom_31);
            img_bottom_4.setImageResource(R.mipmap.main_bottom_41);

            tv_bottom_1.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_2.setTextColor(getResources().getColor(R.color.bottom_color_on));
            tv_bottom_3.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_4.setTextColor(getResources().getColor(R.color.bottom_color_off));
        } else if (currenttab_main == 2) {
            img_bottom_1.setImageResource(R.mipmap.main_bottom_11);
            img_bottom_2.setImageResource(R.mipmap.main_bottom_21);
            img_bottom_3.setImageResource(R.mipmap.main_bottom_32);
            img_bottom_4.setImageResource(R.mipmap.main_bottom_41);

            tv_bottom_1.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_2.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_3.setTextColor(getResources().getColor(R.color.bottom_color_on));
            tv_bottom_4.setTextColor(getResources().getColor(R.color.bottom_color_off));
        } else if (currenttab_main == 3) {
            img_bottom_1.setImageResource(R.mipmap.main_bottom_11);
            img_bottom_2.setImageResource(R.mipmap.main_bottom_21);
            img_bottom_3.setImageResource(R.mipmap.main_bottom_31);
            img_bottom_4.setImageResource(R.mipmap.main_bottom_42);

            tv_bottom_1.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_2.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_3.setTextColor(getResources().getColor(R.color.bottom_color_off));
            tv_bottom_4.setTextColor(getResources().getColor(R.color.bottom_color_on));
        }

    }

    private void setView_main_content() {
        // The four fragments are created fresh on each onCreate and kept in page order, which the
        // adapter's getItem relies on.
        fragmentList_main = new ArrayList<>();
        fragment_main_1 = new Fragment_Main_1();
        fragmentList_main.add(fragment_main_1);
        fragment_main_2 = new Fragment_Main_2();
        fragmentList_main.add(fragment_main_2);
        fragment_main_3 = new Fragment_Main_3();
        fragmentList_main.add(fragment_main_3);
        fragment_main_4 = new Fragment_Main_4();
        fragmentList_main.add(fragment_main_4);

        viewpager_main.setAdapter(new MyFrageStatePagerAdapter(getSupportFragmentManager()));
        // A limit equal to the page count (4) keeps every page's fragment alive instead of
        // destroying pages far from the current one.
        viewpager_main.setOffscreenPageLimit(fragmentList_main.size());
    }
    public class MyFrageStatePagerAdapter extends FragmentStatePagerAdapter {

        public MyFrageStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList_main.get(position);
        }

        @Override
        public int getCount() {
            // Fixed at 4 to match fragmentList_main. getItem would throw for a position the list
            // does not hold.
            return 4;
        }


        /**
         * Runs after each pager transaction. If the page differs from currenttab_main (for example
         * after setCurrentItem(0) from the turntosearch broadcast), it records the new page and
         * redraws the tab bar. Tab clicks update currenttab_main first, so this check skips them.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            int currentItem = viewpager_main.getCurrentItem();
            if(currentItem != currenttab_main){
                currenttab_main = viewpager_main.getCurrentItem();
                setView_main();
            }
        }

        @Override
        public Parcelable saveState() {
            // Returning null gives the pager no saved fragment state to restore.
            return null;
        }

    }

    /**
     * Picks GPS first, then network, from the enabled providers. It returns silently if neither is
     * enabled, if neither location permission is granted, or if the provider has no cached fix.
     * Only the last known fix is read, and no updates are requested.
     */
    private void GetLocationInfo() {
        LocationManager mlocationmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        List<String> prividerLists = mlocationmanager.getProviders(true);
        String locationProvider;
        if (prividerLists.contains(mlocationmanager.GPS_PROVIDER)) {
            locationProvider = mlocationmanager.GPS_PROVIDER;
        }
        else if (prividerLists.contains(mlocationmanager.NETWORK_PROVIDER)) {
            locationProvider = mlocationmanager.NETWORK_PROVIDER;
        }
        else {
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            Location location = mlocationmanager.getLastKnownLocation(locationProvider);
            if (location != null) {
                // Coordinates travel as decimal strings produced by String.valueOf.
                String latitude = String.valueOf(location.getLatitude());
                String longitude = String.valueOf(location.getLongitude());
                UpdateLonAndLat(latitude, longitude);
            }
        }
    }

    private void UpdateLonAndLat(final String latitude, final String longitude) {
        // Arguments are passed as longitude then latitude. The success callback ignores the empty
        // body.
        ApiClient.getApiService().updateLonAndLat(token, longitude, latitude).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void response) {

            }
        });
    }

    private void CheckAppVersion() {
        ApiClient.getApiService().checkAppversion(token).enqueue(new BaseCallback<AppVersion>() {
            @Override
            protected void onSuccess(Call<Result<AppVersion>> call, AppVersion model) {
                // can_use 0 blocks use with a dialog that cannot be cancelled. Any other value
                // shows nothing.
                if (model.can_use == 0) {
                    Dialog_Model.Builder builder = new Dialog_Model.Builder(ActivityMain.this);
                    builder.setCannel(false);
                    builder.setTitle(ActivityMain.this.getResources().getString(R.string.update_app_notice));
                    builder.setNegativeButton(ActivityMain.this.getResources().getString(R.string.exit),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // System.exit(0) ends the whole process, not only this
                                    // activity.
                                    System.exit(0);
                                }
                            });
                    builder.setPositiveButton(ActivityMain.this.getResources().getString(R.string.done),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // This listener does not dismiss the dialog, so it is still
                                    // showing when the user comes back from the store page.
                                    MarketUtils.launchAppDetail(ActivityMain.this, "com.syvetor.swindr");
                                }
                            });
                    builder.create().show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Setting currenttab_main before setCurrentItem lets finishUpdate see no change. Tapping
        // the tab that is already selected does nothing.
        if (v == layout_bottom_item1) {
            if (currenttab_main != 0) {
                currenttab_main = 0;
                setView_main();
                viewpager_main.setCurrentItem(currenttab_main);
            }
        } else if (v == layout_bottom_item2) {
            if (currenttab_main != 1) {
                currenttab_main = 1;
                setView_main();
                viewpager_main.setCurrentItem(currenttab_main);
            }
        } else if (v == layout_bottom_item3) {
            if (currenttab_main != 2) {
                currenttab_main = 2;
                setView_main();
                viewpager_main.setCurrentItem(currenttab_main);
            }
        } else if (v == layout_bottom_item4) {
            if (currenttab_main != 3) {
                currenttab_main = 3;
                setView_main();
                viewpager_main.setCurrentItem(currenttab_main);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {   //监控/拦截/屏蔽返回键
            // moveTaskToBack(true) sends the task to the background and keeps this activity alive,
            // so Back never destroys the main screen.
            moveTaskToBack(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Handles the three app actions registered in onCreate.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.syvetor.swindr.message_unread_cnt")) {
                // A missing "cnt" extra defaults to 0, which hides the badge.
                int cnt = intent.getIntExtra("cnt", 0);
                if (cnt > 0) {
                    tv_unread_cnt.setVisibility(View.VISIBLE);
                    tv_unread_cnt.setText(String.valueOf(cnt));
                } else {
                    tv_unread_cnt.setVisibility(View.GONE);
                }
            } else if (action.equals("com.syvetor.swindr.turntosearch")) {
                viewpager_main.setCurrentItem(0);
            } else if (action.equals("com.syvetor.swindr.userblock") && !isFinishing()) {
                MarketUtils.ClearUserInfo(sp);
                Intent intent1 = new Intent();
                intent1.setClass(ActivityMain.this, ActivityLogOrReg.class);
                intent1.putExtra("userblock",1);
                startActivity(intent1);
                finish();
            }
        }
    }

    public class NetStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) SwindrApplication.getGlobalContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);//获取网络服务
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                // Nothing is done when connectivity is lost.
                if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
                    // Network is not Available
                } else {
                    // Every connectivity broadcast that reports an available network triggers a
                    // reconnect, so several broadcasts in a row reconnect several times.
                    WsManagerNew.getInstance().reconnect();
                }
            }
        }
    }

}
