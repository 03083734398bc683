/*
 * Stateless static helpers. They read device and build facts from the platform, check the app's
 * permissions, installer and running services, build the ids sent to the editor, and install the
 * crash callback as the process-wide uncaught-exception handler.
 */
package com.optimizely.runtime;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.optimizely.Optimizely;
import com.optimizely.OptlyIoService;
import com.optimizely.utils.CrashCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Facts about the device and the app, and the check that turns the SDK off after it crashed.
 */
public class DeviceInfo {

    /**
     * A device where the app may not use the network.
     */
    public static boolean isDeviceRestricted(Context context) {
        // A null context counts as not restricted; otherwise the check is whether the INTERNET
        // permission is missing.
        return context != null
                && context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Installs the crash callback and tells whether the SDK crashed in this version of the app.
     */
    public static boolean isDisabledByCrash(Optimizely optimizely, CrashCallback callback) {
        // The callback becomes the default handler for every thread and replaces any earlier one.
        // It stays installed whatever the check below returns.
        Thread.setDefaultUncaughtExceptionHandler(callback);
        return callback.crashedInThisVersion();
    }

    /**
     * A view goal's element id as the activity's simple name, which the view goals are tracked by.
     */
    public static String formatId(String elementId) {
        // The part after the last dot: com.example.MainActivity gives MainActivity, and a name
        // without a dot comes back whole, because lastIndexOf gives -1.
        return elementId == null ? null : elementId.substring(elementId.lastIndexOf('.') + 1);
    }

    /**
     * An activity's name as the editor knows it.
     */
    public static String toOptimizelyId(String viewId) {
        // Main gives activity:Main; a null id gives activity:null.
        return "activity:" + viewId;
    }

    /**
     * Whether the SDK's I/O service runs.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The service counts as running when a running service's class name equals the I/O
        // service's class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (OptlyIoService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The device as the editor is told of it.
     */
    public static Map<String, Object> getDeviceInfo() {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("model", Build.MODEL);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("androidVersion", Build.VERSION.RELEASE);
        info.put("sdkInt", Build.VERSION.SDK_INT);
        return info;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static boolean isInstalledFromAppStore(Context context) {
        // False when the installer is another package or unknown, because the equals call is made
        // on the constant.
        return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }
}
