// Part of the stand-in for the app's backend, written from the client's calls: group chats (conversations with
// kind=group): creation rules, the manage switches, editing, mute/kick/leave/dismiss, applications and invites.
package stub;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class Groups {
    /** The 13 switches of ChatInfoActivity's 群管理 card. */
    static final String[] SWITCHES = {"anonymous", "mute_all", "no_media", "no_packet", "no_call", "no_invite", "no_card",
            "no_forward", "no_save", "no_fav", "no_nick", "hide_members", "no_mutual_add"};

    public static void install() {
        Server.jy("group-manage", Groups::manageEp);
        Server.jy("group-update", Groups::update);
        Server.jy("group-mute", Groups::mute);
        Server.jy("group-kick", Groups::kick);
        Server.jy("group-leave", Groups::leave);
        Server.jy("group-dismiss", Groups::dismiss);
        Server.jy("group-apply", Groups::apply);
        Server.jy("my-applies", Groups::myApplies);
        Server.jy("group-apply-answer", Groups::applyAnswer);
        Server.jy("my-pending-invites", Groups::pendingInvites);
        Server.jy("group-invite-accept", Groups::inviteAccept);

        // Group rules on top of whatever conversations rules are set (the records module's): group records are
        // created and patched under beforeCreate / beforePatch below.
        Rules base = Server.rulesOf("conversations");
        Rules conv = base != null ? base : new Rules();
        Server.rules("conversations", new Rules() {
            @Override public boolean canRead(JSONObject me, JSONObject rec) {
                return conv.canRead(me, rec);
            }
            @Override public void beforeCreate(Req r, JSONObject rec) throws Fail {
                if (isGroup(rec)) Groups.beforeCreate(r, rec);
                conv.beforeCreate(r, rec);
            }
            @Override public void afterCreate(Req r, JSONObject rec) {
                if (isGroup(rec)) Groups.afterCreate(r, rec);
                conv.afterCreate(r, rec);
            }
            @Override public void beforePatch(Req r, JSONObject old, JSONObject changes) throws Fail {
                if (isGroup(old)) Groups.beforePatch(r, old, changes);
                conv.beforePatch(r, old, changes);
            }
            @Override public void afterPatch(Req r, JSONObject rec) {
                conv.afterPatch(r, rec);
            }
            @Override public boolean canDelete(JSONObject me, JSONObject rec) {
                return !isGroup(rec) && conv.canDelete(me, rec);
            }
        });

        Server.rules("group_invites", new Rules() {
            @Override public boolean canRead(JSONObject me, JSONObject rec) {
                String m = Social.id(me);
                return m.equals(rec.optString("inviter")) || m.equals(rec.optString("invitee"));
            }
            @Override public void beforeCreate(Req r, JSONObject rec) throws Fail {
                inviteCreate(r, rec);
            }
            @Override public void afterCreate(Req r, JSONObject rec) {
                if ("accepted".equals(rec.optString("status"))) addMember(rec.optString("group"), rec.optString("invitee"));
            }
            @Override public void beforePatch(Req r, JSONObject old, JSONObject changes) throws Fail {
                throw new Fail(403, "请在群通知里处理邀请");
            }
            @Override public boolean canDelete(JSONObject me, JSONObject rec) {
                return false;
            }
        });
    }

    // —— helpers over a conversation record ——

    static boolean isGroup(JSONObject c) {
        return c != null && "group".equals(c.optString("kind"));
    }

    static List<String> list(Object raw) {
        List<String> out = new ArrayList<>();
        JSONArray a = null;
        if (raw instanceof JSONArray) a = (JSONArray) raw;
        else if (raw instanceof String && ((String) raw).trim().startsWith("[")) {
            try { a = new JSONArray((String) raw); } catch (Exception ignored) { }
        }
        if (a != null) for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i, "");
            if (!s.isEmpty() && !out.contains(s)) out.add(s);
        }
        return out;
    }

    static List<String> members(JSONObject c) { return list(c.opt("members")); }

    static List<String> admins(JSONObject c) { return list(c.opt("admins")); }

    /** The group's switches (stored as an object on the conversation; a JSON string is read too). */
    public static JSONObject manage(JSONObject c) { return Chat.obj(c.opt("manage")); }

    static boolean isMember(JSONObject c, String uid) { return members(c).contains(uid); }

    static boolean isOwner(JSONObject c, String uid) { return !uid.isEmpty() && uid.equals(c.optString("owner")); }

    /** Owner or admin. */
    public static boolean canManage(JSONObject c, String uid) {
        return isOwner(c, uid) || (admins(c).contains(uid) && isMember(c, uid));
    }

    static int cap(JSONObject c) {
        String t = c.optString("group_type");
        if (t.equals("diamond") || t.equals("至尊群") || t.equals("钻石群")) return 5000;
        if (t.equals("platinum") || t.equals("超级群") || t.equals("铂金群")) return 2000;
        return 200;
    }

    /** {superGroups, diamondGroups, joinGroups} of a user's live VIP level, as the app's VipRights table. */
    static int[] rights(String uid) {
        JSONObject p = Accounts.profile(uid);
        String lv = p == null ? "" : p.optString("vip_level", "").trim();
        String exp = p == null ? "" : p.optString("vip_expire", "").replace('T', ' ');
        if (exp.length() >= 19 && exp.substring(0, 19).compareTo(Db.now().substring(0, 19)) < 0) lv = "";
        String u = lv.toUpperCase();
        if (u.equals("VIP") || u.equals("VIP1")) return new int[]{1, 0, 30};
        if (u.equals("SVIP1") || u.equals("VIP2")) return new int[]{2, 0, 40};
        if (u.equals("SVIP2") || u.equals("VIP3")) return new int[]{2, 1, 50};
        if (u.equals("SVIP3") || u.equals("SVIP4") || lv.equals("至尊会员") || u.equals("至尊SVIP")) return new int[]{2, 2, 50};
        return new int[]{0, 0, 20};
    }

    /** A group conversation the caller belongs to, or a Fail. */
    static JSONObject group(String conv, String uid) throws Fail {
        JSONObject c = conv.isEmpty() ? null : Server.db.get("conversations", conv);
        if (!isGroup(c)) throw new Fail(404, "群不存在");
        if (!isMember(c, uid)) throw new Fail(403, "你不在这个群里");
        return c;
    }

    static JSONObject liveGroup(String conv, String uid) throws Fail {
        JSONObject c = group(conv, uid);
        if (c.optBoolean("dismissed", false)) throw new Fail(403, "该群已解散");
        return c;
    }

    static JSONObject managed(String conv, String uid) throws Fail {
        JSONObject c = liveGroup(conv, uid);
        if (!canManage(c, uid)) throw new Fail(403, "只有群主和管理员能操作");
        return c;
    }

    /** Refuses when uid already belongs to as many groups (not their own) as their level allows. */
    static void checkJoinQuota(String uid) throws Fail {
        int joined = Server.db.list("conversations", c -> isGroup(c) && !c.optBoolean("dismissed", false)
                && isMember(c, uid) && !isOwner(c, uid)).size();
        int max = rights(uid)[2];
        if (joined >= max) throw new Fail(400, "加入的群已达上限（" + max + " 个），开通会员可以加更多");
    }

    static void addMember(String conv, String uid) {
        JSONObject c = Server.db.get("conversations", conv);
        if (c == null) return;
        List<String> m = members(c);
        if (m.contains(uid)) return;
        m.add(uid);
        Server.db.patch("conversations", conv, new JSONObject().put("members", new JSONArray(m)).put("member_count", m.size()));
    }

    static void removeMember(JSONObject c, String uid) {
        List<String> m = members(c), a = admins(c);
        m.remove(uid);
        a.remove(uid);
        JSONObject mutes = Chat.obj(c.opt("mutes"));
        mutes.remove(uid);
        Server.db.patch("conversations", c.getString("id"), new JSONObject().put("members", new JSONArray(m))
                .put("member_count", m.size()).put("admins", new JSONArray(a).toString()).put("mutes", mutes));
    }

    /**
     * Whether uid may post in the group now: null if so, else the reason (dismissed, not a member, everyone muted
     * or this member muted). The chat module can call this before storing a group message.
     */
    public static String cannotSend(JSONObject c, String uid) {
        if (!isGroup(c)) return null;
        if (c.optBoolean("dismissed", false)) return "该群已解散，不能继续发言";
        if (!isMember(c, uid)) return "你不在这个群里";
        if (canManage(c, uid)) return null;
        if (manage(c).optBoolean("mute_all", false)) return "全员禁言中";
        String until = Chat.obj(c.opt("mutes")).optString(uid, "");
        if (!until.isEmpty() && until.compareTo(Db.now()) > 0) return "你已被禁言";
        return null;
    }

    // —— conversations hooks (kind=group), called by the conversations rules set in install() ——

    /**
     * POST conversations with kind=group, as GroupsActivity sends it: the caller becomes the owner and the first
     * member; the people picked join by their 别人拉我进群 pref (see joinsAtOnce / afterCreate); the group type is checked against the caller's VIP rights (超级群 VIP1+, 至尊群 VIP3+, with their
     * quotas) and its member cap; group_no is made unique (9 random digits when missing or taken).
     */
    public static void beforeCreate(Req r, JSONObject rec) throws Fail {
        String me = Social.id(r.user());
        String title = rec.optString("title", "").trim();
        if (title.length() > 30) title = title.substring(0, 30);
        rec.put("title", title.isEmpty() ? "群聊" : title);
        String type = rec.optString("group_type", "normal");
        if (type.equals("超级群") || type.equals("铂金群")) type = "platinum";
        else if (type.equals("至尊群") || type.equals("钻石群")) type = "diamond";
        else if (!type.equals("platinum") && !type.equals("diamond")) type = "normal";
        rec.put("group_type", type);
        if (!type.equals("normal")) {
            String t = type;
            int[] rt = rights(me);
            int max = t.equals("diamond") ? rt[1] : rt[0];
            String label = t.equals("diamond") ? "至尊群" : "超级群";
            if (max <= 0) throw new Fail(403, "创建" + label + "需要 " + (t.equals("diamond") ? "VIP3" : "VIP1") + " 及以上会员");
            int have = Server.db.list("conversations", c -> isGroup(c) && isOwner(c, me)
                    && t.equals(c.optString("group_type")) && !c.optBoolean("dismissed", false)).size();
            if (have >= max) throw new Fail(403, "你最多只能建 " + max + " 个" + label + "，升级会员可以扩额");
        }
        List<String> m = new ArrayList<>();
        m.add(me);
        for (String u : list(rec.opt("members"))) if (!m.contains(u) && joinsAtOnce(u, me)) m.add(u);
        rec.put("owner", me);
        rec.put("members", new JSONArray(m));
        rec.put("member_count", m.size());
        if (m.size() > cap(rec)) throw new Fail(400, "人数超过群上限（" + cap(rec) + " 人）");
        rec.put("admins", "[]");
        rec.put("manage", new JSONObject());
        String no = rec.optString("group_no", "").trim();
        while (!no.matches("\\d{5,12}") || groupNoTaken(no)) no = "1" + Db.rand(8, "0123456789");
        rec.put("group_no", no);
        if (rec.optString("last_text", "").isEmpty()) rec.put("last_text", "群聊已创建");
        if (rec.optString("last_time", "").isEmpty()) rec.put("last_time", Db.now());
    }

    /**
     * Whether someone the creator picked goes straight into the new group: by their 别人拉我进群 pref (auto), and
     * never across a block.
     */
    static boolean joinsAtOnce(String uid, String by) {
        return Accounts.person(uid) != null && !Social.blocked(uid, by)
                && "auto".equals(Social.prefs(uid).optString("join_group", "ask"));
    }

    /** The picked people not let in at once get a pending invite from the creator (ask), or nothing (deny). */
    static void afterCreate(Req r, JSONObject rec) {
        String me = rec.optString("owner");
        for (String u : list(r.body.opt("members"))) {
            if (isMember(rec, u) || Accounts.person(u) == null || Social.blocked(u, me)
                    || "deny".equals(Social.prefs(u).optString("join_group", "ask"))) continue;
            Server.db.insert("group_invites", new JSONObject().put("group", rec.getString("id")).put("group_title", rec.optString("title"))
                    .put("inviter", me).put("inviter_name", Accounts.name(me)).put("invitee", u).put("status", "pending"));
        }
    }

    static boolean groupNoTaken(String no) {
        return Server.db.first("conversations", c -> isGroup(c) && no.equals(c.optString("group_no"))) != null;
    }

    /**
     * PATCH conversations on a group, as ChatInfoActivity sends it: {nicknames} (a member changes only their own
     * key; refused under no_nick unless owner/admin) or {owner, admins} (the owner hands the group to a member).
     * Other fields are changed through the group-* endpoints.
     */
    public static void beforePatch(Req r, JSONObject old, JSONObject changes) throws Fail {
        String me = Social.id(r.user());
        liveGroup(old.optString("id"), me);
        for (String k : changes.keySet()) {
            if (k.equals("nicknames")) {
                JSONObject was = Chat.obj(old.opt("nicknames")), now = Chat.obj(changes.opt("nicknames"));
                for (String u : was.keySet()) if (!u.equals(me) && !was.optString(u).equals(now.optString(u, null)))
                    throw new Fail(403, "只能改自己的群昵称");
                for (String u : now.keySet()) if (!u.equals(me) && !now.optString(u).equals(was.optString(u, null)))
                    throw new Fail(403, "只能改自己的群昵称");
                if (!was.optString(me).equals(now.optString(me)) && manage(old).optBoolean("no_nick", false) && !canManage(old, me))
                    throw new Fail(403, "本群禁止改群昵称");
            } else if (k.equals("owner") || k.equals("admins")) {
                if (!isOwner(old, me)) throw new Fail(403, "只有群主能转让群主");
                if (k.equals("owner") && !isMember(old, changes.optString("owner"))) throw new Fail(400, "新群主要是群成员");
            } else throw new Fail(403, "没有权限修改");
        }
    }

    // —— endpoints ——

    /** GET group-manage?conv= → {manage, isAdmin}; POST {conv, manage:{key:bool}} merges the keys given. */
    static Object manageEp(Req r) throws Exception {
        String me = Social.id(r.user());
        String conv = r.str("conv");
        if (r.method.equals("GET")) {
            JSONObject c = group(conv, me);
            JSONObject m = manage(c), out = new JSONObject();
            for (String k : SWITCHES) out.put(k, m.optBoolean(k, false));
            return new JSONObject().put("manage", out).put("isAdmin", canManage(c, me));
        }
        JSONObject c = managed(conv, me);
        JSONObject given = r.body.optJSONObject("manage");
        if (given == null || given.length() == 0) throw new Fail(400, "没有要改的设置");
        JSONObject m = manage(c);
        for (String k : given.keySet()) {
            boolean known = false;
            for (String s : SWITCHES) if (s.equals(k)) known = true;
            if (!known) throw new Fail(400, "不认识的设置");
            m.put(k, Social.flag(given, k));
        }
        Server.db.patch("conversations", conv, new JSONObject().put("manage", m));
        return new JSONObject().put("manage", m);
    }

    /** POST group-update {conv, title | notice | notice_pinned | avatar | admins}. */
    static Object update(Req r) throws Exception {
        String me = Social.id(r.user());
        String conv = r.str("conv");
        JSONObject c = managed(conv, me);
        JSONObject b = r.body, f = new JSONObject();
        if (b.has("title")) {
            String t = r.str("title").trim();
            if (t.isEmpty()) throw new Fail(400, "群名称不能为空");
            f.put("title", t.length() > 30 ? t.substring(0, 30) : t);
        }
        if (b.has("notice")) {
            String n = r.str("notice").trim();
            f.put("notice", n.length() > 300 ? n.substring(0, 300) : n);
            if (n.isEmpty()) f.put("notice_pinned", false);
        }
        if (b.has("notice_pinned")) f.put("notice_pinned", Social.flag(b, "notice_pinned"));
        if (b.has("avatar")) {
            String a = r.str("avatar").trim();
            if (!a.isEmpty() && !a.startsWith("data:image/") && !a.startsWith("http")) throw new Fail(400, "群头像格式不对");
            f.put("avatar", a);
        }
        if (b.has("admins")) {
            if (!isOwner(c, me)) throw new Fail(403, "只有群主能设置管理员");
            List<String> a = list(b.opt("admins")), m = members(c);
            for (String u : a) if (!m.contains(u) || isOwner(c, u)) throw new Fail(400, "管理员要是群里的成员");
            f.put("admins", new JSONArray(a).toString());
        }
        if (f.length() == 0) throw new Fail(400, "没有要改的内容");
        return Server.db.patch("conversations", conv, f);
    }

    /** POST group-mute {conv, uid, mute}: mute a member for 10 minutes, or lift it. */
    static Object mute(Req r) throws Exception {
        String me = Social.id(r.user());
        String conv = r.str("conv"), uid = r.str("uid");
        JSONObject c = managed(conv, me);
        checkTarget(c, me, uid);
        JSONObject mutes = Chat.obj(c.opt("mutes"));
        if (Social.flag(r.body, "mute")) mutes.put(uid, Db.fmt(System.currentTimeMillis() + 10 * 60 * 1000L));
        else mutes.remove(uid);
        Server.db.patch("conversations", conv, new JSONObject().put("mutes", mutes));
        return new JSONObject().put("ok", true).put("until", mutes.optString(uid, ""));
    }

    /** The owner manages anyone; an admin only plain members; nobody targets themselves. */
    static void checkTarget(JSONObject c, String me, String uid) throws Fail {
        if (uid.isEmpty() || !isMember(c, uid)) throw new Fail(404, "对方不在群里");
        if (uid.equals(me)) throw new Fail(400, "不能对自己操作");
        if (isOwner(c, uid)) throw new Fail(403, "不能对群主操作");
        if (!isOwner(c, me) && admins(c).contains(uid)) throw new Fail(403, "管理员之间不能互相操作");
    }

    /** POST group-kick {conv, uid}. */
    static Object kick(Req r) throws Exception {
        String me = Social.id(r.user());
        String uid = r.str("uid");
        JSONObject c = managed(r.str("conv"), me);
        checkTarget(c, me, uid);
        removeMember(c, uid);
        return new JSONObject().put("ok", true);
    }

    /**
     * POST group-leave {conv}. The owner can't leave (ManageGroupsActivity's note: dissolve or transfer first);
     * a member who leaves loses their admin seat and mute with them.
     */
    static Object leave(Req r) throws Exception {
        String me = Social.id(r.user());
        JSONObject c = group(r.str("conv"), me);
        if (isOwner(c, me) && !c.optBoolean("dismissed", false)) throw new Fail(403, "群主不能直接退群，请先解散群或者把群主转让给别人");
        removeMember(c, me);
        return new JSONObject().put("ok", true);
    }

    /** POST group-dismiss {conv}: owner only; the group stays listed as 该群已解散 and takes no more posts. */
    static Object dismiss(Req r) throws Exception {
        String me = Social.id(r.user());
        JSONObject c = liveGroup(r.str("conv"), me);
        if (!isOwner(c, me)) throw new Fail(403, "只有群主能解散群");
        dismissed(c.getString("id"));
        return new JSONObject().put("ok", true);
    }

    static void dismissed(String conv) {
        Server.db.patch("conversations", conv, new JSONObject().put("dismissed", true)
                .put("last_text", "该群已解散").put("last_time", Db.now()));
    }

    /** POST group-apply {conv}: an application for the owner and admins to answer. */
    static Object apply(Req r) throws Exception {
        String me = Social.id(r.user());
        String conv = r.str("conv");
        JSONObject c = conv.isEmpty() ? null : Server.db.get("conversations", conv);
        if (!isGroup(c)) throw new Fail(404, "群不存在");
        if (c.optBoolean("dismissed", false)) throw new Fail(400, "该群已解散");
        if (isMember(c, me)) throw new Fail(400, "你已经在群里了");
        if (members(c).size() >= cap(c)) throw new Fail(400, "群已满员");
        JSONObject old = Server.db.first("group_applies", a -> conv.equals(a.optString("group"))
                && me.equals(a.optString("user")) && "pending".equals(a.optString("status")));
        if (old != null) return old;
        checkJoinQuota(me);
        return Server.db.insert("group_applies", new JSONObject().put("group", conv).put("user", me)
                .put("user_name", Accounts.name(me)).put("status", "pending"));
    }

    static JSONObject applyItem(JSONObject a) {
        JSONObject c = Server.db.get("conversations", a.optString("group"));
        return new JSONObject().put("id", a.getString("id")).put("group", a.optString("group"))
                .put("group_title", c == null ? "" : c.optString("title")).put("user", a.optString("user"))
                .put("user_name", a.optString("user_name")).put("status", a.optString("status")).put("created", a.optString("created"));
    }

    /** POST my-applies → {inbox: applications to groups I own or admin, mine: my own}, newest first. */
    static Object myApplies(Req r) throws Exception {
        String me = Social.id(r.user());
        JSONArray inbox = new JSONArray(), mine = new JSONArray();
        List<JSONObject> all = Server.db.list("group_applies", null);
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject a = all.get(i);
            if (me.equals(a.optString("user"))) mine.put(applyItem(a));
            JSONObject c = Server.db.get("conversations", a.optString("group"));
            if (c != null && canManage(c, me)) inbox.put(applyItem(a));
        }
        return new JSONObject().put("inbox", inbox).put("mine", mine);
    }

    /** POST group-apply-answer {apply, agree}. */
    static Object applyAnswer(Req r) throws Exception {
        String me = Social.id(r.user());
        JSONObject a = Server.db.get("group_applies", r.str("apply"));
        if (a == null) throw new Fail(404, "申请不存在");
        JSONObject c = managed(a.optString("group"), me);
        if (!"pending".equals(a.optString("status"))) throw new Fail(400, "这条申请已经处理过了");
        boolean agree = Social.flag(r.body, "agree");
        if (agree) {
            String uid = a.optString("user");
            if (!isMember(c, uid)) {
                if (members(c).size() >= cap(c)) throw new Fail(400, "群已满员");
                checkJoinQuota(uid);
                addMember(c.getString("id"), uid);
            }
        }
        return Server.db.patch("group_applies", a.getString("id"), new JSONObject().put("status", agree ? "accepted" : "rejected")
                .put("answered_by", me));
    }

    /**
     * POST group_invites {group, group_title, inviter, inviter_name, invitee, peers, status}: the inviter must be a
     * member (only owner/admin under no_invite); the invitee's join_group pref decides: auto joins at once, deny
     * refuses, ask leaves it pending for my-pending-invites.
     */
    static void inviteCreate(Req r, JSONObject rec) throws Fail {
        String me = Social.id(r.user());
        JSONObject c = liveGroup(rec.optString("group"), me);
        if (manage(c).optBoolean("no_invite", false) && !canManage(c, me)) throw new Fail(403, "本群禁止邀请好友");
        String invitee = rec.optString("invitee", "");
        if (invitee.isEmpty() || Accounts.person(invitee) == null) throw new Fail(404, "找不到被邀请的人");
        if (isMember(c, invitee)) throw new Fail(400, "对方已经在群里了");
        if (Social.blocked(invitee, me)) throw new Fail(403, "对方拒绝了你的邀请");
        if (members(c).size() >= cap(c)) throw new Fail(400, "群已满员");
        String jg = Social.prefs(invitee).optString("join_group", "ask");
        if (jg.equals("deny")) throw new Fail(403, "对方设置了不允许被拉进群");
        rec.put("inviter", me);
        if (rec.optString("inviter_name", "").isEmpty()) rec.put("inviter_name", Accounts.name(me));
        rec.put("group_title", c.optString("title"));
        if (jg.equals("auto")) {
            checkJoinQuota(invitee);
            rec.put("status", "accepted");
        } else rec.put("status", "pending");
    }

    /** GET my-pending-invites → {items:[{id, group, group_title, inviter_name}]}: only invites still open to me. */
    static Object pendingInvites(Req r) throws Exception {
        String me = Social.id(r.user());
        JSONArray items = new JSONArray();
        List<JSONObject> all = Server.db.list("group_invites", i -> me.equals(i.optString("invitee")) && "pending".equals(i.optString("status")));
        for (int k = all.size() - 1; k >= 0; k--) {
            JSONObject i = all.get(k);
            JSONObject c = Server.db.get("conversations", i.optString("group"));
            if (!isGroup(c) || c.optBoolean("dismissed", false) || isMember(c, me)) continue;
            items.put(new JSONObject().put("id", i.getString("id")).put("group", i.optString("group"))
                    .put("group_title", c.optString("title")).put("inviter", i.optString("inviter"))
                    .put("inviter_name", i.optString("inviter_name")).put("created", i.optString("created")));
        }
        return new JSONObject().put("items", items);
    }

    /** POST group-invite-accept {invite, group, agree}. */
    static Object inviteAccept(Req r) throws Exception {
        String me = Social.id(r.user());
        JSONObject i = Server.db.get("group_invites", r.str("invite"));
        if (i == null || !me.equals(i.optString("invitee"))) throw new Fail(404, "邀请不存在");
        if (!"pending".equals(i.optString("status"))) throw new Fail(400, "这条邀请已经处理过了");
        boolean agree = Social.flag(r.body, "agree");
        if (agree) {
            JSONObject c = Server.db.get("conversations", i.optString("group"));
            if (!isGroup(c)) throw new Fail(404, "群不存在");
            if (c.optBoolean("dismissed", false)) throw new Fail(400, "该群已解散");
            if (!isMember(c, me)) {
                if (members(c).size() >= cap(c)) throw new Fail(400, "群已满员");
                checkJoinQuota(me);
                addMember(c.getString("id"), me);
            }
        }
        return Server.db.patch("group_invites", i.getString("id"), new JSONObject().put("status", agree ? "accepted" : "rejected"));
    }
}
