// Part of the stand-in for the app's backend, written from the client's calls: the HTTP server. It serves
// /api/... and /appapi/api/... (custom /api/jy/<name> endpoints, the records API, files), parses JSON and
// multipart bodies, resolves the raw token of the Authorization header, and installs the area modules.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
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
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

public class Server {
    public interface Handler { Object handle(Req r) throws Exception; }
    public interface Raw { void handle(HttpExchange ex, Req r) throws Exception; }

    public static Db db;
    public static Path dataDir;
    private static final Map<String, Handler> JY = new ConcurrentHashMap<>();
    private static final Map<String, Raw> ROUTES = new TreeMap<>((a, b) -> b.length() != a.length() ? b.length() - a.length() : a.compareTo(b));
    private static final Map<String, Rules> RULES = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    static final String[] MODULES = {"Accounts", "Records", "Devices", "Chat", "Money", "Social", "Groups", "Me",
        "Moments", "Meet", "Calls", "Scan"};

    /** Serves /api/jy/<name> and /appapi/api/jy/<name> (any method). */
    public static void jy(String name, Handler h) {
        JY.put(name, h);
    }

    /** Serves every path starting with prefix (longest prefix wins), e.g. "/app/", "/sharem/". */
    public static synchronized void route(String prefix, Raw h) {
        ROUTES.put(prefix, h);
    }

    /** Sets the records-API behaviour of one collection (replaces any earlier one). */
    public static void rules(String collection, Rules r) {
        RULES.put(collection, r);
    }

    /** The Rules of a collection, or null when none was set. */
    public static Rules rulesOf(String collection) {
        return RULES.get(collection);
    }

