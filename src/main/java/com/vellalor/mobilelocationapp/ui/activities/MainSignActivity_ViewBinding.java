/*
 * Connects MainSignActivity's four bound view fields to views found under the given root, and
 * clears them on unbind.
 */
package com.vellalor.mobilelocationapp.ui.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vellalor.mobilelocationapp.R;

public class MainSignActivity_ViewBinding implements Unbinder {
  private MainSignActivity target;

  public MainSignActivity_ViewBinding(MainSignActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with the quoted field name in its message when the id is
    // missing or the view has another type.
    target.btnSignIn = Utils.findRequiredViewAsType(source, R.id.btn_sign_in, "field 'btnSignIn'", Button.class);
    target.btnSignUp = Utils.findRequiredViewAsType(source, R.id.btn_sign_up, "field 'btnSignUp'", Button.class);
    target.imgLogo = Utils.findRequiredViewAsType(source, R.id.img_logo_sign, "field 'imgLogo'", ImageView.class);
    target.mainContainer = Utils.findRequiredViewAsType(source, R.id.activity_main, "field 'mainContainer'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    MainSignActivity target = this.target;
    // The target is nulled before the fields, so a second unbind call returns at once and does
    // nothing more.
    if (target == null) {
      return;
    }
    this.target = null;

    target.btnSignIn = null;
    target.btnSignUp = null;
    target.imgLogo = null;
    target.mainContainer = null;
  }
}
