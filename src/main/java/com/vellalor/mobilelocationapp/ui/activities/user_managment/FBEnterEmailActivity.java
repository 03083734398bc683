/*
 * Collects and checks an email address for the shared UserAppModel, then opens the social-media
 * mobile-entry screen. onCreate inflates the layout, binds the views, takes the model singleton
 * and calls initViews. initViews styles the views, wires the continue button and prefills the
 * greeting and the email field from the model. A continue click hides the keyboard and runs
 * validateEmail. Only when validation passes does it write the trimmed email into the model and
 * navigate on.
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

import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.ValidationUtils;

public class FBEnterEmailActivity extends AppCompatActivity implements View.OnClickListener {


    @BindView(R.id.et_email)
    EditText etEmail;
    @BindView(R.id.tv_welcome_enter_email)
    TextView tvWelcomeEnterEmail;
    @BindView(R.id.btn_continue)
    Button btnContinue;
    UserAppModel userModel;
    @BindView(R.id.til_email)
    TextInputLayout tilEmail;

    private void initViews() {

        App.applyRegularTypeface(new TextView[]{etEmail, tvWelcomeEnterEmail, btnContinue});

        btnContinue.setOnClickListener(this);

        // The greeting format string is filled with the full name only when the model holds a
        // non-empty name; otherwise the layout's own text stays.
        if (userModel != null && userModel.fullName != null && !TextUtils.isEmpty(userModel.fullName))
            tvWelcomeEnterEmail.setText(String.format(getString(R.string.txt_tv_welcome_enter_email), userModel.fullName));

        if (userModel != null && userModel.email != null && !TextUtils.isEmpty(userModel.email))
            etEmail.setText(userModel.email);

    }


    /**
     * Runs two checks in order: emptiness first, which sets a field error and shows a snackbar,
     * then email format, which sets only the field error. Each error text is computed twice, once
     * to test it and once to show it. The empty check trims the input, but the format check gets
     * the text as typed.
     */
    private boolean validateEmail() {

        if (!TextUtils.isEmpty(ValidationUtils.getEmptyError(this, etEmail.getText().toString().trim(), getString(R.string.txt_et_hint_email)))) {
            tilEmail.setError(ValidationUtils.getEmptyError(this, etEmail.getText().toString().trim(), getString(R.string.txt_et_hint_email)));
            Navigator.showSnackbar(FBEnterEmailActivity.this, getString(R.string.txt_error_empty_fields));
            return false;
        }

        if (!TextUtils.isEmpty(ValidationUtils.getEmailError(this, etEmail.getText().toString()))) {
            tilEmail.setError(ValidationUtils.getEmailError(this, etEmail.getText().toString()));
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btn_continue:
                App.hideKeyboard(this);

                if (validateEmail()) {
                    // The trimmed email goes into the shared singleton so later screens of the
                    // flow can read it. The 2 passed to the navigator is not read here.
                    userModel.email = etEmail.getText().toString().trim();
                    Navigator.openSocialMediaEnterMobile(this, 2);
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fb_enter_email);
        // Binding must happen before initViews, which dereferences the bound views. The model must
        // also be fetched before initViews, which reads it.
        ButterKnife.bind(this);

        userModel = UserAppModel.getInstance();

        initViews();

    }
}
