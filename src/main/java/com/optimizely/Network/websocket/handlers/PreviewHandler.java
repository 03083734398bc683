/*
 * Switches the app from edit mode into preview by starting the preview manager's preview mode; the
 * message contents are ignored, so every request of this kind has the same effect.
 */
package com.optimizely.Network.websocket.handlers;

import com.google.gson.JsonObject;
import com.optimizely.Network.EditorSocket;
import com.optimizely.Network.websocket.SocketHandler;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;

/**
 * startPreview: leaves edit mode for preview.
 */
public class PreviewHandler implements SocketHandler {

    private final Optimizely optimizely;
    private final OptimizelyEditorModule editorModule;

    public PreviewHandler(Optimizely optimizely, OptimizelyEditorModule editorModule) {
        this.optimizely = optimizely;
        this.editorModule = editorModule;
    }

    @Override
    public void handle(JsonObject message, EditorSocket socket) {
        editorModule.getPreviewManager().startPreviewMode();
    }
}
