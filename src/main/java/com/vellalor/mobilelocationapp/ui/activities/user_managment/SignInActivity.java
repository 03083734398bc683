/*
 * Runs the sign-in screen, where email/password, Facebook and Google sign-in each check runtime
 * permissions and connectivity, fill the shared UserAppModel and call MobileApiClient.loginUser
 * with this activity as the CommandDataCallback. onData then routes by the returned account status
 * to phone or email activation, support, or the main screen, and onMessage shows server errors. A
 * denied permission request comes back through onRequestPermissionsResult, which re-enters the
 * same sign-in method with requestPermission false, so the second pass only shows a snackbar
 * instead of asking again. The GoogleApiClient connection and location callbacks copy the last
 * known fix into the model. Between onResume and onPause an SMS receiver extracts a PIN and
 * activates the user.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.apis_connections.CommandTypes;
import com.vellalor.mobilelocationapp.apis_connections.callbacks.CommandDataCallback;
import com.vellalor.mobilelocationapp.apis_connections.MobileApiClient;
import com.vellalor.mobilelocationapp.apis_connections.auth.AuthData;
import com.vellalor.mobilelocationapp.AppConstants;
import com.vellalor.mobilelocationapp.ui.dialog.DialogManager;
import com.vellalor.mobilelocationapp.util.NetworkUtils;
import com.vellalor.mobilelocationapp.util.PrefsUtils;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.util.ValidationUtils;
import com.vellalor.mobilelocationapp.util.SmsUtils;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the location listener, the click and checkbox listener, the Google API
 * connection callbacks and the API result callback, so all of these results arrive on this
 * activity.
 */
public class SignInActivity extends AppCompatActivity implements LocationListener,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, CommandDataCallback {
    @BindView(R.id.til_email)
    TextInputLayout tilEmail;
    @BindView(R.id.til_password)
    TextInputLayout tilPassword;
    @BindView(R.id.et_email)
    EditText etEmail;
    @BindView(R.id.et_password)
    EditText etPassword;
    @BindView(R.id.tv_hint_forget_password)
    TextView tvHintForgetPass;
    @BindView(R.id.tv_hint_sign_in)
    TextView tvHintSignIn;
    @BindView(R.id.tv_sign_up)
    TextView tvHintSignUp;
    @BindView(R.id.tv_or)
    TextView tvOr;
    @BindView(R.id.tv_remember_me)
    TextView tvRememberMe;
    @BindView(R.id.cb_remember_me)
    CheckBox cbRememberMe;
    @BindView(R.id.btn_sign_in)
    Button btnSignIn;
    @BindView(R.id.img_sign_in_fb)
    ImageView imgFbSignin;
    @BindView(R.id.img_sign_in_google)
    ImageView imgGoogleSignin;
    /**
     * Shared instance from UserAppModel.getInstance(). Each sign-in path writes credentials or
     * social ids into it, and onData merges the server's ids back before saving it.
     */
    UserAppModel userModel;
    LocationManager locationManager;
    CallbackManager callbackManager;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authListener;
    private GoogleApiClient googleApiClient;
    /**
     * Last known fix. It is refreshed by onConnected, onProviderEnabled, onStatusChanged and
     * onLocationChanged, and each non-null value is also copied into userModel.location.
     */
    public Location location;
    /**
     * Registered in onResume with smsFilter and unregistered in onPause, so it only receives SMS
     * while the screen is in the foreground.
     */
    private SmsReceiver smsReceiver;
    private IntentFilter smsFilter;
    private DialogManager progressManager;
    private Navigator navigator;
    /**
     * Created in onCreate. signInWithEmail recreates it if it is null, and the Google path builds
     * a temporary one if it is null.
     */
    private MobileApiClient apiClient;
    private int signInState = 1;

