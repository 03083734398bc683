package com.optimizely;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.optimizely.Network.EditorSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Stand-in for the editor, a server that commands the device: it holds the app's websocket on
 * loopback, sends the commands a test gives it and records the app's messages. It points the
 * SDK's editor host setting at itself.
 */
public class EditorServer {

    private final MockWebServer server = new MockWebServer();
    private final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private volatile WebSocket socket;

    public EditorServer() throws IOException {
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                socket = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(new JsonParser().parse(text).getAsJsonObject());
            }
        }));
        server.start(InetAddress.getLoopbackAddress(), 0);
        EditorSocket.host = "127.0.0.1:" + server.getPort();
        System.setProperty("com.optimizely.EDITOR_HOST", EditorSocket.host);
        System.setProperty("com.optimizely.EDITOR_SCHEME", "ws");
    }

    public boolean isConnected() {
        return socket != null;
    }

    /** Sends the app a command, such as {"action":"getAll"}. */
    public void send(String command) {
        socket.send(command);
    }

    /** The app's messages, oldest first. */
    public List<JsonObject> received() {
        return received;
    }

    /** The last message of this action the app sent, or null. */
    public JsonObject last(String action) {
        JsonObject last = null;
        for (JsonObject message : received) {
            if (action.equals(message.get("action").getAsString())) {
                last = message;
            }
        }
        return last;
    }

    public void stop() throws IOException {
        if (socket != null) {
            socket.close(1000, "done");
        }
        server.shutdown();
    }
}
