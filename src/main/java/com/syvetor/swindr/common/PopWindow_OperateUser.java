/*
 * Builds a full-width popup menu from the pop_operateuser layout with block, report and cancel
 * rows, and shows it at the bottom of the screen. Block and report each send their own broadcast
 * through the activity, and every tap closes the menu afterwards. The caller constructs it with
 * the current block state, then calls showPopupWindow with any view of the page as the anchor.
 */
package com.syvetor.swindr.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvetor.swindr.R;

/** The user page's menu: block or unblock (by is_blocked) and report, told to the page by broadcasts. */
public class PopWindow_OperateUser extends PopupWindow implements View.OnClickListener {

    /**
     * Kept only so onClick can send its broadcasts.
     */
    private Activity activity;
    private TextView tv_block, tv_report;

    public PopWindow_OperateUser(Activity activity, int is_blocked) {
        super(activity);
        this.activity = activity;
        View view = LayoutInflater.from(activity).inflate(R.layout.pop_operateuser, null);
        tv_block = (TextView) view.findViewById(R.id.tv_block);
        tv_report = (TextView) view.findViewById(R.id.tv_report);
        // An is_blocked of 1 shows Unblock and any other value shows Block; this label is the only
        // place is_blocked is used, and both labels send the same block broadcast.
        tv_block.setText(is_blocked == 1 ? R.string.unblock : R.string.block);
        tv_block.setOnClickListener(this);
        tv_report.setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the window take the back key and touches; with the background set below,
        // back or a tap outside dismisses it.
        setFocusable(true);
        // A transparent background, so only the inflated layout's own drawing shows around the
        // rows.
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void showPopupWindow(View parent) {
        // Anchored to the bottom edge of the parent's window with no offset; the full width comes
        // from the constructor.
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        if (v == tv_block) {
            activity.sendBroadcast(new Intent("com.syvetor.swindr.userpage_block"));
        } else if (v == tv_report) {
            activity.sendBroadcast(new Intent("com.syvetor.swindr.userpage_report"));
        }
        // Cancel matches neither test, so it only dismisses; every tap closes the menu.
        dismiss();
    }
}
