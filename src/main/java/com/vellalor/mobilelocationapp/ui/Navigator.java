/*
 * Central set of screen transitions and user-facing messages. Most helpers build an explicit
 * intent, often with NEW_TASK and CLEAR_TASK so the target becomes the only screen in its task,
 * and some also finish the caller. Sign-in, sign-up and password recovery are gated on the
 * location, phone and account permissions. When those are missing, the helpers request them and
 * show a snackbar offering the settings page instead of navigating. Snackbars use App's typefaces
 * when they are loaded, and clearUserData wipes stored session state, stops the anti-theft
 * services and returns to sign-in.
 */
package com.vellalor.mobilelocationapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.vellalor.mobilelocationapp.AppConstants;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.apis_connections.CommandTypes;
import com.vellalor.mobilelocationapp.apis_connections.MobileApiClient;
import com.vellalor.mobilelocationapp.apis_connections.callbacks.CommandDataCallback;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.util.NetworkUtils;
import com.vellalor.mobilelocationapp.util.PrefsUtils;
import com.vellalor.mobilelocationapp.util.SmsUtils;
import com.vellalor.mobilelocationapp.service.anti_theft_sr.MotionService;
import com.vellalor.mobilelocationapp.service.anti_theft_sr.SoundAlarmTheftService;
import com.vellalor.mobilelocationapp.ui.dialog.DialogManager;
import com.vellalor.mobilelocationapp.ui.activities.BackupActivity;
import com.vellalor.mobilelocationapp.ui.activities.GpsOpeningActivity;
import com.vellalor.mobilelocationapp.ui.activities.MainActivity;
import com.vellalor.mobilelocationapp.ui.activities.MainSignActivity;
import com.vellalor.mobilelocationapp.ui.activities.RestoreBackupActivity;
import com.vellalor.mobilelocationapp.ui.activities.ServiceCodesActivity;
import com.vellalor.mobilelocationapp.ui.activities.SettingActivity;
import com.vellalor.mobilelocationapp.ui.activities.anti_theft.AntiTheftActivity;
import com.vellalor.mobilelocationapp.ui.activities.anti_theft.PinTheftCodeActivity;
import com.vellalor.mobilelocationapp.ui.activities.anti_theft.SensorAccelerometerTestActivity;
import com.vellalor.mobilelocationapp.ui.activities.anti_theft.SensorLightTestActivity;
import com.vellalor.mobilelocationapp.ui.activities.user_managment.ActivationEmailActivity;
import com.vellalor.mobilelocationapp.ui.activities.user_managment.ActivationPhoneNumActivity;
import com.vellalor.mobilelocationapp.ui.activities.user_managment.FBEnterEmailActivity;
import com.vellalor.mobilelocationapp.ui.activities.user_managment.ForgetPasswordActivity;
import com.vellalor.mobilelocationapp.ui.activities.user_managment.MobileConfirmationActivity;
import com.vellalor.mobilelocationapp.ui.activities.user_managment.RegistrationDoneActivity;
import com.vellalor.mobilelocationapp.ui.activities.user_managment.ResetSuccessActivity;
import com.vellalor.mobilelocationapp.ui.activities.user_managment.SignInActivity;
import com.vellalor.mobilelocationapp.ui.activities.user_managment.SignUpActivity;
import com.vellalor.mobilelocationapp.ui.activities.user_managment.SocialMediaEnterMobileNumActivity;
import com.vellalor.mobilelocationapp.ui.activities.user_managment.UserGuideActivity;
import com.vellalor.mobilelocationapp.ui.activities.user_managment.VerificationSupportActivity;
import com.vellalor.mobilelocationapp.ui.activities.user_managment.WelcomeBackActivity;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;

import java.util.Locale;

public class Navigator {
    /**
     * Returns a new object on each call; the instance methods below use no fields, so any instance
     * behaves the same.
     */
    public static Navigator getInstance() {
        return new Navigator();
    }

    /**
     * When any permission in the set is missing, it requests them with code 23 and shows the
     * settings snackbar with code 0, leaving the caller open. Otherwise it opens sign-in and
     * finishes the caller, so back does not return to it.
     */
    public static void goToSignIn(Activity activity) {
        if (!GeneralUtils.hasPermissions(activity, AppConstants.locationPhoneAccountPermissions)) {
            GeneralUtils.requestPermissions(activity, 23, AppConstants.locationPhoneAccountPermissions);
            showPermissionRequiredSnackbar(activity, 0);
            return;
        }
        activity.startActivity(new Intent(activity, SignInActivity.class));
        activity.finish();
    }

