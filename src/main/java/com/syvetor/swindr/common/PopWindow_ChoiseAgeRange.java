package com.syvetor.swindr.common;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

public class PopWindow_ChoiseAgeRange extends PopupWindow {

    public PopWindow_ChoiseAgeRange(Activity activity, int min_age, int max_age) {
        super(activity);
    }

    public void showPopupWindow(View parent) {
    }
}
