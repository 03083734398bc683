/*
 * Checks where SplashActivity sends the user at start-up. Each launch() builds a new activity,
 * drains pending work and inspects the dialog shown or the activity started. The route depends on
 * preference flags, GPS state, the SIM's network operator and the UserAppModel singleton. Tests
 * set these before each launch, so the order of setup calls inside a test decides the outcome. The
 * first test builds no activity and checks only what the application object itself set up.
 */
package com.vellalor.mobilelocationapp.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.vellalor.mobilelocationapp.AppTestBase;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.service.GpsService;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.PrefsUtils;
import com.vellalor.mobilelocationapp.util.SmsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestBase {

    /**
     * Every call builds a new SplashActivity, so a test can change state and launch again. The
     * idle() after setup lets the dialogs and routing posted at start-up happen before the caller
     * looks.
     */
    private SplashActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        return splash;
    }

    @Test
    public void appSetsItsStaticsAndStartsGpsService() {
        assertEquals(app, App.instance);
        assertNotNull(App.regularTypeface);
        assertNotNull(App.boldTypeface);
        assertEquals(GpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void privacyIsAskedFirstAndAcceptingRoutesOn() {
        launch();
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(privacy.isShowing());
        assertNull(nextScreen());
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PrefsUtils.getBoolean(app, "pref_is_accepted_privacy"));
        assertEquals(".ui.activities.MainSignActivity", nextScreen());
    }

    @Test
    public void decliningPrivacyClosesTheApp() {
        SplashActivity splash = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void noSimAsksForOneAndOkClosesTheApp() {
        // Privacy is pre-accepted so the SIM check is reached. An empty network operator name is
        // treated as no SIM, and that dialog's OK button finishes the splash without starting
        // anything.
        PrefsUtils.putBoolean(app, "pref_is_accepted_privacy", true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("");
        SplashActivity splash = launch();
        AlertDialog noSim = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.txt_no_sim), shadowOf(noSim).getMessage().toString());
        noSim.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(splash.isFinishing());
        assertNull(nextScreen());
    }

    @Test
    public void routesInItsFixedOrder() {
        PrefsUtils.putBoolean(app, "pref_is_accepted_privacy", true);
        setGps(false);
        launch();
        assertEquals(".ui.activities.GpsOpeningActivity", nextScreen());
        setGps(true);
        launch();
        assertEquals(".ui.activities.MainSignActivity", nextScreen());

        // A saved registration token alone still gives MainSignActivity. Only when UserAppModel
        // also holds fullMobileNumber does phone activation come next.
        SmsUtils.saveRegistrationToken(app, "token");
        launch();
        assertEquals(".ui.activities.MainSignActivity", nextScreen());
        UserAppModel.getInstance().fullMobileNumber = "201001234567";
        launch();
        assertEquals(".ui.activities.user_managment.ActivationPhoneNumActivity", nextScreen());

        // With the phone activated, each launch shows the screen for the first flag still unset,
        // and the loop then sets that flag. The four screens must therefore appear in exactly this
        // order, and MainActivity only once all are set.
        PrefsUtils.putBoolean(app, "pref_is_activate_phone_num", true);
        String[] flags = {"pref_is_activate_email", "pref_is_user_guide", "pref_is_service_code", "pref_is_backup_contact"};
        String[] screens = {".ui.activities.user_managment.ActivationEmailActivity", ".ui.activities.user_managment.UserGuideActivity",
                ".ui.activities.ServiceCodesActivity", ".ui.activities.BackupActivity"};
        for (int i = 0; i < flags.length; i++) {
            launch();
            assertEquals(screens[i], nextScreen());
            PrefsUtils.putBoolean(app, flags[i], true);
        }
        launch();
        assertEquals(".ui.activities.MainActivity", nextScreen());
    }
}
