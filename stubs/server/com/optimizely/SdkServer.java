package com.optimizely;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the SDK's servers, on loopback: the CDN that serves each project's data file and
 * its kill-switch answer and the variations' assets, the event log (GET /event), the metrics (POST /metrics) and the error
 * logs (POST /log). It records what it receives and points the SDK's URL settings at itself.
 */
public class SdkServer {

    private final HttpServer server;
    private final Map<String, String> dataFiles = new ConcurrentHashMap<>();
    private final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
    private final List<String> metrics = new CopyOnWriteArrayList<>();
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> assets = new ConcurrentHashMap<>();
    private final List<String> assetRequests = new CopyOnWriteArrayList<>();
    private volatile boolean enabled = true;
    private volatile int eventStatus = 204;
    private final AtomicInteger eventsToAccept = new AtomicInteger(Integer.MAX_VALUE);

    public SdkServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mobile/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String projectId = path.length > 2 ? path[2] : "";
            if (exchange.getRequestURI().getPath().endsWith("/action.json")) {
                reply(exchange, 200, "{\"enabled\":" + enabled + "}");
            } else if (dataFiles.containsKey(projectId)) {
                reply(exchange, 200, dataFiles.get(projectId));
            } else {
                reply(exchange, 404, "");
            }
        });
        server.createContext("/assets/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/assets/".length());
            assetRequests.add(name);
            byte[] asset = assets.get(name);
            exchange.sendResponseHeaders(asset == null ? 404 : 200, asset == null ? -1 : asset.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (asset != null) {
                    out.write(asset);
                }
            }
        });
        server.createContext("/event", exchange -> {
            if (eventsToAccept.getAndDecrement() <= 0) {
                exchange.close();
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
            if (eventStatus < 300) {
                events.add(params);
            }
            reply(exchange, eventStatus, "");
        });
        server.createContext("/metrics", exchange -> {
            metrics.add(body(exchange));
            reply(exchange, 200, "");
        });
        server.createContext("/log", exchange -> {
            logs.add(body(exchange));
            reply(exchange, 200, "");
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("com.optimizely.CDN_URL", base);
        System.setProperty("com.optimizely.EVENT_URL", base + "/event");
        System.setProperty("com.optimizely.METRICS_URL", base + "/metrics");
        System.setProperty("com.optimizely.LOG_URL", base + "/log");
    }

    private static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Serves this data file for the project. */
    public void putDataFile(String projectId, String json) {
        dataFiles.put(projectId, json);
    }

    /** Serves this asset at url(name). */
    public void putAsset(String name, byte[] bytes) {
        assets.put(name, bytes);
    }

    public String assetUrl(String name) {
        return System.getProperty("com.optimizely.CDN_URL") + "/assets/" + name;
    }

    /** The names of the assets asked for, one entry a request. */
    public List<String> assetRequests() {
        return assetRequests;
    }

    /** The kill switch: false refuses every project's start. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The status /event answers with; only a 2xx request is recorded. */
    public void setEventStatus(int status) {
        eventStatus = status;
    }

    /** Takes this many more /event requests, then drops the connection of each one after them. */
    public void acceptEvents(int count) {
        eventsToAccept.set(count);
    }

    /** The query parameters of each /event request received. */
    public List<Map<String, String>> events() {
        return events;
    }

    /** The bodies of the metrics POSTs. */
    public List<String> metrics() {
        return metrics;
    }

    /** The bodies of the error-log POSTs. */
    public List<String> logs() {
        return logs;
    }

    public void stop() {
        server.stop(0);
    }
}
