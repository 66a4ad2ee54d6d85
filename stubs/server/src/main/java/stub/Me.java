// Part of the stand-in for the app's backend, written from the client's calls: the 我的 tab's shop side — VIP
// plans and purchase (VipActivity, VipRights), the lucky-number shop for people and groups (LuckyShopActivity,
// GiftActivity), and invite rewards (InviteActivity). The number catalogue is generated at start into the internal
// "lucky_shop" collection; invite claims wait in "invite_claims" for a support review that nothing here performs.
package stub;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class Me {
    /** Tier, coins per 30 days, shop rate (VipRights.of). */
    static final Object[][] PLANS = {{"VIP1", 30, 0.99}, {"VIP2", 68, 0.98}, {"VIP3", 128, 0.97}, {"至尊会员", 298, 0.97}};
    static final int INVITE_GOAL = 88;

    public static void install() {
        if (Server.db.first("lucky_shop", o -> true) == null) seedShop();
        Server.jy("native-shop/vip", Me::plans);
        Server.jy("vip-buy", Me::vipBuy);
        Server.jy("native-shop/lucky", Me::lucky);
        Server.jy("buy-lucky", Me::buyLucky);
        Server.jy("group-lucky", Me::groupLucky);
        Server.jy("invite-stat", Me::inviteStat);
        Server.jy("invite-claim", Me::inviteClaim);
    }

    // ---------- VIP ----------

    static JSONObject plan(String tier) {
        for (Object[] p : PLANS)
            if (p[0].equals(tier)) return new JSONObject().put("tier", p[0]).put("price", p[1]).put("period", "月卡");
        return null;
    }

    static Object plans(Req r) {
        JSONArray a = new JSONArray();
        for (Object[] p : PLANS) a.put(plan((String) p[0]));
        return new JSONObject().put("items", a);
    }

    /** The shop rate of a live VIP tier; 1 for everyone else. */
    static double storeRate(String uid) {
        JSONObject prof = Accounts.profile(uid);
        if (!Accounts.vipAlive(prof)) return 1;
        String l = prof.optString("vip_level", "").trim();
        if (l.equalsIgnoreCase("VIP")) l = "VIP1";
        for (Object[] p : PLANS) if (p[0].equals(l.toUpperCase()) || p[0].equals(l)) return (double) p[2];
        return 1;
    }

    /** Adds days of the tier: from the current expiry while VIP is alive, else from now. */
    static void grantVip(String uid, String tier, int days) {
        JSONObject prof = Accounts.profile(uid);
        long now = System.currentTimeMillis();
        long base = Accounts.vipAlive(prof) ? Math.max(now, Chat.ms(prof.optString("vip_expire", ""))) : now;
        Server.db.patch("profiles", prof.getString("id"), new JSONObject().put("vip", true).put("vip_level", tier)
                .put("vip_expire", Db.fmt(base + days * Money.DAY)));
    }

    /** {tier, days: 30|90|365, pwd}: price × days / 30 from the balance. */
    static Object vipBuy(Req r) throws Exception {
        String me = r.user().getString("id");
        JSONObject plan = plan(r.str("tier"));
        if (plan == null) throw new Fail(400, "没有这个会员档位");
        int days = Money.parse(r.str("days"), 0);
        if (days != 30 && days != 90 && days != 365) throw new Fail(400, "开通时长只能选 1 个月、3 个月或 12 个月");
        Money.checkPay(r);
        double cost = Money.round(plan.getDouble("price") * days / 30);
        synchronized (Money.LOCK) {
            Money.move(me, -cost, "vip", "开通 " + plan.getString("tier"), days + " 天");
            grantVip(me, plan.getString("tier"), days);
        }
        return new JSONObject().put("ok", true).put("me", Accounts.person(me));
    }

    // ---------- lucky numbers ----------

    /** A fixed catalogue: for people and for groups, 6/7/8-digit numbers in five tiers. */
    static void seedShop() {
        Random rnd = new Random(20260707);
        Set<String> seen = new LinkedHashSet<>();
        String[] tiers = {"flat", "fine", "best", "top", "leopard"};
        int[] base = {66, 188, 388, 888, 2888};
        for (String kind : new String[]{"user", "group"})
            for (int i = 0; i < 60; i++) {
                int t = i % 5, len = 6 + (i / 5) % 3;
                String no;
                do no = number(rnd, tiers[t], len); while (!seen.add(no) || Accounts.byShowId(no) != null);
                double price = base[t] * (len == 6 ? 3 : len == 7 ? 1.5 : 1);
                Server.db.insert("lucky_shop", new JSONObject().put("number", no).put("kind", kind).put("tier", tiers[t])
                        .put("price", price).put("note", "").put("taken", false).put("owner", ""));
            }
    }

    static String number(Random rnd, String tier, int len) {
        StringBuilder b = new StringBuilder();
        int d = 1 + rnd.nextInt(9);
        switch (tier) {
            case "leopard": for (int i = 0; i < len; i++) b.append(d); break;        // 888888
            case "top": for (int i = 0; i < len; i++) b.append(i % 2 == 0 ? d : (d + 1) % 10); break; // 676767
            case "best": b.append(d); while (b.length() < len - 4) b.append(rnd.nextInt(10));    // x…8888
                int e = rnd.nextInt(10); for (int i = 0; i < 4; i++) b.append(e); break;
            case "fine": b.append(d); while (b.length() < len - 3) b.append(rnd.nextInt(10));    // x…666
                int f = rnd.nextInt(10); for (int i = 0; i < 3; i++) b.append(f); break;
            default: b.append(d); while (b.length() < len) b.append(rnd.nextInt(10));
        }
        return b.toString();
    }

    static JSONObject itemByNumber(String no, String kind) {
        return no.isEmpty() ? null : Server.db.first("lucky_shop", o -> no.equals(o.optString("number")) && kind.equals(o.optString("kind")));
    }

    /** ?page&perPage&kind=user|group: the numbers still for sale. */
    static Object lucky(Req r) {
        String kind = "group".equals(r.str("kind")) ? "group" : "user";
        int page = Math.max(1, Money.parse(r.str("page"), 1)), per = Math.max(1, Math.min(200, Money.parse(r.str("perPage"), 60)));
        List<JSONObject> all = Server.db.list("lucky_shop", o -> kind.equals(o.optString("kind")) && !o.optBoolean("taken"));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * per; i < Math.min(all.size(), page * per); i++) {
            JSONObject o = all.get(i);
            items.put(new JSONObject().put("id", o.getString("id")).put("number", o.getString("number"))
                    .put("price", o.getDouble("price")).put("tier", o.getString("tier")).put("note", o.optString("note"))
                    .put("taken", false));
        }
        return new JSONObject().put("items", items).put("total", all.size()).put("page", page).put("perPage", per);
    }

    static JSONObject shopItem(Req r, String kind) throws Fail {
        JSONObject it = r.str("shop").isEmpty() ? null : Server.db.get("lucky_shop", r.str("shop"));
        if (it == null || !kind.equals(it.optString("kind"))) throw new Fail(404, "没有这个号码");
        if (it.optBoolean("taken")) throw new Fail(400, "这个号已经被买走了，换一个吧");
        return it;
    }

    /** The old CCID is kept in former_ids, so people invited under it still count. */
    static void setShowId(String uid, String no) {
        JSONObject p = Accounts.profile(uid);
        JSONArray old = p.optJSONArray("former_ids") == null ? new JSONArray() : p.getJSONArray("former_ids");
        if (!p.optString("show_id", "").isEmpty()) old.put(p.getString("show_id"));
        Server.db.patch("profiles", p.getString("id"), new JSONObject().put("show_id", no).put("red_name", true).put("former_ids", old));
    }

    /** The group {conv} must be mine (owner) and still alive. */
    static JSONObject ownGroup(Req r, String conv) throws Fail {
        if (conv.isEmpty()) throw new Fail(400, "先选一个你自己建的群");
        JSONObject g = Server.db.get("conversations", conv);
        if (g == null || !"group".equals(g.optString("kind"))) throw new Fail(404, "群不存在");
        if (!r.user().getString("id").equals(g.optString("owner"))) throw new Fail(403, "只有你本人创建的群才能换群靓号");
        if (g.optBoolean("dismissed")) throw new Fail(400, "该群已解散");
        return g;
    }

    static void setGroupNo(JSONObject g, String no) throws Fail {
        String id = g.getString("id");
        if (Server.db.first("conversations", c -> no.equals(c.optString("group_no")) && !id.equals(c.optString("id"))) != null)
            throw new Fail(400, "这个群号已经有群在用了");
        Server.db.patch("conversations", id, new JSONObject().put("group_no", no));
    }

    /** {shop, pwd}: my CCID becomes the number (old one dropped), red name; VIP shop rate applies. */
    static Object buyLucky(Req r) throws Exception {
        String me = r.user().getString("id");
        synchronized (Money.LOCK) {
            JSONObject it = shopItem(r, "user");
            String no = it.getString("number");
            if (Accounts.byShowId(no) != null) throw new Fail(400, "这个号已经有人在用了");
            Money.checkPay(r);
            Money.move(me, -Money.round(it.getDouble("price") * storeRate(me)), "lucky", "靓号 " + no, "");
            setShowId(me, no);
            Server.db.patch("lucky_shop", it.getString("id"), new JSONObject().put("taken", true).put("owner", me));
            return new JSONObject().put("ok", true).put("number", no);
        }
    }

    /** {shop, pwd, conv}: a group I own gets the number as its group number; full price. */
    static Object groupLucky(Req r) throws Exception {
        String me = r.user().getString("id");
        synchronized (Money.LOCK) {
            JSONObject it = shopItem(r, "group");
            JSONObject g = ownGroup(r, r.str("conv"));
            String no = it.getString("number");
            Money.checkPay(r);
            setGroupNo(g, no);
            Money.move(me, -it.getDouble("price"), "group_lucky", "群靓号 " + no, g.optString("title"));
            Server.db.patch("lucky_shop", it.getString("id"), new JSONObject().put("taken", true).put("owner", me));
            return new JSONObject().put("ok", true).put("number", no);
        }
    }

    // ---------- invites ----------

    static List<JSONObject> invited(String uid) {
        JSONObject prof = Accounts.profile(uid);
        if (prof == null) return new ArrayList<>();
        Set<String> ids = new LinkedHashSet<>();
        if (!prof.optString("show_id", "").isEmpty()) ids.add(prof.getString("show_id"));
        JSONArray old = prof.optJSONArray("former_ids");
        if (old != null) for (int i = 0; i < old.length(); i++) ids.add(old.optString(i));
        return Server.db.list("profiles", p -> ids.contains(p.optString("referred_by")));
    }

    static JSONObject claim(String uid) {
        return Server.db.first("invite_claims", c -> uid.equals(c.optString("user")));
    }

    /** {}: how many registered with my CCID as inviter, who, and my claim's state. */
    static Object inviteStat(Req r) throws Exception {
        String me = r.user().getString("id");
        List<JSONObject> ps = invited(me);
        JSONArray items = new JSONArray();
        for (int i = ps.size() - 1; i >= 0; i--) {
            JSONObject p = ps.get(i);
            items.put(new JSONObject().put("nickname", p.optString("nickname")).put("show_id", p.optString("show_id"))
                    .put("created", p.optString("created")));
        }
        JSONObject c = claim(me);
        String no = c == null ? "" : c.optString("number");
        JSONObject prof = Accounts.profile(me);
        return new JSONObject().put("count", ps.size()).put("show_id", prof == null ? "" : prof.optString("show_id"))
                .put("claim_status", c == null ? "" : c.optString("status")).put("claim_note", c == null ? "" : c.optString("note"))
                .put("claimed", !no.isEmpty()).put("claimed_number", no).put("items", items);
    }

    /** {}: at 88 invites, files a claim for support to review; a second claim answers with its state. */
    static Object inviteClaim(Req r) throws Exception {
        String me = r.user().getString("id");
        synchronized (Money.LOCK) {
            JSONObject c = claim(me);
            if (c != null && !c.optString("number").isEmpty())
                return new JSONObject().put("already", true).put("number", c.getString("number"));
            if (c != null && "rejected".equals(c.optString("status"))) throw new Fail(400, "申请没有通过，不能再申请");
            if (c == null) {
                int n = invited(me).size();
                if (n < INVITE_GOAL) throw new Fail(400, "还差 " + (INVITE_GOAL - n) + " 人，邀请满 " + INVITE_GOAL + " 人才能申请");
                Server.db.insert("invite_claims", new JSONObject().put("user", me).put("status", "pending").put("count", n)
                        .put("note", "").put("number", ""));
            }
            return new JSONObject().put("already", false).put("status", "pending");
        }
    }
}
