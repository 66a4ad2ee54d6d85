/*
 * Builds and shows a bottom-anchored dialog for a money message (transfer, gift or group red
 * envelope) and offers the actions its state allows. show derives a type key from the message,
 * "mine"/"toMe" flags from App.myID() and the meta "to" field, and a status from meta "st". The
 * static helpers map these to colors and text. Each action button calls post, which sends the
 * message id to a server path and, on HTTP 200, dismisses the dialog and calls Hook.changed. For
 * envelopes, loadGrabs fetches claim progress after the dialog is shown and rebuilds a box in
 * place.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bottom sheet for transfer / red envelope / gift. */
public class PaySheet {

    /**
     * Callbacks from show; the hook may be null, and both call sites check for null before
     * invoking it.
     */
    public interface Hook {
        /** A money action (claim / refund / accept / grab) finished and changed server state. */
        void changed();
        /** Tapped accept on a group_lucky gift; the caller handles the claim. */
        void claimLuckyGift(Api.Msg m);
    }

    /**
     * Returns the two gradient colors for a type key; anything other than transfer or gift,
     * including gpacket, gets the last pair. Element 0 also colors the primary button.
     */
    private static int[] grad(String t) {
        if ("transfer".equals(t)) return new int[]{Color.parseColor("#20304D"), Color.parseColor("#3D5C86")};
        if ("gift".equals(t)) return new int[]{Color.parseColor("#6C4BD8"), Color.parseColor("#9575FF")};
        return new int[]{Color.parseColor("#F2713B"), Color.parseColor("#E23B22")};
    }

    /**
     * Any key other than transfer or gift falls back to the envelope title.
     */
    private static String titleOf(String t) {
        if ("transfer".equals(t)) return "转账";
        if ("gift".equals(t)) return "礼物";
        return "红包";
    }

    /**
     * Only transfer gets its own icon label; gift and gpacket share one.
     */
    private static String iconName(String t) {
        if ("transfer".equals(t)) return "钱包";
        return "礼物";
    }

