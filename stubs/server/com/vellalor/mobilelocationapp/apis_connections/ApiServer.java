package com.vellalor.mobilelocationapp.apis_connections;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's API server, on loopback, holding everything in memory: users by e-mail
 * and password or by social id, with their SIM serial; mobile numbers; a random 5-character code
 * per phone and per e-mail activation, which codeSentTo/emailCodeOf give a test as the SMS or the
 * e-mail would reach the user; the message and resend limits; the user and e-mail states; token
 * expiry; forgotten passwords; the service codes; and contact backups. It points the app's
 * api_base_url setting at itself.
 */
public class ApiServer {

    static final int MESSAGES = 3;
    /** The codes a user may be sent, the first one included, as resend_code_count counts them. */
    static final int RESENDS = 3;
    static final int WRONG_CODES = 3;

    public static class User {
        public String id, email, password, socialId, fullName, mobile, simSerial;
        public String status = "pending_activation", emailStatus = "pending_activation";
        public String phoneCode, emailCode;
        public Double latitude, longitude;
        public int sentMessages, resends, wrongCodes, wrongEmailCodes, verificationType = 1;
        public List<String> serviceCodes;
        public final List<JsonObject> backups = new ArrayList<>();
        final List<String> backupDates = new ArrayList<>();
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final List<String> resetRequests = new ArrayList<>();
    private boolean tokensExpired;

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("api_base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public void stop() {
        server.stop(0);
    }

    /** The activation code last texted to this mobile number, as its SMS reads ("code: XXXXX"). */
    public synchronized String codeSentTo(String mobile) {
        for (User user : users.values()) {
            if (mobile.equals(user.mobile)) {
                return user.phoneCode;
            }
        }
        return null;
    }

    /** The e-mail activation code last sent to this address. */
    public synchronized String emailCodeOf(String email) {
        User user = byEmail(email);
        return user == null ? null : user.emailCode;
    }

    public synchronized User user(String email) {
        return byEmail(email);
    }

    /** Adds a user as a test needs one; its fields can be set after. */
    public synchronized User addUser(String email, String password, String mobile) {
        User user = new User();
        user.id = String.valueOf(users.size() + 1);
        user.email = email;
        user.password = password;
        user.mobile = mobile;
        user.fullName = "Test User";
        users.put(user.id, user);
        return user;
    }

    /** Keeps a backup of these contacts ({"contacts":[...]}) for the user, dated now. */
    public synchronized void addBackup(User user, JsonObject contacts) {
        user.backups.add(contacts);
        user.backupDates.add(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
    }

    /** Every token given so far expires. */
    public synchronized void expireTokens() {
        tokensExpired = true;
    }

    public synchronized List<String> resetRequests() {
        return resetRequests;
    }

    private User byEmail(String email) {
        for (User user : users.values()) {
            if (email != null && email.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    private User bySocialId(String socialId) {
        for (User user : users.values()) {
            if (socialId != null && socialId.equals(user.socialId)) {
                return user;
            }
        }
        return null;
    }

    /** Five digits for a phone, five letters or digits for an e-mail. */
    private String code(boolean digits) {
        String letters = digits ? "0123456789" : "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            code.append(letters.charAt(random.nextInt(letters.length())));
        }
        return code.toString();
    }

    private String token(User user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), user);
        return token.toString();
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 200);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private static JsonObject error(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 400);
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return reply;
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
    }

    private JsonObject auth(User user, boolean existing) {
        JsonObject data = new JsonObject();
        data.addProperty("token", token(user));
        data.addProperty("user_id", user.id);
        data.addProperty("user_code", "U" + user.id);
        data.addProperty("full_name", user.fullName);
        data.addProperty("mobile", user.mobile);
        data.addProperty("email_status", user.emailStatus);
        data.addProperty("status", user.status);
        data.addProperty("code_request_count", user.resends);
        data.addProperty("verification_type", user.verificationType);
        data.addProperty("existing_user", existing);
        data.addProperty("sent_messages_count", user.sentMessages);
        data.addProperty("remaining_messages_count", MESSAGES - user.sentMessages);
        data.addProperty("has_backup", !user.backups.isEmpty());
        return ok(data);
    }

