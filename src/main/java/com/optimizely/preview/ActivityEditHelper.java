/*
 * Keeps the SDK and editor module in static fields that install sets, then hooks every resumed
 * activity. The editor module's gesture watcher is attached to the activity's root view. In edit
 * mode, a screenshot the module already holds is sent to the editor.
 */
package com.optimizely.preview;

import android.app.Activity;

import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.OptimizelyRunningMode;
import com.optimizely.ViewModule;

/**
 * Instruments each activity the app resumes: its root view watches for the preview gesture, and
 * in edit mode the editor gets the screen.
 */
public class ActivityEditHelper {

    /**
     * Static, so a single install serves every activity; a second install replaces the earlier
     * modules. The view module passed to install is not kept.
     */
    private static Optimizely optimizely;
    private static OptimizelyEditorModule editorModule;

    public static void install(Optimizely optimizely, ViewModule viewModule, OptimizelyEditorModule editorModule) {
        ActivityEditHelper.optimizely = optimizely;
        ActivityEditHelper.editorModule = editorModule;
    }

    public static void onActivityResumed(Activity activity) {
        // Before install, or after install with no editor module, resuming an activity changes
        // nothing.
        if (editorModule == null) {
            return;
        }
        // The gesture is enabled again on every resume, on the root of the activity's decor view.
        editorModule.enableGesture(activity.getWindow().getDecorView().getRootView());
        // A screenshot is sent only in edit mode and only when the module already has one; nothing
        // here takes a new one.
        if (Optimizely.getRunningMode() == OptimizelyRunningMode.EDIT && editorModule.getScreenshot() != null) {
            editorModule.sendScreenShotToEditor();
        }
    }

    /**
     * Nothing to undo: the activity's views go with it.
     */
    public static void onActivityPaused(Activity activity) {
    }
}
