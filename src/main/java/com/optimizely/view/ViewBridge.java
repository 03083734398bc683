package com.optimizely.view;

import com.optimizely.EditorModule;
import com.optimizely.Optimizely;

/**
 * Links the live variables and view goals to the editor.
 */
public class ViewBridge {

    private final Optimizely optimizely;
    private EditorModule editorModule;

    public ViewBridge(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public void setEditorModule(EditorModule editorModule) {
        this.editorModule = editorModule;
    }

    public void refresh() {
    }
}
