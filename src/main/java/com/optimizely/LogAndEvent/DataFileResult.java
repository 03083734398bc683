/*
 * Holds a single success flag, volatile so that a result set on one thread is seen by others.
 */
package com.optimizely.LogAndEvent;

/**
 * Whether a data file fetch succeeded.
 */
public class DataFileResult {

    private volatile boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
