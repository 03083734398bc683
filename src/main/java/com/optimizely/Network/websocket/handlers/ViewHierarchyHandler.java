/*
 * Answers the editor's request for the screen's view tree by passing the view module's current
 * root view, together with the core object and both modules, to the module's sendViewHierarchy.
 */
package com.optimizely.Network.websocket.handlers;

import com.google.gson.JsonObject;
import com.optimizely.Network.EditorSocket;
import com.optimizely.Network.websocket.SocketHandler;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.ViewModule;

/**
 * getAll: the views of the screen the app shows.
 */
public class ViewHierarchyHandler implements SocketHandler {

    private final Optimizely optimizely;
    private final ViewModule viewModule;
    private final OptimizelyEditorModule editorModule;

    public ViewHierarchyHandler(Optimizely optimizely, ViewModule viewModule, OptimizelyEditorModule editorModule) {
        this.optimizely = optimizely;
        this.viewModule = viewModule;
        this.editorModule = editorModule;
    }

    @Override
    public void handle(JsonObject message, EditorSocket socket) {
        // The root is read when the request arrives, so a later screen change shows up only after
        // another request.
        viewModule.sendViewHierarchy(viewModule.getCurrentRootView(), optimizely, viewModule, editorModule);
    }
}
