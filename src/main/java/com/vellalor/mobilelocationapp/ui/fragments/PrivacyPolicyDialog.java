/*
 * Builds the privacy-policy alert with accept and decline buttons. Accepting stores the choice and
 * calls routeNextScreen on the static SplashActivity.instance, so it needs that splash screen
 * alive behind the dialog. Declining only finishes the host activity and saves nothing.
 */
package com.vellalor.mobilelocationapp.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.ui.activities.SplashActivity;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

/**
 * The privacy policy, to accept before anything else: accepting keeps pref_is_accepted_privacy
 * and lets the splash route on; declining closes the app.
 */
public class PrivacyPolicyDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.txt_title_privacy_policy)
                .setMessage(R.string.txt_privacy_policy)
                .setPositiveButton(R.string.txt_btn_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrefsUtils.putBoolean(getActivity(), "pref_is_accepted_privacy", true);
                        SplashActivity.instance.routeNextScreen();
                    }
                })
                .setNegativeButton(R.string.txt_btn_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No preference is written on decline, so the policy stays unaccepted.
                        getActivity().finish();
                    }
                })
                .create();
    }
}
