// Stand-in for the SDK's backend (identity, payment, control-center, tracking): one in-memory HTTP server on 127.0.0.1.
package vn.garritia.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * Serves every family on one port. The SDK's base URLs keep their path prefix (/id/vihub-api/,
 * /pay/vipayment-api/, /control-center/, /event-tracking/ or none), so a request is routed by the
 * endpoint path it ends with. Business errors are HTTP 200 with status:false and an integer
 * error_code; codes that would be e-mailed or texted are only readable through {@link #lastCode}.
 */
public final class StubServer {

    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Function<Req, JsonObject>> routes = new HashMap<>();
    private final Identity identity = new Identity(this);
    private final Content content = new Content(this, identity);
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile boolean logging;
    private volatile String failing;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        identity.register();
        content.register();
        http.createContext("/", this::dispatch);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Prints one line per request. */
    public void setLogging(boolean on) {
        logging = on;
    }

    // ---- for tests and runs --------------------------------------------------------------------

    /** The last code sent to this e-mail address or phone number (or username when it has neither). */
    public synchronized String lastCode(String address) {
        return identity.lastCode(address);
    }

    /** Locks an account, as too many wrong passwords would. */
    public synchronized void lock(String emailOrUsername) {
        identity.lock(emailOrUsername);
    }

    /** Requests to this endpoint (e.g. "v1/auth/profile") answer HTTP 500, as a server fault would; null ends it. */
    public void failEndpoint(String endpoint) {
        failing = endpoint;
    }

    /** Lifetime of newly issued access tokens. */
    public synchronized void setAccessTokenTtl(long seconds) {
        identity.accessTtl = seconds;
    }

    /** The answer text of a captcha that was handed out. */
    public synchronized String captchaText(String captchaId) {
        return identity.captchas.get(captchaId);
    }

    /** The answer text of the captcha handed out last (null once it was answered right). */
    public synchronized String lastCaptchaText() {
        return identity.captchas.get(identity.lastCaptchaId);
    }

    /** The application settings served by v1/application/config/detail; change them in place. */
    public synchronized JsonObject settings() {
        return content.settings;
    }

    /** Versions for check-version: older than min forces the upgrade, older than max offers it. */
    public synchronized void setVersions(String minVersion, String maxVersion, String url, String text) {
        content.minVersion = minVersion;
        content.maxVersion = maxVersion;
        content.updateUrl = url;
        content.updateText = text;
    }

    public synchronized void setSdkMode(String sdkMode) {
        content.sdkMode = sdkMode;
    }

    public synchronized void addAnnouncement(String title, String text) {
        content.addAnnouncement(title, text);
    }

    /** Adds an in-app package to the catalogue. */
    public synchronized void addPackage(String code, String name, String productId, double price, String currency) {
        content.addPackage(code, name, productId, price, currency);
    }

    /** Empties the catalogue (it starts with gems_100 / vn.garritia.gems100). */
    public synchronized void clearPackages() {
        content.clearPackages();
    }

    public synchronized List<JsonObject> events() {
        return new ArrayList<>(content.events);
    }

    public synchronized List<JsonObject> transactions() {
        return new ArrayList<>(content.transactions.values());
    }

    /** Gift codes redeemed: account_id, character_id and server_id of each. */
    public synchronized List<JsonObject> redemptions() {
        return new ArrayList<>(content.redemptions);
    }

    /** Every request received, oldest first, as "METHOD /full/path" (the family's path prefix kept). */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        server.setLogging(true);
        System.out.println("Stand-in backend at " + server.baseUrl()
                + "  (run the SDK with -Dsdk.server.url=" + server.baseUrl() + ")");
    }

    // ---- routing -------------------------------------------------------------------------------

    /** Registers an endpoint by its path, e.g. "POST v1/sdk/sign-in". */
    void route(String methodAndPath, Function<Req, JsonObject> handler) {
        routes.put(methodAndPath, handler);
    }

    private Function<Req, JsonObject> find(String method, String path) {
        String best = null;
        for (String key : routes.keySet()) {
            String[] parts = key.split(" ", 2);
            if (parts[0].equals(method) && path.endsWith("/" + parts[1])
                    && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return best == null ? null : routes.get(best);
    }

    private void dispatch(HttpExchange ex) throws IOException {
        int httpStatus = 200;
        JsonObject body;
        try {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            if (failing != null && ex.getRequestURI().getPath().endsWith("/" + failing)) throw new IllegalStateException("server fault");
            Req req = new Req(ex);
            Function<Req, JsonObject> handler = find(ex.getRequestMethod(), ex.getRequestURI().getPath());
            if (handler == null) {
                httpStatus = 404;
                body = fail(404, "No endpoint " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            } else {
                synchronized (this) {
                    body = handler.apply(req);
                }
            }
        } catch (JsonParseException | IllegalArgumentException e) {
            httpStatus = 400;
            body = fail(400, "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            httpStatus = 500;
            body = fail(500, String.valueOf(e));
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        if (logging) {
            System.out.println("[stub-server] " + ex.getRequestMethod() + " " + ex.getRequestURI()
                    + " -> " + httpStatus + " " + GSON.toJson(body));
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(httpStatus, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- envelopes -----------------------------------------------------------------------------

    static JsonObject ok(JsonElement data) {
        return ok(data, "Success");
    }

    /** Both message keys are set: most models read error_message, payment ones read message. */
    static JsonObject ok(JsonElement data, String message) {
        JsonObject o = envelope(true, 0, message);
        o.add("data", data);
        return o;
    }

    static JsonObject fail(int errorCode, String message) {
        return envelope(false, errorCode, message);
    }

    static JsonObject fail(int errorCode, String message, JsonElement data) {
        JsonObject o = envelope(false, errorCode, message);
        o.add("data", data);
        return o;
    }

    private static JsonObject envelope(boolean status, int errorCode, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("error_code", errorCode);
        o.addProperty("error_message", message);
        o.addProperty("message", message);
        return o;
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** One request: query, form fields or JSON body, and headers. */
    static final class Req {
        final Map<String, String> query;
        final Map<String, String> form;
        final JsonObject json;
        private final HttpExchange ex;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            query = parseForm(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                form = parseForm(text);
                json = new JsonObject();
            } else {
                form = new LinkedHashMap<>();
                JsonElement el = blank(text) ? null : JsonParser.parseString(text);
                json = el != null && el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
            }
        }

        /** A form field, else a JSON body field as text, else a query parameter. */
        String param(String name) {
            if (form.containsKey(name)) return form.get(name);
            JsonElement el = json.get(name);
            if (el != null && !el.isJsonNull()) return el.isJsonPrimitive() ? el.getAsString() : el.toString();
            return query.get(name);
        }

        boolean has(String name) {
            return !blank(param(name));
        }

        /** Every form and top-level JSON field as text. */
        Map<String, String> params() {
            Map<String, String> all = new LinkedHashMap<>(form);
            for (String key : json.keySet()) all.put(key, param(key));
            return all;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** The token of "Authorization: Bearer <token>", or null. */
        String bearer() {
            String auth = header("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) return null;
            String token = auth.substring(7).trim();
            return token.isEmpty() ? null : token;
        }

        private static Map<String, String> parseForm(String raw) {
            Map<String, String> map = new LinkedHashMap<>();
            if (blank(raw)) return map;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return map;
        }
    }
}