    /** Shows the sheet for {@code m}; {@code hook} is notified when an action changes state
     *  and handles claiming group_lucky gifts. */
    public static void show(final Activity activity, final Api.Msg m, final Hook hook) {
        final JSONObject meta = Rich.meta(m);
        // Transfer is tested before gift, and every other message is treated as a group envelope
        // ("gpacket").
        final String t = m.isTransfer() ? "transfer" : m.isGift() ? "gift" : "gpacket";
        final boolean mine = App.myID().equals(m.sender);
        final String to = Api.str(meta, "to");
        // With no "to" in meta, anyone but the sender counts as recipient; with "to" set, only
        // that id does. Example: "to" empty and sender someone else gives toMe true.
        final boolean toMe = to.isEmpty() ? !mine : to.equals(App.myID());
        // A missing status counts as pending, so messages without "st" still get action buttons.
        String st0 = Api.str(meta, "st"); if (st0.isEmpty()) st0 = "pending";
        final String st = st0;

        // The dialog is built programmatically with no title bar; the rounded root card supplies
        // the visual frame.
        final Dialog dlg = new Dialog(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = U.col(activity);
        root.setBackground(U.round(U.CARD, 18, activity));

        // Header: title + close
        LinearLayout bar = U.row(activity); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(U.dp(activity, 18), U.dp(activity, 16), U.dp(activity, 14), U.dp(activity, 6));
        bar.addView(U.tvBold(activity, titleOf(t), 16, U.T1), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        TextView x = U.tv(activity, "✕", 17, U.T3);
        U.tap(x, new Runnable() { public void run() { dlg.dismiss(); } });
        bar.addView(x); root.addView(bar);

        // Fill-viewport lets the body stretch to the scroll height when its content is short.
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true);
        LinearLayout body = U.col(activity);
        body.setPadding(U.dp(activity, 18), U.dp(activity, 4), U.dp(activity, 18), U.dp(activity, 6));
        scroll.addView(body);

        // Hero card
        LinearLayout hero = U.col(activity);
        hero.setBackground(U.gradient(grad(t), 20, activity));
        hero.setPadding(U.dp(activity, 18), U.dp(activity, 16), U.dp(activity, 18), U.dp(activity, 16));
        LinearLayout top = U.row(activity); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView pill = U.tv(activity, iconName(t) + " · " + titleOf(t), 11, Color.WHITE);
        pill.setBackground(U.round(Color.argb(56, 255, 255, 255), 8, activity));
        pill.setPadding(U.dp(activity, 8), U.dp(activity, 3), U.dp(activity, 8), U.dp(activity, 3));
        top.addView(pill, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        top.addView(U.flex(activity), new LinearLayout.LayoutParams(0, 1, 1f));
        top.addView(U.tv(activity, stateText(t, st, mine, toMe), 11, Color.argb(235, 255, 255, 255)));
        hero.addView(top, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        hero.addView(U.spacer(activity, 14));
        String head = headline(meta, t, mine, toMe), sub = subtitle(meta, t);
        TextView hT = U.tvBold(activity, head, 24, Color.WHITE); hT.setMaxLines(2); hero.addView(hT);
        if (!sub.isEmpty()) {
            TextView sT = U.tv(activity, sub, 12, Color.argb(215, 255, 255, 255));
            sT.setMaxLines(3); sT.setPadding(0, U.dp(activity, 6), 0, 0); hero.addView(sT);
        }
        // A 1-wide, 16 dp tall spacer separates the headline block from the sender line.
        hero.addView(U.spacer(activity, 16), new LinearLayout.LayoutParams(1, U.dp(activity, 16)));
        String fromName = Api.str(meta, "fromName");
        // Without a fromName the sender line shows a self label when mine, otherwise a generic
        // friend label.
        if (fromName.isEmpty()) fromName = mine ? "我" : "好友";
        hero.addView(U.tv(activity, "来自 " + fromName, 11, Color.argb(200, 255, 255, 255)));
        body.addView(hero, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Detail table card
        LinearLayout table = U.col(activity);
        table.setBackground(U.roundStroke(U.CARD, U.LINE, 14, 0.8f, activity));
        table.setPadding(U.dp(activity, 14), U.dp(activity, 4), U.dp(activity, 14), U.dp(activity, 4));
        if ("gpacket".equals(t)) {
            // Same fallbacks as headline and subtitle, so hero and table agree: total falls back
            // to amount when not positive, and count is at least 1.
            double total = Api.num(meta, "total"); if (total <= 0) total = Api.num(meta, "amount");
            int count = (int) Api.num(meta, "count"); if (count <= 0) count = 1;
            table.addView(row(activity, "金额", money(total) + " 币", true, U.T1));
            table.addView(row(activity, "个数", count + " 个", false, U.T1));
            String note = Api.str(meta, "note");
            if (!note.isEmpty()) table.addView(row(activity, "留言", note, false, U.T1));
        } else if ("transfer".equals(t)) {
            table.addView(row(activity, "金额", money(Api.num(meta, "amount")) + " 币", true, U.T1));
            String note = Api.str(meta, "note");
            if (!note.isEmpty()) table.addView(row(activity, "留言", note, false, U.T1));
        } else {
            String gt = Api.str(meta, "title"); if (gt.isEmpty()) gt = "礼物";
            table.addView(row(activity, "礼物", gt, true, U.T1));
            String desc = Api.str(meta, "desc");
            if (!desc.isEmpty()) table.addView(row(activity, "说明", desc, false, U.T1));
            double price = Api.num(meta, "price");
            if (price > 0) table.addView(row(activity, "价值", money(price) + " 币", false, U.T1));
            // group_lucky gifts add a content row with the meta "number" appended to a fixed
            // prefix.
            if ("group_lucky".equals(Api.str(meta, "kind"))) {
                table.addView(row(activity, "内容", "群靓号 · " + Api.str(meta, "number"), false, U.T1));
            }
        }
        // Turns an ISO-style timestamp "yyyy-MM-ddTHH:mm:ss" into "yyyy-MM-dd HH:mm" by swapping T
        // for a space and cutting to 16 characters; a null created shows an empty time.
        String created = m.created != null ? m.created.replace("T", " ") : "";
        if (created.length() > 16) created = created.substring(0, 16);
        table.addView(row(activity, "时间", created, false, U.T2));
        body.addView(table, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Grab list, filled async for group envelopes
        final LinearLayout grabBox = U.col(activity);
        // grabBox always exists so loadGrabs has a target, but it is attached to the body only for
        // envelopes.
        if ("gpacket".equals(t)) {
            body.addView(U.spacer(activity, 10));
            grabBox.setBackground(U.roundStroke(U.CARD, U.LINE, 14, 0.8f, activity));
            grabBox.setPadding(U.dp(activity, 14), U.dp(activity, 2), U.dp(activity, 14), U.dp(activity, 4));
            body.addView(grabBox, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        body.addView(U.spacer(activity, 14));

        // Action buttons
        final boolean pending = "pending".equals(st);
        // The sender of a pending group_packet can also grab it; it offers no recall, since a group
        // packet can't be recalled.
        final boolean showOpenGrab = "gpacket".equals(t) && "group_packet".equals(Api.str(meta, "kind")) && pending && mine;
        final boolean showAccept = pending && toMe && !mine;
        final boolean showRefund = pending && toMe && !mine && !"group_packet".equals(Api.str(meta, "kind"));
        final boolean showRecall = pending && mine && !showOpenGrab;
        // group_lucky gifts are handed to the hook instead of being claimed here
        final boolean groupLucky = "gift".equals(t) && "group_lucky".equals(Api.str(meta, "kind"));
        if (showAccept) {
            String btn = "gpacket".equals(t) ? "拆开红包" : "transfer".equals(t) ? "确认收款" : "接收礼物";
            body.addView(primary(activity, btn, grad(t)[0], new Runnable() { public void run() {
                if ("gift".equals(t) && groupLucky) {
                    dlg.dismiss();
                    if (hook != null) hook.claimLuckyGift(m);
                    return;
                }
                // Accept posts to the type's accept path (for envelopes the grab path) with a
                // type-specific success toast.
                post(activity, dlg, acceptPath(t), m, hook, "gpacket".equals(t) ? "红包已拆开" : "transfer".equals(t) ? "已收款" : "礼物已领取");
            } }));
        }
        if (showRefund) body.addView(ghost(activity, "退回", new Runnable() { public void run() {
            // Envelope refund and recall share the gpacket-back path; transfers and gifts use
            // separate back and recall paths.
            post(activity, dlg, "gpacket".equals(t) ? "/api/jy/gpacket-back" : "transfer".equals(t) ? "/api/jy/transfer-back" : "/api/jy/gift-back", m, hook, "已退回");
        } }));
        if (showRecall) body.addView(ghost(activity, "撤回", new Runnable() { public void run() {
            post(activity, dlg, "gpacket".equals(t) ? "/api/jy/gpacket-back" : "transfer".equals(t) ? "/api/jy/transfer-recall" : "/api/jy/gift-recall", m, hook, "已撤回");
        } }));
        // With none of accept/refund/recall, a dismiss button is added; for the pending
        // group_packet sender this dismiss button appears above the grab button and its note.
        if (!showAccept && !showRefund && !showRecall)
            body.addView(ghost(activity, "知道了", new Runnable() { public void run() { dlg.dismiss(); } }));
        if (showOpenGrab) body.addView(primary(activity, "拆开红包", grad(t)[0], new Runnable() { public void run() {
            post(activity, dlg, "/api/jy/gpacket-grab", m, hook, "红包已拆开");
        } }));
        if (showOpenGrab) {
            TextView note = U.tv(activity, "群红包发出后不能撤回，24 小时没人领会自动退回", 11, U.T3);
            note.setGravity(Gravity.CENTER); note.setPadding(0, U.dp(activity, 2), 0, 0); body.addView(note);
        }

        // Height 0 with weight 1 gives the scroll all space left under the header bar.
        root.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        dlg.setContentView(root);
        Window w = dlg.getWindow();
        if (w != null) {
            // A transparent window background lets the root's rounded corners show instead of the
            // default dialog frame.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams wl = w.getAttributes(); wl.width = LayoutParams.MATCH_PARENT; w.setAttributes(wl);
        }
        dlg.show();
        // Grab details load only after the dialog is visible; the box first appears empty and is
        // filled when the reply arrives.
        if ("gpacket".equals(t)) loadGrabs(activity, m, grabBox, dlg);
        Window w2 = dlg.getWindow();
        // After showing, the window is resized to 62% of screen height, replacing the earlier
        // WRAP_CONTENT height; e.g. a 2000 px tall screen gives 1240 px.
        if (w2 != null) { w2.setLayout(LayoutParams.MATCH_PARENT, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.62)); w2.setGravity(Gravity.BOTTOM); }
    }

    /**
     * Posts {"msg": id} to gpacket-info; a non-200 code or null reply leaves the box untouched,
     * and any JSON or view exception is swallowed so the sheet stays usable.
     */
    private static void loadGrabs(final Activity activity, Api.Msg m, final LinearLayout box, final Dialog dlg) {
        if (box == null) return;
        try {
            JSONObject b = new JSONObject(); b.put("msg", m.id);
            Api.post("/api/jy/gpacket-info", b, new Api.Cb() { public void done(int code, JSONObject r, String err) {
                if (code != 200 || r == null) return; try {
                    double total = Api.num(r, "total"), left = Api.num(r, "left");
                    int count = (int) Api.num(r, "count"), leftN = (int) Api.num(r, "leftN");
                    box.removeAllViews();
                    // Claimed count is count minus leftN, e.g. count 5 and leftN 2 shows "3/5";
                    // claimed amount is total minus left.
                    box.addView(row(activity, "已领", (count - leftN) + "/" + count + " 个", true, U.T1));
                    box.addView(row(activity, "已领金额", money(total - left) + " / " + money(total) + " 币", false, U.T1));
                    JSONArray gs = r.optJSONArray("grabs");
                    // A missing "grabs" array is treated as empty, which shows a single
                    // placeholder row.
                    int n = gs == null ? 0 : gs.length();
                    if (n == 0) box.addView(row(activity, "还没有人抢", "手快的有", false, U.T3));
                    else for (int i = 0; i < n; i++) {
                        JSONObject g = gs.optJSONObject(i); if (g == null) continue;
                        String who = Api.str(g, "n"); if (who.isEmpty()) who = "群友";
                        // The entry at index 0, in the order the server returns, gets the luckiest
                        // tag and red text.
                        String tag = money(Api.num(g, "a")) + " 币" + (i == 0 ? "  ·  手气王" : "");
                        box.addView(row(activity, who, tag, false, i == 0 ? U.RED : U.T1));
                    }
                    if (dlg != null) dlg.isShowing();
                } catch (Exception ignore) {}
            } });
        } catch (Exception ignore) {}
    }

    /**
     * Envelope accept uses the same grab path as the sender's own grab button.
     */
    private static String acceptPath(String t) {
        return "transfer".equals(t) ? "/api/jy/transfer-recv" : "gift".equals(t) ? "/api/jy/gift-claim" : "/api/jy/gpacket-grab";
    }

    /**
     * Two decimals with a fixed locale so the decimal separator does not follow the device; e.g. 3
     * becomes "3.00".
     */
    private static String money(double n) { return String.format(Locale.CHINA, "%.2f", n); }

    private static String stateText(String t, String st, boolean mine, boolean toMe) {
        if ("back".equals(st)) return mine ? "已撤回" : "已退回";
        if ("pending".equals(st)) {
            if ("gpacket".equals(t)) return toMe && !mine ? "待拆开" : "等对方领取";
            if ("transfer".equals(t)) return toMe && !mine ? "待收款" : "等对方收款";
            return toMe && !mine ? "待领取" : "等对方领取";
        }
        if ("gpacket".equals(t)) return "已领完";
        return "transfer".equals(t) ? "已收款" : "已领取";
    }

    private static String headline(JSONObject meta, String t, boolean mine, boolean toMe) {
        // Gifts use the meta title or a generic gift phrase; money types show the amount with two
        // decimals.
        if ("gpacket".equals(t)) { double total = Api.num(meta, "total"); if (total <= 0) total = Api.num(meta, "amount"); return money(total) + " 币"; }
        if ("transfer".equals(t)) return money(Api.num(meta, "amount")) + " 币";
        String gt = Api.str(meta, "title"); return gt.isEmpty() ? "一份礼物" : gt;
    }
    private static String subtitle(JSONObject meta, String t) {
        // The count prefix appears only when count exceeds 1, e.g. count 3 with no note gives the
        // prefix followed by the default greeting.
        if ("gpacket".equals(t)) { int c = (int) Api.num(meta, "count"); if (c <= 0) c = 1; String n = Api.str(meta, "note"); return (c > 1 ? "共 " + c + " 个 · " : "") + (n.isEmpty() ? "恭喜发财，大吉大利" : n); }
        if ("transfer".equals(t)) { String n = Api.str(meta, "note"); return n.isEmpty() ? "转账" : n; }
        String d = Api.str(meta, "desc"); if (!d.isEmpty()) return d;
        double p = Api.num(meta, "price"); return p > 0 ? "价值 " + money(p) + " 币" : "点开查看";
    }

    /**
     * Label column is fixed at 62 dp; the value takes the remaining width, right-aligned, and
     * strong values are bold at 14 sp instead of 13.5 sp.
     */
    private static LinearLayout row(Activity activity, String label, String value, boolean strong, int valueColor) {
        LinearLayout r = U.row(activity); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, U.dp(activity, 11), 0, U.dp(activity, 11));
        r.addView(U.tv(activity, label, 13, U.T2), new LinearLayout.LayoutParams(U.dp(activity, 62), LayoutParams.WRAP_CONTENT));
        TextView v = strong ? U.tvBold(activity, value, 14, valueColor) : U.tv(activity, value, 13.5f, valueColor);
        v.setGravity(Gravity.END); r.addView(v, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return r;
    }

    private static TextView primary(Activity activity, String text, int color, Runnable onTap) {
        TextView b = U.tvBold(activity, text, 15.5f, Color.WHITE); b.setGravity(Gravity.CENTER);
        b.setBackground(U.round(color, 13, activity));
        b.setPadding(0, U.dp(activity, 13), 0, U.dp(activity, 13));
        b.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        U.tap(b, onTap); return b;
    }
    /**
     * Unlike primary, a ghost button carries a 9 dp top margin so stacked buttons are spaced
     * apart.
     */
    private static TextView ghost(Activity activity, String text, Runnable onTap) {
        TextView b = U.tv(activity, text, 14.5f, U.T2); b.setGravity(Gravity.CENTER);
        b.setBackground(U.roundStroke(U.CARD, U.LINE, 13, 0.9f, activity));
        b.setPadding(0, U.dp(activity, 12), 0, U.dp(activity, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = U.dp(activity, 9); b.setLayoutParams(lp);
        U.tap(b, onTap); return b;
    }

    /**
     * Every action sends only the message id; success toasts okText, closes the sheet and notifies
     * the hook, while failure shows the server's error or a retry message.
     */
    private static void post(final Activity activity, final Dialog dlg, String url, Api.Msg m, final Hook hook, final String okText) {
        try {
            JSONObject b = new JSONObject(); b.put("msg", m.id);
            Api.post(url, b, new Api.Cb() { public void done(int code, JSONObject r, String err) {
                // The long toast on failure keeps server error text readable; the dialog stays
                // open so the user can retry.
                if (code == 200) { Toast.makeText(activity, okText, Toast.LENGTH_SHORT).show(); dlg.dismiss(); if (hook != null) hook.changed(); }
                else Toast.makeText(activity, err == null || err.isEmpty() ? "操作失败，再试一次" : err, Toast.LENGTH_LONG).show();
            } });
        } catch (Exception e) { Toast.makeText(activity, "操作失败，再试一次", Toast.LENGTH_SHORT).show(); }
    }
}
