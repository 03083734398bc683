/*
 * Fills WelcomeBackActivity's three view fields from the inflated layout and clears them on
 * unbind. The target is dropped before the fields are nulled, so a second unbind finds null and
 * throws instead of clearing twice.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vellalor.mobilelocationapp.R;

public class WelcomeBackActivity_ViewBinding implements Unbinder {
    private WelcomeBackActivity target;

    public WelcomeBackActivity_ViewBinding(WelcomeBackActivity target, View source) {
        this.target = target;

        target.tvWelcomeBack = Utils.findRequiredViewAsType(source, R.id.tv_welcome_back, "field 'tvWelcomeBack'", TextView.class);
        target.tvHappy = Utils.findRequiredViewAsType(source, R.id.tv_happy, "field 'tvHappy'", TextView.class);
        // Typed as Button; the lookup fails if the view with this id is of another type.
        target.btnStartNow = Utils.findRequiredViewAsType(source, R.id.btn_start_now, "field 'btnStartNow'", Button.class);
    }

    @Override
    public void unbind() {
        WelcomeBackActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvWelcomeBack = null;
        target.tvHappy = null;
        target.btnStartNow = null;
    }
}
