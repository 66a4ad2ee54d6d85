// Part of the stand-in for the app's backend, written from the client's calls: money in chats (transfers, red
// packets, group red packets, gifts), the wallet's bills and top-up orders (PaySheet, Rich, GiftActivity,
// WalletActivity, BillsActivity). Coins live in profiles.coins; every move writes a row in the internal "bills"
// collection; each money message has an internal "pays" record (id = message id) that holds its real state, and
// the message's meta mirrors it for display.
package stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONObject;

public class Money {
    static final Object LOCK = new Object();
    static final long DAY = 24L * 3600 * 1000;
    private static final Random RND = new Random();

    public static void install() {
        Server.jy("transfer", r -> send(r, "transfer"));
        Server.jy("packet", r -> send(r, "packet"));
        Server.jy("gpacket", r -> send(r, "gpacket"));
        Server.jy("transfer-recv", r -> transferEnd(r, "recv"));
        Server.jy("transfer-back", r -> transferEnd(r, "back"));
        Server.jy("transfer-recall", r -> transferEnd(r, "recall"));
        Server.jy("gpacket-grab", Money::grab);
        Server.jy("gpacket-back", Money::packetBack);
        Server.jy("gpacket-info", Money::packetInfo);
        Server.jy("gift", Money::gift);
        Server.jy("gift-claim", Money::giftClaim);
        Server.jy("gift-back", r -> giftEnd(r, false));
        Server.jy("gift-recall", r -> giftEnd(r, true));
        Server.jy("topup-order", Money::topup);
        Server.jy("bills", Money::bills);
    }

    // ---------- shared helpers (Me uses them too) ----------

    /** Two decimals, as the client shows coins. */
    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static double coins(String uid) {
        JSONObject p = Accounts.profile(uid);
        return p == null ? 0 : p.optDouble("coins", 0);
    }

    /** Moves coins on uid's balance and writes the bill; refuses a move that would go below zero. */
    static double move(String uid, double delta, String kind, String title, String memo) throws Fail {
        synchronized (LOCK) {
            JSONObject p = Accounts.profile(uid);
            if (p == null) throw new Fail(404, "账号不存在");
            double bal = round(p.optDouble("coins", 0) + delta);
            if (bal < 0) throw new Fail(400, "余额不足，先去「我的钱包」充值");
            Server.db.patch("profiles", p.getString("id"), new JSONObject().put("coins", bal));
            Server.db.insert("bills", new JSONObject().put("user", uid).put("kind", kind).put("title", title)
                    .put("memo", memo).put("amount", round(delta)).put("balance", bal));
            return bal;
        }
    }

    /** The 6-digit pay password of the signed-in user must match. */
    static void checkPay(Req r) throws Fail {
        String pwd = r.str("pwd");
        if (pwd.isEmpty()) pwd = r.str("paypwd");
        String set = r.user().optString("paypwd", "");
        if (set.isEmpty()) throw new Fail(400, "还没设置支付密码，先去「账号与安全」设置");
        if (!set.equals(pwd)) throw new Fail(400, "支付密码不对");
    }

    /** The conversation, which the signed-in user must be in. */
    static JSONObject myConv(Req r, String id) throws Fail {
        JSONObject c = Chat.conv(id);
        if (c == null) throw new Fail(404, "会话不存在");
        if (!Records.member(c, r.user().getString("id"))) throw new Fail(403, "你不在这个会话里");
        return c;
    }

    static String peer(JSONObject conv, String me) {
        for (String m : Chat.list(conv.opt("members"))) if (!m.equals(me)) return m;
        return "";
    }

