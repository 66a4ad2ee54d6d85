// Part of the stand-in for the app's backend, written from the client's calls: the generic records API
// (/api/collections/<c>/records[/<id>]: list with filter/sort/page/perPage, view, create, PATCH, DELETE; JSON or
// multipart) and the public files route /api/files/<c>/<id>/<file>, with the access rules of the account-side
// collections (profiles, friends, friend_requests, favorites, conversations, notices).
package stub;

import com.sun.net.httpserver.HttpExchange;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;

public class Records {
    /** Collections the client reaches through the records API; others (users, logins, ...) stay internal. */
    static final Set<String> SERVED = new HashSet<>(Arrays.asList("profiles", "friends", "friend_requests",
        "conversations", "messages", "group_invites", "calls", "moments", "moment_comments", "favorites", "notices"));
    /** File fields that hold a list of stored names. */
    static final Set<String> ARRAY_FILES = new HashSet<>(Arrays.asList("images", "videos"));
    static final Rules DEFAULT = new Rules();

    public static void install() {
        Server.route("/api/collections/", Records::records);
        Server.route("/api/files/", Records::files);
        Server.rules("profiles", new ProfileRules());
        Server.rules("friends", new FriendRules());
        Server.rules("friend_requests", new RequestRules());
        Server.rules("favorites", new FavoriteRules());
        Server.rules("conversations", new ConversationRules());
        Server.rules("notices", new NoticeRules());
    }

    static Rules rulesOf(String c) {
        Rules r = Server.rulesOf(c);
        return r == null ? DEFAULT : r;
    }

    static void records(HttpExchange ex, Req r) throws Exception {
        String[] seg = r.path.substring("/api/collections/".length()).split("/");
        if (seg.length < 2 || !seg[1].equals("records") || seg.length > 3) throw new Fail(404, "接口不存在");
        String c = seg[0];
        if (!SERVED.contains(c) && Server.rulesOf(c) == null) throw new Fail(404, "数据集不存在");
        Rules rules = rulesOf(c);
        String id = seg.length == 3 ? seg[2] : null;
        Db db = Server.db;
        if (id == null) {
            if (r.method.equals("GET")) { Server.json(ex, 200, list(r, c, rules)); return; }
            if (r.method.equals("POST")) { Server.json(ex, 200, create(r, c, rules)); return; }
            throw new Fail(404, "接口不存在");
        }
        JSONObject old = db.get(c, id);
        if (old == null || !rules.canRead(r.me, old)) throw new Fail(404, "记录不存在");
        switch (r.method) {
            case "GET":
                Server.json(ex, 200, old);
                return;
            case "PATCH": case "PUT": {
                Map<Upload, String> stored = names(r);
                JSONObject changes = fields(r, stored);
                changes.remove("id");
                rules.beforePatch(r, old, changes);
                saveFiles(r, c, id, stored);
                JSONObject rec = db.patch(c, id, changes);
                if (rec == null) throw new Fail(404, "记录不存在");
                rules.afterPatch(r, rec);
                Server.json(ex, 200, db.get(c, id) != null ? db.get(c, id) : rec);
                return;
            }
            case "DELETE":
                if (!rules.canDelete(r.me, old)) throw new Fail(r.me == null ? 401 : 403, r.me == null ? "请先登录" : "没有权限删除");
                db.delete(c, id);
                Server.send(ex, 204, new byte[0]);
                return;
            default:
                throw new Fail(404, "接口不存在");
        }
    }

