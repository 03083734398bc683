/*
 * PIN screen with two modes, chosen by the from_theft_alarm extra. In setup mode it saves a PIN of
 * at least four characters and closes. In alarm mode it plays the alarm, hides the continue button
 * and checks each four-character entry against the stored PIN. A match stops the anti-theft
 * services and the sound, clears every arming pref and unchecks the settings switches. Until a
 * match, back is ignored, pausing pulls the task to the front, and destroying the screen reopens
 * it with the same from_what index.
 */
package com.vellalor.mobilelocationapp.ui.activities.anti_theft;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.service.anti_theft_sr.HeadSetService;
import com.vellalor.mobilelocationapp.service.anti_theft_sr.MotionService;
import com.vellalor.mobilelocationapp.service.anti_theft_sr.SoundAlarmTheftService;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.util.LocaleHelper;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

public class PinTheftCodeActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView backImage;
    private TextView titleText, hintText, setPinTitle;
    private Button continueButton;
    private PinEntryEditText pinEntry;
    /**
     * pinEntered becomes true only when the entry matches the stored PIN. onDestroy relies on it
     * to decide whether to relaunch.
     */
    boolean fromTheftAlarm = false,pinEntered= false;

    /**
     * method to initialize UI widgets
     */
    private void initViews() {

        titleText = findViewById(R.id.tv_title_toolbar);
        setPinTitle = findViewById(R.id.tv_set_pin_code);
        hintText = findViewById(R.id.tv_hint_set_pin_code);
        backImage = findViewById(R.id.img_back);
        pinEntry = findViewById(R.id.et_pin_code);
        continueButton = findViewById(R.id.btn_continue);

        backImage.setOnClickListener(this);
        continueButton.setOnClickListener(this);

        titleText.setText(getString(R.string.txt_title_anti_theft_pin_code));
        App.applyBoldTypeface(titleText, continueButton, setPinTitle);
        App.applyRegularTypeface(hintText, pinEntry);

        // Alarm mode has no continue button; checking happens in the PIN listener as soon as the
        // entry is complete.
        if (fromTheftAlarm) {
            continueButton.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
            setPinTitle.setText(getString(R.string.txt_alarm_theft_code));
            if (pinEntry != null) {
                pinEntry.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
                    @Override
                    public void onPinEntered(CharSequence str) {
                        // Only entries of exactly four characters are compared. A wrong PIN says
                        // so and clears the field for another try.
                        if (str.toString().length() == 4) {
                            // A missing stored PIN never matches, so the alarm cannot be dismissed
                            // until one is saved.
                            if (PrefsUtils.getString(PinTheftCodeActivity.this, "anti_theft_pin_code") != null
                                    && str.toString().equals(PrefsUtils.getString(PinTheftCodeActivity.this, "anti_theft_pin_code"))) {
                                    // Set before finish() so that onDestroy takes the dismissed
                                    // branch and does not relaunch the alarm screen.
                                    pinEntered = true;
                                    //stop alarm service
                                    if (GeneralUtils.isServiceRunning(SoundAlarmTheftService.class, PinTheftCodeActivity.this))
                                        stopService(new Intent(PinTheftCodeActivity.this, SoundAlarmTheftService.class));
                                    if (GeneralUtils.isServiceRunning(MotionService.class, PinTheftCodeActivity.this))
                                        stopService(new Intent(PinTheftCodeActivity.this, MotionService.class));
                                    //stop headset service
                                    if (GeneralUtils.isServiceRunning(HeadSetService.class, PinTheftCodeActivity.this))
                                        stopService(new Intent(PinTheftCodeActivity.this, HeadSetService.class));
                                    //stop alarm sound
                                    if (App.alarmPlayer != null)
                                        App.alarmPlayer.stop();
                                    //clear notifications
                                    if (SoundAlarmTheftService.notificationManager != null)
                                        SoundAlarmTheftService.notificationManager.cancelAll();
                                    else
                                        ((NotificationManager) App.appContext.getSystemService(NOTIFICATION_SERVICE)).cancelAll();
                                    //reset anti theft mode
                                    PrefsUtils.putBoolean(PinTheftCodeActivity.this, "AT_is_plug_headset", false);
                                    PrefsUtils.putBoolean(PinTheftCodeActivity.this, "AT_is_plug_charge", false);
                                    PrefsUtils.putBoolean(PinTheftCodeActivity.this, "AT_is_mobile_position", false);
                                    PrefsUtils.putBoolean(PinTheftCodeActivity.this, "AT_is_pocket_mode", false);
                                    //reset switch buttons on anti theft page
                                    if (AntiTheftActivity.instance != null)
                                        AntiTheftActivity.instance.resetSwitches();
                                    finish();
                                } else {
                                    pinEntry.setText("");
                                    Navigator.showSnackbar(PinTheftCodeActivity.this, getString(R.string.txt_error_wrong_pin_theft_code));
                                }
                        }
                    }
                });
            }
        } else backImage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(App.language != null ? LocaleHelper.setLocale(newBase) : newBase);
    }

    @Override
    public void onBackPressed() {
        // In alarm mode the back key does nothing, so only a correct PIN closes the screen
        // normally.
        if (!fromTheftAlarm)
            super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.btn_continue:
                // The trimmed entry must have at least four characters; empty and shorter input
                // only shows an error. Saving the PIN lets AntiTheftActivity arm modes.
                String pinCode = pinEntry.getText().toString().trim();
                if (TextUtils.isEmpty(pinCode) || pinCode.length() < 4)
                    Navigator.showSnackbar(this, getString(R.string.txt_error_pin_theft_code));
                else {
                    PrefsUtils.putString(this, "anti_theft_pin_code", pinCode);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_theft_code);
        // The alarm starts as soon as the screen opens in alarm mode, before the views are set up,
        // unless the alarm service already plays it.
        if (getIntent() != null && getIntent().getBooleanExtra("from_theft_alarm", false)) {
            fromTheftAlarm = true;
            // Starts the sound unless a player is already playing, so reopening the screen does
            // not layer a second alarm.
            if (App.alarmPlayer == null || !App.alarmPlayer.isPlaying())
                App.playAlarm(this);
        }
        initViews();
    }

    @Override
    protected void onDestroy() {

        // Leaving alarm mode without the PIN stops the current service, sound and notifications,
        // then reopens this screen in alarm mode, which restarts the alarm. Example: from_what 2
        // reopens with index 2. With no extra, the first read gives 0 and passes the check, but
        // the second read gives -1, so no case matches and nothing reopens. Values outside 0 to 3
        // also do not reopen.
        if (fromTheftAlarm && !pinEntered) {
            Intent serviceIntent = new Intent(this, SoundAlarmTheftService.class);
            if (SoundAlarmTheftService.notificationManager != null)
                SoundAlarmTheftService.notificationManager.cancelAll();

            if (GeneralUtils.isServiceRunning(SoundAlarmTheftService.class, this))
                stopService(serviceIntent);
            if (App.alarmPlayer != null)
                App.alarmPlayer.stop();

            if (getIntent() != null && getIntent().getIntExtra("from_what", 0) != -1)
                switch (getIntent().getIntExtra("from_what", -1)) {
                    case 0:
                        Navigator.openPinTheftCode(this, true, 0);
                        break;
                    case 1:
                        Navigator.openPinTheftCode(this, true, 1);
                        break;
                    case 2:
                        Navigator.openPinTheftCode(this, true, 2);
                        break;
                    case 3:
                        Navigator.openPinTheftCode(this, true, 3);
                        break;
                }

        }

        else if (fromTheftAlarm) {
            if(App.alarmPlayer!=null)
                App.alarmPlayer.stop();
            stopService(new Intent(this, MotionService.class));
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // In alarm mode, leaving the screen sends its task straight back to the front. Any
            // exception from this is printed and ignored.
            if (fromTheftAlarm) {
                ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                am.moveTaskToFront(getTaskId(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
