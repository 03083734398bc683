/*
 * Connects the view fields of SignUpActivity to the views found under a given root, and releases
 * them again. The constructor looks up each field by resource id through
 * Utils.findRequiredViewAsType, which requires the view to exist and to have the expected type.
 * unbind clears every field so that the activity no longer holds the views.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.vellalor.mobilelocationapp.R;

public class SignUpActivity_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind; a null value marks the binding as released.
     */
    private SignUpActivity target;

    /**
     * Assigns all thirteen annotated fields; countryCodePicker is not among them, because the
     * activity looks it up itself in setupViews.
     */
    public SignUpActivity_ViewBinding(SignUpActivity target, View source) {
        this.target = target;

        target.tvHintSignUp = Utils.findRequiredViewAsType(source, R.id.tv_hint_sign_up, "field 'tvHintSignUp'", TextView.class);
        target.tvSignIn = Utils.findRequiredViewAsType(source, R.id.tv_sign_in, "field 'tvSignIn'", TextView.class);
        target.tvOr = Utils.findRequiredViewAsType(source, R.id.tv_or, "field 'tvOr'", TextView.class);
        target.imgFbSignUp = Utils.findRequiredViewAsType(source, R.id.img_sign_up_fb, "field 'imgFbSignUp'", ImageView.class);
        target.imgGoogleSignUp = Utils.findRequiredViewAsType(source, R.id.img_sign_up_google, "field 'imgGoogleSignUp'", ImageView.class);
        target.btnSignUp = Utils.findRequiredViewAsType(source, R.id.btn_sign_up, "field 'btnSignUp'", Button.class);
        target.tilFullName = Utils.findRequiredViewAsType(source, R.id.til_full_name, "field 'tilFullName'", TextInputLayout.class);
        target.tilEmail = Utils.findRequiredViewAsType(source, R.id.til_email, "field 'tilEmail'", TextInputLayout.class);
        target.tilPassword = Utils.findRequiredViewAsType(source, R.id.til_password, "field 'tilPassword'", TextInputLayout.class);
        target.etFullName = Utils.findRequiredViewAsType(source, R.id.et_full_name, "field 'etFullName'", EditText.class);
        target.etEmail = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'etEmail'", EditText.class);
        target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", EditText.class);
        target.etPhoneNum = Utils.findRequiredViewAsType(source, R.id.et_phone_num, "field 'etPhoneNum'", MaterialEditText.class);
    }

    @Override
    public void unbind() {
        SignUpActivity target = this.target;
        // A second call throws, because target is already null after the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvHintSignUp = null;
        target.tvSignIn = null;
        target.tvOr = null;
        target.imgFbSignUp = null;
        target.imgGoogleSignUp = null;
        target.btnSignUp = null;
        target.tilFullName = null;
        target.tilEmail = null;
        target.tilPassword = null;
        target.etFullName = null;
        target.etEmail = null;
        target.etPassword = null;
        target.etPhoneNum = null;
    }
}
