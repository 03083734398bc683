/*
 * Robolectric tests that open the app's launcher, with and without deep links, and drive the SDK's
 * preview and edit screens: choosing a variation, quitting, resetting, the circle gesture, and an
 * editor connection that sends commands and reads replies. Every mode switch restarts the app.
 * restarted finds the launcher intent carrying FLAG_ACTIVITY_CLEAR_TASK, destroys every open
 * screen, builds the launcher again, then waits for STARTED and the sign-in screen. The shared
 * helpers come from AppTestBase: screens, await, awaitScreen, idle, grantAll, sdkServer and app.
 */
package com.optimizely;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.optimizely.integration.NoOpListener;
import com.optimizely.preview.ResourceIds;
import com.vellalor.mobilelocationapp.AppTestBase;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.ui.activities.MainSignActivity;
import com.vellalor.mobilelocationapp.ui.activities.SplashActivity;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Preview and edit modes, entered by the launch intent, with the SDK's and the editor's stand-ins.
 */
public class PreviewEditTest extends AppTestBase {

    /**
     * Variation 2001 takes all traffic and changes nothing. 2002 gets no traffic and relabels
     * btn_sign_in, so "Log in" appears only when preview or the editor forces 2002. The tap goal
     * watches btn_sign_up.
     */
    private static final String DATA_FILE = "{\"experiments\":[{\"id\":\"1001\",\"description\":\"Sign-in label\",\"status\":\"Running\",\"variations\":["
            + "{\"id\":\"2001\",\"description\":\"Original\",\"traffic\":10000},"
            + "{\"id\":\"2002\",\"description\":\"Log in\",\"traffic\":0,\"changes\":[{\"view_id\":\"btn_sign_in\",\"property\":\"text\",\"value\":\"Log in\"}]}]}],"
            + "\"goals\":[{\"id\":3001,\"event\":\"Sign up tapped\",\"type\":\"MOBILE_TAP\",\"element_ids\":[\"btn_sign_up\"],\"experiment_ids\":[\"1001\"]}]}";

    @Before
    public void dataFile() {
        sdkServer.putDataFile("1000", DATA_FILE);
        PrefsUtils.putBoolean(app, "pref_is_accepted_privacy", true);
    }

    private MainSignActivity launch(String uri) throws Exception {
        Intent intent = new Intent(app, SplashActivity.class);
        // Without a link the intent has no data, so the SDK starts in its normal mode.
        if (uri != null) {
            intent.setData(Uri.parse(uri));
        }
        screens.add(Robolectric.buildActivity(SplashActivity.class, intent).setup());
        // A link makes the SDK restart the app into the linked mode, so the screen comes from
        // restarted. Without one, the first launch is awaited directly.
        if (uri != null) {
            return restarted();
        }
        await(() -> Optimizely.getStartState() == Optimizely.OptimizelyStartState.STARTED);
        return (MainSignActivity) awaitScreen();
    }

