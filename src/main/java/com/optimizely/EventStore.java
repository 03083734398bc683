/*
 * A lazily created singleton that extends Optimizely and wires its own event queue, event and
 * time-series managers, integration, experiment and log dispatch objects, all sharing one
 * EventQueue. The constructor also settles the OkHttp client and reads the project id and two
 * flags from the user data store. The four logging methods forward to the inherited instance
 * field, and only while the SDK start state is STARTED; otherwise they do nothing.
 */
package com.optimizely;

import android.content.Context;

import com.optimizely.LogAndEvent.EventQueue;
import com.optimizely.LogAndEvent.LogEventDispatcher;
import com.optimizely.LogAndEvent.OptimizelyEventsManager;
import com.optimizely.LogAndEvent.OptimizelyTimeSeriesEventsManager;
import com.optimizely.Network.LoggingInterceptor;
import com.optimizely.integration.IntegrationManager;
import com.optimizely.runtime.ActivityTracker;
import com.optimizely.runtime.ExperimentManager;
import com.optimizely.runtime.UserDataStoreFactory;

import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class EventStore extends Optimizely {

    private static EventStore storeInstance = null;

    private EventStore(Context context) {
        super();
        this.context = context;

        runningMode = OptimizelyRunningMode.NORMAL;
        startState = Optimizely.OptimizelyStartState.NOT_STARTED;
        // The queue is built first because both event managers and the log dispatcher take it as
        // an argument.
        eventQueue = new EventQueue(this);
        timeSeriesEventsManager = new OptimizelyTimeSeriesEventsManager(this, eventQueue);
        eventsManager = new OptimizelyEventsManager(this, eventQueue);
        integrationManager = new IntegrationManager(this);
        experimentManager = new ExperimentManager(this, new ActivityTracker(this));
        logEventDispatcher = new LogEventDispatcher(this, eventQueue);

        // A client already held in httpClient is reused; a new one is built only when none exists,
        // offering HTTP/2 first and then HTTP/1.1.
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1))
                    .build();
        }

        if (UserDataStoreFactory.create(context).getFlag("com.optimizely.DUMP_NETWORK")) {
            // newBuilder keeps the existing client's settings and adds the logging interceptor on
            // top of them.
            httpClient = httpClient.newBuilder()
                    .addInterceptor(new LoggingInterceptor())
                    .build();
        }

        // The project id falls back to the default given here when nothing is stored.
        projectId = UserDataStoreFactory.create(context).getString("com.optimizely.PROJECT_ID", "");
        verboseLogging = UserDataStoreFactory.create(context).getFlag("com.optimizely.VERBOSE_LOGGING");
    }

    public static EventStore getInstance(Context context) {
        // Only the first call's context is used; later calls return the same object and ignore
        // their argument.
        if (storeInstance == null) {
            storeInstance = new EventStore(context);
        }
        return storeInstance;
    }

    public void logDebug(String tag, String message, Object... args) {
        if (instance != null && Optimizely.getStartState() == Optimizely.OptimizelyStartState.STARTED) {
            instance.logDebugMessage(tag, message, args);
        }
    }

    public void logDebugWithTag(boolean tags, String tag, String details, String fmt,
                                Object... args) {
        if (instance != null && Optimizely.getStartState() == Optimizely.OptimizelyStartState.STARTED) {
            instance.reportError(tags, tag, details, fmt, args);
        }
    }

    public void logDebugConditional(boolean conditional, String tag, String message,
                                    Object... args) {
        if (instance != null && Optimizely.getStartState() == Optimizely.OptimizelyStartState.STARTED) {
            instance.log(conditional, tag, message, args);
        }
    }

    public void logError(String tag, String message, Object... args) {
        if (instance != null && Optimizely.getStartState() == Optimizely.OptimizelyStartState.STARTED) {
            // Forwards with the flag set to true, so it behaves the same as
            // logDebugConditional(true, ...).
            instance.log(true, tag, message, args);
        }
    }

}
