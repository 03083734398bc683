/*
 * Fills GpsOpeningActivity's button and text view fields by id from the given root view in the
 * constructor. unbind later sets those fields to null and drops the target.
 */
package com.vellalor.mobilelocationapp.ui.activities;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vellalor.mobilelocationapp.R;

public class GpsOpeningActivity_ViewBinding implements Unbinder
{
    private GpsOpeningActivity target;

    public GpsOpeningActivity_ViewBinding(GpsOpeningActivity target, View source)
    {
        this.target = target;
        target.btnOpenGps = Utils.findRequiredViewAsType(source, R.id.btn_gps_opening, "field 'btnOpenGps'", Button.class);
        target.tvEnableLocation = Utils.findRequiredViewAsType(source, R.id.tv_enable_location, "field 'tvEnableLocation'", TextView.class);
    }

    @Override
    public void unbind()
    {
        GpsOpeningActivity target = this.target;
        // A second unbind call finds the target already cleared and throws IllegalStateException.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.btnOpenGps = null;
        target.tvEnableLocation = null;
    }
}
