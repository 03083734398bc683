/*
 * Walks the app's own screen flow, starting from its launch intent. Each activity is built from
 * the intent the one before it started, then the main looper runs for two seconds of emulated
 * time. Each screen, and any dialog still showing, is drawn to a numbered PNG. The walk stops when
 * a screen starts nothing, or after ten screens, which bounds a flow that cycles. Both servers are
 * stopped after the loop.
 */
package com.vellalor.mobilelocationapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.optimizely.SdkServer;
import com.vellalor.mobilelocationapp.apis_connections.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: it starts the stand-in servers on loopback,
 * gives the device a SIM and location, boots the app from its manifest, follows the screens that
 * the app opens by itself (accepting each dialog as its user would), prints each screen's class
 * and saves a PNG of each under target/screens/. Not a test: Surefire's default includes skip it;
 * the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * A relative path, so it resolves against the working directory the JVM runs in.
     */
    private final File dir = new File("target/screens");
    /**
     * A counter that prefixes each file name so the PNGs sort in the order they were taken, such
     * as 1-SplashActivity.png and then 2-SplashActivity-dialog.png.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        // Created only so they are running while the app makes its calls. Neither is used again
        // until stop.
        SdkServer sdkServer = new SdkServer();
        ApiServer apiServer = new ApiServer();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Operator");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        dir.mkdirs();
        // The launcher intent comes from the manifest's launcher activity, so the walk starts
        // where a tap on the app icon would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int n = 0; intent != null && n < 10; n++) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // idleFor moves the clock forward two seconds, so delayed posts such as timers also
            // fire. Plain idle would run only the tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            System.out.println("Screen: " + activity.getClass().getName());
            save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
            // Returns the latest dialog from any screen. isShowing skips one that was already
            // dismissed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog on " + activity.getClass().getSimpleName());
                save(dialog.getWindow().getDecorView(), activity.getClass().getSimpleName() + "-dialog");
                // Only alert dialogs with a positive button are accepted. Other dialogs are saved
                // but left open.
                if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            // The intent this activity started, if any. A null ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        sdkServer.stop();
        apiServer.stop();
    }

    private void save(View view, String name) throws Exception {
        // A view that was never laid out reports zero size. createBitmap rejects zero dimensions,
        // so 480 by 800 is used in that case.
        int width = view.getWidth() > 0 ? view.getWidth() : 480, height = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The pre-increment makes numbering start at 1.
        File file = new File(dir, ++shots + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }
}
