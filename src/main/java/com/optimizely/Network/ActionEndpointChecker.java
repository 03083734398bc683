/*
 * Decides at startup whether the SDK may run by fetching the project's action.json on a separate
 * thread and waiting at most five seconds. Only an explicit "enabled": false disables it; a null
 * body, a missing key, unparsable JSON, a timeout or any download failure all allow it.
 */
package com.optimizely.Network;

import android.util.Pair;

import com.optimizely.Optimizely;
import com.optimizely.utils.DataFileDownloader;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The kill switch: the project's action file on the CDN (setting com.optimizely.CDN_URL, a system
 * property) says whether the SDK may start. Without an answer it may.
 */
public class ActionEndpointChecker {

    private static final int TIMEOUT_MILLIS = 5000;

    public static boolean isAllowed(final Optimizely optimizely) {
        final String url = DataFileDownloader.getProjectUrl(optimizely.getProjectId()) + "/action.json";
        FutureTask<Pair<String, Integer>> task = new FutureTask<>(() ->
                new Downloader<>(optimizely, TIMEOUT_MILLIS, Downloader.stringParser).download(optimizely.getHttpClient(), url));
        // The caller blocks in task.get for up to TIMEOUT_MILLIS, the same limit the download
        // itself is given.
        new Thread(task, "Optimizely kill switch").start();
        try {
            String body = task.get(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS).first;
            return body == null || new JSONObject(body).optBoolean("enabled", true);
        } catch (JSONException e) {
            return true;
        } catch (Exception e) {
            optimizely.log(false, "ActionEndpointChecker", "No answer from the action endpoint: %s", e.getMessage());
            return true;
        }
    }
}
