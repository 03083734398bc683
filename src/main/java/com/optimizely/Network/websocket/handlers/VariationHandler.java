/*
 * Handles the editor switching variations: it hands the ids in the message to the experiment
 * manager and then refreshes both bridges.
 */
package com.optimizely.Network.websocket.handlers;

import com.google.gson.JsonObject;
import com.optimizely.Network.EditorSocket;
import com.optimizely.Network.websocket.SocketHandler;
import com.optimizely.Optimizely;
import com.optimizely.ViewModule;
import com.optimizely.editor.EditorBridge;
import com.optimizely.view.ViewBridge;

/**
 * changeVariation {"experimentId", "variationId"}: shows that variation on the app.
 */
public class VariationHandler implements SocketHandler {

    private final Optimizely optimizely;
    private final ViewModule viewModule;
    private final EditorBridge editorBridge;
    private final ViewBridge viewBridge;

    public VariationHandler(Optimizely optimizely, ViewModule viewModule, EditorBridge editorBridge, ViewBridge viewBridge) {
        this.optimizely = optimizely;
        this.viewModule = viewModule;
        this.editorBridge = editorBridge;
        this.viewBridge = viewBridge;
    }

    @Override
    public void handle(JsonObject message, EditorSocket socket) {
        // The arguments go in the order variation id, then experiment id; both members must be
        // present and readable as strings.
        optimizely.getExperimentManager().trackEvent(message.get("variationId").getAsString(), message.get("experimentId").getAsString());
        // Both bridges are refreshed after the change, so the experiments, goals and variables are
        // gathered again under the new variation.
        editorBridge.refresh();
        viewBridge.refresh();
    }
}
