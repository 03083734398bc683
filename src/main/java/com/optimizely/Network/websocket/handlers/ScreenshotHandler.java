/*
 * Sends the editor a capture of the current screen through the capturer given at construction.
 */
package com.optimizely.Network.websocket.handlers;

import com.google.gson.JsonObject;
import com.optimizely.Network.EditorSocket;
import com.optimizely.Network.ScreenshotCapturer;
import com.optimizely.Network.websocket.SocketHandler;

/**
 * getAll, getScreenshot: a picture of the screen the app shows.
 */
public class ScreenshotHandler implements SocketHandler {

    private final ScreenshotCapturer capturer;

    public ScreenshotHandler(ScreenshotCapturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public void handle(JsonObject message, EditorSocket socket) {
        // A handler built without a capturer accepts the request and sends nothing back.
        if (capturer != null) {
            capturer.sendToEditor();
        }
    }
}
