/*
 * Records metric counts and timer values as small JSON strings through store intents, then sends
 * all queued ones in a single JSON POST. sendEvents folds the queued strings into a meters array
 * and a timers object keyed by metric label. buildPayload wraps these with device and project tags
 * and the user id under "param1", and postEvents clears every id in the batch on a 2xx reply.
 * Intent creation and dispatch share only the EventQueue, so they can happen at different times.
 */
package com.optimizely.LogAndEvent;

import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.util.Pair;

import com.google.gson.Gson;
import com.optimizely.Optimizely;
import com.optimizely.OptlyIoService;
import com.optimizely.SdkVersion;
import com.optimizely.runtime.DeviceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptimizelyTimeSeriesEventsManager {



	/**
	 * The label, not the constant name, is what goes into the "metric" field, e.g. START_FAILED is
	 * stored as "StartTimedOut".
	 */
	public enum OptimizelyTimeSeriesMetric {
		START_FAILED ("StartTimedOut"),
		NO_RUNNING_EXP ("NoRunningExp"),
		START_SUCCESS ("StartSuccess"),
		VISITOR_EVENT ("VisitorEvent"),
		EXPERIMENT_ACTIVATED ("ExperimentActivated"),
		WAIT_FOR_DATA_FILE ("WaitForDataFile"),
		ERROR_OCCURRED ("ErrorOccurred"),
		LOCK_CONFLICT ("ExperimentLockConflict");

		private final String label;

		OptimizelyTimeSeriesMetric(String label) {
			this.label = label;
		}

		@Override public String toString() { return label; }
	}

	private final Optimizely optimizely;
	private final EventQueue eventQueue;
	private final String endpointUrl;
	private static final Gson gson = new Gson();

	public OptimizelyTimeSeriesEventsManager (Optimizely optimizely, EventQueue eventQueue) {
		this.optimizely = optimizely;
		this.eventQueue = eventQueue;
		// The endpoint is read from the com.optimizely.METRICS_URL system property once, at
		// construction.
		this.endpointUrl = System.getProperty("com.optimizely.METRICS_URL", "https://events.mobile.optimizely.com/");
	}

	/**
	 * Stores {"metric": label}. Returns null if the JSON cannot be built.
	 */
	public Intent createMetricIntent(OptimizelyTimeSeriesMetric metric) {
		final JSONObject json = new JSONObject();
		try {
			json.put("metric", metric.toString());
			return OptlyIoService.createStoreTsEventIntent(this.optimizely.getContext(), json.toString());
		} catch (JSONException e) {
			optimizely.reportError(
					false,
					this.getClass().getSimpleName(),
					JSONException.class.getSimpleName(),
					"Error building ts event json"
			);
		}
		return null;
	}

	/**
	 * Stores {"metric": label, "timer": time}. The presence of "timer" is what sendEvents uses to
	 * file the event as a timer.
	 */
	public Intent createTimerIntent(OptimizelyTimeSeriesMetric metric, long time) {
		final JSONObject json = new JSONObject();
		try {
			json.put("metric", metric.toString());
			json.put("timer", time);
			return OptlyIoService.createStoreTsEventIntent(this.optimizely.getContext(), json.toString());
		} catch (JSONException e) {
			optimizely.reportError(
					false,
					this.getClass().getSimpleName(),
					JSONException.class.getSimpleName(),
					"Error building ts event json"
			);
		}
		return null;
	}

	/**
	 * A JSONException stops adding tags, but the tags added so far are still returned. custom_tags
	 * and experiments are nested as JSON text strings, not as objects.
	 */
	private JSONObject buildTags() {
		final Context context = this.optimizely.getContext();
		final JSONObject tags = new JSONObject();

		try {
			tags.put("android_version", DeviceInfo.getAndroidVersion());
			tags.put("bundle_identifier", DeviceInfo.getPackageName(context));
			tags.put("code_revision", optimizely.getExperimentManager().getCodeRevision());
			tags.put("custom_tags", gson.toJson(optimizely.getExperimentManager().getCustomTags()));
			tags.put("device", DeviceInfo.getDeviceModel());
			tags.put("is_appstore", DeviceInfo.isInstalledFromAppStore(context));
			tags.put("project_id", optimizely.getProjectId());
			tags.put("sdk_version", SdkVersion.getVersion());
			tags.put("experiments", gson.toJson(Optimizely.getActiveExperiments()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return tags;
	}

	/**
	 * Produces {"param1": {"meters": [...], "timers": {...}, "tags": {...}, "user": id}}.
	 */
	public String buildPayload(JSONArray meters, JSONObject timers) throws JSONException {

		final JSONObject json = new JSONObject();

		final JSONObject payload = new JSONObject();
		payload.put("meters", meters);
		payload.put("timers", timers);
		payload.put("tags", buildTags());
		payload.put("user", this.optimizely.getOrCreateUserId(this.optimizely.getContext()));

		json.put("param1", payload);

		return json.toString();
	}

	void postEvents(String payload, List<Long> eventIds) throws IOException {
		OkHttpClient client = this.optimizely.getHttpClient();
		RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payload);
		Request request = new Request.Builder().url(this.endpointUrl).post(body).build();
		Response response = client.newCall(request).execute();

		// Starts at 400 so a null response counts as a failure.
		int statusCode = 400;
		if (response != null) {
			statusCode = response.code();
			response.close();
		}

		// On 2xx, every id in the batch is cleared; on any other status, the whole batch stays
		// queued.
		if (statusCode >= 200 && statusCode < 300) {
			eventQueue.clearTimeSeriesEvents(eventIds);
		} else {
			optimizely.log(true, "OptimizelyTimeSeriesEventsManager",
					"Error sending log to server. Got status code %1$d", statusCode);
		}
	}

	private void sendEvents(List<Pair<Long, String>> eventList) throws IOException, JSONException {

		// create json from eventList
		final JSONArray meters = new JSONArray();
		final JSONObject timers = new JSONObject();
		final List<Long> eventIds = new ArrayList<>();

		JSONObject jsonObject = null;
		String eventString = null;

		// Each id is collected even when its JSON fails to parse, so malformed events are cleared
		// along with a successful batch.
		for (Pair<Long, String> event : eventList) {
			eventString = event.second;

			try {
				jsonObject = new JSONObject(eventString);
				if (jsonObject.has("timer")) {
					// Timers are keyed by metric, so a later value for the same metric replaces an
					// earlier one. Two WaitForDataFile timers of 120 and 340 send only 340, and
					// both ids are cleared.
					timers.put(jsonObject.getString("metric"), jsonObject.getLong("timer"));
				} else {
					// Repeated meters stay as separate array entries, so counts are kept.
					meters.put(jsonObject.getString("metric"));
				}
			} catch (JSONException e) {
				optimizely.reportError(
						false,
						OptimizelyTimeSeriesEventsManager.class.getSimpleName(),
						JSONArray.class.getSimpleName(),
						"Error parsing json for ts event %s",
						eventString
				);
			}

			eventIds.add(event.first);
		}

		String payload = buildPayload(meters, timers);
		postEvents(payload, eventIds);

	}

	/**
	 * Returns true for an empty queue and also for a non-2xx reply. IOException, ParseException
	 * and JSONException give false.
	 */
	public boolean dispatchEvents() {
		List<Pair<Long, String>> events = this.eventQueue.getTimeSeriesEvents();
		try {
			if (events.size() > 0) {
				sendEvents(events);
			}
			return true; // event sent on server
		} catch (IOException e) {
			optimizely.log(true, "OptimizelyTimeSeriesEventsManager",
					"Error reading server response; %1$s", e.getLocalizedMessage());
		} catch (ParseException e) {
			optimizely.log(true, "OptimizelyTimeSeriesEventsManager",
					"Error parsing server response; %1$s", e.getLocalizedMessage());
		} catch (JSONException e) {
			optimizely.log(true, "OptimizelyTimeSeriesEventsManager",
					"Error converting to JSON");
		}
		return false;
	}
}
