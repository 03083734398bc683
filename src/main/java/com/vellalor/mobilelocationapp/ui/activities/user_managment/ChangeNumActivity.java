/*
 * Lets the user enter a replacement phone number with a country code, reusing the enter-number
 * layout with change-specific texts. onCreate binds the views and takes the UserAppModel
 * singleton. initViews then styles the views, adjusts the attempt texts from attemptCount,
 * restores the previous country and installs a country-change listener. On continue, the number is
 * validated against the selected country and the flow moves on to mobile confirmation.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.countrypicker.CountryCodePicker;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.GeneralUtils;

public class ChangeNumActivity extends AppCompatActivity implements View.OnClickListener {
    @BindView(R.id.tv_welcome_enter_num)
    TextView tvWelcomeEnterNum;
    @BindView(R.id.tv_second_attempt)
    TextView tvSecondAttempt;
    @BindView(R.id.tv_one_left_attempt)
    TextView tvOneLeftAttempt;
    @BindView(R.id.btn_continue)
    Button btnChange;
    @BindView(R.id.container_attempt)
    View attemptContainer;
    @BindView(R.id.et_phone_num)
    MaterialEditText etPhoneNum;
    /**
     * Not ButterKnife-bound. It is found in initViews before its typeface and country are set.
     */
    CountryCodePicker countryPicker;

    UserAppModel user;


    private void initViews(){
        countryPicker = findViewById(R.id.ccp);
        // The typeface is applied only when App has one loaded; otherwise the picker keeps its
        // default.
        if (App.regularTypeface != null) {
            countryPicker.setTypeFace(App.regularTypeface);
        }
        /*show the attempts container*/
        attemptContainer.setVisibility(View.VISIBLE);
        /*Apply the Typefaces*/
        App.applyBoldTypeface(new TextView[]{btnChange,tvWelcomeEnterNum});
        App.applyRegularTypeface(new TextView[]{etPhoneNum,
                tvOneLeftAttempt,tvSecondAttempt});
        /*set different texts*/
        tvWelcomeEnterNum.setText(getString(R.string.txt_tv_change_num));
        btnChange.setText(getString(R.string.txt_btn_change_num));
        /*set different views for user third attempt*/
        if (user != null && user.attemptCount == 2) {
            tvSecondAttempt.setText(getString(R.string.txt_tv_third_attempt));
            tvOneLeftAttempt.setText(getString(R.string.txt_tv_no_attempt));

        } else if (user != null && user.attemptCount == 3) {
            Navigator.openVerificationSupport(this,true);
        }
        btnChange.setOnClickListener(this);
        //set user previous country code
        if(user != null && user.countryCode != null){
            // Restores the earlier choice, which onClick stores as the picker's name code.
            countryPicker.setCountryForNameCode(user.countryCode);
        }
        countryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Choosing a new country checks the current number again and clears any shown
                // error once it passes. A failing result leaves the error handling to
                // validatePhoneNumber.
                if(GeneralUtils.validatePhoneNumber(etPhoneNum,countryPicker,user)){
                    etPhoneNum.setError(null);

                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_continue:
                App.hideKeyboard(ChangeNumActivity.this);
                if (GeneralUtils.validatePhoneNumber(etPhoneNum,
                        countryPicker, user)) {
                    //save selected country code for later use
                    user.countryCode = countryPicker.getSelectedCountryNameCode();
                    Navigator.openMobileConfirmation(ChangeNumActivity.this,etPhoneNum,4);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_mobile_num);
        ButterKnife.bind(this);
        // Must be set before initViews, which reads attemptCount and countryCode.
        user = UserAppModel.getInstance();
        initViews();


    }
}
