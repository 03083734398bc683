/*
 * Assigns the four view fields of MobileConfirmationActivity from views found by id under a root
 * view, and nulls them on unbind. Because the lookups happen in the constructor, a missing id
 * fails immediately at bind time.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vellalor.mobilelocationapp.R;

public class MobileConfirmationActivity_ViewBinding implements Unbinder {

    private MobileConfirmationActivity target;
    
    public MobileConfirmationActivity_ViewBinding(MobileConfirmationActivity target, View source) {
        this.target = target;

        // Each lookup requires the id to exist and the view to cast to the stated class. The
        // quoted field name is reported in the exception when either condition fails.
        target.tvNum = Utils.findRequiredViewAsType(source, R.id.tv_num, "field 'tvNum'", TextView.class);
        target.tvConfirmTxt = Utils.findRequiredViewAsType(source, R.id.tv_confirm_txt, "field 'tvConfirmTxt'", TextView.class);
        target.btnContinue = Utils.findRequiredViewAsType(source, R.id.btn_continue, "field 'btnContinue'", Button.class);
        target.btnChangeNum = Utils.findRequiredViewAsType(source, R.id.btn_change_num, "field 'btnChangeNum'", Button.class);
    }

    @Override
    public void unbind() {
        MobileConfirmationActivity target = this.target;
        // The first unbind clears the target, so a second call throws rather than nulling the
        // fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvNum = null;
        target.tvConfirmTxt = null;
        target.btnContinue = null;
        target.btnChangeNum = null;
    }
}
