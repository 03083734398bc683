/*
 * Robolectric tests that start the app with an experiment whose traffic split each test picks,
 * then check that the SDK changes the sign-in screen, records tap and view goals, and downloads an
 * image asset only once. start builds a 4x4 PNG and registers it as an asset. It then fills the
 * data file's three slots (original traffic, variation traffic, asset URL) and launches the app
 * through SplashActivity.
 */
package com.optimizely;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;

import com.vellalor.mobilelocationapp.AppTestBase;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.ui.activities.MainSignActivity;
import com.vellalor.mobilelocationapp.ui.activities.SplashActivity;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Visual variations and goals on the app's own screens, with data files served by the SDK's
 * stand-in.
 */
public class ViewModuleTest extends AppTestBase {

    /**
     * View ids are written fully qualified, except img_logo_sign. Variation 2002 changes both the
     * sign-in label and the logo image, whose value names the asset listed under assets. The view
     * goal is tied to the sign-in screen's class.
     */
    private static final String EXPERIMENT = "{\"experiments\":[{\"id\":\"1001\",\"description\":\"Sign-in label\",\"status\":\"Running\",\"variations\":["
            + "{\"id\":\"2001\",\"description\":\"Original\",\"traffic\":%d},"
            + "{\"id\":\"2002\",\"description\":\"Log in\",\"traffic\":%d,\"changes\":["
            + "{\"view_id\":\"com.vellalor.mobilelocationapp:id/btn_sign_in\",\"property\":\"text\",\"value\":\"Log in\"},"
            + "{\"view_id\":\"img_logo_sign\",\"property\":\"image\",\"value\":\"logo.png\"}],"
            + "\"assets\":[{\"name\":\"logo.png\",\"url\":\"%s\"}]}]}],"
            + "\"goals\":[{\"id\":3001,\"event\":\"Sign up tapped\",\"type\":\"MOBILE_TAP\",\"element_ids\":[\"com.vellalor.mobilelocationapp:id/btn_sign_up\"],\"experiment_ids\":[\"1001\"]},"
            + "{\"id\":3002,\"event\":\"Sign screen seen\",\"type\":\"MOBILE_VIEW\",\"element_ids\":[\"com.vellalor.mobilelocationapp.ui.activities.MainSignActivity\"],\"experiment_ids\":[\"1001\"]}]}";

    private MainSignActivity start(int original, int variation) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        sdkServer.putAsset("logo.png", png.toByteArray());
        sdkServer.putDataFile("1000", String.format(EXPERIMENT, original, variation, sdkServer.assetUrl("logo.png")));
        PrefsUtils.putBoolean(app, "pref_is_accepted_privacy", true);
        open(SplashActivity.class);
        await(() -> Optimizely.getStartState() == Optimizely.OptimizelyStartState.STARTED);
        // A fixed 200 ms pause after STARTED gives background work time before the screen is
        // taken.
        Thread.sleep(200);
        return (MainSignActivity) awaitScreen();
    }

    @Test
    public void aBucketedUserSeesTheVariation() throws Exception {
        // A split of 0/10000 puts every user in 2002.
        MainSignActivity screen = start(0, 10000);
        await(() -> "Log in".equals(((Button) screen.findViewById(R.id.btn_sign_in)).getText().toString()));
    }

    @Test
    public void aUserInTheOriginalSeesNoChange() throws Exception {
        MainSignActivity original = start(10000, 0);
        // With the original at 10000 nothing should change. The extra sleep and idle give any late
        // change the chance to appear before the label is compared.
        Thread.sleep(200);
        idle();
        assertEquals(app.getString(R.string.txt_btn_sign_in), ((Button) original.findViewById(R.id.btn_sign_in)).getText().toString());
    }

    @Test
    public void tapAndViewGoalsAreStoredAndUploaded() throws Exception {
        MainSignActivity screen = start(10000, 0);
        // The tap goal is moved onto btn_sign_in, and the refresh is awaited until the loaded goal
        // lists it.
        sdkServer.putDataFile("1000", String.format(EXPERIMENT.replace("id/btn_sign_up", "id/btn_sign_in"), 10000, 0, sdkServer.assetUrl("logo.png")));
        Optimizely.refreshData();
        await(() -> Optimizely.getInstance().getExperimentManager().getGoals().get(0).getElementIds().contains("btn_sign_in"));
        idle();
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_DOWN is expected to count as a tap. The view goal needs no action beyond
        // the screen having been shown.
        screen.findViewById(R.id.btn_sign_in).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The first run handles the intents the goals queued. The flush intent started next is
        // only run by the second call.
        OptimizelyTest.runServices(app);
        app.startService(OptlyIoService.createFlushEventsIntent(app));
        OptimizelyTest.runServices(app);
        boolean tap = false, view = false;
        for (Map<String, String> event : sdkServer.events()) {
            tap |= "3001".equals(event.get("goal_id"));
            view |= "3002".equals(event.get("goal_id"));
        }
        assertTrue(tap);
        assertTrue(view);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anAssetIsDownloadedOnceThenServedFromTheCache() throws Exception {
        MainSignActivity screen = start(0, 10000);
        ImageView logo = screen.findViewById(R.id.img_logo_sign);
        await(() -> logo.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) logo.getDrawable()).getBitmap());
        Optimizely.refreshData();
        Thread.sleep(300);
        idle();
        // One request in total, even after a refresh, shows that the second load came from the
        // cache.
        assertEquals(1, sdkServer.assetRequests().size());
    }
}
