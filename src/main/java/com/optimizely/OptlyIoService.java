/*
 * Stores and flushes events, timestamped events and logs on a background worker thread through
 * Android's IntentService queue. The static factory methods build explicit intents for this
 * service, each with one action and, for the store actions, the payload as a string extra. They
 * return null when the context or the payload is null, so callers must check the result before
 * starting the service. onCreate builds the dispatcher from the shared event store and the alarm
 * manager, onHandleIntent passes each non-null intent to it, and onDestroy asks it to flush stored
 * events.
 */
package com.optimizely;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;

public class OptlyIoService extends IntentService {
    /**
     * Each action string names one kind of request. The store actions carry their payload under
     * the matching EXTRA key, while the flush and schedule actions carry no extra.
     */
    private static final String ACTION_FLUSH_EVENTS = "com.optimizely.io.action.FLUSH_EVENTS";
    private static final String ACTION_STORE_EVENT = "com.optimizely.io.action.STORE_EVENT";
    private static final String EXTRA_EVENT = "com.optimizely.io.extra.EVENT";
    private static final String ACTION_FLUSH_TS_EVENTS = "com.optimizely.io.action.FLUSH_TS_EVENTS";
    private static final String ACTION_STORE_TS_EVENT = "com.optimizely.io.action.STORE_TS_EVENT";
    private static final String EXTRA_TS_EVENT = "com.optimizely.io.extra.TS_EVENT";
    private static final String ACTION_FLUSH_LOGS = "com.optimizely.io.action.FLUSH_LOGS";
    private static final String ACTION_STORE_LOG = "com.optimizely.io.action.STORE_LOG";
    private static final String EXTRA_LOG = "com.optimizely.io.extra.LOG";
    private static final String ACTION_SCHEDULE = "com.optimizely.io.action.SCHEDULE";

    private static CountDownLatch handledLatch = null;

    private IoDispatcher dispatcher;

    /**
     * IntentService uses the name passed to the superclass to name its worker thread.
     */
    public OptlyIoService() {
        super(OptlyIoService.class.getSimpleName());
    }

    public static Intent createFlushEventsIntent(final Context context) {
        if (context == null) {
            return null;
        }

        Intent intent = new Intent(context, OptlyIoService.class);
        intent.setAction(ACTION_FLUSH_EVENTS);

        return intent;
    }

    /**
     * A null event gives null instead of an intent that has no event extra.
     */
    public static Intent createStoreEventIntent(
            final Context context, final String event) {
        if (context == null) {
            return null;
        }

        if (event == null) {
            return null;
        }

        Intent intent = new Intent(context, OptlyIoService.class);
        intent.setAction(ACTION_STORE_EVENT);
        intent.putExtra(EXTRA_EVENT, event);

        return intent;
    }

    public static Intent createFlushTsEventsIntent(final Context context) {
        if (context == null) {
            return null;
        }

        Intent intent = new Intent(context, OptlyIoService.class);
        intent.setAction(ACTION_FLUSH_TS_EVENTS);

        return intent;
    }

    public static Intent createStoreTsEventIntent(
            final Context context, final String tsEvent) {
        if (context == null) {
            return null;
        }

        if (tsEvent == null) {
            return null;
        }

        Intent intent = new Intent(context, OptlyIoService.class);
        intent.setAction(ACTION_STORE_TS_EVENT);
        intent.putExtra(EXTRA_TS_EVENT, tsEvent);

        return intent;
    }

    public static Intent createFlushLogsIntent(
            final Context context) {
        if (context == null) {
            return null;
        }

        Intent intent = new Intent(context, OptlyIoService.class);
        intent.setAction(ACTION_FLUSH_LOGS);

        return intent;
    }

    public static Intent createStoreLogIntent(
            final Context context, final String log) {
        if (context == null) {
            return null;
        }

        if (log == null) {
            return null;
        }

        Intent intent = new Intent(context, OptlyIoService.class);
        intent.setAction(ACTION_STORE_LOG);
        intent.putExtra(EXTRA_LOG, log);

        return intent;
    }

    /**
     * The schedule intent carries no extra; the dispatcher decides what to do with the action.
     */
    public static Intent createScheduleIntent(
            final Context context) {
        if (context == null) {
            return null;
        }

        Intent intent = new Intent(context, OptlyIoService.class);
        intent.setAction(ACTION_SCHEDULE);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before onHandleIntent, so the dispatcher exists, with the
        // shared store and the alarm manager, before any intent is handled.
        final EventStore eventStore = EventStore.getInstance(this);
        final AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        dispatcher = new IoDispatcher(this, eventStore, alarmManager);
    }

    @Override
    public void onDestroy() {
        // Any events still stored are flushed when the service is destroyed, which for an
        // IntentService happens after its queued intents have been handled.
        super.onDestroy();
        if (dispatcher != null) {
            dispatcher.flushStoredEvents();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the single worker thread, so dispatcher calls never
        // overlap within one service instance.
        if (intent != null && dispatcher != null) {
            dispatcher.handleIntent(intent);
        }
        if (handledLatch != null) {
            handledLatch.countDown();
        }
    }

}
