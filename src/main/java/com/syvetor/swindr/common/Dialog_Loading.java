/*
 * Builds and tracks one spinner dialog per builder. create() first dismisses any spinner it made
 * before, so showing twice never stacks dialogs. DialogStop must be called to hide it, since each
 * later create() replaces the tracked one.
 */
package com.syvetor.swindr.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner shown while a request runs.
 */
public class Dialog_Loading extends Dialog {

    public Dialog_Loading(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private boolean cancelable = true;
        private Dialog_Loading dialog;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCannel(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Dialog_Loading create() {
            // Dismisses the previous spinner before its reference is overwritten.
            DialogStop();
            dialog = new Dialog_Loading(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(new ProgressBar(context));
            dialog.setCancelable(cancelable);
            // Hook for subclasses, run after the content and cancel flag are set but before the
            // caller shows the dialog.
            onCreated(dialog);
            return dialog;
        }

        protected void onCreated(Dialog_Loading dialog) {
        }

        public void DialogStop() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Cleared even when the dialog was not showing, so a repeat call does nothing.
            dialog = null;
        }
    }
}
