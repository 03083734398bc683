/*
 * Hands out one lazily built single-thread executor. getExecutor is synchronized so two first
 * callers can't create two, and this class never shuts it down.
 */
package com.optimizely.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's one background thread: its tasks run in the order they are given, so the cached data
 * file is read before a fresh one is applied.
 */
public class ExecutorProvider {

    private static ExecutorService executor;

    public static synchronized Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }
}
