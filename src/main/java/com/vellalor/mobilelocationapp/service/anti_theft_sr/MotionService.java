/*
 * Arms one sensor per start request and raises the alarm when its readings show the phone was
 * disturbed. onStartCommand picks the light sensor for from_what 3 and the accelerometer
 * otherwise, re-registering it so that repeated starts leave a single listener. onSensorChanged
 * judges each reading and, on a trigger, unregisters that sensor and calls
 * SoundAlarmTheftService.raise with mode 3 or 2. The rest field holds the first accelerometer
 * reading after arming and is the baseline for every later one.
 */
package com.vellalor.mobilelocationapp.service.anti_theft_sr;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import com.vellalor.mobilelocationapp.util.PrefsUtils;

/**
 * Watches the phone while it rests: once started with from_what 2 (position mode) a move read on
 * the accelerometer, once started with from_what 3 (pocket mode) light rising above the pocket's
 * level, raises the alarm while that mode stays armed; each mode keeps its own sensor.
 */
public class MotionService extends Service implements SensorEventListener {

    /** How far, in m/s² on any axis, the phone may drift from where it rested. */
    private static final float MOVE_THRESHOLD = 2f;
    /** The most light, in lux, that the pocket lets in. */
    private static final float POCKET_LEVEL = 10f;

    private SensorManager sensorManager;
    /**
     * Baseline accelerometer reading; null means the next reading becomes the baseline instead of
     * being judged.
     */
    private float[] rest;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which a sticky restart delivers, or a missing extra falls back to
        // position mode, 2.
        boolean pocket = intent != null && intent.getIntExtra("from_what", 2) == 3;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(pocket ? Sensor.TYPE_LIGHT : Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            // Dropping any earlier registration of this sensor first keeps a second start from
            // doubling the callbacks.
            sensorManager.unregisterListener(this, sensor);
            if (!pocket) {
                // Re-arming position mode forgets the old baseline, so the phone's new resting
                // pose comes from the next reading.
                rest = null;
            }
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean raised;
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            // The pocket preference is read on every reading, so clearing it disarms the mode
            // without stopping the sensor; with the mode armed, 25 lux triggers and 8 lux does
            // not.
            raised = PrefsUtils.getBoolean(this, "AT_is_pocket_mode") && event.values[0] > POCKET_LEVEL;
        } else if (rest == null) {
            rest = event.values.clone();
            raised = false;
        } else {
            boolean moved = false;
            for (int axis = 0; axis < 3; axis++) {
                // Any single axis drifting more than 2 m/s² counts as a move: rest (0, 0, 9.8) and
                // a reading of (0, 2.5, 9.8) differ by 2.5 on y and trip it.
                moved |= Math.abs(event.values[axis] - rest[axis]) > MOVE_THRESHOLD;
            }
            // A move while the preference is off leaves the baseline unchanged, so later readings
            // are still measured from the original rest.
            raised = moved && PrefsUtils.getBoolean(this, "AT_is_mobile_position");
        }
        if (raised) {
            // Unregistering before raising makes each arming fire once, and only a new start
            // request arms that sensor again.
            sensorManager.unregisterListener(this, event.sensor);
            SoundAlarmTheftService.raise(this, event.sensor.getType() == Sensor.TYPE_LIGHT ? 3 : 2);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
