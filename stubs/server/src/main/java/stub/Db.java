// Part of the stand-in for the app's backend, written from the client's calls: the in-memory record store
// (collections of JSON records with id/created/updated) and the uploaded files under <dataDir>/files.
package stub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;
import org.json.JSONObject;

public class Db {
    private static final SecureRandom RND = new SecureRandom();
    private static long lastMs;
    private final Map<String, LinkedHashMap<String, JSONObject>> colls = new HashMap<>();
    private final Path dir;

    public Db(Path dataDir) {
        this.dir = dataDir;
    }

    /** UTC "yyyy-MM-dd HH:mm:ss.SSSZ"; strictly increasing, so "created" orders records. */
    public static synchronized String now() {
        long ms = Math.max(System.currentTimeMillis(), lastMs + 1);
        lastMs = ms;
        return fmt(ms);
    }

    /** Formats a time in ms the way records carry it. */
    public static String fmt(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** A random record id: 15 lowercase letters and digits. */
    public static String newId() {
        return rand(15, "abcdefghijklmnopqrstuvwxyz0123456789");
    }

    public static String rand(int n, String alphabet) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(alphabet.charAt(RND.nextInt(alphabet.length())));
        return b.toString();
    }

    private LinkedHashMap<String, JSONObject> coll(String c) {
        return colls.computeIfAbsent(c, k -> new LinkedHashMap<>());
    }

    private static JSONObject copy(JSONObject o) {
        return o == null ? null : new JSONObject(o.toString());
    }

    public synchronized JSONObject get(String coll, String id) {
        return copy(coll(coll).get(id));
    }

    /** Copies of the records that pass (all when pred is null), in insertion order. */
    public synchronized List<JSONObject> list(String coll, Predicate<JSONObject> pred) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : coll(coll).values()) if (pred == null || pred.test(o)) out.add(copy(o));
        return out;
    }

    /** The first record that passes, or null. */
    public synchronized JSONObject first(String coll, Predicate<JSONObject> pred) {
        for (JSONObject o : coll(coll).values()) if (pred.test(o)) return copy(o);
        return null;
    }

    /** Stores a copy; sets id, created and updated unless given. Returns the stored record. */
    public synchronized JSONObject insert(String coll, JSONObject rec) {
        JSONObject o = copy(rec);
        if (o.optString("id", "").isEmpty()) o.put("id", newId());
        String t = now();
        if (o.optString("created", "").isEmpty()) o.put("created", t);
        if (o.optString("updated", "").isEmpty()) o.put("updated", t);
        coll(coll).put(o.getString("id"), o);
        return copy(o);
    }

    /** Merges fields into the record (JSONObject.NULL removes a key); sets updated. Null if no such record. */
    public synchronized JSONObject patch(String coll, String id, JSONObject fields) {
        JSONObject o = coll(coll).get(id);
        if (o == null) return null;
        for (String k : fields.keySet()) {
            if (k.equals("id")) continue;
            Object v = fields.get(k);
            if (v == JSONObject.NULL) o.remove(k); else o.put(k, v);
        }
        o.put("updated", now());
        return copy(o);
    }

    public synchronized boolean delete(String coll, String id) {
        return coll(coll).remove(id) != null;
    }

    /** Saves an uploaded file under <dataDir>/files/<coll>/<id>/<name>. */
    public void saveFile(String coll, String id, String name, byte[] data) {
        try {
            Path p = fileOf(coll, id, name);
            Files.createDirectories(p.getParent());
            Files.write(p, data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Where a record's file lives (it may not exist). */
    public Path fileOf(String coll, String id, String name) {
        return dir.resolve("files").resolve(coll).resolve(id).resolve(name);
    }
}