    private synchronized JsonObject reply(String method, String path, User user, JsonObject body) {
        switch (path) {
            case "login":
                return login(body);
            case "register":
                return register(body);
            case "forget_password": {
                User known = byEmail(text(body, "email"));
                if (known == null) {
                    return error(104, "No account has this e-mail");
                }
                resetRequests.add(known.email);
                return ok(null);
            }
        }
        if (user == null) {
            return error(tokensExpired ? 3 : 102, "Sign in first");
        }
        switch (path) {
            case "activate":
                if ("active".equals(user.status)) {
                    return error(108, "Already active");
                }
                if (!String.valueOf(text(body, "code")).equalsIgnoreCase(user.phoneCode)) {
                    return ++user.wrongCodes >= WRONG_CODES ? error(107, "Too many wrong codes") : error(106, "Wrong code");
                }
                user.status = "active";
                return ok(null);
            case "activate_email":
                if ("active".equals(user.emailStatus)) {
                    return error(108, "Already active");
                }
                if (!String.valueOf(text(body, "code")).equalsIgnoreCase(user.emailCode)) {
                    return ++user.wrongEmailCodes >= WRONG_CODES ? error(131, "Too many wrong codes") : error(109, "Wrong code");
                }
                user.emailStatus = "active";
                return ok(null);
            case "resend": {
                if (user.resends + 2 > RESENDS) {
                    return error(130, "No more codes");
                }
                user.resends++;
                user.sentMessages++;
                user.phoneCode = code(true);
                JsonObject data = new JsonObject();
                data.addProperty("resend_code_count", user.resends + 1);
                return ok(data);
            }
            case "change_mobile": {
                String mobile = text(body, "mobile");
                for (User other : users.values()) {
                    if (other != user && mobile != null && mobile.equals(other.mobile)) {
                        return error(128, "Number taken");
                    }
                }
                if (user.sentMessages >= MESSAGES) {
                    return error(222, "No more messages");
                }
                user.mobile = mobile;
                user.sentMessages++;
                user.phoneCode = code(true);
                JsonObject data = new JsonObject();
                data.addProperty("sent_messages_count", user.sentMessages);
                data.addProperty("remaining_messages_count", MESSAGES - user.sentMessages);
                return ok(data);
            }
            case "codes": {
                List<String> codes = new ArrayList<>();
                for (JsonElement code : body.getAsJsonArray("codes")) {
                    if (code.isJsonNull()) {
                        return error(105, "Four service codes are needed");
                    }
                    codes.add(code.getAsString());
                }
                user.serviceCodes = codes;
                return ok(null);
            }
            case "backups":
                if (method.equals("POST")) {
                    addBackup(user, body);
                    JsonObject data = new JsonObject();
                    data.addProperty("backup_number", String.valueOf(user.backups.size()));
                    data.addProperty("key", code(false));
                    return ok(data);
                }
                if (user.backups.isEmpty()) {
                    return error(137, "No backups");
                }
                JsonArray list = new JsonArray();
                for (int i = user.backups.size(); i >= 1; i--) {
                    JsonObject backup = new JsonObject();
                    backup.addProperty("backup_number", String.valueOf(i));
                    backup.addProperty("numbers_count", String.valueOf(user.backups.get(i - 1).getAsJsonArray("contacts").size()));
                    backup.addProperty("created_at", user.backupDates.get(i - 1));
                    list.add(backup);
                }
                return ok(list);
            default:
                if (path.startsWith("backups/")) {
                    int number = Integer.parseInt(path.substring("backups/".length()));
                    return number < 1 || number > user.backups.size() ? error(137, "No such backup") : ok(user.backups.get(number - 1));
                }
                return error(404, "Unknown call " + path);
        }
    }

    private JsonObject login(JsonObject body) {
        int type = body.get("login_type").getAsInt();
        User user = type == 1 ? byEmail(text(body, "email")) : bySocialId(text(body, "social_id"));
        if (user == null || (type == 1 && !String.valueOf(text(body, "password")).equals(user.password))) {
            return error(101, "Wrong e-mail or password");
        }
        String serial = text(body, "sim_serial");
        if (user.simSerial != null && serial != null && !user.simSerial.equals(serial)) {
            return error(125, "Device serial wrong");
        }
        return auth(user, true);
    }

    private JsonObject register(JsonObject body) {
        String mobile = text(body, "mobile");
        User user = text(body, "social_id") != null ? bySocialId(text(body, "social_id")) : byEmail(text(body, "email"));
        if (user == null) {
            user = byEmail(text(body, "email"));
        }
        for (User other : users.values()) {
            if (other != user && mobile != null && mobile.equals(other.mobile)) {
                return error(128, "Number taken");
            }
        }
        if (user != null && text(body, "social_id") == null && !String.valueOf(text(body, "password")).equals(user.password)) {
            return error(101, "Wrong e-mail or password");
        }
        boolean existing = user != null;
        if (!existing) {
            user = addUser(text(body, "email"), text(body, "password"), mobile);
            user.socialId = text(body, "social_id");
            user.fullName = text(body, "full_name");
            user.simSerial = text(body, "sim_serial");
        }
        if (user.sentMessages >= MESSAGES) {
            return error(222, "No more messages");
        }
        user.mobile = mobile;
        user.latitude = body.has("latitude") ? body.get("latitude").getAsDouble() : null;
        user.longitude = body.has("longitude") ? body.get("longitude").getAsDouble() : null;
        user.status = "pending_activation";
        user.sentMessages++;
        user.phoneCode = code(true);
        if (!"active".equals(user.emailStatus)) {
            user.emailCode = code(false);
        }
        return auth(user, existing);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject reply;
        synchronized (this) {
            User user = authorization == null || tokensExpired ? null : tokens.get(authorization.replace("Bearer ", ""));
            String raw = read(exchange.getRequestBody());
            JsonObject body = raw.isEmpty() ? new JsonObject() : new JsonParser().parse(raw).getAsJsonObject();
            if (path.equals("login") && tokensExpired) {
                tokens.clear();
                tokensExpired = false;
            }
            reply = reply(exchange.getRequestMethod(), path, user, body);
        }
        byte[] bytes = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
