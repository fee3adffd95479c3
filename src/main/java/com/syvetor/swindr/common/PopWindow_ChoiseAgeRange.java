/*
 * Builds two number wheels over the same range, starts them at the given ages and, on OK, sends
 * the range as a broadcast before dismissing. The caller gets the result only through a receiver
 * for choiseagerange, and the wheels may be crossed since the order is fixed when sent.
 */
package com.syvetor.swindr.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.syvetor.swindr.R;

/**
 * Two wheels of ages 18 to 99. OK broadcasts choiseagerange with min and max, the lower of the two
 * as min.
 */
public class PopWindow_ChoiseAgeRange extends PopupWindow {

    public PopWindow_ChoiseAgeRange(final Activity activity, int min_age, int max_age) {
        super(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.pop_choiseagerange, null);
        final NumberPicker np_min = (NumberPicker) view.findViewById(R.id.np_min);
        final NumberPicker np_max = (NumberPicker) view.findViewById(R.id.np_max);
        // Both wheels get the same range and no wrapping.
        for (NumberPicker np : new NumberPicker[] {np_min, np_max}) {
            np.setMinValue(18);
            np.setMaxValue(99);
            // Turned off before the values are set, so 99 does not roll over to 18; NumberPicker
            // then clamps a given age outside 18 to 99 to the nearest end.
            np.setWrapSelectorWheel(false);
        }
        np_min.setValue(min_age);
        np_max.setValue(max_age);
        view.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Crossed wheels are put in order: min 40 and max 25 are sent as min 25, max 40.
                int a = np_min.getValue(), b = np_max.getValue();
                activity.sendBroadcast(new Intent("com.syvetor.swindr.choiseagerange")
                        .putExtra("min", Math.min(a, b)).putExtra("max", Math.max(a, b)));
                dismiss();
            }
        });
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the window takes key input, such as back, while it is up.
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
    }

    public void showPopupWindow(View parent) {
        // Anchored to the bottom of the parent's window with no offset.
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }
}
