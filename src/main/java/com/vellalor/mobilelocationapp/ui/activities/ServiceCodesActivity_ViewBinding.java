/*
 * ButterKnife binder for ServiceCodesActivity. The constructor finds btn_next in source and
 * assigns it to btnNext, and unbind clears that field.
 */
package com.vellalor.mobilelocationapp.ui.activities;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vellalor.mobilelocationapp.R;

public class ServiceCodesActivity_ViewBinding implements Unbinder {
  private ServiceCodesActivity target;

  public ServiceCodesActivity_ViewBinding(ServiceCodesActivity target, View source) {
    this.target = target;

    target.btnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'btnNext'", Button.class);
  }

  @Override
  public void unbind() {
    ServiceCodesActivity target = this.target;
    // A second unbind throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnNext = null;
  }
}
