/*
 * Shows a support message with a contact button that opens the website. onCreate binds the views
 * and swaps the message for the number-change text when the intent's changeNumExtra flag is true.
 * Only after that does it style the views and set the click listener.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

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

public class VerificationSupportActivity extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.tv_txt_verify_support)
    TextView tvVerifySupport;
    @BindView(R.id.btn_contact_support)
    Button btnContactSupport;

    /**
     * Must follow ButterKnife.bind, since the bound fields are null before it.
     */
    private void setupViews() {
        App.setStatusBarColor(this, R.color.red_status_bar);
        App.applyBoldTypeface(tvVerifySupport, btnContactSupport);
        btnContactSupport.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_contact_support:
                Navigator.openWebsite(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_support);
        ButterKnife.bind(this);
        // A missing flag reads as false from the Bundle, keeping the layout's default message.
        if(getIntent() != null && getIntent().getExtras().getBoolean(AppConstants.changeNumExtra))
            tvVerifySupport.setText(getString(R.string.txt_verification_support_num));
        setupViews();
    }
}
