/*
 * Keeps the view and editor modules that the setters hand it, plus the SDK instance from
 * construction. Each setter replaces the earlier value, and nothing here reads the fields.
 */
package com.optimizely.runtime;

import com.optimizely.EditorModule;
import com.optimizely.Optimizely;
import com.optimizely.ViewModule;

/**
 * Holds the modules that see the app's activities, for the experiment manager.
 */
public class ActivityTracker {

    private final Optimizely optimizely;
    private ViewModule viewModule;
    private EditorModule editorModule;

    public ActivityTracker(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public void setViewModule(ViewModule viewModule) {
        this.viewModule = viewModule;
    }

    public void setEditorModule(EditorModule editorModule) {
        this.editorModule = editorModule;
    }
}
