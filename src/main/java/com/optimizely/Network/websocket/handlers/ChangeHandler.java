/*
 * Reports the view changes recorded so far as a "changes" reply. When the incoming action is
 * clearChanges, it clears them first, so the reply lists what remains after clearing. Any other
 * action registered to it only reports.
 */
package com.optimizely.Network.websocket.handlers;

import com.google.gson.JsonObject;
import com.optimizely.Network.EditorSocket;
import com.optimizely.Network.websocket.SocketHandler;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.OptimizelyViewModule;
import com.optimizely.ViewModule;

import java.util.HashMap;
import java.util.Map;

/**
 * getAll: the view changes made so far; clearChanges: undoes them all.
 */
public class ChangeHandler implements SocketHandler {

    private final Optimizely optimizely;
    private final OptimizelyEditorModule editorModule;
    private final ViewModule viewModule;

    public ChangeHandler(Optimizely optimizely, OptimizelyEditorModule editorModule, ViewModule viewModule) {
        this.optimizely = optimizely;
        this.editorModule = editorModule;
        this.viewModule = viewModule;
    }

    @Override
    public void handle(JsonObject message, EditorSocket socket) {
        // Assumes the view module is an OptimizelyViewModule; any other module throws
        // ClassCastException here.
        OptimizelyViewModule views = (OptimizelyViewModule) viewModule;
        if ("clearChanges".equals(message.get("action").getAsString())) {
            // Clearing before reading lets the editor see the cleared state in the same reply.
            views.getViews().clearChanges();
        }
        Map<String, Object> changes = new HashMap<String, Object>();
        changes.put("action", "changes");
        changes.put("changes", views.getViews().getChanges());
        editorModule.sendMap(changes);
    }
}