    /** The app as it comes back from a restart of the SDK: the launcher again, then its screens. */
    private MainSignActivity restarted() throws Exception {
        Intent[] restart = new Intent[1];
        await(() -> {
            // Drains every started activity and keeps the last one carrying
            // FLAG_ACTIVITY_CLEAR_TASK, the intent a restart uses. Other started activities are
            // discarded.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                if ((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    restart[0] = started;
                }
            }
            return restart[0] != null;
        });
        // Old screens are destroyed first so only the relaunched task stays live.
        for (org.robolectric.android.controller.ActivityController<?> open : screens) {
            open.pause().stop().destroy();
        }
        screens.clear();
        screens.add(Robolectric.buildActivity(SplashActivity.class, restart[0]).setup());
        await(() -> Optimizely.getStartState() == Optimizely.OptimizelyStartState.STARTED);
        return (MainSignActivity) awaitScreen();
    }

    /** The details of the tap goal the editor got, or null. */
    private static JsonObject tapSent(EditorServer editor) {
        for (JsonObject message : editor.received()) {
            if ("event".equals(message.get("action").getAsString())
                    && "tap".equals(message.getAsJsonObject("details").get("type").getAsString())) {
                return message.getAsJsonObject("details");
            }
        }
        return null;
    }

    private static String label(MainSignActivity screen) {
        return ((Button) screen.findViewById(R.id.btn_sign_in)).getText().toString();
    }

    /** The app opened from a link, as Android opens it: the launcher routes on in onCreate and never resumes. */
    private MainSignActivity follow(String uri) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Confirms the manifest routes the link to SplashActivity. Only create() runs, as for a
        // launcher that forwards in onCreate and never resumes.
        assertEquals(SplashActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Robolectric.buildActivity(SplashActivity.class, link).create();
        return (MainSignActivity) awaitScreen();
    }

    /** The experiments list that the preview link opens. */
    private PreviewExpsActivity previewList() throws Exception {
        follow("optimizely://preview");
        await(() -> Optimizely.getStartState() == Optimizely.OptimizelyStartState.STARTED);
        Intent list = null;
        // Idles up to 100 rounds waiting for the preview list to be started.
        for (int i = 0; i < 100 && list == null; i++) {
            idle();
            list = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(PreviewExpsActivity.class.getName(), list.getComponent().getClassName());
        return Robolectric.buildActivity(PreviewExpsActivity.class, list).setup().get();
    }

    @Test
    public void previewChoosesAVariationAndQuitsBackToNormal() throws Exception {
        // Inserts experiment 1002 ahead of 1001 with the same description. The asserts below
        // expect 1001 in row 0 and 1002, with its variation "Plain", in row 1, so the list does
        // not follow the file's order.
        sdkServer.putDataFile("1000", DATA_FILE.replace("\"experiments\":[", "\"experiments\":[{\"id\":\"1002\",\"description\":\"Sign-in label\","
                + "\"status\":\"Running\",\"variations\":[{\"id\":\"2003\",\"description\":\"Plain\",\"traffic\":10000}]},"));
        List<String> modes = new ArrayList<>();
        Optimizely.registerIntegration(new NoOpListener() {
            @Override
            public void onRunningModeChanged(OptimizelyRunningMode oldMode, OptimizelyRunningMode newMode) {
                modes.add(oldMode + ">" + newMode);
            }
        });
        PreviewExpsActivity experiments = previewList();
        ListView list = experiments.findViewById(ResourceIds.ViewIds.expList);
        assertEquals("Plain", ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text2)).getText().toString());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Sign-in label", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Original", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        list.performItemClick(row, 0, 1001);
        // The variation picker is opened for a result and is captured from that request.
        Intent pick = shadowOf(experiments).getNextStartedActivityForResult().intent;
        PreviewVarsActivity variations = Robolectric.buildActivity(PreviewVarsActivity.class, pick).setup().get();
        ListView choices = variations.findViewById(ResourceIds.ViewIds.list);
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 2002);
        // Handing the picker's result back to the list is what records 2002 before Done is
        // pressed.
        shadowOf(experiments).receiveResult(pick, Activity.RESULT_OK, shadowOf(variations).getResultIntent());
        // Earlier starts are cleared so restarted sees only the restart that Done triggers.
        shadowOf(app).clearNextStartedActivities();
        experiments.findViewById(ResourceIds.ViewIds.done).performClick();
        idle();
        MainSignActivity chosen = restarted();
        assertEquals(OptimizelyRunningMode.PREVIEW, Optimizely.getRunningMode());
        await(() -> "Log in".equals(label(chosen)));

        // This error is expected as the newest log row, typed "Error" and stamped "just now".
        Optimizely.getInstance().reportError(false, "Preview", "Topic", "went wrong");
        // A list screen built without an intent, used here only for its menu.
        PreviewExpsActivity menu = Robolectric.buildActivity(PreviewExpsActivity.class).setup().get();
        shadowOf(menu).clickMenuItem(ResourceIds.ViewIds.activity_log);
        PreviewLogActivity log = Robolectric.buildActivity(PreviewLogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView logs = log.findViewById(ResourceIds.ViewIds.list);
        View newest = logs.getAdapter().getView(0, null, logs);
        assertEquals("Error", ((TextView) newest.findViewById(ResourceIds.ViewIds.type)).getText().toString());
        assertEquals("just now", ((TextView) newest.findViewById(ResourceIds.ViewIds.timeStamp)).getText().toString());
        shadowOf(menu).clickMenuItem(ResourceIds.ViewIds.quit);
        MainSignActivity normal = restarted();
        assertEquals(OptimizelyRunningMode.NORMAL, Optimizely.getRunningMode());
        // Exactly two transitions are recorded: into preview through Done and out of it through
        // Quit.
        assertEquals("[Normal>Preview, Preview>Normal]", modes.toString());
        await(() -> app.getString(R.string.txt_btn_sign_in).equals(label(normal)));

        // Reset from a fresh preview list restarts in preview but with the original label, so the
        // forced choice of 2002 is gone.
        previewList().findViewById(ResourceIds.ViewIds.reset).performClick();
        shadowOf(app).clearNextStartedActivities();
        MainSignActivity reset = restarted();
        assertEquals(OptimizelyRunningMode.PREVIEW, Optimizely.getRunningMode());
        await(() -> app.getString(R.string.txt_btn_sign_in).equals(label(reset)));
    }

    @Test
    public void theCircleGestureOpensThePreviewWhereAllowed() throws Exception {
        // trackingDisabled is private. It is set to true after launch, and the gesture is expected
        // to open the preview anyway.
        Field trackingDisabled = Optimizely.class.getDeclaredField("trackingDisabled");
        trackingDisabled.setAccessible(true);
        MainSignActivity screen = launch(null);
        trackingDisabled.set(Optimizely.getInstance(), true);
        View root = screen.getWindow().getDecorView().getRootView();
        long now = SystemClock.uptimeMillis();
        // A down at (300,200), then 25 moves around a circle of radius 120 centred on (200,200):
        // 24 steps from angle 0 to 2π, so the first and last points both sit at (320,200). An up
        // at (320,200) closes one full loop.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int i = 0; i <= 24; i++) {
            double angle = 2 * Math.PI * i / 24;
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + i, MotionEvent.ACTION_MOVE,
                    (float) (200 + 120 * Math.cos(angle)), (float) (200 + 120 * Math.sin(angle)), 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 320, 200, 0));
        assertEquals(PreviewExpsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theEditorCommandsTheAppInEditMode() throws Exception {
        EditorServer editor = new EditorServer();
        MainSignActivity screen = launch("optimizely://edit");
        assertEquals(OptimizelyRunningMode.EDIT, Optimizely.getRunningMode());
        // The edit link makes the SDK connect to the editor; nothing is sent until that happens.
        await(editor::isConnected);

        editor.send("{\"action\":\"getAll\"}");
        // Each of the seven kinds of answer to getAll is awaited in turn.
        for (String answer : new String[]{"editorInfo", "changes", "viewHierarchy", "screenshot", "activeView", "experiments", "goals"}) {
            await(() -> editor.last(answer) != null);
        }
        editor.send("{\"action\":\"getView\",\"id\":\"btn_sign_in\"}");
        await(() -> editor.last("view") != null);
        editor.send("{\"action\":\"setViewProperty\",\"id\":\"btn_sign_in\",\"property\":\"text\",\"value\":\"Hello\"}");
        await(() -> "Hello".equals(label(screen)));
        Button signIn = screen.findViewById(R.id.btn_sign_in);
        int textColor = signIn.getCurrentTextColor();
        Drawable background = signIn.getBackground();
        editor.send("{\"action\":\"setViewProperty\",\"id\":\"btn_sign_in\",\"property\":\"textColor\",\"value\":\"#FF0000\"}");
        editor.send("{\"action\":\"setViewProperty\",\"id\":\"btn_sign_in\",\"property\":\"backgroundColor\",\"value\":\"#00FF00\"}");
        // The text color is compared exactly; for the background, the test only requires that the
        // object changed.
        await(() -> signIn.getCurrentTextColor() == Color.RED && signIn.getBackground() != background);
        editor.send("{\"action\":\"highlightView\",\"id\":\"btn_sign_in\"}");
        // highlightView is sent without a check. clearChanges must then restore the label, the
        // same text color and the very same background object captured before the edits.
        editor.send("{\"action\":\"clearChanges\"}");
        await(() -> app.getString(R.string.txt_btn_sign_in).equals(label(screen)));
        assertEquals(textColor, signIn.getCurrentTextColor());
        assertSame(background, signIn.getBackground());
        // changeVariation forces 2002 despite its zero traffic.
        editor.send("{\"action\":\"changeVariation\",\"experimentId\":\"1001\",\"variationId\":\"2002\"}");
        await(() -> "Log in".equals(label(screen)));
        editor.send("{\"action\":\"setCodeTest\",\"experimentId\":\"1001\",\"variationId\":\"2001\"}");
        // The code test and the variable are checked through later "experiments" and "goals"
        // messages, which must carry codeTests and variables entries.
        await(() -> editor.last("experiments").getAsJsonObject("codeTests").has("1001"));
        editor.send("{\"action\":\"setVariable\",\"name\":\"greeting\",\"value\":\"hi\"}");
        await(() -> editor.last("goals").getAsJsonObject("variables").has("greeting"));

        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is dispatched, and the editor still gets a tap event naming
        // btn_sign_up.
        screen.findViewById(R.id.btn_sign_up).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        await(() -> tapSent(editor) != null);
        assertEquals("btn_sign_up", tapSent(editor).get("optimizelyId").getAsString());

        // Messages before index sent belong to the first screen. After the click moves to the next
        // screen, only later ones are checked.
        int sent = editor.received().size();
        grantAll();
        screen.findViewById(R.id.btn_sign_in).performClick();
        awaitScreen();
        // Waits for a screenshot received after the move, so the new screen has been reported.
        await(() -> editor.last("screenshot") != null && editor.received().lastIndexOf(editor.last("screenshot")) >= sent);
        for (JsonObject message : editor.received().subList(sent, editor.received().size())) {
            if (message.has("root")) {
                // Every hierarchy sent after the move must carry non-zero root bounds.
                assertNotEquals("0 0 0 0", message.getAsJsonObject("root").get("bounds").getAsString());
            }
        }

        // startPreview restarts the app into preview mode.
        editor.send("{\"action\":\"startPreview\"}");
        restarted();
        assertEquals(OptimizelyRunningMode.PREVIEW, Optimizely.getRunningMode());
        editor.stop();
    }

    @Test
    public void aDisconnectedEditorReturnsTheAppToNormal() throws Exception {
        EditorServer editor = new EditorServer();
        launch("optimizely://edit");
        await(editor::isConnected);
        // editorDisconnected restarts the app into normal mode.
        editor.send("{\"action\":\"editorDisconnected\"}");
        restarted();
        assertEquals(OptimizelyRunningMode.NORMAL, Optimizely.getRunningMode());
        editor.stop();
    }

    @Test
    public void theEditInfoScreenStartsAndExitsThePreview() throws Exception {
        EditorServer editor = new EditorServer();
        launch("optimizely://edit");
        // The sign-in screen is paused so the edit info screen built next is in front.
        screens.get(screens.size() - 1).pause();
        EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class).setup().get();
        // The info screen names the screen that was showing and offers "Start preview".
        assertEquals("MainSignActivity", ((TextView) edit.findViewById(ResourceIds.ViewIds.textView3)).getText().toString());
        Button start = edit.findViewById(ResourceIds.ViewIds.button);
        assertEquals("Start preview", start.getText().toString());
        start.performClick();
        restarted();
        assertEquals(OptimizelyRunningMode.PREVIEW, Optimizely.getRunningMode());

        EditInfoActivity info = Robolectric.buildActivity(EditInfoActivity.class).setup().get();
        // In preview the same button reads "Apply". button2 is the one that leaves preview.
        assertEquals("Apply", ((Button) info.findViewById(ResourceIds.ViewIds.button)).getText().toString());
        info.findViewById(ResourceIds.ViewIds.button2).performClick();
        restarted();
        assertEquals(OptimizelyRunningMode.NORMAL, Optimizely.getRunningMode());
        editor.stop();
    }
}