    /**
     * Opens this app's system details page, addressed by a package: URI; the result comes back to
     * the caller's onActivityResult with requestCode.
     */
    public static void openAppSettings(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Sign in with google
     */
    public static void startGoogleSignIn(Activity activity, GoogleApiClient mGoogleApiClient,
                                         String[] permissions, boolean showPermissionDialog) {
        // Checks run in order: connectivity, then permissions, then a usable client. Each failure
        // ends in a snackbar, while success launches the sign-in intent and returns early.
        try {
            String errorMessage = null;
            if (NetworkUtils.getConnectionType() != NetworkUtils.NONE_TYPE) {
                if (!GeneralUtils.hasPermissions(activity, permissions)) {
                    // The snackbar appears whenever permissions are missing, but the system
                    // permission dialog (code 31) appears only when showPermissionDialog is true;
                    // in both cases no sign-in starts.
                    Navigator.showPermissionRequiredSnackbar(activity, 27);
                    if (showPermissionDialog) {
                        GeneralUtils.requestPermissions(activity, 31, permissions);
                    }
                    return;
                }
                // Clearing the default account on a connected client makes the chooser ask for an
                // account again instead of reusing the last one.
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.clearDefaultAccountAndReconnect();
                }
                if (mGoogleApiClient != null && Auth.GoogleSignInApi != null
                        && Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient) != null) {
                    // The result arrives with request code 44; this method leaves the progress
                    // dialog showing when it returns.
                    activity.startActivityForResult(
                            Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient),
                            44);
                    DialogManager.getInstance().showProgress(activity);
                    return;
                } else {
                    // A null client and a null sign-in intent both end in the generic server
                    // error.
                    errorMessage = activity.getString(R.string.error_server);
                }
            } else {
                errorMessage = activity.getString(R.string.txt_error_no_internet);
            }
            // Reached only on the two failure paths; success and the permission branch return
            // before this line.
            Navigator.showSnackbar(activity, errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the typed number and the registration type as extras, and keeps the caller on the
     * back stack.
     */
    public static void openMobileConfirmation(Activity activity, MaterialEditText et_phone, int registrationType) {
        activity.startActivity(new Intent(activity, MobileConfirmationActivity.class)
                .putExtra(AppConstants.mobileNumberExtra, et_phone.getText().toString())
                .putExtra(AppConstants.registrationTypeExtra, registrationType));
    }

    /**
     * Uses the same permission gate as sign-in, but with request code 22. When permissions are
     * granted, the SIM country ISO is written into the given model in place rather than put in the
     * intent. Sign-up then opens and the caller finishes.
     */
    public static void openSignUp(Activity activity, UserAppModel userApp) {
        if (!GeneralUtils.hasPermissions(activity, AppConstants.locationPhoneAccountPermissions)) {
            GeneralUtils.requestPermissions(activity, 22, AppConstants.locationPhoneAccountPermissions);
            showPermissionRequiredSnackbar(activity, 0);
            return;
        }
        try {
            TelephonyManager tel = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // A null ISO or a thrown exception leaves countryCode as it was; the launch continues
            // either way.
            if (tel.getSimCountryIso() != null)
                userApp.countryCode = tel.getSimCountryIso();

        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.startActivity(new Intent(activity, SignUpActivity.class));
        activity.finish();
    }

    public static void showSnackbar(Activity activity, String message) {
        // Uses a fixed 5000 ms duration and attaches to the activity's content view.
        Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), message, 5000);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.START);
        if (App.boldTypeface != null)
            textView.setTypeface(App.boldTypeface);
        sbView.setBackgroundColor(ContextCompat.getColor(activity, R.color.snack_bar_bg_color));
        // Moving the bar to the top relies on its layout params being FrameLayout params; the cast
        // throws otherwise.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sbView.getLayoutParams();
        params.gravity = Gravity.TOP;
        int topMargin = 0;

        TypedValue tv = new TypedValue();
        // The top margin equals the theme's action bar height, so the bar sits below the toolbar;
        // if the attribute does not resolve, the margin stays 0. Example: 56dp at density 3.0
        // gives 168 px.
        if (activity.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            topMargin = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        params.setMargins(0, topMargin, 0, 0);
        sbView.setLayoutParams(params);
        snackbar.show();
    }


