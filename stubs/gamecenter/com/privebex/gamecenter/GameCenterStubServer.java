// Stand-in for the game-center server, which is outside this project: a small in-memory HTTP server
// on 127.0.0.1 (JDK com.sun.net.httpserver), started in-process by the example and the tests. It answers
// the requests GameCenterClient, telemetry and the connectivity probe make, computing each answer from
// the request and what the caller seeded (catalog, redeem codes, legal version). A verify whose context
// asks for GAME_SERVER_PROXY is answered as the game's own server would: a grant into the user's inventory.
package com.privebex.gamecenter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameCenterStubServer {
    private static final long SESSION_SECONDS = 24 * 60 * 60;
    private static final Set<String> SESSION_ROUTES = new HashSet<>(Arrays.asList("POST /recharge/create",
            "POST /recharge/verify", "POST /recharge/recover", "POST /recharge/submit", "GET /recharge/query",
            "GET /cloud/data", "POST /cloud/data", "POST /redeem"));

    private HttpServer server;
    private int port;

    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private final Map<String, JSONObject> redeemRewards = new HashMap<>();
    private String legalVersion = "1";
    private final Map<String, String> userBySub = new HashMap<>();
    private final Map<String, String> userByEmail = new HashMap<>();
    private final Map<String, String[]> sessions = new HashMap<>(); // token -> {userId, expiresAt}
    private final Map<String, JSONObject> orders = new HashMap<>(); // orderNo -> order, with user_id
    private final Map<String, JSONObject> verifiedTokens = new HashMap<>();
    private final Map<String, JSONObject> cloud = new HashMap<>(); // userId + "\n" + key -> {value, updated_at}
    private final Set<String> redeemed = new HashSet<>(); // userId + "\n" + code
    private final List<JSONObject> telemetry = new ArrayList<>();
    private final Map<String, JSONObject> inventories = new HashMap<>(); // userId -> granted items, proxy mode
    private int orderCount;

    /** Starts on a free port of 127.0.0.1. */
    public static GameCenterStubServer start() {
        GameCenterStubServer stub = new GameCenterStubServer();
        stub.listen(0);
        return stub;
    }

    private void listen(int wanted) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", wanted), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        port = server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** Stops answering; state is kept for resume(). */
    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Listens again on the same port after stop(). */
    public void resume() {
        listen(port);
    }

    public synchronized void seedProduct(String productId, String price, String rewardJson) {
        products.put(productId, new JSONObject(map("product_id", productId, "price", price,
                "reward", object(rewardJson))));
    }

    public synchronized void seedRedeemCode(String code, String rewardJson) {
        redeemRewards.put(code, object(rewardJson));
    }

    public synchronized void setLegalVersion(String version) {
        legalVersion = version;
    }

    /** Every telemetry event received, oldest first. */
    public synchronized List<JSONObject> telemetryEvents() {
        return new ArrayList<>(telemetry);
    }

    /** The cloud value kept for this user and key, or null. */
    public synchronized String cloudValue(String userId, String key) {
        JSONObject entry = cloud.get(userId + "\n" + key);
        return entry == null ? null : entry.optString("value");
    }

    /** Null before that account signed in. */
    public synchronized String userIdForEmail(String email) {
        return userByEmail.get(email);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject envelope;
        int status = 404;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JSONObject body = parseBody(exchange.getRequestBody());
            synchronized (this) {
                envelope = answer(exchange.getRequestMethod() + " " + path, query, body,
                        exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (RuntimeException e) {
            envelope = null;
            status = 500;
        }
        if (envelope == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The envelope for a request, or null for an unknown route. */
    private JSONObject answer(String route, Map<String, String> query, JSONObject body, String authorization) {
        switch (route) {
            case "GET /probe":
                return ok(map("time", System.currentTimeMillis()));
            case "POST /telemetry/batch": {
                JSONArray events = body.optJSONArray("events");
                if (events == null) {
                    return fail(400, "BAD_REQUEST", "events missing");
                }
                for (int i = 0; i < events.length(); i++) {
                    telemetry.add(events.optJSONObject(i) == null ? new JSONObject() : events.optJSONObject(i));
                }
                return ok(map("accepted", events.length()));
            }
            case "POST /auth/google":
                return signIn(body.optString("id_token", ""));
            case "GET /legal/documents": {
                JSONArray documents = new JSONArray();
                documents.put(new JSONObject(map("type", "terms", "version", legalVersion)));
                documents.put(new JSONObject(map("type", "privacy", "version", legalVersion)));
                return ok(map("version", legalVersion, "documents", documents));
            }
            case "GET /store/catalog":
                return ok(map("products", new JSONArray(products.values())));
            default:
                break;
        }
        if (!SESSION_ROUTES.contains(route)) {
            return null;
        }
        String userId = sessionUser(authorization);
        if (userId == null) {
            return fail(401, "UNAUTHORIZED", "session required");
        }
        switch (route) {
            case "POST /recharge/create": {
                String productId = body.optString("product_id", "");
                if (!products.containsKey(productId)) {
                    return fail(404, "PRODUCT_NOT_FOUND", "unknown product");
                }
                String orderNo = "GC" + (++orderCount);
                orders.put(orderNo, new JSONObject(map("order_no", orderNo, "product_id", productId,
                        "status", "created", "user_id", userId)));
                return ok(map("order_no", orderNo, "product_id", productId, "status", "created"));
            }
            case "POST /recharge/verify":
                return verify(userId, body, body.optString("order_no", ""), false);
            case "POST /recharge/recover":
                return verify(userId, body, "", false);
            case "POST /recharge/submit":
                return verify(userId, body, body.optString("order_no", ""), true);
            case "GET /recharge/query": {
                JSONObject order = orders.get(query.getOrDefault("order_no", ""));
                if (order == null || !userId.equals(order.optString("user_id"))) {
                    return fail(404, "ORDER_NOT_FOUND", "unknown order");
                }
                JSONObject data = copy(order);
                data.remove("user_id");
                return ok(data);
            }
            case "GET /cloud/data": {
                String key = query.getOrDefault("key", "");
                JSONObject entry = cloud.get(userId + "\n" + key);
                if (entry == null) {
                    return fail(404, "NOT_FOUND", "no cloud data");
                }
                return ok(map("key", key, "value", entry.optString("value"), "updated_at",
                        entry.optString("updated_at")));
            }
            case "POST /cloud/data": {
                String key = body.optString("key", "");
                if (key.isEmpty() || !body.has("value")) {
                    return fail(400, "BAD_REQUEST", "key and value required");
                }
                String updatedAt = String.valueOf(System.currentTimeMillis());
                cloud.put(userId + "\n" + key, new JSONObject(map("value", body.optString("value"),
                        "updated_at", updatedAt)));
                return ok(map("key", key, "updated_at", updatedAt));
            }
            default: { // POST /redeem
                String code = body.optString("code", "");
                JSONObject reward = redeemRewards.get(code);
                if (reward == null) {
                    return fail(404, "REDEEM_CODE_INVALID", "unknown redeem code");
                }
                if (!redeemed.add(userId + "\n" + code)) {
                    return fail(409, "REDEEM_ALREADY_USED", "code already redeemed");
                }
                return ok(map("code", code, "reward", reward));
            }
        }
    }

    /** A Google ID token base64url(header).base64url(payload).sig; the payload carries sub, email and name. */
    private JSONObject signIn(String idToken) {
        String[] parts = idToken.split("\\.");
        JSONObject claims;
        try {
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | JSONException e) {
            claims = null;
        }
        if (parts.length != 3 || claims == null || claims.optString("sub", "").isEmpty()) {
            return fail(401, "ID_TOKEN_INVALID", "malformed Google ID token");
        }
        String userId = userBySub.get(claims.optString("sub"));
        if (userId == null) {
            userId = "user-" + (userBySub.size() + 1);
            userBySub.put(claims.optString("sub"), userId);
        }
        if (!claims.optString("email", "").isEmpty()) {
            userByEmail.put(claims.optString("email"), userId);
        }
        String token = UUID.randomUUID().toString();
        long expiresAt = System.currentTimeMillis() / 1000 + SESSION_SECONDS;
        sessions.put(token, new String[] {userId, String.valueOf(expiresAt)});
        return ok(map("token", token, "user_id", userId, "display_name", claims.optString("name", ""),
                "expires_at", expiresAt));
    }

    /**
     * Paid when the token is non-empty and the product is in the catalog; a token already verified
     * answers its first result again. A given order number must name one of this user's orders.
     */
    private JSONObject verify(String userId, JSONObject body, String orderNo, boolean orderRequired) {
        String token = body.optString("purchase_token", "");
        if (token.isEmpty()) {
            return fail(400, "PURCHASE_TOKEN_MISSING", "purchase token required");
        }
        JSONObject known = verifiedTokens.get(token);
        if (known != null) {
            return ok(copy(known));
        }
        JSONObject product = products.get(body.optString("product_id", ""));
        if (product == null) {
            return fail(400, "PRODUCT_NOT_FOUND", "unknown product");
        }
        JSONObject order = orderNo.isEmpty() ? null : orders.get(orderNo);
        if ((orderRequired || !orderNo.isEmpty())
                && (order == null || !userId.equals(order.optString("user_id")))) {
            return fail(404, "ORDER_NOT_FOUND", "unknown order");
        }
        JSONObject context = body.optJSONObject("context");
        JSONObject data = context != null && "GAME_SERVER_PROXY".equals(context.optString("paymentBackendMode"))
                ? grant(userId, product.optJSONObject("reward"))
                : new JSONObject(map("verified", true, "status", "paid",
                        "reward", product.optJSONObject("reward"), "order_id", body.optString("order_id", "")));
        verifiedTokens.put(token, data);
        if (order != null) {
            put(order, "status", "paid");
            put(order, "purchase_token", token);
            put(order, "reward", product.optJSONObject("reward"));
            put(order, "order_id", body.optString("order_id", ""));
        }
        return ok(copy(data));
    }

    /** Grants the reward as the game's server would: numbers add to what the user holds, other values are set. */
    private JSONObject grant(String userId, JSONObject reward) {
        JSONObject inventory = inventories.computeIfAbsent(userId, id -> new JSONObject());
        for (Iterator<String> keys = reward.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = reward.opt(key);
            Object held = inventory.opt(key);
            if (value instanceof Number && held instanceof Number) {
                value = ((Number) held).doubleValue() + ((Number) value).doubleValue(); // 1000.0 is written 1000
            }
            put(inventory, key, value);
        }
        return new JSONObject(map("grant_id", "GR-" + UUID.randomUUID(), "grant_status", "GRANTED",
                "projection", copy(inventory)));
    }

    /** The user of a valid, unexpired "Bearer <token>", or null. */
    private String sessionUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String[] session = sessions.get(authorization.substring("Bearer ".length()));
        if (session == null || Long.parseLong(session[1]) <= System.currentTimeMillis() / 1000) {
            return null;
        }
        return session[0];
    }

    private static JSONObject ok(Map<String, Object> data) {
        return new JSONObject(map("code", 0, "message", "ok", "data", new JSONObject(data), "error_code", ""));
    }

    private static JSONObject ok(JSONObject data) {
        return new JSONObject(map("code", 0, "message", "ok", "data", data, "error_code", ""));
    }

    private static JSONObject fail(int code, String errorCode, String message) {
        return new JSONObject(map("code", code, "message", message, "data", new JSONObject(),
                "error_code", errorCode));
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static JSONObject object(String json) {
        try {
            return new JSONObject(json == null ? "{}" : json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + json, e);
        }
    }

    private static JSONObject copy(JSONObject json) {
        return object(json.toString());
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject parseBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        String text = out.toString("UTF-8");
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            try {
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return query;
    }
}
