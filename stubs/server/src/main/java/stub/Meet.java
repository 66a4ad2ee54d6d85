// Part of the stand-in for the app's backend, written from the client's calls: group meeting rooms
// (/api/jy/meeting with its ops, /api/jy/meeting-invites) and the screen-share frame relay (/sharem/pub, /sharem/sub).
// Rooms live in memory; a member who sends no heartbeat for 20 s drops out, and a room with nobody left ends.
// Meeting audio signalling goes through `calls` records of kind mtg (the records API), not through here.
package stub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class Meet {
    static final int MAX_PEOPLE = 100, MAX_MIC = 6;
    static final long GONE_MS = 20000;

    static class Member { String u, n, a; long seen; }

    static class Room {
        String id, group, title, host, hostName, sharer = "";
        String reqU = "", reqN = "", invU = "", invN = "";
        final Map<String, Member> list = new LinkedHashMap<>();
        final List<String> mic = new ArrayList<>();
        /** muted uid -> true when a manager muted them (then only a manager lifts it) */
        final Map<String, Boolean> muted = new LinkedHashMap<>();
        final Set<String> invited = new LinkedHashSet<>(), kicked = new HashSet<>();
        boolean ended;
    }

    static final Map<String, Room> ROOMS = new LinkedHashMap<>();
    /** share relay: room slug -> latest frame and its sequence number */
    static final Map<String, byte[]> FRAMES = new ConcurrentHashMap<>();
    static final Map<String, Integer> SEQ = new ConcurrentHashMap<>();

    public static void install() {
        Server.jy("meeting", Meet::meeting);
        Server.jy("meeting-invites", Meet::invites);
        Server.route("/sharem/", Meet::relay);
    }

    // ---- /api/jy/meeting ----

    static synchronized Object meeting(Req r) throws Exception {
        String me = r.user().optString("id");
        String op = r.str("op");
        prune();
        if (op.equals("active")) {
            JSONObject g = Groups.group(r.str("group"), me);
            Room rm = live(g.optString("id"));
            return new JSONObject().put("room", rm == null ? JSONObject.NULL : view(rm, me));
        }
        if (op.equals("open")) return open(r, me);
        Room rm = ROOMS.get(r.str("room"));
        if (rm == null || rm.ended) return new JSONObject().put("room", JSONObject.NULL);
        if (op.equals("join")) return join(r, rm, me);
        if (!rm.list.containsKey(me)) {
            if (rm.kicked.contains(me)) return new JSONObject().put("kicked", true);
            throw new Fail(403, "你不在这场会议里");
        }
        String uid = r.str("uid");
        switch (op) {
            case "leave":
                drop(rm, me);
                return new JSONObject().put("room", rm.ended ? JSONObject.NULL : view(rm, me));
            case "share": share(r, rm, me); break;
            case "mic":
                if (r.str("do").equals("self")) {
                    if (!rm.mic.contains(me)) {
                        if (rm.mic.size() >= MAX_MIC) return new JSONObject().put("micFull", true);
                        rm.mic.add(me);
                    }
                } else if (r.str("do").equals("remove")) {
                    if (!uid.equals(me)) manager(rm, me);
                    rm.mic.remove(uid);
                } else if (r.str("do").equals("invite")) {
                    manager(rm, me);
                    Member m = rm.list.get(uid);
                    if (m == null) throw new Fail(404, "这人不在会议里");
                    if (!rm.mic.contains(uid)) {
                        if (rm.mic.size() >= MAX_MIC) return new JSONObject().put("micFull", true);
                        rm.invU = uid; rm.invN = rm.list.get(me).n;
                    }
                } else throw new Fail(400, "不认识的操作");
                break;
            case "micAccept":
                if (rm.invU.equals(me)) {
                    if (rm.mic.size() >= MAX_MIC) return new JSONObject().put("micFull", true);
                    if (!rm.mic.contains(me)) rm.mic.add(me);
                    rm.invU = ""; rm.invN = "";
                }
                break;
            case "micDecline":
                if (rm.invU.equals(me)) { rm.invU = ""; rm.invN = ""; }
                break;
            case "mute": {
                boolean mgr = canManage(rm, me);
                if (!mgr && !uid.equals(me)) throw new Fail(403, "只有主持人可以闭麦克风");
                if (!rm.list.containsKey(uid)) throw new Fail(404, "这人不在会议里");
                if (r.body.optBoolean("on")) rm.muted.put(uid, mgr && !uid.equals(me));
                else if (rm.muted.containsKey(uid)) {
                    if (!mgr && rm.muted.get(uid)) throw new Fail(403, "主持人给你闭了麦，要主持人打开");
                    rm.muted.remove(uid);
                }
                break;
            }
            case "kick":
                manager(rm, me);
                if (uid.equals(me) || uid.equals(rm.host) || uid.equals(owner(rm))) throw new Fail(403, "不能移出主持人或群主");
                rm.kicked.add(uid);
                drop(rm, uid);
                break;
            case "invite": {
                JSONObject g = Server.db.get("conversations", rm.group);
                List<String> members = g == null ? List.of() : Chat.list(g.opt("members"));
                for (String u : r.str("uids").split(",")) {
                    u = u.trim();
                    if (members.contains(u) && !rm.list.containsKey(u) && !rm.kicked.contains(u)) rm.invited.add(u);
                }
                break;
            }
            default: throw new Fail(400, "不认识的操作");
        }
        return new JSONObject().put("room", rm.ended ? JSONObject.NULL : view(rm, me));
    }

    /** Start a meeting in a group (owner or admin), or come into the one already running there. */
    static JSONObject open(Req r, String me) throws Fail {
        JSONObject g = Groups.group(r.str("group"), me);
        String gid = g.optString("id");
        if (!Groups.canManage(g, me))
            return new JSONObject().put("needHost", true);
        Room rm = live(gid);
        if (rm != null) return join(r, rm, me);
        rm = new Room();
        rm.id = Db.newId();
        rm.group = gid;
        rm.title = r.str("title").isEmpty() ? g.optString("title", "群会议") : r.str("title");
        rm.host = me;
        ROOMS.put(rm.id, rm);
        Member m = enter(r, rm, me);
        rm.hostName = m.n;
        rm.mic.add(me);   // the host starts on the mic
        return new JSONObject().put("room", view(rm, me));
    }

    /** Join, and every heartbeat after it: adds or refreshes me in the list. */
    static JSONObject join(Req r, Room rm, String me) throws Fail {
        if (rm.kicked.contains(me)) return new JSONObject().put("kicked", true);
        Groups.group(rm.group, me);
        if (!rm.list.containsKey(me) && rm.list.size() >= MAX_PEOPLE) return new JSONObject().put("full", true);
        enter(r, rm, me);
        return new JSONObject().put("room", view(rm, me));
    }

    static Member enter(Req r, Room rm, String me) {
        Member m = rm.list.computeIfAbsent(me, k -> new Member());
        m.u = me;
        m.n = r.str("n").isEmpty() ? nickname(me) : r.str("n");
        m.a = avatar(me, r.str("a"));
        m.seen = System.currentTimeMillis();
        rm.invited.remove(me);
        return m;
    }

    static void share(Req r, Room rm, String me) throws Fail {
        switch (r.str("do")) {
            case "request":
                if (rm.sharer.isEmpty() || rm.sharer.equals(me)) {
                    rm.sharer = me;
                    if (rm.reqU.equals(me)) { rm.reqU = ""; rm.reqN = ""; }
                } else { rm.reqU = me; rm.reqN = r.str("n").isEmpty() ? rm.list.get(me).n : r.str("n"); }
                break;
            case "stop":
                if (rm.sharer.equals(me)) { rm.sharer = ""; rm.reqU = ""; rm.reqN = ""; }
                else if (rm.reqU.equals(me)) { rm.reqU = ""; rm.reqN = ""; }
                break;
            case "approve":
                if (!rm.sharer.equals(me)) manager(rm, me);
                if (!rm.reqU.isEmpty()) { rm.sharer = rm.reqU; rm.reqU = ""; rm.reqN = ""; }
                break;
            case "deny":
                if (!rm.sharer.equals(me) && !rm.reqU.equals(me)) manager(rm, me);
                rm.reqU = ""; rm.reqN = "";
                break;
            default: throw new Fail(400, "不认识的操作");
        }
    }

    // ---- /api/jy/meeting-invites ----

    static synchronized Object invites(Req r) throws Exception {
        String me = r.user().optString("id");
        prune();
        JSONArray list = new JSONArray();
        for (Room rm : ROOMS.values()) {
            if (rm.ended || !rm.invited.contains(me) || rm.list.containsKey(me) || rm.kicked.contains(me)) continue;
            list.put(new JSONObject().put("id", rm.id).put("group", rm.group).put("host", rm.hostName)
                .put("title", rm.title).put("count", rm.list.size()));
        }
        return new JSONObject().put("list", list);
    }

    // ---- room helpers ----

    /** What one viewer sees of a room (the shape MeetingEngine.toRoom reads). */
    static JSONObject view(Room rm, String viewer) {
        JSONObject o = new JSONObject().put("id", rm.id).put("group", rm.group).put("title", rm.title)
            .put("host", rm.host).put("hostName", rm.hostName).put("sharer", rm.sharer)
            .put("invited", String.join(",", rm.invited)).put("canManage", canManage(rm, viewer))
            .put("maxOnMic", MAX_MIC).put("mic", new JSONArray(rm.mic)).put("muted", new JSONArray(rm.muted.keySet()));
        if (!rm.reqU.isEmpty()) o.put("req", new JSONObject().put("u", rm.reqU).put("n", rm.reqN));
        if (!rm.invU.isEmpty()) o.put("inv", new JSONObject().put("u", rm.invU).put("n", rm.invN));
        JSONArray list = new JSONArray();
        for (Member m : rm.list.values()) list.put(new JSONObject().put("u", m.u).put("n", m.n).put("a", m.a));
        return o.put("list", list);
    }

    /** The live room of a group, or null. */
    static Room live(String gid) {
        for (Room rm : ROOMS.values()) if (!rm.ended && rm.group.equals(gid)) return rm;
        return null;
    }

    static String owner(Room rm) {
        JSONObject g = Server.db.get("conversations", rm.group);
        return g == null ? "" : g.optString("owner");
    }

    /** The host, or the group's owner or an admin. */
    static boolean canManage(Room rm, String uid) {
        if (uid.equals(rm.host)) return true;
        JSONObject g = Server.db.get("conversations", rm.group);
        return g != null && (uid.equals(g.optString("owner")) || Chat.list(g.opt("admins")).contains(uid));
    }

    static void manager(Room rm, String me) throws Fail {
        if (!canManage(rm, me)) throw new Fail(403, "只有主持人可以这样做");
    }

    /**
     * Takes someone out of the room and everything they held; the last one out ends it. Their audio offers (calls
     * of kind mtg, which the client never ends) end too, so a later meeting of the group doesn't pick them up.
     */
    static void drop(Room rm, String uid) {
        for (JSONObject c : Server.db.list("calls", c -> "mtg".equals(c.optString("kind")) && rm.group.equals(c.optString("group"))
                && !"ended".equals(c.optString("status")) && (uid.equals(c.optString("from_user")) || uid.equals(c.optString("to_user")))))
            Server.db.patch("calls", c.getString("id"), new JSONObject().put("status", "ended"));
        rm.list.remove(uid);
        rm.mic.remove(uid);
        rm.muted.remove(uid);
        if (rm.sharer.equals(uid)) rm.sharer = "";
        if (rm.reqU.equals(uid)) { rm.reqU = ""; rm.reqN = ""; }
        if (rm.invU.equals(uid)) { rm.invU = ""; rm.invN = ""; }
        if (rm.list.isEmpty()) { rm.ended = true; ROOMS.remove(rm.id); }
    }

    /** Drops members whose heartbeat stopped. */
    static void prune() {
        long now = System.currentTimeMillis();
        for (Room rm : new ArrayList<>(ROOMS.values()))
            for (Member m : new ArrayList<>(rm.list.values())) if (now - m.seen > GONE_MS) drop(rm, m.u);
    }

    static String nickname(String uid) {
        JSONObject p = Accounts.profile(uid);
        return p == null ? "" : p.optString("nickname");
    }

    /** The client sends its avatar's file name; the list carries a path the app's image loader can fetch. */
    static String avatar(String uid, String a) {
        if (a.isEmpty() || a.startsWith("http") || a.startsWith("data:") || a.startsWith("/")) return a;
        JSONObject p = Accounts.profile(uid);
        return p == null ? "" : "/api/files/profiles/" + p.optString("id") + "/" + a;
    }

    // ---- share relay: pub keeps the latest JPEG of a room, sub hands it out when it is newer than seq ----

    static void relay(com.sun.net.httpserver.HttpExchange ex, Req r) throws Exception {
        String room = r.str("room");
        if (room.isEmpty()) throw new Fail(400, "缺少 room");
        if (r.path.equals("/sharem/pub")) {
            if (r.raw.length < 200) throw new Fail(400, "画面太小");
            synchronized (FRAMES) {
                FRAMES.put(room, r.raw);
                SEQ.merge(room, 1, Integer::sum);
            }
            Server.json(ex, 200, new JSONObject().put("seq", SEQ.get(room)));
        } else if (r.path.equals("/sharem/sub")) {
            byte[] jpg;
            int seq;
            synchronized (FRAMES) {
                jpg = FRAMES.get(room);
                seq = SEQ.getOrDefault(room, 0);
            }
            int after = 0;
            try { after = Integer.parseInt(r.str("seq")); } catch (NumberFormatException ignore) { }
            if (jpg == null || seq <= after) { Server.send(ex, 204, new byte[0]); return; }
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.getResponseHeaders().set("X-Seq", String.valueOf(seq));
            Server.send(ex, 200, jpg);
        } else throw new Fail(404, "接口不存在");
    }
}
