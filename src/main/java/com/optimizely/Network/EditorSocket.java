/*
 * Keeps the live websocket between the app and the editor. connect opens it and greets the editor
 * with the token and device info. Each incoming JSON message is routed by its "action" to the
 * handlers registered under that key, which run on the main thread. Outgoing maps go through
 * sendObject, which either sends at once or, between beginBatch and endBatch, collects them into
 * one "batch" message. After close, a failure or a close from the server, every send throws.
 */
package com.optimizely.Network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.optimizely.Network.websocket.SocketHandler;
import com.optimizely.Optimizely;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The websocket to the editor, at host (setting com.optimizely.EDITOR_HOST, a system property,
 * with the scheme com.optimizely.EDITOR_SCHEME). Each incoming message's "action" names the
 * handlers that get it, on the main thread. Once closed, sending fails with IllegalStateException.
 */
public class EditorSocket {

    /**
     * Public and mutable, and read at each connect, so it must be set before connect to take
     * effect.
     */
    public static String host = System.getProperty("com.optimizely.EDITOR_HOST", "editor.optimizely.com");

    private static final Gson gson = new Gson();

    private final String apiToken;
    private final Map<String, Object> deviceInfo;
    private final Optimizely optimizely;
    /**
     * Lists keep registration order, and a handler added twice under one key runs twice.
     */
    private final Map<String, List<SocketHandler>> handlers = new HashMap<String, List<SocketHandler>>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebSocket webSocket;
    private volatile boolean closed;
    /**
     * Non-null only between beginBatch and endBatch; guarded by this object's lock.
     */
    private JsonArray batch;

    public EditorSocket(String apiToken, Map<String, Object> deviceInfo, Optimizely optimizely) {
        this.apiToken = apiToken;
        this.deviceInfo = deviceInfo;
        this.optimizely = optimizely;
    }

    public Optimizely getOptimizely() {
        return optimizely;
    }

    public void addHandler(String key, SocketHandler handler) {
        if (!handlers.containsKey(key)) {
            handlers.put(key, new ArrayList<SocketHandler>());
        }
        handlers.get(key).add(handler);
    }

    public void connect() {
        String scheme = System.getProperty("com.optimizely.EDITOR_SCHEME", "wss");
        Request request = new Request.Builder().url(scheme + "://" + host + "/socket").build();
        webSocket = optimizely.getHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                Map<String, Object> hello = new HashMap<String, Object>();
                hello.put("action", "connect");
                hello.put("token", apiToken);
                hello.put("device", deviceInfo);
                socket.send(gson.toJson(hello));
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                final JsonObject message = new JsonParser().parse(text).getAsJsonObject();
                // A message without an "action" key, or text that is not a JSON object, throws
                // here on the socket's thread.
                final List<SocketHandler> keyHandlers = handlers.get(message.get("action").getAsString());
                if (keyHandlers == null) {
                    optimizely.log(true, "EditorSocket", "No handler for %s", message.get("action"));
                    return;
                }
                // Posting to the main looper makes handlers run there in registration order, after
                // onMessage has returned.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (SocketHandler handler : keyHandlers) {
                            handler.handle(message, EditorSocket.this);
                        }
                    }
                });
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                closed = true;
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                closed = true;
                optimizely.log(true, "EditorSocket", "Editor socket failed: %s", t.getMessage());
            }
        });
    }

    public void send(Map<String, Object> map) {
        sendObject(gson.toJsonTree(map).getAsJsonObject());
    }

    public synchronized void sendObject(JsonObject json) {
        // webSocket is null until connect, so sending before connect fails the same way as sending
        // after close.
        if (closed || webSocket == null) {
            throw new IllegalStateException("The editor socket is closed");
        }
        if (batch != null) {
            batch.add(json);
        } else {
            webSocket.send(json.toString());
        }
    }

    public synchronized void beginBatch() {
        // Calling this again replaces the array, so messages collected before the second call are
        // never sent.
        batch = new JsonArray();
    }

    /**
     * Sends the messages since beginBatch as one.
     */
    public synchronized void endBatch() throws IOException {
        JsonArray messages = batch;
        // Cleared before sendObject runs, so the batch message goes straight to the socket instead
        // of being appended to itself. For example, beginBatch, two sends, then endBatch delivers
        // one message: {"action":"batch","messages":[a,b]}.
        batch = null;
        if (messages != null) {
            JsonObject message = new JsonObject();
            message.addProperty("action", "batch");
            message.add("messages", messages);
            sendObject(message);
        }
    }

    public void close() {
        // Set before closing so that sends made while the close is in progress already throw. 1000
        // is the WebSocket code for a normal closure.
        closed = true;
        if (webSocket != null) {
            webSocket.close(1000, "closed");
        }
    }
}
