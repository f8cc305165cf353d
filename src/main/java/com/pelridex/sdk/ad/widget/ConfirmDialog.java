/*
 * Builds the dialog and shows it immediately, with the given message and button labels. The
 * negative button calls onCancel and the positive button calls onConfirm. AlertDialog closes
 * itself after either button, so listeners do not need to dismiss it. Closing the dialog with back
 * or an outside touch calls neither method.
 */
package com.pelridex.sdk.ad.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with a cancel and an OK button.
 */
public final class ConfirmDialog {

    public interface ConfirmListener {
        void onCancel();

        void onConfirm();
    }

    /**
     * The listener is called only when a button is pressed. A null listener causes no failure
     * until a button is clicked.
     */
    public static void show(Context context, String message, String cancelText, String okText, final ConfirmListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                })
                .show();
    }
}
