// Part of the stand-in for the app's backend, written from the client's calls: who may read and write the records
// of one collection of the generic records API. The defaults: signed-in users read; the creator (user / sender /
// from_user = me) patches and deletes. Modules subclass it and register with Server.rules(collection, rules).
package stub;

import org.json.JSONObject;

public class Rules {
    /** The field naming the record's creator: user, sender or from_user; "" when none is set. */
    public static String creator(JSONObject rec) {
        for (String k : new String[]{"user", "sender", "from_user"})
            if (!rec.optString(k, "").isEmpty()) return rec.optString(k);
        return "";
    }

    static boolean mine(JSONObject me, JSONObject rec) {
        return me != null && me.optString("id").equals(creator(rec));
    }

    public boolean canRead(JSONObject me, JSONObject rec) {
        return me != null;
    }

    public void beforeCreate(Req r, JSONObject rec) throws Fail {
        JSONObject me = r.user();
        String c = creator(rec);
        if (!c.isEmpty() && !c.equals(me.optString("id"))) throw new Fail(403, "不能替别人创建");
    }

    public void afterCreate(Req r, JSONObject rec) {
    }

    public void beforePatch(Req r, JSONObject old, JSONObject changes) throws Fail {
        if (!mine(r.user(), old)) throw new Fail(403, "没有权限修改");
    }

    public void afterPatch(Req r, JSONObject rec) {
    }

    public boolean canDelete(JSONObject me, JSONObject rec) {
        return mine(me, rec);
    }
}
