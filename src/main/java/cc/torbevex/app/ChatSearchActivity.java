/*
 * Searches one conversation's messages for a keyword as the user types and lists the matches as
 * cards. Each text change runs search, which bumps a sequence counter and asks the server for the
 * newest matching records. It then drops system messages and those at or before the local cleared
 * time, and loads sender profiles before drawing. Both callbacks check the counter, so only the
 * latest keystroke's results reach the screen. tip replaces the list with one centered message for
 * the empty, failed and no-hit states.
 */
package cc.torbevex.app;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** 查看聊天记录：在一个会话里按关键字找消息（本机清空过的不算），每条带发送人和时间。extras：conv、title。 */
public class ChatSearchActivity extends BaseAct {
    private String conv = "";
    private LinearLayout results;
    /**
     * Incremented once per search. A callback whose captured value no longer matches belongs to an
     * older query and is ignored.
     */
    private int seq = 0;

    @Override protected String title() {
        String t = getIntent().getStringExtra("title");
        return t == null || t.isEmpty() ? "聊天记录" : t;
    }

    @Override protected void fill(LinearLayout root) {
        conv = getIntent().getStringExtra("conv");
        // A missing extra becomes an empty conversation id rather than null inside the filter
        // string.
        if (conv == null) conv = "";
        final EditText kw = new EditText(this);
        kw.setHint("搜索聊天记录");
        kw.setSingleLine(true);
        kw.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15);
        kw.setBackground(U.round(U.CARD, 10, this));
        kw.setPadding(U.dp(this, 14), U.dp(this, 10), U.dp(this, 14), U.dp(this, 10));
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(-1, -2);
        kp.setMargins(U.dp(this, 12), U.dp(this, 12), U.dp(this, 12), U.dp(this, 4));
        root.addView(kw, kp);
        results = U.col(this);
        results.setPadding(U.dp(this, 12), U.dp(this, 6), U.dp(this, 12), U.dp(this, 20));
        root.addView(results, new LinearLayout.LayoutParams(-1, -2));
        tip("输入关键字，找这个聊天里的消息");
        kw.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { search(s.toString().trim()); }
        });
    }

    private void tip(String s) {
        results.removeAllViews();
        TextView t = U.tv(this, s, 13, U.T3);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, U.dp(this, 40), 0, 0);
        results.addView(t, new LinearLayout.LayoutParams(-1, -2));
    }

    private void search(final String kw) {
        // The counter is bumped before the empty check so that clearing the box also cancels any
        // request still in flight.
        final int my = ++seq;
        if (kw.isEmpty()) { tip("输入关键字，找这个聊天里的消息"); return; }
        // Backslashes are doubled before quotes are escaped. In the reverse order the backslash
        // just added would itself be doubled, so a'b would become a\\'b instead of a\'b.
        String lit = kw.replace("\\", "\\\\").replace("'", "\\'");
        String f = "(conversation='" + conv + "' && text~'" + lit + "')";
        // The server returns at most 100 matches, newest first.
        Api.get("/api/collections/messages/records?perPage=100&sort=-created&filter=" + Api.enc(f), new Api.Cb() { public void done(int st, JSONObject j, String e) {
            if (my != seq) return;   // 打字快时只认最后一次
            if (st != 200 || j == null) { tip(e == null ? "没搜出来，稍后再试" : e); return; }
            // 清空聊天记录之前的不算
            String cut = Prefs.clearedAt(ChatSearchActivity.this, conv).replace('T', ' ').replace("Z", "");
            final List<Api.Msg> hits = new ArrayList<Api.Msg>();
            List<Api.Msg> all = Api.msgs(j);
            // Walking the newest-first page backwards lists the hits oldest first.
            for (int i = all.size() - 1; i >= 0; i--) {
                Api.Msg m = all.get(i);
                if (m.isSys()) continue;
                // A message created at exactly the cleared time compares equal and is dropped too.
                if (!cut.isEmpty() && m.created.replace('T', ' ').replace("Z", "").compareTo(cut) <= 0) continue;
                hits.add(m);
            }
            if (hits.isEmpty()) { tip("没有找到相关的聊天记录"); return; }
            List<String> senders = new ArrayList<String>();
            for (Api.Msg m : hits) senders.add(m.sender);
            // Drawing waits for the sender lookup so that hit can find each name through
            // App.person.
            Api.peopleBulk(senders, new Runnable() { public void run() {
                // Checked again because a newer keystroke may arrive while the profiles load.
                if (my != seq) return;
                results.removeAllViews();
                for (Api.Msg m : hits) results.addView(hit(m));
            } });
        } });
    }

    private LinearLayout hit(Api.Msg m) {
        LinearLayout c = U.col(this);
        c.setBackground(U.round(U.CARD, 12, this));
        c.setPadding(U.dp(this, 14), U.dp(this, 12), U.dp(this, 14), U.dp(this, 12));
        LinearLayout top = U.row(this);
        Api.Person p = App.person(m.sender);
        // A sender with no loaded profile shows as 用户.
        top.addView(U.nameLine(this, p == null ? "用户" : p.nameOr(), p, 13, U.T2, 13), new LinearLayout.LayoutParams(0, -2, 1f));
        top.addView(U.tv(this, App.when(m.created), 11.5f, U.TIME));
        c.addView(top);
        TextView t = U.tv(this, m.text, 15, U.T1);
        t.setMaxLines(4); t.setEllipsize(TextUtils.TruncateAt.END);
        t.setPadding(0, U.dp(this, 6), 0, 0);
        c.addView(t);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = U.dp(this, 8);
        // The params are set on the card itself, so the plain addView in the loop keeps an 8dp gap
        // below each card.
        c.setLayoutParams(lp);
        return c;
    }
}
