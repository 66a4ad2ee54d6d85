/*
 * Lists the current user's friend records and lets the user tick several of them to delete
 * together. load fetches up to 300 records where user is App.me.id and bulk-loads those friends'
 * profiles. It then fills rows and calls render, which rebuilds the whole list from rows and
 * picked. Tapping a row toggles its friend value in picked and re-renders. After a confirm dialog,
 * doDelete removes both directions of each friendship and counts the answers, so that one tip and
 * one reload follow once they are all in.
 */
package cc.torbevex.app;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理所有好友 / 批量删除 入口（同一页，多选删）。
 */
public class ManageFriendsActivity extends BaseAct {

    /** 为 true 时标题显示「批量删除」，否则显示「管理所有好友」 */
    public static final String EXTRA_BATCH = "batch";

    private LinearLayout list;
    private boolean batch = false;

    // 好友数据：好友关系记录 id + 对方 friend 值 + 对方昵称
    private final List<String[]> rows = new ArrayList<>();   // [记录 id, friend, name]
    /**
     * Holds friend values rather than record ids; deleteOne looks the records up again by these
     * values.
     */
    private final List<String> picked = new ArrayList<>();   // 多选中的 friend 值

    @Override protected String title() { return batch ? "批量删除" : "管理所有好友"; }

    @Override protected void fill(LinearLayout c) {
        batch = getIntent().getBooleanExtra(EXTRA_BATCH, false);
        list = U.col(this); c.addView(list); load();
    }

    private void load() {
        // Both lists are cleared first; with no signed-in user the method returns without calling
        // render.
        rows.clear(); picked.clear();
        if (App.me == null || App.me.id.isEmpty()) return;
        String flt = Api.enc("(user='" + lit(App.me.id) + "')");
        // Only one page is requested, so at most 300 records are listed.
        Api.get("/api/collections/friends/records?perPage=300&filter=" + flt, new Api.Cb() {
            public void done(int c, JSONObject j, String err) {
                // A failed load says so and leaves the list as it was.
                if (c != 200) { SS.tip(ManageFriendsActivity.this, err == null ? "好友列表没拉下来，稍后再试" : err); return; }
                JSONArray rs = j == null ? null : j.optJSONArray("items");
                final List<String[]> got = new ArrayList<>();
                final List<String> ids = new ArrayList<>();
                if (rs != null) for (int i = 0; i < rs.length(); i++) {
                    JSONObject r = rs.optJSONObject(i);
                    if (r == null) continue;
                    String fid = Api.str(r, "id"), friend = Api.str(r, "friend");
                    // A record missing its id or its friend value is skipped.
                    if (fid.isEmpty() || friend.isEmpty()) continue;
                    got.add(new String[]{fid, friend, ""});
                    ids.add(friend);
                }
                // rows is filled only inside this runnable, so render sees names taken from
                // App.person after the bulk load.
                Api.peopleBulk(ids, new Runnable() { public void run() {
                    for (String[] o : got) {
                        Api.Person p = App.person(o[1]);
                        o[2] = p == null ? o[1] : p.nameOr();
                        rows.add(o);
                    }
                    render();
                }});
            }
        });
    }

