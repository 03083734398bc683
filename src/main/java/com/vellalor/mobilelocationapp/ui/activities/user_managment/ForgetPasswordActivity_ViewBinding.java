/*
 * Assigns the five view fields of ForgetPasswordActivity from views found by id under a root view,
 * and nulls them on unbind. The lookups run in the constructor, so a layout missing any of these
 * ids fails as soon as the activity binds.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vellalor.mobilelocationapp.R;

public class ForgetPasswordActivity_ViewBinding implements Unbinder {
  private ForgetPasswordActivity target;

  public ForgetPasswordActivity_ViewBinding(ForgetPasswordActivity target, View source) {
    this.target = target;

    // Each lookup checks both that the id exists under the source and that the view casts to the
    // given class. The quoted field name appears in the exception when either check fails.
    target.tvResetPassword = Utils.findRequiredViewAsType(source, R.id.tv_tv_reset_password, "field 'tvResetPassword'", TextView.class);
    target.tvHintResetPassword = Utils.findRequiredViewAsType(source, R.id.tv_hint_reset_password, "field 'tvHintResetPassword'", TextView.class);
    target.tilEmail = Utils.findRequiredViewAsType(source, R.id.til_email, "field 'tilEmail'", TextInputLayout.class);
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'etEmail'", EditText.class);
    target.btnSend = Utils.findRequiredViewAsType(source, R.id.btn_send, "field 'btnSend'", Button.class);
  }

  @Override
  public void unbind() {
    ForgetPasswordActivity target = this.target;
    // The first unbind clears the target, so calling unbind twice throws instead of repeating the
    // work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvResetPassword = null;
    target.tvHintResetPassword = null;
    target.tilEmail = null;
    target.etEmail = null;
    target.btnSend = null;
  }
}
