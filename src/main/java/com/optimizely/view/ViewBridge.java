/*
 * Collects named variable values as the app sets them. On refresh it sends the editor one map
 * holding action goals, a list describing every goal from the experiment manager, and the
 * variables.
 */
package com.optimizely.view;

import com.optimizely.EditorModule;
import com.optimizely.JSON.OptimizelyGoal;
import com.optimizely.Optimizely;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Links the live variables and the goals to the editor: in edit mode, refresh sends it the goals
 * and the variables' values.
 */
public class ViewBridge {

    private final Optimizely optimizely;
    private final Map<String, String> variables = new HashMap<String, String>();
    private EditorModule editorModule;

    public ViewBridge(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public void setEditorModule(EditorModule editorModule) {
        this.editorModule = editorModule;
    }

    public void setVariable(String name, String value) {
        // A second value for the same name replaces the first.
        variables.put(name, value);
    }

    public void refresh() {
        // Without an editor, or outside edit mode, nothing is built or sent.
        if (editorModule == null || !optimizely.isEditMode()) {
            return;
        }
        List<Map<String, Object>> goals = new ArrayList<Map<String, Object>>();
        for (OptimizelyGoal goal : optimizely.getExperimentManager().getGoals()) {
            Map<String, Object> description = new HashMap<String, Object>();
            description.put("id", goal.getId());
            description.put("event", goal.getEvent());
            description.put("type", goal.getType());
            description.put("elementIds", goal.getElementIds());
            goals.add(description);
        }
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("action", "goals");
        message.put("goals", goals);
        // Sent as a copy, so later setVariable calls don't change a message already handed over.
        message.put("variables", new HashMap<String, String>(variables));
        editorModule.sendMap(message);
    }
}
