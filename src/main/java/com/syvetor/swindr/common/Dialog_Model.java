/*
 * Wraps the framework's AlertDialog.Builder so each setter forwards to it and returns this for
 * chaining, and create() hands back the framework dialog. Only the title differs: it is a custom
 * text view.
 */
package com.syvetor.swindr.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A question with a title, an optional message and up to two buttons.
 */
public class Dialog_Model {

    public static class Builder {
        private final AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /**
         * Forwarded straight to the inner builder; the dialog only learns it at create().
         */
        public Builder setCannel(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public Builder setTitle(String title) {
            // The framework's title keeps to two lines and cuts the rest; this one shows it whole.
            TextView view = new TextView(builder.getContext());
            // Converts 16dp to pixels for the current screen; at a density of 2 this is 32 pixels.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    view.getResources().getDisplayMetrics());
            // No bottom padding, so the message or buttons follow the title directly.
            view.setPadding(padding, padding, padding, 0);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            view.setText(title);
            builder.setCustomTitle(view);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /**
         * Setting a button again replaces its text and listener; the framework dialog has one slot
         * per button kind.
         */
        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public Dialog create() {
            return builder.create();
        }
    }
}
