/*
 * Holds two bounded lists behind the object's lock: goals from append and errors from
 * appendMessage. Readers get copies, which they can iterate while new entries arrive.
 */
package com.optimizely.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The goals and errors of a preview session, in memory, for the preview log screen. Each list
 * keeps its newest 2000 entries.
 */
public class OptimizelyLogBuffer {

    private static final int SIZE = 2000;

    private final List<OptlyLog> eventLogs = new ArrayList<>();
    private final List<OptlyLog> errorLogs = new ArrayList<>();

    public synchronized void append(String message) {
        add(eventLogs, new OptlyLog(OptlyLog.Type.GOAL, message));
    }

    public synchronized void appendMessage(String message) {
        add(errorLogs, new OptlyLog(OptlyLog.Type.ERROR, message));
    }

    public synchronized List<OptlyLog> getEventLogs() {
        return new ArrayList<>(eventLogs);
    }

    public synchronized List<OptlyLog> getErrorLogs() {
        return new ArrayList<>(errorLogs);
    }

    private static void add(List<OptlyLog> logs, OptlyLog log) {
        // Called only under the caller's lock. At 2000 entries the oldest is removed first, so the
        // 2001st append drops entry 0 and the size stays 2000.
        if (logs.size() == SIZE) {
            logs.remove(0);
        }
        logs.add(log);
    }

    public static class OptlyLog {

        public enum Type { ERROR, GOAL }

        private final Type type;
        private final String message;
        /**
         * Stamped when the entry is made, in milliseconds since the epoch.
         */
        private final long timestamp = System.currentTimeMillis();

        OptlyLog(Type type, String message) {
            this.type = type;
            this.message = message;
        }

        public Type getType() {
            return type;
        }

        public String getMessage() {
            return message;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
