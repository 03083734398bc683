/*
 * Lets the OK button of a confirmation dialog report which dialog it belongs to by its id.
 */
package com.vellalor.mobilelocationapp.ui.dialog;

/**
 * Hears the OK of a confirmation dialog.
 */
public interface ResultCallback {
    void onResult(int dialogID);
}
