/*
 * Records the variation picked for each code test and, on refresh, sends every experiment from the
 * experiment manager to the editor module as one message. Refresh does nothing until
 * setEditorModule has been called and the SDK is in edit mode. setCodeTest works without either,
 * because it goes straight to the experiment manager.
 */
package com.optimizely.editor;

import com.optimizely.EditorModule;
import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.JSON.OptimizelyVariation;
import com.optimizely.Optimizely;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Links the code-level experiments to the editor: in edit mode, refresh sends it the experiments,
 * with the variation each shows, and the variations chosen for code tests.
 */
public class EditorBridge {

    private final Optimizely optimizely;
    /**
     * Experiment id to the variation id last picked for it; calling setCodeTest again for the same
     * experiment replaces the earlier pick.
     */
    private final Map<String, String> codeTests = new HashMap<String, String>();
    private EditorModule editorModule;

    public EditorBridge(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public void setEditorModule(EditorModule editorModule) {
        this.editorModule = editorModule;
    }

    /**
     * Runs this variation of a code test's experiment.
     */
    public void setCodeTest(String experimentId, String variationId) {
        codeTests.put(experimentId, variationId);
        // The variation id goes in as the event name and the experiment id as its value.
        // ExperimentManager.trackEvent takes such a pair as a forced variation and buckets the
        // user again.
        optimizely.getExperimentManager().trackEvent(variationId, experimentId);
    }

    public void refresh() {
        // Without an editor module, or outside edit mode, no message is built.
        if (editorModule == null || !optimizely.isEditMode()) {
            return;
        }
        List<Map<String, Object>> experiments = new ArrayList<Map<String, Object>>();
        for (OptimizelyExperiment experiment : optimizely.getExperimentManager().getExperiments().values()) {
            Map<String, Object> description = new HashMap<String, Object>();
            description.put("id", experiment.getExperimentId());
            description.put("description", experiment.getDescription());
            // Null when the user is in no variation of this experiment, for example because it is
            // not running.
            description.put("activeVariation", experiment.getActiveVariation() == null ? null : experiment.getActiveVariation().getVariationId());
            List<String> variations = new ArrayList<String>();
            for (OptimizelyVariation variation : experiment.getVariations()) {
                variations.add(variation.getVariationId());
            }
            description.put("variations", variations);
            experiments.add(description);
        }
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("action", "experiments");
        message.put("experiments", experiments);
        // A copy is sent, so later setCodeTest calls do not change the map already handed to
        // sendMap.
        message.put("codeTests", new HashMap<String, String>(codeTests));
        editorModule.sendMap(message);
    }
}