    /** Posts a message into the conversation (the messages rules' afterCreate runs as for any message) and moves its preview line. */
    static JSONObject post(Req r, JSONObject conv, String sender, String kind, String text, JSONObject meta, String preview) {
        JSONObject m = Server.db.insert("messages", new JSONObject().put("conversation", conv.getString("id"))
                .put("sender", sender).put("kind", kind).put("text", text).put("meta", meta.toString()).put("read", false));
        Rules mr = Server.rulesOf("messages");
        if (mr != null) mr.afterCreate(r, m);
        Server.db.patch("conversations", conv.getString("id"),
                new JSONObject().put("last_text", preview).put("last_time", m.getString("created")));
        return m;
    }

    static double amount(Req r, String key) throws Fail {
        double v;
        try { v = Double.parseDouble(r.str(key)); } catch (Exception e) { throw new Fail(400, "金额不对"); }
        if (!(v >= 0.01) || v > 100000 || round(v) != v) throw new Fail(400, "金额要在 0.01 到 100000 之间，最多两位小数");
        return v;
    }

    // ---------- sending ----------

    /** transfer / packet {conv, amount, note, pwd} in a direct chat; gpacket {conv, total, count, note, pwd} in a group. */
    static Object send(Req r, String kind) throws Exception {
        String me = r.user().getString("id");
        JSONObject conv = myConv(r, r.str("conv"));
        boolean group = "group".equals(conv.optString("kind"));
        if ("gpacket".equals(kind) != group) throw new Fail(400, group ? "群里请发群红包" : "单聊里不能发群红包");
        if (group) groupCheck(conv, me);
        String to = group ? "" : peer(conv, me);
        if (!group && to.isEmpty()) throw new Fail(400, "找不到收款人");
        if (!group) blockCheck(me, to);
        double total = amount(r, "gpacket".equals(kind) ? "total" : "amount");
        int count = 1;
        if ("gpacket".equals(kind)) {
            try { count = Integer.parseInt(r.str("count")); } catch (Exception e) { count = 0; }
            if (count < 1 || count > 100) throw new Fail(400, "红包个数要在 1 到 100 之间");
            if (total < count * 0.01) throw new Fail(400, "每个红包至少 0.01 币");
        }
        String note = r.str("note").trim();
        if (note.length() > 30) note = note.substring(0, 30);
        checkPay(r);
        boolean tr = "transfer".equals(kind);
        String myName = Accounts.name(me);
        synchronized (LOCK) {
            if (coins(me) < total) throw new Fail(400, "余额不足，先去「我的钱包」充值");
            JSONObject meta = new JSONObject().put("st", "pending").put("to", to).put("fromName", myName).put("note", note);
            if (tr) meta.put("amount", total);
            else meta.put("total", total).put("amount", total).put("count", count).put("left", total).put("leftN", count)
                    .put("grabbed", new JSONArray());
            if ("gpacket".equals(kind)) meta.put("kind", "group_packet");
            JSONObject m = post(r, conv, me, kind, tr ? "[转账]" : "[红包]", meta, tr ? "[转账]" : "[红包] " + (note.isEmpty() ? "恭喜发财，大吉大利" : note));
            String id = m.getString("id");
            move(me, -total, tr ? "transfer_out" : "packet",
                    tr ? "转账给 " + Accounts.name(to) : group ? "发群红包" : "发红包给 " + Accounts.name(to), note);
            Server.db.insert("pays", new JSONObject().put("id", id).put("kind", kind).put("from", me).put("to", to)
                    .put("conv", conv.getString("id")).put("total", total).put("count", count).put("left", total)
                    .put("leftN", count).put("grabs", new JSONArray()).put("st", "pending"));
            return new JSONObject().put("ok", true).put("msg", m);
        }
    }

    /** A dismissed group takes nothing; no_packet and mute_all hold for everyone but the owner and admins. */
    static void groupCheck(JSONObject conv, String me) throws Fail {
        if (conv.optBoolean("dismissed")) throw new Fail(403, "该群已解散，不能继续发言");
        JSONObject mg = Chat.obj(conv.opt("manage"));
        if (Groups.canManage(conv, me)) return;
        if (mg.optBoolean("mute_all")) throw new Fail(403, "全员禁言中");
        if (Chat.obj(conv.opt("mutes")).optString(me, "").compareTo(Db.now()) > 0) throw new Fail(403, "你已被禁言");
        if (mg.optBoolean("no_packet")) throw new Fail(403, "本群不让发红包");
    }

