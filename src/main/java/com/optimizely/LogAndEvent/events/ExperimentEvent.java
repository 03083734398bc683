/*
 * Turns an experiment activation into the JSON string stored for upload. It takes the shared base
 * fields from GoalEvent.baseData with type "experiment" and adds the experiment id and, when one
 * is set, the variation id.
 */
package com.optimizely.LogAndEvent.events;

import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.Optimizely;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activation of an experiment for this user: the experiment and the variation bucketed into.
 */
public class ExperimentEvent {

    private final Optimizely optimizely;
    private final OptimizelyExperiment experiment;

    public ExperimentEvent(Optimizely optimizely, OptimizelyExperiment experiment) {
        this.optimizely = optimizely;
        this.experiment = experiment;
    }

    public String toEventData() {
        try {
            JSONObject json = GoalEvent.baseData(optimizely, "experiment");
            json.put("experiment_id", experiment.getExperimentId());
            // An experiment without a bucketed variation still yields an event, just without
            // variation_id.
            if (experiment.getActiveVariation() != null) {
                json.put("variation_id", experiment.getActiveVariation().getVariationId());
            }
            return json.toString();
        } catch (JSONException e) {
            optimizely.log(true, "ExperimentEvent", "Error building experiment event json");
            // Callers get null, never a partial JSON string, when building fails.
            return null;
        }
    }
}
