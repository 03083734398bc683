/*
 * Assigns the four view fields of FBEnterEmailActivity from views found by id under a root view,
 * and nulls them again on unbind. The constructor does all the lookups up front, so a missing view
 * fails at bind time rather than at first use.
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

public class FBEnterEmailActivity_ViewBinding implements Unbinder {
  private FBEnterEmailActivity target;

  public FBEnterEmailActivity_ViewBinding(FBEnterEmailActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType looks the id up and casts the view to the given class. The quoted
    // field name goes into its error message when the view is absent or of another type.
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'etEmail'", EditText.class);
    target.tilEmail = Utils.findRequiredViewAsType(source, R.id.til_email, "field 'tilEmail'", TextInputLayout.class);
    target.tvWelcomeEnterEmail = Utils.findRequiredViewAsType(source, R.id.tv_welcome_enter_email, "field 'tvWelcomeEnterEmail'", TextView.class);
    target.btnContinue = Utils.findRequiredViewAsType(source, R.id.btn_continue, "field 'btnContinue'", Button.class);
  }

  @Override
  public void unbind() {
    FBEnterEmailActivity target = this.target;
    // The target is cleared on the first unbind, so a second call throws instead of silently
    // nulling nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etEmail = null;
    target.tilEmail = null;
    target.tvWelcomeEnterEmail = null;
    target.btnContinue = null;
  }
}
