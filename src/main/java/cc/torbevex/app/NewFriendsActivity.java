/*
 * Lists friend requests addressed to the signed-in user and lets each pending one be accepted or
 * rejected. onCreate builds its own top bar and a scrolling list, then makes sure the user's id is
 * known, fetching native-me first if App.myID() is empty, before calling load(). load() queries
 * friend_requests filtered on to_user and adds one row per record. A row shows the final status,
 * or accept and reject buttons that call answer(), which PATCHes the status and calls load() again
 * on success.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新的朋友：别人发给我的加好友申请，逐条 同意 / 拒绝。
 * 后端用 PocketBase friend_requests 集合（to_user=我）。
 * 同意 → 把 status 改 accepted；拒绝 → rejected。
 */
public class NewFriendsActivity extends Activity {

    /**
     * Cleared and refilled on every load(), so after an answer the whole list reflects the server
     * again.
     */
    private LinearLayout list;
    /**
     * The signed-in user's id, interpolated into the to_user filter. It stays "" until App.myID()
     * yields a value.
     */
    private String me = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        U.paintTop(this, Color.WHITE);

        LinearLayout root = U.col(this);
        root.setBackgroundColor(U.BG);
        // Top padding equal to the status bar height keeps the back button, title and "添加" below
        // the status bar.
        final int sb = U.statusBarHeight(this);
        LinearLayout top = U.row(this);
        top.setBackgroundColor(U.CARD);
        top.setPadding(0, sb, 0, 0);
        TextView back = U.tv(this, "‹", 28, U.T1);
        back.setGravity(Gravity.CENTER);
        top.addView(back, new LinearLayout.LayoutParams(U.dp(this, 52), U.dp(this, 56)));
        U.tap(back, new Runnable() { @Override public void run() { finish(); } });
        TextView ttl = U.tvBold(this, "新的朋友", 17, U.T1);
        ttl.setGravity(Gravity.CENTER);
        top.addView(ttl, new LinearLayout.LayoutParams(0, U.dp(this, 56), 1));
        // 添加：打开搜索页
        TextView add = U.tv(this, "添加", 14, U.BRAND);
        add.setGravity(Gravity.CENTER);
        top.addView(add, new LinearLayout.LayoutParams(U.dp(this, 60), U.dp(this, 56)));
        U.tap(add, new Runnable() { @Override public void run() {
            startActivity(new Intent(NewFriendsActivity.this, SearchActivity.class)); } });
        root.addView(top);
        root.addView(U.bottomLine(this));

