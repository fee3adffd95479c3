/*
 * Builds one checkbox per entry of the like-to-meet array, ticks each from the matching character
 * of showme, and on OK sends the new flags as a broadcast before dismissing. The caller gets the
 * result only through a receiver for choiseliketomeet.
 */
package com.syvetor.swindr.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.syvetor.swindr.R;

/**
 * One check per entry of like_to_meet_content; showme holds a '0' or '1' flag for each, in array
 * order. OK broadcasts the new flags as choiseliketomeet's showme.
 */
public class PopWindow_ChoiseLiketomeet extends PopupWindow {

    public PopWindow_ChoiseLiketomeet(final Activity activity, String showme) {
        super(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.pop_choiseliketomeet, null);
        LinearLayout layout_items = (LinearLayout) view.findViewById(R.id.layout_items);
        String[] items = activity.getResources().getStringArray(R.array.like_to_meet_content);
        // Kept final so the OK handler reads the boxes' final state.
        final CheckBox[] checks = new CheckBox[items.length];
        for (int i = 0; i < items.length; i++) {
            checks[i] = new CheckBox(activity);
            checks[i].setText(items[i]);
            // A null or short showme leaves the missing entries unchecked: with showme "101" and
            // four entries, the first and third are checked.
            checks[i].setChecked(showme != null && showme.length() > i && showme.charAt(i) == '1');
            layout_items.addView(checks[i]);
        }
        view.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilt from every box, so the flags always have one character per entry, even
                // if showme was shorter or longer.
                String flags = "";
                for (CheckBox check : checks) {
                    // Four boxes with the first and third checked give "1010".
                    flags += check.isChecked() ? "1" : "0";
                }
                // Sent before dismiss; the caller holds no reference to read back.
                activity.sendBroadcast(new Intent("com.syvetor.swindr.choiseliketomeet").putExtra("showme", flags));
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
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }
}
