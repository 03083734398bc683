/*
 * Switches a code test to the variation the editor chose, then refreshes through the editor
 * bridge.
 */
package com.optimizely.Network.websocket.handlers;

import com.google.gson.JsonObject;
import com.optimizely.Network.EditorSocket;
import com.optimizely.Network.websocket.SocketHandler;
import com.optimizely.Optimizely;
import com.optimizely.editor.EditorBridge;

/**
 * setCodeTest {"experimentId", "variationId"}: runs that variation of a code test.
 */
public class CodeTestHandler implements SocketHandler {

    private final EditorBridge editorBridge;
    private final Optimizely optimizely;

    public CodeTestHandler(EditorBridge editorBridge, Optimizely optimizely) {
        this.editorBridge = editorBridge;
        this.optimizely = optimizely;
    }

    @Override
    public void handle(JsonObject message, EditorSocket socket) {
        // Both keys are required: JsonObject.get returns null for a missing key, so the call fails
        // before setCodeTest runs.
        editorBridge.setCodeTest(message.get("experimentId").getAsString(), message.get("variationId").getAsString());
        editorBridge.refresh();
    }
}
