// Part of the stand-in for the app's backend, written from the client's calls: the `calls` records that carry
// call signalling (1:1 calls, group-call room cards and invitations, meeting offers). A call rings, is accepted
// with an answer or rejected by the callee, and is ended by either side.
package stub;

import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;

public class Calls {
    static final List<String> KINDS = Arrays.asList("direct", "group", "meeting", "mtg");

    public static void install() {
        Server.rules("calls", new Rules() {
            /** The two parties; for group kinds also the group's members. */
            @Override public boolean canRead(JSONObject me, JSONObject rec) {
                if (me == null) return false;
                String id = me.optString("id");
                if (id.equals(rec.optString("from_user")) || id.equals(rec.optString("to_user"))) return true;
                return !"direct".equals(rec.optString("kind")) && member(rec.optString("group"), id);
            }

            @Override public void beforeCreate(Req r, JSONObject rec) throws Fail {
                super.beforeCreate(r, rec);
                String me = r.user().optString("id"), kind = rec.optString("kind"), to = rec.optString("to_user");
                rec.put("from_user", me);
                if (!KINDS.contains(kind)) throw new Fail(400, "通话类型不对");
                if ("meeting".equals(kind)) {
                    if (!"accepted".equals(rec.optString("status"))) throw new Fail(400, "会议状态不对");
                } else {
                    if (!"ringing".equals(rec.optString("status")) || rec.optString("offer").isEmpty()) throw new Fail(400, "缺少通话信息");
                    if (to.isEmpty() || to.equals(me) || Server.db.get("users", to) == null) throw new Fail(400, "对方不存在");
                    if (Social.eitherBlocked(me, to)) throw new Fail(403, "对方暂时无法接听");
                }
                rec.remove("answer");
                // The client sends its bare avatar file name; the callee's screen loads it as a path under the host.
                String av = rec.optString("from_avatar");
                JSONObject prof = Accounts.profile(me);
                if (prof != null && !av.isEmpty() && !av.startsWith("http") && !av.startsWith("data:") && !av.startsWith("/"))
                    rec.put("from_avatar", "/api/files/profiles/" + prof.optString("id") + "/" + av);
                if ("direct".equals(kind)) return;
                String g = rec.optString("group");
                if (!member(g, me) || (!to.isEmpty() && !member(g, to))) throw new Fail(403, "不是群成员");
                JSONObject conv = Server.db.get("conversations", g);
                Object manage = conv.opt("manage");
                JSONObject m = manage instanceof JSONObject ? (JSONObject) manage : null;
                if (manage instanceof String && ((String) manage).startsWith("{")) m = new JSONObject((String) manage);
                if (m != null && m.optBoolean("no_call")) throw new Fail(403, "本群已禁止通话");
            }

            /** The callee accepts (with an answer) or rejects a ringing call; either party ends it. */
            @Override public void beforePatch(Req r, JSONObject old, JSONObject changes) throws Fail {
                String me = r.user().optString("id");
                boolean callee = me.equals(old.optString("to_user"));
                if (!callee && !me.equals(old.optString("from_user"))) throw new Fail(403, "没有权限修改");
                for (String k : changes.keySet())
                    if (!k.equals("status") && !k.equals("answer")) throw new Fail(400, "只能改通话状态");
                String st = changes.optString("status", old.optString("status"));
                boolean ringing = "ringing".equals(old.optString("status"));
                if (changes.has("answer") && !(callee && ringing && "accepted".equals(st))) throw new Fail(400, "不能应答");
                if ("accepted".equals(st) && !st.equals(old.optString("status"))) {
                    if (!callee || !ringing) throw new Fail(400, "不能接听");
                    if (changes.optString("answer").isEmpty()) throw new Fail(400, "缺少应答");
                } else if ("rejected".equals(st)) {
                    if (!callee || !ringing) throw new Fail(400, "不能拒绝");
                } else if (!"ended".equals(st) && !st.equals(old.optString("status"))) {
                    throw new Fail(400, "通话状态不对");
                }
            }
        });
    }

    /** Whether uid is in the members of the group conversation g. */
    static boolean member(String g, String uid) {
        JSONObject conv = Chat.conv(g);
        return conv != null && Records.member(conv, uid);
    }
}
