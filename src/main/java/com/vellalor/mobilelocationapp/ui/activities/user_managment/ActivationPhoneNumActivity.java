/*
 * Drives phone-number activation. A five-character PIN, either typed or taken from an incoming
 * SMS, is sent to the activation API while a 60-second ring countdown runs; when the countdown
 * ends, the screen offers resend or a number change. onCreate builds the SMS receiver, binds the
 * views and sets user, apiClient and dialogManager. It then calls initViews, which wires the PIN
 * listener and starts the timer, and finally asks for permissions. The receiver is registered in
 * onResume and unregistered in onPause. Replies come back through onData and onMessage, which
 * route on through onActivationSuccess, restart the timer after a resend, or repeat a command
 * after an auth refresh.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;
import com.vellalor.mobilelocationapp.AppConstants;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.apis_connections.CommandTypes;
import com.vellalor.mobilelocationapp.apis_connections.MobileApiClient;
import com.vellalor.mobilelocationapp.apis_connections.callbacks.CommandDataCallback;
import com.vellalor.mobilelocationapp.apis_connections.resend.ResendData;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.ui.dialog.DialogManager;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.util.NetworkUtils;
import com.vellalor.mobilelocationapp.util.PrefsUtils;
import com.vellalor.mobilelocationapp.util.SmsUtils;

public class ActivationPhoneNumActivity extends AppCompatActivity implements View.OnClickListener, CommandDataCallback {
    @BindView(R.id.tv_title_activation)
    TextView tvTitleActivation;
    @BindView(R.id.tv_txt_activation)
    TextView tvTxtActivation;
    @BindView(R.id.tv_num)
    TextView tvNum;
    @BindView(R.id.tv_timer)
    TextView tvTimer;
    /**
     * pinEntry and decoView are not ButterKnife-bound. initViews looks them up, and startTimer
     * needs decoView to be set already.
     */
    PinEntryEditText pinEntry;
    DecoView decoView;
    @BindView(R.id.container_resend_actions)
    View containerActions;
    @BindView(R.id.container_attempt)
    View containerAttempt;
    @BindView(R.id.btn_change_num)
    Button btnChangeNum;
    @BindView(R.id.btn_resend_again)
    Button btnResendActivation;
    @BindView(R.id.tv_second_attempt)
    TextView tvSecondAttempt;
    @BindView(R.id.tv_one_left_attempt)
    TextView tvOneLeftAttempt;
    @BindView(R.id.tv_code_hint)
    TextView tvCodeHint;

    /**
     * Index of the front, accent-colored series in decoView, as returned by addSeries. Every
     * DecoEvent that moves the ring targets this series.
     */
    private int seriesIndex;
    /**
     * Posts the countdown ticks. onDestroy removes all of its pending callbacks, so no tick runs
     * after the screen is gone.
     */
    private final Handler timerHandler = new Handler();
    /**
     * Countdown length in milliseconds. With the 1000 ms interval this gives 60 visible ticks,
     * which matches timeoutSeconds, the ring's range.
     */
    private int timeoutMillis =  60000;
    private final int timeoutSeconds = 60;

    UserAppModel user;
   /**
    * Created in onCreate, registered in onResume and unregistered in onPause, so it receives SMS
    * only while the screen is in the foreground.
    */
   private SmsReceiver smsReceiver;
    private IntentFilter smsFilter;
   /**
    * The last code taken from an SMS. It is kept so the AUTH_REFRESH branch of onData can send it
    * again.
    */
   String smsCode;

   private MobileApiClient apiClient;
   private DialogManager dialogManager;

    /**
     * Whether this screen is currently shown.
     */
    public static boolean isActivityVisible;

    /**
     * code may be null, as for a resend. When offline, only a snackbar appears and no progress
     * dialog is shown.
     */
    private void requestActivation(String code, CommandTypes type) {
        if (NetworkUtils.getConnectionType() != NetworkUtils.NONE_TYPE) {
            dialogManager.showProgress(ActivationPhoneNumActivity.this);
            apiClient.activateUser(this, code, type, this);
        } else {
            Navigator.showSnackbar(this, getString(R.string.txt_error_no_internet));
        }
    }

    /**
     * Falls back to the saved register user when the singleton is null, or has no mobile number and
     * a saved register user exists.
     * If the number is not known, tvNum keeps its layout text.
     */
    private void initViews() {
        /*bind views and listeners*/
        decoView = findViewById(R.id.deco_view);
        // Looked up by id. The pin listener below is attached only when this view is found.
        pinEntry =  findViewById(R.id.et_code);

        /*Apply the Typefaces*/
        App.applyBoldTypeface(new TextView[]{tvTitleActivation, tvTxtActivation,
                tvNum, tvTimer, btnChangeNum, btnResendActivation});
        App.applyRegularTypeface(new TextView[]{tvOneLeftAttempt,
                tvSecondAttempt,tvCodeHint});

        /*show user number*/
        UserAppModel savedUser = SmsUtils.loadUserModel(this, "saved_register_user");
        if (user == null || (user.fullMobileNumber == null && savedUser != null)) {
            user = savedUser;
        }
        /*if Full mobile num Exist show it*/
        if (user != null && user.fullMobileNumber != null) {
            // Shown with a leading plus, so a stored 12345678 displays as +12345678.
            tvNum.setText("+" + user.fullMobileNumber);
        }
        if(pinEntry != null){
            pinEntry.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
                @Override
                public void onPinEntered(CharSequence str) {
                    // Only a full five-character entry triggers activation, so a partial PIN sends
                    // nothing.
                    if(str.toString().length() == 5){
                        requestActivation(str.toString(),CommandTypes.ACTIVE_USER);
                    }
                }
            });
        }

        btnChangeNum.setOnClickListener(this);
        btnResendActivation.setOnClickListener(this);
        /*Start Timer*/
        startTimer();
    }

    /**
     * Show resend options once the timer runs out
     */
    private void showResendOptions() {

        // Sets the ring to 0 at once with no animation, matching the 00 label.
        decoView.addEvent(new DecoEvent.Builder(0f)
                .setIndex(seriesIndex).setDuration(0L)
                .build());

        tvTimer.setText("00");
        tvTxtActivation.setVisibility(View.VISIBLE);
        tvTxtActivation.setText(getString(R.string.txt_cant_receive_activation));
        // The number is hidden and replaced by the cannot-receive text. hideResendOptions reverses
        // each of these changes.
        tvNum.setVisibility(View.GONE);
        containerActions.setVisibility(View.VISIBLE);
        containerAttempt.setVisibility(View.VISIBLE);


    }

    /**
     * Undoes showResendOptions: the ring goes to 0, the activation text becomes invisible, the
     * number reappears and both resend containers are removed.
     */
    private void hideResendOptions() {
        decoView.addEvent(new DecoEvent.Builder(0f)
                .setIndex(seriesIndex).setDuration(0L)
                .build());
        tvTxtActivation.setText(getString(R.string.txt_tv_activation));
        tvTxtActivation.setVisibility(View.INVISIBLE);
        tvNum.setVisibility(View.VISIBLE);
        containerActions.setVisibility(View.GONE);
        containerAttempt.setVisibility(View.GONE);
    }

    /**
     * Start timer.
     */
    private void startTimer() {
        // Each call adds two more series to decoView: a grey back ring over 0 to 60 and an accent
        // front ring, whose index replaces seriesIndex.
        SeriesItem.Builder backItemBuilder = new SeriesItem.Builder(Color.argb(255, 218, 218, 218))
                .setRange(0f, timeoutSeconds, timeoutSeconds)
                .setInitialVisibility(false)
                .setLineWidth(10f);

        decoView.addSeries(backItemBuilder.build());

        SeriesItem.Builder frontItemBuilder = new SeriesItem.Builder(ContextCompat.getColor(this, R.color.colorAccent))
                .setRange(0f, timeoutSeconds, timeoutSeconds)
                .setLineWidth(10f);

        seriesIndex = decoView.addSeries(frontItemBuilder.build());

        // Shows the series immediately, with no animation and no delay.
        decoView.addEvent(new DecoEvent.Builder(DecoEvent.EventType.EVENT_SHOW, true)
                .setDuration(0L)
                .setDelay(0L)
                .build());
        // A new CountdownTimer starts from the full 60000 ms on every call, so a resend restarts
        // the count.
        CountdownTimer timer = new CountdownTimer(timeoutMillis, 1000);
        timer.start();
    }

    /**
     * Requests the needed permissions if they are not granted yet
     */
        private void requestSmsPermission() {
        // check permission is given
        if (!GeneralUtils.hasPermissions(this, AppConstants.smsAndLocationPermissions)) {
            // request permission
            GeneralUtils.requestPermissions(this, 22, AppConstants.smsAndLocationPermissions);

        }
    }

    /**
     * The phone flag is always set. The email flag is also set when the user has a non-empty
     * verifiedEmail, so such users skip the email screen. After that, routing follows the same rules
     * as the email screen.
     */
    private void onActivationSuccess() {
        // The toast appears on every call, including the one triggered by a "108" message.
        Toast.makeText(this,getString(R.string.txt_success_activation),Toast.LENGTH_LONG).show();
        PrefsUtils.putBoolean(this, "pref_is_activate_phone_num", true);

        if (user.verifiedEmail != null && !TextUtils.isEmpty(user.verifiedEmail)) {
            PrefsUtils.putBoolean(this, "pref_is_activate_email", true);
        }
        /*open Activate Email*/
        if (!PrefsUtils.getBoolean(this, "pref_is_activate_email")) {
            Navigator.openActivationEmail(this);
        } else {/*open welcome back or Registration Done*/
            // As on the email screen, the saved register user is preferred over the in-memory one.
            // With neither available, nothing opens.
            if (SmsUtils.loadUserModel(this, "saved_register_user") != null) {
                user = SmsUtils.loadUserModel(this, "saved_register_user");
                if (user.existingUser) {
                    Navigator.openWelcomeBack(ActivationPhoneNumActivity.this);
                } else {
                    Navigator.openRegistrationDone(ActivationPhoneNumActivity.this);
                }
            } else {
                if (user == null) {
                    return;
                }
                if (user.existingUser) {
                    // If user is LOGIN Goto welcome back else registration done
                    Navigator.openWelcomeBack(ActivationPhoneNumActivity.this);
                } else {
                    Navigator.openRegistrationDone(ActivationPhoneNumActivity.this);
                }
            }
        }
    }

    @Override
    public void onData(CommandTypes commandType, Object data) {
        // Progress is dismissed for every command type, including the AUTH_REFRESH case that may
        // show it again through requestActivation.
        dialogManager.dismissProgress(ActivationPhoneNumActivity.this);
        if (commandType == CommandTypes.ACTIVE_USER) {
            onActivationSuccess();
        } else if (commandType == CommandTypes.RESEND_ACTIVATION_CODE) {
            // The resend count from the server sets the attempt texts. At 2 the labels switch to
            // the third-attempt and no-attempt texts, and at 3 they are hidden; in both cases the
            // timer restarts and the resend views close. Any other count changes nothing on
            // screen.
            ResendData resendData = (ResendData) data;
            if (resendData != null) {
                if (resendData.resendCodeCount == 2) {
                    tvSecondAttempt.setText(getString(R.string.txt_tv_third_attempt));
                    tvOneLeftAttempt.setText(getString(R.string.txt_tv_no_attempt));
                    startTimer();
                    hideResendOptions();
                } else if (resendData.resendCodeCount == 3) {
                    startTimer();
                    hideResendOptions();
                    tvSecondAttempt.setVisibility(View.GONE);
                    tvOneLeftAttempt.setVisibility(View.GONE);
                }
            }
        } else if (commandType == CommandTypes.AUTH_REFRESH) {
            // After an auth refresh, data holds the command to repeat and is compared by identity
            // with the enum constants. An activation retry reuses the last SMS code. If none is
            // stored, the server error is shown instead, including when the PIN was typed rather
            // than received.
            if (data == CommandTypes.RESEND_ACTIVATION_CODE) {
                requestActivation(null, CommandTypes.RESEND_ACTIVATION_CODE);
            } else if (data == CommandTypes.ACTIVE_USER) {
                if (smsCode == null) {
                    Navigator.showSnackbar(ActivationPhoneNumActivity.this, ActivationPhoneNumActivity.this.getString(R.string.error_server));
                } else {
                    requestActivation(smsCode, CommandTypes.ACTIVE_USER);
                }
            }
        }
    }

    @Override
    public void onMessage(CommandTypes commandType, String msg) {
        // "107" and "130" open verification support, and "108" counts as success. Other non-empty
        // messages are shown as they are, and an empty one shows the generic server error.
        dialogManager.dismissProgress(ActivationPhoneNumActivity.this);

        if (msg.equals(String.valueOf(107))) {
            // Go to verification support
            Navigator.openVerificationSupport(ActivationPhoneNumActivity.this,false);

        } else if (msg.equals(String.valueOf(108))) {
            /*User Activate his Phone num*/
            onActivationSuccess();
        } else if (msg.equals(String.valueOf(130))) {
            Navigator.openVerificationSupport(ActivationPhoneNumActivity.this,false);

        } else {
            if (!TextUtils.isEmpty(msg)) {
                Navigator.showSnackbar(ActivationPhoneNumActivity.this, msg);
            } else {
                Navigator.showSnackbar(ActivationPhoneNumActivity.this, ActivationPhoneNumActivity.this.getString(R.string.error_server));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_change_num:
                // Opens ChangeNumActivity on top without finishing this screen.
                startActivity(new Intent(this, ChangeNumActivity.class));
                /*User change his number*/
                break;
            case R.id.btn_resend_again:
                // A resend carries no code. Its result returns to onData as RESEND_ACTIVATION_CODE
                // with a ResendData.
                requestActivation(null, CommandTypes.RESEND_ACTIVATION_CODE);
                break;
            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_phone_num);
        // Create the SMS receiver
        smsReceiver = new SmsReceiver();
        // Matches the platform SMS_RECEIVED broadcast, which is the same action the receiver
        // checks.
        smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        ButterKnife.bind(this);
        // user, apiClient and dialogManager must be set before initViews, because initViews wires
        // the pin listener and starts the timer.
        this.user = UserAppModel.getInstance();
        this.apiClient = MobileApiClient.create(this);
        this.dialogManager = DialogManager.getInstance();
        initViews();
        // Runs last, after the timer has already started. Nothing is requested when all the
        // permissions are already held.
        requestSmsPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is cleared only here and not in onPause, so it stays true while the screen is
        // paused but not yet destroyed.
        ActivationPhoneNumActivity.isActivityVisible = false;
        // A null token removes every pending tick, which ends the countdown chain.
        timerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. The receiver is created in onCreate, so it
        // exists on every pause.
        unregisterReceiver(smsReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivationPhoneNumActivity.isActivityVisible = true;
        // Register the receiver
        if (smsReceiver != null) {
            registerReceiver(smsReceiver, smsFilter);
        }
    }

    /**
     * Counts down on timerHandler with one tick per interval, updating the ring and the seconds
     * label, and shows the resend options when time runs out.
     */
    class CountdownTimer {

        private long remainingMillis, intervalMillis;

        /**
         * Instantiates a new Countdown timer.
         *
         * @param remaining the remaining
         * @param interval  the interval
         */
        public CountdownTimer(long remaining, long interval) {
            this.remainingMillis = remaining;
            this.intervalMillis = interval;
        }

        public void start() {
            // Fills the ring to timeoutSeconds (60) at once. The first tick comes one interval
            // later.
            decoView.addEvent(new DecoEvent.Builder(timeoutSeconds)
                    .setIndex(seriesIndex)
                    .setDuration(0L)
                    .build());

            timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (remainingMillis <= 0) {
                        ActivationPhoneNumActivity.this.showResendOptions();
                    } else {
                        // The label shows the seconds from before the subtraction. With 60000 and
                        // 1000, the first tick shows 60 and leaves 59000, and the sixtieth shows 1
                        // and leaves 0. The sixty-first tick comes about 61 s after start and
                        // shows the resend options.
                        long remainingSeconds = remainingMillis / 1000;
                        remainingMillis -= intervalMillis;
                        // The chain ends when remainingMillis reaches 0, and then
                        // showResendOptions runs once, or when the screen is destroyed.
                        timerHandler.postDelayed(this, intervalMillis);
                        decoView.addEvent(new DecoEvent.Builder((int) remainingSeconds)
                                .setIndex(seriesIndex)
                                .setDuration(0L)
                                .build());
                        tvTimer.setText(Long.toString(remainingSeconds));
                    }
                }
            }, intervalMillis);
        }
    }

    /**
     * The type Sms receiver.
     */
    class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again here. A message bundle from which SmsUtils extracts no
            // code is ignored.
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                // Get Bundle object containing all of the SMS messages
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Stored in smsCode before sending, so an AUTH_REFRESH retry can reuse it.
                    smsCode = SmsUtils.extractPinCode(bundle);

                    if (smsCode != null) {
                        requestActivation(smsCode, CommandTypes.ACTIVE_USER);
                    }
                }
            }
        }

    }
}
