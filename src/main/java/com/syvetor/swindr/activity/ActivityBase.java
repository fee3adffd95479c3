/*
 * Reads the saved token and secret from the "setting" preferences, makes the two loading dialog
 * builders, and builds the shared top bar. The flags that shape the bar are only read inside
 * onCreate. A subclass must therefore call SetContentLayout and the setters before super.onCreate.
 * The methods whose names start with Show change a bar that is already built. Clicks on the bar go
 * to TopLeftButtonClick and TopRightButtonClick, which subclasses can override. Resume and pause
 * are also reported to MobclickAgent.
 */
package com.syvetor.swindr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetor.swindr.R;
import com.syvetor.swindr.common.Dialog_Loading;
import com.syvetor.swindr.common.Dialog_Loading_1;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's screens. A subclass sets its content view, hands the root layout to
 * SetContentLayout, calls the top bar setters and then super.onCreate, which puts the top bar
 * above the content.
 */
public class ActivityBase extends Activity {

    protected SharedPreferences sp;
    protected SharedPreferences.Editor editor;
    /**
     * Read once in onCreate from the "setting" preferences, with "" when no value is saved. A
     * later change to the preferences is not seen until the screen is created again.
     */
    protected String token = "";
    protected String secret = "";
    protected Dialog_Loading.Builder dialog_loading;
    protected Dialog_Loading_1.Builder dialog_loading_1;
    /** Anchor at the bottom of the screen for the pop-up windows. */
    protected View layout_bottom;

    private ViewGroup layout_content;
    /**
     * The defaults show the bar but hide both buttons and the right text, unless a setter changes
     * them before onCreate.
     */
    private boolean isShowTop = true, isShowLeftButton = false, isShowRightButton = false, isShowRightTextview = false;
    private int titleOrImage = 1, leftButtonBG = 0, rightButtonBG = 0;
    private String topTitle = "";
    private ImageView img_top_left, img_top_right;
    private TextView tv_top_title, tv_top_right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen opens the same private "setting" file. The editor made from it is shared
        // with subclasses.
        sp = getSharedPreferences("setting", Context.MODE_PRIVATE);
        editor = sp.edit();
        token = sp.getString("token", "");
        secret = sp.getString("secret", "");
        dialog_loading = new Dialog_Loading.Builder(this);
        dialog_loading_1 = new Dialog_Loading_1.Builder(this);

        // Without a content layout, onCreate stops here: no top bar is built, layout_bottom stays
        // null, and the bar fields stay null. The Show methods then only store their values.
        if (layout_content == null) {
            return;
        }
        if (isShowTop) {
            // The bar is inflated against layout_content so that it gets that parent's layout
            // params, but it is not attached there. addView at index 0 puts it above the screen's
            // own views.
            View top = LayoutInflater.from(this).inflate(R.layout.layout_top, layout_content, false);
            layout_content.addView(top, 0);
            img_top_left = (ImageView) top.findViewById(R.id.img_top_left);
            img_top_right = (ImageView) top.findViewById(R.id.img_top_right);
            tv_top_title = (TextView) top.findViewById(R.id.tv_top_title);
            tv_top_right = (TextView) top.findViewById(R.id.tv_top_right_text);

            tv_top_title.setText(topTitle);
            // Any value other than 1 hides the title.
            tv_top_title.setVisibility(titleOrImage == 1 ? View.VISIBLE : View.GONE);
            // Reuses the runtime setter. The image fields are set by this point, so the null check
            // inside it passes.
            ShowLeftButtonSetBG(isShowLeftButton, leftButtonBG);
            // The buttons use INVISIBLE rather than GONE, so they keep their space in the bar. The
            // right text uses GONE and takes no space.
            img_top_right.setVisibility(isShowRightButton ? View.VISIBLE : View.INVISIBLE);
            if (rightButtonBG != 0) img_top_right.setImageResource(rightButtonBG);
            tv_top_right.setVisibility(isShowRightTextview ? View.VISIBLE : View.GONE);

            img_top_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TopLeftButtonClick();
                }
            });
            // One listener serves both the right image and the right text, so either one calls
            // TopRightButtonClick.
            View.OnClickListener rightClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TopRightButtonClick();
                }
            };
            img_top_right.setOnClickListener(rightClick);
            tv_top_right.setOnClickListener(rightClick);
        }
        // A zero-height view is added as the last child, so it sits below all the screen's content
        // and can serve as an anchor.
        layout_bottom = new View(this);
        layout_content.addView(layout_bottom, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /** The root of the screen's own layout; the top bar goes in as its first child. */
    public void SetContentLayout(View layout) {
        layout_content = (ViewGroup) layout;
    }

    public void showTopLayout(boolean isShow) {
        isShowTop = isShow;
    }

    /** 1 shows the title text; the bar has no title image. */
    public void showTitleOrImage(int type) {
        titleOrImage = type;
    }

    /** Title given before onCreate. */
    public void setTopTitle(String title) {
        topTitle = title;
    }

    /** Changes the title of a top bar already shown. */
    public void ShowTopTitle(String title) {
        topTitle = title;
        if (tv_top_title != null) tv_top_title.setText(title);
    }

    public void SetIsShowLeftButton(boolean isShow) {
        isShowLeftButton = isShow;
    }

    public void SetLeftButtonBG(int resId) {
        leftButtonBG = resId;
    }

    /** Shows or hides the left button of a top bar already shown. */
    public void ShowLeftButtonSetBG(boolean isShow, int resId) {
        isShowLeftButton = isShow;
        leftButtonBG = resId;
        // Called before onCreate, this only records the values. onCreate applies them later.
        if (img_top_left == null) return;
        img_top_left.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        // A resId of 0 leaves the current image in place.
        if (resId != 0) img_top_left.setImageResource(resId);
    }

    public void SetIsShowRightButton(boolean isShow) {
        isShowRightButton = isShow;
    }

    public void SetRightButtonBG(int resId) {
        rightButtonBG = resId;
    }

    public void SetIsShowRightTextview(boolean isShow) {
        isShowRightTextview = isShow;
    }

    public void TopLeftButtonClick() {
        // By default the left button closes the screen.
        finish();
    }

    /**
     * Does nothing here; a screen that shows a right button or right text overrides this.
     */
    public void TopRightButtonClick() {
    }
}
