/*
 * Builds a screen for buying from the shop and either gifting the item to a chat peer or, from a
 * group chat, changing that group's number right away. fill reads the intent extras and draws the
 * tabs. load then fetches either the number list (paged) or the membership tiers, and render draws
 * a grid with a balance bar beneath it. Tapping a cell stores the pick in the picked* fields and
 * redraws. confirm checks the pick, then calls send (a gift) or askPwd followed by buyGroupLucky
 * (a group number). The gen counter and the sending flag stop stale replies and repeated requests.
 */
package cc.torbevex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 送礼 / 换群号。单聊入口可选靓号、群靓号、会员月卡送给对方，对方在聊天里领取后生效；
 * 群聊入口只有群靓号一个 tab，输入支付密码后直接换成本群群号。
 */
public class GiftActivity extends BaseAct {

    /**
     * Each string falls back to a non-null value, so later isEmpty and equals calls on these
     * fields cannot fail; peerName is shown only in the header.
     */
    private String conv = "", peer = "", peerName = "";
    private boolean isGroup = false;
    /**
     * For a group, tab stays 0, and load and render look at isGroup before tab, so the group list
     * is fetched whatever tab holds.
     */
    private int tab = 0; // 0=靓号 1=群靓号 2=会员（群聊入口只有一个群靓号 tab）

    private LinearLayout tabRow, grid;
    private TextView balText, goBtn;

    /**
     * Holds only numbers that are neither taken nor unpriced; the filter is applied in
     * loadLuckyPage, not in render.
     */
    private final List<JSONObject> luckies = new ArrayList<>(); // 当前 tab 的可购列表（全量）
    private final List<JSONObject> plans = new ArrayList<>();   // 会员档位

    /**
     * pickedNumber and pickedTier are never both set, because every tap handler clears the other
     * one. Either one being non-empty counts as a selection.
     */
    private String pickedNumber = "";     // 选中号码；会员选中用 pickedTier
    private String pickedShop = "";       // 选中号码的商城 id（换群号时提交）
    private String pickedTier = "";       // 会员档位
    private double pickedPrice = 0;
    /**
     * Callbacks capture the value at request time and compare it with the current gen, so only
     * replies belonging to the newest load touch the lists or the grid.
     */
    private int gen = 0;                  // 每次 load 加一，旧 tab 还在路上的回包据此丢掉
    private boolean sending = false;      // 赠送 / 换群号请求在路上时不再发第二次

    @Override protected String title() { return "赠送"; }

    @Override
    protected void fill(LinearLayout root) {
        Intent it = getIntent();
        conv = it.getStringExtra("conv") == null ? "" : it.getStringExtra("conv");
        peer = it.getStringExtra("peer") != null ? it.getStringExtra("peer") : "";
        peerName = it.getStringExtra("name") == null ? "好友" : it.getStringExtra("name");
        // Only the exact extra value "group" switches to group mode; a missing or different kind
        // means a one-to-one gift.
        isGroup = "group".equals(it.getStringExtra("kind"));

        // 标题 + 说明卡
        LinearLayout head = U.col(this);
        head.setPadding(U.dp(this, 16), U.dp(this, 14), U.dp(this, 16),
                U.dp(this, 14));
        head.setBackground(U.round(U.CARD, 14, this));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
        hp.setMargins(U.dp(this, 14), U.dp(this, 10), U.dp(this, 14), 0);
        root.addView(head, hp);
        head.addView(U.tvMedium(this,
                isGroup ? "给这个群换一个群靓号" : "送给 " + peerName, 16, U.T1));
        TextView hint = U.tv(this, isGroup
                        ? "群靓号换上去就是本群的群号，群里所有人都能看到。"
                        : "选一个靓号 / 群靓号 / 会员月卡，对方在聊天里点「领取」之后才真正生效。",
                12.32f, U.T2);
        hint.setPadding(0, U.dp(this, 6), 0, 0);
        head.addView(hint);

        tabRow = U.row(this);
        LinearLayout.LayoutParams tsp = new LinearLayout.LayoutParams(-1, -2);
        tsp.setMargins(U.dp(this, 14), U.dp(this, 14), U.dp(this, 14), 0);
        root.addView(tabRow, tsp);

        grid = U.col(this);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2);
        gp.setMargins(U.dp(this, 14), U.dp(this, 10), U.dp(this, 14),
                U.dp(this, 90));
        root.addView(grid, gp);

