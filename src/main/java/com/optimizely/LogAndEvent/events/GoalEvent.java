/*
 * Builds a goal conversion's JSON. baseData fills the fields every event type shares and is reused
 * by ExperimentEvent. toJson adds the goal id and event name and is the hook that subclasses
 * override. toIntegrationData and toLogData wrap it so that a JSON failure is logged instead of
 * thrown.
 */
package com.optimizely.LogAndEvent.events;

import com.optimizely.Optimizely;
import com.optimizely.SdkVersion;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A goal conversion, as a flat JSON object whose keys become the /event query parameters.
 */
public class GoalEvent {

    final Optimizely optimizely;
    private final String goalId;
    private final String description;

    public GoalEvent(Optimizely optimizely, String goalId, String description) {
        this.optimizely = optimizely;
        this.goalId = goalId;
        this.description = description;
    }

    /**
     * What every event carries: the project, the user, the time, the SDK's version and the values
     * of the data file's dimensions that the app set as attributes.
     */
    static JSONObject baseData(Optimizely optimizely, String type) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("project_id", optimizely.getProjectId());
        json.put("user_id", optimizely.resolveUserId(optimizely.getContext()));
        json.put("time", System.currentTimeMillis() / 1000);
        json.put("sdk_version", SdkVersion.getVersion());
        for (Map.Entry<String, String> dimension : optimizely.getExperimentManager().getDimensionValues().entrySet()) {
            // Each dimension gets its own key: a dimension "42" with value "paid" becomes
            // "dimension_42": "paid".
            json.put("dimension_" + dimension.getKey(), dimension.getValue());
        }
        return json;
    }

    JSONObject toJson() throws JSONException {
        // Subclasses call this and then overwrite or add keys, so the "goal" type set by baseData
        // is only a default.
        JSONObject json = baseData(optimizely, "goal");
        json.put("goal_id", goalId);
        json.put("event", description);
        return json;
    }

    public String toLogData() {
        return toIntegrationData().toString();
    }

    public JSONObject toIntegrationData() {
        try {
            return toJson();
        } catch (JSONException e) {
            optimizely.log(true, "GoalEvent", "Error building goal event json");
            // On failure, toLogData yields "{}" rather than null.
            return new JSONObject();
        }
    }
}
