/*
 * Robolectric tests of the SDK's start-up, event storage and upload, metrics and logs, crash
 * handling, user id, refresh and bucketing, run against a local server object that serves data
 * files and records what is posted. setUp clears the static singletons so each test starts fresh.
 * start registers a listener whose first message marks the end of start-up. The I/O service never
 * runs on its own: intents the SDK starts wait on the shadow application until runServices hands
 * them to one service instance. Every wait goes through await, which idles all loopers between
 * polls.
 */
package com.optimizely;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.optimizely.integration.IntegrationExperiment;
import com.optimizely.integration.NoOpListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OptimizelyTest {

    /**
     * One running experiment with a single variation taking all 10000 traffic, so every user gets
     * 2001. It has a custom goal and a session goal tied to that experiment, and dimension 55
     * keyed "plan", which the event test expects back as dimension_55.
     */
    static final String RUNNING = "{\"code_revision\":7,"
            + "\"experiments\":[{\"id\":\"1001\",\"description\":\"Button\",\"status\":\"Running\","
            + "\"variations\":[{\"id\":\"2001\",\"description\":\"Blue\",\"traffic\":10000}]}],"
            + "\"goals\":[{\"id\":3001,\"event\":\"signed_up\",\"type\":\"CUSTOM_EVENT\",\"element_ids\":[\"signed_up\"],\"experiment_ids\":[\"1001\"]},"
            + "{\"id\":3002,\"event\":\"session\",\"type\":\"MOBILE_SESSION\",\"experiment_ids\":[\"1001\"]}],"
            + "\"dimensions\":[{\"id\":\"55\",\"key\":\"plan\"}]}";
    /**
     * The same file with the experiment status changed. The tests expect this to leave start-up
     * STARTING with no active experiments.
     */
    static final String PAUSED = RUNNING.replace("Running", "Paused");

    private SdkServer server;
    private Application app;
    private final List<String> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new SdkServer();
        app = RuntimeEnvironment.getApplication();
        // Static singletons outlive a test, so they are cleared here. EventStore's field is
        // private, hence the reflection.
        Optimizely.instance = null;
        OptimizelyViewModule.sharedInstance = null;
        Field store = EventStore.class.getDeclaredField("storeInstance");
        store.setAccessible(true);
        store.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, idling every looper each round
     * so posted work and callbacks can run. It fails the test if the condition never holds.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        boolean met = condition.call();
        for (int i = 0; i < 500 && !met; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            Thread.sleep(10);
            met = condition.call();
        }
        assertTrue("condition not met in time", met);
    }

    private void start(String dataFile) throws Exception {
        server.putDataFile("123", dataFile);
        // The listener records "started" or the message text. The first entry ends the wait, so
        // messages.get(0) tells how start-up ended.
        Optimizely.registerIntegration(new NoOpListener() {
            @Override public void onStarted() { messages.add("started"); }
            @Override public void onMessage(String message) { messages.add(message); }
        });
        Optimizely.initialize("key~123", app);
        await(() -> !messages.isEmpty());
    }

    /** Hands each intent the app started to the I/O service, as Android would; returns the actions. */
    static List<String> runServices(Application app) {
        // One service instance handles every intent in turn. Intents aimed at other services are
        // taken off the queue and dropped. The loop runs until the queue is empty, so intents
        // queued while an earlier one is handled are run in the same call.
        List<String> actions = new ArrayList<>();
        OptlyIoService service = Robolectric.buildService(OptlyIoService.class).create().get();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(OptlyIoService.class.getName())) {
                actions.add(intent.getAction());
                service.onHandleIntent(intent);
            }
        }
        return actions;
    }

    private List<String> runServices() {
        return runServices(app);
    }

    private void flush(Intent intent) {
        // Starting the intent only queues it; runServices is what runs it.
        app.startService(intent);
        runServices();
    }

    @Test
    public void startsWithRunningExperimentsAndBucketsTheUser() throws Exception {
        start(RUNNING);
        assertEquals(Optimizely.OptimizelyStartState.STARTED, Optimizely.getStartState());
        assertEquals("started", messages.get(0));
        Map<String, IntegrationExperiment> active = Optimizely.getActiveExperiments();
        assertTrue(active.get("1001").isActive);
        assertTrue(runServices().contains("com.optimizely.io.action.SCHEDULE"));
        // the activation of the experiment is stored and sent on flush
        flush(OptlyIoService.createFlushEventsIntent(app));
        // The first uploaded event carries the variation the user was bucketed into.
        assertEquals("2001", server.events().get(0).get("variation_id"));
    }

    @Test
    public void staysStartingWithoutRunningExperiments() throws Exception {
        start(PAUSED);
        assertEquals(Optimizely.OptimizelyStartState.STARTING, Optimizely.getStartState());
        assertTrue(messages.get(0).contains("no running experiments"));
        assertTrue(Optimizely.getActiveExperiments().isEmpty());
    }

    @Test
    public void stopsWhenTheDataFileCannotBeDownloaded() throws Exception {
        Optimizely.registerIntegration(new NoOpListener() {
            @Override public void onMessage(String message) { messages.add(message); }
        });
        Optimizely.initialize("key~999", app);
        await(() -> !messages.isEmpty());
        assertEquals(Optimizely.OptimizelyStartState.STOPPED, Optimizely.getStartState());
    }

    @Test
    public void killSwitchAndBadTokenRefuseTheStart() {
        assertFalse(Optimizely.getInstance().start("no-project-id", app, true));
        server.setEnabled(false);
        server.putDataFile("123", RUNNING);
        assertFalse(Optimizely.getInstance().start("key~123", app, true));
        assertEquals(Optimizely.OptimizelyStartState.STOPPED, Optimizely.getStartState());
    }

    @Test
    public void trackedEventIsSentAndKeptWhileTheServerFails() throws Exception {
        start(RUNNING);
        runServices();
        flush(OptlyIoService.createFlushEventsIntent(app));
        // Uploads from start-up are cleared so events().get(0) below is the tracked goal.
        server.events().clear();
        Optimizely.setAttribute("plan", "gold");
        Optimizely.trackEvent("signed_up", "1");
        // With status 500 the flush records nothing, and the event must stay stored: the next
        // flush, with 204, still sends it.
        server.setEventStatus(500);
        assertTrue(runServices().contains("com.optimizely.io.action.STORE_EVENT"));
        flush(OptlyIoService.createFlushEventsIntent(app));
        assertTrue(server.events().isEmpty());
        server.setEventStatus(204);
        flush(OptlyIoService.createFlushEventsIntent(app));
        Map<String, String> event = server.events().get(0);
        assertEquals("3001", event.get("goal_id"));
        assertEquals("gold", event.get("dimension_55"));
        assertEquals(Optimizely.getUserId(app), event.get("user_id"));
        // A second flush adds nothing, so an accepted event leaves the store.
        flush(OptlyIoService.createFlushEventsIntent(app));
        assertEquals(1, server.events().size());

        Optimizely.trackEvent("signed_up", "2");
        Optimizely.trackEvent("signed_up", "3");
        runServices();
        // With acceptEvents(1) the totals go from 1 to 2, then to 3 once the limit is lifted, so
        // the event refused by the limit stays stored for the next flush.
        server.acceptEvents(1);
        flush(OptlyIoService.createFlushEventsIntent(app));
        assertEquals(2, server.events().size());
        server.acceptEvents(Integer.MAX_VALUE);
        flush(OptlyIoService.createFlushEventsIntent(app));
        assertEquals(3, server.events().size());
    }

    @Test
    public void sessionGoalIsStoredWhenTheSessionEnds() throws Exception {
        start(RUNNING);
        runServices();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Five seconds pass on the main looper before the pause, and the session event reports
        // session_duration "5". The 31 seconds idled after the pause is what the test waits
        // through before expecting STORE_EVENT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        screen.pause();
        runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        await(() -> runServices().contains("com.optimizely.io.action.STORE_EVENT"));
        flush(OptlyIoService.createFlushEventsIntent(app));
        Map<String, String> session = server.events().get(server.events().size() - 1);
        assertEquals("3002", session.get("goal_id"));
        assertEquals("5", session.get("session_duration"));
    }

    @Test
    public void metricsAndErrorLogsAreUploaded() throws Exception {
        start(RUNNING);
        Optimizely.setAttribute("plan", "gold");
        // One call yields both an ErrorOccurred metric and a log line. The format argument turns
        // "broken %s" into "broken thing", prefixed with "[Subject]".
        Optimizely.getInstance().reportError(false, "Subject", "Topic", "broken %s", "thing");
        List<String> actions = runServices();
        assertTrue(actions.contains("com.optimizely.io.action.STORE_TS_EVENT"));
        assertTrue(actions.contains("com.optimizely.io.action.STORE_LOG"));
        flush(OptlyIoService.createFlushTsEventsIntent(app));
        flush(OptlyIoService.createFlushLogsIntent(app));
        assertTrue(server.metrics().get(0).contains("StartSuccess"));
        assertTrue(server.metrics().get(0).contains("ErrorOccurred"));
        assertTrue(server.metrics().get(0).contains("\"timers\":{\"WaitForDataFile\":"));
        assertTrue(server.metrics().get(0).contains("\"code_revision\":7"));
        assertTrue(server.metrics().get(0).contains("gold"));
        assertTrue(server.logs().get(0).contains("[Subject] broken thing"));
    }

    @Test
    public void aCrashInTheSdkKeepsItOffInThisVersion() throws Exception {
        server.putDataFile("123", RUNNING);
        // The crash handler is given the SDK's context before it runs. Afterwards start is
        // refused, the state stays NOT_STARTED, and no activity lifecycle callbacks remain
        // registered.
        Optimizely.getInstance().context = app;
        new com.optimizely.utils.CrashCallback(Optimizely.getInstance()).uncaughtException(Thread.currentThread(), new IllegalStateException("SDK failure"));
        assertFalse(Optimizely.getInstance().start("key~123", app, true));
        assertEquals(Optimizely.OptimizelyStartState.NOT_STARTED, Optimizely.getStartState());
        // mActivityLifecycleCallbacks is Application's private list, read by reflection.
        Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        callbacks.setAccessible(true);
        assertTrue(((List<?>) callbacks.get(app)).isEmpty());
    }

    @Test
    public void userIdSurvivesARestart() {
        String id = Optimizely.getUserId(app);
        // Dropping the singleton makes getUserId rebuild it, so equal ids show the id is kept
        // outside the instance.
        Optimizely.instance = null;
        assertEquals(id, Optimizely.getUserId(app));
    }

    @Test
    public void refreshAndTheRefreshTimerApplyAChangedDataFile() throws Exception {
        start(RUNNING);
        server.putDataFile("123", PAUSED);
        Optimizely.refreshData();
        await(() -> Optimizely.getActiveExperiments().isEmpty());
        server.putDataFile("123", RUNNING);
        Optimizely.setRefreshEnabled(true);
        // No refreshData call here: the 121 idle seconds give a refresh scheduled by
        // setRefreshEnabled the chance to run and bring 1001 back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        await(() -> Optimizely.getActiveExperiments().containsKey("1001"));
    }

    @Test
    public void variationsSplitTheUsersByTraffic() throws Exception {
        // Splits traffic 5000/5000 between 2001 and a new variation 2002.
        String split = RUNNING.replace("\"traffic\":10000}", "\"traffic\":5000},{\"id\":\"2002\",\"description\":\"Red\",\"traffic\":5000}");
        server.putDataFile("123", split);
        Optimizely.initialize("key~123", app);
        int blue = 0;
        // Each of the 200 users gets a new id and a reset manager, so bucketing is redone. An even
        // split gives 100 expected in 2001, and the accepted range of 71 to 129 leaves room for
        // the spread of the hashing.
        for (int user = 0; user < 200; user++) {
            Optimizely.instance.userId = "user-" + user;
            Optimizely.getInstance().getExperimentManager().reset();
            await(() -> Optimizely.getInstance().getExperimentManager().getExperiments().containsKey("1001"));
            blue += "2001".equals(Optimizely.getInstance().getExperimentManager().getExperiments().get("1001").getActiveVariation().getVariationId()) ? 1 : 0;
        }
        assertTrue("blue " + blue, blue > 70 && blue < 130);
    }
}