    /** Either side's block stops money in a direct chat, as it stops messages. */
    static void blockCheck(String me, String to) throws Fail {
        if (Server.db.first("blocks", b -> to.equals(b.optString("user")) && me.equals(b.optString("target"))) != null)
            throw new Fail(403, "对方已拒收你的消息");
        if (Server.db.first("blocks", b -> me.equals(b.optString("user")) && to.equals(b.optString("target"))) != null)
            throw new Fail(403, "你已把对方拉黑，先解除拉黑再发");
    }

    // ---------- one money message ----------

    /** The message of {msg} and its pay record; the caller must be in its conversation. */
    static JSONObject[] pay(Req r, String... kinds) throws Fail {
        String id = r.str("msg");
        JSONObject m = id.isEmpty() ? null : Server.db.get("messages", id);
        JSONObject p = id.isEmpty() ? null : Server.db.get("pays", id);
        if (m == null || p == null || !List.of(kinds).contains(p.optString("kind"))) throw new Fail(404, "找不到这条消息");
        myConv(r, m.optString("conversation"));
        return new JSONObject[]{m, p};
    }

    /** Saves the pay record and mirrors st/left/leftN/grabbed into the message's meta. */
    static void save(JSONObject m, JSONObject p) {
        Server.db.patch("pays", p.getString("id"), p);
        JSONObject meta = new JSONObject(m.optString("meta", "{}"));
        meta.put("st", p.getString("st"));
        if (meta.has("left")) {
            JSONArray who = new JSONArray();
            JSONArray g = p.getJSONArray("grabs");
            for (int i = 0; i < g.length(); i++) who.put(g.getJSONObject(i).getString("u"));
            meta.put("left", p.getDouble("left")).put("leftN", p.getInt("leftN")).put("grabbed", who);
        }
        Server.db.patch("messages", m.getString("id"), new JSONObject().put("meta", meta.toString()));
    }

    static void pending(JSONObject p, String what) throws Fail {
        if (!"pending".equals(p.optString("st"))) throw new Fail(400, "这" + what + "已经处理过了");
    }

    /** recv (receiver), back (receiver returns it), recall (sender takes it back). */
    static Object transferEnd(Req r, String op) throws Exception {
        String me = r.user().getString("id");
        synchronized (LOCK) {
            JSONObject[] mp = pay(r, "transfer");
            JSONObject p = mp[1];
            pending(p, "笔转账");
            String from = p.getString("from"), to = p.getString("to");
            double amt = p.getDouble("total");
            if ("recall".equals(op)) {
                if (!me.equals(from)) throw new Fail(403, "只有转账的人能撤回");
                move(from, amt, "refund", "转账撤回", "给 " + Accounts.name(to) + " 的转账");
                p.put("st", "back");
            } else {
                if (!me.equals(to)) throw new Fail(403, "只有收款人能操作");
                if ("recv".equals(op)) {
                    move(to, amt, "transfer_in", "收到 " + Accounts.name(from) + " 的转账", "");
                    p.put("st", "done");
                } else {
                    move(from, amt, "refund", "转账被退回", Accounts.name(to) + " 退回了转账");
                    p.put("st", "back");
                }
            }
            save(mp[0], p);
            return new JSONObject().put("ok", true);
        }
    }

    /** A group packet nobody finished within 24 h goes back to its sender. Returns true if it just did. */
    static boolean expire(JSONObject m, JSONObject p) throws Fail {
        if (!"gpacket".equals(p.optString("kind")) || !"pending".equals(p.optString("st"))) return false;
        if (System.currentTimeMillis() - Chat.ms(p.getString("created")) < DAY) return false;
        refundRest(m, p, "群红包超时退回");
        return true;
    }

