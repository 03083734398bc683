/*
 * One callback per editor message. The socket passed in also lets a handler reply or reach
 * Optimizely.
 */
package com.optimizely.Network.websocket;

import com.google.gson.JsonObject;
import com.optimizely.Network.EditorSocket;

/**
 * Handles the editor's messages of the keys it is registered under.
 */
public interface SocketHandler {
    void handle(JsonObject message, EditorSocket socket);
}
