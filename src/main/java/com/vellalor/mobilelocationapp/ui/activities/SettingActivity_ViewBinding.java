/*
 * ButterKnife binder for SettingActivity. The constructor resolves each annotated view in source
 * by id and assigns it to the matching activity field, and unbind sets all ten of those fields
 * back to null. countryCodePicker is not among them; setupViews looks it up itself.
 */
package com.vellalor.mobilelocationapp.ui.activities;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.vellalor.mobilelocationapp.R;

public class SettingActivity_ViewBinding implements Unbinder {
  private SettingActivity target;

  public SettingActivity_ViewBinding(SettingActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from source or the view is not of the
    // given class. The quoted field name goes into that error message.
    target.tvTitleLang = Utils.findRequiredViewAsType(source, R.id.tv_title_lang, "field 'tvTitleLang'", TextView.class);
    target.tvTitleToolbar = Utils.findRequiredViewAsType(source, R.id.tv_title_toolbar, "field 'tvTitleToolbar'", TextView.class);
    target.tvTitleTrustedNum = Utils.findRequiredViewAsType(source, R.id.tv_trusted_num, "field 'tvTitleTrustedNum'", TextView.class);
    target.rbArabic = Utils.findRequiredViewAsType(source, R.id.rb_arabic, "field 'rbArabic'", RadioButton.class);
    target.rbEnglish = Utils.findRequiredViewAsType(source, R.id.rb_english, "field 'rbEnglish'", RadioButton.class);
    target.btnSave = Utils.findRequiredViewAsType(source, R.id.btn_save, "field 'btnSave'", Button.class);
    target.imgBack = Utils.findRequiredViewAsType(source, R.id.img_back, "field 'imgBack'", ImageView.class);
    target.etPhoneNum = Utils.findRequiredViewAsType(source, R.id.et_phone_num, "field 'etPhoneNum'", MaterialEditText.class);
    target.scSimCardService = Utils.findRequiredViewAsType(source, R.id.sc_sim_card_service, "field 'scSimCardService'", SwitchCompat.class);
    // containerLanguage is bound as a plain View with no type check.
    target.containerLanguage = Utils.findRequiredView(source, R.id.container_language, "field 'containerLanguage'");
  }

  @Override
  public void unbind() {
    SettingActivity target = this.target;
    // target is set to null before the fields are cleared, so a second call fails the check above.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitleLang = null;
    target.tvTitleToolbar = null;
    target.tvTitleTrustedNum = null;
    target.rbArabic = null;
    target.rbEnglish = null;
    target.btnSave = null;
    target.imgBack = null;
    target.etPhoneNum = null;
    target.scSimCardService = null;
    target.containerLanguage = null;
  }
}
