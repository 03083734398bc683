/*
 * Looks up the support text and contact button into VerificationSupportActivity's fields, and
 * nulls them on unbind so the activity no longer holds its views. unbind throws if it is called
 * twice.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vellalor.mobilelocationapp.R;

public class VerificationSupportActivity_ViewBinding implements Unbinder {
    private VerificationSupportActivity target;

    public VerificationSupportActivity_ViewBinding(VerificationSupportActivity target, View source) {
        this.target = target;

        // Both ids are required; a layout without them, or with views of other types, fails here.
        target.tvVerifySupport = Utils.findRequiredViewAsType(source, R.id.tv_txt_verify_support, "field 'tvVerifySupport'", TextView.class);
        target.btnContactSupport = Utils.findRequiredViewAsType(source, R.id.btn_contact_support, "field 'btnContactSupport'", Button.class);
    }

    @Override
    public void unbind() {
        VerificationSupportActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvVerifySupport = null;
        target.btnContactSupport = null;
    }
}