    static JSONObject list(Req r, String c, Rules rules) throws Fail {
        Predicate<JSONObject> f = Filter.parse(r.query.get("filter"));
        List<JSONObject> all = Server.db.list(c, o -> f.test(o) && rules.canRead(r.me, o));
        String sort = r.query.getOrDefault("sort", "");
        if (!sort.trim().isEmpty()) {
            Comparator<JSONObject> cmp = null;
            for (String k : sort.split(",")) {
                k = k.trim();
                if (k.isEmpty()) continue;
                boolean desc = k.startsWith("-");
                String key = k.startsWith("-") || k.startsWith("+") ? k.substring(1) : k;
                Comparator<JSONObject> one = (a, b) -> Filter.cmp(a.opt(key), b.opt(key));
                if (desc) one = one.reversed();
                cmp = cmp == null ? one : cmp.thenComparing(one);
            }
            if (cmp != null) all.sort(cmp);
        }
        int perPage = num(r.query.get("perPage"), 30), page = num(r.query.get("page"), 1);
        perPage = Math.max(1, Math.min(perPage, 1000));
        page = Math.max(1, page);
        JSONArray items = new JSONArray();
        for (int k = (page - 1) * perPage; k < Math.min(all.size(), page * perPage); k++) items.put(all.get(k));
        return new JSONObject().put("page", page).put("perPage", perPage).put("totalItems", all.size())
            .put("totalPages", (all.size() + perPage - 1) / perPage).put("items", items);
    }

    static int num(String s, int d) {
        try { return s == null ? d : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return d; }
    }

    static JSONObject create(Req r, String c, Rules rules) throws Exception {
        Map<Upload, String> stored = names(r);
        JSONObject rec = fields(r, stored);
        if (!r.body.optString("id", "").matches("[a-z0-9]{1,30}")) rec.remove("id");
        else if (Server.db.get(c, rec.getString("id")) != null) throw new Fail(400, "记录已存在");
        rules.beforeCreate(r, rec);
        JSONObject saved = Server.db.insert(c, rec);
        saveFiles(r, c, saved.getString("id"), stored);
        rules.afterCreate(r, saved);
        JSONObject now = Server.db.get(c, saved.getString("id"));
        return now != null ? now : saved;
    }

    /** The stored name chosen for each upload of the request. */
    static Map<Upload, String> names(Req r) {
        Map<Upload, String> n = new IdentityHashMap<>();
        for (Upload u : r.uploads) n.put(u, storedName(u));
        return n;
    }

    /** The record fields of a request: body values, plus each file field as its stored name (or list of names). */
    static JSONObject fields(Req r, Map<Upload, String> stored) {
        JSONObject o = new JSONObject(r.body.toString());
        o.remove("created");
        o.remove("updated");
        Map<String, List<String>> byField = new LinkedHashMap<>();
        for (Upload u : r.uploads) byField.computeIfAbsent(u.field, k -> new ArrayList<>()).add(stored.get(u));
        for (Map.Entry<String, List<String>> e : byField.entrySet()) {
            if (ARRAY_FILES.contains(e.getKey()) || e.getValue().size() > 1) o.put(e.getKey(), new JSONArray(e.getValue()));
            else o.put(e.getKey(), e.getValue().get(0));
        }
        return o;
    }

    /** Stores the uploads under the record with the names chosen for them. */
    static void saveFiles(Req r, String c, String id, Map<Upload, String> stored) {
        for (Upload u : r.uploads) Server.db.saveFile(c, id, stored.get(u), u.data);
    }

    /** The uploaded name reduced to safe characters, with a short random part so names are unguessable. */
    static String storedName(Upload u) {
        String f = u.filename == null || u.filename.isEmpty() ? "file" : u.filename;
        f = f.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = f.lastIndexOf('.');
        String base = dot > 0 ? f.substring(0, dot) : f, ext = dot > 0 ? f.substring(dot) : "";
        return base + "_" + Db.rand(10, "abcdefghijklmnopqrstuvwxyz0123456789") + ext;
    }

