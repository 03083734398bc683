/*
 * Answers any message it is registered for with an "activeView" reply naming the foreground
 * activity's class. The message's own contents are ignored, so every request gets the same kind of
 * reply built from the view module's current state.
 */
package com.optimizely.Network.websocket.handlers;

import com.google.gson.JsonObject;
import com.optimizely.Network.EditorSocket;
import com.optimizely.Network.websocket.SocketHandler;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.ViewModule;

import java.util.HashMap;
import java.util.Map;

/**
 * getAll: the activity the app shows.
 */
public class ActiveViewHandler implements SocketHandler {

    private final OptimizelyEditorModule editorModule;
    private final ViewModule viewModule;

    public ActiveViewHandler(OptimizelyEditorModule editorModule, ViewModule viewModule) {
        this.editorModule = editorModule;
        this.viewModule = viewModule;
    }

    @Override
    public void handle(JsonObject message, EditorSocket socket) {
        Map<String, Object> active = new HashMap<String, Object>();
        active.put("action", "activeView");
        // With no foreground activity the map is still sent, holding null under "activity".
        active.put("activity", viewModule.getForegroundActivity() == null ? null : viewModule.getForegroundActivity().getClass().getName());
        editorModule.sendMap(active);
    }
}