        ScrollView sv = new ScrollView(this);
        list = U.col(this);
        list.setPadding(0, U.dp(this, 10), 0, U.dp(this, 30));
        sv.addView(list);
        // Zero height with weight 1 makes the scroll view take all the height left below the top
        // bar and its divider.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        me = App.myID();
        if (me.isEmpty()) {
            // 兜底：还没身份就先拉 native-me
            Api.get("/api/jy/native-me", new Api.Cb() { @Override
              public void done(int code, JSONObject o, String err) {
                JSONObject m = o == null ? null : o.optJSONObject("me");
                if (m != null) App.me = Api.Person.from(m);
                // load() runs after the reply whatever its outcome. If the id is still empty, the
                // query filters on to_user=''.
                me = App.myID(); load();
              } });
        } else load();
    }

    private void load() {
        // 发给我的申请（最新在前）
        String q = "/api/collections/friend_requests/records?perPage=60&sort=-created&filter="
                + Api.enc("(to_user='" + me + "')");
        Api.get(q, new Api.Cb() { @Override public void done(int code, JSONObject o, String err) {
            list.removeAllViews();
            JSONArray items = o == null ? null : o.optJSONArray("items");
            // A failed request, a missing array and an empty array all show the same "no requests"
            // text.
            if (code != 200 || items == null || items.length() == 0) {
                TextView e = U.tv(NewFriendsActivity.this, "还没有人申请加你好友", 13, U.T3);
                e.setGravity(Gravity.CENTER); e.setPadding(0, U.dp(NewFriendsActivity.this, 70), 0, 0);
                list.addView(e); return;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it != null) list.addView(row(it));
            }
        } });
    }

    /** 一条申请：头像 + 申请人 + [同意][拒绝]，已处理的显示结果。 */
    private View row(JSONObject r) {
        final String rid = Api.str(r, "id");
        final String fromUser = Api.str(r, "from_user");
        String fromName = Api.str(r, "from_name"); if (fromName.isEmpty()) fromName = "用户";
        final String note = Api.str(r, "note");
        // Any status other than "accepted" or "rejected", including an empty one, is treated as
        // pending and gets the buttons.
        String status = Api.str(r, "status");

        LinearLayout line = U.row(this);
        line.setBackgroundColor(U.CARD);
        line.setPadding(U.dp(this, 16), U.dp(this, 12), U.dp(this, 16), U.dp(this, 12));
        U.Avatar av = U.avatarSq(this, 44);
        // The avatar is only loaded if App.person returns a known person for the sender.
        Api.Person fp = App.person(fromUser); if (fp != null) Img.into(Api.avatarUrl(fp), av);
        line.addView(av);

        LinearLayout meta = U.col(this);
        meta.setPadding(U.dp(this, 12), 0, U.dp(this, 8), 0);
        meta.addView(U.tvBold(this, fromName, 15, U.T1));
        meta.addView(U.tv(this, note.isEmpty() ? "请求加你为好友" : note, 12.5f, U.T3));
        line.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));

        if ("accepted".equals(status)) {
            line.addView(U.tv(this, "已同意", 13, U.T3));
        } else if ("rejected".equals(status)) {
            line.addView(U.tv(this, "已拒绝", 13, U.T3));
        } else {
            TextView ok = U.tvBold(this, "同意", 13.5f, Color.WHITE);
            ok.setGravity(Gravity.CENTER);
            ok.setBackground(U.gradient(new int[]{U.BRAND, U.BRAND_DARK}, 16, this));
            ok.setPadding(U.dp(this, 14), U.dp(this, 7), U.dp(this, 14), U.dp(this, 7));
            U.tap(ok, new Runnable() { @Override public void run() { answer(rid, true); } });
            line.addView(ok);
            TextView no = U.tv(this, "拒绝", 13, U.T2);
            no.setPadding(U.dp(this, 12), 0, 0, 0);
            U.tap(no, new Runnable() { @Override public void run() { answer(rid, false); } });
            line.addView(no);
        }

        // Each row is wrapped with a divider line beneath it.
        LinearLayout wrap = U.col(this); wrap.addView(line); wrap.addView(U.hline(this)); return wrap;
    }

    /** 同意 / 拒绝：把申请记录的 status 拍板。 */
    private void answer(String rid, final boolean accept) {
        // Sends {"status":"accepted"} or {"status":"rejected"} as a PATCH to the record. Any
        // exception while building the body or starting the call is swallowed, and no toast is
        // shown.
        try {
            JSONObject body = new JSONObject();
            body.put("status", accept ? "accepted" : "rejected");
            Api.call("PATCH", "/api/collections/friend_requests/records/" + rid, body,
                new Api.Cb() { @Override public void done(int code, JSONObject o, String err) {
                    // On 200 a toast confirms the choice and load() re-fetches, so the row
                    // switches to its final label. Other codes show err, or a fallback message
                    // when err is null.
                    if (code == 200) {
                        Toast.makeText(NewFriendsActivity.this, accept ? "已同意，可以聊天了" : "已拒绝", Toast.LENGTH_SHORT).show();
                        load();
                    } else Toast.makeText(NewFriendsActivity.this, err == null ? "没处理成功" : err, Toast.LENGTH_SHORT).show();
                } });
        } catch (Exception ignored) { }
    }
}
