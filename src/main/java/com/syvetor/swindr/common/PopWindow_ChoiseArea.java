package com.syvetor.swindr.common;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import com.syvetor.swindr.model.LocationInfo;

public class PopWindow_ChoiseArea extends PopupWindow {

    public PopWindow_ChoiseArea(Activity activity, LocationInfo locationInfo, int screenWidth, int screenHeight) {
        this(activity, locationInfo, screenWidth, screenHeight, 0);
    }

    public PopWindow_ChoiseArea(Activity activity, LocationInfo locationInfo, int screenWidth, int screenHeight, int type) {
        super(activity);
    }

    public void showPopupWindow(View parent) {
    }
}
