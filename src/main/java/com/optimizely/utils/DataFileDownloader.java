/*
 * Builds the data file's address from the base setting, the project and the SDK version. fetch
 * gets the file on the caller's thread. download gets it on the SDK's single background thread and
 * hands a successful body to the experiment manager's cache.
 */
package com.optimizely.utils;

import android.util.Pair;

import com.optimizely.Network.Downloader;
import com.optimizely.Optimizely;

/**
 * Downloads a project's data file from the CDN. The address is the setting
 * com.optimizely.CDN_URL (a system property) followed by the project's path.
 */
public class DataFileDownloader {

    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Where a project's files are on the CDN.
     */
    public static String getProjectUrl(String projectId) {
        // With no property set, project 123 gives the default base followed by /mobile/123.
        return System.getProperty("com.optimizely.CDN_URL", "https://cdn.optimizely.com") + "/mobile/" + projectId;
    }

    static String getUrl(String projectId, String sdkVersion) {
        return getProjectUrl(projectId) + "/datafile.json?sdk=" + sdkVersion;
    }

    /**
     * Downloads on the calling thread: the data file with -1, or null with Downloader's error code.
     */
    public static Pair<String, Integer> fetch(String projectId, String sdkVersion, Optimizely optimizely) {
        return new Downloader<>(optimizely, TIMEOUT_MILLIS, Downloader.stringParser)
                .download(optimizely.getHttpClient(), getUrl(projectId, sdkVersion));
    }

    /**
     * Downloads in the background and keeps the data file for the next load.
     */
    public static void download(final String projectId, final String sdkVersion, final Optimizely optimizely) {
        ExecutorProvider.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Runs in submission order with the SDK's other background tasks. A failed
                // download caches nothing, and its error code is dropped.
                Pair<String, Integer> result = fetch(projectId, sdkVersion, optimizely);
                if (result.first != null) {
                    optimizely.getExperimentManager().cacheDataFile(result.first);
                }
            }
        });
    }
}
