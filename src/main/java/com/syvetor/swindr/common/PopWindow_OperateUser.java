package com.syvetor.swindr.common;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

public class PopWindow_OperateUser extends PopupWindow {

    public PopWindow_OperateUser(Activity activity, int is_blocked) {
        super(activity);
    }

    public void showPopupWindow(View parent) {
    }
}
