package com.optimizely.runtime;

/**
 * Callback to handle completion of data file loading.
 */
public interface LoadCallback {
    void onDataLoaded(boolean success);
}
