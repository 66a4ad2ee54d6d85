/*
 * Keeps per-account chat groups, and the links from conversations to groups, in one private
 * preferences file, both stored as JSON strings under keys prefixed with the current user id.
 * Every read parses the stored JSON afresh and every change rewrites the whole string with
 * apply(), so there is no cache to fall out of step. Links store group ids rather than names, and
 * groupsOf checks the links against the current group list, so readers never see a deleted group
 * even if a link to it remains.
 */
package cc.torbevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地会话分组：可自建多个分组，会话可归入其中。
 * 两套数据存在 SharedPreferences「miyu_chatgroups」里：
 *  1) <uid>_list  分组清单 [{id,name}]
 *  2) <uid>_map   会话↔分组归属 map  peerId -> [groupId...]（多对多，单会话最多 2 个分组）
 * 仅本地；键含 UserID，账号切换不串数据。
 */
public final class ChatGroups {

    /** 单个分组 */
    public static class Group {
        /**
         * Built in add() as g followed by the creation time in milliseconds; this is the value
         * stored in the links.
         */
        public String id = "";
        public String name = "";
    }

    /** 单个会话最多归入的分组上限（超出拒绝） */
    public static final int MAX_PER_CONVO = 2;

    private ChatGroups() {}

    /**
     * Empty when no user is signed in, so the keys become plain _list and _map.
     */
    private static String acct() {
        return (App.me != null && App.me.id != null) ? App.me.id : "";
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("miyu_chatgroups", Context.MODE_PRIVATE);
    }

    private static String keyList() { return acct() + "_list"; }
    private static String keyMap()  { return acct() + "_map"; }

    /* ===== 分组 ===== */

    public static List<Group> all(Context c) {
        List<Group> out = new ArrayList<>();
        // A missing, empty or malformed string gives an empty list. Entries lacking an id or a
        // name are skipped, and a parse error partway through keeps the groups read before it.
        String raw = sp(c).getString(keyList(), "");
        if (raw == null || raw.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Group gr = new Group();
                gr.id = o.optString("id", "");
                gr.name = o.optString("name", "");
                if (!gr.id.isEmpty() && !gr.name.isEmpty()) out.add(gr);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Overwrites the whole list. apply() writes to disk in the background, but a read right after
     * it in this process already sees the new value.
     */
    private static void saveAll(Context c, List<Group> list) {
        JSONArray arr = new JSONArray();
        try {
            for (Group gr : list) {
                JSONObject o = new JSONObject();
                o.put("id", gr.id);
                o.put("name", gr.name);
                arr.put(o);
            }
        } catch (Exception ignored) {}
        sp(c).edit().putString(keyList(), arr.toString()).apply();
    }

    /** 新建分组，返回 null=失败（空名/重名/达到 12 个上限） */
    public static Group add(Context c, String name) {
        // The name is trimmed before the empty and duplicate checks, so " A " and "A" collide.
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) return null;
        List<Group> list = all(c);
        for (Group gr : list) if (gr.name.equals(n)) return null; // 重名不允许
        if (list.size() >= 12) return null; // 总数不超 12
        Group gr = new Group();
        gr.id = "g" + System.currentTimeMillis();
        gr.name = n;
        list.add(gr);
        saveAll(c, list);
        return gr;
    }

    /**
     * Renames every group with a matching id; an unknown id leaves the list unchanged but still
     * rewrites it. Unlike add(), duplicate names are not checked.
     */
    public static void rename(Context c, String id, String name) {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) return;
        List<Group> list = all(c);
        for (Group gr : list) if (gr.id.equals(id)) gr.name = n;
        saveAll(c, list);
    }

