/*
 * Sets a live variable from the editor's name and value, both read as strings, and then refreshes
 * the view bridge.
 */
package com.optimizely.Network.websocket.handlers;

import com.google.gson.JsonObject;
import com.optimizely.Network.EditorSocket;
import com.optimizely.Network.websocket.SocketHandler;
import com.optimizely.Optimizely;
import com.optimizely.view.ViewBridge;

/**
 * setVariable {"name", "value"}: gives a live variable a value.
 */
public class VariableHandler implements SocketHandler {

    private final ViewBridge viewBridge;
    private final Optimizely optimizely;

    public VariableHandler(ViewBridge viewBridge, Optimizely optimizely) {
        this.viewBridge = viewBridge;
        this.optimizely = optimizely;
    }

    @Override
    public void handle(JsonObject message, EditorSocket socket) {
        viewBridge.setVariable(message.get("name").getAsString(), message.get("value").getAsString());
        // The refresh comes after the set, so what the bridge reports already carries the new
        // value.
        viewBridge.refresh();
    }
}
