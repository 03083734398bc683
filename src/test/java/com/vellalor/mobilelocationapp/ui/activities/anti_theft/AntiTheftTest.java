/*
 * Exercises the anti-theft feature end to end. AntiTheftActivity's switches save the AT_ mode
 * flags, ask for a PIN first and start or stop HeadSetService and MotionService. Those services
 * turn headset, charger, motion and light events into an alarm that opens PinTheftCodeActivity and
 * starts SoundAlarmTheftService. Tests share state through preferences and the statics
 * App.alarmPlayer, SoundAlarmTheftService.notificationManager and AntiTheftActivity.instance,
 * which device() clears before each test. Sensor readings are injected through the shadow
 * SensorManager.
 */
package com.vellalor.mobilelocationapp.ui.activities.anti_theft;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellalor.mobilelocationapp.AppTestBase;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.service.anti_theft_sr.HeadSetService;
import com.vellalor.mobilelocationapp.service.anti_theft_sr.MotionService;
import com.vellalor.mobilelocationapp.service.anti_theft_sr.SoundAlarmTheftService;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AntiTheftTest extends AppTestBase {

    /**
     * Preference keys of the four modes. In the assertions below, the from_what extra is 0 for the
     * charger, 1 for the headset, 2 for motion and 3 for light.
     */
    private static final String[] MODES = {"AT_is_plug_charge", "AT_is_plug_headset", "AT_is_mobile_position", "AT_is_pocket_mode"};

    @BeforeClass
    public static void realTimers() {
        System.setProperty("robolectric.useRealCountDownTimer", "true");
    }

    @Before
    public void device() {
        // Every MediaPlayer source reports a duration of 1000 ms and no preparation delay, so the
        // alarm player can be prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // These statics outlive a single test. Resetting them stops one test's alarm player,
        // notification manager or activity from leaking into the next.
        SoundAlarmTheftService.notificationManager = null;
        App.alarmPlayer = null;
        AntiTheftActivity.instance = null;
    }

    /**
     * The shadow SensorManager lists no sensors until one is added, so each test adds only the
     * types it needs before the code under test registers listeners.
     */
    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    /**
     * Hands one reading to every listener registered on the sensor. The timestamp is always 1.
     */
    private void sense(Sensor sensor, float... values) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build());
    }

    /** The PIN screen opened in alarm mode for this mode, and the alarm service started. */
    private void assertAlarmRaised(int fromWhat) {
        Intent pin = shadowOf(app).getNextStartedActivity();
        assertEquals(PinTheftCodeActivity.class.getName(), pin.getComponent().getClassName());
        assertTrue(pin.getBooleanExtra("from_theft_alarm", false));
        assertEquals(fromWhat, pin.getIntExtra("from_what", -1));
        // Drains every started service, because others may have started before the alarm service.
        // Only the presence of SoundAlarmTheftService is required.
        List<String> services = new ArrayList<>();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(service.getComponent().getClassName());
        }
        assertTrue(services.contains(SoundAlarmTheftService.class.getName()));
    }

    @Test
    public void aPinComesFirstThenEachModeArms() {
        // Layout check for each row: the label has a width, the row's second child ends inside the
        // row, and the row ends inside its parent. Long label texts therefore cannot push the
        // switch out of view.
        AntiTheftActivity screen = open(AntiTheftActivity.class);
        for (int label : new int[]{R.id.tv_txt_unplug_charger, R.id.tv_txt_unplug_headset, R.id.tv_txt_mobile_position, R.id.tv_txt_pocket_mode}) {
            ViewGroup row = (ViewGroup) screen.findViewById(label).getParent();
            assertTrue(screen.findViewById(label).getWidth() > 0 && row.getChildAt(1).getRight() <= row.getWidth());
            assertTrue(row.getBottom() <= ((View) row.getParent()).getHeight());
        }
        ((SwitchCompat) screen.findViewById(R.id.sc_unplug_charge)).setChecked(true);
        // With no PIN saved, turning a mode on opens PinTheftCodeActivity instead of arming it.
        assertEquals(".ui.activities.anti_theft.PinTheftCodeActivity", nextScreen());
        PinTheftCodeActivity pin = open(PinTheftCodeActivity.class);
        ((TextView) pin.findViewById(R.id.et_pin_code)).setText("12");
        // A two-digit PIN is rejected with a snackbar. Four digits are saved under
        // anti_theft_pin_code and finish the PIN screen.
        pin.findViewById(R.id.btn_continue).performClick();
        assertEquals(app.getString(R.string.txt_error_pin_theft_code), snackbar(pin));
        ((TextView) pin.findViewById(R.id.et_pin_code)).setText("1234");
        pin.findViewById(R.id.btn_continue).performClick();
        assertEquals("1234", PrefsUtils.getString(app, "anti_theft_pin_code"));
        assertTrue(pin.isFinishing());

        // A fresh screen now finds a saved PIN. Started services are cleared so the next one read
        // is the one this switch starts.
        screen = open(AntiTheftActivity.class);
        shadowOf(app).clearStartedServices();
        ((SwitchCompat) screen.findViewById(R.id.sc_unplug_charge)).setChecked(true);
        assertTrue(PrefsUtils.getBoolean(app, "AT_is_plug_charge"));
        // The charger mode also runs HeadSetService, which, as eachArmedTriggerRaisesTheAlarm
        // shows, reacts to both charger and headset events.
        assertEquals(HeadSetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ((SwitchCompat) screen.findViewById(R.id.sc_unplug_headset)).setChecked(true);
        assertTrue(PrefsUtils.getBoolean(app, "AT_is_plug_headset"));
        // Plugging a headset in (state 1) while the headset mode is armed starts a service with
        // from_what 1.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("from_what", -1));
        ((SwitchCompat) screen.findViewById(R.id.sc_unplug_headset)).setChecked(false);
        // Turning the headset mode off while the charger mode is still on must not stop the
        // service the two share.
        assertNull(shadowOf(app).getNextStoppedService());

        ((SwitchCompat) screen.findViewById(R.id.sc_mobile_position)).setChecked(true);
        // Until is_sensor_accelerometer_working is true, arming motion opens the accelerometer
        // test instead. Once it is set, switching off stops MotionService and switching on starts
        // it with from_what 2.
        assertEquals(".ui.activities.anti_theft.SensorAccelerometerTestActivity", nextScreen());
        PrefsUtils.putBoolean(app, "is_sensor_accelerometer_working", true);
        ((SwitchCompat) screen.findViewById(R.id.sc_mobile_position)).setChecked(false);
        assertEquals(MotionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ((SwitchCompat) screen.findViewById(R.id.sc_mobile_position)).setChecked(true);
        assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra("from_what", -1));

        // The light sensor is added before the switch so pocket mode has one to register with. The
        // first attempt opens the light test. After is_sensor_light_working is set, the switch is
        // cycled off and on to arm it.
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        ((SwitchCompat) screen.findViewById(R.id.sc_pocket_mode)).setChecked(true);
        assertEquals(".ui.activities.anti_theft.SensorLightTestActivity", nextScreen());
        PrefsUtils.putBoolean(app, "is_sensor_light_working", true);
        ((SwitchCompat) screen.findViewById(R.id.sc_pocket_mode)).setChecked(false);
        ((SwitchCompat) screen.findViewById(R.id.sc_pocket_mode)).setChecked(true);
        assertTrue(PrefsUtils.getBoolean(app, "AT_is_pocket_mode"));
        // With pocket mode armed, a light reading of 3 starts a service with from_what 3.
        sense(light, 3f);
        assertEquals(3, shadowOf(app).getNextStartedService().getIntExtra("from_what", -1));
        ((SwitchCompat) screen.findViewById(R.id.sc_mobile_position)).setChecked(false);
        // Motion off does not stop MotionService while pocket mode, which runs on it, is still on.
        // Destroying a tracked screen stops nothing either, so armed modes outlive the activity.
        assertNull(shadowOf(app).getNextStoppedService());
        screens.get(1).pause().stop().destroy();
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void eachArmedTriggerRaisesTheAlarm() {
        // All modes are armed through preferences alone. The services are built directly rather
        // than through the switches.
        for (String mode : MODES) {
            PrefsUtils.putBoolean(app, mode, true);
        }
        // A sticky unplugged-headset broadcast already exists when HeadSetService is created, and
        // creation alone raises no alarm. Only a fresh unplug broadcast after creation does.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        ServiceController<HeadSetService> headset = Robolectric.buildService(HeadSetService.class).create();
        idle();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertAlarmRaised(1);
        // The same service raises the charger alarm, from_what 0, when power is disconnected.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle();
        assertAlarmRaised(0);
        headset.destroy();

        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        // One MotionService instance, started with from_what 2 and then again with 3, handles both
        // motion and pocket mode. After a reading of 0, 0, 9.8, a change of 0.5, 0, -0.2 stays
        // quiet, while 4, 1, -1.8 raises the motion alarm.
        MotionService motion = Robolectric.buildService(MotionService.class, new Intent().putExtra("from_what", 2)).create().startCommand(0, 0).get();
        sense(accelerometer, 0f, 0f, 9.8f);
        motion.onStartCommand(new Intent().putExtra("from_what", 3), 0, 1);
        sense(accelerometer, 0.5f, 0f, 9.6f);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        sense(accelerometer, 4f, 1f, 8f);
        assertAlarmRaised(2);

        // A light level of 5 stays quiet; 200 raises the pocket alarm with from_what 3.
        sense(light, 5f);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        sense(light, 200f);
        assertAlarmRaised(3);
    }

    @Test
    public void onlyTheRightPinStopsTheAlarm() {
        for (String mode : MODES) {
            PrefsUtils.putBoolean(app, mode, true);
        }
        PrefsUtils.putString(app, "anti_theft_pin_code", "1234");
        AntiTheftActivity antiTheft = open(AntiTheftActivity.class);
        ((SwitchCompat) antiTheft.findViewById(R.id.sc_unplug_charge)).setChecked(true);
        // The running-services list is faked so any check for SoundAlarmTheftService,
        // MotionService or HeadSetService finds all three running.
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> service : new Class<?>[]{SoundAlarmTheftService.class, MotionService.class, HeadSetService.class}) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            running.add(info);
        }
        shadowOf(activityManager).setServices(running);
        // Starting the alarm service creates App.alarmPlayer, starts it playing and posts a
        // notification whose content intent opens PinTheftCodeActivity.
        Robolectric.buildService(SoundAlarmTheftService.class).create().startCommand(0, 0);
        MediaPlayer alarmSound = App.alarmPlayer;
        assertTrue(alarmSound.isPlaying());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alarm = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(PinTheftCodeActivity.class.getName(), shadowOf(alarm.contentIntent).getSavedIntent().getComponent().getClassName());

        ActivityController<PinTheftCodeActivity> alarmScreen = Robolectric.buildActivity(PinTheftCodeActivity.class,
                new Intent(app, PinTheftCodeActivity.class).putExtra("from_theft_alarm", true).putExtra("from_what", 1)).setup();
        PinTheftCodeActivity pin = alarmScreen.get();
        // The PIN screen opened in alarm mode keeps the player already playing rather than
        // creating another one.
        assertSame(alarmSound, App.alarmPlayer);
        // Back is ignored while the alarm is raised. A wrong four-digit PIN shows its error as
        // soon as it is typed, with no button press, and the sound keeps playing.
        pin.onBackPressed();
        assertFalse(pin.isFinishing());
        ((TextView) pin.findViewById(R.id.et_pin_code)).setText("9999");
        assertEquals(app.getString(R.string.txt_error_wrong_pin_theft_code), snackbar(pin));
        assertTrue(App.alarmPlayer.isPlaying());
        // Taking the alarm-mode PIN screen through pause, stop and destroy starts it again with
        // the same from_theft_alarm and from_what extras.
        alarmScreen.pause().stop().destroy();
        Intent relaunched = shadowOf(app).getNextStartedActivity();
        assertTrue(relaunched.getBooleanExtra("from_theft_alarm", false));
        assertEquals(1, relaunched.getIntExtra("from_what", -1));

        pin = Robolectric.buildActivity(PinTheftCodeActivity.class, relaunched).setup().get();
        assertTrue(App.alarmPlayer.isPlaying());
        ((TextView) pin.findViewById(R.id.et_pin_code)).setText("1234");
        idle();
        assertTrue(pin.isFinishing());
        assertFalse(alarmSound.isPlaying() || App.alarmPlayer.isPlaying());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        for (String mode : MODES) {
            assertFalse(PrefsUtils.getBoolean(app, mode));
        }
        assertFalse(((SwitchCompat) antiTheft.findViewById(R.id.sc_unplug_charge)).isChecked());
        assertEquals(SoundAlarmTheftService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void sensorTestsMarkAWorkingSensorAndEndAfterTenSeconds() {
        // A reading of 0 leaves is_sensor_light_working false; 120 sets it.
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        SensorLightTestActivity lightTest = open(SensorLightTestActivity.class);
        sense(light, 0f);
        assertFalse(PrefsUtils.getBoolean(app, "is_sensor_light_working"));
        sense(light, 120f);
        assertTrue(PrefsUtils.getBoolean(app, "is_sensor_light_working"));
        // Eleven seconds of looper time pass the test's ten-second timer, which finishes the
        // screen with the light-works toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(lightTest.isFinishing());
        assertEquals(app.getString(R.string.txt_sensor_status_light_work), ShadowToast.getTextOfLatestToast());

        // With no accelerometer added, this test shows its not-working toast at once. It still
        // closes after the timer and leaves the flag false.
        SensorAccelerometerTestActivity accelerometerTest = open(SensorAccelerometerTestActivity.class);
        assertEquals(app.getString(R.string.txt_sensor_status_accelerometer_not_work), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(accelerometerTest.isFinishing());
        assertFalse(PrefsUtils.getBoolean(app, "is_sensor_accelerometer_working"));
    }
}
