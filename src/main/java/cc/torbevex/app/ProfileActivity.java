/*
 * Shows another user's profile: an avatar card, a friend or message button, and a menu for
 * moments, blocking, reporting and unfriending. onCreate reads the extras and builds a fixed nav
 * bar and a scrolling body. It then renders once from cached data and starts the profile and
 * friend lookups. Each callback updates person, isFriend or blocked and calls render, which
 * rebuilds the whole body from those fields. Actions post to the server and then re-render or
 * start another activity. Record-list filters are built by string concatenation, with every quoted
 * value passed through lit.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人页：查看对方资料 + 加好友申请 + 进入会话。
 * 参数（Intent extras）：uid（对方账号 id，缺省时读 id）/ name / conv（既有会话 id，可选）/ group（可选）。
 */
public class ProfileActivity extends Activity {

    /**
     * nz makes all four extras non-null, so later code calls isEmpty and equals without null
     * checks. An empty uid makes load and loadFriendState skip their requests.
     */
    private String uid = "";
    private String name = "";
    private String conv = "";
    private String group = "";
    /**
     * Set only by a successful load response. Until then render falls back to App.person(uid), the
     * shared cache that load also writes into.
     */
    private Api.Person person;
    /**
     * Set by loadBlockState and toggleBlock. render reads it only to choose the block menu label.
     */
    private boolean blocked = false;
    private boolean isFriend = false;
    private boolean friendChecked = false;

    /**
     * Cleared and refilled by every render call. The nav bar above it is built once in onCreate.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        uid = nz(getIntent().getStringExtra("uid"));
        name = nz(getIntent().getStringExtra("name"));
        conv = nz(getIntent().getStringExtra("conv"));
        group = nz(getIntent().getStringExtra("group"));
        // The id extra is read only when uid is missing or empty.
        if (uid.isEmpty()) uid = nz(getIntent().getStringExtra("id"));
        if (name.isEmpty()) name = "用户";
        U.paintTop(this, Color.WHITE);

        LinearLayout root = U.col(this);
        root.setBackgroundColor(U.BG);

        // Top padding equal to the status bar height keeps the back arrow and title below the
        // system status bar.
        final int statusH = U.statusBarHeight(this);
        LinearLayout nav = U.row(this);
        nav.setBackgroundColor(U.CARD);
        nav.setPadding(0, statusH, 0, 0);
        TextView back = U.tv(this, "‹", 28, U.T1);
        back.setGravity(Gravity.CENTER);
        nav.addView(back, new LinearLayout.LayoutParams(U.dp(this, 52), U.dp(this, 56)));
        U.tap(back, new Runnable() { public void run() { finish(); } });
        TextView title = U.tvBold(this, "个人资料", 17, U.T1);
        title.setGravity(Gravity.CENTER);
        nav.addView(title, new LinearLayout.LayoutParams(0, U.dp(this, 56), 1));
        // An empty view as wide as the back button balances the row, so the weighted title stays
        // centred.
        nav.addView(new View(this), new LinearLayout.LayoutParams(U.dp(this, 52), U.dp(this, 56)));
        root.addView(nav);
        root.addView(U.bottomLine(this));

        ScrollView sv = new ScrollView(this);
        body = U.col(this);
        body.setPadding(U.dp(this, 14), U.dp(this, 14), U.dp(this, 14), U.dp(this, 30));
        sv.addView(body);
        // Zero height with weight 1 lets the scroll view fill the space left under the nav bar and
        // its line.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        // Rendering first shows cached data at once. load and loadFriendState render again only
        // after their responses arrive.
        render();
        load();
        loadFriendState();
    }

    /** 查 friends 集合判断是否好友，决定显示「加好友」还是「发消息」。 */
    private void loadFriendState() {
        // Checking friendship with yourself is skipped, as is an empty uid.
        if (uid.isEmpty() || uid.equals(App.myID())) return;
        String me = App.myID();
        // Matches a friends record in either direction. For uid a and me b it gives ((user='a' &&
        // friend='b') || (user='b' && friend='a')). perPage=1 is enough because only existence
        // matters.
        String f = "((user='" + lit(uid) + "' && friend='" + lit(me) + "') || (user='" + lit(me) + "' && friend='" + lit(uid) + "'))";
        String path = "/api/collections/friends/records?perPage=1&filter=" + Api.enc(f);
        Api.get(path, new Api.Cb() {
            public void done(int code, JSONObject j, String error) {
                boolean ok = false;
                if (code == 200 && j != null) {
                    JSONArray items = j.optJSONArray("items");
                    ok = items != null && items.length() > 0;
                }
                friendChecked = true;
                // A failed request leaves ok false. The body is rebuilt only when the result
                // differs from the current isFriend.
                if (ok != isFriend) { isFriend = ok; render(); }
            }
        });
    }

