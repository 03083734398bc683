/*
 * Settings screen for the app language, a trusted phone number with its country, and a
 * SIM-card-service switch, all stored through PrefsUtils. onCreate binds the views, setupViews
 * attaches listeners, and restoreSettings then fills the views from preferences. Choosing a
 * language radio button saves pref_lang_is and opens the main screen at once. The switch writes
 * is_sim_card_service_activate whenever its state changes from the stored one. Save stores the
 * number and country only after GeneralUtils.validatePhoneNumber accepts them.
 */
package com.vellalor.mobilelocationapp.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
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
import com.vellalor.mobilelocationapp.util.LocaleHelper;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    @BindView(R.id.tv_title_lang)
    TextView tvTitleLang;
    @BindView(R.id.tv_title_toolbar)
    TextView tvTitleToolbar;
    @BindView(R.id.tv_trusted_num)
    TextView tvTitleTrustedNum;
    @BindView(R.id.rb_arabic)
    RadioButton rbArabic;
    @BindView(R.id.rb_english)
    RadioButton rbEnglish;
    @BindView(R.id.btn_save)
    Button btnSave;
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.et_phone_num)
    MaterialEditText etPhoneNum;

    @BindView(R.id.sc_sim_card_service)
    SwitchCompat scSimCardService;
    @BindView(R.id.container_language)

    View containerLanguage;

    /**
     * Found with findViewById rather than through ButterKnife, so it is assigned only once
     * setupViews runs.
     */
    CountryCodePicker countryCodePicker;

    UserAppModel userModel;


    private void setupViews() {
        countryCodePicker = findViewById(R.id.ccp);

        // The typeface is applied only when App.regularTypeface has been loaded.
        if (App.regularTypeface != null) {
            countryCodePicker.setTypeFace(App.regularTypeface);
        }

        tvTitleToolbar.setText(getString(R.string.txt_tv_title_setting));
        imgBack.setVisibility(View.VISIBLE);

        App.applyBoldTypeface(new TextView[]{tvTitleToolbar, tvTitleLang, tvTitleTrustedNum, btnSave, scSimCardService});
        App.applyRegularTypeface(new TextView[]{rbArabic, rbEnglish, etPhoneNum});

        btnSave.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        rbArabic.setOnCheckedChangeListener(this);
        rbEnglish.setOnCheckedChangeListener(this);
        scSimCardService.setOnCheckedChangeListener(this);

        // The picker starts from the model's countryNameCode. restoreSettings may then replace it
        // with saved_code_num.
        if (userModel != null && userModel.countryNameCode != null) {

            countryCodePicker.setCountryForNameCode(userModel.countryNameCode);
        }
        countryCodePicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Clears the field error when the number validates against the newly selected
                // country; a failed check leaves the field as it is.
                if (GeneralUtils.validatePhoneNumber(etPhoneNum, countryCodePicker, userModel)) {
                    etPhoneNum.setError(null);
                }

            }

        });

    }

    /**
     * Runs after the listeners are attached, so setChecked here fires onCheckedChanged. The
     * handlers return early because the stored value already matches. For example, with
     * pref_lang_is "ar", checking rbArabic hits the "ar" guard and the main screen is not
     * reopened.
     */
    private void restoreSettings() {
        if (PrefsUtils.getString(this, "pref_lang_is") != null) {
            String lang = PrefsUtils.getString(this, "pref_lang_is");
            // A value other than "ar" or "en" leaves both buttons unchecked. A null value is
            // excluded by the check above.
            switch (lang) {
                case "ar":
                    rbArabic.setChecked(true);
                    break;
                case "en":
                    rbEnglish.setChecked(true);
                    break;
            }
        }
        if (PrefsUtils.getString(this, "saved_trusted_num") != null) {
            etPhoneNum.setText(PrefsUtils.getString(this, "saved_trusted_num"));
        }
        if (PrefsUtils.getString(this, "saved_code_num") != null) {
            countryCodePicker.setCountryForNameCode(PrefsUtils.getString(this, "saved_code_num"));
        }
        // The switch is only ever turned on here; a false or missing flag leaves its layout
        // default.
        if (PrefsUtils.getBoolean(this, "is_sim_card_service_activate")) {
            scSimCardService.setChecked(true);
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ButterKnife.bind(this);
        userModel = UserAppModel.getInstance();
        setupViews();
        restoreSettings();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        if (App.language != null) {
            newBase = LocaleHelper.setLocale(newBase);
        }
        super.attachBaseContext(newBase);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.rb_arabic:
                // Only the newly checked button acts. The button being unchecked gets isChecked
                // false and does nothing.
                if (isChecked) {
                    if (PrefsUtils.getString(SettingActivity.this, "pref_lang_is") != null && PrefsUtils.getString(SettingActivity.this, "pref_lang_is").equals("ar")) {
                        return;
                    }

                    // Written before openMain, so the preference is already set when navigation
                    // starts.
                    PrefsUtils.putString(this, "pref_lang_is", "ar");
                    Navigator.openMain(this);


                }

                break;
            case R.id.rb_english:
                if (isChecked) {
                    if (PrefsUtils.getString(SettingActivity.this, "pref_lang_is") != null && PrefsUtils.getString(SettingActivity.this, "pref_lang_is").equals("en")) {
                        return;
                    }
                    PrefsUtils.putString(this, "pref_lang_is", "en");

                    Navigator.openMain(this);
                }

                break;
            case R.id.sc_sim_card_service:
                // The preference is written only when it differs from isChecked. The early returns
                // cover a state that already matches, as during restoreSettings.
                if (isChecked) {
                    if (PrefsUtils.getBoolean(SettingActivity.this, "is_sim_card_service_activate")) {
                        return;
                    } else {
                        PrefsUtils.putBoolean(this, "is_sim_card_service_activate", true);

                    }

                } else {
                    if (PrefsUtils.getBoolean(SettingActivity.this, "is_sim_card_service_activate")) {
                        PrefsUtils.putBoolean(this, "is_sim_card_service_activate", false);

                    } else {
                        return;
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                App.hideKeyboard(this);
                // Nothing is saved unless validatePhoneNumber passes. The number stored is
                // userModel.nationalNumber, not the field text, together with the picker's name code.
                if (GeneralUtils.validatePhoneNumber(etPhoneNum, countryCodePicker, userModel)) {
                    // The name code goes into the shared model as well as prefs, so setupViews
                    // picks it up when this screen is next created.
                    userModel.countryNameCode = countryCodePicker.getSelectedCountryNameCode();
                    PrefsUtils.putString(this, "saved_trusted_num", userModel.nationalNumber);
                    PrefsUtils.putString(this, "saved_code_num", countryCodePicker.getSelectedCountryNameCode());
                    Navigator.openMain(this);
                }

                break;
            case R.id.img_back:
                // Back closes without saving the number. Language and switch changes were already
                // written when they were made.
                finish();
                break;
        }
    }


}
