/*
 * onCreate asks every provider enabled at that moment for every fix, and each fix replaces the
 * stored last location. Each start command then checks the SIM. The first run only records the
 * serial. Later runs, with the service flag on, text the trusted number when the serial differs,
 * giving the stored coordinates or an unknown-location text.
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
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.util.PhoneUtils;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

/**
 * Started on every launch: keeps the newest location fix, and when the SIM-card service is armed
 * and the phone holds another SIM than the one it signed up with, texts the trusted number where
 * the phone was last seen.
 */
public class GpsService extends Service implements LocationListener {

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (GeneralUtils.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            for (String provider : locationManager.getProviders(true)) {
                // Zero interval and zero distance ask for every fix. Providers enabled later
                // aren't requested, because the provider callbacks do nothing.
                locationManager.requestLocationUpdates(provider, 0L, 0f, this);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        alertOnSimChange();
        // Sticky, so the system may restart the service after killing it. The check never reads
        // the intent, which can be null on such a restart.
        return START_STICKY;
    }

    private void alertOnSimChange() {
        // Without phone state the serial can't be read, so nothing is saved or sent.
        if (!GeneralUtils.hasPermissions(this, Manifest.permission.READ_PHONE_STATE)) {
            return;
        }
        String savedSerial = PrefsUtils.getString(this, "saved_sim_serial");
        String serial = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        if (savedSerial == null) {
            // none was kept at sign-up: the SIM in the phone now is the one to compare with
            PrefsUtils.putString(this, "saved_sim_serial", serial);
        }
        if (!PrefsUtils.getBoolean(this, "is_sim_card_service_activate")) {
            return;
        }
        String trustedNumber = PrefsUtils.getString(this, "saved_trusted_num");
        String trustedCountry = PrefsUtils.getString(this, "saved_code_num");
        // savedSerial still holds the value read before the save above, so the run that records
        // the serial never alerts. If a first run stores A, a later run with B texts and a run
        // with A does not.
        if (savedSerial == null || serial == null || serial.equals(savedSerial) || trustedNumber == null || trustedCountry == null) {
            return;
        }
        Location location = PrefsUtils.getLastLocation(this);
        // Coordinates are written as latitude,longitude in decimal degrees.
        String where = location == null ? getString(R.string.txt_unknown_location)
                : location.getLatitude() + "," + location.getLongitude();
        // The trusted country is a region code turned into its calling code, so DE puts +49 before
        // the stored national number.
        PhoneUtils.sendSms("+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(trustedCountry) + trustedNumber,
                getString(R.string.txt_sms_sim_changed, where));
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix overwrites the last one, whichever provider sent it.
        PrefsUtils.saveLastLocation(this, location);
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
    public void onDestroy() {
        super.onDestroy();
        // Removing this one listener ends the updates from every provider registered in onCreate.
        locationManager.removeUpdates(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only ever started, never bound.
        return null;
    }
}
