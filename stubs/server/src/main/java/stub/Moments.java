// Part of the stand-in for the app's backend, written from the client's calls: moments (posts with text, images
// or a video), the feed of my friends and me, likes and comments, under the authors' privacy prefs and blocks.
package stub;

import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class Moments {

    public static void install() {
        Server.jy("moments-feed", Moments::feed);
        Server.jy("moment-like", Moments::like);

        Server.rules("moments", new Rules() {
            @Override public boolean canRead(JSONObject me, JSONObject rec) {
                return visible(Social.id(me), rec);
            }
            @Override public void beforeCreate(Req r, JSONObject rec) throws Fail {
                String me = Social.id(r.user());
                rec.put("user", me);
                rec.put("author_name", Accounts.name(me));
                rec.put("content", rec.optString("content", "").trim());
                rec.put("likes", 0);
                if (rec.optString("visibility", "").isEmpty()) rec.put("visibility", "public");
                // images / videos: the records module puts uploads there as arrays of stored names.
                for (String k : new String[]{"images", "videos"}) rec.put(k, new JSONArray(Groups.list(rec.opt(k))));
                if (rec.optString("content").isEmpty() && rec.getJSONArray("images").length() == 0
                        && rec.getJSONArray("videos").length() == 0) throw new Fail(400, "写点什么或者选张图");
            }
            @Override public void beforePatch(Req r, JSONObject old, JSONObject changes) throws Fail {
                if (!Social.id(r.user()).equals(old.optString("user"))) throw new Fail(403, "只能改自己的动态");
                changes.remove("user");
                changes.remove("likes");
            }
            @Override public boolean canDelete(JSONObject me, JSONObject rec) {
                return !Social.id(me).isEmpty() && Social.id(me).equals(rec.optString("user"));
            }
        });

        Server.rules("moment_comments", new Rules() {
            @Override public boolean canRead(JSONObject me, JSONObject rec) {
                return visible(Social.id(me), Server.db.get("moments", rec.optString("moment")));
            }
            @Override public void beforeCreate(Req r, JSONObject rec) throws Fail {
                String me = Social.id(r.user());
                JSONObject m = Server.db.get("moments", rec.optString("moment", ""));
                if (m == null || !visible(me, m)) throw new Fail(404, "动态不存在");
                if (!me.equals(m.optString("user")) && !Social.flag(Social.prefs(m.optString("user")), "moment_comment"))
                    throw new Fail(403, "对方不允许评论");
                String t = rec.optString("content", "").trim();
                if (t.isEmpty()) throw new Fail(400, "评论不能为空");
                rec.put("content", t.length() > 500 ? t.substring(0, 500) : t);
                rec.put("user", me);
                rec.put("author_name", Accounts.name(me));
            }
            @Override public void beforePatch(Req r, JSONObject old, JSONObject changes) throws Fail {
                throw new Fail(403, "评论不能修改");
            }
            @Override public boolean canDelete(JSONObject me, JSONObject rec) {
                String m = Social.id(me);
                JSONObject mo = Server.db.get("moments", rec.optString("moment"));
                return !m.isEmpty() && (m.equals(rec.optString("user")) || (mo != null && m.equals(mo.optString("user"))));
            }
        });
    }

    /**
     * Whether viewer may see a moment: always their own; never across a block; an author with prefs.moment
     * (动态仅好友可见) shows them to friends only.
     */
    public static boolean visible(String viewer, JSONObject m) {
        if (m == null || viewer.isEmpty()) return false;
        String a = m.optString("user");
        if (a.equals(viewer)) return true;
        if (Social.eitherBlocked(a, viewer)) return false;
        return !Social.flag(Social.prefs(a), "moment") || Social.areFriends(a, viewer);
    }

    /** The moment as the feed sends it: images/videos as arrays, likes a number. */
    static JSONObject item(JSONObject m) {
        JSONObject o = new JSONObject(m.toString());
        for (String k : new String[]{"images", "videos"}) o.put(k, new JSONArray(Groups.list(m.opt(k))));
        o.put("likes", m.optInt("likes", 0));
        return o;
    }

    /** GET moments-feed[?page&perPage&mine=1]: my own posts (mine=1), else mine and my friends', newest first. */
    static Object feed(Req r) throws Exception {
        String me = Social.id(r.user());
        boolean mine = "1".equals(r.str("mine")) || "true".equals(r.str("mine"));
        int page = Math.max(1, Records.num(r.str("page"), 1)), per = Math.min(200, Math.max(1, Records.num(r.str("perPage"), 30)));
        List<JSONObject> all = Server.db.list("moments", m -> {
            String a = m.optString("user");
            if (a.equals(me)) return true;
            return !mine && Social.areFriends(me, a) && visible(me, m);
        });
        all.sort((x, y) -> y.optString("created").compareTo(x.optString("created")));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * per; i < Math.min(all.size(), page * per); i++) items.put(item(all.get(i)));
        return new JSONObject().put("items", items).put("page", page).put("perPage", per).put("totalItems", all.size());
    }

    /** POST moment-like {moment}: likes or, the second time, unlikes; the moment's likes is the count. */
    static Object like(Req r) throws Exception {
        String me = Social.id(r.user());
        String id = r.str("moment");
        JSONObject m = id.isEmpty() ? null : Server.db.get("moments", id);
        if (m == null || !visible(me, m)) throw new Fail(404, "动态不存在");
        JSONObject had = Server.db.first("moment_likes", l -> id.equals(l.optString("moment")) && me.equals(l.optString("user")));
        if (had != null) Server.db.delete("moment_likes", had.getString("id"));
        else Server.db.insert("moment_likes", new JSONObject().put("moment", id).put("user", me));
        int n = Server.db.list("moment_likes", l -> id.equals(l.optString("moment"))).size();
        Server.db.patch("moments", id, new JSONObject().put("likes", n));
        return new JSONObject().put("liked", had == null).put("likes", n);
    }
}
