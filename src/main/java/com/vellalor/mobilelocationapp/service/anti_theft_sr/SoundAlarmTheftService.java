package com.vellalor.mobilelocationapp.service.anti_theft_sr;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the theft alarm; the PIN screen cancels its notification through notificationManager.
 */
public class SoundAlarmTheftService extends Service {

    public static NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