    /**
     * Unlike showSnackbar, this uses LENGTH_LONG, the regular typeface and no top margin. It adds
     * an action only when both a label and a listener are given.
     */
    public static void showSnackbarWithAction(Activity activity, String message, String actionMessage, final View.OnClickListener onClickListener) {
        int length = Snackbar.LENGTH_LONG;
        Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), message, length);
        if (actionMessage != null & onClickListener != null) {
            snackbar.setAction(actionMessage, onClickListener);
            snackbar.setDuration(length);
        }
        snackbar.setActionTextColor(Color.YELLOW);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        if (App.regularTypeface != null)
            textView.setTypeface(App.regularTypeface);
        sbView.setBackgroundColor(ContextCompat.getColor(activity, R.color.snack_bar_bg_color));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sbView.getLayoutParams();
        params.gravity = Gravity.TOP;
        sbView.setLayoutParams(params);
        snackbar.show();
    }

    public static void openVerificationSupport(Activity activity, boolean fromChange) {
        // NEW_TASK with CLEAR_TASK discards the existing task so the target is the only screen;
        // the change-number flag travels as an extra.
        activity.startActivity(new Intent(activity, VerificationSupportActivity.class).putExtra(AppConstants.changeNumExtra, fromChange).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // finish is guarded so that an exception there does not escape after the new screen has
        // already been started.
        try {
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for a null context. It clears, in order: the in-memory session, both saved user
     * models, the registration token and the onboarding flags. It then stops the alarm and motion
     * services and resets the anti-theft trigger flags.
     */
    public static void clearUserData(Context context) {
        if (context == null) return;
        if (UserAppModel.getInstance() != null)
            UserAppModel.getInstance().sessionData = null;
        SmsUtils.saveUserModel(context, null, "saved_login_user");
        SmsUtils.saveUserModel(context, null, "saved_register_user");
        SmsUtils.saveRegistrationToken(context, null);
        PrefsUtils.putBoolean(context, "pref_is_user_guide", false);
        PrefsUtils.putBoolean(context, "pref_is_service_code", false);
        PrefsUtils.putBoolean(context, "pref_is_backup_contact", false);
        PrefsUtils.putBoolean(context, "pref_is_activate_email", false);
        PrefsUtils.putBoolean(context, "pref_is_activate_phone_num", false);
        PrefsUtils.putBoolean(context, "pref_is_restore_contact", false);
        context.stopService(new Intent(context, SoundAlarmTheftService.class));
        context.stopService(new Intent(context, MotionService.class));
        PrefsUtils.putBoolean(context, "AT_is_plug_headset", false);
        PrefsUtils.putBoolean(context, "AT_is_plug_charge", false);
        PrefsUtils.putBoolean(context, "AT_is_mobile_position", false);
        PrefsUtils.putBoolean(context, "AT_is_pocket_mode", false);
        // Only an Activity context is sent on to sign-in, where missing permissions can still keep
        // it on the current screen; for other contexts the data is wiped and nothing more happens.
        if (context instanceof Activity)
            goToSignIn((Activity) context);
    }

    public static void openPinTheftCode(Context context, boolean openFromTheftAlarm, int from_what) {
        if (context == null) return;
        Intent intent = new Intent(context, PinTheftCodeActivity.class);
        // A theft-alarm launch may come from a non-Activity context, so it adds NEW_TASK and
        // passes the origin extras. A plain launch adds nothing, so it needs an Activity context.
        if (openFromTheftAlarm) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("from_theft_alarm", true);
            intent.putExtra("from_what", from_what);
        }
        context.startActivity(intent);
    }

    /**
     * Gated like sign-in, with request code 24; the caller stays open beneath the new screen.
     */
    public static void openForgetPassword(Activity activity) {
        if (!GeneralUtils.hasPermissions(activity, AppConstants.locationPhoneAccountPermissions)) {
            GeneralUtils.requestPermissions(activity, 24, AppConstants.locationPhoneAccountPermissions);
            showPermissionRequiredSnackbar(activity, 0);
            return;
        }
        activity.startActivity(new Intent(activity, ForgetPasswordActivity.class));
    }

    /**
     * Starts restore as the only screen in a fresh task, with the fromMain extra; any launch
     * exception is only logged.
     */
    public static void openRestoreBackup(Activity activity, boolean fromMain) {
        try {
            activity.startActivity(new Intent(activity, RestoreBackupActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra(AppConstants.fromMainExtra, fromMain));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The action button opens the app's settings page with requestCode; callers in this class pass
     * 0 or 27.
     */
    public static void showPermissionRequiredSnackbar(final Activity activity, final int requestCode) {
        Navigator.showSnackbarWithAction(activity, activity.getString(R.string.error_permission_required_registration), activity.getString(R.string.setting),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAppSettings(activity, requestCode);
                    }
                });
    }

    /**
     * Finishes the caller after launching, so back does not return to it.
     */
    public static void openResetSuccess(Activity activity) {
        activity.startActivity(new Intent(activity, ResetSuccessActivity.class));
        activity.finish();
    }

    /**
     * Works like openRestoreBackup, but for the backup screen.
     */
    public static void openBackup(Activity activity, boolean fromMain) {
        try {
            activity.startActivity(new Intent(activity, BackupActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra(AppConstants.fromMainExtra, fromMain));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openSocialMediaEnterMobile(Activity activity, int registrationType) {
        activity.startActivity(new Intent(activity, SocialMediaEnterMobileNumActivity.class)
                .putExtra(AppConstants.registrationTypeExtra, registrationType));
    }

    /**
     * Does not call finish; CLEAR_TASK removes the caller together with the rest of its task.
     */
    public static void openUserGuide(Activity activity) {
        activity.startActivity(new Intent(activity, UserGuideActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public static void openFBEnterEmail(Activity activity, int registrationType) {
        activity.startActivity(new Intent(activity, FBEnterEmailActivity.class)
                .putExtra(AppConstants.registrationTypeExtra, registrationType));
    }

    /**
     * Clears the task and also finishes the caller explicitly, with finish guarded against
     * exceptions; openWelcomeBack below works the same way.
     */
    public static void openRegistrationDone(Activity activity) {
        activity.startActivity(new Intent(activity, RegistrationDoneActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        try {
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openWelcomeBack(Activity activity) {
        activity.startActivity(new Intent(activity, WelcomeBackActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        try {
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launch errors are caught and logged, so a failure leaves the caller on screen.
     */
    public static void openActivationPhone(Activity activity) {
        try {
            activity.startActivity(new Intent(activity, ActivationPhoneNumActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the current default language code, such as en, before opening service codes as the
     * only screen in a new task.
     */
    public static void openServiceCodes(Activity activity) {
        if (activity == null) return;
        try {
            PrefsUtils.putString(activity, "pref_current_language",
                    Locale.getDefault().getLanguage());
            activity.startActivity(new Intent(activity, ServiceCodesActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores a null activity, opens the main screen in a cleared task and logs any launch
     * failure.
     */
    public static void openMain(Activity activity) {
        if (activity == null) return;
        try {
            activity.startActivity(new Intent(activity, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain launches that keep the caller on the back stack; each of these ignores a null
     * activity.
     */
    public static void openSettings(Activity activity) {
        if (activity == null) return;
        activity.startActivity(new Intent(activity, SettingActivity.class));
    }

    public static void openAntiTheft(Activity activity) {
        if (activity == null) return;
        activity.startActivity(new Intent(activity, AntiTheftActivity.class));
    }

    public static void openSensorLightTest(Activity activity) {
        if (activity == null) return;
        activity.startActivity(new Intent(activity, SensorLightTestActivity.class));
    }

    public static void openSensorAccelerometerTest(Activity activity) {
        if (activity == null) return;
        activity.startActivity(new Intent(activity, SensorAccelerometerTestActivity.class));
    }

    public static void openActivationEmail(Activity activity) {
        if (activity == null) return;
        // Unlike the plain launches just above, this one clears the task.
        activity.startActivity(new Intent(activity, ActivationEmailActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Hands a fixed address to whichever app handles ACTION_VIEW; when no such app exists,
     * startActivity throws, and that is not caught here.
     */
    public static void openWebsite(Activity activity) {
        if (activity == null) return;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/"));
        activity.startActivity(browserIntent);
    }

    /**
     * Offline, it only shows a no-internet snackbar. Online, it shows a progress dialog and
     * activateUser sends the password and command type, with results reported through callback
     * rather than a return value.
     */
    public void sendCommand(Activity activity, String password, CommandTypes commandType,
                            CommandDataCallback callback) {
        if (activity == null)
            return;
        String errorMessage = null;
        if (NetworkUtils.getConnectionType() != NetworkUtils.NONE_TYPE) {
            DialogManager.getInstance().showProgress(activity);
            MobileApiClient.create(activity)
                    .activateUser(activity, password, commandType, callback);
            return;
        } else {
            errorMessage = activity.getString(R.string.txt_error_no_internet);
        }

        showSnackbar(activity, errorMessage);
    }

    /**
     * Opens the main sign screen as the only screen in a new task and finishes the caller.
     */
    public void openMainSign(Activity activity) {
        if (activity == null)
            return;
        Intent intent = new Intent(activity, MainSignActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        try {
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the intent from the application context. If the first launch throws, it retries with
     * NEW_TASK and records Activity_new_task = true, the same fallback GpsStateReceiver uses.
     */
    public void openGpsOpening(Activity activity) {
        if (activity == null) return;
        try {
            activity.startActivity(new Intent(App.appContext, GpsOpeningActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Intent intent = new Intent(App.appContext, GpsOpeningActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PrefsUtils.putBoolean(App.appContext, "Activity_new_task", true);
                activity.startActivity(intent);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
