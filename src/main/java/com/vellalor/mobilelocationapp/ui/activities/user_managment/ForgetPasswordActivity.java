/*
 * Sends a password-reset request for an entered email. onCreate binds the views, takes the
 * UserAppModel singleton, creates a MobileApiClient and wires the send button through initViews. A
 * send click validates the email, then either asks for the location, phone and account permissions
 * under request code 24 or calls sendResetRequest directly. onRequestPermissionsResult resumes
 * from the same point. The request shows a progress dialog, and the reply arrives through onData
 * or onMessage, which both dismiss that dialog before reacting.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.vellalor.mobilelocationapp.ui.dialog.DialogManager;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.util.NetworkUtils;
import com.vellalor.mobilelocationapp.util.ValidationUtils;

public class ForgetPasswordActivity extends AppCompatActivity implements View.OnClickListener, CommandDataCallback {

    MobileApiClient apiClient;
    UserAppModel userModel;

    @BindView(R.id.tv_hint_reset_password)
    TextView tvHintResetPassword;
    @BindView(R.id.et_email)
    EditText etEmail;
    @BindView(R.id.btn_send)
    Button btnSend;
    @BindView(R.id.til_email)
    TextInputLayout tilEmail;
    @BindView(R.id.tv_tv_reset_password)
    TextView tvResetPassword;

    private void initViews() {

        App.applyRegularTypeface(new TextView[]{etEmail, tvHintResetPassword});
        App.applyBoldTypeface(new TextView[]{tvResetPassword, btnSend});

        btnSend.setOnClickListener(this);

    }


    /**
     * With no connection, no request is made and no progress dialog appears. The email is copied
     * into the shared model before the call because the model, not the text field, is what
     * forgetPassword receives.
     */
    private void sendResetRequest() {

        if (NetworkUtils.getConnectionType() != NetworkUtils.NONE_TYPE) {
            DialogManager.getInstance().showProgress(this);
            userModel.email = etEmail.getText().toString().trim();
            apiClient.forgetPassword(this, userModel, this);

        } else {
            Navigator.showSnackbar(this, getString(R.string.txt_error_no_internet));
        }

    }


    /**
     * Same two-step check as the email screen: an empty input gets a field error plus a snackbar,
     * and a bad format gets only a field error. The format check uses the untrimmed text.
     */
    private boolean validateEmail() {

        if (!TextUtils.isEmpty(ValidationUtils.getEmptyError(this, etEmail.getText().toString().trim(), getString(R.string.txt_et_hint_email)))) {
            tilEmail.setError(ValidationUtils.getEmptyError(this, etEmail.getText().toString().trim(), getString(R.string.txt_et_hint_email)));
            Navigator.showSnackbar(ForgetPasswordActivity.this, getString(R.string.txt_error_empty_fields));
            return false;
        }

        if (!TextUtils.isEmpty(ValidationUtils.getEmailError(this, etEmail.getText().toString()))) {
            tilEmail.setError(ValidationUtils.getEmailError(this, etEmail.getText().toString()));
            return false;
        }

        return true;
    }


    @Override
    public void onData(CommandTypes command, Object data) {

        // The dialog is dismissed first, so it closes whatever command or data arrives.
        DialogManager.getInstance().dismissProgress(this);

        if (command == CommandTypes.FORGET_PASSWORD) {
            // For this command the data is cast to ApiErrorResponse. Only status 200 counts as
            // success; a null response or any other status leaves the screen unchanged with no
            // message.
            ApiErrorResponse response = (ApiErrorResponse) data;
            if (response != null) {

                if (response.status == 200) {
                    App.showToast(getString(R.string.txt_success_reset_password));
                    Navigator.openResetSuccess(this);
                }
            }
        }

    }

    @Override
    public void onMessage(CommandTypes command, String message) {

        DialogManager.getInstance().dismissProgress(this);

        // A null or empty message falls back to the token-expired string, so every failure shows
        // some snackbar.
        if (message != null && !TextUtils.isEmpty(message)) {
            Navigator.showSnackbar(this, message);
        } else Navigator.showSnackbar(this, getString(R.string.error_3_token_expired));
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btn_send:
                App.hideKeyboard(this);

                if (validateEmail()) {
                    // Permissions are checked again on every click. When any are missing, the
                    // snackbar appears and request 24 is issued; the reset is then sent from
                    // onRequestPermissionsResult once everything is granted.
                    if (!GeneralUtils.hasPermissions(this, AppConstants.locationPhoneAccountPermissions)) {
                        Navigator.showPermissionRequiredSnackbar(this, 27);
                        GeneralUtils.requestPermissions(this, 24, AppConstants.locationPhoneAccountPermissions);
                    } else {

                        sendResetRequest();
                    }
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forget_password);
        ButterKnife.bind(this);

        userModel = UserAppModel.getInstance();
        apiClient = MobileApiClient.create(this);

        initViews();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Empty result arrays, which Android delivers when a request is interrupted, are ignored.
        // The handler rechecks every permission instead of reading grantResults, so a partial
        // grant still shows the permission snackbar.
        if (permissions != null && grantResults.length > 0) {
            switch (requestCode) {

                case 24:
                    if (!GeneralUtils.hasPermissions(this, AppConstants.locationPhoneAccountPermissions))
                        Navigator.showPermissionRequiredSnackbar(this, 27);
                    else sendResetRequest();
                    break;
            }
        }
    }
}
