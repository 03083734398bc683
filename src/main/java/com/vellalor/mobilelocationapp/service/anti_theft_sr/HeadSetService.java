/*
 * Registers one receiver for headset plug changes and power disconnection for as long as the
 * service lives, and turns an unplug into an alarm when the matching preference is armed. onCreate
 * registers the receiver and onDestroy unregisters it, so it only hears broadcasts between the
 * two.
 */
package com.vellalor.mobilelocationapp.service.anti_theft_sr;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.vellalor.mobilelocationapp.util.PrefsUtils;

/**
 * Watches the headset and the charger: pulling the headset out while AT_is_plug_headset is set,
 * or the charger while AT_is_plug_charge is set, raises the alarm.
 */
public class HeadSetService extends Service {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // the state that Android replays on registration is no unplug
                if (intent.getIntExtra("state", -1) == 0 && !isInitialStickyBroadcast()
                        && PrefsUtils.getBoolean(context, "AT_is_plug_headset")) {
                    // Mode 1 tells SoundAlarmTheftService that the headset was pulled; state 0 in
                    // the headset broadcast means unplugged, and a missing extra reads as -1,
                    // which never matches.
                    SoundAlarmTheftService.raise(HeadSetService.this, 1);
                }
            } else if (PrefsUtils.getBoolean(context, "AT_is_plug_charge")) {
                // Reached only for ACTION_POWER_DISCONNECTED, the filter's other action, and mode
                // 0 stands for the charger.
                SoundAlarmTheftService.raise(HeadSetService.this, 0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
