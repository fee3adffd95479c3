package com.syvetor.swindr.common;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

public class PopWindow_ChoiseLiketomeet extends PopupWindow {

    public PopWindow_ChoiseLiketomeet(Activity activity, String showme) {
        super(activity);
    }

    public void showPopupWindow(View parent) {
    }
}
