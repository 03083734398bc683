/*
 * Draws a translucent box over the view the editor names, on the root view's overlay, after wiping
 * whatever the overlay held, so at most one highlight shows at a time.
 */
package com.optimizely.Network.websocket.handlers;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import com.google.gson.JsonObject;
import com.optimizely.Network.EditorSocket;
import com.optimizely.Network.websocket.SocketHandler;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.OptimizelyViewModule;

/**
 * highlightView {"id"}: outlines one of the app's views, and only that one.
 */
public class HighlightViewHandler implements SocketHandler {

    /** A see-through orange over the view. */
    private static final int HIGHLIGHT = 0x66FF9800;

    public HighlightViewHandler() {
    }

    @Override
    public void handle(JsonObject message, EditorSocket socket) {
        OptimizelyEditorModule editorModule = (OptimizelyEditorModule) socket.getOptimizely().getEditorModule();
        OptimizelyViewModule viewModule = (OptimizelyViewModule) editorModule.getViewModule();
        View root = viewModule.getCurrentRootView();
        if (root == null) {
            return;
        }
        // Because the overlay is cleared before the lookup, an id with no view on screen just
        // removes the previous highlight.
        root.getOverlay().clear();
        View view = viewModule.getViews().findView(message.get("id").getAsString());
        if (view != null) {
            ColorDrawable highlight = new ColorDrawable(HIGHLIGHT);
            int[] viewOnScreen = new int[2];
            int[] rootOnScreen = new int[2];
            view.getLocationOnScreen(viewOnScreen);
            root.getLocationOnScreen(rootOnScreen);
            // The overlay draws in the root's coordinates, so both screen positions are
            // subtracted: a view at (120, 300) under a root at (0, 75) gets bounds (120, 225, 120
            // + width, 225 + height).
            highlight.setBounds(viewOnScreen[0] - rootOnScreen[0], viewOnScreen[1] - rootOnScreen[1],
                    viewOnScreen[0] - rootOnScreen[0] + view.getWidth(), viewOnScreen[1] - rootOnScreen[1] + view.getHeight());
            root.getOverlay().add(highlight);
        }
    }
}
