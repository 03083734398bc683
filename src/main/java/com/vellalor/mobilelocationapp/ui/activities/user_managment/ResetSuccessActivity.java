/*
 * Shows the reset-success layout with a sign-in button. onCreate sets the layout, binds views with
 * ButterKnife and then styles them and wires the click listener, in that order because setupViews
 * needs the bound fields. It also handles permission results for request code 23: it either shows
 * the permission-required snackbar or goes straight to SignInActivity.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.vellalor.mobilelocationapp.AppConstants;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.util.GeneralUtils;

public class ResetSuccessActivity extends AppCompatActivity implements View.OnClickListener {
    @BindView(R.id.tv_reset_success)
    TextView tvResetSuccess;
    @BindView(R.id.btn_sign_in)
    Button btnSignIn;

    //region Methods

    private void setupViews() {
        App.applyBoldTypeface(btnSignIn, tvResetSuccess);
        btnSignIn.setOnClickListener(this);
    }

    //endregion

    //region Override

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_success);
        ButterKnife.bind(this);
        setupViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code is only passed to super and gets no handling here.
        switch (requestCode) {
            // permission request code
            case 23:
                // With an empty grantResults, as when the request is interrupted, nothing happens.
                if (permissions != null && grantResults.length > 0) {
                    // Rechecks the whole locationPhoneAccountPermissions set instead of reading
                    // grantResults, so every permission in that set must be held now.
                    if (!GeneralUtils.hasPermissions(this, AppConstants.locationPhoneAccountPermissions)) {
                        Navigator.showPermissionRequiredSnackbar(this, 0);
                    } else {
                        startActivity(new Intent(this, SignInActivity.class));
                        // finish closes only this activity, unlike the button path below, which
                        // uses finishAffinity.
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_sign_in:
                Navigator.goToSignIn(this);
                // finishAffinity also closes the activities below this one with the same affinity,
                // so Back from sign-in does not return to this flow.
                finishAffinity();
                break;
        }
    }

    //endregion
}
