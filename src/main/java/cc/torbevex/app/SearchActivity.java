/*
 * Provides a search screen for users and groups. Each edit to the input goes to hintNow, which
 * shows a prompt for short digit strings and otherwise calls doSearch to post the query to the
 * search endpoint. The field last holds the newest query, and any callback whose query no longer
 * equals it is dropped. Each hit becomes a row from row(). Tapping a row opens a profile or a
 * group chat, and its button sends a friend request, applies to a group, or opens a direct chat
 * through startFriendChat. friendIDs, filled by loadFriendIDs from onCreate, decides which user
 * rows get the message button.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends Activity {

    private EditText box;
    private LinearLayout resultBox;
    /**
     * Starts as "" to match the empty box shown first. Callbacks compare their own query to this
     * value and drop the result if it has changed.
     */
    private String last = "";   // 最新一次请求的词，竞态用
    /** 展示范围："all"=全部 / "friend"=只看人 / "group"=只看群 */
    private String mode = "all";
    /** 我已是好友 的用户 id 集合：用来把结果里的「加好友」自动变「发消息」。 */
    private final java.util.HashSet<String> friendIDs = new java.util.HashSet<String>();

    /** 点「发消息」：找到我和对方已有的单聊就直接开聊，没有就先建一个再开聊 */
    private void startFriendChat(final String peer, final String name) {
        // Returns without a request if either id is empty, because both are needed in the filter
        // and in the members list.
        final String me = App.myID();
        if (me.isEmpty() || peer.isEmpty()) return;
        // Asks for direct conversations whose members contain both ids, newest updated first, so
        // the first item is the most recent matching chat.
        String want = "/api/collections/conversations/records?perPage=10&sort=-updated"
                + "&filter=" + Api.enc("(kind='direct' && members~'" + peer + "' && members~'" + me + "')");
        Api.get(want, new Api.Cb() { @Override public void done(int c, JSONObject j, String e) {
            JSONArray items = j == null ? null : j.optJSONArray("items");
            // Reuses an existing chat only on status 200 with at least one item and a non-empty
            // id. Any other outcome falls through and creates a new conversation.
            if (c == 200 && items != null && items.length() > 0) {
                String id = Api.str(items.optJSONObject(0), "id");
                if (!id.isEmpty()) { goChat(id, name); return; }
            }
            try {
                JSONObject body = new JSONObject();
                // The new direct conversation lists me then the peer as members and makes me the
                // owner. Its title is empty because goChat passes the display name separately.
                body.put("kind", "direct"); body.put("title", "");
                body.put("members", new JSONArray().put(me).put(peer));
                body.put("owner", me);
                body.put("last_text", ""); // 单聊建会话 last_text 给空串
                Api.post("/api/collections/conversations/records", body, new Api.Cb() {
                    @Override public void done(int c2, JSONObject j2, String e2) {
                        // The status code is not checked here. Any response that carries an id
                        // opens the chat, and one without an id leaves the screen unchanged.
                        String cid = Api.str(j2, "id");
                        if (!cid.isEmpty()) goChat(cid, name);
                    }
                });
            } catch (Exception ignored) {}
        }});
    }

    private void goChat(String cid, String name) {
        // Always marks the chat as direct. Group rows open ChatActivity themselves in row() with
        // only the conversation id.
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra("conv", cid);
        i.putExtra("title", name);
        i.putExtra("kind", "direct");
        startActivity(i);
    }

    /** 取我加的好友 id，结果里命中这些人的「发消息」就直接开聊 */
    private void loadFriendIDs() {
        final String me = App.myID();
        if (me.isEmpty()) return;
        // Selects friend records owned by the current user. Each record's friend field is the
        // other user's id.
        String filter = "(user='" + me + "')";
        // Reads a single page of up to 500 records. The set is filled asynchronously, so it only
        // affects rows built after this callback has run.
        Api.get("/api/collections/friends/records?perPage=500&sort=-created&filter=" + Api.enc(filter),
                new Api.Cb() { @Override public void done(int c, JSONObject j, String e) {
                    if (c != 200 || j == null) return;
                    JSONArray items = j.optJSONArray("items");
                    if (items == null) return;
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject r = items.optJSONObject(i);
                        if (r == null) continue;
                        String fr = Api.str(r, "friend");
                        // The ids go into a HashSet, so a friend that appears in several records
                        // is stored once.
                        if (!fr.isEmpty()) friendIDs.add(fr);
                    }
                }});
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout root = U.col(this);           // U.col 返回一列 LinearLayout
        root.setBackgroundColor(U.CARD);
        // The top padding equals the status bar height, which keeps the top bar below it.
        root.setPadding(0, U.statusBarHeight(this), 0, 0);   // 顶到最上，避开状态条

        // 顶栏：返回 ‹ + 圆角搜索框 + 右侧「取消」
        LinearLayout top = U.row(this);            // 横排用 U.row
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(U.dp(this, 8), U.dp(this, 8), U.dp(this, 12), U.dp(this, 8));
        top.setBackgroundColor(U.CARD);
        TextView back = U.tv(this, "‹", 26, U.T1); back.setGravity(Gravity.CENTER);
        top.addView(back, new LinearLayout.LayoutParams(U.dp(this, 36), U.dp(this, 40)));

        LinearLayout searchRow = U.row(this);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setBackground(U.round(Color.parseColor("#F1F3F6"), 19, this));
        searchRow.setPadding(U.dp(this, 12), 0, U.dp(this, 12), 0);
        box = new EditText(this);
        box.setHint("搜 CCID / 昵称 / 群号 / 群名");
        box.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        box.setHintTextColor(U.T3);
        box.setSingleLine(true);
        box.setBackground(null);
        box.setPadding(0, 0, 0, 0);
        searchRow.addView(box, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView cancel = U.tv(this, "取消", 14, U.BRAND);
        cancel.setPadding(U.dp(this, 10), 0, 0, 0);
        searchRow.addView(cancel);
        top.addView(searchRow, new LinearLayout.LayoutParams(0, U.dp(this, 38), 1));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The bar spans the width at its natural
        // height.
        root.addView(top, new LinearLayout.LayoutParams(-1, -2));

        // 结果区（与页面同色融为一体，结果一行一行接在下面）
        // 点结果里的人就进主页/群。
        resultBox = U.col(this);
        ScrollView sv = new ScrollView(this);
        sv.addView(resultBox);
        // A height of 0 with weight 1 lets the scrolling results fill whatever height the top bar
        // leaves.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        U.tap(back, new Runnable() { public void run() { finish(); } });
        U.tap(cancel, new Runnable() { public void run() { finish(); } });

        // 输入即搜：每次改字就刷新，点【搜索】键立即搜
        box.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // The query is trimmed, so adding only spaces leaves it equal to last and does not
            // search again.
            public void afterTextChanged(Editable e) {
                final String q = e.toString().trim();
                if (q.equals(last)) return;           // 一样的不重搜
                last = q;
                // 不做防抖，敲一个字弹一次
                hintNow(q);
            }
        });
        box.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);   // 键盘右下角才显示【搜索】
        box.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent ev) {
                String q = box.getText().toString().trim();
                // An empty query is consumed without searching. Returning true marks the search
                // key as handled.
                if (q.isEmpty()) return true;
                // The search key skips hintNow's digit-length rule. Setting last first lets
                // doSearch's callback pass its freshness check.
                last = q;
                doSearch(q);                           // 点搜索键立即搜
                return true;
            }
        });
        // 进来自动弹键盘，焦点落进输入框（延后一点等软键盘就位）
        box.postDelayed(new Runnable() { public void run() {
            box.requestFocus();
            android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(box, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
        } }, 180L);
        // 首屏：空框，结果区清空
        hintNow("");
        loadFriendIDs();     // 我的好友，结果里命中的「发消息」直接开聊
    }

    /** 即时反应：敲一个字就弹一次，不防抖 */
    private void hintNow(String q) {
        // Old rows are cleared on every keystroke before either branch runs.
        resultBox.removeAllViews();
        // An empty query clears the area and its padding and sends no request.
        if (q.isEmpty()) { clearPadding(); return; }
        // 短数字直接给提示，不进搜索：纯数字时只有 9 位以上、0 开头 5 位以上、或非 0 开头 6–8 位才搜
        if (q.matches("^[0-9]+$") && !(q.length() >= 9 || (q.startsWith("0") && q.length() >= 5) || (q.length() >= 6 && q.length() <= 8 && !q.startsWith("0")))) {
            // Reaching here means q is all digits and fits none of the allowed lengths. For
            // example, "12345" (five digits, no leading zero) and "0123" (four digits, leading
            // zero) stop here, while "123456" and "01234" go on to doSearch. Resetting last means
            // any pending response for an earlier query fails its check. It also means typing the
            // same digits again is not skipped as a duplicate.
            last = ""; // 不让这串数字成为 last
            resultBox.setPadding(U.dp(this, 16), U.dp(this, 26), U.dp(this, 16), 0);
            resultBox.addView(U.tv(this, "把 CCID / 群号敲完整再搜", 13, U.T3)); return;
        }
        doSearch(q);
    }

    private void clearPadding() { resultBox.setPadding(0, 0, 0, 0); }

    /**
     * Sets the same prompt padding that the inline messages use and returns a text view. The
     * caller must add it to resultBox.
     */
    private android.view.View note(String text) {
        resultBox.setPadding(U.dp(this, 16), U.dp(this, 26), U.dp(this, 16), 0);
        return U.tv(this, text, 13, U.T3);
    }

    /** 一次全站搜，人在上群在下。按 mode 只展示对应那块。 */
    private void doSearch(final String q) {
        // Results clear as soon as the request is sent, so the list stays empty until the callback
        // runs.
        resultBox.removeAllViews(); resultBox.setPadding(0, 0, 0, 0);
        try {
            JSONObject body = new JSONObject(); body.put("q", q);
            Api.post("/api/jy/search", body, new Api.Cb() { @Override public void done(int c, JSONObject j, String e) {
                // Only the newest query may draw. For example, a slow response for "ab" that
                // arrives after the user typed "abc" is thrown away.
                if (!q.equals(last)) return;            // 已经输了新词，丢弃旧结果
                resultBox.removeAllViews();
                // A limited flag from the server replaces the whole result with a quota message.
                // Users and groups are not shown.
                if (j != null && j.optBoolean("limited")) {
                    resultBox.setPadding(U.dp(SearchActivity.this, 16), U.dp(SearchActivity.this, 26), U.dp(SearchActivity.this, 16), 0);
                    resultBox.addView(U.tv(SearchActivity.this, "今天的号码搜索次数用完了，开通会员可不限次数", 13, U.T3));
                    return; }
                int shown = 0;
                JSONArray users = j == null ? null : j.optJSONArray("users");
                // In "group" mode user hits are skipped, and in "friend" mode group hits are
                // skipped further down. "all" shows both, with users first.
                if (users != null && !"group".equals(mode)) {
                    // 精确命中 CCID 的排前面，其余在后
                    for (int pass = 0; pass < 2; pass++) {
                    // Each user is visited twice. Pass 0 adds only those whose displayed id equals
                    // q, and pass 1 adds the rest. For q "1000" with show_ids "10001" and "1000",
                    // the "1000" row comes first.
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject r = users.optJSONObject(i); if (r == null) continue;
                        String uid = Api.str(r, "user");
                        String nm = Api.str(r, "nickname");
                        // If show_id is empty the account is used instead. If nickname is also
                        // empty, the displayed id becomes the name.
                        String show = Api.str(r, "show_id"); if (show.isEmpty()) show = Api.str(r, "account");
                        if (nm.isEmpty()) nm = show;
                        boolean exact = show.equals(q);
                        if ((pass == 0) != exact) continue;   // pass0 只放精确，pass1 只放模糊
                        Api.Person p = new Api.Person(); p.pid = Api.str(r, "profile"); p.avatar = Api.str(r, "avatar"); p.nickname = nm; p.showId = show;
                        // A user's name is drawn in red if red_name is true or vip_level is any
                        // non-empty string.
                        boolean rn = Api.bool(r, "red_name") || !Api.str(r, "vip_level").isEmpty();
                        // The fallbacks "用户" and "CCID -" cover a user with no nickname, show_id
                        // or account.
                        resultBox.addView(row("user", uid, nm.isEmpty() ? "用户" : nm, "CCID " + (show.isEmpty() ? "-" : show), Api.avatarUrl(p), rn, false));
                        resultBox.addView(U.hline(SearchActivity.this));
                        shown++;
                    }}
                }
                JSONArray groups = j == null ? null : j.optJSONArray("groups");
                if (groups != null && !"friend".equals(mode)) {
                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject r = groups.optJSONObject(i); if (r == null) continue;
                        Api.Convo c2 = new Api.Convo(); c2.id = Api.str(r, "id"); c2.avatar = Api.str(r, "avatar");
                        // The member count is cast to int and only appended when it is above zero.
                        // For example, 12 gives "群号 123 · 12 人".
                        String gno = Api.str(r, "group_no"); int members = (int) Api.num(r, "members");
                        // A group counts as joined if the user is a member or the owner, which
                        // gives its button the "进入" label.
                        boolean inGroup = Api.bool(r, "joined") || Api.bool(r, "isOwner");
                        resultBox.addView(row("group", c2.id, Api.str(r, "title"),
                            "群号 " + (gno.isEmpty() ? "-" : gno) + (members > 0 ? " · " + members + " 人" : ""),
                            Api.convoAvatarUrl(c2), false, inGroup));
                        resultBox.addView(U.hline(SearchActivity.this));
                        shown++;
                    }
                }
                // shown counts rows from both passes and from groups, so the empty message appears
                // only when nothing at all was added.
                if (shown == 0) {
                    resultBox.setPadding(U.dp(SearchActivity.this, 16), U.dp(SearchActivity.this, 26), U.dp(SearchActivity.this, 16), 0);
                    resultBox.addView(U.tv(SearchActivity.this, "没搜到，换个词试试", 13, U.T3));
                }
            }});
        } catch (Exception ignored) {}
    }

    /** 只搜群，复用统一搜 */
    private void searchGroups(final String q) {
        // Uses the same endpoint as doSearch but reads only groups. It ignores mode and the
        // limited flag, and its empty text is shorter.
        resultBox.removeAllViews(); resultBox.setPadding(0, 0, 0, 0);
        try {
            JSONObject body = new JSONObject(); body.put("q", q);
            Api.post("/api/jy/search", body, new Api.Cb() { @Override public void done(int c, JSONObject j, String e) {
                // Uses the same last check as doSearch, so a response for an outdated query is
                // dropped.
                if (!q.equals(last)) return;
                resultBox.removeAllViews();
                int shown = 0;
                JSONArray groups = j == null ? null : j.optJSONArray("groups");
                if (groups != null) for (int i = 0; i < groups.length(); i++) {
                    JSONObject r = groups.optJSONObject(i); if (r == null) continue;
                    Api.Convo c2 = new Api.Convo(); c2.id = Api.str(r, "id"); c2.avatar = Api.str(r, "avatar");
                    String gno = Api.str(r, "group_no"); int members = (int) Api.num(r, "members");
                    boolean inGroup = Api.bool(r, "joined") || Api.bool(r, "isOwner");
                    resultBox.addView(row("group", c2.id, Api.str(r, "title"),
                        "群号 " + (gno.isEmpty() ? "-" : gno) + (members > 0 ? " · " + members + " 人" : ""),
                        Api.convoAvatarUrl(c2), false, inGroup));
                    resultBox.addView(U.hline(SearchActivity.this));
                    shown++;
                }
                if (shown == 0) { resultBox.setPadding(U.dp(SearchActivity.this,16), U.dp(SearchActivity.this,26), U.dp(SearchActivity.this,16), 0);
                    resultBox.addView(U.tv(SearchActivity.this, "没搜到", 13, U.T3)); }
            }});
        } catch (Exception ignored) {}
    }

    /** 一行：头像 + 名字(红名) + 副标题 + 按钮。点的是「人 / 群」两种语义。 */
    private android.view.View row(final String kind, final String id, String name, String sub, String avatarUrl, boolean redName, boolean inGroup) {
        // kind is "user" or "group". id is a user id or a conversation id to match, and the tap
        // handlers below capture it.
        LinearLayout row = U.row(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(U.CARD); row.setPadding(U.dp(this, 16), U.dp(this, 12), U.dp(this, 12), U.dp(this, 12));
        // 头像
        if ("group".equals(kind) && (avatarUrl == null || avatarUrl.isEmpty())) {
            LinearLayout gp = U.col(this); gp.setGravity(Gravity.CENTER);
            gp.setBackground(U.gradient(new int[]{Color.parseColor("#4E7DF0"), Color.parseColor("#8B5CF6")}, 12, this));
            gp.addView(U.tvBold(this, "群", 15, Color.WHITE));
            row.addView(gp, new LinearLayout.LayoutParams(U.dp(this, 46), U.dp(this, 46)));
            } else {
            U.Avatar av = U.avatarSq(this, 46);
            if (avatarUrl != null && !avatarUrl.isEmpty()) Img.into(avatarUrl, av);
            row.addView(av);
        }
        // 文本
        LinearLayout txt = U.col(this); txt.setPadding(U.dp(this, 12), 0, U.dp(this, 8), 0);
        LinearLayout nameRow = U.row(this); nameRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView nm = U.tvMedium(this, name, 15, redName ? U.RED : U.T1);
        // The name stays on one line and is cut with an ellipsis at the end, so long names cannot
        // push the button out of the row.
        nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END);
        nameRow.addView(nm, new LinearLayout.LayoutParams(-2, -2));
        txt.addView(nameRow);
        TextView sb = U.tv(this, sub, 12, U.T3); sb.setPadding(0, U.dp(this, 3), 0, 0);
        txt.addView(sb);
        row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
        // 按钮：人=已是好友「发消息」/非好友「加好友」，群=已在「进入」/没在「加入」
        boolean friend = !"group".equals(kind) && friendIDs.contains(id);
        final TextView btn = U.tvMedium(this,
            "group".equals(kind) ? (inGroup ? "进入" : "加入") : (friend ? "发消息" : "加好友"),
            13, friend ? U.BRAND : Color.WHITE);
        btn.setGravity(Gravity.CENTER);
        // Friend buttons use a light translucent fill with brand-coloured text. Every other button
        // is solid brand colour with white text.
        btn.setBackground(U.round(friend ? 0x1F1A7DFF : U.BRAND, 15, this));
        btn.setPadding(U.dp(this, 14), U.dp(this, 6), U.dp(this, 14), U.dp(this, 6));
        row.addView(btn, new LinearLayout.LayoutParams(-2, -2));
        // 整行：群→进群聊；人→进主页
        final View.OnClickListener openRow = new View.OnClickListener() { public void onClick(View v) {
            if ("group".equals(kind)) {
                Intent c = new Intent(SearchActivity.this, ChatActivity.class);
                c.putExtra("conv", id); startActivity(c);
            } else {
                Intent p = new Intent(SearchActivity.this, ProfileActivity.class);
                p.putExtra("uid", id); startActivity(p);
            }
        } };
        // The listener is called with a null view, which is fine because openRow never reads it.
        U.tap(row, new Runnable() { public void run() { openRow.onClick(null); } });
        // 按钮独立：群→申请入群（已在群则进入）；人→发好友申请
        U.tap(btn, new Runnable() { public void run() {
            if ("group".equals(kind)) {
                // The current label, not the inGroup flag, picks the action. Only "进入" opens the
                // chat, and any other label submits an application.
                String txt = btn.getText().toString();
                    if ("进入".equals(txt)) { openRow.onClick(null); return; }
                    // 提交入群申请
                    btn.setText("申请中");
                    try {
                        JSONObject body = new JSONObject(); body.put("conv", id);
                        Api.post("/api/jy/group-apply", body, new Api.Cb() { @Override public void done(int c, JSONObject j, String e) {
                            if (c == 200) btn.setText("已申请");
                            else { btn.setText("加入"); Toast.makeText(SearchActivity.this, e == null || e.isEmpty() ? "申请失败，稍后再试" : e, Toast.LENGTH_SHORT).show(); }
                        } });
                    } catch (Exception ignored) { btn.setText("加入"); }
                    // Returning here keeps group taps out of the user branch below.
                    return;
            }
            // 人：已是好友 → 直接进聊天；非好友 → 发好友申请
            if (friend) { startFriendChat(id, name); return; }
            btn.setText("发送中");
            try {
                JSONObject body = new JSONObject();
                body.put("from", App.myID()); body.put("to", id);
                // If App.me is null, both the sender name and the greeting fall back to an empty
                // name.
                body.put("from_name", App.me == null ? "" : App.me.nameOr());
                body.put("note", "你好，我是" + (App.me == null ? "" : App.me.nameOr()));
                Api.post("/api/jy/friend-request", body, new Api.Cb() { @Override public void done(int c, JSONObject j, String e) {
                    // Works like the group apply: 200 sets "已发送", and a failure restores "加好友" and
                    // shows the error text or a default message.
                    if (c == 200) btn.setText("已发送");
                    else { btn.setText("加好友"); Toast.makeText(SearchActivity.this, e == null || e.isEmpty() ? "加好友失败，稍后再试" : e, Toast.LENGTH_SHORT).show(); }
                } });
            } catch (Exception ignored) { btn.setText("加好友"); }
        } });
        // The returned row is added to resultBox by the caller, followed by a divider line.
        return row;
    }
}
