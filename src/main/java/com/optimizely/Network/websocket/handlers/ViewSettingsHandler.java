/*
 * Answers the editor by having the view module send the fonts the views can use; the incoming
 * message is not read.
 */
package com.optimizely.Network.websocket.handlers;

import com.google.gson.JsonObject;
import com.optimizely.Network.EditorSocket;
import com.optimizely.Network.websocket.SocketHandler;
import com.optimizely.ViewModule;

/**
 * getAll: the fonts the app's views can use.
 */
public class ViewSettingsHandler implements SocketHandler {

    private final ViewModule viewModule;

    public ViewSettingsHandler(ViewModule viewModule) {
        this.viewModule = viewModule;
    }

    @Override
    public void handle(JsonObject message, EditorSocket socket) {
        viewModule.sendFonts();
    }
}
