/*
 * Sends the SDK's stored error reports to a log server. createLogIntent packages one report as
 * JSON into an intent built by OptlyIoService.createStoreLogIntent. dispatchLogs reads every row
 * of the EventQueue log table, posts them as one JSON array, and clears exactly the rows it read
 * once the server accepts them.
 */
package com.optimizely.LogAndEvent;

import android.content.Intent;
import android.util.Pair;

import com.optimizely.Optimizely;
import com.optimizely.OptlyIoService;
import com.optimizely.SdkVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues the SDK's error reports and uploads them, as one JSON array a flush, to the log server
 * (setting com.optimizely.LOG_URL, a system property).
 */
public class LogEventDispatcher {

    private final Optimizely optimizely;
    private final EventQueue eventQueue;

    public LogEventDispatcher(Optimizely optimizely, EventQueue eventQueue) {
        this.optimizely = optimizely;
        this.eventQueue = eventQueue;
    }

    public Intent createLogIntent(String topic, String logContent, boolean emailSupport) {
        try {
            JSONObject json = new JSONObject();
            json.put("topic", topic);
            json.put("message", logContent);
            json.put("email_support", emailSupport);
            json.put("project_id", optimizely.getProjectId());
            json.put("sdk_version", SdkVersion.getVersion());
            // Seconds since the epoch; integer division drops the milliseconds.
            json.put("time", System.currentTimeMillis() / 1000);
            return OptlyIoService.createStoreLogIntent(optimizely.getContext(), json.toString());
        } catch (JSONException e) {
            // A null intent means the report could not be built, so callers must check it before
            // sending.
            return null;
        }
    }

    public void dispatchLogs() {
        List<Pair<Long, String>> logs = eventQueue.getLogs();
        if (logs.isEmpty()) {
            return;
        }
        JSONArray payload = new JSONArray();
        List<Long> ids = new ArrayList<>();
        for (Pair<Long, String> log : logs) {
            try {
                payload.put(new JSONObject(log.second));
            } catch (JSONException e) {
                // The unreadable row stays out of the payload, but its id is still collected, so a
                // successful upload removes it too instead of retrying it forever.
                optimizely.log(true, "LogEventDispatcher", "Dropping unreadable log %d", log.first);
            }
            ids.add(log.first);
        }
        Request request = new Request.Builder()
                .url(System.getProperty("com.optimizely.LOG_URL", "https://errors.mobile.optimizely.com/log"))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payload.toString()))
                .build();
        // execute blocks until the reply arrives, so this must run off the main thread.
        // isSuccessful means a 2xx status; any other status, or an IOException, keeps every row
        // for the next attempt.
        try (Response response = optimizely.getHttpClient().newCall(request).execute()) {
            if (response.isSuccessful()) {
                eventQueue.clearLogs(ids);
            } else {
                optimizely.log(true, "LogEventDispatcher", "Error sending logs. Got status code %1$d", response.code());
            }
        } catch (IOException e) {
            optimizely.log(true, "LogEventDispatcher", "Error sending logs: %s", e.getMessage());
        }
    }
}