    /** GET /api/files/<collection>/<id>/<file>: public. */
    static void files(HttpExchange ex, Req r) throws Exception {
        String[] seg = r.rawPath.substring("/api/files/".length()).split("/");
        if (seg.length != 3) throw new Fail(404, "文件不存在");
        String c = URLDecoder.decode(seg[0], StandardCharsets.UTF_8), id = URLDecoder.decode(seg[1], StandardCharsets.UTF_8);
        String name = URLDecoder.decode(seg[2], StandardCharsets.UTF_8);
        if (c.contains("..") || id.contains("..") || name.contains("..") || name.contains("/") || name.contains("\\"))
            throw new Fail(404, "文件不存在");
        Path p = Server.db.fileOf(c, id, name);
        if (!Files.isRegularFile(p)) throw new Fail(404, "文件不存在");
        Server.sendFile(ex, p, null);
    }

    static boolean is(JSONObject me, String uid) {
        return me != null && !uid.isEmpty() && me.optString("id").equals(uid);
    }

    /** profiles: anyone signed in reads; only the owner patches, and only the fields the account screens write. */
    static class ProfileRules extends Rules {
        static final Set<String> WRITABLE = new HashSet<>(Arrays.asList("nickname", "avatar", "bio", "cover",
            "hide_online", "canceled", "referred_by"));

        @Override public void beforeCreate(Req r, JSONObject rec) throws Fail {
            throw new Fail(403, "资料由系统创建");
        }

        @Override public void beforePatch(Req r, JSONObject old, JSONObject changes) throws Fail {
            if (!is(r.user(), old.optString("user"))) throw new Fail(403, "只能修改自己的资料");
            for (String k : new ArrayList<>(changes.keySet())) if (!WRITABLE.contains(k)) changes.remove(k);
            for (String k : new String[]{"hide_online", "canceled"})
                if (changes.has(k)) changes.put(k, Filter.truthy(changes.get(k)));
            if (changes.has("nickname") && changes.optString("nickname").trim().isEmpty()) throw new Fail(400, "昵称不能为空");
        }

        @Override public void afterPatch(Req r, JSONObject rec) {
            if (rec.optBoolean("canceled")) Server.dropTokens(rec.optString("user"));
        }

        @Override public boolean canDelete(JSONObject me, JSONObject rec) {
            return false;
        }
    }

    /** friends: rows the server makes; each side reads (pair lookups name the other id) and may delete. */
    static class FriendRules extends Rules {
        @Override public boolean canRead(JSONObject me, JSONObject rec) {
            return is(me, rec.optString("user")) || is(me, rec.optString("friend"));
        }

        @Override public void beforeCreate(Req r, JSONObject rec) throws Fail {
            throw new Fail(403, "请先发送好友申请");
        }

        @Override public void beforePatch(Req r, JSONObject old, JSONObject changes) throws Fail {
            if (!is(r.user(), old.optString("user"))) throw new Fail(403, "没有权限修改");
        }

        @Override public boolean canDelete(JSONObject me, JSONObject rec) {
            return canRead(me, rec);
        }
    }

    /** Makes a and b friends both ways (keeps rows already there). */
    public static void befriend(String a, String b) {
        for (String[] p : new String[][]{{a, b}, {b, a}}) {
            if (Server.db.first("friends", o -> o.optString("user").equals(p[0]) && o.optString("friend").equals(p[1])) != null) continue;
            JSONObject prof = Accounts.profile(p[1]);
            Server.db.insert("friends", new JSONObject().put("user", p[0]).put("friend", p[1])
                .put("friend_name", prof == null ? "" : prof.optString("nickname")));
        }
    }

    /** friend_requests: sender and receiver read; the receiver answers (status), which makes friends on accept. */
    static class RequestRules extends Rules {
        @Override public boolean canRead(JSONObject me, JSONObject rec) {
            return is(me, rec.optString("from_user")) || is(me, rec.optString("to_user"));
        }

        @Override public void beforeCreate(Req r, JSONObject rec) throws Fail {
            String me = r.user().optString("id");
            if (rec.optString("from_user").isEmpty()) rec.put("from_user", me);
            if (!rec.optString("from_user").equals(me)) throw new Fail(403, "不能替别人申请");
            if (rec.optString("to_user").isEmpty() || Server.db.get("users", rec.optString("to_user")) == null)
                throw new Fail(400, "用户不存在");
            if (rec.optString("status").isEmpty()) rec.put("status", "pending");
        }

