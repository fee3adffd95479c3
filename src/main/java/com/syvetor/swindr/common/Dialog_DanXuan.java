/*
 * Keeps a list dialog's pick in the builder rather than in the dialog, so the caller reads it back
 * after the tap. create() wraps each tap to store the 1-based index before calling the caller's
 * listener, which can then use getChoiseIndex or getChoiseContent from inside its own callback.
 */
package com.syvetor.swindr.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A single choice from a list. The choice is 1-based; 0 means nothing was chosen.
 */
public class Dialog_DanXuan {

    public static class Builder {
        private final Context context;
        private final String[] items;
        private boolean cancelable = true;
        /**
         * Never reset, so a builder reused for a second create() reports the earlier pick until a
         * new tap replaces it.
         */
        private int choiseIndex = 0;
        private DialogInterface.OnClickListener choiseListener;

        public Builder(Context context, String[] items) {
            this.context = context;
            this.items = items;
        }

        public Builder setCannel(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Called with the dialog once an item is chosen. */
        public Builder setChoiseButton(DialogInterface.OnClickListener listener) {
            choiseListener = listener;
            return this;
        }

        public int getChoiseIndex() {
            return choiseIndex;
        }

        public String getChoiseContent() {
            // Subtracts one to map back to the array: a tap on the third item stores 3 and returns
            // items[2].
            return choiseIndex == 0 ? "" : items[choiseIndex - 1];
        }

        public Dialog create() {
            return new AlertDialog.Builder(context)
                    .setCancelable(cancelable)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Set before the caller's listener runs, so that listener already sees
                            // the new index.
                            choiseIndex = which + 1;
                            if (choiseListener != null) choiseListener.onClick(dialog, which);
                        }
                    })
                    .create();
        }
    }
}
