/*
 * Greets a returning registered user. onCreate binds three views, sets a yellow status bar and
 * fonts, and wires Start Now to open the user guide. It then logs a registered_backed_user
 * analytics event with no parameters.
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

public class WelcomeBackActivity extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.tv_welcome_back)
    TextView tvWelcomeBack;
    @BindView(R.id.tv_happy)
    TextView tvHappy;
    @BindView(R.id.btn_start_now)
    Button btnStartNow;

    private FirebaseAnalytics analytics;

    private void setupViews() {
        App.setStatusBarColor(this, R.color.yellow_status_bar);
        App.applyRegularTypeface(tvHappy);
        App.applyBoldTypeface(tvWelcomeBack, btnStartNow);
        btnStartNow.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_start_now:
                Navigator.openUserGuide(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_back);
        ButterKnife.bind(this);
        setupViews();
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);
        // The event is logged on every onCreate, so recreating the activity, as on rotation, logs
        // it again.
        analytics.logEvent("registered_backed_user", null);
    }
}
