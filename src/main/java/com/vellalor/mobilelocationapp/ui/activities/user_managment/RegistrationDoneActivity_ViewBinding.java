/*
 * Assigns the three bound fields of RegistrationDoneActivity from a view hierarchy and clears them
 * again in unbind. Each lookup by id under source goes through ButterKnife's
 * findRequiredViewAsType, which fails when the view is missing or has another type and names the
 * field in its message.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vellalor.mobilelocationapp.R;

public class RegistrationDoneActivity_ViewBinding implements Unbinder {
  private RegistrationDoneActivity target;

  public RegistrationDoneActivity_ViewBinding(RegistrationDoneActivity target, View source) {
    this.target = target;

    target.tvCongratulation = Utils.findRequiredViewAsType(source, R.id.tv_congratulation, "field 'tvCongratulation'", TextView.class);
    target.tvSuccessRegister = Utils.findRequiredViewAsType(source, R.id.tv_success_register, "field 'tvSuccessRegister'", TextView.class);
    target.btnStartNow = Utils.findRequiredViewAsType(source, R.id.btn_start_now, "field 'btnStartNow'", Button.class);
  }

  @Override
  public void unbind() {
    RegistrationDoneActivity target = this.target;
    // The first unbind nulls target, so a second call throws here instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvCongratulation = null;
    target.tvSuccessRegister = null;
    target.btnStartNow = null;
  }
}
