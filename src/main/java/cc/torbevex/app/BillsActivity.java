/*
 * Shows a wallet ledger: a header with balance and totals, a row of category chips, and a list of
 * entries grouped by day with a "load more" link. load posts a page number and the chip key, then
 * appends the reply's items to bills. render rebuilds the whole list from bills each time, and
 * paintHero refreshes the header from App.me and the totals. A sequence counter ties each reply to
 * the request that sent it, so replies from superseded requests are ignored. loadMe refreshes the
 * signed-in person separately so the balance can update on its own.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillsActivity extends Activity {

    /**
     * Every entry received so far for the current chip, in arrival order. render reads it but
     * never changes it.
     */
    private final List<JSONObject> bills = new ArrayList<>();
    /**
     * page is the last page that arrived, total is the server's entry count, and seq is the id of
     * the newest request.
     */
    private int page = 1, total = 0, seq = 0;
    /**
     * loading blocks overlapping "load more" taps, and noMore hides the link once every entry is
     * in.
     */
    private boolean loading = false, noMore = false;
    private String filter = "all";
    /**
     * Set only from the first page of a reset load; later pages leave these totals unchanged.
     */
    private double income = 0, expense = 0;

    private LinearLayout listBox, chipRow;
    private TextView heroAmount, incomeTv, expenseTv, countTv, loadMore;

    /**
     * Each pair holds the kind key, which is sent to the server and matched against an entry's
     * kind, followed by the chip caption.
     */
    private final String[][] CHIPS = {
            {"all", "全部"}, {"topup", "充值"}, {"transfer_out", "转出"}, {"transfer_in", "收款"},
            {"refund", "退回"}, {"lucky", "靓号"}, {"group_lucky", "群靓号"}, {"vip", "会员"}, {"gift", "礼物"},
    };

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        U.paintTop(this, 0xFFFFFFFF);
        LinearLayout root = U.col(this);
        root.setBackgroundColor(U.BG);
        root.addView(U.header(this, "账单明细", backBtn(), null));
        root.addView(U.bottomLine(this));

        ScrollView sv = new ScrollView(this);
        LinearLayout body = U.col(this);
        sv.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        body.addView(hero());
        body.addView(chipsRow());
        listBox = U.col(this);
        body.addView(listBox, new LinearLayout.LayoutParams(-1, -2));

        loadMore = U.tv(this, "加载更多", 14, U.BRAND);
        loadMore.setGravity(Gravity.CENTER);
        loadMore.setPadding(0, U.dp(this, 16), 0, U.dp(this, 24));
        loadMore.setVisibility(View.GONE);
        U.tap(loadMore, new Runnable() { public void run() { load(false); } });
        body.addView(loadMore);

        setContentView(root);
        // Both requests start together. Whichever returns first repaints the header, and paintHero
        // works with either result still missing.
        load(true);
        loadMe();
    }

    private View backBtn() {
        TextView t = U.tv(this, "‹", 28, U.T1);
        t.setGravity(Gravity.CENTER);
        U.tap(t, new Runnable() { public void run() { finish(); } });
        return t;
    }

    private View hero() {
        LinearLayout h = U.col(this);
        h.setBackground(U.gradient(new int[]{0xFF1F2A44, 0xFF2F3D5C, 0xFF3A2F5C}, 0, this));
        h.setPadding(U.dp(this, 20), U.dp(this, 18), U.dp(this, 20), U.dp(this, 20));

        LinearLayout top = U.row(this);
        TextView lab = U.tv(this, "账户余额", 14, 0xC7FFFFFF);
        top.addView(lab, new LinearLayout.LayoutParams(0, -2, 1));
        // While no person is loaded, who is empty and the name label is left out.
        String who = App.me == null ? "" : App.me.nameOr();
        if (!who.isEmpty()) { TextView w = U.tv(this, who, 12.32f, 0x99FFFFFF); top.addView(w); }
        h.addView(top);

        heroAmount = U.tvMedium(this, "0.00", 32, 0xFFFFFFFF);
        heroAmount.setPadding(0, U.dp(this, 5), 0, 0);
        h.addView(heroAmount);

        LinearLayout row = U.row(this);
        row.setPadding(0, U.dp(this, 16), 0, 0);
        incomeTv  = addHeroCol(row, "累计收入", "+0.00", true);
        expenseTv = addHeroCol(row, "累计支出", "-0.00", false);
        countTv   = addHeroCol(row, "流水笔数", "0", false);
        h.addView(row);
        return h;
    }

    private TextView addHeroCol(LinearLayout row, String label, String value, boolean first) {
        LinearLayout col = U.col(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        if (!first) lp.leftMargin = U.dp(this, 32);
        row.addView(col, lp);
        TextView l = U.tv(this, label, 12.32f, 0xCCFFFFFF);
        col.addView(l);
        TextView v = U.tvMedium(this, value, 14.56f, 0xFFFFFFFF);
        v.setPadding(0, U.dp(this, 4), 0, 0);
        col.addView(v);
        return v;
    }

    private View chipsRow() {
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setBackgroundColor(U.CARD);
        chipRow = U.row(this);
        chipRow.setPadding(U.dp(this, 16), U.dp(this, 12), U.dp(this, 16), U.dp(this, 12));
        hs.addView(chipRow, new FrameLayout.LayoutParams(-2, -2));
        for (int i = 0; i < CHIPS.length; i++) {
            final String key = CHIPS[i][0];
            TextView c = U.tv(this, CHIPS[i][1], 12.32f, U.T2);
            c.setGravity(Gravity.CENTER);
            c.setPadding(U.dp(this, 12), U.dp(this, 5), U.dp(this, 12), U.dp(this, 5));
            c.setBackground(U.round(U.BG, 11, this));
            // The tag carries the kind key so paintChips can find the selected chip without a
            // separate index.
            c.setTag(key);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            if (i > 0) lp.leftMargin = U.dp(this, 8);
            chipRow.addView(c, lp);
            U.tap(c, new Runnable() { public void run() {
                filter = key; paintChips();
                // Resets paging and clears rows before the reset load, so the new filter starts at
                // page 1; a reply still pending for the old filter is dropped when it arrives.
                bills.clear(); page = 1; noMore = false; listBox.removeAllViews();
                load(true);
            }});
        }
        // Paints the initial "all" chip as selected before the row is first shown.
        paintChips();
        return hs;
    }

    private void paintChips() {
        if (chipRow == null) return;
        for (int i = 0; i < chipRow.getChildCount(); i++) {
            View v = chipRow.getChildAt(i);
            if (!(v instanceof TextView)) continue;
            // String.valueOf turns a missing tag into "null", which matches no key, so such a
            // child stays unselected.
            boolean on = filter.equals(String.valueOf(v.getTag()));
            TextView c = (TextView) v;
            c.setTextColor(on ? 0xFFFFFFFF : U.T2);
            c.setBackground(on ? U.gradient(new int[]{0xFF1A7DFF, 0xFF4F9BFF}, 11, this) : U.round(U.BG, 11, this));
        }
    }

    // ───── 数据 ─────

    private void loadMe() {
        Api.get("/api/jy/native-me", new Api.Cb() { public void done(int code, JSONObject j, String m) {
            if (code == 200 && j != null) {
                JSONObject me = j.optJSONObject("me");
                // The person may come wrapped in "me" or sit at the reply's top level; both forms
                // are read.
                App.me = Api.Person.from(me != null ? me : j);
                paintHero();
            }
        }});
    }

    private void paintHero() {
        if (heroAmount == null) return;
        // The balance comes from App.me, not from the bills reply, so it reads 0.00 until loadMe
        // succeeds.
        heroAmount.setText(WalletActivity.money(App.me == null ? 0.0 : App.me.coins));
        incomeTv.setText("+" + WalletActivity.money(income));
        expenseTv.setText("-" + WalletActivity.money(expense));
        countTv.setText(String.valueOf(total));
    }

    /**
     * A reset load always goes out (page 1 of the current filter); "load more" asks for the page
     * after the last one loaded, and page advances only when that page arrives.
     */
    private void load(final boolean reset) {
        // A reset is never blocked by a pending load. It bumps seq instead, so the older reply is
        // discarded when it arrives.
        if (loading && !reset) return;
        loading = true;
        // For example, after page 2 has arrived, "load more" asks for page 3, while a reset always
        // asks for page 1. Taking the id before the request links this call to its reply.
        final int my = ++seq, pg = reset ? 1 : page + 1;
        try {
            JSONObject p = new JSONObject();
            p.put("page", pg); p.put("perPage", 20); p.put("kind", filter);
            Api.post("/api/jy/bills", p, new Api.Cb() {
                public void done(int code, JSONObject j, String msg) {
                    // A reply overtaken by a newer load (another filter) is dropped.
                    if (my != seq) return;
                    loading = false;
                    if (code == 200 && j != null) {
                        page = pg;
                        // Only a reset replaces the list and the income and expense totals; other
                        // pages append to what is there.
                        if (reset) { bills.clear(); income = Api.num(j, "income"); expense = Api.num(j, "expense"); }
                        JSONArray arr = j.optJSONArray("items");
                        int got = arr == null ? 0 : arr.length();
                        for (int i = 0; i < got; i++) {
                            JSONObject it = arr.optJSONObject(i);
                            if (it != null) bills.add(it);
                        }
                        // With a total of 45 and 20 per page, replies bring 20, 20 and 5 items.
                        // After the third, 45 >= 45 sets noMore. An empty page also ends paging
                        // even if total claims more.
                        total = j.optInt("total", bills.size());
                        noMore = (got == 0) || (bills.size() >= total);
                        render();
                    } else render();
                }
            });
        } catch (Exception e) { loading = false; render(); }
    }

    private void render() {
        if (listBox == null) return;
        listBox.removeAllViews();
        paintHero();

        List<JSONObject> show = new ArrayList<>();
        for (JSONObject b : bills) {
            // Repeats the kind filter on the client, so an entry whose kind differs from the
            // selected chip is never drawn.
            if ("all".equals(filter) || filter.equals(Api.str(b, "kind"))) show.add(b);
        }

        // With nothing to show, an empty-state card replaces the list and the "load more" link is
        // hidden.
        if (show.isEmpty()) {
            LinearLayout e = U.col(this);
            e.setBackgroundColor(U.CARD);
            e.setGravity(Gravity.CENTER_HORIZONTAL);
            e.setPadding(0, U.dp(this, 48), 0, U.dp(this, 48));
            TextView t1 = U.tv(this, "all".equals(filter) ? "还没有流水" : "这一类还没有流水", 14, U.T3);
            e.addView(t1);
            TextView t2 = U.tv(this, "转账、充值、买靓号、开会员，都会自动记在这里", 12.32f, U.T3);
            t2.setPadding(0, U.dp(this, 6), 0, 0);
            e.addView(t2);
            listBox.addView(e);
            loadMore.setVisibility(View.GONE);
            return;
        }

        // LinkedHashMap keeps days in the order first seen, so headers follow the server's item
        // order.
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject b : show) {
            String created = Api.str(b, "created").replace("T", " ");
            // A value like "yyyy-MM-ddTHH:mm:ss" becomes "yyyy-MM-dd HH:mm:ss", and its first ten
            // characters form the day key. Shorter or missing values all share one "earlier"
            // group.
            String day = created.length() >= 10 ? created.substring(0, 10) : "更早";
            if (!groups.containsKey(day)) groups.put(day, new ArrayList<JSONObject>());
            groups.get(day).add(b);
        }
        for (Map.Entry<String, List<JSONObject>> g : groups.entrySet()) {
            TextView hd = U.tv(this, g.getKey(), 12.32f, U.T2);
            hd.setPadding(U.dp(this, 16), U.dp(this, 11), U.dp(this, 16), U.dp(this, 4));
            listBox.addView(hd);
            LinearLayout box = U.col(this);
            box.setBackgroundColor(U.CARD);
            List<JSONObject> rows = g.getValue();
            for (int i = 0; i < rows.size(); i++) {
                box.addView(billRow(rows.get(i)));
                // Dividers go only between rows, never after the last one in a day.
                if (i < rows.size() - 1) box.addView(U.hlineInset(this, 62));
            }
            listBox.addView(box);
        }
        // The link shows only under the "all" chip and only while more pages remain.
        loadMore.setVisibility(noMore || !"all".equals(filter) ? View.GONE : View.VISIBLE);
    }

    private View billRow(JSONObject b) {
        double amt = Api.num(b, "amount");
        // The sign picks icon and colour. A positive amount gets a down arrow, a warm gradient and
        // a red amount with a "+". A negative one gets an up arrow and blue. Zero gets a circular
        // arrow and grey.
        boolean inc = amt > 0;
        String kind = Api.str(b, "kind");
        String label = kindLabel(kind);
        String title = Api.str(b, "title"); if (title.isEmpty()) title = label;
        String created = Api.str(b, "created").replace("T", " ");
        // From "yyyy-MM-dd HH:mm...", characters 5 to 16 keep "MM-dd HH:mm"; values shorter than
        // 16 give no time.
        String time = created.length() >= 16 ? created.substring(5, 16) : "";
        String memo = Api.str(b, "memo");
        // The subtitle joins label, time and memo with " · ", skipping any empty part.
        StringBuilder sub = new StringBuilder(label);
        if (!time.isEmpty()) sub.append(" · ").append(time);
        if (!memo.isEmpty()) sub.append(" · ").append(memo);

        LinearLayout r = U.row(this);
        r.setPadding(U.dp(this, 16), U.dp(this, 11), U.dp(this, 16), U.dp(this, 11));

        TextView ico = U.tvBold(this, inc ? "↓" : (amt < 0 ? "↑" : "↺"), 16, 0xFFFFFFFF);
        ico.setGravity(Gravity.CENTER);
        int[] cs = inc ? new int[]{0xFFFF7A45, 0xFFFFA940}
                : (amt < 0 ? new int[]{0xFF1A7DFF, 0xFF5B9BFF} : new int[]{0xFF8A93A6, 0xFFB3BCCB});
        ico.setBackground(U.gradient(cs, 18, this));
        r.addView(ico, new LinearLayout.LayoutParams(U.dp(this, 36), U.dp(this, 36)));

        LinearLayout left = U.col(this);
        left.setPadding(U.dp(this, 11), 0, 0, 0);
        left.addView(U.tv(this, title, 14.56f, U.T1));
        TextView subT = U.tv(this, sub.toString(), 12.32f, U.T2);
        subT.setPadding(0, U.dp(this, 2), 0, 0);
        left.addView(subT);
        r.addView(left, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout right = U.col(this);
        right.setGravity(Gravity.RIGHT);
        // Only positive amounts get a "+" added here; for others the text is exactly what money
        // returns.
        TextView amtT = U.tvBold(this, (inc ? "+" : "") + WalletActivity.money(amt), 15,
                inc ? 0xFFF5222D : U.T1);
        amtT.setGravity(Gravity.RIGHT);
        right.addView(amtT);
        TextView bal = U.tv(this, "余额 " + WalletActivity.money(Api.num(b, "balance")), 12.32f, U.T2);
        bal.setPadding(0, U.dp(this, 2), 0, 0);
        bal.setGravity(Gravity.RIGHT);
        right.addView(bal);
        r.addView(right, new LinearLayout.LayoutParams(-2, -2));
        return r;
    }

    /**
     * Maps a kind key to its caption. Null or empty keys get the generic caption, and unknown keys
     * are shown as they are. "packet" and "meeting" have captions but no chip.
     */
    static String kindLabel(String k) {
        if (k == null) return "变动";
        switch (k) {
            case "topup": return "充值";
            case "vip": return "会员";
            case "transfer_out": return "转出";
            case "transfer_in": return "收款";
            case "refund": return "退回";
            case "gift": return "礼物";
            case "lucky": return "靓号";
            case "group_lucky": return "群靓号";
            case "packet": return "红包";
            case "meeting": return "会议";
            default: return k.isEmpty() ? "变动" : k;
        }
    }
}
