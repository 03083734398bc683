/*
 * Walks the user through the pages of a ViewPager. Each page collects one six-character service
 * code into the shared UserAppModel singleton, and all four are sent to the server once the last
 * page passes its checks. The Next button (onClick) and goToNextStep run the same flow. On the
 * earlier pages, validatePin compares the current code with the others and advances. On the last
 * page, the fourth code is checked against all three, location and phone-call permissions are
 * ensured, and requestSaveCode calls MobileApiClient. Results arrive in onData or onMessage. A
 * successful save sets pref_is_service_code and opens the backup or main screen, and onDestroy
 * wipes the codes from the model.
 */
package com.vellalor.mobilelocationapp.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.vellalor.mobilelocationapp.AppConstants;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.apis_connections.CommandTypes;
import com.vellalor.mobilelocationapp.apis_connections.MobileApiClient;
import com.vellalor.mobilelocationapp.apis_connections.callbacks.CommandDataCallback;
import com.vellalor.mobilelocationapp.apis_connections.models.ApiErrorResponse;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.ui.adapters.ServiceCodesPagerAdapter;
import com.vellalor.mobilelocationapp.ui.dialog.DialogManager;
import com.vellalor.mobilelocationapp.ui.fragments.servicecodes.ServiceCodesBaseFragment;
import com.vellalor.mobilelocationapp.ui.fragments.servicecodes.ServiceCodesFourthFragment;
import com.vellalor.mobilelocationapp.ui.fragments.servicecodes.ServiceCodesSecondFragment;
import com.vellalor.mobilelocationapp.ui.fragments.servicecodes.ServiceCodesThirdFragment;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.util.LocaleHelper;
import com.vellalor.mobilelocationapp.util.NetworkUtils;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

import java.util.Locale;

/**
 * The activity is both the click listener and the CommandDataCallback for the save request, so UI
 * events and network replies both land on this instance.
 */
public class ServiceCodesActivity extends AppCompatActivity implements View.OnClickListener, CommandDataCallback {
    @BindView(R.id.btn_next)
    Button btnNext;

    /**
     * Points at the most recently created instance. It is set in onCreate and cleared in
     * onDestroy.
     */
    public static ServiceCodesActivity instance;
    ViewPager viewPager;
    /**
     * This is the process-wide UserAppModel. Here its four codes are read, checked, sent in
     * saveCode and cleared in onDestroy.
     */
    UserAppModel userModel;
    PagerAdapter pagerAdapter;

    /**
     * Must run after ButterKnife.bind, since it dereferences btnNext.
     */
    private void initViews() {
        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ServiceCodesPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        btnNext.setOnClickListener(this);


        App.applyBoldTypeface(new TextView[]{btnNext});
    }

    // Moves to the next page only if the pin has six digits and differs from the other two codes.
    private void validatePin(String pin, String pin2, String pin3) {
        // Only the length is checked here. For example, pin "123456" with pin2 "123456" shows the
        // same-pin snackbar and the page stays, and "12345" shows the pin-code error. A null pin2
        // or pin3 never equals a non-null pin.
        if (pin != null && pin.length() == 6) {
            if (pin.equals(pin2) || pin.equals(pin3)) {
                Navigator.showSnackbar(this, getString(R.string.txt_error_same_pin_code));
                return;
            }
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            Navigator.showSnackbar(this, getString(R.string.txt_error_pin_code));
        }


    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // LocaleHelper wraps the context only when App.language is set; otherwise the system
        // context is used unchanged.
        if (App.language != null) {
            newBase = LocaleHelper.setLocale(newBase);
        }
        super.attachBaseContext(newBase);
    }

