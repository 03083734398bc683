/*
 * On any message it is registered for, asks the preview manager to return the app to normal mode;
 * the message contents are not read.
 */
package com.optimizely.Network.websocket.handlers;

import com.google.gson.JsonObject;
import com.optimizely.Network.EditorSocket;
import com.optimizely.Network.websocket.SocketHandler;
import com.optimizely.OptimizelyEditorModule;

/**
 * editorDisconnected: back to normal mode.
 */
public class DisconnectHandler implements SocketHandler {

    private final OptimizelyEditorModule editorModule;

    public DisconnectHandler(OptimizelyEditorModule editorModule) {
        this.editorModule = editorModule;
    }

    @Override
    public void handle(JsonObject message, EditorSocket socket) {
        editorModule.getPreviewManager().startNormalMode();
    }
}