    private void render() {
        list.removeAllViews();
        if (rows.isEmpty()) {
            LinearLayout em = U.col(this); em.setGravity(Gravity.CENTER); em.setPadding(0, U.dp(this, 70), 0, 0);
            em.addView(U.tv(this, "还没有好友", 14, U.T3));
            list.addView(em); return;
        }
        // SS.card：好友卡，条目之间加分割线
        LinearLayout card = SS.card(this);
        for (int i = 0; i < rows.size(); i++) {
            final String[] o = rows.get(i);     // o = [记录 id, friend, name]
            final LinearLayout row = U.row(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundColor(U.CARD);
            row.setPadding(U.dp(this, 16), U.dp(this, 12), U.dp(this, 16), U.dp(this, 12));
            // sel sets the check mark: filled brand colour with a tick, or an outlined empty
            // circle.
            final boolean sel = picked.contains(o[1]);
            TextView ck = U.tv(this, sel ? "✓" : "", 12, 0xFFFFFFFF); ck.setGravity(Gravity.CENTER);
            ck.setBackground(sel ? U.round(U.BRAND, 11, this) : U.roundStroke(U.CARD, U.T3, 11, 1, this));
            row.addView(ck, new LinearLayout.LayoutParams(U.dp(this, 22), U.dp(this, 22)));
            // 对方头像 + 昵称 + ID
            Api.Person fr = App.person(o[1]);
            U.Avatar av = U.avatar(this, 40);
            if (fr != null) {
                if (fr.vipAlive()) av.setRing(U.GOLD, 1.5f);
                Img.into(Api.avatarUrl(fr), av);
                if (fr.banned) av.setAlpha(0.45f);
            }
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(U.dp(this, 40), U.dp(this, 40));
            alp.leftMargin = U.dp(this, 10);
            row.addView(av, alp);
            LinearLayout mid = U.col(this); mid.setPadding(U.dp(this, 10), 0, 0, 0);
            // Banned takes precedence over canceled; otherwise the stored name is shown.
            String nm = (fr != null && fr.banned) ? "已封禁" : (fr != null && fr.canceled ? "已注销" : o[2]);
            mid.addView(U.tv(this, nm, 16.8f, U.T1));
            String fCcid = fr == null ? "" : fr.ccid();
            TextView idTv = U.tv(this, (fCcid.isEmpty() ? "ID —" : ("ID " + fCcid)), 12.32f, U.T3);
            idTv.setPadding(0, U.dp(this, 2), 0, 0); mid.addView(idTv);
            row.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));
            U.tap(row, new Runnable() { public void run() {
                // The tap toggles the friend value, and the full re-render redraws every check
                // mark and the delete count.
                if (picked.contains(o[1])) picked.remove(o[1]); else picked.add(o[1]);
                render();
            }});
            card.addView(row);
            // A divider follows every row but the last; three friends give two dividers.
            if (i < rows.size() - 1) card.addView(U.hlineInset(this, 50));
        }
        list.addView(card);
        // 底部「删除选中（N）」红钮；未选禁用态
        TextView del = U.tv(this, "删除选中（" + picked.size() + "）", 15, picked.isEmpty() ? U.T3 : 0xFFFFFFFF);
        del.setGravity(Gravity.CENTER);
        del.setBackground(U.round(picked.isEmpty() ? U.LINE : U.RED, 12, this));
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, U.dp(this, 50));
        dlp.setMargins(U.dp(this, 12), U.dp(this, 18), U.dp(this, 12), 0);
        U.tap(del, new Runnable() { public void run() {
            // Taps do nothing while picked is empty.
            if (picked.isEmpty()) return;
            confirmDelete();
        }});
        list.addView(del, dlp);
        SS.note(this, list, "选中的人会从你的好友列表里删除，对方不会收到通知。");
    }

    private void confirmDelete() {
        new android.app.AlertDialog.Builder(this)
            .setMessage("一次删 " + picked.size() + " 位好友，删完要从通讯录重新加回来才能再聊。")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除这 " + picked.size() + " 位", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int w) { doDelete(); }
            }).show();
    }

    private void doDelete() {
        // The selection is copied before picked is cleared, so the loop and the list trim below
        // use the ids as they were at confirm time.
        final List<String> ids = new ArrayList<>(picked);
        picked.clear();
        // Two lookups per friend. Once every lookup and its deletes are answered, the tip says
        // how it went and the list reloads from the server.
        final int[] left = {ids.size() * 2};
        final String[] failed = {null};
        Api.Cb each = new Api.Cb() { public void done(int c, JSONObject j, String err) {
            if (err != null) failed[0] = err;
            if (--left[0] > 0) return;
            SS.tip(ManageFriendsActivity.this, failed[0] == null ? "已删除" : failed[0]);
            load();
        }};
        for (String fx : ids) deleteOne(fx, each);
        // 删除请求发出后，列表里先去掉删掉的人
        for (int i = rows.size() - 1; i >= 0; i--) if (ids.contains(rows.get(i)[1])) rows.remove(i);
        render();
    }

    // 删好友：双向删除两条好友记录（自己→对方、对方→自己）
    private void deleteOne(String friendId, Api.Cb done) {
        if (App.me == null) return;
        // flt1 matches the current user's record for the friend, and flt2 matches the friend's
        // record for the current user.
        String flt1 = Api.enc("(user='" + lit(App.me.id) + "' && friend='" + lit(friendId) + "')");
        String flt2 = Api.enc("(user='" + lit(friendId) + "' && friend='" + lit(App.me.id) + "')");
        killFriendRecords(flt1, done);
        killFriendRecords(flt2, done);
    }

    // filter 里单引号字符串的取值：转义其中的单引号
    private static String lit(String v) {
        // A null value becomes an empty string; O'Neil becomes O\'Neil.
        return v == null ? "" : v.replace("'", "\\'");
    }
    private void killFriendRecords(String filter, final Api.Cb done) {
        // 按 filter 取回匹配的好友记录（最多 5 条），逐条删除
        Api.get("/api/collections/friends/records?perPage=5&filter=" + filter, new Api.Cb() {
            public void done(int c, JSONObject j, String err) {
                JSONArray rs = j == null ? null : j.optJSONArray("items");
                // Without an items array, the lookup's code and error go straight to done as its
                // single answer.
                if (rs == null) { done.done(c, j, err); return; }
                // done hears once for this lookup, when its deletes are all answered (the 1 is
                // the loop's own share, answered after it), with a failed delete's error if any.
                final int[] left = {1};
                final String[] bad = {null};
                Api.Cb each = new Api.Cb() { public void done(int c2, JSONObject j2, String e2) {
                    if (e2 != null) bad[0] = e2;
                    // done receives the code and body of whichever answer came last, together with
                    // any delete error.
                    if (--left[0] == 0) done.done(c2, j2, bad[0]);
                }};
                for (int i = 0; i < rs.length(); i++) {
                    JSONObject r = rs.optJSONObject(i);
                    if (r == null) continue;
                    String id = Api.str(r, "id");
                    // Each delete is sent with no body; its answer goes to each.
                    if (!id.isEmpty()) { left[0]++; Api.call("DELETE", "/api/collections/friends/records/" + id, null, each); }
                }
                // This closing call pays the loop's own share of 1. For two records the count goes
                // 1, 2, 3 during the loop, and done fires when the last of the three answers
                // arrives. With no records, the count goes from 1 to 0 here and done fires at once
                // with 200.
                each.done(200, null, null);
            }
        });
    }
}