    public void goToNextStep() {
        App.hideKeyboard(this);

        // The last page is reached when the current index plus one equals the adapter count; with
        // four pages that is index 3.
        if (pagerAdapter.getCount() == viewPager.getCurrentItem() + 1) {
            if (userModel.fourthCode != null && userModel.fourthCode.length() == 6) {
                // The fourth code must differ from all three earlier codes. On a clash the fourth
                // fragment's static instance is cleared, so that fragment must have been created.
                if (userModel.fourthCode.equals(userModel.thirdCode)
                        || userModel.fourthCode.equals(userModel.firstCode)
                        || userModel.fourthCode.equals(userModel.secondCode)) {
                    ServiceCodesFourthFragment.instance.clearPin();
                    Navigator.showSnackbar(this, getString(R.string.txt_error_same_pin_code));
                    return;
                }


                // If permissions are missing the save is postponed. Request code 25 is answered in
                // onRequestPermissionsResult, which calls requestSaveCode once the permissions are
                // held.
                if (!GeneralUtils.hasPermissions(this, AppConstants.locationPhoneCallPermissions)) {
                    Navigator.showPermissionRequiredSnackbar(this, 27);
                    GeneralUtils.requestPermissions(this, 25,
                            AppConstants.locationPhoneCallPermissions);
                    return;
                }
                requestSaveCode();

            } else {
                Navigator.showSnackbar(this, getString(R.string.txt_error_pin_code));
                ServiceCodesFourthFragment.instance.clearPin();
            }
        } else {
            // clearPin runs after validatePin whether or not the page advanced, and it targets the
            // fragment of the page that was current when Next was pressed.
            switch (viewPager.getCurrentItem()) {
                case 0:
                    validatePin(userModel.firstCode, userModel.secondCode, userModel.thirdCode);
                    ServiceCodesBaseFragment.instance.clearPin();

                    break;
                case 1:
                    validatePin(userModel.secondCode, userModel.firstCode, userModel.thirdCode);
                    ServiceCodesSecondFragment.instance.clearPin();


                    break;
                case 2:
                    validatePin(userModel.thirdCode, userModel.firstCode, userModel.secondCode);
                    ServiceCodesThirdFragment.instance.clearPin();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Runs the same checks as goToNextStep, triggered by the Next button.
        switch (v.getId()) {
            case R.id.btn_next:
                App.hideKeyboard(this);

                if (pagerAdapter.getCount() == viewPager.getCurrentItem() + 1) {
                    if (userModel.fourthCode != null && userModel.fourthCode.length() == 6) {
                        if (userModel.fourthCode.equals(userModel.thirdCode)
                                || userModel.fourthCode.equals(userModel.firstCode)
                                || userModel.fourthCode.equals(userModel.secondCode)) {
                            ServiceCodesFourthFragment.instance.clearPin();
                            Navigator.showSnackbar(this, getString(R.string.txt_error_same_pin_code));
                            return;
                        }


                        if (!GeneralUtils.hasPermissions(this, AppConstants.locationPhoneCallPermissions)) {
                            Navigator.showPermissionRequiredSnackbar(this, 27);

                            GeneralUtils.requestPermissions(this, 25,
                                    AppConstants.locationPhoneCallPermissions);
                            return;
                        }


                        requestSaveCode();

                    } else {
                        Navigator.showSnackbar(this, getString(R.string.txt_error_pin_code));
                        ServiceCodesFourthFragment.instance.clearPin();
                    }
                } else {
                    switch (viewPager.getCurrentItem()) {
                        case 0:
                            validatePin(userModel.firstCode, userModel.secondCode, userModel.thirdCode);
                            ServiceCodesBaseFragment.instance.clearPin();
                            break;
                        case 1:
                            validatePin(userModel.secondCode, userModel.firstCode, userModel.thirdCode);
                            ServiceCodesSecondFragment.instance.clearPin();

                            break;
                        case 2:
                            validatePin(userModel.thirdCode, userModel.firstCode, userModel.secondCode);
                            ServiceCodesThirdFragment.instance.clearPin();

                            break;
                    }
                }
                break;

        }

    }


    private void requestSaveCode() {
        // With no connection no request is sent and no progress dialog is shown, so there is
        // nothing to dismiss.
        if (NetworkUtils.getConnectionType() != NetworkUtils.NONE_TYPE) {

            DialogManager.getInstance().showProgress(this);
            // This activity is passed as the callback, so the reply comes back through onData or
            // onMessage.
            MobileApiClient.create(this).saveCode(this, userModel, this);

        } else {
            Navigator.showSnackbar(this, getString(R.string.txt_error_no_internet));
        }
    }


    @Override
    public void onData(CommandTypes ct, Object data) {
        // Progress is dismissed first for every command type.
        DialogManager.getInstance().dismissProgress(this);
        if (ct == CommandTypes.SAVE_CODE) {
            ApiErrorResponse errorResponse = (ApiErrorResponse) data;
            // Only status 200 counts as saved. Any other status or a null body leaves the user on
            // this page with no message.
            if (errorResponse != null && errorResponse.status == 200) {
                App.showToast(getString(R.string.txt_success_save_code));
                // SplashActivity.routeNextScreen reads this flag to skip service-code entry on
                // later launches.
                PrefsUtils.putBoolean(this, "pref_is_service_code", true);
                boolean isSavedBackupContact = PrefsUtils.getBoolean(this, "pref_is_backup_contact");
                if (!isSavedBackupContact) {
                    Navigator.openBackup(this, false);

                } else {
                    Navigator.openMain(this);

                }


            }

        } else if (ct == CommandTypes.AUTH_REFRESH) {

            // An AUTH_REFRESH reply re-sends the save, which shows a new progress dialog.
            requestSaveCode();
        }

    }

    @Override
    public void onMessage(CommandTypes ct, String msg) {
        DialogManager.getInstance().dismissProgress(this);

        // A null or empty message falls back to the token-expired string.
        if (msg != null && !TextUtils.isEmpty(msg)) {
            Navigator.showSnackbar(this, msg);
        } else {
            Navigator.showSnackbar(this, getString(R.string.error_3_token_expired));
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_codes);
        ButterKnife.bind(this);
        userModel = UserAppModel.getInstance();
        // Set before initViews. onDestroy clears it only if it still points at this instance.
        instance = this;
        initViews();
    }

    @Override
    protected void onDestroy() {

        // The codes live on the shared singleton, so they are cleared here and a later instance of
        // this screen starts with none.
        userModel.firstCode = null;
        userModel.thirdCode = null;
        userModel.secondCode = null;
        userModel.fourthCode = null;
        // A newer instance created before this one is destroyed keeps its reference.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission state is re-read with hasPermissions rather than taken from grantResults.
        // Request codes other than 25 are ignored.
        if (permissions != null && grantResults.length > 0) {
            switch (requestCode) {
                case 25:
                    if (!GeneralUtils.hasPermissions(this, AppConstants.locationPhoneCallPermissions)) {
                        Navigator.showPermissionRequiredSnackbar(this, 27);
                    } else {
                        requestSaveCode();

                    }
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the system language no longer matches the stored pref_current_language, the screen is
        // opened again through Navigator.
        if (!Locale.getDefault().getLanguage().equals(PrefsUtils.getString(this, "pref_current_language"))) {
            Navigator.openServiceCodes(this);

        }
    }


}
