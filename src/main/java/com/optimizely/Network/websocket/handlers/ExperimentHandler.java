/*
 * Answers an editor request by refreshing the editor bridge; neither the message nor the socket is
 * read, so every request does the same work.
 */
package com.optimizely.Network.websocket.handlers;

import com.google.gson.JsonObject;
import com.optimizely.Network.EditorSocket;
import com.optimizely.Network.websocket.SocketHandler;
import com.optimizely.editor.EditorBridge;

/**
 * getAll: the experiments and their code tests.
 */
public class ExperimentHandler implements SocketHandler {

    private final EditorBridge editorBridge;

    public ExperimentHandler(EditorBridge editorBridge) {
        this.editorBridge = editorBridge;
    }

    @Override
    public void handle(JsonObject message, EditorSocket socket) {
        editorBridge.refresh();
    }
}
