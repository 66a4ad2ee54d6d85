// Part of the stand-in for the app's backend, written from the client's calls: friend requests (respecting the
// target's privacy prefs and blocks), the block list, reports, and the system notices (seeded) with their reads.
// The friends / friend_requests / notices record rules are the records module's (accepting a request makes both
// friends rows there).
package stub;

import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class Social {

    public static void install() {
        Server.jy("friend-request", Social::friendRequest);
        Server.jy("blocks", Social::blocks);
        Server.jy("block", Social::block);
        Server.jy("appeal", Social::appeal);
        Server.jy("notice-read", Social::noticeRead);

        if (Server.db.list("notices", null).isEmpty()) {
            notice("欢迎使用 CC商聊", "欢迎来到 CC商聊！\n在「通讯录」里搜索 CCID 就能加好友，建群、发动态、开会都在这里。\n请文明聊天，遇到骚扰可以在对方资料页投诉或拉黑。");
            notice("安全提醒", "官方客服不会向你索要密码或支付密码，也不会让你私下转账。\n充值只通过「钱包 → 充值」联系官方客服办理。");
        }
    }

    static String id(JSONObject rec) {
        return rec == null ? "" : rec.optString("id", "");
    }

    /**
     * A user's privacy prefs (profiles.prefs, a JSON string or object) over the defaults the app shows:
     * verify=true, search=true, moment=false, moment_comment=true, join_group=ask.
     */
    public static JSONObject prefs(String uid) {
        JSONObject out = new JSONObject().put("verify", true).put("search", true).put("moment", false)
                .put("moment_comment", true).put("join_group", "ask");
        JSONObject prof = Accounts.profile(uid);
        Object raw = prof == null ? null : prof.opt("prefs");
        JSONObject p = null;
        if (raw instanceof JSONObject) p = (JSONObject) raw;
        else if (raw instanceof String && ((String) raw).trim().startsWith("{")) {
            try { p = new JSONObject((String) raw); } catch (Exception ignored) { }
        }
        if (p != null) for (String k : p.keySet()) out.put(k, p.get(k));
        return out;
    }

    /** A pref as a boolean (true/1/"true"/"1"/"yes"), the way the app reads it. */
    static boolean flag(JSONObject o, String k) {
        Object v = o.opt(k);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String s = v == null ? "" : String.valueOf(v).trim();
        return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes");
    }

    /** Whether a may be found by CCID in search (the core's search can call this). */
    public static boolean searchable(String uid) {
        return flag(prefs(uid), "search");
    }

    /** Whether who has blocked target. */
    public static boolean blocked(String who, String target) {
        return Server.db.first("blocks", b -> who.equals(b.optString("user")) && target.equals(b.optString("target"))) != null;
    }

    /** Whether either of a and b has blocked the other. */
    public static boolean eitherBlocked(String a, String b) {
        return blocked(a, b) || blocked(b, a);
    }

    /** Whether a has b in their friends. */
    public static boolean areFriends(String a, String b) {
        return Server.db.first("friends", f -> a.equals(f.optString("user")) && b.equals(f.optString("friend"))) != null;
    }

    /** POST friend-request {to, group?, from_name, note}: the sender (and the name shown) is the token's user. */
    static Object friendRequest(Req r) throws Exception {
        String me = id(r.user());
        String to = r.str("to").trim();
        JSONObject target = to.isEmpty() ? null : Accounts.person(to);
        if (target == null) throw new Fail(404, "找不到这个用户");
        if (to.equals(me)) throw new Fail(400, "不能加自己为好友");
        if (flag(target, "banned") || flag(target, "canceled")) throw new Fail(403, "该账号不可用，无法加好友");
        if (blocked(to, me)) throw new Fail(403, "对方拒绝加好友");
        if (blocked(me, to)) throw new Fail(400, "你已把对方拉黑，先解除拉黑再加");
        if (areFriends(me, to) && areFriends(to, me)) throw new Fail(400, "已经是好友了");
        String group = r.str("group").trim();
        if (!group.isEmpty()) {
            JSONObject g = Server.db.get("conversations", group);
            if (g != null && Groups.manage(g).optBoolean("no_mutual_add", false) && !Groups.canManage(g, me))
                throw new Fail(403, "本群禁止成员互相添加好友");
        }
        String fromName = Accounts.name(me);
        String note = r.str("note").trim();
        boolean auto = !flag(prefs(to), "verify");

        // A request already waiting is reused (the client may send the same request again).
        JSONObject req = Server.db.first("friend_requests", q -> me.equals(q.optString("from_user"))
                && to.equals(q.optString("to_user")) && "pending".equals(q.optString("status")));
        JSONObject fields = new JSONObject().put("from_user", me).put("to_user", to).put("from_name", fromName)
                .put("note", note).put("status", auto ? "accepted" : "pending");
        if (!group.isEmpty()) fields.put("group", group);
        req = req == null ? Server.db.insert("friend_requests", fields) : Server.db.patch("friend_requests", req.getString("id"), fields);
        if (auto) Records.befriend(me, to);
        return req;
    }

    /** GET blocks → {items:[{id,target,name}]}, newest first. */
    static Object blocks(Req r) throws Exception {
        String me = id(r.user());
        List<JSONObject> l = Server.db.list("blocks", b -> me.equals(b.optString("user")));
        JSONArray items = new JSONArray();
        for (int i = l.size() - 1; i >= 0; i--) {
            JSONObject b = l.get(i);
            items.put(new JSONObject().put("id", b.getString("id")).put("target", b.optString("target"))
                    .put("name", Accounts.name(b.optString("target"))).put("created", b.optString("created")));
        }
        return new JSONObject().put("items", items);
    }

    /** POST block {mode: add|remove, target}. */
    static Object block(Req r) throws Exception {
        String me = id(r.user());
        String mode = r.str("mode"), target = r.str("target").trim();
        if (target.isEmpty()) throw new Fail(400, "没有指定要拉黑的人");
        if (mode.equals("add")) {
            if (target.equals(me)) throw new Fail(400, "不能拉黑自己");
            if (Accounts.person(target) == null) throw new Fail(404, "找不到这个用户");
            if (!blocked(me, target)) Server.db.insert("blocks", new JSONObject().put("user", me).put("target", target));
        } else if (mode.equals("remove")) {
            for (JSONObject b : Server.db.list("blocks", b -> me.equals(b.optString("user")) && target.equals(b.optString("target"))))
                Server.db.delete("blocks", b.getString("id"));
        } else throw new Fail(400, "不认识的操作");
        return new JSONObject().put("ok", true);
    }

    /** POST appeal {content, contact, show_id}: a report kept for review. */
    static Object appeal(Req r) throws Exception {
        String me = id(r.user());
        String content = r.str("content").trim();
        if (content.isEmpty()) throw new Fail(400, "请写明举报内容");
        JSONObject a = Server.db.insert("appeals", new JSONObject().put("user", me).put("content", content)
                .put("contact", r.str("contact").trim()).put("show_id", r.str("show_id").trim()).put("status", "pending"));
        return new JSONObject().put("ok", true).put("id", a.getString("id"));
    }

    /** POST notice-read {notice}: records that I read it (once). */
    static Object noticeRead(Req r) throws Exception {
        String me = id(r.user());
        String n = r.str("notice");
        if (n.isEmpty() || Server.db.get("notices", n) == null) throw new Fail(404, "公告不存在");
        if (Server.db.first("notice_reads", x -> me.equals(x.optString("user")) && n.equals(x.optString("notice"))) == null)
            Server.db.insert("notice_reads", new JSONObject().put("user", me).put("notice", n));
        return new JSONObject().put("ok", true);
    }

    static void notice(String title, String body) {
        Server.db.insert("notices", new JSONObject().put("title", title).put("body", body));
    }
}
