/*
 * Launch screen that initialises Optimizely and Crashlytics, then either shows a non-cancelable
 * privacy dialog or decides which screen comes next. routeNextScreen checks, in order: a SIM with
 * an operator name, location being enabled, a registration token, and then the onboarding flags in
 * preferences. It opens the first screen still pending, or the main screen when every flag is set.
 * Without a SIM it shows a confirmation whose callback, onResult, finishes the activity.
 * Exceptions are caught and printed rather than rethrown.
 */
package com.vellalor.mobilelocationapp.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.optimizely.Optimizely;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.ui.dialog.DialogManager;
import com.vellalor.mobilelocationapp.ui.dialog.ResultCallback;
import com.vellalor.mobilelocationapp.ui.fragments.PrivacyPolicyDialog;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.util.PrefsUtils;
import com.vellalor.mobilelocationapp.util.SmsUtils;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends AppCompatActivity implements ResultCallback {


    /**
     * Set in onCreate and not cleared anywhere in this class.
     */
    public static SplashActivity instance;
    private DialogManager dialogManager;
    TelephonyManager telephonyManager;
    UserAppModel userModel;

    //<editor-fold desc="Class Methods">

    @Override
    public void onResult(int dialogID) {
        // dialogID is ignored, so any confirmation result closes the splash.
        try {
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void routeNextScreen() {
        try {

            // A SIM card with a network operator is required before going on
            boolean simNetworkReady = false;
            // A missing TelephonyManager or an empty operator name both count as having no SIM.
            if (telephonyManager != null && telephonyManager.getNetworkOperatorName() != null && !TextUtils.isEmpty(telephonyManager.getNetworkOperatorName())) {
                simNetworkReady = true;
            }

            if(!simNetworkReady){
                try {
                    if (dialogManager == null) {
                        dialogManager = DialogManager.getInstance();
                    }
                    // This activity is the ResultCallback, so the answer to this confirmation
                    // arrives in onResult.
                    dialogManager.showConfirmation(this, getString(R.string.txt_no_sim), this, false, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }else{
                if (GeneralUtils.isLocationEnabled(this)) {
                    String registrationToken = SmsUtils.getRegistrationToken(this);
                    if (registrationToken != null) {
                        // Each flag is checked only after the previous one is set, and the first
                        // unset flag picks the screen. For example, if phone and email are
                        // activated but the user guide flag is not, openUserGuide runs.
                        boolean isSavedPhoneNum = PrefsUtils.getBoolean(this, "pref_is_activate_phone_num");
                        if (isSavedPhoneNum) {
                            boolean isSavedEmail = PrefsUtils.getBoolean(this, "pref_is_activate_email");
                            if (!isSavedEmail) {
                                Navigator.openActivationEmail(this);

                                return;
                            }
                            boolean isSavedUserGuide = PrefsUtils.getBoolean(this, "pref_is_user_guide");
                            if (!isSavedUserGuide) {
                                Navigator.openUserGuide(this);

                                return;
                            }
                            // ServiceCodesActivity.onData sets this flag after a successful save.
                            boolean isSavedServiceCode = PrefsUtils.getBoolean(this, "pref_is_service_code");
                            if (!isSavedServiceCode) {
                                Navigator.openServiceCodes(this);

                                return;
                            }
                            boolean isSavedBackupContact = PrefsUtils.getBoolean(this, "pref_is_backup_contact");
                            if (!isSavedBackupContact) {
                                Navigator.openBackup(this, false);
                                return;
                            }
                            Navigator.openMain(this);
                            return;

                        } else {
                            // The saved registration is loaded only when the field is null. If a
                            // user is found and fullMobileNumber is non-null, phone activation
                            // opens; otherwise sign-in opens.
                            if (userModel == null) {
                                userModel = SmsUtils.loadUserModel(this, "saved_register_user");
                                if (userModel == null) {
                                    Navigator.getInstance().openMainSign(this);
                                    return;

                                } else if (userModel.fullMobileNumber != null) {

                                    Navigator.openActivationPhone(this);
                                    return;

                                } else {
                                    Navigator.getInstance().openMainSign(this);
                                    return;
                                }

                            }else{
                                if (userModel.fullMobileNumber != null) {
                                    Navigator.openActivationPhone(this);
                                    return;

                                } else {
                                    Navigator.getInstance().openMainSign(this);
                                    return;
                                }


                            }

                        }

                    } else {
                        // Without a registration token the user goes to sign-in, whatever the
                        // preference flags say.
                        Navigator.getInstance().openMainSign(this);
                        return;
                    }
                } else {
                    // Location is checked before the token and the flags, so with location off the
                    // GPS screen opens first.
                    Navigator.getInstance().openGpsOpening(this);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //</editor-fold>

    // <editor-fold desc="Activity">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both SDKs are started before any routing decision.
        Optimizely.initialize(getString(R.string.com_optimizely_api_key),getApplication());

        Fabric.with(this, new Crashlytics());

        dialogManager = DialogManager.getInstance();
        instance = this;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        userModel = UserAppModel.getInstance();
        // Until privacy is accepted only the dialog is shown, and routeNextScreen is not called
        // from here.
        boolean isAcceptedPrivacy = PrefsUtils.getBoolean(this, "pref_is_accepted_privacy");
        try {
            if (!isAcceptedPrivacy) {
                PrivacyPolicyDialog privacyDialog = new PrivacyPolicyDialog();
                // The dialog is shown only when getPackageManager returns non-null.
                if (getPackageManager() != null) {
                    privacyDialog.setCancelable(false);
                    privacyDialog.show(getFragmentManager(), "Dialog Fragment");
                }
            } else {
                routeNextScreen();


            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    @Override
    protected void onDestroy() {
        try {
            if (dialogManager == null) {
                dialogManager = DialogManager.getInstance();
            }
            // Dismisses any confirmation held by DialogManager, such as the no-SIM one, as the
            // activity ends.
            dialogManager.dismissConfirmation();
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The body is empty and does not call super, so nothing is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
// </editor-fold>
}
