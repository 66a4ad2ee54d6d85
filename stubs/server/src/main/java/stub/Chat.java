// Part of the stand-in for the app's backend, written from the client's calls: chat messages (the `messages`
// records as ChatActivity and ChatSearchActivity read and write them: members only, the sender from the token,
// group rules and blocks on sending, recall by the sender within 24 h) and the conversation list with its unread
// counts and read marks (/api/jy/convos-lite, unread, read, read-mark, read-all). Each message moves its
// conversation's last_text / last_time, which the list, the badges and PushService read; unread counts come from
// the per-member read marks kept in the internal "reads" collection.
package stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public class Chat {
    /** Kinds a client may post through the records API; money, top-up and system messages come from the server. */
    static final Set<String> SENDABLE = new HashSet<>(Arrays.asList("text", "image", "audio", "video", "file", "card"));
    static final long DAY = 24L * 3600 * 1000;

    public static void install() {
        Server.rules("messages", new MessageRules());
        Server.jy("convos-lite", Chat::convos);
        Server.jy("unread", Chat::unread);
        Server.jy("read", r -> read(r, true));
        Server.jy("read-mark", r -> read(r, false));
        Server.jy("read-all", Chat::readAll);
        Server.jy("recall", Chat::recall);
    }

    static JSONObject conv(String id) {
        return id == null || id.isEmpty() ? null : Server.db.get("conversations", id);
    }

    static List<String> list(Object v) {
        List<String> out = new ArrayList<>();
        JSONArray a = Server.arr(v);
        for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    static JSONObject obj(Object v) {
        if (v instanceof JSONObject) return (JSONObject) v;
        if (v instanceof String && ((String) v).trim().startsWith("{")) {
            try { return new JSONObject((String) v); } catch (Exception e) { return new JSONObject(); }
        }
        return new JSONObject();
    }

    static boolean group(JSONObject c) {
        return "group".equals(c.optString("kind"));
    }

    static long ms(String date) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(date.replace('T', ' ').substring(0, 19)).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The conversation list's preview line for a message. */
    static String preview(JSONObject m) {
        JSONObject meta = obj(m.opt("meta"));
        switch (m.optString("kind", "text")) {
            case "image": return "[图片]";
            case "audio": return "[语音]";
            case "video": return "[视频]";
            case "file": return "[文件] " + meta.optString("name");
            case "card": return "[名片] " + meta.optString("name");
            default: return m.optString("text");
        }
    }

    /** messages: members of the conversation read; the sender recalls (kind becomes sys) within 24 h. */
    static class MessageRules extends Rules {
        @Override public boolean canRead(JSONObject me, JSONObject rec) {
            JSONObject c = conv(rec.optString("conversation"));
            return me != null && c != null && Records.member(c, me.optString("id"));
        }

        @Override public void beforeCreate(Req r, JSONObject rec) throws Fail {
            String me = r.user().optString("id");
            rec.put("sender", me);
            JSONObject c = conv(rec.optString("conversation"));
            if (c == null) throw new Fail(404, "会话不存在");
            if (!Records.member(c, me)) throw new Fail(403, group(c) ? "你不在这个群里" : "你不在这个会话里");
            String kind = rec.optString("kind", "");
            if (kind.isEmpty()) rec.put("kind", kind = "text");
            if (!SENDABLE.contains(kind)) throw new Fail(403, "这种消息不能直接发");
            if (group(c)) {
                if (c.optBoolean("dismissed", false)) throw new Fail(403, "该群已解散，不能继续发言");
                if (!Groups.canManage(c, me)) {
                    JSONObject mg = obj(c.opt("manage"));
                    if (mg.optBoolean("mute_all", false)) throw new Fail(403, "全员禁言中");
                    String until = obj(c.opt("mutes")).optString(me, "");
                    if (!until.isEmpty() && until.compareTo(Db.now()) > 0) throw new Fail(403, "你已被禁言");
                    if (mg.optBoolean("no_media", false) && (kind.equals("image") || kind.equals("video")))
                        throw new Fail(403, "本群禁止发图片和视频");
                    if (mg.optBoolean("no_card", false) && kind.equals("card")) throw new Fail(403, "本群禁止分享名片");
                }
            } else {
                for (String o : list(c.opt("members"))) if (!o.equals(me)) Money.blockCheck(me, o);
            }
            String need = kind.equals("image") ? "image" : kind.equals("audio") ? "audio" : kind.equals("video") || kind.equals("file") ? "file" : "";
            if (!need.isEmpty() && rec.optString(need).isEmpty() && !(kind.equals("audio") && !rec.optString("file").isEmpty()))
                throw new Fail(400, "文件没传上来，再发一次");
            if ((kind.equals("text")) && rec.optString("text").trim().isEmpty()) throw new Fail(400, "消息不能为空");
            if (rec.opt("meta") instanceof JSONObject) rec.put("meta", rec.get("meta").toString());
            rec.put("read", false);
        }

        @Override public void afterCreate(Req r, JSONObject rec) {
            Server.db.patch("conversations", rec.optString("conversation"),
                new JSONObject().put("last_text", preview(rec)).put("last_time", rec.optString("created")));
            mark(rec.optString("conversation"), rec.optString("sender"), rec.optString("created"));
        }

        /** Messages don't change once sent; a recall goes through /api/jy/recall. */
        @Override public void beforePatch(Req r, JSONObject old, JSONObject changes) throws Fail {
            throw new Fail(403, "消息发出后不能修改");
        }

        @Override public boolean canDelete(JSONObject me, JSONObject rec) {
            return false;
        }
    }

    /**
     * POST recall {msg, text}: the sender turns his own message into a system line ("<name> 撤回了一条消息") within
     * 24 h; its files and meta go with it. Money, top-up and system messages can't be recalled. → {msg: record}.
     */
    static Object recall(Req r) throws Exception {
        String me = r.user().optString("id");
        JSONObject m = Server.db.get("messages", r.str("msg"));
        if (m == null || !new MessageRules().canRead(r.me, m)) throw new Fail(404, "消息不存在");
        if (!me.equals(m.optString("sender"))) throw new Fail(403, "只能撤回自己发的消息");
        if (!SENDABLE.contains(m.optString("kind"))) throw new Fail(403, "这条消息不能撤回");
        if (System.currentTimeMillis() - ms(m.optString("created")) > DAY) throw new Fail(403, "超过 24 小时的消息不能撤回");
        String text = r.str("text").trim();
        if (text.isEmpty() || text.length() > 40 || !text.endsWith("撤回了一条消息")) text = Accounts.name(me) + " 撤回了一条消息";
        JSONObject rec = Server.db.patch("messages", m.getString("id"), new JSONObject().put("kind", "sys").put("text", text)
            .put("image", "").put("audio", "").put("file", "").put("meta", "").put("quote", ""));
        return new JSONObject().put("msg", rec);
    }

    // ---------- read marks ----------

    /** The time uid last read conv ("" = never). */
    static String readAt(String conv, String uid) {
        JSONObject m = Server.db.first("reads", o -> conv.equals(o.optString("conv")) && uid.equals(o.optString("user")));
        return m == null ? "" : m.optString("at");
    }

    static void mark(String conv, String uid, String at) {
        JSONObject m = Server.db.first("reads", o -> conv.equals(o.optString("conv")) && uid.equals(o.optString("user")));
        if (m == null) Server.db.insert("reads", new JSONObject().put("conv", conv).put("user", uid).put("at", at));
        else if (at.compareTo(m.optString("at")) > 0) Server.db.patch("reads", m.getString("id"), new JSONObject().put("at", at));
    }

    static List<JSONObject> mine(String me) {
        return Server.db.list("conversations", c -> Records.member(c, me));
    }

    /** Messages from others newer than my read mark; system lines don't count. */
    static int unreadOf(String conv, String me) {
        String at = readAt(conv, me);
        return Server.db.list("messages", m -> conv.equals(m.optString("conversation")) && !me.equals(m.optString("sender"))
            && !"sys".equals(m.optString("kind")) && m.optString("created").compareTo(at) > 0).size();
    }

    /** POST read / read-mark {conv}: my read mark moves to now; read also sets read=true on the others' messages. */
    static Object read(Req r, boolean receipts) throws Exception {
        String me = r.user().optString("id");
        JSONObject c = conv(r.str("conv"));
        if (c == null || !Records.member(c, me)) throw new Fail(404, "会话不存在");
        readOne(c.getString("id"), me, receipts);
        return new JSONObject().put("ok", true);
    }

    static void readOne(String conv, String me, boolean receipts) {
        mark(conv, me, Db.now());
        if (!receipts) return;
        for (JSONObject m : Server.db.list("messages", m -> conv.equals(m.optString("conversation"))
                && !me.equals(m.optString("sender")) && !m.optBoolean("read", false)))
            Server.db.patch("messages", m.getString("id"), new JSONObject().put("read", true));
    }

    /** POST read-all {}: every conversation of mine read. */
    static Object readAll(Req r) throws Exception {
        String me = r.user().optString("id");
        for (JSONObject c : mine(me)) readOne(c.getString("id"), me, true);
        return new JSONObject().put("ok", true);
    }

    /** POST unread {} → {counts: {conv: n}} for my conversations with something unread. */
    static Object unread(Req r) throws Exception {
        String me = r.user().optString("id");
        JSONObject counts = new JSONObject();
        for (JSONObject c : mine(me)) {
            int n = unreadOf(c.getString("id"), me);
            if (n > 0) counts.put(c.getString("id"), n);
        }
        return new JSONObject().put("counts", counts);
    }

    /**
     * GET convos-lite?page&perPage → {items}: the conversations I'm in (dismissed groups stay), newest activity first;
     * a direct chat's empty title becomes the peer's name, member_count is a number.
     */
    static Object convos(Req r) throws Exception {
        String me = r.user().optString("id");
        List<JSONObject> all = mine(me);
        all.sort((a, b) -> when(b).compareTo(when(a)));
        int perPage = Records.num(r.query.get("perPage"), 50), page = Records.num(r.query.get("page"), 1);
        perPage = Math.max(1, Math.min(perPage, 500));
        page = Math.max(1, page);
        JSONArray items = new JSONArray();
        for (int k = (page - 1) * perPage; k < Math.min(all.size(), page * perPage); k++) {
            JSONObject c = all.get(k);
            List<String> mem = list(c.opt("members"));
            c.put("members", new JSONArray(mem)).put("member_count", mem.size());
            if (!group(c) && c.optString("title").isEmpty()) {
                for (String o : mem) if (!o.equals(me)) { c.put("title", Accounts.name(o)); break; }
            }
            items.put(c);
        }
        return new JSONObject().put("items", items).put("page", page).put("perPage", perPage).put("totalItems", all.size());
    }

    static String when(JSONObject c) {
        String t = c.optString("last_time");
        return t.isEmpty() ? c.optString("created") : t;
    }
}