        @Override public void beforePatch(Req r, JSONObject old, JSONObject changes) throws Fail {
            JSONObject me = r.user();
            if (!is(me, old.optString("to_user")) && !is(me, old.optString("from_user"))) throw new Fail(403, "没有权限修改");
            for (String k : new ArrayList<>(changes.keySet())) if (!k.equals("status")) changes.remove(k);
            if (changes.has("status") && !is(me, old.optString("to_user")) && !changes.optString("status").equals("canceled"))
                throw new Fail(403, "只能由对方处理");
        }

        @Override public void afterPatch(Req r, JSONObject rec) {
            if (rec.optString("status").equals("accepted")) befriend(rec.optString("from_user"), rec.optString("to_user"));
        }

        @Override public boolean canDelete(JSONObject me, JSONObject rec) {
            return canRead(me, rec);
        }
    }

    /** favorites: a user's own rows only. */
    static class FavoriteRules extends Rules {
        @Override public boolean canRead(JSONObject me, JSONObject rec) {
            return is(me, rec.optString("user"));
        }

        @Override public void beforeCreate(Req r, JSONObject rec) throws Fail {
            if (rec.optString("user").isEmpty()) rec.put("user", r.user().optString("id"));
            super.beforeCreate(r, rec);
        }

        @Override public boolean canDelete(JSONObject me, JSONObject rec) {
            return canRead(me, rec);
        }
    }

    /** conversations: members read and patch; a signed-in user creates one he is a member of; the owner deletes. */
    static class ConversationRules extends Rules {
        @Override public boolean canRead(JSONObject me, JSONObject rec) {
            return me != null && member(rec, me.optString("id"));
        }

        @Override public void beforeCreate(Req r, JSONObject rec) throws Fail {
            String me = r.user().optString("id");
            JSONArray m = Server.arr(rec.opt("members"));
            rec.put("members", m);
            if (!member(rec, me)) throw new Fail(403, "只能创建自己参与的会话");
            if (rec.optString("kind").isEmpty()) rec.put("kind", "direct");
            if (rec.optString("owner").isEmpty()) rec.put("owner", me);
            if (!rec.has("member_count")) rec.put("member_count", m.length());
            if (rec.optString("last_time").isEmpty()) rec.put("last_time", Db.now());
        }

        @Override public void beforePatch(Req r, JSONObject old, JSONObject changes) throws Fail {
            if (!member(old, r.user().optString("id"))) throw new Fail(403, "你不在这个会话里");
            if (changes.has("members")) {
                JSONArray m = Server.arr(changes.opt("members"));
                changes.put("members", m);
                changes.put("member_count", m.length());
            }
        }

        @Override public boolean canDelete(JSONObject me, JSONObject rec) {
            return is(me, rec.optString("owner"));
        }
    }

    /** Whether uid is in the record's members (an array, or JSON text of one). */
    public static boolean member(JSONObject rec, String uid) {
        JSONArray m = Server.arr(rec.opt("members"));
        for (int k = 0; k < m.length(); k++) if (m.optString(k).equals(uid)) return true;
        return false;
    }

    /** notices: everyone reads; only the server writes. */
    static class NoticeRules extends Rules {
        @Override public boolean canRead(JSONObject me, JSONObject rec) {
            return true;
        }

        @Override public void beforeCreate(Req r, JSONObject rec) throws Fail {
            throw new Fail(403, "没有权限发布公告");
        }

        @Override public void beforePatch(Req r, JSONObject old, JSONObject changes) throws Fail {
            throw new Fail(403, "没有权限修改");
        }

        @Override public boolean canDelete(JSONObject me, JSONObject rec) {
            return false;
        }
    }
}
