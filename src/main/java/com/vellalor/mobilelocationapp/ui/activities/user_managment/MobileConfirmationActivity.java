/*
 * Confirms the user's mobile number in one of two ways. Registration type 4 requests a number
 * change. Any other type registers the user with a location, and an inner SMS receiver then
 * catches the PIN and sends it for activation. Location comes from the fused provider's last fix
 * on connect and from network and GPS updates until the first fix arrives. Server replies come
 * back through onData and onMessage, which dismiss the shared progress dialog and re-enable the
 * continue button. Permission and location-settings results re-enter sendVerification or
 * requestChangeNumber.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.vellalor.mobilelocationapp.AppConstants;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.apis_connections.CommandTypes;
import com.vellalor.mobilelocationapp.apis_connections.MobileApiClient;
import com.vellalor.mobilelocationapp.apis_connections.callbacks.CommandDataCallback;
import com.vellalor.mobilelocationapp.apis_connections.auth.AuthData;
import com.vellalor.mobilelocationapp.apis_connections.resend.ResendCounts;
import com.vellalor.mobilelocationapp.service.SetLocationService;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.ui.dialog.DialogManager;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.DeviceUtils;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.util.NetworkUtils;
import com.vellalor.mobilelocationapp.util.PrefsUtils;
import com.vellalor.mobilelocationapp.util.SmsUtils;

public class MobileConfirmationActivity extends AppCompatActivity implements LocationListener, View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, CommandDataCallback {

    @BindView(R.id.tv_num)
    TextView tvNum;
    @BindView(R.id.tv_confirm_txt)
    TextView tvConfirmTxt;
    @BindView(R.id.btn_continue)
    Button btnContinue;
    @BindView(R.id.btn_change_num)
    Button btnChangeNum;
    UserAppModel userModel;
    private DialogManager loadingManager;
    /**
     * Static flag that is true from onResume until onDestroy. It is readable from outside this
     * class.
     */
    public static boolean isActive;
    private SmsReceiver smsReceiver;
    IntentFilter intentFilter;
    private Navigator navigator;
    private MobileApiClient apiClient;
    /**
     * Holds the latest known fix. Fixes arrive asynchronously, so registerUser sends whatever this
     * field holds at call time.
     */
    public Location location;
    private GoogleApiClient googleApiClient;
    LocationManager locationManager;
    // 1: only start location updates after the settings dialog, 2: continue the verification
    private int step = 1;
    /**
     * Copied from the registration-type extra in onCreate. A value of 4 selects the change-number
     * path; any other value is passed to registerUser.
     */
    int confirmType;
    /**
     * Kept after the receiver extracts it so that an AUTH_REFRESH reply can repeat the activation.
     */
    String smsCode;

    private void initViews() {
        App.applyBoldTypeface(new TextView[]{btnContinue, tvNum, btnChangeNum, tvConfirmTxt});

        btnChangeNum.setOnClickListener(this);
        btnContinue.setOnClickListener(this);
    }


    /**
     * Removes the continue listener to block repeated taps. The listener is restored on every
     * early exit. On the registration path it is restored later, by onData or onMessage. With GPS
     * off, the method sets step to 2 and opens the location-settings dialog with code 6, and
     * onActivityResult calls it again once GPS is on.
     */
    private void sendVerification() {
        btnContinue.setOnClickListener(null);

        if (NetworkUtils.getConnectionType() == NetworkUtils.NONE_TYPE) {
            Navigator.showSnackbar(this, getString(R.string.txt_error_no_internet));
        } else {
            if (!GeneralUtils.hasPermissions(this, AppConstants.smsAndLocationPermissions)) {
                GeneralUtils.requestPermissions(this, 22, AppConstants.smsAndLocationPermissions);
                btnContinue.setOnClickListener(this);

                return;
            }
            if (DeviceUtils.isGpsEnabled()) {
                try {
                    googleApiClient.connect();
                    // Location updates are requested just before registerUser, so the registration
                    // uses the fix already stored. Later fixes only reach the field through
                    // onLocationChanged.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, MobileConfirmationActivity.this);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, MobileConfirmationActivity.this);
                } catch (Exception ex) {
                    // A failure while connecting or requesting updates only dismisses the dialog.
                    // The progress dialog is then shown again and registration still proceeds.
                    loadingManager.dismissProgress(MobileConfirmationActivity.this);
                }
                loadingManager.showProgress(MobileConfirmationActivity.this);
                apiClient.registerUser(this, userModel, location, confirmType, this);
                return;
            } else {
                step = 2;
                DeviceUtils.checkLocationSettings(this, googleApiClient, 6);
            }
        }
        btnContinue.setOnClickListener(this);
    }


    /**
     * Uses the same button locking as sendVerification, but checks the location, phone and account
     * permission set under code 26 instead. The reply arrives as CHANGE_MOBILE_NUM in onData.
     */
    private void requestChangeNumber() {
        btnContinue.setOnClickListener(null);

        if (NetworkUtils.getConnectionType() == NetworkUtils.NONE_TYPE) {
            Navigator.showSnackbar(this, getString(R.string.txt_error_no_internet));
            btnContinue.setOnClickListener(this);
        } else {
            if (!GeneralUtils.hasPermissions(this, AppConstants.locationPhoneAccountPermissions)) {
                GeneralUtils.requestPermissions(this, 26, AppConstants.locationPhoneAccountPermissions);
                btnContinue.setOnClickListener(this);

                return;
            }
            loadingManager.showProgress(this);
            apiClient.changeMobileNumber(this, userModel, this);
        }

    }


    /**
     * When the SMS and location permissions are missing, the method requests them under code 22
     * instead of starting updates. The grant path in onRequestPermissionsResult then starts
     * updates itself and also calls sendVerification.
     */
    private void startLocationUpdates() {
        if (!GeneralUtils.hasPermissions(this, AppConstants.smsAndLocationPermissions)) {
            GeneralUtils.requestPermissions(this, 22, AppConstants.smsAndLocationPermissions);

            return;
        }

        try {
            googleApiClient.connect();
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, MobileConfirmationActivity.this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, MobileConfirmationActivity.this);
        } catch (Exception ex) {

            loadingManager.dismissProgress(MobileConfirmationActivity.this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Runs on every connect, including the one in onResume, and overwrites any fix already
        // stored from onLocationChanged.
        location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // When the fused client fails to connect, this falls back to starting the LocationManager
        // updates.
        startLocationUpdates();
    }

    @Override
    public void onData(CommandTypes command, Object data) {
        // Every reply first dismisses the dialog and restores the continue listener that
        // sendVerification or requestChangeNumber removed.
        loadingManager.dismissProgress(this);
        btnContinue.setOnClickListener(MobileConfirmationActivity.this);

        if (command == CommandTypes.REGISTER_USER) {

            AuthData authData = (AuthData) data;
            // A null AuthData returns before anything is saved or any screen opens.
            if (authData == null)
                return;

            userModel.userId = authData.userId;
            userModel.existingUser = authData.existingUser;
            userModel.sentMessagesCount = authData.sentMessagesCount;
            userModel.remainingMessagesCount = authData.remainingMessagesCount;


            // Saves the token and the updated model before falling through to open the
            // activation-phone screen at the end of the method.
            SmsUtils.saveRegistrationToken(this, authData.token);
            SmsUtils.saveUserModel(this, userModel, "saved_register_user");
        } else if (command == CommandTypes.ACTIVE_USER) {

            PrefsUtils.putBoolean(this, "pref_is_activate_phone_num", true);

            Toast.makeText(this, getString(R.string.txt_success_activation), Toast.LENGTH_LONG).show();

            // The email flag is set here whenever the model has a verified email. The check below
            // therefore opens email activation only when there is no verified email and the flag
            // was not already stored.
            if (userModel.verifiedEmail != null && !TextUtils.isEmpty(userModel.verifiedEmail)) {
                PrefsUtils.putBoolean(this, "pref_is_activate_email", true);
            }

            if (!PrefsUtils.getBoolean(this, "pref_is_activate_email")) {

                Navigator.openActivationEmail(MobileConfirmationActivity.this);
                return;
            } else if (userModel.existingUser) {

                Navigator.openWelcomeBack(MobileConfirmationActivity.this);

                return;
            } else {

                Navigator.openRegistrationDone(MobileConfirmationActivity.this);

                return;
            }
        } else if (command == CommandTypes.CHANGE_MOBILE_NUM) {

            ResendCounts countResponse = (ResendCounts) data;
            if (countResponse == null)
                return;

            // Refreshes the counters, then falls through to open the activation-phone screen, like
            // REGISTER_USER.
            userModel.sentMessagesCount = countResponse.sentMessagesCount;
            userModel.remainingMessagesCount = countResponse.remainingMessagesCount;

            Log.d("mobile", "" + userModel.remainingMessagesCount);
        } else if (command == CommandTypes.AUTH_REFRESH) {

            // the refreshed token is used to repeat the command that required it
            String errorMessage;
            // The data is compared by identity with enum constants. An activation is retried only
            // when online and when the receiver has already caught a code; otherwise the
            // no-internet or server-error snackbar is shown.
            if (data == CommandTypes.CHANGE_MOBILE_NUM) {
                requestChangeNumber();
            } else if (data == CommandTypes.ACTIVE_USER) {
                if (NetworkUtils.getConnectionType() == NetworkUtils.NONE_TYPE) errorMessage = getString(R.string.txt_error_no_internet);
                else if (smsCode != null) {
                    apiClient.activateUser(this, smsCode, CommandTypes.ACTIVE_USER, this);
                    return;
                } else
                    errorMessage = getString(R.string.error_server);

                Navigator.showSnackbar(MobileConfirmationActivity.this, errorMessage);
            } else {

                Navigator.showSnackbar(MobileConfirmationActivity.this, getString(R.string.error_server));
            }

            return;
        } else {
            return;
        }

        // Reached only by REGISTER_USER and CHANGE_MOBILE_NUM with non-null data.
        Navigator.openActivationPhone(this);

    }

    @Override
    public void onMessage(CommandTypes command, String message) {
        loadingManager.dismissProgress(this);
        btnContinue.setOnClickListener(this);

        // The message is matched as a code string. "222" shows a toast and opens verification
        // support. "128" and "129" map to fixed error strings. Any other non-empty text is shown
        // as is, and a null or empty message shows nothing.
        if (message != null && message.equals("222")) {
            App.showToast(getString(R.string.error_222_exceed_messages_number));
            Navigator.openVerificationSupport(this, false);

        } else {
            String errorMessage;
            if (message != null && message.equals("128"))

                errorMessage = getString(R.string.error_128_mobile_exist);

            else if (message != null && message.equals("129")) {

                errorMessage = getString(R.string.error_129_number_wrong_encrypted);

            } else if (message != null && !TextUtils.isEmpty(message)) {

                Navigator.showSnackbar(this, message);
                return;
            } else
                return;

            Navigator.showSnackbar(MobileConfirmationActivity.this, errorMessage);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loadingManager.dismissProgress(this);
        // Request code 6 is the location-settings dialog started from sendVerification. At step 1
        // it only starts updates; at step 2 it resumes verification once GPS is on, so a declined
        // dialog is not shown again. The result code is not read.
        if (requestCode == 6) {
            // The dialog is shown here and then dismissed in each branch. In the GPS-on branch,
            // sendVerification shows it again for the registration call.
            loadingManager.showProgress(this);
            if (step == 1) {

                startLocationUpdates();
                loadingManager.dismissProgress(MobileConfirmationActivity.this);
            } else if (DeviceUtils.isGpsEnabled()) sendVerification();
            else loadingManager.dismissProgress(this);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_continue:

                // Type 4 skips the SMS and location permission check because requestChangeNumber
                // checks its own permission set.
                if (confirmType == 4) requestChangeNumber();
                else if (GeneralUtils.hasPermissions(this, AppConstants.smsAndLocationPermissions)) {
                    sendVerification();
                } else {
                    GeneralUtils.requestPermissions(this, 22, AppConstants.smsAndLocationPermissions);
                }
                break;
            case R.id.btn_change_num:
                // Closing the screen returns to the one that opened it, where the number can be
                // edited.
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_confirmation);
        ButterKnife.bind(this);

        userModel = UserAppModel.getInstance();
        loadingManager = DialogManager.getInstance();
        navigator = Navigator.getInstance();
        smsReceiver = new SmsReceiver();
        // The receiver is registered in onResume and unregistered in onPause.
        intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");

        try {
            // The location service starts only when coarse location is already granted. Any
            // exception here is printed and not rethrown, so onCreate continues.
            if (GeneralUtils.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                startService(new Intent(this, SetLocationService.class));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        apiClient = MobileApiClient.create(this);

        // The number is shown with a leading plus.
        if (userModel != null && userModel.fullMobileNumber != null) {
            tvNum.setText("+" + userModel.fullMobileNumber);
        }

        if (getIntent() != null) {
            // The intent must carry extras here. Values other than 1 to 4 leave confirmType at 0,
            // which takes the registration path.
            switch (getIntent().getExtras().getInt(AppConstants.registrationTypeExtra)) {

                case 1:
                    confirmType = 1;
                    break;

                case 2:
                    confirmType = 2;
                    break;

                case 3:
                    confirmType = 3;
                    break;

                case 4:
                    confirmType = 4;
                    break;
            }
        }

        initViews();

        // The client must exist before onResume, which calls connect on it right after onCreate.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        // The client is disconnected and the LocationManager updates are removed here, so no fix
        // reaches a destroyed activity.
        googleApiClient.disconnect();
        locationManager.removeUpdates(this);
        // Wrapped so that an exception does not escape onDestroy.
        try {
            if (loadingManager != null)
                loadingManager.dismissProgress(MobileConfirmationActivity.this);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with the registerReceiver call in onResume. The receiver is created in
        // onCreate, so the null check does not skip unregistering.
        if (smsReceiver != null)
            unregisterReceiver(smsReceiver);
    }


    @Override
    public void onLocationChanged(Location location) {
        // The first non-null fix is stored and updates stop, so each request yields one fix at
        // most.
        if (location != null) {
            this.location = location;

            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onProviderDisabled(String s) {
    }


    @Override
    public void onProviderEnabled(String s) {
        // Enabling a provider restarts updates and refreshes the stored fix from the fused client.
        startLocationUpdates();

        location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Codes 22 and 31 share one handler. On a grant it starts location updates and then calls
        // sendVerification, which requests them again. Code 26 resumes the change-number request.
        // A denial in either case shows the permission snackbar with 0.
        switch (requestCode) {
            case 22:
            case 31:
                if (!GeneralUtils.hasPermissions(this, AppConstants.smsAndLocationPermissions))
                    Navigator.showPermissionRequiredSnackbar(MobileConfirmationActivity.this, 0);
                else {
                    googleApiClient.connect();
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, MobileConfirmationActivity.this);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, MobileConfirmationActivity.this);

                    sendVerification();
                }
                break;
            case 26:

                if (!GeneralUtils.hasPermissions(this, AppConstants.locationPhoneAccountPermissions))
                    Navigator.showPermissionRequiredSnackbar(MobileConfirmationActivity.this, 0);
                else requestChangeNumber();

                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // Connecting here triggers onConnected, which refreshes the stored location each time the
        // screen returns.
        googleApiClient.connect();

        if (intentFilter != null)
            registerReceiver(smsReceiver, intentFilter);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        // A status change restarts location updates and rereads the fused last location.
        startLocationUpdates();
        location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
    }

    // Reads the activation code from an incoming SMS and sends it to the server
    class SmsReceiver extends BroadcastReceiver {
        SmsReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The context is cast to this activity, which matches registration through this
            // activity in onResume. The activation reply returns as ACTIVE_USER in onData.
            if (intent.getAction()
                    .equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // The code is stored in the field before the network check, so an AUTH_REFRESH
                    // retry can reuse it even when this attempt had no connection.
                    smsCode = SmsUtils.extractPinCode(bundle);
                    if (smsCode != null) {
                        if (NetworkUtils.getConnectionType() != NetworkUtils.NONE_TYPE) {
                            loadingManager.showProgress((MobileConfirmationActivity) context);
                            apiClient.activateUser(context, smsCode, CommandTypes.ACTIVE_USER, MobileConfirmationActivity.this);
                        } else {
                            Navigator.showSnackbar(MobileConfirmationActivity.this, getString(R.string.txt_error_no_internet));
                        }
                    }
                }
            }
        }
    }


}
