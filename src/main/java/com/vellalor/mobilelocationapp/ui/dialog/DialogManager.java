/*
 * Keeps at most one progress dialog and one confirmation dialog at a time, through a lazily
 * created singleton shared by every screen. showProgress does nothing while a progress dialog is
 * already up, and showConfirmation always replaces the previous confirmation.
 */
package com.vellalor.mobilelocationapp.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * The one progress dialog and the one confirmation dialog on screen; dismissing one that is not
 * shown does nothing.
 */
public class DialogManager {

    private static DialogManager instance;

    private Dialog progress;
    private Dialog confirmation;

    public static synchronized DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    public void showProgress(Activity activity) {
        // A second showProgress before the first is dismissed leaves the first dialog up, so a
        // single dismissProgress closes it for both callers.
        if (progress != null && progress.isShowing()) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(activity);
        // Not cancelable, so only dismissProgress removes it, and every path that shows it must
        // also dismiss it.
        dialog.setCancelable(false);
        dialog.show();
        progress = dialog;
    }

    public void dismissProgress(Activity activity) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        // The reference is cleared even when the dialog was no longer showing.
        progress = null;
    }

    public void showConfirmation(Activity activity, String message, final ResultCallback callback,
                                 boolean cancelable, final int dialogId) {
        dismissConfirmation();
        confirmation = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK button passes back the dialogId given here, so one callback can
                        // tell several confirmations apart.
                        callback.onResult(dialogId);
                    }
                })
                .show();
    }

    public void dismissConfirmation() {
        if (confirmation != null && confirmation.isShowing()) {
            confirmation.dismiss();
        }
        confirmation = null;
    }
}
