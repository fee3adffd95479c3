package com.syvetor.swindr.common;

import android.content.Context;
import android.view.WindowManager;

/**
 * The spinner of Dialog_Loading over a screen that is not dimmed.
 */
public class Dialog_Loading_1 {

    public static class Builder extends Dialog_Loading.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        protected void onCreated(Dialog_Loading dialog) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
}
