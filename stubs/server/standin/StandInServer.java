package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the servers this project talks to and can't reach here, on localhost:
 * <ul>
 * <li>the ad and consent service of the Mobster SDK (a plain stand-in for an ad service): it
 * knows the apps, their secret keys and their banner placements from stubs/data/apps.json,
 * decrypts each POST body with the app's key, and answers /v4/banner, /v4/banner/reload, /v4/user,
 * /app/gdpr/status/set, /app/gdpr/status (the status last set for that user) and
 * /app/gdpr/rules;</li>
 * <li>the app's own server: /config (stubs/data/config.json) and /install.</li>
 * </ul>
 * Pages, scripts and the update file come from stubs/data/www. Each request handled is printed,
 * decrypted. An unknown app, an unknown hash or a body that doesn't decrypt gets 204 with the
 * X-NFR-0 code that the SDK's table names for it.
 */
public final class StandInServer {
    public static final int PORT = 8765;
    private static final Path DATA = Paths.get("stubs", "data");

    private static StandInServer running;

    private final HttpServer server;
    private final String base;
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, Integer> consent = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> lastRequests = new ConcurrentHashMap<>();

    private StandInServer(int port) throws IOException {
        base = "http://localhost:" + port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on PORT, or returns the one already running in this process. */
    public static synchronized StandInServer start() throws IOException {
        if (running == null) running = new StandInServer(PORT);
        return running;
    }

    public static synchronized void stop() {
        if (running != null) running.server.stop(0);
        running = null;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in server listening on " + running.base);
    }

    /** How often an address was asked for: "install", "show:HASH", "close:HASH". */
    public int count(String key) {
        AtomicInteger count = counts.get(key);
        return count == null ? 0 : count.get();
    }

    /** The user data last stored for a user id. */
    public JSONObject user(String uid) {
        return users.get(uid);
    }

    /** The consent status stored for a user id and type ("publisher" or "user"), or null. */
    public Integer consent(String uid, String type) {
        return consent.get(uid + "/" + type);
    }

    /** The decrypted body of the last request to a path, e.g. "/v4/banner". */
    public JSONObject lastRequest(String path) {
        return lastRequests.get(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = read(exchange.getRequestBody());
        try {
            switch (path) {
                case "/config":
                    log(exchange, path, "");
                    send(exchange, 200, "application/json",
                            read(DATA.resolve("config.json")).replace("{base}", base));
                    return;
                case "/install":
                case "/show":
                case "/close":
                    String key = path.substring(1) + (query.containsKey("hash") ? ":" + query.get("hash") : "");
                    counts.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
                    log(exchange, path, key);
                    send(exchange, 200, "text/plain", "ok");
                    return;
                case "/app/gdpr/rules":
                    log(exchange, path, "app_id=" + query.get("app_id") + " lang=" + query.get("lang"));
                    if (app(query.get("app_id")) == null) {
                        noResult(exchange, "14");
                        return;
                    }
                    JSONObject formData = new JSONObject().put("title", "Personalised ads")
                            .put("lang", query.get("lang"));
                    send(exchange, 200, "application/json", new JSONObject().put("form_url", "/form.html")
                            .put("form_data", formData.toString()).toString());
                    return;
                default:
                    break;
            }
            if (exchange.getRequestMethod().equals("POST")) {
                handleService(exchange, path, query.get("app_id"), body);
            } else {
                serveFile(exchange, path);
            }
        } catch (JSONException e) {
            noResult(exchange, "-1");
        }
    }

    private void handleService(HttpExchange exchange, String path, String appId, byte[] body)
            throws IOException, JSONException {
        JSONObject app = app(appId);
        if (app == null) {
            log(exchange, path, "unknown app " + appId);
            noResult(exchange, "14");
            return;
        }
        JSONObject request;
        try {
            request = new JSONObject(decrypt(app.getString("secret_key"), body));
        } catch (Exception e) {
            log(exchange, path, "body doesn't decrypt: " + e);
            noResult(exchange, "23");
            return;
        }
        log(exchange, path, request.toString());
        lastRequests.put(path, request);
        String uid = request.optString("uid");
        switch (path) {
            case "/v4/banner":
            case "/v4/banner/reload":
                answerBanner(exchange, app, request);
                return;
            case "/v4/user":
                users.put(uid, request);
                send(exchange, 200, "application/json", "{}");
                return;
            case "/app/gdpr/status/set":
                int set = Integer.parseInt(request.getString("status"));
                consent.put(uid + "/" + request.getString("type"), set);
                consent.put(uid, set);
                send(exchange, 200, "application/json", "{}");
                return;
            case "/app/gdpr/status":
                Integer status = consent.get(uid);
                send(exchange, 200, "application/json",
                        new JSONObject().put("status", status == null ? 0 : status).toString());
                return;
            default:
                send(exchange, 404, "text/plain", "not found");
        }
    }

    /**
     * Banner JSON in the format BannerData.parse reads. reload_data names the creative shown, so a
     * reload answers with the next one.
     */
    private void answerBanner(HttpExchange exchange, JSONObject app, JSONObject request)
            throws IOException, JSONException {
        String hash = request.optString(request.has("phash") ? "phash" : "rhash");
        JSONObject placement = app.getJSONObject("placements").optJSONObject(hash);
        if (placement == null) {
            noResult(exchange, "2");
            return;
        }
        if (!placement.getString("type").equals(request.optString("type"))) {
            noResult(exchange, "16");
            return;
        }
        JSONArray creatives = placement.getJSONArray("creatives");
        int index = 0;
        String reloadData = request.optString("reload_data", "");
        if (reloadData.startsWith(hash + ":")) {
            index = (Integer.parseInt(reloadData.substring(hash.length() + 1)) + 1) % creatives.length();
        }
        JSONObject close = new JSONObject(placement.getJSONObject("close").toString())
                .put("url", base + "/close?hash=" + hash);
        JSONObject answer = new JSONObject()
                .put("height", placement.getInt("height"))
                .put("position", placement.optString("position", "TOP"))
                .put("open_in", placement.optString("open_in", "browser"))
                .put("banner_data", creatives.getJSONObject(index).toString())
                .put("resource", base + "/banner.html")
                .put("confirm_show_url", base + "/show?hash=" + hash)
                .put("close", close)
                .put("reload_data", hash + ":" + index)
                .put("auto_reload", placement.optInt("auto_reload", 40));
        send(exchange, 200, "application/json", answer.toString());
    }

    private JSONObject app(String appId) throws IOException, JSONException {
        if (appId == null) return null;
        return new JSONObject(read(DATA.resolve("apps.json"))).optJSONObject(appId);
    }

    /** The inverse of the SDK's DataUtils.encrypt: Base64, AES/CBC, IV = the key's first 16 characters. */
    static String decrypt(String secretKey, byte[] body) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] key = secretKey.getBytes(StandardCharsets.UTF_8);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key, 0, 16));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(body)), StandardCharsets.UTF_8);
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        Path file = DATA.resolve("www").resolve(path.substring(1) + (path.endsWith("/") ? "index.html" : ""))
                .normalize();
        log(exchange, path, "");
        if (!file.startsWith(DATA.resolve("www")) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".html") ? "text/html" : name.endsWith(".js") ? "application/javascript"
                : "application/vnd.android.package-archive";
        byte[] data = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static void noResult(HttpExchange exchange, String code) throws IOException {
        System.out.println("[stand-in]   -> 204 X-NFR-0: " + code);
        exchange.getResponseHeaders().set("X-NFR-0", code);
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static void log(HttpExchange exchange, String path, String what) {
        System.out.println("[stand-in] " + exchange.getRequestMethod() + " " + path + " " + what);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