        // Tabs are drawn before the first load so the highlighted tab matches tab = 0 while the
        // list is still loading.
        paintTabs();
        load();
    }

    private void paintTabs() {
        tabRow.removeAllViews();
        String[] names = isGroup ? new String[]{"群靓号"}
                : new String[]{"靓号", "群靓号", "会员"};
        for (int i = 0; i < names.length; i++) {
            final int idx = i;
            boolean on = tab == i;
            TextView b = U.tvMedium(this, names[i], 14,
                    on ? Color.WHITE : U.T2);
            b.setGravity(Gravity.CENTER);
            b.setPadding(0, U.dp(this, 9), 0, U.dp(this, 9));
            b.setBackground(U.round(on ? U.BRAND : 0xFFF2F4F7, 18, this));
            // Width 0 with weight 1 shares the row equally: three tabs each take a third, and the
            // single group tab takes the full width.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            if (i > 0) p.leftMargin = U.dp(this, 8);
            tabRow.addView(b, p);
            U.tap(b, new Runnable() { public void run() {
                // Tapping the active tab does nothing, so no reload is started and the current
                // pick is kept.
                if (tab == idx) return;
                tab = idx;
                // The pick is cleared on every tab switch, because a number from one list cannot
                // be bought under another tab's kind.
                pickedNumber = "";
                pickedShop = "";
                pickedTier = "";
                pickedPrice = 0;
                paintTabs();
                load();
            } });
        }
    }

    private void load() {
        grid.removeAllViews();
        TextView loading = U.tv(this, "正在加载…", 13, U.T3);
        loading.setGravity(Gravity.CENTER);
        loading.setPadding(0, U.dp(this, 30), 0, 0);
        grid.addView(loading);
        // Pre-increment, so each load gets a new value, and any reply still in flight from the
        // previous tab sees g != gen and is dropped.
        final int g = ++gen;

        if (isGroup || tab != 2) {
            // 群靓号 / 靓号：分页拉商城列表
            final String kind = (isGroup || tab == 1) ? "group" : "user";
            // Cleared once here and not in loadLuckyPage, so all pages of one load add to the same
            // list.
            luckies.clear();
            loadLuckyPage(kind, 1);
        } else {
            Api.get("/api/jy/native-shop/vip", new Api.Cb() {
                public void done(int code, JSONObject j, String err) {
                    // Stale replies leave plans untouched. A failed request or a missing items
                    // array still clears plans and renders the "no prices" line.
                    if (g != gen) return;
                    plans.clear();
                    JSONArray arr = j == null ? null : j.optJSONArray("items");
                    if (code == 200 && arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.optJSONObject(i);
                            if (o != null) plans.add(o);
                        }
                    }
                    render();
                }
            });
        }
    }

    /**
     * Pages chain one request after another, at most 10 pages of 50, so at most 500 items are
     * fetched. render runs once, after the last page. luckies is cleared only in load, before page
     * 1. A reply that arrives after another load started (a tab switch) is dropped, paging ends.
     */
    private void loadLuckyPage(final String kind, final int page) {
        // Reads gen without incrementing it, so every page in one chain shares the value set by
        // load.
        final int g = gen;
        Api.get("/api/jy/native-shop/lucky?page=" + page + "&perPage=50&kind=" + kind, new Api.Cb() {
            public void done(int code, JSONObject j, String err) {
                if (g != gen) return;
                JSONArray arr = j == null ? null : j.optJSONArray("items");
                int got = 0;
                if (code == 200 && arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        // got counts every non-null item, including taken or unpriced ones. A page
                        // of 50 that is all sold therefore still triggers the next page, even
                        // though nothing from it is added.
                        if (o == null) continue; got++;
                        // 已卖出或没标价的跳过
                        if (Api.bool(o, "taken") || Api.num(o, "price") <= 0) continue;
                        luckies.add(o);
                    }
                }
                // 一页满 50 条就接着拉下一页，最多拉 10 页
                if (got >= 50 && page < 10) loadLuckyPage(kind, page + 1);
                else render();
            }
        });
    }

    /**
     * Rebuilds the whole grid from the lists and the picked* fields. Tap handlers call it again to
     * move the highlight, so no view holds selection state.
     */
    private void render() {
        grid.removeAllViews();
        if (!isGroup && tab == 2) {
            if (plans.isEmpty()) { grid.addView(emptyLine("后台还没配会员价格")); return; }
            for (final JSONObject p : plans) {
                final double price = Api.num(p, "price");
                final String tier = Api.str(p, "tier");
                // The highlight is chosen by comparing tier strings, so every plan that shares the
                // picked tier is highlighted.
                boolean on = tier.equals(pickedTier);
                LinearLayout row = U.row(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(U.dp(this, 16), U.dp(this, 14), U.dp(this, 16),
                        U.dp(this, 14));
                row.setBackground(U.round(U.CARD, 12, this));
                row.setBackground(U.round(on ? 0x141A7DFF : U.CARD, 12, this));
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
                rp.topMargin = U.dp(this, 8);
                grid.addView(row, rp);
                row.addView(U.tvMedium(this, tier, 15, U.BRAND_DEEP),
                        new LinearLayout.LayoutParams(0, -2, 1));
                row.addView(U.tv(this, "月卡 · 30 天", 12.32f, U.T3));
                TextView pr = U.tvBold(this, "¥" + money(price), 14.5f, 0xFFD48806);
                pr.setPadding(U.dp(this, 12), 0, 0, 0);
                row.addView(pr);
                U.tap(row, new Runnable() { public void run() {
                    pickedTier = tier;
                    pickedNumber = "";
                    pickedShop = "";
                    pickedPrice = price;
                    render(); updateBottom();
                } });
            }
            // The bottom bar is part of the grid, and on an empty list render returns before
            // reaching this call.
            addBottom();
        } else {
            if (luckies.isEmpty()) {
                grid.addView(emptyLine(isGroup ? "商城里暂时没有可换的群靓号"
                        : "商城里暂时没有可送的号码"));
            } else {
                LinearLayout cur = null;
                for (int i = 0; i < luckies.size(); i++) {
                    final JSONObject o = luckies.get(i);
                    // Starts a new row at every third item. With 7 items the rows hold 3, 3 and 1
                    // cells, and the lone last cell stretches across the row because it has the
                    // only weight there.
                    if (i % 3 == 0) {
                        cur = U.row(this);
                        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
                        if (i > 0) rp.topMargin = U.dp(this, 10);
                        grid.addView(cur, rp);
                    }
                    View cell = luckyCell(o);
                    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
                    // Only the second and third cells in a row get a left gap, so the row edges
                    // stay aligned with the margins of the tabs.
                    if (i % 3 != 0) cp.leftMargin = U.dp(this, 9);
                    cur.addView(cell, cp);
                }
                addBottom();
            }
        }
    }

    private View emptyLine(String text) {
        TextView e = U.tv(this, text, 13, U.T3);
        e.setGravity(Gravity.CENTER);
        e.setPadding(0, U.dp(this, 40), 0, 0);
        return e;
    }

    private View luckyCell(final JSONObject o) {
        // Uses the "number" field when it is non-empty and otherwise falls back to "no"; the same
        // string is shown, used for highlighting and sent as the gifted number.
        final String num = Api.str(o, Api.str(o, "number").isEmpty() ? "no" : "number");
        final double price = Api.num(o, "price");
        // The shop id is sent only when changing a group number; gifts send the number itself.
        final String sid = Api.str(o, "id");
        boolean on = num.equals(pickedNumber);
        LinearLayout cell = U.col(this);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, U.dp(this, 12), 0, U.dp(this, 12));
        cell.setBackground(U.round(on ? 0x141A7DFF : U.CARD, 12, this));
        TextView num_ = U.tvBold(this, num, 16, on ? U.BRAND : U.T1);
        num_.setGravity(Gravity.CENTER);
        cell.addView(num_);
        String tier = Api.str(o, "tier");
        // Any tier outside these five gets no tag line, so such cells are one line shorter.
        String tag = "flat".equals(tier) ? "平价" : "fine".equals(tier) ? "精选"
                : "best".equals(tier) ? "精品" : "top".equals(tier) ? "极品"
                : "leopard".equals(tier) ? "豹子" : "";
        if (!tag.isEmpty()) {
            TextView t = U.tv(this, tag, 9, U.T3);
            t.setGravity(Gravity.CENTER);
            cell.addView(t);
        }
        TextView pr = U.tv(this, "¥" + money(price), 11.5f, 0xFFD48806);
        pr.setGravity(Gravity.CENTER);
        pr.setPadding(0, U.dp(this, 4), 0, 0);
        cell.addView(pr);
        U.tap(cell, new Runnable() { public void run() {
            // Any earlier tier pick is dropped, so confirm and send treat this as a number
            // purchase.
            pickedNumber = num; pickedShop = sid;
            pickedTier = "";
            pickedPrice = price;
            render(); updateBottom();
        } });
        return cell;
    }

    // ---------- 底部「余额 + 确认」 ----------
    private void addBottom() {
        // Without a logged-in user the balance is 0, so any positive price reads as not enough
        // money.
        double bal = App.me == null ? 0 : App.me.coins;
        LinearLayout bar = U.row(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(U.dp(this, 16), U.dp(this, 12), U.dp(this, 16),
                U.dp(this, 12));
        bar.setBackground(U.round(U.CARD, 14, this));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.setMargins(U.dp(this, 14), U.dp(this, 14), U.dp(this, 14),
                U.dp(this, 20));
        grid.addView(bar, bp);

        LinearLayout bal_ = U.col(this);
        bal_.addView(U.tv(this, "我的余额", 11.5f, U.T3));
        // balText and goBtn are reassigned on every render, so updateBottom always works on the
        // bar that is currently shown.
        balText = U.tvBold(this, "¥" + money(bal), 15, 0xFFD48806);
        bal_.addView(balText);
        bar.addView(bal_, new LinearLayout.LayoutParams(0, -2, 1));

        goBtn = U.tvMedium(this, "选一个", 15, Color.WHITE);
        goBtn.setGravity(Gravity.CENTER);
        goBtn.setPadding(U.dp(this, 22), U.dp(this, 11), U.dp(this, 22),
                U.dp(this, 11));
        goBtn.setBackground(U.round(U.BRAND, 22, this));
        bar.addView(goBtn);
        U.tap(goBtn, new Runnable() { public void run() { confirm(); } });
        // Sets the button text and dimming for the current pick right away, because the bar is
        // rebuilt with a default label.
        updateBottom();
    }

    private void updateBottom() {
        // Tap handlers call this right after render, which has already built the bar, but render
        // can also run before any bar exists.
        if (goBtn == null) return; // 底栏还没建出来
        double bal = App.me == null ? 0 : App.me.coins;
        if (balText != null) balText.setText("¥" + money(bal));
        boolean picked = !pickedNumber.isEmpty() || !pickedTier.isEmpty();
        if (!picked) { goBtn.setText("选一个"); goBtn.setAlpha(0.45f); return; }
        // A price equal to the balance passes, so 88 against a balance of 88 enables the button.
        if (pickedPrice > bal) { goBtn.setText("余额不足"); goBtn.setAlpha(0.45f); return; }
        goBtn.setText(isGroup ? "换上 ¥" + money(pickedPrice) : "赠送 ¥" + money(pickedPrice));
        goBtn.setAlpha(1f);
    }

    private void confirm() {
        // The alpha set in updateBottom only dims the button; taps still arrive, so the selection
        // and balance are checked again here, and nothing goes out while a request is on its way.
        if (sending) return;
        boolean picked = !pickedNumber.isEmpty() || !pickedTier.isEmpty();
        if (!picked) { Toast.makeText(this, "先选一个要送的", Toast.LENGTH_SHORT).show(); return; }
        double bal = App.me == null ? 0 : App.me.coins;
        if (pickedPrice > bal) { Toast.makeText(this, "余额不够，先去「我的钱包」充值",
                Toast.LENGTH_LONG).show(); return; }
        // Only the group path asks for a payment password; gifts are posted directly.
        if (isGroup) askPwd(); else send();
    }

    private void askPwd() {
        LinearLayout col = U.col(this);
        int p = U.dp(this, 18);
        col.setPadding(p, U.dp(this, 8), p, 0);
        final EditText pwd = new EditText(this);
        pwd.setHint("6 位支付密码");
        // The number-password input type gives a digit keypad and masks what is typed. The length
        // check in the click handler is the only other check.
        pwd.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pwd.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        col.addView(pwd);
        new AlertDialog.Builder(this).setTitle("换群号").setView(col)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        String v = pwd.getText().toString().trim();
                        // An AlertDialog button closes the dialog after onClick, so on a wrong
                        // length the user must tap confirm again to reopen it.
                        if (v.length() != 6) {
                            Toast.makeText(GiftActivity.this, "支付密码是 6 位数字", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        buyGroupLucky(v);
                    }
                }).show();
    }

    private void buyGroupLucky(String pwd) {
        if (sending) return; // 两个密码框都点了确定时只换一次
        try {
            JSONObject b = new JSONObject();
            // The group is identified by conv and the number by its shop id; pickedNumber is not
            // sent on this path.
            b.put("shop", pickedShop); b.put("conv", conv); b.put("pwd", pwd);
            // Set only after the body is built, so a failure while building it leaves sending
            // false; the catch below then ignores the error with no message.
            sending = true;
            Api.post("/api/jy/group-lucky", b, new Api.Cb() {
                public void done(int code, JSONObject j, String err) {
                    // Cleared on success and failure alike, so after an error the user can try
                    // again.
                    sending = false;
                    if (code == 200) {
                        // Shows the number from the reply rather than pickedNumber, and an empty
                        // string if the body is missing.
                        String got = j == null ? "" : Api.str(j, "number");
                        Toast.makeText(GiftActivity.this, "群号已换成 " + got,
                                Toast.LENGTH_LONG).show();
                        // The activity closes without waiting for refreshMe, whose reply only
                        // updates App.me for other screens.
                        refreshMe(); finish();
                    } else Toast.makeText(GiftActivity.this,
                            err == null || err.isEmpty() ? "没换成，稍后再试" : err,
                            Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception ignored) {}
    }

    private void send() {
        try {
            JSONObject b = new JSONObject();
            // The price goes with the request, taken from the client-side pick.
            b.put("to", peer); b.put("conv", conv); b.put("price", pickedPrice);
            if (!pickedNumber.isEmpty()) {
                // tab 1 is the group number tab and tab 0 the user number tab. A tier pick, with
                // pickedNumber empty, sends kind "vip".
                b.put("kind", tab == 1 ? "group_lucky" : "lucky");
                b.put("number", pickedNumber);
            } else { b.put("kind", "vip"); b.put("tier", pickedTier); }
            // send has no sending check of its own and depends on confirm having checked it just
            // before.
            sending = true;
            Api.post("/api/jy/gift", b, new Api.Cb() {
                public void done(int code, JSONObject j, String err) {
                    sending = false;
                    if (code == 200) {
                        Toast.makeText(GiftActivity.this, "送出去了，等对方在聊天里领取",
                                Toast.LENGTH_LONG).show();
                        refreshMe(); finish();
                    } else Toast.makeText(GiftActivity.this,
                            err == null || err.isEmpty() ? "没送出去，稍后再试" : err,
                            Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception ignored) {}
    }

    private void refreshMe() {
        // Reloads the profile after a purchase so the stored coin balance reflects the charge. A
        // failed reply is ignored and App.me keeps its old value.
        Api.get("/api/jy/native-me", new Api.Cb() {
            public void done(int code, JSONObject j, String err) {
                JSONObject me = j == null ? null : j.optJSONObject("me");
                // Replaces the whole App.me object and then calls App.remember, which is passed
                // this activity as its context.
                if (code == 200 && me != null) { App.me = Api.Person.from(me); App.remember(GiftActivity.this); }
            }
        });
    }

    /**
     * Whole amounts drop the decimals and others keep two: 88.0 gives "88" and 88.5 gives "88.50".
     * Locale.CHINA keeps a dot as the decimal separator.
     */
    private String money(double v) {
        return v == Math.floor(v) ? String.format(Locale.CHINA, "%.0f", v)
                : String.format(Locale.CHINA, "%.2f", v);
    }
}
