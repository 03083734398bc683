package com.optimizely.editor;

import com.optimizely.EditorModule;
import com.optimizely.Optimizely;

/**
 * Links the code-level experiments to the editor.
 */
public class EditorBridge {

    private final Optimizely optimizely;
    private EditorModule editorModule;

    public EditorBridge(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public void setEditorModule(EditorModule editorModule) {
        this.editorModule = editorModule;
    }

    public void refresh() {
    }
}
