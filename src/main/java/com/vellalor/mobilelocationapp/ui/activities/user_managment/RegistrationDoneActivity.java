/*
 * Shows the confirmation screen after registration, styles its texts and button, logs one
 * analytics event and opens the user guide when the start button is tapped. onCreate sets the
 * layout, then ButterKnife.bind fills the annotated fields, and only after that can setupViews use
 * them; in any other order the fields would still be null.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;

public class RegistrationDoneActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Only used for the single logEvent call in onCreate.
     */
    private FirebaseAnalytics firebaseAnalytics;

    //region Views binding
    @BindView(R.id.tv_congratulation)
    TextView tvCongratulation;
    @BindView(R.id.tv_success_register)
    TextView tvSuccessRegister;
    @BindView(R.id.btn_start_now)
    Button btnStartNow;
    //endregion

    //region Methods
    private void setupViews() {
        App.setStatusBarColor(this, R.color.green_status_bar);
        App.applyRegularTypeface(tvSuccessRegister);
        App.applyBoldTypeface(tvCongratulation, btnStartNow);
        btnStartNow.setOnClickListener(this);
    }
    //endregion

    //region Base methods

    //region Override

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_done);
        ButterKnife.bind(this);
        setupViews();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The event has no parameters and is logged each time onCreate runs, so recreating the
        // activity logs it again.
        firebaseAnalytics.logEvent("registered_new_user", null);
    }

    @Override
    public void onClick(View view) {
        // Only the start button is handled; clicks from any other view do nothing.
        switch (view.getId()) {
            case R.id.btn_start_now:
                Navigator.openUserGuide(this);
                break;
        }
    }
    //endregion

    //endregion
}
