/*
 * Tests the location flow: the GPS opening screen, the GPS state receiver, and the two location
 * services. Each test seeds prefs and the shadowed location, telephony and SMS managers. It then
 * calls activity callbacks, receiver onReceive and service startCommand directly instead of
 * waiting on system events. Results are checked in prefs, the user model, started intents and
 * services, and outgoing SMS.
 */
package com.vellalor.mobilelocationapp.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.vellalor.mobilelocationapp.AppConstants;
import com.vellalor.mobilelocationapp.AppTestBase;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.service.receiver.GpsStateReceiver;
import com.vellalor.mobilelocationapp.ui.activities.GpsOpeningActivity;
import com.vellalor.mobilelocationapp.ui.activities.SplashActivity;
import com.vellalor.mobilelocationapp.ui.activities.user_managment.SignInActivity;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Location: the GPS opening screen, the GPS state receiver, and the two location services, on the
 * Play services stand-in.
 */
public class LocationTest extends AppTestBase {

    /**
     * Builds a GPS-provider fix. Its time lets a test tell an older fix from a newer one.
     */
    private static Location fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void gpsOpeningAsksForThePermissionThenForLocation() throws Exception {
        // Sets the privacy pref so the splash screen goes on. With GPS off, it then opens the GPS
        // opening screen, as the awaitScreen cast shows.
        PrefsUtils.putBoolean(app, "pref_is_accepted_privacy", true);
        setGps(false);
        open(SplashActivity.class);
        GpsOpeningActivity screen = (GpsOpeningActivity) awaitScreen();
        screen.findViewById(R.id.btn_gps_opening).performClick();
        // Request code 1 is the one the screen uses for its permission request. Robolectric shows
        // no system dialog, so the test delivers the result by hand below.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(AppConstants.locationPermissions);
        // Permissions are granted before the callback runs, so any check inside it sees them as
        // granted.
        screen.onRequestPermissionsResult(1, AppConstants.locationPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        // The permission is granted but GPS is still off, so the screen sends the user to location
        // settings. The same start is also drained from the application queue, so nextScreen later
        // sees only the main sign screen.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(app).getNextStartedActivity();

        // Pressing back while GPS is off opens settings again instead of leaving the screen.
        screen.onBackPressed();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        shadowOf(app).getNextStartedActivity();

        // Once GPS is on, the same button starts SetLocationService and moves on to main sign.
        setGps(true);
        screen.findViewById(R.id.btn_gps_opening).performClick();
        assertEquals(SetLocationService.class.getName(), lastStartedService().getComponent().getClassName());
        assertEquals(".ui.activities.MainSignActivity", nextScreen());
    }

    /**
     * Drains the queue of started services and returns the last one, or null if none started.
     */
    private Intent lastStartedService() {
        Intent last = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            last = intent;
        }
        return last;
    }

    @Test
    public void gpsStateReceiverOpensAndClosesGpsOpening() {
        PrefsUtils.putBoolean(app, "pref_is_accepted_privacy", true);
        // Location off, then the receiver is called directly with the providers-changed intent, as
        // the system would broadcast it.
        shadowOf(locationManager()).setLocationEnabled(false);
        new GpsStateReceiver().onReceive(app, new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(".ui.activities.GpsOpeningActivity", nextScreen());

        open(GpsOpeningActivity.class);
        shadowOf(locationManager()).setLocationEnabled(true);
        new GpsStateReceiver().onReceive(app, new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // When location comes back while the GPS screen is open, the receiver raises
        // finishRequested and starts splash. The screen acts on the flag at its next resume, as
        // the pause and resume below show.
        assertTrue(GpsOpeningActivity.finishRequested);
        assertEquals(".ui.activities.SplashActivity", nextScreen());
        screens.get(0).pause().resume();
        assertTrue(screens.get(0).get().isFinishing());
        // A new instance opens without finishing, so the flag was cleared once it was used.
        assertFalse(open(GpsOpeningActivity.class).isFinishing());
    }

    @Test
    public void gpsServiceKeepsTheNewestFixAndAlertsOnAChangedSim() throws Exception {
        shadowOf(app).grantPermissions(AppConstants.smsAndLocationPermissions);
        shadowOf(app).grantPermissions(AppConstants.locationPhoneAccountPermissions);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM serial the service sees when it starts. A later change to this serial triggers
        // the alert.
        shadowOf(telephony).setSimSerialNumber("8920001");
        // The second argument of startCommand is the start id. It goes up by one on each call
        // below, as the system would number repeated starts.
        ServiceController<GpsService> service = Robolectric.buildService(GpsService.class).create().startCommand(0, 0);
        shadowOf(locationManager()).simulateLocation(fix(30.05, 31.23, 1000));
        shadowOf(locationManager()).simulateLocation(fix(30.06, 31.24, 2000));
        idle();
        // Two fixes arrive in order, and the later one, at 2000 ms, is the one left in prefs.
        assertEquals(30.06, PrefsUtils.getLastLocation(app).getLatitude(), 1e-9);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // No SMS goes out before the alert settings exist.
        assertNull(sms.getLastSentMultipartTextMessageParams());

        // The trusted number, its country and the activation flag give the service everything it
        // needs to send. The serial still matches, so nothing is sent.
        enableSms();
        PrefsUtils.putString(app, "saved_trusted_num", "1001234567");
        PrefsUtils.putString(app, "saved_code_num", "EG");
        PrefsUtils.putBoolean(app, "is_sim_card_service_activate", true);
        service.startCommand(0, 1);
        assertNull(sms.getLastSentMultipartTextMessageParams());

        // The serial has changed but the feature is off, so still nothing is sent.
        shadowOf(telephony).setSimSerialNumber("8920002");
        PrefsUtils.putBoolean(app, "is_sim_card_service_activate", false);
        service.startCommand(0, 2);
        assertNull(sms.getLastSentMultipartTextMessageParams());

        // Serial changed and feature on: an SMS goes to the trusted number with Egypt's calling
        // code 20 in front, turning 1001234567 into +201001234567. It carries the newest fix as
        // latitude,longitude.
        PrefsUtils.putBoolean(app, "is_sim_card_service_activate", true);
        service.startCommand(0, 3);
        assertEquals("+201001234567", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(sms.getLastSentMultipartTextMessageParams().getParts().get(0).contains("30.06,31.24"));
    }

    @Test
    public void setLocationServiceTakesOneFix() {
        grantAll();
        ServiceController<SetLocationService> service = Robolectric.buildService(SetLocationService.class).create().startCommand(0, 0);
        // A single fix fills both the user model and prefs, and then the service stops itself.
        shadowOf(locationManager()).simulateLocation(fix(30.05, 31.23, 1000));
        idle();
        assertEquals(30.05, UserAppModel.getInstance().location.getLatitude(), 1e-9);
        assertEquals(30.05, PrefsUtils.getLastLocation(app).getLatitude(), 1e-9);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void signInAndRegistrationReadTheLocation() throws Exception {
        grantAll();
        // Sign-in reads the last known GPS fix when it opens, with no wait for an update.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.05, 31.23, 1000));
        open(SignInActivity.class);
        assertEquals(30.05, UserAppModel.getInstance().location.getLatitude(), 1e-9);

        // Registration sends the same fix, and the API server stores it with the new account.
        signUpByEmail().findViewById(R.id.btn_continue).performClick();
        awaitScreen();
        assertEquals(30.05, apiServer.user("ann@example.com").latitude, 1e-9);
    }
}
