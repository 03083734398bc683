/*
 * Prepares a fresh emulated device for each Robolectric test and tears it down afterwards. Before
 * each test it saves the default locale, starts both local servers, nulls the static singletons
 * and flags the app keeps across runs, and sets up the telephony, GPS and internet permission.
 * After each test it stops the servers and restores the locale. Subclasses drive screens through
 * open, awaitScreen and await. These pump the main looper between short sleeps, so callbacks
 * posted when server replies arrive on other threads get run. The screens list lets awaitScreen
 * tear down finished controllers, or all of them when the next intent clears the task.
 */
package com.vellalor.mobilelocationapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.optimizely.SdkServer;
import com.vellalor.mobilelocationapp.apis_connections.ApiServer;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.activities.GpsOpeningActivity;
import com.vellalor.mobilelocationapp.ui.activities.MainSignActivity;
import com.vellalor.mobilelocationapp.ui.activities.SplashActivity;
import com.vellalor.mobilelocationapp.ui.dialog.DialogManager;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as it starts from its manifest, on a device with a SIM and location on, with the SDK's
 * stand-in servers on loopback; each test starts from fresh shared state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Robolectric's application for the current test. Every shadow call below goes through it, so
     * startDevice sets it before anything else.
     */
    protected Application app;
    /**
     * Both servers are created in startDevice and stopped in stopDevice, so neither stays running
     * into the next test.
     */
    protected SdkServer sdkServer;
    protected ApiServer apiServer;
    /** The screens open, as the app's task holds them. */
    protected final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Holds the default locale from before the test, since a test or the app may switch it.
     * stopDevice puts it back so later tests start in the same language.
     */
    private Locale locale;

    @Before
    public void startDevice() throws Exception {
        // Read first, before anything in setup can change the default.
        locale = Locale.getDefault();
        app = RuntimeEnvironment.getApplication();
        sdkServer = new SdkServer();
        // Gives the SDK server an empty JSON object as the data file for this key, so there is
        // something to serve.
        sdkServer.putDataFile("1000", "{}");
        apiServer = new ApiServer();
        // Nulls the static singletons through reflection. No instance built in an earlier test,
        // still holding its old application and servers, carries into this one.
        reset(Class.forName("com.optimizely.Optimizely"), "instance");
        reset(Class.forName("com.optimizely.OptimizelyViewModule"), "sharedInstance");
        reset(Class.forName("com.optimizely.OptimizelyEditorModule"), "sharedInstance");
        reset(UserAppModel.class, "instance");
        reset(DialogManager.class, "instance");
        // Static flags the app sets while screens run. Clearing them lets each test see the values
        // a fresh process would start with.
        App.language = null;
        MainSignActivity.isInitialized = false;
        SplashActivity.instance = null;
        GpsOpeningActivity.active = false;
        GpsOpeningActivity.finishRequested = false;
        // An operator name makes telephony report a network. Tests that need a SIM country set it
        // themselves, as signUpByEmail does.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Operator");
        setGps(true);
        // Only internet is granted here. Location, phone, SMS and contact permissions come from
        // grantAll or from each test.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
    }

    @After
    public void stopDevice() {
        // Stops the servers before restoring the locale. If a test throws, After still runs, so
        // the servers never outlive it.
        sdkServer.stop();
        apiServer.stop();
        Locale.setDefault(locale);
    }

    /**
     * Sets a static field to null. A wrong name throws NoSuchFieldException, so a renamed
     * singleton fails setup instead of silently keeping its state.
     */
    protected static void reset(Class<?> type, String field) throws Exception {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Changes only the GPS provider in the shadow location manager. Other providers keep their
     * state.
     */
    protected void setGps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /**
     * Grants all five of the app's permission groups, so a check against any of them passes.
     */
    protected void grantAll() {
        shadowOf(app).grantPermissions(AppConstants.smsAndLocationPermissions);
        shadowOf(app).grantPermissions(AppConstants.locationPhoneAccountPermissions);
        shadowOf(app).grantPermissions(AppConstants.locationPhoneContactsPermissions);
        shadowOf(app).grantPermissions(AppConstants.locationPhoneCallPermissions);
        shadowOf(app).grantPermissions(AppConstants.smsPhonePermissions);
    }

    /**
     * Signs Ann Lee up by e-mail from main sign, with an Egyptian SIM and mobile number, after a
     * pick of another country and back; returns the confirmation screen.
     */
    protected Activity signUpByEmail() throws Exception {
        // The SIM country decides where the sign-up picker starts. The picker position read below
        // is taken as that country.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("eg");
        open(MainSignActivity.class).findViewById(R.id.btn_sign_up).performClick();
        Activity signUp = awaitScreen();
        TextView number = signUp.findViewById(R.id.et_phone_num);
        // No error shows on the number before anything is typed.
        org.junit.Assert.assertNull(number.getError());
        ((TextView) signUp.findViewById(R.id.et_full_name)).setText("Ann Lee");
        ((TextView) signUp.findViewById(R.id.et_email)).setText("ann@example.com");
        ((TextView) signUp.findViewById(R.id.et_password)).setText("secret1");
        // A ten-digit number that is valid for the starting country. Picking the next country must
        // flag it, and picking the first one again must clear it, which shows the number is
        // checked again whenever the country changes.
        number.setText("1001234567");
        android.widget.Spinner picker = signUp.findViewById(R.id.ccp);
        int egypt = picker.getSelectedItemPosition();
        picker.setSelection(egypt + 1);
        // Lets the picker's selection callback run on the main looper before the error is read.
        idle();
        org.junit.Assert.assertNotNull(number.getError());
        picker.setSelection(egypt);
        idle();
        org.junit.Assert.assertNull(number.getError());
        signUp.findViewById(R.id.btn_sign_up).performClick();
        // The sign-up click sends a request to the API server. awaitScreen then polls until the
        // app starts the confirmation screen.
        return awaitScreen();
    }

    /** Opens a screen as the user would, from the launcher of the app's task. */
    protected <T extends Activity> T open(Class<T> type) {
        // setup runs create, start, postCreate, resume and visible, so the screen is fully shown
        // before the test touches it.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        // Tracked so awaitScreen can destroy it later, once it finishes or a clear-task intent
        // arrives.
        screens.add(controller);
        idle();
        return controller.get();
    }

    /** Waits for the app's next screen, as the replies of its servers come in, and opens it. */
    protected Activity awaitScreen() throws Exception {
        // Polls up to 1000 times with a 10 ms sleep, about ten seconds, idling the looper each
        // round. peek leaves the intent queued for the get below.
        for (int i = 0; i < 1000 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            idle();
            Thread.sleep(10);
        }
        // get removes the intent from the queue, so a later awaitScreen or nextScreen sees only
        // starts made after it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("No screen opened");
        }
        // Loops over a copy because entries are removed inside the loop. Take screens [A
        // finishing, B]: a plain intent destroys only A, while an intent with
        // FLAG_ACTIVITY_CLEAR_TASK destroys both, as the system would empty the task.
        for (ActivityController<?> open : new ArrayList<>(screens)) {
            if (open.get().isFinishing() || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                open.pause().stop().destroy();
                screens.remove(open);
            }
        }
        // Builds the activity named by the intent's component, with that same intent, so the
        // screen sees its extras and flags.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    /** Waits until the condition holds, as the replies of the app's servers come in. */
    protected static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Checked once before any wait, so a condition that already holds costs no sleep. After
        // that the budget is the same ten seconds as awaitScreen.
        boolean met = condition.call();
        for (int i = 0; i < 1000 && !met; i++) {
            idle();
            Thread.sleep(10);
            met = condition.call();
        }
        if (!met) {
            throw new AssertionError("Condition not met");
        }
    }

    /** The device's SMS service, which Robolectric leaves out, answering with its defaults. */
    protected static void enableSms() throws Exception {
        // Looks up the hidden ISms interface by name and backs it with a dynamic proxy. asBinder
        // returns one Binder, int methods return 0, boolean methods return false, and all others
        // return null. Registering the proxy under "isms" lets SmsManager reach a service during
        // the test.
        Class<? extends android.os.IInterface> sms = Class.forName("com.android.internal.telephony.ISms").asSubclass(android.os.IInterface.class);
        android.os.Binder binder = new android.os.Binder();
        Object service = java.lang.reflect.Proxy.newProxyInstance(sms.getClassLoader(), new Class<?>[]{sms}, (proxy, method, args) ->
                method.getName().equals("asBinder") ? binder : method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", sms, sms.cast(service));
    }

    protected static void idle() {
        // Runs every task that is due now on the main looper. The clock does not move forward, so
        // delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class of the next screen the app opened, or null. */
    protected String nextScreen() {
        // Consumes the intent, so a second call returns the start after it. The short name is
        // relative to the package, such as ".ui.activities.MainActivity".
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getShortClassName();
    }

    /** The text of the snackbar on the screen, or null. */
    protected static String snackbar(Activity activity) {
        idle();
        // idle runs first so a snackbar posted from a callback is attached. The snackbar's text
        // view is then looked up under the window's decor view.
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
