/*
 * Answers the editor by refreshing the view bridge; neither the message nor the socket is read, so
 * every request triggers the same refresh.
 */
package com.optimizely.Network.websocket.handlers;

import com.google.gson.JsonObject;
import com.optimizely.Network.EditorSocket;
import com.optimizely.Network.websocket.SocketHandler;
import com.optimizely.view.ViewBridge;

/**
 * getAll: the goals and the live variables.
 */
public class GoalsHandler implements SocketHandler {

    private final ViewBridge viewBridge;

    public GoalsHandler(ViewBridge viewBridge) {
        this.viewBridge = viewBridge;
    }

    @Override
    public void handle(JsonObject message, EditorSocket socket) {
        viewBridge.refresh();
    }
}
