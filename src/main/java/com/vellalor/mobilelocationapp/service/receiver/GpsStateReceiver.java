/*
 * Reacts to location-provider change broadcasts by keeping a location prompt screen in step with
 * the device's location setting. When location is off and the privacy preference is set, it
 * launches GpsOpeningActivity. If that first launch throws, it retries with a new-task flag and
 * records the retry in a preference. Otherwise, if the prompt screen is active, it asks the screen
 * to finish through the shared static finishRequested and hands control to SplashActivity's
 * routing.
 */
package com.vellalor.mobilelocationapp.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vellalor.mobilelocationapp.util.PrefsUtils;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.activities.GpsOpeningActivity;
import com.vellalor.mobilelocationapp.ui.activities.SplashActivity;

public class GpsStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (context == null || intent == null || intent.getAction() == null)
            return;
        // matches() needs the whole action to fit the pattern, so any other broadcast delivered
        // here returns without effect.
        if (!intent.getAction().matches("android.location.PROVIDERS_CHANGED"))
            return;

        // Location was switched off: ask the user to turn it back on
        if (!App.isLocationEnabled()
                && PrefsUtils.getBoolean(context,
                        "pref_is_accepted_privacy")) {
            try {
                context.startActivity(new Intent(context,
                        GpsOpeningActivity.class));
                // Reset after the launch so the newly opened screen does not start with an earlier
                // finish request still set.
                GpsOpeningActivity.finishRequested = false;
            } catch (Exception e) {
                e.printStackTrace();
                // A receiver context is not an Activity, so a launch without
                // FLAG_ACTIVITY_NEW_TASK can throw; the retry adds that flag and stores
                // Activity_new_task = true.
                try {
                    Intent newTaskIntent = new Intent(context,
                            GpsOpeningActivity.class);
                    newTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PrefsUtils.putBoolean(context,
                            "Activity_new_task", true);
                    context.startActivity(newTaskIntent);
                    GpsOpeningActivity.finishRequested = false;
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } else if (GpsOpeningActivity.active) {
            // Reached when location is on, or when it is off but privacy has not been accepted; it
            // only acts while the prompt screen is active.
            GpsOpeningActivity.finishRequested = true;
            // Reuses a live SplashActivity when one exists; otherwise it starts a fresh one in a
            // new task, because this context is not an Activity.
            if (SplashActivity.instance != null)
                SplashActivity.instance.routeNextScreen();
            else
                context.startActivity(new Intent(context, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
