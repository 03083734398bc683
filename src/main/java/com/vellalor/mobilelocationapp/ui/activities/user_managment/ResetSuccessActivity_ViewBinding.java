/*
 * Looks up ResetSuccessActivity's text view and sign-in button under source and assigns them to
 * its fields; unbind clears both. Each findRequiredViewAsType call fails when the id is absent or
 * the view has another type.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vellalor.mobilelocationapp.R;

public class ResetSuccessActivity_ViewBinding implements Unbinder {
  private ResetSuccessActivity target;

  public ResetSuccessActivity_ViewBinding(ResetSuccessActivity target, View source) {
    this.target = target;

    target.tvResetSuccess = Utils.findRequiredViewAsType(source, R.id.tv_reset_success, "field 'tvResetSuccess'", TextView.class);
    target.btnSignIn = Utils.findRequiredViewAsType(source, R.id.btn_sign_in, "field 'btnSignIn'", Button.class);
  }

  @Override
  public void unbind() {
    ResetSuccessActivity target = this.target;
    // target is nulled on the first unbind, so any repeated call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvResetSuccess = null;
    target.btnSignIn = null;
  }
}