    static void refundRest(JSONObject m, JSONObject p, String title) throws Fail {
        double left = p.getDouble("left");
        if (left > 0) move(p.getString("from"), left, "refund", title, "");
        p.put("left", 0.0).put("st", "back");
        save(m, p);
    }

    /** Grab a share: the whole direct packet (receiver only), or a random part of a group packet, once per user. */
    static Object grab(Req r) throws Exception {
        String me = r.user().getString("id");
        synchronized (LOCK) {
            JSONObject[] mp = pay(r, "packet", "gpacket");
            JSONObject m = mp[0], p = mp[1];
            if (expire(m, p)) throw new Fail(400, "红包超过 24 小时，已退回给发的人");
            if ("back".equals(p.optString("st"))) throw new Fail(400, "红包已经退回了");
            if (!"pending".equals(p.optString("st"))) throw new Fail(400, "红包已经领完了");
            JSONArray grabs = p.getJSONArray("grabs");
            for (int i = 0; i < grabs.length(); i++)
                if (me.equals(grabs.getJSONObject(i).getString("u"))) throw new Fail(400, "你已经领过这个红包了");
            boolean group = "gpacket".equals(p.getString("kind"));
            if (!group && !me.equals(p.getString("to"))) throw new Fail(403, "这个红包不是发给你的");
            double left = p.getDouble("left");
            int n = p.getInt("leftN");
            double a = left;
            if (n > 1) {
                // Random share of what is left, at most twice the average, leaving at least 0.01 for each of the others.
                long cents = Math.round(left * 100), max = Math.min(cents - (n - 1), 2 * cents / n);
                a = (1 + (long) (RND.nextDouble() * Math.max(1, max))) / 100.0;
            }
            a = round(a);
            move(me, a, "packet", "领到 " + Accounts.name(p.getString("from")) + " 的红包", "");
            grabs.put(new JSONObject().put("u", me).put("n", Accounts.name(me)).put("a", a));
            p.put("left", round(left - a)).put("leftN", n - 1);
            if (n - 1 == 0) p.put("st", "done");
            save(m, p);
            return new JSONObject().put("ok", true).put("amount", a);
        }
    }

    /** Receiver returns a direct packet; the sender recalls a direct packet, or a group packet after 24 h. */
    static Object packetBack(Req r) throws Exception {
        String me = r.user().getString("id");
        synchronized (LOCK) {
            JSONObject[] mp = pay(r, "packet", "gpacket");
            JSONObject m = mp[0], p = mp[1];
            if (expire(m, p)) return new JSONObject().put("ok", true);
            pending(p, "个红包");
            boolean mine = me.equals(p.getString("from"));
            if ("gpacket".equals(p.getString("kind"))) {
                if (!mine) throw new Fail(403, "群红包不能退回");
                throw new Fail(400, "群红包发出后不能撤回，24 小时没人领会自动退回");
            }
            if (!mine && !me.equals(p.getString("to"))) throw new Fail(403, "这个红包不是发给你的");
            refundRest(m, p, mine ? "红包撤回" : "红包被退回");
            return new JSONObject().put("ok", true);
        }
    }

