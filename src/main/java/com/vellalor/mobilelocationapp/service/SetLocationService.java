/*
 * Fetches a single location fix and then shuts itself down. onStartCommand checks fine-location
 * permission and subscribes this listener to every enabled provider, with no minimum time or
 * distance. The first fix from any provider lands in onLocationChanged, which writes it to the
 * shared user model and to the saved last location, removes the subscriptions and stops the
 * service. The locationManager field carries the manager from the start request to that first fix.
 */
package com.vellalor.mobilelocationapp.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

/**
 * Takes one current location fix into the user's model and the saved last location, then stops.
 */
public class SetLocationService extends Service implements LocationListener {

    private LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without fine-location permission the service stops at once, before any request, so no
        // listener is registered.
        if (!GeneralUtils.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // getProviders(true) lists only enabled providers, and each one gets its own subscription
        // to this same listener.
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 0L, 0f, this);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        UserAppModel.getInstance().location = location;
        PrefsUtils.saveLastLocation(this, location);
        // removeUpdates drops this listener from every provider at once, so the other providers
        // send no further fixes after the first.
        locationManager.removeUpdates(this);
        stopSelf();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
