/*
 * Assigns the eleven annotated views of ActivationPhoneNumActivity by id from a source view and
 * clears them again in unbind. pinEntry and decoView are not handled here; the activity looks them
 * up in initViews. The two containers are bound as plain Views, and the activity only changes
 * their visibility.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vellalor.mobilelocationapp.R;

public class ActivationPhoneNumActivity_ViewBinding implements Unbinder {
  private ActivationPhoneNumActivity target;

  public ActivationPhoneNumActivity_ViewBinding(ActivationPhoneNumActivity target, View source) {
    this.target = target;

    // Each lookup fails with an error naming the field if the id is missing or the view has
    // another type, so the layout must contain all eleven ids.
    target.tvTitleActivation = Utils.findRequiredViewAsType(source, R.id.tv_title_activation, "field 'tvTitleActivation'", TextView.class);
    target.tvTxtActivation = Utils.findRequiredViewAsType(source, R.id.tv_txt_activation, "field 'tvTxtActivation'", TextView.class);
    target.tvNum = Utils.findRequiredViewAsType(source, R.id.tv_num, "field 'tvNum'", TextView.class);
    target.tvTimer = Utils.findRequiredViewAsType(source, R.id.tv_timer, "field 'tvTimer'", TextView.class);
    target.containerActions = Utils.findRequiredView(source, R.id.container_resend_actions, "field 'containerActions'");
    target.containerAttempt = Utils.findRequiredView(source, R.id.container_attempt, "field 'containerAttempt'");
    target.btnChangeNum = Utils.findRequiredViewAsType(source, R.id.btn_change_num, "field 'btnChangeNum'", Button.class);
    target.btnResendActivation = Utils.findRequiredViewAsType(source, R.id.btn_resend_again, "field 'btnResendActivation'", Button.class);
    target.tvSecondAttempt = Utils.findRequiredViewAsType(source, R.id.tv_second_attempt, "field 'tvSecondAttempt'", TextView.class);
    target.tvOneLeftAttempt = Utils.findRequiredViewAsType(source, R.id.tv_one_left_attempt, "field 'tvOneLeftAttempt'", TextView.class);
    target.tvCodeHint = Utils.findRequiredViewAsType(source, R.id.tv_code_hint, "field 'tvCodeHint'", TextView.class);
  }

  @Override
  public void unbind() {
    ActivationPhoneNumActivity target = this.target;
    // target serves as the bound marker. It is nulled before the fields are cleared, so a second
    // unbind throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitleActivation = null;
    target.tvTxtActivation = null;
    target.tvNum = null;
    target.tvTimer = null;
    target.containerActions = null;
    target.containerAttempt = null;
    target.btnChangeNum = null;
    target.btnResendActivation = null;
    target.tvSecondAttempt = null;
    target.tvOneLeftAttempt = null;
    target.tvCodeHint = null;
  }
}
