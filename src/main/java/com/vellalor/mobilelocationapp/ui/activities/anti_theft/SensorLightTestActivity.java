/*
 * Ten-second light sensor check that the user cannot cancel with back. Any nonzero lux reading
 * sets the is_sensor_light_working pref. When the countdown reaches 5, the status text shows the
 * result so far. When it ends, a toast reports the pref's value and the screen closes.
 * AntiTheftActivity requires the pref before it arms pocket mode.
 */
package com.vellalor.mobilelocationapp.ui.activities.anti_theft;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.util.LocaleHelper;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

public class SensorLightTestActivity extends AppCompatActivity implements SensorEventListener {

    private TextView titleText, counterText, checkText, statusText;
    private SensorManager sensorManager;
    private Sensor sensor;
    private CountDownTimer timer;

    /**
     * method to initialize UI widgets
     */
    private void initViews() {
        checkText = findViewById(R.id.tv_check_sensor_light);
        counterText = findViewById(R.id.tv_sensor_light_counter);
        statusText = findViewById(R.id.tv_sensor_status);
        titleText = findViewById(R.id.tv_title_toolbar);
        titleText.setText(getString(R.string.txt_tv_title_pocket_mode_test));
        App.applyBoldTypeface(titleText, checkText, counterText, statusText);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(App.language != null ? LocaleHelper.setLocale(newBase) : newBase);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onBackPressed() {
        // at this page user can't cancel test sensor
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_light_test);
        initViews();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        // Without a light sensor only a toast is shown, and the countdown still runs. The final
        // toast then reflects any pass stored by an earlier run, because the pref is never reset
        // here.
        if (sensorManager != null && sensor != null) {
            Log.d("sensor", "Sensor Available");
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else
            App.showToast(getString(R.string.txt_sensor_status_light_not_work));


        // 10000 ms total with 1000 ms ticks; integer division of the remaining milliseconds gives
        // the shown second, such as 5400 → "5".
        timer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                counterText.setText(millisUntilFinished / 1000 + "");

                // change text after 5 seconds
                if (counterText.getText().toString().equals("5"))

                    if(PrefsUtils.getBoolean(SensorLightTestActivity.this, "is_sensor_light_working"))
                    statusText.setText(getString(R.string.txt_sensor_status_light_work));
                else statusText.setText(getString(R.string.txt_sensor_status_light_not_work));
            }

            @Override
            public void onFinish() {
                counterText.setText("0");
                if (!PrefsUtils.getBoolean(SensorLightTestActivity.this, "is_sensor_light_working"))
                    App.showToast(getString(R.string.txt_sensor_status_light_not_work));
                else
                    App.showToast(getString(R.string.txt_sensor_status_light_work));
                finish();
            }
        };
        timer.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling prevents onFinish from calling finish() or showing a toast after the screen
        // is gone.
        timer.cancel();
        try {
            if (sensorManager != null && sensor != null)
                sensorManager.unregisterListener(this, sensor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Light sensor features
        if (sensorEvent.sensor.getType() == Sensor.TYPE_LIGHT) {
            Log.d("sensor", "LIGHT: " + sensorEvent.values[0]);
            // A reading of exactly 0 lux, as in full darkness, does not count. At least one
            // nonzero reading is needed within the ten seconds.
            if (sensorEvent.values[0] != 0)
                PrefsUtils.putBoolean(this, "is_sensor_light_working", true);
        }
    }
}
