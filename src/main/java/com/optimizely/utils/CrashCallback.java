/*
 * Installed as an uncaught-exception handler, it walks the crash and its chain of causes, looking
 * for any frame in a com.optimizely. class. On the first such frame it stores the app's version
 * code under one key. crashedInThisVersion later compares that key with the running version, so a
 * new version code lifts the block. Every crash, recorded or not, is then handed to the handler
 * that was the default when this object was built.
 */
package com.optimizely.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.optimizely.Optimizely;
import com.optimizely.runtime.KeyValueStore;
import com.optimizely.runtime.UserDataStoreFactory;

/**
 * Records a crash that passes through the SDK's code against the app's version, so that the SDK
 * stays off in that version, then hands the crash on to the handler that was there before.
 */
public class CrashCallback implements Thread.UncaughtExceptionHandler {

    private static final String CRASH_VERSION = "com.optimizely.CRASH_VERSION";

    private final Optimizely optimizely;
    /**
     * Read once, at construction, so a default handler set afterwards is never called from here.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    public CrashCallback(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public boolean crashedInThisVersion() {
        // The default -1 keeps a fresh install false. A crash stored at version code 42 makes this
        // true until the version code changes.
        return store().getInt(CRASH_VERSION, -1) == appVersion();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        search:
        for (Throwable t = error; t != null; t = t.getCause()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().startsWith("com.optimizely.")) {
                    store().putInt(CRASH_VERSION, appVersion());
                    break search;
                }
            }
        }
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }

    private KeyValueStore store() {
        return UserDataStoreFactory.create(optimizely.getContext());
    }

    private int appVersion() {
        Context context = optimizely.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // With no package info the version is 0, so a crash is then stored and compared as
            // version 0.
            return 0;
        }
    }
}
