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
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.dialog.DialogManager;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as it starts from its manifest, on a device with a SIM and location on, with the SDK's
 * stand-in servers on loopback; each test starts from fresh shared state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected SdkServer sdkServer;
    private Locale locale;

    @Before
    public void startDevice() throws Exception {
        locale = Locale.getDefault();
        app = RuntimeEnvironment.getApplication();
        sdkServer = new SdkServer();
        sdkServer.putDataFile("1000", "{}");
        reset(Class.forName("com.optimizely.Optimizely"), "instance");
        reset(UserAppModel.class, "instance");
        reset(DialogManager.class, "instance");
        App.language = null;
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Operator");
        setGps(true);
    }

    @After
    public void stopDevice() {
        sdkServer.stop();
        Locale.setDefault(locale);
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected void setGps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class of the next screen the app opened, or null. */
    protected String nextScreen() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getShortClassName();
    }

    /** The text of the snackbar on the screen, or null. */
    protected static String snackbar(Activity activity) {
        idle();
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
