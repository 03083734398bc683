/*
 * Binds the three view fields of SocialMediaEnterMobileNumActivity from a root view and releases
 * them again. Each lookup fails if the id is missing or the view has another type; unbind nulls
 * the fields and throws if it is called a second time.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.vellalor.mobilelocationapp.R;

public class SocialMediaEnterMobileNumActivity_ViewBinding implements Unbinder {
    /**
     * Null once unbind has run, which is how a repeated unbind is detected.
     */
    private SocialMediaEnterMobileNumActivity target;

    public SocialMediaEnterMobileNumActivity_ViewBinding(SocialMediaEnterMobileNumActivity target, View source) {
        this.target = target;

        target.etPhoneNum = Utils.findRequiredViewAsType(source, R.id.et_phone_num, "field 'etPhoneNum'", MaterialEditText.class);
        target.tvWelcomeEnterNum = Utils.findRequiredViewAsType(source, R.id.tv_welcome_enter_num, "field 'tvWelcomeEnterNum'", TextView.class);
        target.btnContinue = Utils.findRequiredViewAsType(source, R.id.btn_continue, "field 'btnContinue'", Button.class);
    }

    @Override
    public void unbind() {
        SocialMediaEnterMobileNumActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etPhoneNum = null;
        target.tvWelcomeEnterNum = null;
        target.btnContinue = null;
    }
}
