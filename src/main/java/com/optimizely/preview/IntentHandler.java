/*
 * Routes a launch intent with the optimizely scheme by its host: preview opens the experiments
 * list, while edit and info go to the editor module's PreviewManager. Any other host is logged.
 */
package com.optimizely.preview;

import android.content.Intent;
import android.net.Uri;

import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;

/**
 * Reads the intent an activity was launched with: optimizely://preview, optimizely://edit and
 * optimizely://info are the ways into preview mode (through its experiments list), edit mode and
 * the edit-mode info screen. The intent is read once.
 */
public class IntentHandler {

    public static final String SCHEME = "optimizely";

    public static void handle(Intent intent, Optimizely optimizely, OptimizelyEditorModule editorModule) {
        // A null intent or an intent without data is ignored.
        Uri data = intent == null ? null : intent.getData();
        // Another scheme, or an editor module with no preview manager, leaves the intent
        // untouched.
        if (data == null || !SCHEME.equals(data.getScheme()) || editorModule.getPreviewManager() == null) {
            return;
        }
        // The intent's data is cleared before dispatch, so handling the same intent again stops at
        // the null-data check.
        intent.setData(null);
        PreviewManager previewManager = editorModule.getPreviewManager();
        // String.valueOf turns a missing host into the text null, which reaches the default case
        // instead of failing in the switch.
        switch (String.valueOf(data.getHost())) {
            case "preview":
                // the experiments list, whose Done restarts the app in preview mode
                editorModule.launchPreviewActivity(null);
                break;
            case "edit":
                previewManager.startEditMode();
                break;
            case "info":
                previewManager.openEditInfo();
                break;
            default:
                // The intent's data is already cleared, so an unknown link is logged once and then
                // forgotten.
                optimizely.log(true, "IntentHandler", "Unknown launch %s", data);
        }
    }
}