    /** Appends "address code" as a line to <dataDir>/outbox.txt (mail can't be sent here). */
    public static synchronized void mail(String address, String code) {
        try {
            Files.write(dataDir.resolve("outbox.txt"), (address + " " + code + "\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A new session token for the user; earlier tokens stay valid. */
    public static String newToken(String uid) {
        String t = Db.rand(40, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
        TOKENS.put(t, uid);
        return t;
    }

    /** Ends every session of the user (e.g. account canceled). */
    public static void dropTokens(String uid) {
        TOKENS.values().removeIf(uid::equals);
    }

    public static void main(String[] a) throws Exception {
        int port = Integer.parseInt(a[0]);
        dataDir = Paths.get(a.length > 1 ? a[1] : "data").toAbsolutePath();
        Files.createDirectories(dataDir);
        db = new Db(dataDir);
        if (a.length > 3 && !a[3].isEmpty()) serveDir("/app/", Paths.get(a[3]).toAbsolutePath());
        for (String m : MODULES) {
            try {
                Class.forName("stub." + m).getMethod("install").invoke(null);
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                // module not written (yet)
            }
        }
        if (a.length > 2 && !a[2].isEmpty()) {
            try {
                Class.forName("stub.Accounts").getMethod("seed", Path.class).invoke(null, Paths.get(a[2]).toAbsolutePath());
            } catch (ClassNotFoundException e) {
                System.err.println("no stub.Accounts: seed file ignored");
            }
        }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        s.setExecutor(Executors.newFixedThreadPool(16));
        s.createContext("/", Server::serve);
        s.start();
        System.out.println("stub server on http://127.0.0.1:" + port);
    }

    /** Serves the files of a folder under a path prefix (update files: version.json, latest.apk). */
    static void serveDir(String prefix, Path dir) {
        route(prefix, (ex, r) -> {
            String name = r.path.substring(prefix.length());
            Path p = dir.resolve(name).normalize();
            if (name.isEmpty() || !p.startsWith(dir) || !Files.isRegularFile(p)) throw new Fail(404, "文件不存在");
            sendFile(ex, p, null);
        });
    }

    /** Sends a file with a content type guessed from its name (or the given one). */
    public static void sendFile(HttpExchange ex, Path p, String mime) throws IOException {
        if (mime == null) mime = mimeOf(p.getFileName().toString());
        byte[] b = Files.readAllBytes(p);
        ex.getResponseHeaders().set("Content-Type", mime);
        send(ex, 200, b);
    }

    static String mimeOf(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".m4a")) return "audio/mp4";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    static void send(HttpExchange ex, int status, byte[] b) throws IOException {
        if (b.length == 0 || "HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        }
        ex.close();
    }

    /** Sends a JSON answer. */
    public static void json(HttpExchange ex, int status, JSONObject o) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void serve(HttpExchange ex) {
        try {
            Req r = parse(ex);
            try {
                if (r.path.startsWith("/api/jy/")) {
                    Handler h = JY.get(r.path.substring(8));
                    if (h == null) throw new Fail(404, "接口不存在");
                    Object o = h.handle(r);
                    json(ex, 200, o instanceof JSONObject ? (JSONObject) o : new JSONObject());
                    return;
                }
                Raw raw = null;
                synchronized (Server.class) {
                    for (Map.Entry<String, Raw> e : ROUTES.entrySet())
                        if (r.path.startsWith(e.getKey())) { raw = e.getValue(); break; }
                }
                if (raw == null) throw new Fail(404, "接口不存在");
                raw.handle(ex, r);
            } catch (Fail f) {
                json(ex, f.status, new JSONObject().put("message", f.getMessage()));
            } catch (org.json.JSONException e) {
                json(ex, 400, new JSONObject().put("message", "请求格式不对"));
            } catch (Exception e) {
                e.printStackTrace();
                json(ex, 400, new JSONObject().put("message", "服务器处理出错"));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            ex.close();
        }
    }

    static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getRawPath();
        if (path.startsWith("/appapi/")) path = path.substring(7);
        r.path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
        r.rawPath = path;
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            r.query.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) {
            auth = auth.trim();
            if (auth.startsWith("Bearer ")) auth = auth.substring(7).trim();
            r.token = auth;
            String uid = TOKENS.get(auth);
            if (uid != null) r.me = db.get("users", uid);
        }
        r.ip = ex.getRemoteAddress() == null ? "" : ex.getRemoteAddress().getAddress().getHostAddress();
        byte[] body = readAll(ex.getRequestBody());
        r.raw = body;
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct == null) ct = "";
        if (ct.toLowerCase().startsWith("multipart/")) {
            multipart(r, ct, body);
        } else if (body.length > 0) {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            if (s.startsWith("{")) r.body = new JSONObject(s);
            else if (ct.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                for (String kv : s.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) r.body.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return r;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
        return o.toByteArray();
    }

    /** multipart/form-data: text parts go to body, file parts (with a filename) to files/uploads. */
    static void multipart(Req r, String ct, byte[] b) {
        String boundary = null;
        for (String p : ct.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            if (start + 1 < b.length && b[start] == '\r') start += 2; else if (start < b.length && b[start] == '\n') start++;
            int next = indexOf(b, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && b[end - 2] == '\r' && b[end - 1] == '\n') end -= 2; else if (end >= 1 && b[end - 1] == '\n') end--;
            part(r, b, start, end);
            pos = next;
        }
    }

    private static void part(Req r, byte[] b, int start, int end) {
        int h = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int skip = 4;
        if (h < 0 || h > end) { h = indexOf(b, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start); skip = 2; }
        if (h < 0 || h > end) return;
        String head = new String(b, start, h - start, StandardCharsets.UTF_8);
        String name = null, filename = null, mime = "application/octet-stream";
        for (String line : head.split("\r?\n")) {
            String l = line.toLowerCase();
            if (l.startsWith("content-disposition:")) {
                name = param(line, "name");
                filename = param(line, "filename");
            } else if (l.startsWith("content-type:")) {
                mime = line.substring(13).trim();
            }
        }
        if (name == null) return;
        byte[] data = java.util.Arrays.copyOfRange(b, h + skip, Math.max(h + skip, end));
        if (filename != null) {
            Upload u = new Upload(name, filename, mime, data);
            r.uploads.add(u);
            r.files.putIfAbsent(name, u);
        } else {
            r.body.put(name, new String(data, StandardCharsets.UTF_8));
        }
    }

    private static String param(String line, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(line);
        if (m.find()) return m.group(1);
        m = java.util.regex.Pattern.compile("(?i)[;\\s]" + key + "=([^;\\s]*)").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Helpers for modules: a JSON array of strings from a body value (array, or JSON text of one). */
    public static JSONArray arr(Object v) {
        if (v instanceof JSONArray) return (JSONArray) v;
        if (v instanceof String && ((String) v).trim().startsWith("[")) {
            try { return new JSONArray((String) v); } catch (Exception e) { return new JSONArray(); }
        }
        return new JSONArray();
    }
}
