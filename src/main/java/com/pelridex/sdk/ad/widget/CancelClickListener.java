/*
 * Click listener that holds one dialog and dismisses it on any click of the view it is attached
 * to.
 */
package com.pelridex.sdk.ad.widget;

import android.app.Dialog;
import android.view.View;

/**
 * Dismisses the dialog it belongs to.
 */
public class CancelClickListener implements View.OnClickListener {
    private final Dialog dialog;

    public CancelClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
