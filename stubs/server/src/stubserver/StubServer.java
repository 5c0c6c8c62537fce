// Stand-in for the app's cloud server (the REST API under ".../api/" that AgsApi.java calls), which cannot be had here.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A small in-memory server for the endpoints of AgsApi.java. It starts empty and keeps only what its
 * callers create: accounts and users (Accounts), teams (Teams), drones and RTK records (Drones),
 * blocks and plans (Fields), tasks and works (Tasks), sorties (Sorties), monitoring campaigns
 * (Fleets), and the upgrade host's files (Upgrades).
 * Replies are the bare JSON of the app's model classes; a failed request answers a non-2xx
 * status with an ErrorResult body {message, status}. Requests other than login, register, verify
 * codes and files need the token that login handed out, in the "token" or "Authorization" header;
 * a stale or unknown token answers 401. Binds 127.0.0.1 only.
 */
public final class StubServer {
    final Gson gson = new GsonBuilder().serializeNulls().create();
    final Accounts accounts;
    final Teams teams;
    final Drones drones;
    final Fields fields;
    final Tasks tasks;
    final Sorties sorties;
    final Fleets fleets;
    final Upgrades upgrades;
    /** Uploaded files by name, served back under files/{name}. */
    final Map<String, byte[]> files = new HashMap<>();
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private long nextId = 1;

    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        accounts = new Accounts(this);
        teams = new Teams(this);
        drones = new Drones(this);
        fields = new Fields(this);
        tasks = new Tasks(this);
        sorties = new Sorties(this);
        fleets = new Fleets(this);
        upgrades = new Upgrades(this);
        route("GET", "files/{}", false, r -> r.file());
        route("POST", "user/upload", true, this::upload);
        route("POST", "oper/upload/droneFiles", true, this::upload);
        route("POST", "oper/upload/appLog", true, this::upload);
    }

    /** Usage: StubServer PORT (0 picks a free port). Serves http://127.0.0.1:PORT/api/ until killed. */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("stand-in cloud server on http://127.0.0.1:" + server.port() + "/api/");
    }

    public void start() { http.start(); }

    public void stop() { http.stop(0); }

    public int port() { return http.getAddress().getPort(); }

    /** The last verify code issued to a phone number or e-mail address (null if none): what the SMS would carry. */
    public synchronized String verifyCode(String phoneOrEmail) { return accounts.lastCode.get(phoneOrEmail); }

    /** Makes every access token handed out so far stale, as if its lifetime had passed. */
    public synchronized void expireTokens() { accounts.expireTokens(); }

    /** Reference lists have no endpoint that fills them: crops, work types and countries are added here. */
    public synchronized int addCrop(String name) { return tasks.addCrop(name); }

    public synchronized int addWorkType(String name) { return tasks.addWorkType(name); }

    public synchronized void addCountry(int code, String name, int parentCode) { tasks.addCountry(code, name, parentCode); }

    /** No endpoint makes an account a service provider: it is marked here, and its users' next login says so. */
    public synchronized void markServiceProvider(long accountId) { found(accounts.accounts.get(accountId), "account").serviceProvider = true; }

    /** The upgrade host's files have no endpoint that fills them: an upgrade or firmware table (its JSON fields) by file name. */
    public synchronized void addUpgrade(String file, Map<String, ?> fields) { upgrades.add(file, fields); }

    /** A package the upgrade host serves; gives the url it is served at. */
    public synchronized String addUpgradePackage(String file, byte[] data) {
        upgrades.add(file, data);
        return "http://127.0.0.1:" + port() + "/upgrade/" + file;
    }

    /** Publishes a notice to every user of the account that userId belongs to. */
    public synchronized long publishNotice(long userId, String title, String content) {
        return accounts.publishNotice(accounts.user(userId), title, content);
    }

    long id() { return nextId++; }

    // ---- routing ----

    interface Handler { Object handle(Req r); }

    private record Route(String method, String[] pattern, boolean auth, Handler handler) { }

    /** pattern is the path under api/, "{}" standing for one segment; auth: the caller must hold a valid token. */
    void route(String method, String pattern, boolean auth, Handler handler) {
        routes.add(new Route(method, pattern.split("/"), auth, handler));
    }

    static final class ApiError extends RuntimeException {
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    static ApiError fail(int status, String message) { return new ApiError(status, message); }

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Req req = new Req(ex);
            Object result;
            synchronized (this) {
                result = dispatch(req);
            }
            if (result instanceof byte[] bytes) {
                out = bytes;
                type = "application/octet-stream";
            } else {
                out = result == null ? new byte[0] : gson.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            out = gson.toJson(obj("message", e.getMessage(), "status", e.status)).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = gson.toJson(obj("message", String.valueOf(e), "status", 500)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        }
        ex.close();
    }

    private Object dispatch(Req req) {
        Route best = null;
        List<String> bestArgs = null;
        boolean pathKnown = false;
        for (Route route : routes) {
            List<String> args = match(route.pattern, req.path);
            if (args == null) continue;
            pathKnown = true;
            if (!route.method.equals(req.method)) continue;
            if (best == null || args.size() < bestArgs.size()) {
                best = route;
                bestArgs = args;
            }
        }
        if (best == null) throw fail(pathKnown ? 405 : 404, "no such endpoint: " + req.method + " " + String.join("/", req.path));
        req.args = bestArgs;
        if (best.auth) req.user = accounts.authenticate(req.token);
        return best.handler.handle(req);
    }

    private static List<String> match(String[] pattern, String[] path) {
        if (pattern.length != path.length) return null;
        List<String> args = new ArrayList<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].equals("{}")) args.add(path[i]);
            else if (!pattern[i].equals(path[i])) return null;
        }
        return args;
    }

    // ---- requests ----

    final class Req {
        final String method;
        final String[] path;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final byte[] body;
        final String contentType;
        final String token;
        final String host;
        List<String> args;
        Accounts.User user;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String p = ex.getRequestURI().getRawPath();
            int api = p.indexOf("/api/");
            p = api >= 0 ? p.substring(api + 5) : p.replaceFirst("^/+", "");
            path = Arrays.stream(p.split("/")).map(StubServer::decode).toArray(String[]::new);
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq < 0) continue;
                    query.computeIfAbsent(decode(pair.substring(0, eq)), k -> new ArrayList<>()).add(decode(pair.substring(eq + 1)));
                }
            }
            body = ex.getRequestBody().readAllBytes();
            contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String t = ex.getRequestHeaders().getFirst("token");
            if (t == null) t = ex.getRequestHeaders().getFirst("Authorization");
            token = t == null ? null : t.replaceFirst("^Bearer\\s+", "");
            host = ex.getRequestHeaders().getFirst("Host");
        }

        /** Path segment i among the "{}" of the route. */
        String arg(int i) { return args.get(i); }

        long argLong(int i) {
            try {
                return Long.parseLong(args.get(i));
            } catch (NumberFormatException e) {
                throw fail(400, "not a number: " + args.get(i));
            }
        }

        String q(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        Long qLong(String name) {
            String v = q(name);
            return v == null || v.isEmpty() ? null : Long.valueOf(v);
        }

        int qInt(String name, int dflt) {
            String v = q(name);
            return v == null || v.isEmpty() ? dflt : Integer.parseInt(v);
        }

        /** A list of ids, sent either comma-joined or as a repeated parameter; null when absent. */
        List<String> qList(String name) {
            List<String> v = query.get(name);
            if (v == null) return null;
            List<String> out = new ArrayList<>();
            for (String s : v) for (String x : s.split(",")) if (!x.isBlank()) out.add(x.trim());
            return out.isEmpty() ? null : out;
        }

        <T> T body(Class<T> type) {
            T value = gson.fromJson(new String(body, StandardCharsets.UTF_8), type);
            if (value == null) throw fail(400, "request body missing");
            return value;
        }

        /** The parts of a multipart/form-data body, by name; each is its bytes and file name. */
        Map<String, Part> parts() {
            int b = contentType.indexOf("boundary=");
            if (b < 0) throw fail(400, "multipart body expected");
            String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0];
            String all = new String(body, StandardCharsets.ISO_8859_1);
            Map<String, Part> parts = new LinkedHashMap<>();
            for (String chunk : all.split(java.util.regex.Pattern.quote(boundary))) {
                int head = chunk.indexOf("\r\n\r\n");
                if (head < 0) continue;
                String headers = chunk.substring(0, head);
                String data = chunk.substring(head + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                String name = headerParam(headers, "name");
                parts.put(name == null ? "" : name, new Part(headerParam(headers, "filename"), data.getBytes(StandardCharsets.ISO_8859_1)));
            }
            return parts;
        }

        /** Serves an uploaded file back. */
        Object file() {
            byte[] data = files.get(arg(0));
            if (data == null) throw fail(404, "no such file");
            return data;
        }
    }

    record Part(String fileName, byte[] data) {
        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    private static String headerParam(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    /** Keeps every uploaded file and answers UploadResult {url} pointing back at it. */
    Object upload(Req r) {
        Map<String, Part> parts = r.parts();
        Part part = parts.values().stream().filter(p -> p.fileName() != null).findFirst()
                .orElseGet(() -> parts.values().stream().findFirst().orElseThrow(() -> fail(400, "no file in request")));
        String name = id() + "-" + (part.fileName() == null ? "file" : part.fileName().replaceAll("[^A-Za-z0-9._-]", "_"));
        files.put(name, part.data());
        return obj("url", url(r, name));
    }

    String url(Req r, String fileName) {
        return "http://" + (r.host == null ? "127.0.0.1:" + port() : r.host) + "/api/files/" + fileName;
    }

    // ---- replies ----

    /** A JSON object from alternating keys and values; values go through Gson. */
    JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement e ? e : gson.toJsonTree(v));
        }
        return o;
    }

    /**
     * Page {total, list}: one page of the items. Pages count from 1; callers that ask for page 0 get
     * the first page too. A missing size means all items.
     */
    <T> JsonObject page(Collection<T> items, int page, int size, java.util.function.Function<T, Object> view) {
        List<T> all = new ArrayList<>(items);
        int from = size <= 0 ? 0 : Math.min(all.size(), (Math.max(page, 1) - 1) * size);
        int to = size <= 0 ? all.size() : Math.min(all.size(), from + size);
        List<Object> list = all.subList(from, to).stream().map(view).collect(Collectors.toList());
        return obj("total", all.size(), "list", list);
    }

    /** Page with the oper/tftz parameter names pageIndex and size. */
    <T> JsonObject operPage(Req r, Collection<T> items, java.util.function.Function<T, Object> view) {
        return page(items, r.qInt("pageIndex", 1), r.qInt("size", 0), view);
    }

    /** Page with the user/drone parameter names currentPage and pageSize. */
    <T> JsonObject userPage(Req r, Collection<T> items, java.util.function.Function<T, Object> view) {
        return page(items, r.qInt("currentPage", 1), r.qInt("pageSize", 0), view);
    }

    static <T> List<T> filter(Collection<T> items, Predicate<T> keep) {
        return items.stream().filter(keep).collect(Collectors.toList());
    }

    static <T> T found(T value, String what) {
        if (value == null) throw fail(404, what + " not found");
        return value;
    }
}
