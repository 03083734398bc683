/*
 * Turns experiment views, tap and view goals and session ends into Android service intents that
 * store log events, and later sends the stored events to the log endpoint. Goal intents go through
 * findGoal, which only yields a goal tied to an active experiment, and they also report the event
 * to the integration manager. Session timing shares one SessionStopwatch and one runnable.
 * onResume starts or continues the watch and cancels the pending end, and scheduleSessionEnd posts
 * that end on a dedicated handler thread. dispatchEvents reads the queue, sends each event as a
 * GET with query parameters, and clears those the server accepted.
 */
package com.optimizely.LogAndEvent;

import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.JSON.OptimizelyGoal;
import com.optimizely.LogAndEvent.events.ExperimentEvent;
import com.optimizely.LogAndEvent.events.GoalEvent;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyRunningMode;
import com.optimizely.OptlyIoService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class OptimizelyEventsManager {


	private final Optimizely optimizely;
	private final EventQueue eventQueue;
	/**
	 * Delayed session-end runnables run on this thread's looper. The constructor starts the thread
	 * before calling getLooper, which needs a running thread.
	 */
	private final HandlerThread dispatchThread = new HandlerThread("Events Dispatch");
	private final Handler handler;
	private SessionStopwatch stopwatch;
	/**
	 * Holds only the runnable from the latest scheduleSessionEnd call; this is the one onResume
	 * cancels.
	 */
	private Runnable sessionEndRunnable;

	// delay after which a session without a resume is considered ended
	long sessionTimeoutMillis = 30 * 1000;

	/**
	 * toString returns the stored string, which findGoal compares against each goal's type.
	 */
	public enum OptimizelyEventType {
		CUSTOM_EVENT("CUSTOM_EVENT"),
		MOBILE_TAP("MOBILE_TAP"),
		MOBILE_VIEW("MOBILE_VIEW"),
		REVENUE("REVENUE"),
		MOBILE_SESSION("MOBILE_SESSION");

		private final String value;

		OptimizelyEventType(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}
	public OptimizelyEventsManager(Optimizely optimizely, EventQueue eventQueue) {
		this.optimizely = optimizely;
		this.eventQueue = eventQueue;

		dispatchThread.start();
		handler = new Handler(dispatchThread.getLooper());

		stopwatch = new SessionStopwatch(optimizely);
	}

	//============ Experiment Tracking ===========//
	public Intent createExperimentIntent(OptimizelyExperiment experiment) {
		// This intent is built in every running mode, with no EDIT check like the goal and view
		// intents have.
		ExperimentEvent event = new ExperimentEvent(this.optimizely, experiment);
		return OptlyIoService.createStoreEventIntent(this.optimizely.getContext(), event.toEventData());
	}

	//============ Goal Tracking ===========//

	public Intent createGoalIntent(OptimizelyGoal goal) {

		Intent newIntent = null;
		// In EDIT mode no conversion is recorded and null is returned. A null goal or a goal
		// without an id also yields null, so callers must handle null.
		if (Optimizely.getRunningMode() == OptimizelyRunningMode.EDIT)
			return newIntent;

		if (goal != null && goal.getId() != null) {
			final GoalEvent event = new GoalEvent(this.optimizely, Long.toString(goal.getId()), goal.getEvent());
			optimizely.logMessage(
					"OptimizelyEventsManager",
					"Touch event conversion with description: %1$s",
					goal.getEvent()
			);
			optimizely.getIntegrationManager().trackEvent(String.format("Touch Event: %s", goal.getEvent()),
					event.toIntegrationData());
			newIntent = OptlyIoService.createStoreEventIntent(this.optimizely.getContext(), event.toLogData());
		}

		return newIntent;
	}

	public Intent createViewIntent(String viewName) {

		Intent newIntent = null;
		if (Optimizely.getRunningMode() == OptimizelyRunningMode.EDIT)
			return newIntent;

		// The view name is matched as an element id among MOBILE_VIEW goals.
		final OptimizelyGoal goal = this.findGoal(viewName, OptimizelyEventType.MOBILE_VIEW);
		if (goal != null && goal.getId() != null) {
			final GoalEvent event = new GoalEvent(this.optimizely, Long.toString(goal.getId()), goal.getEvent());
			optimizely.logMessage(
					"OptimizelyEventsManager",
					"View event conversion with description: %1$s",
					goal.getEvent()
			);
			optimizely.getIntegrationManager().trackEvent(String.format("View Event: %s", goal.getEvent()),
					event.toIntegrationData());
			newIntent = OptlyIoService.createStoreEventIntent(this.optimizely.getContext(), event.toLogData());
		}

		return newIntent;
	}

	/**
	 * Goals are scanned in list order, and the first matching goal decides the result. If that
	 * goal has no active experiment, null is returned without looking further. Example: two
	 * MOBILE_TAP goals both list "btn", the first with an inactive experiment and the second with
	 * an active one; the result is null.
	 */
	public OptimizelyGoal findGoal(String elementIdOrEvent, OptimizelyEventType goalType) {
		OptimizelyGoal goal = null;
		List<OptimizelyGoal> goals = optimizely.getExperimentManager().getGoals();
		if (goals.isEmpty()) {
			return goal;
		}

		String eventName = goalType.toString();

		for (OptimizelyGoal g : goals) {
			// With a null elementIdOrEvent (the session lookup), goals with empty element-id lists
			// still qualify. Otherwise they are skipped, which also keeps get(0) in the
			// CUSTOM_EVENT case off an empty list.
			if (eventName.equals(g.getType()) && (elementIdOrEvent == null || !g.getElementIds().isEmpty())) {
				switch (goalType) {
					case MOBILE_TAP:
						if (g.getElementIds().contains(elementIdOrEvent)) {
							if (hasActiveExperiment(g, elementIdOrEvent)) {
								goal = g;
							}
							return goal;
						}
						break;
					case MOBILE_VIEW:
						if (g.getElementIds().contains(elementIdOrEvent)) {
							if (hasActiveExperiment(g, elementIdOrEvent)) {
								goal = g;
							}
							return goal;
						}
						break;
					case MOBILE_SESSION:
					case REVENUE:
						// Session and revenue goals ignore element ids: the first goal of the type
						// is taken.
						if (hasActiveExperiment(g, elementIdOrEvent)) {
							goal = g;
						}
						return goal;
					case CUSTOM_EVENT:
						if (g.getElementIds().get(0).equals(elementIdOrEvent)) {
							if (hasActiveExperiment(g, elementIdOrEvent)) {
								goal = g;
							}
							return goal;
						}
						break;
					default:
						optimizely.log(true, "OptimizelyEventsManager", "Tried to retrieve goals data for invalid type %s", eventName);
						break;
				}
			}
		}
		return goal;
	}

	/**
	 * Returns true at the first listed experiment that exists and is active. A missing id is
	 * logged as an error and an inactive experiment is logged at debug level. An empty experiment
	 * list gives false.
	 */
	private boolean hasActiveExperiment(OptimizelyGoal goal, String elementIdOrEvent) {

		Map<String, OptimizelyExperiment> experiments = this.optimizely.getExperimentManager().getExperimentsById();
		for (String experimentId : goal.getExperimentIds()) {
			OptimizelyExperiment experiment = experiments.get(experimentId);
			if (experiment != null && experiment.isActive()) {
				return true;
			} else if (experiment == null) {
				optimizely.log(true, "OptimizelyEventsManager",
						"Received goal with non-existent experiment id %1$s",
						experimentId);
			} else {
				optimizely.logDebugMessage(
						"OptimizelyEventsManager",
						"Got %1$s goal for elementIdOrEvent %2$s and experiment %3$s but the experiment is not active.",
						goal.getType(),
						elementIdOrEvent,
						experiment.getExperimentId()
				);
			}
		}
		return false;
	}

	//============ Session Tracking ===========//

	public void onResume() {
		// Session timing runs only in NORMAL mode.
		if (Optimizely.getRunningMode() != OptimizelyRunningMode.NORMAL) {
			return;
		}

		// If the stopwatch was never started, or was stopped longer than the session timeout ago,
		// restart it to track a new session. In every case cancel the pending session end.
		if (!stopwatch.isStarted()
				|| stopwatch.elapsedTime() - stopwatch.getStopMillis() > sessionTimeoutMillis) {
			// Both sides of the check are elapsed-clock readings. Stopped at 100000 ms and resumed
			// at 140000 ms gives 40000 > 30000, so a new session starts; resuming at 120000 keeps
			// the old start. A watch started but not yet stopped has a stop reading of 0, so it
			// restarts on any resume more than 30 s after boot.
			stopwatch.start();
		}

		handler.removeCallbacks(sessionEndRunnable);
	}

	// starts the given intents once the session timeout has passed, unless onResume cancels them first
	public void scheduleSessionEnd(final Intent... intents) {
		// Overwrites the previous reference, so onResume can no longer cancel an earlier scheduled
		// end.
		sessionEndRunnable = new Runnable() {
			@Override
			public void run() {
				optimizely.logDebugMessage("OptimizelyEventsManager",
						"Session ended event");
				for (Intent intent : intents)
					optimizely.getContext().startService(intent);
			}
		};

		// The intents start on the dispatch thread after sessionTimeoutMillis, unless onResume
		// removes this runnable first.
		handler.postDelayed(sessionEndRunnable, sessionTimeoutMillis);
	}

	public Intent createSessionIntent() {
		if (Optimizely.getRunningMode() != OptimizelyRunningMode.NORMAL) {
			return null;
		}

		// The watch is stopped even when no session goal exists. That stop reading is what
		// onResume compares against the timeout.
		stopwatch.stop();
		OptimizelyGoal goal = this.findGoal(null, OptimizelyEventType.MOBILE_SESSION);

		if (goal != null) {
			try {
				// The snapshot reports the start and the duration in whole seconds. It throws if
				// the watch readings are invalid, for example when stop came before any start.
				final GoalEvent sessEvent = stopwatch.createSnapshot(goal.getId());
				return OptlyIoService.createStoreEventIntent(this.optimizely.getContext(), sessEvent.toLogData());
			} catch (Stopwatch.InvalidSplitException e) {
				optimizely.log(true, "OptimizelyEventsManager", "Stopwatch didn't have a valid session when getting snapshot");
			} catch (Stopwatch.InvalidStartTimestampException e) {
				optimizely.log(true, "OptimizelyEventsManager", "Stopwatch didn't have a valid session start timestamp when getting snapshot");
			}
		}

		return null;
	}

	//============ Helper functions ===========//
	private void appendEventParams(String eventJson, Uri.Builder builder) {
		try {
			JSONObject json = new JSONObject(eventJson);
			// tsent is the send time in seconds. Every key, including tsent, becomes a query
			// parameter with its value as text. If parsing fails partway, the parameters added so
			// far stay, and the request is still sent.
			json.put("tsent", Long.toString(System.currentTimeMillis() / 1000));
			Iterator<String> keyIter = json.keys();
			String key;
			if (keyIter != null) {
				while (keyIter.hasNext()) {
					key = keyIter.next();
					builder.appendQueryParameter(key, json.getString(key));
				}
			}
		} catch (JSONException e) {
			optimizely.reportError(false, "OptimizelyEventsManager", "JSONException",
					"Error building query from json %s", eventJson);
		}
	}

	private void sendEvents(List<Pair<Long, String>> events) throws IOException {
		String projectId = optimizely.getProjectId();
		// With an empty project id nothing is sent or cleared, and dispatchEvents still returns
		// true.
		if (projectId.equals("")) {
			// we can't send events without a project id.
			return;
		}

		OkHttpClient client = this.optimizely.getHttpClient();
		Request request;
		Response response;
		List<Long> clearIds = new ArrayList<Long>();
		Uri.Builder uriBuilder;
		for (Pair<Long, String> e : events) {
			// The endpoint can be overridden through the com.optimizely.EVENT_URL system property,
			// and a fresh builder is made for each event.
			uriBuilder = Uri.parse(System.getProperty("com.optimizely.EVENT_URL",
					"https://" + projectId + ".log.optimizely.com/event")).buildUpon();
			appendEventParams(e.second, uriBuilder);
			request = new Request.Builder()
					.url(uriBuilder.build().toString())
					.build();

			// Blocks. On an IOException the events accepted so far are cleared before it
			// propagates, and the rest stay queued.
			try {
				response = client.newCall(request).execute();
			} catch (IOException failure) {
				eventQueue.clearEvents(clearIds);
				throw failure;
			}
			ResponseBody body = response.body();
			int status = response.code();
			// Only 2xx responses mark an event for clearing. Any other status leaves it queued for
			// a later dispatch.
			if (status >= 200 && status < 300) {
				clearIds.add(e.first);
			} else {
				optimizely.log(true, "OptimizelyEventsManager",
						"Error sending log to server. Got status code %1$d", status);
			}

			// Closing the body releases the response's resources before the next request.
			if (body != null) {
				body.close();
			}
		}

		// A mismatch between cleared and accepted counts is only logged; nothing is retried.
		long numCleared = eventQueue.clearEvents(clearIds);
		if (numCleared != clearIds.size()) {
			optimizely.log(true, "OptimizelyEventsManager",
					"Error clearing events that were sent to the server");
		}

		optimizely.logDebugMessage("OptimizelyEventsManager", "Sent %d events.", clearIds.size());

	}

	/**
	 * Returns true when the queue is empty, when the project id is empty and when some events got
	 * non-2xx replies. It returns false only when an IOException or ParseException escapes.
	 */
	public boolean dispatchEvents() {
		List<Pair<Long, String>> events = this.eventQueue.getEvents();
		try {
			if (events.size() > 0) {
				sendEvents(events);
			}
			return true; // event sent on server
		} catch (IOException e) {
			optimizely.log(true, "OptimizelyEventsManager",
					"Error receiving server response while sending event. Please check your network connection: "
							+ e.getLocalizedMessage());
		} catch (ParseException e) {
			optimizely.log(true, "OptimizelyEventsManager",
					"Error parsing server response while sending event: " + e.getLocalizedMessage());
		}
		return false;
	}

}
