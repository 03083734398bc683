/*
 * Connects the sign-in activity's view fields to the views in a given root by resource id, and
 * clears those fields again when unbinding.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vellalor.mobilelocationapp.R;

public class SignInActivity_ViewBinding implements Unbinder {
  private SignInActivity target;

  /**
   * Each lookup finds the view by id and casts it to the field's type. The quoted field name is
   * what a failed lookup reports, so a missing or mistyped view fails here rather than later.
   */
  public SignInActivity_ViewBinding(SignInActivity target, View source) {
    this.target = target;

    target.tilEmail = Utils.findRequiredViewAsType(source, R.id.til_email, "field 'tilEmail'", TextInputLayout.class);
    target.tilPassword = Utils.findRequiredViewAsType(source, R.id.til_password, "field 'tilPassword'", TextInputLayout.class);
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'etEmail'", EditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", EditText.class);
    target.tvHintForgetPass = Utils.findRequiredViewAsType(source, R.id.tv_hint_forget_password, "field 'tvHintForgetPass'", TextView.class);
    target.tvHintSignIn = Utils.findRequiredViewAsType(source, R.id.tv_hint_sign_in, "field 'tvHintSignIn'", TextView.class);
    target.tvHintSignUp = Utils.findRequiredViewAsType(source, R.id.tv_sign_up, "field 'tvHintSignUp'", TextView.class);
    target.tvOr = Utils.findRequiredViewAsType(source, R.id.tv_or, "field 'tvOr'", TextView.class);
    target.tvRememberMe = Utils.findRequiredViewAsType(source, R.id.tv_remember_me, "field 'tvRememberMe'", TextView.class);
    target.cbRememberMe = Utils.findRequiredViewAsType(source, R.id.cb_remember_me, "field 'cbRememberMe'", CheckBox.class);
    target.btnSignIn = Utils.findRequiredViewAsType(source, R.id.btn_sign_in, "field 'btnSignIn'", Button.class);
    target.imgFbSignin = Utils.findRequiredViewAsType(source, R.id.img_sign_in_fb, "field 'imgFbSignin'", ImageView.class);
    target.imgGoogleSignin = Utils.findRequiredViewAsType(source, R.id.img_sign_in_google, "field 'imgGoogleSignin'", ImageView.class);
  }

  @Override
  public void unbind() {
    SignInActivity target = this.target;
    // A second unbind throws, because target is cleared on the first call before the fields are
    // reset.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Setting every field to null leaves the activity with no references to the views of the
    // layout it was bound to.
    target.tilEmail = null;
    target.tilPassword = null;
    target.etEmail = null;
    target.etPassword = null;
    target.tvHintForgetPass = null;
    target.tvHintSignIn = null;
    target.tvHintSignUp = null;
    target.tvOr = null;
    target.tvRememberMe = null;
    target.cbRememberMe = null;
    target.btnSignIn = null;
    target.imgFbSignin = null;
    target.imgGoogleSignin = null;
  }
}