    static Object packetInfo(Req r) throws Exception {
        synchronized (LOCK) {
            JSONObject[] mp = pay(r, "packet", "gpacket");
            JSONObject p = mp[1];
            expire(mp[0], p);
            JSONArray g = p.getJSONArray("grabs"), grabs = new JSONArray();
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < g.length(); i++) list.add(g.getJSONObject(i));
            list.sort((x, y) -> Double.compare(y.getDouble("a"), x.getDouble("a")));
            for (JSONObject o : list) grabs.put(new JSONObject().put("n", o.getString("n")).put("a", o.getDouble("a")));
            return new JSONObject().put("total", p.getDouble("total")).put("left", p.getDouble("left"))
                    .put("count", p.getInt("count")).put("leftN", p.getInt("leftN")).put("grabs", grabs)
                    .put("st", p.getString("st"));
        }
    }

    // ---------- gifts ----------

    /** {to, conv, price, kind: lucky|group_lucky, number} or {to, conv, price, kind: vip, tier}; charged at the shop's price. */
    static Object gift(Req r) throws Exception {
        String me = r.user().getString("id");
        JSONObject conv = myConv(r, r.str("conv"));
        String to = r.str("to");
        if ("group".equals(conv.optString("kind")) || to.equals(me) || !Chat.list(conv.opt("members")).contains(to))
            throw new Fail(400, "礼物只能在单聊里送给对方");
        blockCheck(me, to);
        String kind = r.str("kind");
        synchronized (LOCK) {
            JSONObject meta = new JSONObject().put("to", to).put("st", "pending").put("fromName", Accounts.name(me)).put("kind", kind);
            double price;
            String shop = "";
            if ("vip".equals(kind)) {
                JSONObject plan = Me.plan(r.str("tier"));
                if (plan == null) throw new Fail(400, "没有这个会员档位");
                price = plan.getDouble("price");
                meta.put("tier", plan.getString("tier")).put("title", plan.getString("tier") + " 月卡")
                        .put("desc", "会员 30 天，领取后生效");
            } else if ("lucky".equals(kind) || "group_lucky".equals(kind)) {
                JSONObject item = Me.itemByNumber(r.str("number"), "lucky".equals(kind) ? "user" : "group");
                if (item == null || item.optBoolean("taken")) throw new Fail(400, "这个号已经被买走了，换一个吧");
                price = item.getDouble("price");
                shop = item.getString("id");
                String no = item.getString("number");
                meta.put("number", no).put("title", ("lucky".equals(kind) ? "靓号 " : "群靓号 ") + no)
                        .put("desc", "lucky".equals(kind) ? "领取后就是对方的 CCID" : "领取后换到对方自己建的群");
            } else throw new Fail(400, "不认识的礼物");
            meta.put("price", price);
            if (coins(me) < price) throw new Fail(400, "余额不足，先去「我的钱包」充值");
            if (!shop.isEmpty()) Server.db.patch("lucky_shop", shop, new JSONObject().put("taken", true));
            JSONObject m = post(r, conv, me, "gift", "[礼物]", meta, "[礼物] " + meta.getString("title"));
            move(me, -price, "gift", "送给 " + Accounts.name(to) + " 的礼物", meta.getString("title"));
            Server.db.insert("pays", new JSONObject().put("id", m.getString("id")).put("kind", "gift").put("from", me)
                    .put("to", to).put("conv", conv.getString("id")).put("total", price).put("st", "pending")
                    .put("gift", kind).put("shop", shop).put("tier", meta.optString("tier")).put("number", meta.optString("number")));
            return new JSONObject().put("ok", true).put("msg", m);
        }
    }

    /** Receiver takes the gift: lucky → my CCID; vip → 30 days of the tier; group_lucky → {conv} a group I own. */
    static Object giftClaim(Req r) throws Exception {
        String me = r.user().getString("id");
        synchronized (LOCK) {
            JSONObject[] mp = pay(r, "gift");
            JSONObject p = mp[1];
            pending(p, "份礼物");
            if (!me.equals(p.getString("to"))) throw new Fail(403, "只有收礼的人能领取");
            String kind = p.getString("gift"), no = p.optString("number");
            JSONObject out = new JSONObject().put("ok", true);
            if ("vip".equals(kind)) Me.grantVip(me, p.getString("tier"), 30);
            else if ("lucky".equals(kind)) {
                if (Accounts.byShowId(no) != null) throw new Fail(400, "这个号已经有人在用了");
                Me.setShowId(me, no);
                out.put("number", no);
            } else {
                JSONObject g = Me.ownGroup(r, r.str("conv"));
                Me.setGroupNo(g, no);
                out.put("number", no);
            }
            Server.db.patch("lucky_shop", p.optString("shop"), new JSONObject().put("owner", me));
            p.put("st", "done");
            save(mp[0], p);
            return out;
        }
    }

    /** back: the receiver returns it; recall: the sender takes it back. The coins go back and the number is for sale again. */
    static Object giftEnd(Req r, boolean recall) throws Exception {
        String me = r.user().getString("id");
        synchronized (LOCK) {
            JSONObject[] mp = pay(r, "gift");
            JSONObject p = mp[1];
            pending(p, "份礼物");
            String from = p.getString("from"), to = p.getString("to");
            if (!me.equals(recall ? from : to)) throw new Fail(403, recall ? "只有送礼的人能撤回" : "只有收礼的人能退回");
            move(from, p.getDouble("total"), "refund", recall ? "礼物撤回" : "礼物被退回", Accounts.name(to));
            if (!p.optString("shop").isEmpty()) Server.db.patch("lucky_shop", p.getString("shop"), new JSONObject().put("taken", false));
            p.put("st", "back");
            save(mp[0], p);
            return new JSONObject().put("ok", true);
        }
    }

    // ---------- wallet ----------

    /** {conv, amount}: an unpaid order and its topup message in the support chat; support would confirm it, nothing here does. */
    static Object topup(Req r) throws Exception {
        String me = r.user().getString("id");
        JSONObject conv = myConv(r, r.str("conv"));
        if (!conv.optBoolean("official")) throw new Fail(400, "充值单只能发给官方客服");
        int amount;
        try { amount = Integer.parseInt(r.str("amount")); } catch (Exception e) { amount = 0; }
        if (amount < 1 || amount > 100000) throw new Fail(400, "充值金额要在 1 到 100000 币之间");
        JSONObject order = Server.db.insert("topup_orders", new JSONObject().put("user", me)
                .put("conv", conv.getString("id")).put("amount", amount).put("st", "wait"));
        JSONObject m = post(r, conv, me, "topup", "充值 ¥ " + amount,
                new JSONObject().put("amount", amount).put("st", "wait").put("order", order.getString("id")), "[充值] " + amount + " 币");
        Server.db.patch("topup_orders", order.getString("id"), new JSONObject().put("msg", m.getString("id")));
        return new JSONObject().put("ok", true).put("order", order.getString("id")).put("msg", m.getString("id"));
    }

    /** {page, perPage, kind}: my bills newest first, with the count and income/expense totals of the filter. */
    static Object bills(Req r) throws Exception {
        String me = r.user().getString("id");
        String kind = r.str("kind");
        boolean all = kind.isEmpty() || "all".equals(kind);
        List<JSONObject> list = Server.db.list("bills", b -> me.equals(b.optString("user")) && (all || kind.equals(b.optString("kind"))));
        java.util.Collections.reverse(list);
        int page = Math.max(1, parse(r.str("page"), 1)), per = Math.max(1, Math.min(100, parse(r.str("perPage"), 20)));
        double in = 0, out = 0;
        for (JSONObject b : list) { double a = b.optDouble("amount", 0); if (a > 0) in += a; else out -= a; }
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * per; i < Math.min(list.size(), page * per); i++) {
            JSONObject b = list.get(i);
            items.put(new JSONObject().put("id", b.getString("id")).put("kind", b.optString("kind")).put("title", b.optString("title"))
                    .put("memo", b.optString("memo")).put("amount", b.optDouble("amount")).put("balance", b.optDouble("balance"))
                    .put("created", b.optString("created")));
        }
        return new JSONObject().put("items", items).put("total", list.size()).put("income", round(in)).put("expense", round(out))
                .put("page", page).put("perPage", per);
    }

    static int parse(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }
}
