/*
 * Runs the sign-up screen, which offers three routes that each fill the model from
 * UserAppModel.getInstance() and then open a follow-up screen with a registration type. The form
 * route validates name, email, password and phone, then opens mobile confirmation with type 1. The
 * Facebook route queries the Graph API, then opens either the enter-mobile screen or the
 * enter-email screen with type 2. The Google route reads the sign-in result in onActivityResult,
 * starts a Firebase sign-in and opens enter-mobile with type 3. The form and Facebook routes first
 * require the SMS and location permissions and a network connection, and ask for the permissions
 * again when they are missing.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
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
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.vellalor.mobilelocationapp.AppConstants;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.countrypicker.CountryCodePicker;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.ui.dialog.DialogManager;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.util.NetworkUtils;
import com.vellalor.mobilelocationapp.util.ValidationUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the four tappable views and as the failure listener of the
 * auto-managed GoogleApiClient.
 */
public class SignUpActivity extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
    @BindView(R.id.tv_hint_sign_up)
    TextView tvHintSignUp;
    @BindView(R.id.tv_sign_in)
    TextView tvSignIn;
    @BindView(R.id.tv_or)
    TextView tvOr;
    @BindView(R.id.img_sign_up_fb)
    ImageView imgFbSignUp;
    @BindView(R.id.img_sign_up_google)
    ImageView imgGoogleSignUp;
    @BindView(R.id.btn_sign_up)
    Button btnSignUp;
    @BindView(R.id.et_full_name)
    EditText etFullName;
    @BindView(R.id.et_email)
    EditText etEmail;
    @BindView(R.id.et_password)
    EditText etPassword;
    @BindView(R.id.et_phone_num)
    MaterialEditText etPhoneNum;

    @BindView(R.id.til_full_name)
    TextInputLayout tilFullName;
    @BindView(R.id.til_email)
    TextInputLayout tilEmail;
    @BindView(R.id.til_password)
    TextInputLayout tilPassword;

    /**
     * Looked up with findViewById in setupViews rather than bound, so it is null until setupViews
     * runs.
     */
    CountryCodePicker countryCodePicker;
    /**
     * Holds the sign-up data collected on this screen; onCreate assigns it before setupViews,
     * which writes the saved email into it.
     */
    UserAppModel userAppModel;
    /**
     * Receives the Facebook login results that onActivityResult forwards; onCreate creates it
     * after setupViews.
     */
    CallbackManager callbackManager;
    private FirebaseAuth firebaseAuth;
    /**
     * Only logs sign-in changes; it is attached in onStart and removed in onStop.
     */
    private FirebaseAuth.AuthStateListener authStateListener;
    private GoogleApiClient googleApiClient;
    String savedEmail;

    /**
     * Applies fonts, prefills the email, wires the click and text listeners and restores the
     * country; it expects the ButterKnife fields and userAppModel to be set already.
     */
    private void setupViews() {
        countryCodePicker = findViewById(R.id.ccp);
        App.applyRegularTypeface(new TextView[]{etFullName, etEmail, etPassword, tvHintSignUp, tvSignIn});
        App.applyBoldTypeface(new TextView[]{btnSignUp, tvOr});
        if (App.regularTypeface != null) {
            countryCodePicker.setTypeFace(App.regularTypeface);
        }

        etFullName.setSingleLine(true);
        etEmail.setSingleLine(true);
        etPhoneNum.setSingleLine(true);

        // When a non-empty account email is found, it prefills the model's accountEmail and email
        // fields and the email box; a null or empty result leaves all three untouched.
        savedEmail = GeneralUtils.getGoogleAccountEmail(this);
        if (savedEmail != null && !TextUtils.isEmpty(savedEmail)) {
            userAppModel.accountEmail = savedEmail;
            userAppModel.email = savedEmail;
            etEmail.setText(savedEmail);
        }

        imgFbSignUp.setOnClickListener(this);
        imgGoogleSignUp.setOnClickListener(this);
        btnSignUp.setOnClickListener(this);
        tvSignIn.setOnClickListener(this);

        // Each of the three watchers clears its layout's error as soon as the text changes, so an
        // error set by validateFields disappears once the user edits that field.
        etFullName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                tilFullName.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                tilEmail.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                tilPassword.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Restores the country stored in the model, if there is one, before the change listener is
        // attached.
        if (userAppModel != null && userAppModel.countryCode != null) {
            countryCodePicker.setCountryForNameCode(userAppModel.countryCode);
        }
        // Re-validating on a country change clears a stale phone error when the number becomes
        // valid for the new country; an invalid result leaves the current error as it is.
        countryCodePicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                if (GeneralUtils.validatePhoneNumber(etPhoneNum, countryCodePicker, userAppModel)) {
                    etPhoneNum.setError(null);
                }
            }
        });
    }

    /**
     * Checks the name, then the email, then the password, then the phone, and returns false at the
     * first failure after setting that field's error; failures for empty fields also show a
     * snackbar. The name is split at the first space of the trimmed text: 'Ann Lee Smith' gives
     * the first part 'Ann' and the last part 'Lee Smith'.
     */
    private boolean validateFields() {
        String firstName = "";
        String lastName = "";
        int firstSpaceIndex = etFullName.getText().toString().trim().indexOf(" ");
        if (etFullName.getText().toString().trim().contains(" ")) {
            firstName = etFullName.getText().toString().trim().substring(0, firstSpaceIndex);
            lastName = etFullName.getText().toString().trim().substring(firstSpaceIndex).trim();
        }
        if (!TextUtils.isEmpty(ValidationUtils.getEmptyError(this, etFullName.getText().toString().trim(), getString(R.string.txt_et_hint_fullname)))) {
            tilFullName.setError(ValidationUtils.getEmptyError(this, etFullName.getText().toString().trim(), getString(R.string.txt_et_hint_fullname)));
            Navigator.showSnackbar(this, getString(R.string.txt_error_empty_fields));
            return false;
        } else if (!TextUtils.isEmpty(ValidationUtils.getNameError(this, etFullName.getText().toString(), getString(R.string.txt_et_hint_fullname)))) {
            tilFullName.setError(ValidationUtils.getNameError(this, etFullName.getText().toString(), getString(R.string.txt_et_hint_fullname)));
            return false;
        }
        // Both parts need at least two characters. 'Al B' fails because the last part 'B' has
        // length 1, and a single word such as 'Madonna' fails because it has no space, so both
        // parts stay empty.
        if (lastName.length() < 2 || firstName.length() < 2) {
            tilFullName.setError(String.format(getString(R.string.error_source_invalid_name_text), getString(R.string.txt_et_hint_fullname)));
            return false;
        }

        if (!TextUtils.isEmpty(ValidationUtils.getEmptyError(this, etEmail.getText().toString().trim(), getString(R.string.txt_et_hint_email)))) {
            tilEmail.setError(ValidationUtils.getEmptyError(this, etEmail.getText().toString().trim(), getString(R.string.txt_et_hint_email)));
            Navigator.showSnackbar(this, getString(R.string.txt_error_empty_fields));
            return false;
        } else if (!TextUtils.isEmpty(ValidationUtils.getEmailError(this, etEmail.getText().toString()))) {
            tilEmail.setError(ValidationUtils.getEmailError(this, etEmail.getText().toString()));
            return false;
        }

        if (!TextUtils.isEmpty(ValidationUtils.getEmptyError(this, etPassword.getText().toString().trim(), getString(R.string.txt_et_hint_password)))) {
            tilPassword.setError(ValidationUtils.getEmptyError(this, etPassword.getText().toString().trim(), getString(R.string.txt_et_hint_password)));
            Navigator.showSnackbar(this, getString(R.string.txt_error_empty_fields));
            return false;
        } else if (!TextUtils.isEmpty(ValidationUtils.getPasswordError(this, etPassword.getText().toString()))) {
            tilPassword.setError(ValidationUtils.getPasswordError(this, etPassword.getText().toString()));
            return false;
        }

        // The phone check goes through GeneralUtils.validatePhoneNumber with the picker and the
        // model, while the other fields use ValidationUtils.
        if (!GeneralUtils.validatePhoneNumber(etPhoneNum, countryCodePicker, userAppModel)) {
            Navigator.showSnackbar(this, getString(R.string.txt_error_phone_number));
            etPhoneNum.setError(getString(R.string.txt_error_phone_number));
            return false;
        }
        return true;
    }

    /**
     * Runs validation, then requires the SMS and location permissions and a connection before it
     * copies the form into the model and opens mobile confirmation with registration type 1.
     */
    private void attemptSignUp() {
        if (validateFields()) {
            GeneralUtils.hideKeyboard(etEmail, this);
            if (GeneralUtils.hasPermissions(this, AppConstants.smsAndLocationPermissions)) {
                if (NetworkUtils.getConnectionType() != NetworkUtils.NONE_TYPE) {
                    // The model is written only after every check passes, so a failed attempt
                    // leaves the earlier model values in place.
                    userAppModel.email = etEmail.getText().toString();
                    userAppModel.fullName = etFullName.getText().toString();
                    userAppModel.password = etPassword.getText().toString();
                    userAppModel.countryCode = countryCodePicker.getSelectedCountryNameCode();
                    Navigator.openMobileConfirmation(this, etPhoneNum, 1);
                } else {
                    Navigator.showSnackbar(this, getString(R.string.txt_error_no_internet));
                }
            } else {
                // Without the permissions it asks for them with request code 20;
                // onRequestPermissionsResult calls attemptSignUp again when that request is
                // granted.
                Navigator.showPermissionRequiredSnackbar(this, 27);
                GeneralUtils.requestPermissions(this, 20, AppConstants.smsAndLocationPermissions);
            }
        }
    }

    /**
     * Starts a Facebook login for public_profile and email and registers the callback that handles
     * its result, which arrives through callbackManager as fed by onActivityResult. The progress
     * dialog shown here is dismissed on cancel, on error, when the Graph request completes, and in
     * onActivityResult.
     */
    private void signUpWithFacebook() {
        if (GeneralUtils.hasPermissions(this, AppConstants.smsAndLocationPermissions)) {
            if (NetworkUtils.getConnectionType() != NetworkUtils.NONE_TYPE) {
                DialogManager.getInstance().showProgress(this);
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // On success, a Graph 'me' request fetches the user's fields; its
                        // completion callback is what dismisses the progress dialog.
                        GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                DialogManager.getInstance().dismissProgress(SignUpActivity.this);
                                Log.i("LoginActivity", response.toString());
                                try {
                                    if (userAppModel == null)
                                        userAppModel = UserAppModel.getInstance();

                                    // Because org.json's get throws JSONException for an absent
                                    // key, a response without an id, a name or an email reaches
                                    // the catch below rather than these null checks; only a
                                    // missing JSON body produces the sign-in error snackbar.
                                    if (response.getJSONObject() == null || response.getJSONObject().get("id") == null) {
                                        Navigator.showSnackbar(SignUpActivity.this, getString(R.string.error_sign_in));
                                    } else {
                                        // Concatenating with an empty string turns the id value
                                        // into a String whatever its JSON type.
                                        userAppModel.socialId = "" + response.getJSONObject().get("id");

                                        // With both names present, the full name is shown in the
                                        // form. If there is also an email, the user goes on to
                                        // enter a mobile number with type 2; otherwise the user
                                        // goes to the screen that asks for an email, also with
                                        // type 2.
                                        if (response.getJSONObject().get("first_name") != null && response.getJSONObject().get("last_name") != null) {
                                            userAppModel.fullName = response.getJSONObject().get("first_name") + " " + response.getJSONObject().get("last_name");
                                            etFullName.setText(userAppModel.fullName);
                                            if (response.getJSONObject().get("email") != null) {
                                                userAppModel.email = "" + response.getJSONObject().get("email");
                                                Navigator.openSocialMediaEnterMobile(SignUpActivity.this, 2);
                                            } else {
                                                Navigator.openFBEnterEmail(SignUpActivity.this, 2);
                                            }
                                        }
                                    }
                                } catch (JSONException jsonException) {
                                    // Any field that is absent lands here and sends the user to
                                    // the email screen with type 2.
                                    jsonException.printStackTrace();
                                    Navigator.openFBEnterEmail(SignUpActivity.this, 2);
                                }
                            }
                        });

                        try {
                            Bundle parameters = new Bundle();
                            // Limits the response to the four fields that onCompleted reads.
                            parameters.putString("fields", "id, first_name, last_name, email");
                            graphRequest.setParameters(parameters);
                            graphRequest.executeAsync();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {
                        DialogManager.getInstance().dismissProgress(SignUpActivity.this);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        // On an authorization error while a token is still cached, this logs out
                        // of that cached session after showing the error as a toast.
                        DialogManager.getInstance().dismissProgress(SignUpActivity.this);
                        if (error != null) {
                            App.showToast(error.toString());
                            if (error instanceof FacebookAuthorizationException) {
                                if (AccessToken.getCurrentAccessToken() != null) {
                                    LoginManager.getInstance().logOut();
                                }
                            }
                        }
                    }
                });
            } else {
                Navigator.showSnackbar(this, getString(R.string.txt_error_no_internet));
            }
        } else {
            Navigator.showPermissionRequiredSnackbar(this, 27);
            // Asks for the permissions with code 22; onRequestPermissionsResult acts only on codes
            // 20 and 23.
            GeneralUtils.requestPermissions(this, 22, AppConstants.smsAndLocationPermissions);
        }
    }

    /**
     * Called by the auto-managed GoogleApiClient when it cannot connect; shows the library's error
     * message as a toast.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        App.showToast(connectionResult.getErrorMessage());
    }

    /**
     * Forwards each result to callbackManager so that the Facebook callback fires, and dismisses
     * the progress dialog, but only when data is non-null; a result whose data is null is
     * otherwise ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (callbackManager != null && data != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            DialogManager.getInstance().dismissProgress(this);
            // Results with request code 44 are read as Google sign-in results. On success, the
            // Firebase sign-in starts asynchronously while the name, email and id are copied into
            // the model, and the enter-mobile screen opens with type 3 without waiting for
            // Firebase.
            if (requestCode == 44) {
                if (Auth.GoogleSignInApi != null && Auth.GoogleSignInApi.getSignInResultFromIntent(data) != null) {
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    if (result != null && result.isSuccess() && result.getSignInAccount() != null) {
                        GoogleSignInAccount acct = result.getSignInAccount();
                        if (acct != null) {
                            firebaseAuthWithGoogle(acct);

                            if (acct.getDisplayName() != null) {
                                userAppModel.fullName = acct.getDisplayName();
                                etFullName.setText(userAppModel.fullName);
                            }
                            if (acct.getEmail() != null) {
                                userAppModel.email = acct.getEmail();
                                userAppModel.accountEmail = acct.getEmail();
                            }
                            if (acct.getId() != null) {
                                userAppModel.socialId = acct.getId();
                            }
                            Navigator.openSocialMediaEnterMobile(SignUpActivity.this, 3);
                            // Returning here skips the error snackbar below, which is shown when a
                            // sign-in result exists but failed or carries no account.
                            return;
                        }
                    }
                    Navigator.showSnackbar(this, getString(R.string.error_sign_in));
                }
            }
        }
    }

    /**
     * Dispatches by view id; the Google case starts sign-in through Navigator, passing the client
     * and the permission list.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sign_up:
                attemptSignUp();
                break;

            case R.id.img_sign_up_fb:
                signUpWithFacebook();
                break;

            case R.id.img_sign_up_google:
                Navigator.startGoogleSignIn(this, googleApiClient, AppConstants.smsAndLocationPermissions, true);
                break;

            case R.id.tv_sign_in:
                Navigator.goToSignIn(this);
                break;
        }
    }

    /**
     * The order of steps matters. Views are bound before setupViews uses them, the model is
     * fetched before setupViews writes to it, and callbackManager is created before any Facebook
     * login. The Google options request an ID token for the web client id, which
     * firebaseAuthWithGoogle needs. enableAutoManage ties the client's connection to this
     * activity's lifecycle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        ButterKnife.bind(this);

        userAppModel = UserAppModel.getInstance();

        setupViews();

        callbackManager = CallbackManager.Factory.create();

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        firebaseAuth = FirebaseAuth.getInstance();

        // Only logs the sign-in state and drives no navigation.
        authStateListener = new FirebaseAuth.AuthStateListener() {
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

        // Focuses the name field but hides the keyboard, so the keyboard does not open on entry.
        etFullName.requestFocus();
        GeneralUtils.hideKeyboard(etEmail, this);
    }

    /**
     * The listener stays attached only while the activity is started; onStop removes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (firebaseAuth != null && authStateListener != null)
            firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (authStateListener != null)
            firebaseAuth.removeAuthStateListener(authStateListener);
    }

    /**
     * Exchanges the Google ID token for a Firebase credential and signs in; without a token
     * nothing happens. Only a failure reaches the user, as a toast, while success is just logged.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d("tag", "firebaseAuthWithGoogle:" + acct.getId());

        if (acct.getIdToken() != null) {
            AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
            firebaseAuth.signInWithCredential(credential)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            Log.d("tag", "signInWithCredential:onComplete:" + task.isSuccessful());

                            // If sign in fails, display a message to the user.
                            if (!task.isSuccessful()) {
                                Log.w("tag", "signInWithCredential", task.getException());
                                Toast.makeText(SignUpActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    /**
     * Acts only when the result holds exactly one permission and that permission was granted. Code
     * 20 retries attemptSignUp. Code 23 checks the location, phone and account permissions, then
     * either shows the permission snackbar or replaces this screen with SignInActivity. Other
     * codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions != null && grantResults.length > 0) {
            if (permissions.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 20) {
                    attemptSignUp();
                } else if (requestCode == 23) {
                    if (!GeneralUtils.hasPermissions(this, AppConstants.locationPhoneAccountPermissions)) {
                        Navigator.showPermissionRequiredSnackbar(this, 0);
                    } else {
                        startActivity(new Intent(this, SignInActivity.class));
                        finish();
                    }
                }
            }
        }
    }
}
