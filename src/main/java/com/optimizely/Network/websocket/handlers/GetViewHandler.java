/*
 * Answers the editor's request for a single view by handing the id from the message to the view
 * module.
 */
package com.optimizely.Network.websocket.handlers;

import com.google.gson.JsonObject;
import com.optimizely.Network.EditorSocket;
import com.optimizely.Network.websocket.SocketHandler;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.ViewModule;

/**
 * getView {"id"}: one view, with its changed values.
 */
public class GetViewHandler implements SocketHandler {

    private final Optimizely optimizely;
    private final ViewModule viewModule;
    private final OptimizelyEditorModule editorModule;

    public GetViewHandler(Optimizely optimizely, ViewModule viewModule, OptimizelyEditorModule editorModule) {
        this.optimizely = optimizely;
        this.viewModule = viewModule;
        this.editorModule = editorModule;
    }

    @Override
    public void handle(JsonObject message, EditorSocket socket) {
        // The message must carry an "id" member readable as a string; true asks for the view's
        // changed values as well as its description.
        viewModule.sendViewToSocket(message.get("id").getAsString(), true);
    }
}
