/*
 * Drives MainSignActivity under Robolectric: each test builds the screen with open(), clicks a
 * button, then checks the permission request, the snackbar and the activity started next.
 * Permission outcomes are delivered by calling onRequestPermissionsResult directly with the
 * request code the screen asked for. Before a grant is reported, the shadow application is also
 * granted the same permissions, so the activity sees the same state either way.
 */
package com.vellalor.mobilelocationapp.ui.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.vellalor.mobilelocationapp.AppConstants;
import com.vellalor.mobilelocationapp.AppTestBase;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MainSignActivityTest extends AppTestBase {

    /**
     * setup() runs create, start and resume. idleFor then moves the main looper clock on two
     * seconds so work the screen posts with a delay has run before any assertion.
     * bothButtonsShowAfterTheAnimation relies on that delay to find both buttons already VISIBLE.
     */
    private MainSignActivity open() {
        MainSignActivity screen = Robolectric.buildActivity(MainSignActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return screen;
    }

    @Test
    public void bothButtonsShowAfterTheAnimation() {
        MainSignActivity screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_sign_in).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_sign_up).getVisibility());
    }

    @Test
    public void signInAsksForThePermissionsAndOpensOnceGranted() {
        MainSignActivity screen = open();
        screen.findViewById(R.id.btn_sign_in).performClick();
        // Clicking sign in requests the permissions with code 23 and shows the permission-required
        // snackbar at once, before any result comes back.
        assertEquals(23, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals(app.getString(R.string.error_permission_required_registration), snackbar(screen));
        // A denial starts no activity. The snackbar's action then opens the application details
        // settings page.
        screen.onRequestPermissionsResult(23, AppConstants.locationPhoneAccountPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(nextScreen());
        screen.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // The shadow grant comes before the granted result so the two agree. The screen then opens
        // SignInActivity.
        shadowOf(app).grantPermissions(AppConstants.locationPhoneAccountPermissions);
        screen.onRequestPermissionsResult(23, AppConstants.locationPhoneAccountPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(".ui.activities.user_managment.SignInActivity", nextScreen());
    }

    @Test
    public void signUpTakesTheSimCountryAndSerial() {
        // The SIM values are set on the shadow TelephonyManager before open(), so they are already
        // in place when sign up reads them.
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("eg");
        shadowOf(telephony).setSimSerialNumber("8920001");
        MainSignActivity screen = open();
        screen.findViewById(R.id.btn_sign_up).performClick();
        // Sign up uses request code 22, not sign in's 23. Once granted, it copies the SIM country
        // into the UserAppModel singleton and the SIM serial into preferences under
        // saved_sim_serial.
        assertEquals(22, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(AppConstants.locationPhoneAccountPermissions);
        screen.onRequestPermissionsResult(22, AppConstants.locationPhoneAccountPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(".ui.activities.user_managment.SignUpActivity", nextScreen());
        assertEquals("eg", UserAppModel.getInstance().countryCode);
        assertEquals("8920001", PrefsUtils.getString(app, "saved_sim_serial"));

        // With the permissions already granted, a click on a fresh screen goes straight to
        // SignUpActivity with no result callback. It also sets countryCode again after the test
        // cleared it.
        UserAppModel.getInstance().countryCode = null;
        open().findViewById(R.id.btn_sign_up).performClick();
        assertEquals(".ui.activities.user_managment.SignUpActivity", nextScreen());
        assertEquals("eg", UserAppModel.getInstance().countryCode);
    }
}
