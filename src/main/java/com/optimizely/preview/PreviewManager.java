/*
 * Switches Optimizely between edit, preview and normal mode, and stores preview settings as a JSON
 * string. Each mode switch follows the same order: it tears down edit mode where needed, marks the
 * start state RESTARTING, sets the new mode, tells the integration manager of the change and hands
 * off to AppRestarter. The pending intent kept here decides how AppRestarter relaunches the app.
 * parseSettings, saveSettings and loadSettings convert between a string map and the stored JSON.
 */
package com.optimizely.preview;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.optimizely.EditInfoActivity;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.OptimizelyRunningMode;
import com.optimizely.PreviewExpsActivity;
import com.optimizely.ViewModule;
import com.optimizely.runtime.KeyValueStore;
import com.optimizely.runtime.UserDataStoreFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Manages preview state: switches between edit, preview and normal mode and stores preview settings. */
public class PreviewManager {

    private final Optimizely optimizely;
    private final OptimizelyEditorModule editorModule;
    /**
     * Preview settings are kept under the single key com.optimizely.PREVIEW_SETTINGS as the text
     * of one JSON object.
     */
    private final KeyValueStore settings;
    private final AppRestarter appRestarter;
    /**
     * Fixed at construction and only reported by isPreviewEnabled; no method here checks it.
     */
    private final boolean previewEnabled;
    private ViewModule activityProvider;

    /**
     * Stores pendingIntent
     */
    private PendingIntent pendingIntent;

    public PreviewManager(Optimizely optimizely,
                          OptimizelyEditorModule editorModule,
                          ViewModule activityProvider,
                          boolean previewEnabled) {
        this.optimizely = optimizely;
        this.editorModule = editorModule;
        this.activityProvider = activityProvider;
        this.settings = UserDataStoreFactory.create(this.optimizely.getContext());
        this.appRestarter = new AppRestarter(optimizely, editorModule, "OptimizelyPreview");
        this.previewEnabled = previewEnabled;
    }

    /**
     * AppRestarter reads this through the editor module's preview manager. While it is null, the
     * default, the app is relaunched from its launch intent instead of by an alarm.
     */
    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    /**
     * Copies each top-level key into a map, with getString giving non-string values in string
     * form; for example {"exp1":"var2"} gives exp1=var2. Any JSONException, as on malformed text,
     * returns a new empty map and drops the entries already read.
     */
    public Map<String, String> parseSettings(String rawSettings) {
        try {
            JSONObject settingsObj = new JSONObject(rawSettings);
            Iterator<String> iterator = settingsObj.keys();

            Map<String, String> map = new HashMap<String, String>(settingsObj.length());
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = settingsObj.getString(key);
                map.put(key, value);
            }
            return map;
        } catch (JSONException ignored) {
            return new HashMap<String, String>();
        }
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }


    /**
     * Writes one JSON object that replaces any saved settings; an empty map stores {}. If put
     * fails for an entry, it logs and returns false before writing, so the stored settings stay
     * unchanged.
     */
    public boolean saveSettings(Map<String, String> map) {
        JSONObject settings = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                settings.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                optimizely.logDebugMessage(PreviewExpsActivity.class.getSimpleName(),
                        "Unable to preview exp: %s var: %s", entry.getKey(), entry.getValue());
                return false;
            }
        }

        this.settings.putString("com.optimizely.PREVIEW_SETTINGS", settings.toString());
        return true;
    }

    /**
     * The old mode is read just before setRunningMode so that listeners see the real transition,
     * for example EDIT to PREVIEW. The restart itself happens later, in the posted Handler task.
     */
    public void startPreviewMode() {
        if (Optimizely.getRunningMode() == OptimizelyRunningMode.EDIT) {
            editorModule.tearDownEditMode();
        }

        // Force restart
        optimizely.setStartState(Optimizely.OptimizelyStartState.RESTARTING);

        // Set Optimizely running mode
        OptimizelyRunningMode oldMode = Optimizely.getRunningMode();
        optimizely.setRunningMode(OptimizelyRunningMode.PREVIEW);
        optimizely.getIntegrationManager().onRunningModeChanged(oldMode, OptimizelyRunningMode.PREVIEW);

        // Activate preview
        appRestarter.restartApp();
    }

    public void startEditMode() {
        // Does nothing unless Optimizely is started. Unlike the other switches, it has no edit
        // mode to tear down.
        if (optimizely.isStarted()) {
            // Already in edit mode
            if (optimizely.isEditMode()) {
                return;
            }

            // Force restart
            optimizely.setStartState(Optimizely.OptimizelyStartState.RESTARTING);

            // Set optimizely running mode
            OptimizelyRunningMode oldMode = Optimizely.getRunningMode();
            optimizely.setRunningMode(OptimizelyRunningMode.EDIT);
            optimizely.getIntegrationManager().onRunningModeChanged(oldMode, OptimizelyRunningMode.EDIT);

            // Activate editor module
            appRestarter.restartApp();
        }
    }

    public void startNormalMode() {
        if (Optimizely.getRunningMode() == OptimizelyRunningMode.EDIT) {
            editorModule.tearDownEditMode();
        }

        // Force restart
        optimizely.setStartState(Optimizely.OptimizelyStartState.RESTARTING);

        // Set Optimizely running mode
        OptimizelyRunningMode oldMode = Optimizely.getRunningMode();
        optimizely.setRunningMode(OptimizelyRunningMode.NORMAL);
        // The user's own variations again, not those forced in preview
        optimizely.getExperimentManager().reset();
        optimizely.getIntegrationManager().onRunningModeChanged(oldMode, OptimizelyRunningMode.NORMAL);

        // Restart in normal mode
        appRestarter.restartApp();
    }

    public boolean clearSettings() {
        // Always reports true; the store's result is not checked.
        settings.remove("com.optimizely.PREVIEW_SETTINGS");
        return true;
    }

    /**
     * Open PreviewExpsActivity from the current activity provider
     */
    public void openPreviewExps() {
        Activity activity = null;
        // Nothing opens without a provider or a foreground activity; starting from an activity
        // needs no new-task flag.
        if (activityProvider != null) activity = activityProvider.getForegroundActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, PreviewExpsActivity.class);
            activity.startActivity(intent);
        }

    }

    public void openEditInfo() {
        Activity activity = null;
        if (activityProvider != null) activity = activityProvider.getForegroundActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, EditInfoActivity.class);
            activity.startActivity(intent);
        }
    }

    public Map<String, String> loadSettings() {
        // The {} default makes a store that was never saved or was cleared load as an empty map.
        String json = settings.getString("com.optimizely.PREVIEW_SETTINGS", "{}");
        return parseSettings(json);
    }

    public boolean isPreviewEnabled() {
        return previewEnabled;
    }
}
