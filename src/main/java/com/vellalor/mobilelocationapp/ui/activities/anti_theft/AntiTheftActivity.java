/*
 * Settings screen that arms four anti-theft modes from switches: charger unplug, headset plug,
 * phone movement and pocket mode. Each mode is stored as a boolean pref. A mode is armed only once
 * the anti_theft_pin_code pref exists; without it, the switch opens PinTheftCodeActivity with the
 * mode's index 0 to 3. Charger and movement modes start their services directly. Headset mode
 * registers a plug receiver that later starts HeadSetService. Pocket mode listens to the light
 * sensor here and starts MotionService when it gets dark. The static instance lets
 * PinTheftCodeActivity uncheck every switch after a correct PIN.
 */
package com.vellalor.mobilelocationapp.ui.activities.anti_theft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.service.anti_theft_sr.HeadSetService;
import com.vellalor.mobilelocationapp.service.anti_theft_sr.MotionService;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.util.LocaleHelper;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

public class AntiTheftActivity extends AppCompatActivity implements SensorEventListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Set in onCreate and cleared in onDestroy, so PinTheftCodeActivity can call resetSwitches
     * after a correct PIN.
     */
    public static AntiTheftActivity instance;
    /**
     * Set by registerSensor and used later to unregister: in the pocket-mode off branch, in
     * onSensorChanged and in onDestroy.
     */
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * Stays null until headset mode is first armed, and serves as the register-once guard.
     * onDestroy unregisters it when it is non-null.
     */
    HeadsetPlugReceiver headsetReceiver;
    IntentFilter headsetFilter;
    private ImageView backImage;
    private TextView titleText, unplugChargerText, unplugHeadsetText, mobilePositionText, pocketModeText;
    private SwitchCompat unplugChargerSwitch, unplugHeadsetSwitch, mobilePositionSwitch, pocketModeSwitch;

    /**
     * Overwrites both sensor fields on each call; here it is only called with TYPE_LIGHT. If the
     * sensor is absent it only logs, so AT_is_pocket_mode stays true while no listener exists and
     * MotionService is never started from here.
     */
    private void registerSensor(int type) {

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(type);

        if (sensorManager != null && sensor != null) {

            Log.d("sensor", "Sensor Available");
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else
            Log.d("sensor", "Sensor NOT Available");
    }

    /**
     * method to initialize UI widget
     */
    private void initViews() {
        backImage = findViewById(R.id.img_back);
        titleText = findViewById(R.id.tv_title_toolbar);
        unplugChargerText = findViewById(R.id.tv_txt_unplug_charger);
        unplugHeadsetText = findViewById(R.id.tv_txt_unplug_headset);
        mobilePositionText = findViewById(R.id.tv_txt_mobile_position);
        pocketModeText = findViewById(R.id.tv_txt_pocket_mode);
        unplugChargerSwitch = findViewById(R.id.sc_unplug_charge);
        unplugHeadsetSwitch = findViewById(R.id.sc_unplug_headset);
        mobilePositionSwitch = findViewById(R.id.sc_mobile_position);
        pocketModeSwitch = findViewById(R.id.sc_pocket_mode);
        backImage.setOnClickListener(this);
        unplugChargerSwitch.setOnCheckedChangeListener(this);
        unplugHeadsetSwitch.setOnCheckedChangeListener(this);
        mobilePositionSwitch.setOnCheckedChangeListener(this);
        pocketModeSwitch.setOnCheckedChangeListener(this);
        backImage.setVisibility(View.VISIBLE);
        titleText.setText(getString(R.string.txt_nav_anti_theft_setting));
        App.applyBoldTypeface(titleText, unplugChargerSwitch, unplugHeadsetSwitch, mobilePositionSwitch, pocketModeSwitch);
        App.applyRegularTypeface(unplugChargerText, unplugHeadsetText, pocketModeText, mobilePositionText);
        // The checked-change listeners are attached above, so each restored switch runs its arming
        // branch again (starts the service, registers the receiver or the light sensor), just as a
        // user tap would.
        if (PrefsUtils.getBoolean(this, "AT_is_plug_charge"))
            unplugChargerSwitch.setChecked(true);
        if (PrefsUtils.getBoolean(this, "AT_is_plug_headset"))
            unplugHeadsetSwitch.setChecked(true);
        if (PrefsUtils.getBoolean(this, "AT_is_mobile_position"))
            mobilePositionSwitch.setChecked(true);
        if (PrefsUtils.getBoolean(this, "AT_is_pocket_mode"))
            pocketModeSwitch.setChecked(true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the stored app language to this screen when one is set, otherwise keeps the
        // system locale.
        super.attachBaseContext(App.language != null ? LocaleHelper.setLocale(newBase) : newBase);
    }

    /**
     * Only switches that are currently on fire onCheckedChanged, and their off branches clear the
     * prefs and stop the services as they would for a user tap.
     */
    public void resetSwitches() {
        unplugChargerSwitch.setChecked(false);
        unplugHeadsetSwitch.setChecked(false);
        mobilePositionSwitch.setChecked(false);
        pocketModeSwitch.setChecked(false);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        // For each case, if no PIN is stored the switch stays checked but its pref is not written.
        // onResume unchecks everything while the PIN is still missing.
        switch (compoundButton.getId()) {
            case R.id.sc_unplug_charge:
                if (isChecked) {
                    //check if pin code is set
                    if (PrefsUtils.getString(this, "anti_theft_pin_code") == null)
                        Navigator.openPinTheftCode(this, false, 0);
                    else {
                        PrefsUtils.putBoolean(this, "AT_is_plug_charge", true);
                        // from_what 0 marks the charger mode; PinTheftCodeActivity uses the same
                        // index to reopen itself in alarm mode.
                        startService(new Intent(this, HeadSetService.class).putExtra("from_what", 0));
                    }
                } else
                    PrefsUtils.putBoolean(this, "AT_is_plug_charge", false);
                break;
            case R.id.sc_unplug_headset:
                if (isChecked) {
                    //check if pin code is set
                    if (PrefsUtils.getString(this, "anti_theft_pin_code") == null)
                        Navigator.openPinTheftCode(this, false, 1);
                    else {
                        Navigator.showSnackbar(this, getString(R.string.txt_waiting_for_headset_plug));
                        PrefsUtils.putBoolean(this, "AT_is_plug_headset", true);
                        // The receiver is registered once and stays registered after the switch is
                        // turned off. It reads AT_is_plug_headset on every event, so clearing that
                        // pref is what disarms it.
                        headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                        try {
                            if (headsetReceiver == null) {
                                headsetReceiver = new HeadsetPlugReceiver();
                                registerReceiver(headsetReceiver, headsetFilter);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // HeadSetService also watches the charger, so it runs on while that mode is armed.
                    if (!PrefsUtils.getBoolean(this, "AT_is_plug_charge"))
                        stopService(new Intent(this, HeadSetService.class));
                    PrefsUtils.putBoolean(this, "AT_is_plug_headset", false);
                }
                break;
            case R.id.sc_mobile_position:
                if (isChecked) {
                    // Movement mode needs a passed accelerometer test first (the pref is written
                    // by SensorAccelerometerTestActivity). Without it the test opens and the break
                    // skips arming. onResume then unchecks the switch because
                    // AT_is_mobile_position is still false.
                    if (!PrefsUtils.getBoolean(this, "is_sensor_accelerometer_working")) {
                        Navigator.openSensorAccelerometerTest(this);
                        break;
                    }
                    //check if pin code is set
                    if (PrefsUtils.getString(this, "anti_theft_pin_code") == null)
                        Navigator.openPinTheftCode(this, false, 2);
                    else {
                        PrefsUtils.putBoolean(this, "AT_is_mobile_position", true);
                        // Started even while it runs for pocket mode, so that it watches the
                        // accelerometer too. from_what 2 is the same index passed to
                        // openPinTheftCode for this switch. PinTheftCodeActivity reads it back to
                        // relaunch itself.
                        Intent serviceIntent = new Intent(this, MotionService.class).putExtra("from_what", 2);
                        startService(serviceIntent);
                        Navigator.showSnackbar(this, getString(R.string.txt_warning_close_app));
                    }
                } else {
                    PrefsUtils.putBoolean(this, "AT_is_mobile_position", false);
                    // MotionService also watches the light of an armed pocket mode.
                    if (!PrefsUtils.getBoolean(this, "AT_is_pocket_mode"))
                        stopService(new Intent(this, MotionService.class));
                }
                break;
            case R.id.sc_pocket_mode:
                if (isChecked) {
                    // Same gate for pocket mode, using the light test's pref. The switch is
                    // unchecked again in onResume while AT_is_pocket_mode is false.
                    if (!PrefsUtils.getBoolean(this, "is_sensor_light_working")) {
                        Navigator.openSensorLightTest(this);
                        break;
                    }
                    //check if pin code is set
                    if (PrefsUtils.getString(this, "anti_theft_pin_code") == null)
                        Navigator.openPinTheftCode(this, false, 3);
                    else {
                        PrefsUtils.putBoolean(this, "AT_is_pocket_mode", true);
                        // Pocket mode starts no service yet. It waits for a dark reading in
                        // onSensorChanged and only then starts MotionService.
                        registerSensor(Sensor.TYPE_LIGHT);
                        Navigator.showSnackbar(this, getString(R.string.txt_waiting_for_pocket_mode));
                    }

                } else {
                    PrefsUtils.putBoolean(this, "AT_is_pocket_mode", false);
                    // Unregisters only the sensor last stored by registerSensor. If it was never
                    // registered, nothing happens.
                    if (sensorManager != null && sensor != null)
                        sensorManager.unregisterListener(this, sensor);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anti_theft);
        initViews();
        // Published only after initViews, so resetSwitches never sees null switch fields.
        instance = this;
    }

    @Override
    protected void onDestroy() {
        try {
            if (headsetReceiver != null)
                unregisterReceiver(headsetReceiver);
            if (sensorManager != null && sensor != null)
                sensorManager.unregisterListener(this, sensor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clears the static only when it still points at this object, so destroying an older
        // screen does not drop a newer one.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //reset all switches if pin code not exist
        if (PrefsUtils.getString(this, "anti_theft_pin_code") == null) {
            unplugChargerSwitch.setChecked(false);
            mobilePositionSwitch.setChecked(false);
            pocketModeSwitch.setChecked(false);
            unplugHeadsetSwitch.setChecked(false);
        }
        // Picks up prefs cleared elsewhere while this screen was in the background, such as by a
        // correct PIN in PinTheftCodeActivity.
        if (!PrefsUtils.getBoolean(this, "AT_is_pocket_mode"))
            pocketModeSwitch.setChecked(false);
        if (!PrefsUtils.getBoolean(this, "AT_is_mobile_position"))
            mobilePositionSwitch.setChecked(false);

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // Readings are ignored unless pocket mode is armed, which covers any events still arriving
        // after the pref was cleared.
        if (PrefsUtils.getBoolean(this, "AT_is_pocket_mode")) {

            // Pocket Mode features
            if (sensorEvent.sensor.getType() == Sensor.TYPE_LIGHT) {
                Log.d("sensor", "LIGHT: " + sensorEvent.values[0]);
                // Fires once the reading is down to 10 lux or less. Unregistering afterwards
                // means MotionService is started at most once per registration.
                if (sensorEvent.values[0] <= 10) {
                    Intent serviceIntent = new Intent(this, MotionService.class).putExtra("from_what", 3);
                    startService(serviceIntent);
                    sensorManager.unregisterListener(this, sensor);
                }
            }
        }
    }

    /**
     * Listens for headset plug broadcasts while registered. It only reacts when AT_is_plug_headset
     * is true at the time of the event.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // The broadcast's state extra is 0 for unplugged and 1 for plugged. A missing
                // extra gives -1 and falls to the default log.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        break;
                    case 1:
                        Log.d("headset", "Headset is plugged");

                        if (PrefsUtils.getBoolean(context, "AT_is_plug_headset")) {

                            // Started only when not already running, so repeated plug events do
                            // not restart HeadSetService. from_what 1 tells it which mode
                            // triggered.
                            if (!GeneralUtils.isServiceRunning(HeadSetService.class, context)) {

                                Intent serviceIntent = new Intent(AntiTheftActivity.this, HeadSetService.class).putExtra("from_what", 1);
                                startService(serviceIntent);
                            }
                        }
                        break;
                    default:
                        Log.d("headset", "I have no idea what the headset state is");
                }
            }

        }
    }
}