    private void load() {
        if (uid.isEmpty()) return;
        try {
            JSONObject b = new JSONObject();
            // Sends {"ids":[uid]} and uses only the first returned item.
            b.put("ids", new JSONArray().put(uid));
            Api.post("/api/jy/native-people", b, new Api.Cb() {
                public void done(int code, JSONObject j, String error) {
                    JSONArray items = (j == null) ? null : j.optJSONArray("items");
                    if (code == 200 && items != null && items.length() != 0) {
                        Api.Person p = Api.Person.from(items.optJSONObject(0));
                        // An item without an id is ignored. Otherwise it is cached in App.people,
                        // and a non-empty nickname replaces the name taken from the intent.
                        if (!p.id.isEmpty()) {
                            App.people.put(p.id, p);
                            person = p;
                            if (!p.nickname.isEmpty()) name = p.nickname;
                            render();
                        }
                    }
                }
            });
        } catch (Exception ignored) {}
    }

    private void render() {
        body.removeAllViews();
        // A freshly loaded person wins over the cached one.
        Api.Person p = person != null ? person : App.person(uid);

        // 卡片：头像 + 名称 + ID
        LinearLayout card = U.col(this);
        card.setBackground(U.round(U.CARD, 16, this));
        card.setPadding(U.dp(this, 18), U.dp(this, 22), U.dp(this, 18), U.dp(this, 18));
        card.setGravity(Gravity.CENTER);
        // 不可用状态（封禁 / 已注销）：头像半透明 + 显示「已封禁 / 已注销」
        final boolean unusable = p != null && (p.banned || p.canceled);
        final String unusableWord = (p != null && p.banned) ? "已封禁" : "已注销";

        U.Avatar av = U.avatar(this, 76);
        if (p != null) {
            // The gold ring is drawn only for a usable account with live VIP.
            if (!unusable && p.vipAlive()) av.setRing(U.GOLD, 2f);
            Img.into(Api.avatarUrl(p), av);
            if (unusable) av.setAlpha(0.35f);
        }
        card.addView(av);

        // 姓名 + 勋章/认证图标（unusable 时只显示灰色「已封禁/已注销」）
        LinearLayout nameRow = U.row(this);
        nameRow.setGravity(Gravity.CENTER);
        nameRow.setPadding(0, U.dp(this, 10), 0, 0);
        TextView nm = U.tvBold(this, unusable ? unusableWord : name, 19,
                unusable ? 0xFF9AA0A6 : (p != null ? U.nameColor(p, U.T1) : U.T1));
        nameRow.addView(nm);
        if (p != null && !unusable) U.appendBadges(this, nameRow, p, 10);
        card.addView(nameRow);

        // With no person, or an empty ccid, this shows "CCID —". Because of the short-circuit,
        // p.ccid() is never called on a null p.
        TextView id = U.tv(this, (p != null ? p.ccid() : "").isEmpty() ? "CCID —" : "CCID " + p.ccid(), 13, U.T3);
        id.setPadding(0, U.dp(this, 4), 0, 0);
        card.addView(id);
        U.tap(id, new Runnable() {
            public void run() {
                ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copying reads the field person, not p, so the tap does nothing until load
                // succeeds, even when cached data is shown.
                if (cb != null && person != null) {
                    cb.setPrimaryClip(ClipData.newPlainText("ccid", person.ccid()));
                    Toast.makeText(ProfileActivity.this, "已复制 CCID", Toast.LENGTH_SHORT).show();
                }
            }
        });
        if (p != null && p.vipAlive()) {
            String vl = U.vipLabel(p.vipLevel);
            // Falls back to the generic 会员 label when vipLabel returns nothing for the level.
            TextView vipTag = U.tv(this, vl.isEmpty() ? "会员" : vl, 11.5f, 0xFF8A6A18);
            vipTag.setGravity(Gravity.CENTER);
            vipTag.setBackground(U.round(0xFFF7E8C4, 10, this));
            vipTag.setPadding(U.dp(this, 10), U.dp(this, 3), U.dp(this, 10), U.dp(this, 3));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.topMargin = U.dp(this, 8);
            card.addView(vipTag, lp);
        }
        if (p != null && !p.bio.isEmpty()) {
            TextView bio = U.tv(this, p.bio, 13, U.T2);
            bio.setGravity(Gravity.CENTER);
            bio.setPadding(0, U.dp(this, 12), 0, 0);
            card.addView(bio);
        }
        LinearLayout.LayoutParams lpCard = new LinearLayout.LayoutParams(-1, -2);
        lpCard.bottomMargin = U.dp(this, 14);
        body.addView(card, lpCard);

        // p is non-null here because unusable requires it.
        if (unusable) {
            // 不可用状态提示
            TextView warn = U.tv(this, p.banned
                ? "该账号已被封禁，无法聊天和加好友"
                : "该账号已注销，无法聊天和加好友", 13, 0xFF9AA0A6);
            warn.setGravity(Gravity.CENTER);
            warn.setPadding(0, U.dp(this, 4), 0, U.dp(this, 10));
            body.addView(warn);
        }

        // The message or add-friend button appears only for someone else whose account is usable.
        // Only the add-friend button gets a bottom margin.
        if (!uid.equals(App.myID()) && !unusable) {
            if (isFriend) {
                body.addView(action("发消息", U.BRAND, new Runnable() { public void run() { openDirect(); } }));
            } else {
                LinearLayout.LayoutParams lpA = new LinearLayout.LayoutParams(-1, -2);
                lpA.bottomMargin = U.dp(this, 10);
                body.addView(action("加为好友", U.BRAND, new Runnable() { public void run() { addFriend(); } }), lpA);
            }
        }
        // Shown whenever a conversation id was passed in, even for banned or cancelled accounts.
        if (!conv.isEmpty()) {
            body.addView(action("在会话里打开", 0xFF6B7280, new Runnable() {
                public void run() {
                    Intent i = new Intent(ProfileActivity.this, ChatActivity.class);
                    i.putExtra("conv", conv);
                    i.putExtra("title", name);
                    startActivity(i);
                }
            }));
        }
        // The menu appears for anyone but yourself, including unusable accounts.
        if (!uid.equals(App.myID())) {
            LinearLayout menu = U.col(this);
            menu.setBackground(U.round(U.CARD, 14, this));
            LinearLayout.LayoutParams lpm = new LinearLayout.LayoutParams(-1, -2);
            lpm.topMargin = U.dp(this, 16);
            menu.setLayoutParams(lpm);
            menu.addView(profileCell("查看 TA 的动态", U.BRAND, new Runnable() {
                public void run() {
                    Intent mi = new Intent(ProfileActivity.this, MyMomentsActivity.class);
                    mi.putExtra("uid", uid); mi.putExtra("name", name); startActivity(mi);
                }
            }));
            menu.addView(U.hlineInset(this, 50));
            // The label follows blocked, which starts false until loadBlockState answers.
            menu.addView(profileCell(blocked ? "解除拉黑" : "加入黑名单", U.T1, new Runnable() {
                public void run() { toggleBlock(); }
            }));
            menu.addView(U.hlineInset(this, 50));
            menu.addView(profileCell("投诉 / 举报", 0xFFF39A29, new Runnable() {
                public void run() {
                    Intent ri = new Intent(ProfileActivity.this, ReportActivity.class);
                    ri.putExtra("name", name);
                    ri.putExtra("showId", person == null ? "" : person.ccid());
                    startActivity(ri);
                }
            }));
            if (isFriend) {
                menu.addView(U.hlineInset(this, 50));
                menu.addView(profileCell("删除好友", U.RED, new Runnable() {
                    public void run() { confirmDeleteFriend(); }
                }));
            }
            body.addView(menu);
            // Every render re-queries the block list. The callback re-renders only when the state
            // differs, so at most one extra render follows.
            loadBlockState();
        }
    }

