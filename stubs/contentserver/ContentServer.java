/*
 * Stand-in for the app's content server (the service the app is built for; not available here): a
 * small HTTP server on this machine that answers the app's API from a content folder.
 *
 * The activation code comes from the User-Agent ("<name>/<code>.<api version> ..."); the feeds of
 * that app lie under <content>/apps/<code>/, one JSON file per path, a query adding
 * "@<name>=<value>" to the file name (api/tab/photo?id=2 -> api/tab/photo@id=2.json); a
 * ".redirect" file there instead holds the URL the path redirects to; a document there under its
 * own name (a PDF) is served as it is. "{{base}}" in a feed becomes this server's address as the
 * request names it. api/app checks the login form
 * against <content>/accounts.json and answers the account's apps, api/app/enterprise all apps; favourites, coupon use and
 * stamps are kept in the server's store, per device (X-UDID), and change the feeds they belong to:
 * a feed file with "filter": "favorites" keeps only the device's favourites; api/stamp?card=<c>
 * (the URL a shop's stamp code holds) stamps the device's card <c>, and a feed file with
 * "filter": "stamps" and "card": "<c>" shows as many of its entries stamped (with its "stamp"
 * image). api/device/register keeps the device's push token; api/log keeps the usage logs the
 * app posts. Other paths are files of the content
 * folder (images, icons).
 *
 * Settings (system properties): content.server.port (8765, the app's R.integer.api_port) and
 * content.server.dir (stubs/content).
 */
package contentserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {
    private static final Pattern USER_AGENT = Pattern.compile("^[^/ ]+/(\\S+)\\.(\\d+)(?: |$)");

    private final File root;
    private final HttpServer server;
    /** Requests served, newest last, as "METHOD path?query code=<activation code>". */
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** Favourite entry ids, per device and app. */
    final Map<String, List<String>> favorites = new ConcurrentHashMap<>();
    /** How often the favourites changed, per device and app; it dates the favourites feed. */
    private final Map<String, Integer> favoriteChanges = new ConcurrentHashMap<>();
    /** Stamps on each card, per device and app. */
    private final Map<String, Integer> stamps = new ConcurrentHashMap<>();
    /** Usage logs posted to api/log, one JSON array per request, newest last. */
    private final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    /** Push registration tokens, per device and app. */
    final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** The account of each login session, by the session cookie. */
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();

    public ContentServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server with the settings of the system properties. */
    public static ContentServer startDefault() throws IOException {
        ContentServer server = new ContentServer(
                new File(System.getProperty("content.server.dir", "stubs/content")),
                Integer.getInteger("content.server.port", 8765));
        server.start();
        return server;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public List<String> getLogs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            log.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                    + " code=" + activationCode(exchange));
            if (path.startsWith("/api/")) {
                api(exchange, path.substring(1), query);
            } else {
                File file = new File(root, path.substring(1));
                if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange, String path, String query) throws IOException {
        String body = readBody(exchange);
        Map<String, String> form = params(body);
        String method = exchange.getRequestMethod();
        if (path.equals("api/app")) {
            JsonObject account = method.equals("POST") ? account(form) : sessions.get(cookie(exchange, "session"));
            if (account == null) {
                send(exchange, 401, "text/plain", "wrong email or password".getBytes(StandardCharsets.UTF_8));
            } else {
                if (method.equals("POST")) {
                    String session = UUID.randomUUID().toString();
                    sessions.put(session, account);
                    exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                }
                sendJson(exchange, apps(account));
            }
            return;
        }
        if (path.equals("api/app/enterprise")) {
            sendJson(exchange, apps(enterprise()));
            return;
        }
        String code = activationCode(exchange);
        if (code == null) {
            send(exchange, 403, "text/plain", "no activation code".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String device = exchange.getRequestHeaders().getFirst("X-UDID");
        if (path.equals("api/favorite") && (method.equals("POST") || method.equals("DELETE"))) {
            List<String> ids = favorites.computeIfAbsent(device + "@" + code, k -> Collections.synchronizedList(new ArrayList<>()));
            ids.remove(form.get("id"));
            if (method.equals("POST")) {
                ids.add(form.get("id"));
            }
            favoriteChanges.merge(device + "@" + code, 1, Integer::sum);
            sendJson(exchange, "{\"result\":\"ok\"}");
            return;
        }
        if (path.equals("api/stamp") && params(query).containsKey("card")) {
            stamps.merge(device + "@" + code + "@" + params(query).get("card"), 1, Integer::sum);
            sendJson(exchange, "{\"result\":\"ok\"}");
            return;
        }
        if (path.equals("api/device/register") && params(query).containsKey("token")) {
            pushTokens.put(device + "@" + code, params(query).get("token"));
            sendJson(exchange, "{\"result\":\"ok\"}");
            return;
        }
        if (path.equals("api/log") && method.equals("POST")) {
            logs.add(body);
            sendJson(exchange, "{\"result\":\"ok\"}");
            return;
        }
        File document = new File(new File(new File(root, "apps"), code), path);
        if (document.isFile() && !document.getName().endsWith(".json")) {
            send(exchange, 200, contentType(document.getName()), Files.readAllBytes(document.toPath()));
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        File feed = feedFile(code, path, query);
        File redirect = new File(feed.getPath().replaceFirst("\\.json$", ".redirect"));
        if (redirect.isFile()) {
            exchange.getResponseHeaders().set("Location", read(redirect).trim().replace("{{base}}", base));
            send(exchange, 302, "text/plain", new byte[0]);
            return;
        }
        if (!feed.isFile()) {
            send(exchange, 404, "text/plain", "no feed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String text = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8).replace("{{base}}", base);
        JsonObject json = new JsonParser().parse(text).getAsJsonObject();
        if (json.has("filter") && json.get("filter").getAsString().equals("favorites")) {
            text = new Gson().toJson(favoritesOnly(json, device + "@" + code));
        } else if (json.has("filter") && json.get("filter").getAsString().equals("stamps")) {
            text = new Gson().toJson(stamped(json, device + "@" + code + "@" + json.get("card").getAsString()));
        }
        sendJson(exchange, text);
    }

    /** The feed with only the entries whose ids are the device's favourites, dated by their changes. */
    private JsonObject favoritesOnly(JsonObject json, String key) {
        List<String> ids = favorites.getOrDefault(key, Collections.<String>emptyList());
        JsonObject feed = json.getAsJsonObject("feed");
        JsonArray kept = new JsonArray();
        for (JsonElement entry : feed.getAsJsonArray("entry")) {
            if (ids.contains(entry.getAsJsonObject().get("id").getAsString())) {
                kept.add(entry);
            }
        }
        feed.add("entry", kept);
        int changes = favoriteChanges.getOrDefault(key, 0);
        feed.addProperty("updated", String.format("2018-04-01T10:%02d:%02d+0900", changes / 60 % 60, changes % 60));
        return json;
    }

    /** The card with its first entries stamped, as many as the device has stamps, dated by them. */
    private JsonObject stamped(JsonObject json, String key) {
        int count = stamps.getOrDefault(key, 0);
        JsonObject feed = json.getAsJsonObject("feed");
        JsonArray entries = feed.getAsJsonArray("entry");
        for (int i = 0; i < Math.min(count, entries.size()); i++) {
            entries.get(i).getAsJsonObject().getAsJsonObject("image").add("stamp", json.get("stamp").deepCopy());
        }
        feed.addProperty("updated", String.format("2018-04-01T10:%02d:%02d+0900", count / 60 % 60, count % 60));
        return json;
    }

    /** The account whose email and password the login form gives, or null. */
    private JsonObject account(Map<String, String> form) throws IOException {
        JsonArray accounts = new JsonParser().parse(read(new File(root, "accounts.json"))).getAsJsonArray();
        for (JsonElement element : accounts) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("email").getAsString().equals(form.get("email"))
                    && account.get("password").getAsString().equals(form.get("password"))) {
                return account;
            }
        }
        return null;
    }

    /** Every app of the content folder, with its tab bar's title, as an account that holds them all. */
    private JsonObject enterprise() throws IOException {
        JsonArray apps = new JsonArray();
        File[] folders = new File(root, "apps").listFiles(File::isDirectory);
        java.util.Arrays.sort(folders);
        for (File folder : folders) {
            JsonObject app = new JsonObject();
            app.addProperty("code", folder.getName());
            JsonObject tabbar = new JsonParser().parse(read(new File(folder, "api/tabbar.json"))).getAsJsonObject();
            app.addProperty("title", tabbar.getAsJsonObject("feed").get("title").getAsString());
            apps.add(app);
        }
        JsonObject account = new JsonObject();
        account.add("apps", apps);
        return account;
    }

    /** api/app: the account's apps, as entries whose ids are their activation codes. */
    private static String apps(JsonObject account) {
        JsonArray entries = new JsonArray();
        for (JsonElement app : account.getAsJsonArray("apps")) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", app.getAsJsonObject().get("code").getAsString());
            entry.addProperty("title", app.getAsJsonObject().get("title").getAsString());
            entry.addProperty("updated", "2018-04-01T10:00:00+0900");
            entry.addProperty("content", "");
            entries.add(entry);
        }
        JsonObject feed = new JsonObject();
        feed.add("entry", entries);
        JsonObject json = new JsonObject();
        json.add("feed", feed);
        return new Gson().toJson(json);
    }

    private static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    static String activationCode(HttpExchange exchange) {
        String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        if (userAgent == null) {
            return null;
        }
        Matcher m = USER_AGENT.matcher(userAgent);
        return m.find() ? m.group(1) : null;
    }

    File feedFile(String code, String path, String query) {
        StringBuilder name = new StringBuilder(path);
        for (Map.Entry<String, String> param : params(query).entrySet()) {
            name.append('@').append(param.getKey()).append('=').append(param.getValue());
        }
        return new File(new File(new File(root, "apps"), code), name + ".json");
    }

    static Map<String, String> params(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = startDefault();
        System.out.println("content server on port " + Integer.getInteger("content.server.port", 8765));
    }
}
