/*
 * Shows the blocked list and lets the user unblock people: load fetches /api/jy/blocks into items,
 * render rebuilds every row from items, and a row's 解除 tap sends a remove request for that row's
 * target and, on success, runs load again so the screen is redrawn from the server.
 */
package cc.torbevex.app;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 黑名单：拉黑列表。 */
public class BlockedActivity extends BaseAct {
    private LinearLayout list;
    /**
     * Each entry is filled from one server item; index 1, the target, is both the key for
     * App.person and the value unblock sends.
     */
    private final List<String[]> items = new ArrayList<>(); // {id,target,name}

    @Override protected String title() { return "黑名单"; }

    @Override protected void fill(LinearLayout root) {
        list = U.col(this); root.addView(list);
        load();
    }

    private void load() {
        list.removeAllViews();
        Api.get("/api/jy/blocks", new Api.Cb() { public void done(int code, JSONObject data, String msg) {
            items.clear();
            // A non-200 code or a missing items array leaves items empty, so render shows the
            // empty-list message; array entries that are not objects are skipped.
            JSONArray arr = data == null ? null : data.optJSONArray("items");
            if (code == 200 && arr != null)
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i); if (o == null) continue;
                    items.add(new String[]{Api.str(o, "id"), Api.str(o, "target"), Api.str(o, "name")});
                }
            render();
        }});
    }

    private void render() {
        list.removeAllViews();
        if (items.isEmpty()) {
            LinearLayout e = U.col(this); e.setGravity(Gravity.CENTER); e.setPadding(0, U.dp(this, 70), 0, 0);
            e.addView(U.tv(this, "黑名单是空的", 14, U.T3));
            TextView h = U.tv(this, "在聊天页右上角可以把人拉黑", 11.0f * 1.12f, U.T3);
            h.setPadding(0, U.dp(this, 8), 0, 0); e.addView(h); list.addView(e); return;
        }
        LinearLayout card = SS.card(this);
        for (int i = 0; i < items.size(); i++) {
            final String[] it = items.get(i);
            LinearLayout row = U.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL); row.setBackgroundColor(U.CARD);
            row.setPadding(U.dp(this, 16), U.dp(this, 10), U.dp(this, 16), U.dp(this, 10));
            U.Avatar av = U.avatarSq(this, 44);
            Api.Person pp = App.person(it[1]);
            // A known person with a non-empty avatar URL gets that image; in every other case the
            // avatar is seeded from the name.
            if (pp != null) { String u = Api.avatarUrl(pp); if (!u.isEmpty()) Img.into(u, av); else av.setSeed(it[2]); } else av.setSeed(it[2]);
            row.addView(av, new LinearLayout.LayoutParams(U.dp(this, 44), U.dp(this, 44)));
            LinearLayout mid = U.col(this); mid.setPadding(U.dp(this, 12), 0, 0, 0);
            mid.addView(U.tv(this, TextUtils.isEmpty(it[2]) ? "用户" : it[2], 16.8f, U.T1));
            if (pp != null && !pp.ccid().isEmpty()) {
                TextView cc = U.tv(this, "ID " + pp.ccid(), 11.0f * 1.12f, U.T2);
                cc.setPadding(0, U.dp(this, 3), 0, 0); mid.addView(cc);
            }
            row.addView(mid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView un = U.tv(this, "解除", 14, U.BRAND);
            U.tap(un, new Runnable() { public void run() { unblock(it[1]); } });
            row.addView(un);
            card.addView(row);
            // Dividers go only between rows: with three items, one follows row 0 and one follows
            // row 1, none after row 2.
            if (i < items.size() - 1) card.addView(U.hlineInset(this, 72));
        }
        list.addView(card);
        SS.note(this, list, "拉黑后对方发不了消息给你，互相也看不到动态。");
    }

    private void unblock(final String target) {
        try {
            // JSONObject.put declares the checked JSONException, hence the try.
            JSONObject o = new JSONObject(); o.put("mode", "remove"); o.put("target", target);
            Api.post("/api/jy/block", o, new Api.Cb() { public void done(int code, JSONObject data, String msg) {
                SS.tip(BlockedActivity.this, code == 200 ? "已解除" : "操作失败");
                // Only a 200 reloads the list, so after a failed call the row stays in place.
                if (code == 200) load();
            }});
        } catch (Exception e) { }
    }
}
