package com.vellalor.mobilelocationapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Location service.
 */
public class GpsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
