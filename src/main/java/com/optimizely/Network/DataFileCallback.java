/*
 * Receives the outcome of a fetch: the parsed data file or an integer error code.
 */
package com.optimizely.Network;

/**
 * Result of a data file fetch: the file, or one of Downloader's error codes.
 */
public interface DataFileCallback<T> {

    void onSuccess(T dataFile);

    void onError(int errorCode);
}
