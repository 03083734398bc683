/*
 * Collects a five-character email activation code and sends it to the activation API once location
 * and phone permissions are held. The server's answer then picks the next screen. onClick and
 * onRequestPermissionsResult both lead into requestActivation, which validates the code and checks
 * connectivity before it shows a progress dialog. Replies come back through onData or onMessage.
 * Each of these dismisses the progress and then routes on through onActivationSuccess, opens
 * verification support, or shows a snackbar. onCreate must bind the views and set user before
 * initViews runs.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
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
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.ui.dialog.DialogManager;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.util.NetworkUtils;
import com.vellalor.mobilelocationapp.util.PrefsUtils;
import com.vellalor.mobilelocationapp.util.SmsUtils;

public class ActivationEmailActivity extends AppCompatActivity implements
        View.OnClickListener, CommandDataCallback {

    @BindView(R.id.btn_send)
    Button btnSend;
    @BindView(R.id.tv_title_activation)
    TextView tvTitle;
    @BindView(R.id.tv_title_hint)
    TextView tvTitleHint;
    /**
     * Not ButterKnife-bound. It is assigned in initViews, so it stays null until onCreate has
     * called initViews.
     */
    AppCompatEditText etCode;
    /**
     * Starts as the UserAppModel singleton from onCreate. onActivationSuccess replaces it with the
     * saved register user when one exists.
     */
    UserAppModel user;

    /**
     * The code is validated first, so an invalid entry shows a snackbar and skips the network
     * check. The activity itself is passed as the callback, so the reply arrives in onData or
     * onMessage.
     */
    private void requestActivation(CommandTypes type) {
        if(validateCode()){
            if (NetworkUtils.getConnectionType() != NetworkUtils.NONE_TYPE) {
                DialogManager.getInstance().showProgress(this);
                MobileApiClient.create(this).activateUser(this,
                        etCode.getText().toString(), type, this);
            } else {
                Navigator.showSnackbar(this, getString(R.string.txt_error_no_internet));
            }
        }

    }


    private void initViews(){
        // etCode must be looked up before the typeface call, which puts it in the bold group.
        // btnSend comes from ButterKnife.bind, so this must run after the bind.
        etCode =  findViewById(R.id.et_code);
        /*Apply the Typefaces*/
       App.applyBoldTypeface(new TextView[]{btnSend,etCode,tvTitle});
       App.applyRegularTypeface(new TextView[]{tvTitleHint});

       /*bind views and listeners*/
       btnSend.setOnClickListener(this);
    }

    private void onActivationSuccess() {
        // The flag is written before any navigation. It is stored even when no user model is
        // available and the method returns without leaving the screen.
        PrefsUtils.putBoolean(this, "pref_is_activate_email", true);
        /*if user is login the go to welcome back screen else goto Registration Done*/
        if (SmsUtils.loadUserModel(this, "saved_register_user") != null) {
            user = SmsUtils.loadUserModel(this, "saved_register_user");
            if (user.existingUser) {
                Navigator.openWelcomeBack(ActivationEmailActivity.this);
            } else {
                Navigator.openRegistrationDone(ActivationEmailActivity.this);
            }
        } else {
            // With no saved model and no singleton user, nothing opens and the screen stays up.
            if (user == null) {
                return;
            }

            if (user.existingUser) {
                Navigator.openWelcomeBack(ActivationEmailActivity.this);
            } else {
                Navigator.openRegistrationDone(ActivationEmailActivity.this);
            }
        }
    }
    private boolean validateCode() {
        String userCode = etCode.getText().toString();
        // Accepts exactly five characters only. For example, "12345" passes, while "1234" or an
        // empty field fails and shows the activation-code error.
        if (TextUtils.isEmpty(userCode) || etCode.getText().length() != 5) {
            Navigator.showSnackbar(this, getString(R.string.txt_error_activate_code));
            return false;
        }
        return true;

    }

    @Override
    public void onData(CommandTypes commandType, Object data) {
        // Every successful reply counts as activation success, whatever commandType or data it
        // carries.
        DialogManager.getInstance().dismissProgress(this);
        /*continue to the next screen*/
        onActivationSuccess();
    }

    @Override
    public void onMessage(CommandTypes commandType, String msg) {
        DialogManager.getInstance().dismissProgress(this);
        // A null message shows the generic server error, and an empty one shows nothing. "107" and
        // "131" open verification support, and "108" is handled as a successful activation.
        if (msg != null) {
            if (msg.equals(String.valueOf(107))) {
                Navigator.openVerificationSupport(this,false);

            } else if (msg.equals(String.valueOf(108))) {
                onActivationSuccess();

            } else if (msg.equals(String.valueOf(131))) {
                Navigator.openVerificationSupport(this,false);

            } else {
                if (!TextUtils.isEmpty(msg)) {
                    Navigator.showSnackbar(this, msg);
                }
            }

        } else {
            Navigator.showSnackbar(ActivationEmailActivity.this, ActivationEmailActivity.this.getString(R.string.error_server));
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_send:
                // Activation is sent only once the location and phone permissions are held.
                // Otherwise they are requested with code 30, and onRequestPermissionsResult
                // resumes the send.
                if (!GeneralUtils.hasPermissions(this, AppConstants.locationPhonePermissions)) {
                    GeneralUtils.requestPermissions(ActivationEmailActivity.this, 30, AppConstants.locationPhonePermissions);
                } else {
                    requestActivation(CommandTypes.ACTIVE_EMAIL_USER);
                }
                break;

            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_email);
        ButterKnife.bind(this);
        user = UserAppModel.getInstance();
        initViews();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array is ignored. The permissions are checked again directly instead of
        // being read from grantResults, so all of them must be granted for the send to go ahead.
        if (grantResults.length > 0) {
            if (requestCode == 30) {
                if (!GeneralUtils.hasPermissions(this, AppConstants.locationPhonePermissions)) {
                    Navigator.showPermissionRequiredSnackbar(this, 27);
                } else {
                    requestActivation(CommandTypes.ACTIVE_EMAIL_USER);
                }
            }

        }

    }
}