    /** 删除分组，并把映射里该 id 全部剔除 */
    public static void remove(Context c, String id) {
        List<Group> list = all(c);
        List<Group> kept = new ArrayList<>();
        for (Group gr : list) if (!gr.id.equals(id)) kept.add(gr);
        saveAll(c, kept);
        // 清掉所有会话上对该分组的引用（映射里存 id 而非名字，改名不串数据）
        try {
            // Rebuilds each conversation's array without the removed id and without empty entries,
            // and drops conversations left with none. A JSON error skips saving the map, though
            // the group list has already been saved.
            JSONObject m = map(c);
            JSONArray keys = m.names();
            if (keys != null) {
                for (int i = 0; i < keys.length(); i++) {
                    String pid = keys.getString(i);
                    JSONArray arr = m.optJSONArray(pid);
                    JSONArray nar = new JSONArray();
                    if (arr != null) {
                        for (int j = 0; j < arr.length(); j++) {
                            String gid = arr.optString(j, "");
                            if (gid.isEmpty() || gid.equals(id)) continue;
                            nar.put(gid);
                        }
                    }
                    if (nar.length() == 0) m.remove(pid);
                    else m.put(pid, nar);
                }
            }
            saveMap(c, m);
        } catch (Exception ignored) {}
    }

    /** 按 id 取分组对象（无则 null） */
    public static Group byId(Context c, String id) {
        for (Group gr : all(c)) if (gr.id.equals(id)) return gr;
        return null;
    }

    /* ===== 会话↔分组映射（多对多，单会话最多 2 个分组） ===== */

    private static JSONObject map(Context c) {
        // A malformed stored string yields an empty object.
        try { return new JSONObject(sp(c).getString(keyMap(), "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    private static void saveMap(Context c, JSONObject m) {
        sp(c).edit().putString(keyMap(), m.toString()).apply();
    }

    /**
     * 该会话已归入的分组 id 列表（保序去重）。
     * 只返回仍属于当前清单的（映射里的悬空 id 过滤掉）。
     */
    public static List<String> groupsOf(Context c, String peerId) {
        // For example, a stored [g1, gX, g1] with only g1 in the list returns [g1].
        List<String> out = new ArrayList<>();
        if (peerId == null || peerId.isEmpty()) return out;
        List<String> valid = new ArrayList<>();
        for (Group gr : all(c)) valid.add(gr.id);
        JSONArray arr = map(c).optJSONArray(peerId);
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            String gid = arr.optString(i, "");
            if (!valid.contains(gid)) continue;
            if (!out.contains(gid)) out.add(gid);
        }
        return out;
    }

    /** 该会话是否已入任一分组 */
    public static boolean isInAny(Context c, String peerId) {
        return !groupsOf(c, peerId).isEmpty();
    }

    /**
     * 把会话加入某分组（最多 MAX_PER_CONVO 个，已在则忽略）。返回值：
     *  0 = 成功加入；1 = 已经在该分组（忽略）；2 = 已达上限或参数无效，拒绝。
     */
    public static int addTo(Context c, String peerId, String groupId) {
        // Uses groupsOf, so dangling ids are dropped from the stored array on this write and don't
        // count toward the limit. For example, with two valid groups already linked, a third
        // returns 2.
        if (peerId == null || peerId.isEmpty() || groupId == null || groupId.isEmpty()) return 2;
        try {
            JSONObject m = map(c);
            List<String> cur = groupsOf(c, peerId);
            if (cur.contains(groupId)) return 1;
            if (cur.size() >= MAX_PER_CONVO) return 2;
            cur.add(groupId);
            JSONArray arr = new JSONArray();
            for (String g : cur) arr.put(g);
            m.put(peerId, arr);
            saveMap(c, m);
            return 0;
        } catch (Exception e) { return 2; }
    }

    /** 把会话从某分组移除 */
    public static void removeFrom(Context c, String peerId, String groupId) {
        // Also drops dangling ids when rewriting, and a conversation left with no groups loses its
        // key.
        try {
            JSONObject m = map(c);
            List<String> cur = groupsOf(c, peerId);
            cur.remove(groupId);
            if (cur.isEmpty()) m.remove(peerId);
            else {
                JSONArray arr = new JSONArray();
                for (String g : cur) arr.put(g);
                m.put(peerId, arr);
            }
            saveMap(c, m);
        } catch (Exception ignored) {}
    }
}
