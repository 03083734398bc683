/*
 * Persists upload payloads in SQLite so they survive process death until a sender confirms them.
 * Callers insert a JSON string into one of three tables, later read every row with its id, and
 * after a successful upload pass those ids back to clear them, so rows added in between stay
 * queued. All instances share one static helper, which is rebuilt when the application context
 * changes and is guarded by the class lock together with flush.
 */
package com.optimizely.LogAndEvent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.optimizely.Optimizely;

import java.util.ArrayList;
import java.util.List;

/**
 * The persistent queue of what waits for upload: events, time-series events and logs, each in a
 * table of its own, rows keyed by a long id. One database serves the app and the I/O service.
 */
public class EventQueue {

    static final String EVENTS = "events";
    static final String TS_EVENTS = "ts_events";
    static final String LOGS = "logs";

    /**
     * Shared by every EventQueue; read and replaced only under EventQueue.class.
     */
    private static Helper helper;
    private static Context helperContext;

    private final Optimizely optimizely;

    public EventQueue(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, "optimizely_events.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String table : new String[]{EVENTS, TS_EVENTS, LOGS}) {
                // AUTOINCREMENT never reuses an id, so a cleared id cannot later name a newer row.
                db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private SQLiteDatabase database() {
        synchronized (EventQueue.class) {
            Context context = optimizely.getContext().getApplicationContext();
            // The check compares by identity: a different application context gets a fresh helper,
            // so the database always belongs to the current context.
            if (helper == null || helperContext != context) {
                helper = new Helper(context);
                helperContext = context;
            }
            return helper.getWritableDatabase();
        }
    }

    private long insert(String table, String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return database().insert(table, null, values);
    }

    private List<Pair<Long, String>> getAll(String table) {
        List<Pair<Long, String>> rows = new ArrayList<>();
        // Ordered by id, so rows come back in insertion order. try-with-resources closes the
        // cursor even if reading throws.
        try (Cursor cursor = database().query(table, new String[]{"id", "data"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                rows.add(new Pair<>(cursor.getLong(0), cursor.getString(1)));
            }
        }
        return rows;
    }

    private long clear(String table, List<Long> ids) {
        long cleared = 0;
        for (Long id : ids) {
            // Issues one delete per id. An id that is already gone adds 0, so the total counts
            // only rows actually removed: ids [3, 7] with 7 missing return 1.
            cleared += database().delete(table, "id = ?", new String[]{String.valueOf(id)});
        }
        return cleared;
    }

    public long insertEvent(String event) {
        return insert(EVENTS, event);
    }

    public long insertTimeSeriesEvent(String event) {
        return insert(TS_EVENTS, event);
    }

    public long insertLog(String log) {
        return insert(LOGS, log);
    }

    public List<Pair<Long, String>> getEvents() {
        return getAll(EVENTS);
    }

    public List<Pair<Long, String>> getTimeSeriesEvents() {
        return getAll(TS_EVENTS);
    }

    public List<Pair<Long, String>> getLogs() {
        return getAll(LOGS);
    }

    public long clearEvents(List<Long> ids) {
        return clear(EVENTS, ids);
    }

    public long clearTimeSeriesEvents(List<Long> ids) {
        return clear(TS_EVENTS, ids);
    }

    public long clearLogs(List<Long> ids) {
        return clear(LOGS, ids);
    }

    /**
     * Closes the database; the next call opens it again.
     */
    public void flush() {
        synchronized (EventQueue.class) {
            if (helper != null) {
                helper.close();
            }
        }
    }
}
