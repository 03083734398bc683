/*
 * Declares a timer that is started and stopped around one interval and reports the elapsed
 * milliseconds, with checked exceptions for invalid splits and invalid start timestamps.
 */
package com.optimizely.LogAndEvent;

/**
 * A timer of one interval at a time.
 */
public interface Stopwatch {

    enum Unit { SECONDS, MILLISECONDS }

    void start();

    void stop();

    boolean isStarted();

    long getSplitMillis() throws InvalidSplitException;

    class InvalidSplitException extends Exception {
        public InvalidSplitException(String message) {
            super(message);
        }
    }

    class InvalidStartTimestampException extends Exception {
        public InvalidStartTimestampException(String message) {
            super(message);
        }
    }
}
