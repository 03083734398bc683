/*
 * Binds UserGuideActivity's two button fields to their views and clears them again. unbind works
 * once; a second call throws because target is already null.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vellalor.mobilelocationapp.R;

public class UserGuideActivity_ViewBinding implements Unbinder {
    private UserGuideActivity target;

    public UserGuideActivity_ViewBinding(UserGuideActivity target, View source) {
        this.target = target;

        // Both lookups are required, so the layout must contain both ids as TextView views.
        target.tvSkip = Utils.findRequiredViewAsType(source, R.id.tv_skip, "field 'tvSkip'", TextView.class);
        target.tvNext = Utils.findRequiredViewAsType(source, R.id.tv_next, "field 'tvNext'", TextView.class);
    }

    @Override
    public void unbind() {
        UserGuideActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvSkip = null;
        target.tvNext = null;
    }
}
