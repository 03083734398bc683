package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.a_2;

import com.vellalor.mobilelocationapp.R;

/**
 * Fills the three fields from activity_welcome_back.
 */
public class WelcomeBackActivity_ViewBinding implements Unbinder {
    private WelcomeBackActivity target;

    public WelcomeBackActivity_ViewBinding(WelcomeBackActivity target, View source) {
        this.target = target;

        // These ids must match the layout. The quoted text names the field being filled.
        target.tvWelcomeBack = a_2.a(source, R.id.tv_welcome_back, "field 'tvWelcomeBack'", TextView.class);
        target.tvHappy = a_2.a(source, R.id.tv_happy, "field 'tvHappy'", TextView.class);
        target.btnStartNow = a_2.a(source, R.id.btn_start_now, "field 'btnStartNow'", Button.class);
    }
}