    /** 菜单行（标题左 + ›）。 */
    private View profileCell(String title, int color, final Runnable tap) {
        LinearLayout row = U.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(U.dp(this, 18), U.dp(this, 14), U.dp(this, 16), U.dp(this, 14));
        // Weight 1 on the title pushes the › marker to the right edge.
        row.addView(U.tv(this, title, 15, color), new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(U.tv(this, "›", 18, U.T3));
        U.tap(row, new Runnable() { public void run() { tap.run(); } });
        return row;
    }

    private void loadBlockState() {
        Api.get("/api/jy/blocks", new Api.Cb() {
            public void done(int code, JSONObject j, String error) {
                if (code != 200 || j == null) return;
                JSONArray items = j.optJSONArray("items");
                boolean found = false;
                // A linear scan of the whole block list for an item whose target equals uid.
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    if (o != null && uid.equals(Api.str(o, "target"))) { found = true; break; }
                }
                if (found != blocked) { blocked = found; render(); }
            }
        });
    }

    private void toggleBlock() {
        try {
            JSONObject b = new JSONObject();
            // The mode is chosen from the current state. blocked is flipped locally only after a
            // 200 response.
            b.put("mode", blocked ? "remove" : "add");
            b.put("target", uid);
            Api.post("/api/jy/block", b, new Api.Cb() {
                public void done(int code, JSONObject j, String error) {
                    if (code == 200) {
                        blocked = !blocked;
                        Toast.makeText(ProfileActivity.this, blocked ? "已加入黑名单" : "已解除", Toast.LENGTH_SHORT).show();
                        render();
                    } else {
                        // Shows the server's error text when there is one, otherwise a generic
                        // failure message.
                        Toast.makeText(ProfileActivity.this, error == null ? "操作失败" : error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception ignored) {}
    }

    /** 同时删两条 friends 记录（互删），本地 isFriend=false。 */
    private void confirmDeleteFriend() {
        new AlertDialog.Builder(this)
            .setMessage("删掉后聊天记录还在，但要从通讯录重新加回来才能再聊。")
            .setNegativeButton("再想想", null)
            .setPositiveButton("删除好友", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // Needs a signed-in user, because both filters use App.me.id.
                    if (App.me == null) return;
                    // One query per direction. The filter is encoded here because deletePairs
                    // appends it unchanged.
                    String f1 = Api.enc("(user='" + lit(App.me.id) + "' && friend='" + lit(uid) + "')");
                    deletePairs(f1);
                    String f2 = Api.enc("(user='" + lit(uid) + "' && friend='" + lit(App.me.id) + "')");
                    deletePairs(f2);
                    // The local state and the UI change at once, without waiting for the deletes,
                    // which have no callback.
                    isFriend = false;
                    render();
                    Toast.makeText(ProfileActivity.this, "已删除好友", Toast.LENGTH_SHORT).show();
                }
            }).show();
    }

    private void deletePairs(String filter) {
        // perPage=5 limits deletion to the first five matching records in that direction.
        Api.get("/api/collections/friends/records?perPage=5&filter=" + filter, new Api.Cb() {
            public void done(int code, JSONObject j, String error) {
                JSONArray items = (j == null) ? null : j.optJSONArray("items");
                if (items == null) return;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    if (o == null) continue;
                    String id = Api.str(o, "id");
                    // Each record is deleted by id with a null callback, so failures are not
                    // reported.
                    if (!id.isEmpty()) Api.call("DELETE", "/api/collections/friends/records/" + id, null, null);
                }
            }
        });
    }

    private View action(String text, int color, final Runnable tap) {
        // White bold text on a pill-shaped background of the given colour.
        TextView t = U.tvBold(this, text, 15, 0xFFFFFFFF);
        t.setGravity(Gravity.CENTER);
        t.setBackground(U.round(color, 24, this));
        t.setPadding(0, U.dp(this, 13), 0, U.dp(this, 13));
        U.tap(t, tap);
        // The button is returned inside a column, so LayoutParams passed by the caller apply to
        // that wrapper.
        LinearLayout w = U.col(this);
        w.addView(t);
        return w;
    }

    /** 直接开对方单聊：找已有 direct 会话（members 含对方）→ 有则进；无则建一条。 */
    private void openDirect() {
        final String me = App.myID();
        if (me.isEmpty() || uid.isEmpty()) return;
        // Both ids must appear in members via the contains operator. For uid a and me b:
        // (kind='direct' && members~'a' && members~'b').
        String f = "(kind='direct' && members~'" + lit(uid) + "' && members~'" + lit(me) + "')";
        // Sorting by -updated makes item 0 the most recently updated conversation when several
        // match.
        Api.get("/api/collections/conversations/records?perPage=10&sort=-updated&filter=" + Api.enc(f),
            new Api.Cb() {
                public void done(int code, JSONObject j, String error) {
                    JSONArray items = (j == null) ? null : j.optJSONArray("items");
                    if (code == 200 && items != null && items.length() > 0) {
                        String cid = Api.str(items.optJSONObject(0), "id");
                        // Returning here stops a second conversation being created when one
                        // already exists.
                        if (!cid.isEmpty()) { goChat(cid); return; }
                    }
                    // No usable match, or a failed query, falls through to creating a direct
                    // conversation owned by me with members [me, uid].
                    try {
                        JSONObject body = new JSONObject();
                        body.put("kind", "direct");
                        body.put("title", "");
                        body.put("owner", me);
                        JSONArray mems = new JSONArray();
                        mems.put(me); mems.put(uid);
                        body.put("members", mems);
                        body.put("last_text", "");
                        Api.post("/api/collections/conversations/records", body, new Api.Cb() {
                            public void done(int c2, JSONObject j2, String err) {
                                // Success is judged by an id in the response, not by the status
                                // code.
                                String cid = Api.str(j2, "id");
                                if (!cid.isEmpty()) goChat(cid);
                                else Toast.makeText(ProfileActivity.this, err == null ? "打不开会话" : err, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception ignored) {}
                }
            });
    }

    private void goChat(String cid) {
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra("conv", cid);
        i.putExtra("title", name);
        // Unlike the in-conversation button, this one also passes kind=direct.
        i.putExtra("kind", "direct");
        startActivity(i);
    }

    private void addFriend() {
        final EditText et = new EditText(this);
        et.setHint("说一句（比如：我是 XXX）");
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setPadding(U.dp(this, 18), U.dp(this, 10), U.dp(this, 18), U.dp(this, 10));
        new AlertDialog.Builder(this)
            .setTitle("加好友")
            .setView(et)
            .setNegativeButton("取消", null)
            .setPositiveButton("发送申请", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    try {
                        JSONObject b = new JSONObject();
                        b.put("to", uid);
                        // group is included only when the intent supplied it.
                        if (!group.isEmpty()) b.put("group", group);
                        b.put("from_name", App.me == null ? "" : App.me.nameOr());
                        // The note is trimmed and may be empty.
                        b.put("note", et.getText().toString().trim());
                        Api.post("/api/jy/friend-request", b, new Api.Cb() {
                            public void done(int code, JSONObject j, String error) {
                                Toast.makeText(ProfileActivity.this,
                                    (code == 200 || code == 201) ? "申请已发出" : (error == null ? "发不出去" : error),
                                    Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception ignored) {}
                }
            }).show();
    }

    private String nz(String s) { return s == null ? "" : s; }

    /** 过滤表达式中单引号字符串的转义。 */
    private static String lit(String s) {
        if (s == null) return "";
        // Backslashes are escaped before quotes so the escapes added for quotes are not doubled
        // again. O'Neil becomes O\'Neil, and a\'b becomes a\\\'b.
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }
}
