// Part of the stand-in for the app's backend, written from the client's calls: accounts (users + profiles),
// login and sessions, registration and password reset by mailed codes, the current user and people cards,
// heartbeat, privacy and security settings, email binding, the support conversation and global search.
package stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class Accounts {
    /** Mailed codes: "<purpose>:<email>" -> {code, until}. */
    private static final Map<String, Object[]> CODES = new ConcurrentHashMap<>();
    /** Tickets from mail/verify-old: ticket -> user id. */
    private static final Map<String, String> TICKETS = new ConcurrentHashMap<>();
    /** Number searches per user and day: "<uid>:<yyyy-MM-dd>" -> distinct queries. */
    private static final Map<String, java.util.Set<String>> SEARCHES = new ConcurrentHashMap<>();
    static final int FREE_NUMBER_SEARCHES = 30;
    static final long CODE_MS = 10 * 60 * 1000L;
    /** The support account behind the official conversation. */
    public static String supportId = "";

    public static void install() {
        supportId = create("", Db.rand(24, "abcdefghijklmnopqrstuvwxyz0123456789"), "官方客服", "10000000").optString("id");
        Server.jy("id-login", Accounts::login);
        Server.jy("mail/code", r -> {
            String email = email(r);
            if (byEmail(email) != null) throw new Fail(400, "该邮箱已注册，请直接登录");
            sendCode("reg", email);
            return new JSONObject();
        });
        Server.jy("register-email", Accounts::register);
        Server.jy("pwd/code", r -> {
            String email = email(r);
            if (byEmail(email) == null) throw new Fail(404, "该邮箱没有绑定账号");
            sendCode("pwd", email);
            return new JSONObject();
        });
        Server.jy("pwd/reset", r -> {
            String email = email(r);
            JSONObject u = byEmail(email);
            if (u == null) throw new Fail(404, "该邮箱没有绑定账号");
            String pwd = r.str("password");
            if (pwd.length() < 8) throw new Fail(400, "密码至少 8 位");
            useCode("pwd", email, r.str("code"));
            String salt = Db.newId();
            Server.db.patch("users", u.getString("id"), new JSONObject().put("salt", salt).put("password", hash(salt, pwd)));
            return new JSONObject();
        });
        Server.jy("native-me", r -> new JSONObject().put("me", person(r.user().getString("id"))));
        Server.jy("native-people", r -> {
            r.user();
            JSONArray ids = Server.arr(r.body.opt("ids")), items = new JSONArray();
            java.util.Set<String> seen = new java.util.HashSet<>();
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.optString(i);
                if (!seen.add(id)) continue;
                JSONObject p = person(id);
                if (p != null) items.put(p);
            }
            return new JSONObject().put("items", items);
        });
        Server.jy("ping", r -> {
            JSONObject me = r.user();
            Server.db.patch("users", me.getString("id"), new JSONObject().put("last_seen", Db.now()));
            JSONObject p = profile(me.getString("id"));
            return new JSONObject().put("banned", p.optBoolean("banned")).put("reason", p.optString("ban_reason"));
        });
        Server.jy("prefs", r -> {
            JSONObject me = r.user();
            Object v = r.body.opt("prefs");
            JSONObject prefs = v instanceof JSONObject ? (JSONObject) v : new JSONObject(v == null ? "{}" : String.valueOf(v));
            JSONObject p = profile(me.getString("id"));
            JSONObject old = p.optJSONObject("prefs") == null ? new JSONObject() : p.getJSONObject("prefs");
            for (String k : prefs.keySet()) old.put(k, prefs.get(k));
            Server.db.patch("profiles", p.getString("id"), new JSONObject().put("prefs", old));
            return new JSONObject().put("prefs", old);
        });
        Server.jy("online-pref", r -> {
            JSONObject p = profile(r.user().getString("id"));
            boolean hide = Filter.truthy(r.body.opt("hide"));
            Server.db.patch("profiles", p.getString("id"), new JSONObject().put("hide_online", hide));
            return new JSONObject().put("hide", hide);
        });
        Server.jy("paypwd", r -> {
            JSONObject me = r.user();
            String pwd = r.str("pwd");
            if (!pwd.matches("[0-9]{6}")) throw new Fail(400, "支付密码须为 6 位数字");
            String old = me.optString("paypwd");
            if (!old.isEmpty() && !old.equals(r.str("old"))) throw new Fail(400, "原支付密码不对");
            Server.db.patch("users", me.getString("id"), new JSONObject().put("paypwd", pwd));
            return new JSONObject();
        });
        Server.jy("realname", r -> {
            JSONObject me = r.user();
            String name = r.str("name").trim(), no = r.str("id_no").trim().toUpperCase();
            if (name.length() < 2) throw new Fail(400, "请填写真实姓名");
            if (!no.matches("[0-9]{15}|[0-9]{17}[0-9X]")) throw new Fail(400, "身份证号格式不对");
            JSONObject p = profile(me.getString("id"));
            if (p.optBoolean("real")) throw new Fail(400, "已经实名认证过了");
            Server.db.patch("users", me.getString("id"), new JSONObject().put("real_name", name).put("id_no", no));
            Server.db.patch("profiles", p.getString("id"), new JSONObject().put("real", true));
            return new JSONObject();
        });
        Server.jy("mail/mine", r -> new JSONObject().put("email", r.user().optString("email")));
        Server.jy("mail-bind/code", r -> {
            JSONObject me = r.user();
            String email = email(r), bound = me.optString("email"), ticket = r.str("ticket");
            if (ticket.isEmpty() && !bound.isEmpty() && email.equals(bound)) {
                sendCode("old", email);
                return new JSONObject();
            }
            if (!bound.isEmpty() && !me.getString("id").equals(TICKETS.get(ticket))) throw new Fail(400, "请先验证原邮箱");
            if (byEmail(email) != null) throw new Fail(400, "该邮箱已被其他账号绑定");
            sendCode("bind", email);
            return new JSONObject();
        });
        Server.jy("mail/verify-old", r -> {
            JSONObject me = r.user();
            String email = email(r);
            if (!email.equals(me.optString("email"))) throw new Fail(400, "这不是你当前绑定的邮箱");
            useCode("old", email, r.str("code"));
            String t = Db.rand(32, "abcdefghijklmnopqrstuvwxyz0123456789");
            TICKETS.put(t, me.getString("id"));
            return new JSONObject().put("ticket", t);
        });
        Server.jy("mail-bind", r -> {
            JSONObject me = r.user();
            String email = email(r), ticket = r.str("ticket");
            if (!me.optString("email").isEmpty() && !me.getString("id").equals(TICKETS.get(ticket)))
                throw new Fail(400, "请先验证原邮箱");
            JSONObject other = byEmail(email);
            if (other != null && !other.getString("id").equals(me.getString("id"))) throw new Fail(400, "该邮箱已被其他账号绑定");
            useCode("bind", email, r.str("code"));
            if (!ticket.isEmpty()) TICKETS.remove(ticket);
            Server.db.patch("users", me.getString("id"), new JSONObject().put("email", email));
            return new JSONObject().put("email", email);
        });
        Server.jy("official", r -> {
            String me = r.user().getString("id");
            JSONObject c = Server.db.first("conversations", o -> o.optString("kind").equals("direct")
                && o.optBoolean("official") && Records.member(o, me));
            if (c == null) c = Server.db.insert("conversations", new JSONObject().put("kind", "direct").put("title", "官方客服")
                .put("members", new JSONArray().put(me).put(supportId)).put("owner", supportId).put("official", true)
                .put("member_count", 2).put("last_text", "").put("last_time", Db.now()));
            return new JSONObject().put("conv", c.getString("id")).put("title", "官方客服");
        });
        Server.jy("search", Accounts::search);
    }

    // ---- login, register ----

    static Object login(Req r) throws Fail {
        String id = r.str("id").trim(), pwd = r.str("password");
        if (id.isEmpty() || pwd.isEmpty()) throw new Fail(400, "请输入账号和密码");
        List<JSONObject> cands = new java.util.ArrayList<>();
        JSONObject u = byEmail(id.toLowerCase());
        if (u != null) cands.add(u);
        String byShow = byShowId(id);
        if (byShow != null) cands.add(Server.db.get("users", byShow));
        for (JSONObject p : Server.db.list("profiles", o -> o.optString("nickname").equals(id)))
            cands.add(Server.db.get("users", p.optString("user")));
        if (cands.isEmpty()) throw new Fail(404, "账号不存在");
        for (JSONObject c : cands) {
            if (c == null || c.optString("password").isEmpty() || !hash(c.optString("salt"), pwd).equals(c.optString("password"))) continue;
            JSONObject p = profile(c.getString("id"));
            if (p.optBoolean("canceled")) throw new Fail(400, "该账号已注销");
            if (p.optBoolean("banned")) throw new Fail(400, "账号已被封禁：" + p.optString("ban_reason", "违反社区规范"));
            Server.db.insert("logins", new JSONObject().put("user", c.getString("id"))
                .put("device", r.str("device").isEmpty() ? "android" : r.str("device")).put("ip", r.ip));
            return new JSONObject().put("token", Server.newToken(c.getString("id"))).put("user", c.getString("id"));
        }
        // 400 like the other refusals: under Robolectric the app runs on the JDK's HttpURLConnection, which throws on a 401
        // to its streamed login POST before the message can be read
        throw new Fail(400, "账号或密码不对");
    }

    static Object register(Req r) throws Fail {
        String email = email(r), pwd = r.str("password"), name = r.str("name").trim();
        if (name.isEmpty()) name = r.str("nickname").trim();
        if (pwd.length() < 8) throw new Fail(400, "密码至少 8 位");
        if (name.length() < 2) throw new Fail(400, "昵称至少 2 个字");
        if (byEmail(email) != null) throw new Fail(400, "该邮箱已注册，请直接登录");
        useCode("reg", email, r.str("code"));
        JSONObject u = create(email, pwd, name, null);
        String inviter = r.str("inviter").isEmpty() ? r.str("invite") : r.str("inviter");
        if (!inviter.isEmpty() && byShowId(inviter) != null)
            Server.db.patch("profiles", profile(u.getString("id")).getString("id"), new JSONObject().put("referred_by", inviter));
        JSONObject p = profile(u.getString("id"));
        return new JSONObject().put("id", u.getString("id")).put("pid", p.getString("id")).put("show_id", p.optString("show_id"));
    }

    /** Creates a user and its profile; a null showId gets a new random 8-digit CCID. Returns the users record. */
    public static synchronized JSONObject create(String email, String password, String nickname, String showId) {
        if (showId == null || showId.isEmpty()) {
            do showId = Db.rand(1, "123456789") + Db.rand(7, "0123456789"); while (byShowId(showId) != null);
        }
        String salt = Db.newId();
        JSONObject u = Server.db.insert("users", new JSONObject().put("email", email == null ? "" : email.toLowerCase())
            .put("salt", salt).put("password", hash(salt, password)).put("paypwd", ""));
        Server.db.insert("profiles", new JSONObject().put("user", u.getString("id")).put("nickname", nickname)
            .put("show_id", showId).put("avatar", "").put("bio", "").put("cover", "").put("vip", false).put("vip_level", "")
            .put("vip_expire", "").put("coins", 0).put("red_name", false).put("banned", false).put("canceled", false)
            .put("real", false).put("hide_online", false).put("referred_by", "")
            .put("prefs", new JSONObject().put("verify", true).put("search", true).put("moment", false)
                .put("moment_comment", true).put("join_group", "ask")));
        return u;
    }

    /** Seed file: {"users":[{email,password,nickname,show_id,coins,paypwd,vip_level,vip_expire,banned,ban_reason,token}]}
     *  (token: a session the account already has, e.g. one from before a ban). */
    public static void seed(Path file) throws Exception {
        JSONObject s = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        JSONArray users = s.optJSONArray("users");
        if (users == null) return;
        for (int i = 0; i < users.length(); i++) {
            JSONObject o = users.getJSONObject(i);
            String email = o.optString("email").trim().toLowerCase();
            if (!email.isEmpty() && byEmail(email) != null) continue;
            JSONObject u = create(email, o.optString("password"), o.optString("nickname"), o.optString("show_id"));
            if (!o.optString("paypwd").isEmpty()) Server.db.patch("users", u.getString("id"), new JSONObject().put("paypwd", o.optString("paypwd")));
            String level = o.optString("vip_level");
            Server.db.patch("profiles", profile(u.getString("id")).getString("id"), new JSONObject()
                .put("coins", o.optDouble("coins", 0)).put("vip_level", level).put("vip", !level.isEmpty())
                .put("vip_expire", o.optString("vip_expire")).put("banned", o.optBoolean("banned")).putOpt("ban_reason", o.opt("ban_reason")));
            if (!o.optString("token").isEmpty()) Server.keepToken(o.optString("token"), u.getString("id"));
        }
    }

    // ---- lookups other modules use ----

    /** The profiles record of a user id, or null. */
    public static JSONObject profile(String uid) {
        return uid == null || uid.isEmpty() ? null : Server.db.first("profiles", o -> o.optString("user").equals(uid));
    }

    /** The user id whose CCID (show_id) is ccid, or null. */
    public static String byShowId(String ccid) {
        if (ccid == null || ccid.isEmpty()) return null;
        JSONObject p = Server.db.first("profiles", o -> o.optString("show_id").equals(ccid));
        return p == null ? null : p.optString("user");
    }

    /** The users record bound to an email (lower-case), or null. */
    public static JSONObject byEmail(String email) {
        if (email == null || email.isEmpty()) return null;
        return Server.db.first("users", o -> o.optString("email").equalsIgnoreCase(email));
    }

    /** Whether the user's VIP is on and not expired. */
    public static boolean vipAlive(JSONObject p) {
        if (p == null || p.optString("vip_level").isEmpty() && !p.optBoolean("vip")) return false;
        String exp = p.optString("vip_expire");
        return exp.length() < 10 || exp.compareTo(Db.now()) > 0;
    }

    /** The Person card of a user id (api.md §3.1), or null. */
    public static JSONObject person(String uid) {
        JSONObject p = profile(uid);
        if (p == null) return null;
        boolean alive = vipAlive(p);
        JSONObject o = new JSONObject().put("id", uid).put("pid", p.getString("id"));
        for (String k : new String[]{"nickname", "show_id", "avatar", "cover", "bio", "vip_expire"}) o.put(k, p.optString(k));
        o.put("vip", alive).put("vip_level", alive ? p.optString("vip_level") : "");
        for (String k : new String[]{"red_name", "banned", "canceled", "real", "hide_online"}) o.put(k, p.optBoolean(k));
        o.put("coins", p.optDouble("coins", 0));
        return o;
    }

    /** Display name: nickname, else CCID, else 用户. */
    public static String name(String uid) {
        JSONObject p = profile(uid);
        if (p == null) return "用户";
        String n = p.optString("nickname", "");
        if (n.isEmpty()) n = p.optString("show_id", "");
        return n.isEmpty() ? "用户" : n;
    }

    // ---- codes ----

    static String email(Req r) throws Fail {
        String e = r.str("email").trim().toLowerCase();
        if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "邮箱格式不对");
        return e;
    }

    static void sendCode(String purpose, String email) {
        String code = Db.rand(6, "0123456789");
        CODES.put(purpose + ":" + email, new Object[]{code, System.currentTimeMillis() + CODE_MS});
        Server.mail(email, code);
    }

    /** Checks a mailed code; a right code is used up. */
    static void useCode(String purpose, String email, String code) throws Fail {
        Object[] c = CODES.get(purpose + ":" + email);
        if (c == null || (Long) c[1] < System.currentTimeMillis()) throw new Fail(400, "验证码已失效，请重新获取");
        if (!c[0].equals(code.trim())) throw new Fail(400, "验证码不对");
        CODES.remove(purpose + ":" + email);
    }

    static String hash(String salt, String pwd) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + pwd).getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- search ----

    static Object search(Req r) throws Fail {
        JSONObject me = r.user();
        String uid = me.getString("id"), q = r.str("q").trim();
        JSONObject out = new JSONObject().put("limited", false).put("users", new JSONArray()).put("groups", new JSONArray());
        if (q.isEmpty()) return out;
        boolean number = q.matches("[0-9]+");
        if (number && !vipAlive(profile(uid))) {
            java.util.Set<String> done = SEARCHES.computeIfAbsent(uid + ":" + Db.now().substring(0, 10),
                k -> ConcurrentHashMap.newKeySet());
            if (!done.contains(q) && done.size() >= FREE_NUMBER_SEARCHES) return out.put("limited", true);
            done.add(q);
        }
        String lq = q.toLowerCase();
        for (JSONObject p : Server.db.list("profiles", o -> true)) {
            if (p.optBoolean("banned") || p.optBoolean("canceled") || p.optString("user").equals(supportId)) continue;
            JSONObject prefs = p.optJSONObject("prefs");
            boolean byId = p.optString("show_id").equals(q) && (prefs == null || prefs.optBoolean("search", true));
            boolean byName = !number && p.optString("nickname").toLowerCase().contains(lq);
            if (!byId && !byName) continue;
            boolean alive = vipAlive(p);
            out.getJSONArray("users").put(new JSONObject().put("user", p.optString("user")).put("profile", p.getString("id"))
                .put("nickname", p.optString("nickname")).put("show_id", p.optString("show_id")).put("account", "")
                .put("avatar", p.optString("avatar")).put("red_name", p.optBoolean("red_name"))
                .put("vip_level", alive ? p.optString("vip_level") : ""));
        }
        for (JSONObject c : Server.db.list("conversations", o -> o.optString("kind").equals("group"))) {
            if (!c.optString("group_no").equals(q) && !(!number && c.optString("title").toLowerCase().contains(lq))) continue;
            JSONArray m = Server.arr(c.opt("members"));
            out.getJSONArray("groups").put(new JSONObject().put("id", c.getString("id")).put("title", c.optString("title"))
                .put("group_no", c.optString("group_no")).put("avatar", c.optString("avatar")).put("members", m.length())
                .put("joined", Records.member(c, uid)).put("isOwner", c.optString("owner").equals(uid)));
        }
        return out;
    }
}
