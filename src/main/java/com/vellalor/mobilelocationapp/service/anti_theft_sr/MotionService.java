package com.vellalor.mobilelocationapp.service.anti_theft_sr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Anti-theft watcher, started by AntiTheftActivity.
 */
public class MotionService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