    //      firebase google signIn
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        // Called from onActivityResult after a successful Google sign-in. Its result is only
        // logged, and a toast is shown on failure. The server login in onActivityResult does not
        // wait for it.
        Log.d("tag", "firebaseAuthWithGoogle:" + acct.getId());
        // Uses the ID token requested through requestIdToken in onCreate. The access token
        // argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        Log.d("tag", "signInWithCredential:onComplete:" + task.isSuccessful());
                        if (!task.isSuccessful()) {
                            Log.w("tag", "signInWithCredential", task.getException());
                            Toast.makeText(SignInActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    //      sign in with email and password
    private void signInWithEmail(boolean requestPermission) {
        // Validation runs first, so invalid input stops here with the field errors already shown
        // by validateInputs.
        if (validateInputs()) {
            // Remember-me values are saved before the permission and network checks, so they
            // persist even when sign-in goes no further.
            if (cbRememberMe.isChecked()) {
                PrefsUtils.putString(this, "pref_email", etEmail.getText().toString().trim());
                PrefsUtils.putString(this, "pref_password", etPassword.getText().toString().trim());
            }

            // When permissions are missing, the snackbar is always shown. The system dialog
            // (request code 23) is shown only on the first pass. onRequestPermissionsResult calls
            // back with false, so a second denial ends at the snackbar.
            if (!GeneralUtils.hasPermissions(SignInActivity.this, AppConstants.locationPhoneAccountPermissions)) {
                Navigator.showPermissionRequiredSnackbar(SignInActivity.this, 27);
                if (requestPermission) {
                    GeneralUtils.requestPermissions(SignInActivity.this, 23,
                            AppConstants.locationPhoneAccountPermissions);
                }
            } else {
                if (NetworkUtils.getConnectionType() != NetworkUtils.NONE_TYPE) {
                    userModel.email = etEmail.getText().toString().trim();
                    userModel.password = etPassword.getText().toString().trim();
                    // Dismissed by onData or onMessage when loginUser answers.
                    progressManager.showProgress(this);
                    if (apiClient == null) {
                        apiClient = MobileApiClient.create(this);
                    }
                    // Passes 1 as the login type and this activity as the callback, so the result
                    // comes back through onData or onMessage.
                    apiClient.loginUser(this, userModel, 1, this);
                } else {
                    Navigator.showSnackbar(this, this.getString(R.string.txt_error_no_internet));
                }
            }
        }
    }

    //      sign in with facebook
    private void signInWithFacebook(boolean requestPermission) {
        // The Facebook path checks smsAndLocationPermissions rather than the email path's set, and
        // uses request code 32 to retry through onRequestPermissionsResult.
        if (!GeneralUtils.hasPermissions(SignInActivity.this, AppConstants.smsAndLocationPermissions)) {
            Navigator.showPermissionRequiredSnackbar(SignInActivity.this, 27);
            if (requestPermission) {
                GeneralUtils.requestPermissions(SignInActivity.this, 32,
                        AppConstants.smsAndLocationPermissions);
            }
        } else {
            if (NetworkUtils.getConnectionType() != NetworkUtils.NONE_TYPE) {
                // This progress is dismissed by onCancel, by onError, or when the Graph request
                // completes.
                DialogManager.getInstance().showProgress(this);
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
                // The callback fires only when onActivityResult forwards the login result to
                // callbackManager, so registering it after starting the login still catches the
                // result.
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onCancel() {
                        DialogManager.getInstance().dismissProgress(SignInActivity.this);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        DialogManager.getInstance().dismissProgress(SignInActivity.this);
                        App.showToast(e.toString());
                    }

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Query Data
                        GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                DialogManager.getInstance().dismissProgress(SignInActivity.this);
                                Log.i("LoginActivity", response.toString());
                                try {
                                    // JSONObject.get throws JSONException when id is absent, and
                                    // the catch below handles that case. Only an id that is
                                    // present reaches the server login.
                                    if (response.getJSONObject() != null && response.getJSONObject().get("id") != null) {
                                        if (userModel == null) {
                                            userModel = UserAppModel.getInstance();
                                        }
                                        // Appending "" turns the id into a String whether the
                                        // Graph response holds it as a number or as text.
                                        userModel.socialId = response.getJSONObject().get("id") + "";
                                        userModel.loginType = 2;
                                        // opt returns null for missing keys, so fullName is set
                                        // only when both names are present. For example, "Ann" and
                                        // "Lee" give "Ann Lee". Otherwise the previous value is
                                        // kept.
                                        if (response.getJSONObject().opt("first_name") != null
                                                && response.getJSONObject().opt("last_name") != null) {
                                            userModel.fullName = response.getJSONObject().get("first_name")
                                                    + " " + response.getJSONObject().get("last_name");
                                        }
                                        // A second progress indicator covers the server login that
                                        // follows. onData or onMessage dismisses it.
                                        progressManager.showProgress(SignInActivity.this);
                                        // Passes 2 as the login type, matching the loginType set
                                        // on the model above.
                                        apiClient.loginUser(SignInActivity.this, userModel, 2, SignInActivity.this);
                                    } else {
                                        Navigator.showSnackbar(SignInActivity.this, getString(R.string.error_sign_in));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Fetch Data
                        try {
                            Bundle bundle = new Bundle();
                            // Limits the Graph "me" response to these fields, which the callback
                            // above reads.
                            bundle.putString("fields", "id, first_name, last_name, email");
                            graphRequest.setParameters(bundle);
                            graphRequest.executeAsync();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
            } else {
                Navigator.showSnackbar(this, this.getString(R.string.txt_error_no_internet));
            }
        }
    }

    private void initViews() {
        // Applies the app's typefaces to the labels and inputs, with bold for the button and the
        // separator text.
        App.applyRegularTypeface(new TextView[]{tvHintSignIn, tvHintSignUp, tvHintForgetPass, etEmail, etPassword, tvRememberMe});
        App.applyBoldTypeface(new TextView[]{btnSignIn, tvOr});

        btnSignIn.setOnClickListener(this);
        tvHintSignUp.setOnClickListener(this);
        tvHintForgetPass.setOnClickListener(this);
        imgFbSignin.setOnClickListener(this);
        imgGoogleSignin.setOnClickListener(this);

        // The listener is attached before the prefill below, so setChecked(true) there already
        // triggers onCheckedChanged.
        cbRememberMe.setOnCheckedChangeListener(this);

        // Typing in a field clears its error, so a message set by validateInputs disappears once
        // the user edits the field.
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tilEmail.setErrorEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tilPassword.setErrorEnabled(false);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Prefills from saved preferences and ticks remember-me when either value is stored. The
        // null check and the isEmpty check both skip the field when nothing usable is saved.
        if (PrefsUtils.getString(this, "pref_email") != null
                && !TextUtils.isEmpty(PrefsUtils.getString(this, "pref_email"))) {
            etEmail.setText(PrefsUtils.getString(this, "pref_email"));
            cbRememberMe.setChecked(true);
        }
        if (PrefsUtils.getString(this, "pref_password") != null
                && !TextUtils.isEmpty(PrefsUtils.getString(this, "pref_password"))) {
            etPassword.setText(PrefsUtils.getString(this, "pref_password"));
            cbRememberMe.setChecked(true);
        }
    }

    /**
     * Checks run in this order: email empty, email format, password empty, password rules. The
     * first failure sets that field's error and returns false. Only the empty-field failures also
     * show the snackbar. The empty checks use trimmed text, while the format and rule checks use
     * the raw text.
     */
    private boolean validateInputs() {
//          validate user name or email address
        if (!TextUtils.isEmpty(ValidationUtils.getEmptyError(this, etEmail.getText().toString().trim(),
                this.getString(R.string.txt_et_hint_email)))) {
            tilEmail.setError(ValidationUtils.getEmptyError(this, etEmail.getText().toString().trim(),
                    this.getString(R.string.txt_et_hint_email)));
            Navigator.showSnackbar(this, this.getString(R.string.txt_error_empty_fields));
            return false;
        } else if (!TextUtils.isEmpty(ValidationUtils.getEmailError(this, etEmail.getText().toString()))) {
            tilEmail.setError(ValidationUtils.getEmailError(this, etEmail.getText().toString()));
            return false;
        }

//              validate password
        if (!TextUtils.isEmpty(ValidationUtils.getEmptyError(this, etPassword.getText().toString().trim(),
                this.getString(R.string.txt_et_hint_password)))) {
            tilPassword.setError(ValidationUtils.getEmptyError(this, etPassword.getText().toString().trim(),
                    this.getString(R.string.txt_et_hint_password)));
            Navigator.showSnackbar(this, this.getString(R.string.txt_error_empty_fields));
            return false;
        } else if (!TextUtils.isEmpty(ValidationUtils.getPasswordError(this, etPassword.getText().toString()))) {
            tilPassword.setError(ValidationUtils.getPasswordError(this, etPassword.getText().toString()));
            return false;
        }
        return true;
    }

    /**
     * Called after SMS activation succeeds. When pref_is_user_guide is unset or false it opens the
     * user guide, otherwise it opens the service codes.
     */
    private void showActivationSuccess() {
        Toast.makeText(this, getString(R.string.txt_success_activation), Toast.LENGTH_LONG).show();
        if (!PrefsUtils.getBoolean(this, "pref_is_user_guide")) {
            Navigator.openUserGuide(SignInActivity.this);
        } else {
            Navigator.openServiceCodes(SignInActivity.this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation returns null when no fix is cached. In that case the model keeps its
        // previous location and the progress stays open.
        location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (location != null) {
            progressManager.dismissProgress(SignInActivity.this);
            userModel.location = location;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The error text is always shown. A resolvable failure then starts its resolution with
        // request code 44. If the resolution intent cannot be sent, the client reconnects.
        App.showToast(connectionResult.getErrorMessage());
        if (connectionResult.hasResolution()) {

            // try to resolve the connection failure
            try {
                connectionResult.startResolutionForResult(this, 44);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                if (googleApiClient != null) {
                    googleApiClient.connect();
                }
            }
        } else {
            // Show dialog using GoogleApiAvailability.getErrorDialog()
            try {
                // A failure without a resolution gets the Play services error dialog. The catch
                // keeps a failure to build or show that dialog from ending the activity.
                GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onData(CommandTypes commandType, Object data) {
        // Dismisses the progress and re-attaches the sign-in click listener for every result
        // before any routing.
        progressManager.dismissProgress(SignInActivity.this);
        btnSignIn.setOnClickListener(SignInActivity.this);
        if (commandType == CommandTypes.LOGIN) {
            AuthData authData = (AuthData) data;
            if (authData != null) {
                // Stores the returned token, then copies only non-null server fields into the
                // model, so missing fields keep the values already there.
                SmsUtils.saveRegistrationToken(this, authData.token);
                if (authData.userId != null) {
                    userModel.userId = authData.userId;
                }
                if (authData.userCode != null) {
                    userModel.userCode = authData.userCode;
                }
                if (authData.fullName != null) {
                    userModel.fullName = authData.fullName;
                }
                // An active email status is recorded here, before the status routing below,
                // whatever branch follows.
                if (authData.emailStatus != null && authData.emailStatus.equals("active")) {
                    PrefsUtils.putBoolean(SignInActivity.this, "pref_is_activate_email", true);
                }
                // The model is saved after the merge above, so the saved copy holds the server's
                // ids and name.
                SmsUtils.saveUserModel(this, userModel, "saved_login_user");
                // Routes by account status. pending_activation either resends the code and opens
                // phone activation, or, when verificationType is 3, opens verification support.
                // inactive shows a blocked-user snackbar whose action opens the website. active
                // marks the phone as activated and continues to email activation or the main
                // screen.
                if (authData.status.equals("pending_activation")) {
                    if (authData.verificationType != 3) {
//                            Resend the verification code
                        navigator.sendCommand(SignInActivity.this, null, CommandTypes.RESEND_ACTIVATION_CODE, SignInActivity.this);
                        // start phone verification activity
                        Navigator.openActivationPhone(SignInActivity.this);
                    } else {
                        Navigator.openVerificationSupport(SignInActivity.this, false);
                    }

                } else if (authData.status.equals("inactive")) {
                    Navigator.showSnackbarWithAction(SignInActivity.this, getString(R.string.error_blocked_user), getString(R.string.txt_btn_contact_support), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Navigator.openWebsite(SignInActivity.this);
                        }
                    });


                } else if (authData.status.equals("active")) {
                    PrefsUtils.putBoolean(SignInActivity.this, "pref_is_activate_phone_num", true);

                    if ("pending_activation".equals(authData.emailStatus)) {
                        // start email activation activity
                        Navigator.openActivationEmail(SignInActivity.this);
                    } else {
                        // A fully active account skips onboarding. All onboarding flags are set to
                        // true, so later checks such as showActivationSuccess treat the guide as
                        // already seen.
                        PrefsUtils.putBoolean(SignInActivity.this, "pref_is_activate_email", true);

                        PrefsUtils.putBoolean(SignInActivity.this, "pref_is_user_guide", true);
                        PrefsUtils.putBoolean(SignInActivity.this, "pref_is_service_code", true);
                        PrefsUtils.putBoolean(SignInActivity.this, "pref_is_backup_contact", true);
                        // start main activity
                        Navigator.openMain(SignInActivity.this);

                    }
                }
            }
        } else if (commandType == CommandTypes.ACTIVE_USER) {
            // An ACTIVE_USER result here ends the same way as the SMS receiver's success path.
            showActivationSuccess();
        }
    }

    @Override
    public void onMessage(CommandTypes commandType, String message) {
        // The null check on progressManager lets this run even if it is called before onCreate has
        // set the field.
        if (progressManager != null) {
            progressManager.dismissProgress(SignInActivity.this);
        }
        btnSignIn.setOnClickListener(SignInActivity.this);
        // An empty or null message is treated as an expired token. The message "125" sends the
        // user to sign-up with the current model and shows a device-serial toast. Any other text
        // is shown as it is.
        if (message == null || TextUtils.isEmpty(message)) {
            Navigator.showSnackbar(SignInActivity.this, getString(R.string.error_3_token_expired));
        } else {
            if (message.equals(String.valueOf(125))) {
                Navigator.openSignUp(this, userModel);
                App.showToast(getString(R.string.error_125_device_serial_wrong));
            } else {
                Navigator.showSnackbar(SignInActivity.this, message);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data are ignored. Every other result goes to the Facebook
        // callbackManager first, which triggers the FacebookCallback registered in
        // signInWithFacebook.
        if (callbackManager != null && data != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            DialogManager.getInstance().dismissProgress(SignInActivity.this);
            // Only request code 44 is read as a Google sign-in result. Other codes stop after the
            // Facebook forwarding.
            if (requestCode == 44) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                boolean isSuccess = false;
                if (result != null && result.isSuccess()) {
                    if (result.getSignInAccount() != null) {
                        GoogleSignInAccount acct = result.getSignInAccount();
                        if (acct != null) {
                            // Firebase sign-in runs alongside the server login below. Account
                            // fields fill the model only when they are non-null.
                            firebaseAuthWithGoogle(acct);
                            if (acct.getDisplayName() != null)
                                userModel.fullName = acct.getDisplayName();
                            if (acct.getEmail() != null)
                                userModel.email = acct.getEmail();
                            if (acct.getId() != null)
                                userModel.socialId = acct.getId();
                            if (progressManager != null) {
                                progressManager.showProgress(SignInActivity.this);
                            }
                            (apiClient == null ? MobileApiClient.create(this) : apiClient)
                                    .loginUser(SignInActivity.this, userModel, 3, SignInActivity.this);

                            isSuccess = true;
                        }

                    }
                }
                // Any failed step (no result, unsuccessful result or no account) ends with the
                // generic sign-in error snackbar.
                if (!isSuccess) {
                    Navigator.showSnackbar(SignInActivity.this, getString(R.string.error_sign_in));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fields are still readable after super.onBackPressed, so the remember-me save runs
        // while the activity finishes.
        if (cbRememberMe.isChecked()) {
            PrefsUtils.putString(this, "pref_email", etEmail.getText().toString().trim());
            PrefsUtils.putString(this, "pref_password", etPassword.getText().toString().trim());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_remember_me:
                // Checking the box writes a value only when none is stored (getString returns
                // null). A stored value, even an empty one, is kept. Unchecking removes both keys.
                if (isChecked) { // if checked, save email and password in preferences
                    if (PrefsUtils.getString(SignInActivity.this, "pref_email") == null
                            && TextUtils.isEmpty(PrefsUtils.getString(SignInActivity.this, "pref_email"))) {
                        PrefsUtils.putString(this, "pref_email", etEmail.getText().toString().trim());
                    }
                    if (PrefsUtils.getString(SignInActivity.this, "pref_password") == null
                            && TextUtils.isEmpty(PrefsUtils.getString(SignInActivity.this, "pref_password"))) {
                        PrefsUtils.putString(this, "pref_password", etPassword.getText().toString().trim());
                    }
                } else {
                    PrefsUtils.remove(this, "pref_email");
                    PrefsUtils.remove(this, "pref_password");
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden before any action, whichever view was clicked.
        App.hideKeyboard(SignInActivity.this);
        switch (view.getId()) {
            case R.id.btn_sign_in:
                signInWithEmail(true);
                break;

            case R.id.img_sign_in_fb:
                signInWithFacebook(true);
                break;

            case R.id.img_sign_in_google:
                // Google sign-in is started by Navigator with the required permissions. The true
                // flag allows a permission request, and onRequestPermissionsResult code 31 calls
                // it again with false.
                Navigator.startGoogleSignIn(SignInActivity.this, googleApiClient,
                        AppConstants.smsAndLocationPermissions, true);
                break;

            case R.id.tv_hint_forget_password:
                Navigator.openForgetPassword(SignInActivity.this);
                break;

            case R.id.tv_sign_up:
                Navigator.openSignUp(SignInActivity.this, userModel);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        ButterKnife.bind(SignInActivity.this);
        try {
            // Replaces the main thread's StrictMode policy with one that permits all operations. A
            // failure to set it is only logged.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        userModel = UserAppModel.getInstance();

        progressManager = DialogManager.getInstance();
        navigator = Navigator.getInstance();
        apiClient = MobileApiClient.create(this);
        callbackManager = CallbackManager.Factory.create();

        // requestIdToken with the web client id makes the account carry the ID token that
        // firebaseAuthWithGoogle needs. requestEmail fills acct.getEmail().
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        firebaseAuth = FirebaseAuth.getInstance();
        // Only logs sign-in state changes. It is added in onStart and removed in onStop.
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    Log.d("tag:", "onAuthStateChanged:signed_in:" + user.getUid());
                } else {
                    // User is signed out
                    Log.d("tag:", "onAuthStateChanged:signed_out");
                }
            }
        };
        try {
            // getSystemService failures are caught, leaving locationManager null.
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Created here but registered only in onResume, so no SMS is handled before the screen is
        // visible.
        smsReceiver = new SmsReceiver();
        smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        initViews();


    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed before super.onDestroy, while the activity is still
        // valid. Remember-me values are saved one last time.
        progressManager.dismissProgress(SignInActivity.this);
        super.onDestroy();
        googleApiClient.disconnect();
        if (cbRememberMe.isChecked()) {
            PrefsUtils.putString(this, "pref_email", etEmail.getText().toString().trim());
            PrefsUtils.putString(this, "pref_password", etPassword.getText().toString().trim());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered. The catch absorbs that
        // case.
        try {
            if (smsReceiver != null) {
                unregisterReceiver(smsReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // After the first non-null fix, updates are removed, so this listener delivers at most one
        // location per registration.
        if (location != null) {
            progressManager.dismissProgress(SignInActivity.this);
            this.location = location;
            userModel.location = location;
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

        // Takes the fused last location, as onConnected does, rather than the provider's own fix.
        location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (location != null) {
            progressManager.dismissProgress(SignInActivity.this);
            userModel.location = location;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with no grant entries, as when the request is cancelled, are ignored.
        if (permissions != null && grantResults.length > 0) {
            // Code 22 reads the SIM country ISO into the model when permissions are granted, then
            // opens SignUpActivity and finishes this screen.
            if (requestCode == 22) {
                if (GeneralUtils.hasPermissions(this, AppConstants.smsAndLocationPermissions)) {
                    try {
                        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (manager.getSimCountryIso() != null) {
                            userModel.countryCode = manager.getSimCountryIso();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Intent signUpIntent = new Intent(SignInActivity.this, SignUpActivity.class);
                    startActivity(signUpIntent);
                    finish();
                    return;
                }
            } else if (requestCode == 23) {
                // Codes 23, 32 and 31 always retry with false. Those methods check permissions
                // again themselves, so a denial ends at their snackbar.
                signInWithEmail(false);
                return;
            } else if (requestCode == 32) {
                signInWithFacebook(false);
                return;
            } else if (requestCode == 31) {
                Navigator.startGoogleSignIn(SignInActivity.this, googleApiClient,
                        AppConstants.smsAndLocationPermissions, false);
                return;
            } else if (requestCode == 24) {
                // Code 24 opens ForgetPasswordActivity only when the permissions are held.
                if (GeneralUtils.hasPermissions(this, AppConstants.locationPhoneAccountPermissions)) {
                    Intent forgetIntent = new Intent(SignInActivity.this, ForgetPasswordActivity.class);
                    startActivity(forgetIntent);
                    return;
                }
            } else {
                // Unknown request codes return without showing the snackbar.
                return;
            }
            // Reached only when code 22 or 24 comes back without the needed permissions.
            Navigator.showPermissionRequiredSnackbar(SignInActivity.this, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connecting here leads to onConnected, which fills the location. Pairing this with the
        // disconnect in onDestroy means every resume reconnects.
        googleApiClient.connect();
        if (smsFilter != null) {
            // Pairs with the unregister in onPause, so the receiver is registered only while the
            // screen is in the foreground.
            registerReceiver(smsReceiver, smsFilter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Matched by the removal in onStop, so state changes are logged only while the activity is
        // started.
        firebaseAuth.addAuthStateListener(authListener);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Refreshes the fused last location on any provider status change, in the same way as
        // onProviderEnabled.
        location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (location != null) {
            progressManager.dismissProgress(SignInActivity.this);
            userModel.location = location;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check guards against stopping before onCreate has built the listener.
        if (authListener != null) {
            firebaseAuth.removeAuthStateListener(authListener);
        }
    }

    // activates the user with the code taken from an incoming SMS
    class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Ignores broadcasts other than SMS_RECEIVED and intents without extras.
            final String action = intent.getAction();
            if (action != null && action.equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Nothing is sent when no PIN can be extracted or the device is offline.
                    final String pinCode = SmsUtils.extractPinCode(bundle);
                    if (pinCode != null && NetworkUtils.getConnectionType() != NetworkUtils.NONE_TYPE) {
                        try {
                            // Progress is shown and dismissed only when the receiver's context is
                            // an Activity.
                            if (progressManager != null && context instanceof Activity) {
                                progressManager.showProgress((Activity) context);
                            }
                            // Uses its own callback instead of the activity, so activation results
                            // bypass onData. Any data counts as success, and only non-empty error
                            // messages are toasted.
                            apiClient.activateUser(context, pinCode, CommandTypes.ACTIVE_USER, new CommandDataCallback() {
                                @Override
                                public void onData(CommandTypes commandType, Object data) {
                                    if (progressManager != null && context instanceof Activity) {
                                        progressManager.dismissProgress((Activity) context);
                                    }
                                    showActivationSuccess();
                                }

                                @Override
                                public void onMessage(CommandTypes commandType, String message) {
                                    if (progressManager != null && context instanceof Activity) {
                                        progressManager.dismissProgress((Activity) context);
                                    }
                                    if (message != null && !TextUtils.isEmpty(message)) {
                                        App.showToast(message);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
    }


}
