/*
 * Turns an intent's action string into one IO job: the three flush actions hand off to the
 * matching dispatcher held by the EventStore, the three store actions insert a JSON string extra
 * into the shared EventQueue, and the schedule action sets up daily repeating alarms that later
 * deliver the flush intents. The store and flush steps are independent, so events pile up in the
 * queue until a flush intent arrives. Successful inserts are reported through EventStore.logError,
 * which stays silent unless the SDK is started.
 */
package com.optimizely;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Pair;

import com.optimizely.LogAndEvent.EventQueue;
import com.optimizely.LogAndEvent.LogEventDispatcher;
import com.optimizely.LogAndEvent.OptimizelyEventsManager;
import com.optimizely.LogAndEvent.OptimizelyTimeSeriesEventsManager;

import java.util.ArrayList;
import java.util.List;

public class IoDispatcher {

    EventStore optimizely;
    Context context;
    AlarmManager alarmManager;

    public IoDispatcher(Context context, EventStore optimizely, AlarmManager alarmManager) {
        this.context = context;
        this.optimizely = optimizely;
        this.alarmManager = alarmManager;
    }

    /**
     * The alarm first fires one interval after now on the elapsed-realtime clock, can wake the
     * device, and repeats inexactly. FLAG_UPDATE_CURRENT makes a repeat call with the same request
     * code update the existing PendingIntent instead of creating a second one.
     */
    private void scheduleRepeating(Context context, AlarmManager alarmManager, long interval, Intent intent, int requestCode) {

        // release candidates flush more often
        if (SdkVersion.getVersion().contains("rc")) {
            // Any SDK version string containing "rc" replaces the given interval with 60,000 ms,
            // so the 24-hour interval from scheduleAll becomes one minute.
            interval = 1000l * 60; // every minute
        }

        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Flushes the shared queue directly; handleIntent has no action that leads here.
     */
    void flushStoredEvents() {
        optimizely.getEventQueue().flush();
    }

    public void handleIntent(Intent intent) {

        String action = intent.getAction();
        optimizely.logDebugConditional(false, "Optimizely Logging", "Handling intent with action: %s", action);

        // Switching on a String throws NullPointerException when the intent has no action. Unknown
        // actions reach default and are ignored.
        switch (action) {
            case "com.optimizely.io.action.FLUSH_EVENTS": {

                flushEvents(optimizely.getEventsManager());

                break;
            }
            case "com.optimizely.io.action.FLUSH_TS_EVENTS": {

                flushTimeSeriesEvents(optimizely.getTimeSeriesEventsManager());

                break;
            }
            case "com.optimizely.io.action.FLUSH_LOGS": {

                flushLogs(optimizely.getLogEventDispatcher());

                break;
            }
            case "com.optimizely.io.action.STORE_EVENT": {

                // The extra is passed on as is, null included, when the intent does not carry it.
                String jsonString = intent.getStringExtra("com.optimizely.io.extra.EVENT");
                storeEvent(optimizely.getEventQueue(), jsonString);

                break;
            }
            case "com.optimizely.io.action.STORE_TS_EVENT": {

                String jsonString = intent.getStringExtra("com.optimizely.io.extra.TS_EVENT");
                storeTimeSeriesEvent(optimizely.getEventQueue(), jsonString);

                break;
            }
            case "com.optimizely.io.action.STORE_LOG": {

                String jsonString = intent.getStringExtra("com.optimizely.io.extra.LOG");
                storeLog(optimizely.getEventQueue(), jsonString);

                break;
            }
            case "com.optimizely.io.action.SCHEDULE": {

                // Each pair holds the request code and the intent its alarm will start; the codes
                // 1, 2 and 3 keep the three alarms apart.
                ArrayList<Pair<Integer, Intent>> scheduledIntents = new ArrayList<>();
                scheduledIntents.add(new Pair<Integer, Intent>(1, OptlyIoService.createFlushEventsIntent(context)));
                scheduledIntents.add(new Pair<Integer, Intent>(2, OptlyIoService.createFlushTsEventsIntent(context)));
                scheduledIntents.add(new Pair<Integer, Intent>(3, OptlyIoService.createFlushLogsIntent(context)));

                scheduleAll(scheduledIntents, alarmManager, context);

                break;
            }
            default:
                break;
        }
    }

    void flushEvents(OptimizelyEventsManager eventsManager) {
        eventsManager.dispatchEvents();
    }

    void flushTimeSeriesEvents(OptimizelyTimeSeriesEventsManager timeSeriesEventsManager) {
        timeSeriesEventsManager.dispatchEvents();
    }

    void storeEvent(EventQueue eventQueue, String s) {
        long result = eventQueue.insertEvent(s);
        // Only a positive id is logged; a result of zero or below produces no message.
        if (result > 0) {
            optimizely.logError(OptlyIoService.class.getSimpleName(), "Stored event with id %d", result);
        }
    }

    void flushLogs(LogEventDispatcher logEventDispatcher) {
        logEventDispatcher.dispatchLogs();
    }

    void scheduleAll(List<Pair<Integer, Intent>> intents, AlarmManager alarmManager, Context context) {
        // 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int before it is widened to long.
        long interval = 24 * 60 * 60 * 1000; // 24 hours;
        for (Pair<Integer, Intent> entry : intents) {
            scheduleRepeating(context, alarmManager, interval, entry.second, entry.first);
        }
    }

    void storeTimeSeriesEvent(EventQueue eventQueue, String s) {
        long result = eventQueue.insertTimeSeriesEvent(s);
        if (result > 0) {
            optimizely.logError(OptlyIoService.class.getSimpleName(), "Stored ts event with id %d", result);
        }
    }

    void storeLog(EventQueue eventQueue, String s) {
        long result = eventQueue.insertLog(s);
        if (result > 0) {
            optimizely.logError(OptlyIoService.class.getSimpleName(), "Stored log with id %d", result);
        }
    }
}
