/*
 * Turns the editor's setViewProperty message into a change for the view module, keyed by the
 * view's id and the property's name.
 */
package com.optimizely.Network.websocket.handlers;

import com.google.gson.JsonObject;
import com.optimizely.Network.EditorSocket;
import com.optimizely.Network.websocket.SocketHandler;
import com.optimizely.Optimizely;
import com.optimizely.ViewModule;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setViewProperty {"id", "property", "value"}: changes a property of one of the app's views.
 */
public class SetViewPropertyHandler implements SocketHandler {

    private final Optimizely optimizely;
    private final ViewModule viewModule;

    public SetViewPropertyHandler(Optimizely optimizely, ViewModule viewModule) {
        this.optimizely = optimizely;
        this.viewModule = viewModule;
    }

    @Override
    public void handle(JsonObject message, EditorSocket socket) {
        try {
            // The value is always read as a string and wrapped as {"value": ...}, the shape view
            // changes are kept in, so colours and visibilities arrive as text such as "#ff0000" or
            // "gone".
            viewModule.setViewProperty(message.get("id").getAsString(), message.get("property").getAsString(),
                    new JSONObject().put("value", message.get("value").getAsString()));
        } catch (JSONException e) {
            optimizely.log(true, "SetViewPropertyHandler", "Unreadable view property %s", message);
        }
    }
}
