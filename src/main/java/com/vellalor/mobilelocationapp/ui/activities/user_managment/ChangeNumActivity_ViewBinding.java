/*
 * Assigns the bound views of ChangeNumActivity from a source view in the constructor and nulls
 * them in unbind. The target reference is cleared first, so the fields cannot be released twice.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.vellalor.mobilelocationapp.R;

/**
 * Binds six annotated fields. countryPicker is found in initViews instead, and attemptContainer
 * is bound as a plain View.
 */
public class ChangeNumActivity_ViewBinding implements Unbinder {
  private ChangeNumActivity target;

  public ChangeNumActivity_ViewBinding(ChangeNumActivity target, View source) {
    this.target = target;

    // Each required lookup fails with an error naming the field if its id is absent or has another
    // type, so the layout must hold all six ids.
    target.tvWelcomeEnterNum = Utils.findRequiredViewAsType(source, R.id.tv_welcome_enter_num, "field 'tvWelcomeEnterNum'", TextView.class);
    target.tvSecondAttempt = Utils.findRequiredViewAsType(source, R.id.tv_second_attempt, "field 'tvSecondAttempt'", TextView.class);
    target.tvOneLeftAttempt = Utils.findRequiredViewAsType(source, R.id.tv_one_left_attempt, "field 'tvOneLeftAttempt'", TextView.class);
    target.btnChange = Utils.findRequiredViewAsType(source, R.id.btn_continue, "field 'btnChange'", Button.class);
    target.etPhoneNum = Utils.findRequiredViewAsType(source, R.id.et_phone_num, "field 'etPhoneNum'", MaterialEditText.class);
    target.attemptContainer = Utils.findRequiredView(source, R.id.container_attempt, "field 'attemptContainer'");
  }

  @Override
  public void unbind() {
    ChangeNumActivity target = this.target;
    // A second unbind throws IllegalStateException, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields are nulled only after target is cleared. The same six are released as were
    // assigned in the constructor.
    target.tvWelcomeEnterNum = null;
    target.tvSecondAttempt = null;
    target.tvOneLeftAttempt = null;
    target.btnChange = null;
    target.etPhoneNum = null;
    target.attemptContainer = null;
  }
}
