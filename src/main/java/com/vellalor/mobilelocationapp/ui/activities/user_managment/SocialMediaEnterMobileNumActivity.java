/*
 * Asks a user who came from social sign-in for a mobile number and passes it on to mobile
 * confirmation. setupViews reads fullName and countryCode from the model returned by
 * UserAppModel.getInstance(), the same call SignUpActivity uses to store them, for the greeting
 * and the initial country. On continue, a valid number stores the selected country in the model
 * and forwards the registration type from the intent extra, 2 or 3, to
 * Navigator.openMobileConfirmation.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.vellalor.mobilelocationapp.AppConstants;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.countrypicker.CountryCodePicker;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.GeneralUtils;

public class SocialMediaEnterMobileNumActivity extends AppCompatActivity implements View.OnClickListener {
    @BindView(R.id.et_phone_num)
    MaterialEditText etPhoneNum;
    @BindView(R.id.tv_welcome_enter_num)
    TextView tvWelcomeEnterNum;
    @BindView(R.id.btn_continue)
    Button btnContinue;

    /**
     * Looked up in setupViews, not bound, so it is null until setupViews runs.
     */
    CountryCodePicker countryCodePicker;
    UserAppModel userAppModel;

    private void setupViews() {
        countryCodePicker = findViewById(R.id.ccp);
        App.applyRegularTypeface(new TextView[]{etPhoneNum});
        App.applyBoldTypeface(new TextView[]{tvWelcomeEnterNum, btnContinue});
        if (App.regularTypeface != null) {
            countryCodePicker.setTypeFace(App.regularTypeface);
        }

        btnContinue.setOnClickListener(this);

        // The greeting is formatted only when a full name exists; otherwise the layout's own text
        // stays.
        if (userAppModel != null && userAppModel.fullName != null && !TextUtils.isEmpty(userAppModel.fullName)) {
            tvWelcomeEnterNum.setText(String.format(getString(R.string.txt_tv_welcome_enter_num), userAppModel.fullName));
        }

        if (userAppModel != null && userAppModel.countryCode != null) {
            countryCodePicker.setCountryForNameCode(userAppModel.countryCode);
        }
        // Clears a stale phone error when the number becomes valid for a newly chosen country.
        countryCodePicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                if (GeneralUtils.validatePhoneNumber(etPhoneNum, countryCodePicker, userAppModel)) {
                    etPhoneNum.setError(null);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_continue:
                App.hideKeyboard(this);
                // An invalid number stops here. Only the types 3 and 2 navigate, and any other
                // value of the extra leaves the user on this screen.
                if (GeneralUtils.validatePhoneNumber(etPhoneNum, countryCodePicker, userAppModel)) {
                    userAppModel.countryCode = countryCodePicker.getSelectedCountryNameCode();
                    if (getIntent() != null && getIntent().getExtras().getInt(AppConstants.registrationTypeExtra) == 3) {
                        Navigator.openMobileConfirmation(this, etPhoneNum, 3);
                    } else if (getIntent() != null && getIntent().getExtras().getInt(AppConstants.registrationTypeExtra) == 2) {
                        Navigator.openMobileConfirmation(this, etPhoneNum, 2);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_mobile_num);
        ButterKnife.bind(this);

        // Must be assigned before setupViews, which reads fullName and countryCode from it.
        userAppModel = UserAppModel.getInstance();
        setupViews();
    }
}
