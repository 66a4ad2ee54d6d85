/*
 * Shows and edits the settings of one conversation, building either a group page or a one-to-one
 * page from fields that are filled first from intent extras and then from the server. onCreate
 * lays out a fixed top bar and an empty scrolling body, calls render() once with the extras alone,
 * then calls load() to fetch the conversation record. Each network reply updates fields and calls
 * render() again, which empties the body and rebuilds it. Group actions such as switches, admins,
 * mutes, kicks, invites, notice, avatar, transfer and leaving post to the server, then either
 * change the matching field and re-render or call load() to refetch everything. Per-device choices
 * such as remark, background, pin, mute and clearing go through Prefs instead of the server.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 聊天信息页：群聊时群头像能改、成员条在上面，点成员头像 = 资料卡。 */
public class ChatInfoActivity extends Activity {
    /**
     * Request code passed to Media.pickImage; onActivityResult returns early for any result that
     * carries a different code.
     */
    private static final int REQ_AVATAR = 4310;
    /**
     * Every field starts as a non-null string, so string calls on them need no null checks. The
     * "direct" default of kind is replaced in onCreate, and any value other than "group",
     * including an empty extra, is treated as a one-to-one chat.
     */
    private String conv = "", title = "", kind = "direct", peer = "", groupNo = "", groupType = "", avatarRaw = "";
    /**
     * Set by load(). owner compares the record's owner with App.myID(); isAdmin comes from the
     * admins list and is set again by loadManage. Together they decide which rows and menus
     * render() makes editable.
     */
    private boolean owner = false, isAdmin = false;
    /**
     * User ids parsed from the record's admins field. load() clears and refills the list, and
     * setAdmin edits it in place only after the server accepts a change.
     */
    private final List<String> admins = new java.util.ArrayList<String>();
    /**
     * Group switch values, keyed like the switch table in render(); a key that is missing reads as
     * false there and in memberStrip.
     */
    private JSONObject manage = new JSONObject();
    /**
     * Maps a uid to whether that member's mute is still in force. load() refills it from the
     * record's mutes, toggleMute changes one entry after a successful call, and memberMenu reads
     * it to choose between the mute and unmute labels.
     */
    private final java.util.Map<String, Boolean> muted = new java.util.HashMap<>();
    /**
     * Member ids from the record. The array is empty until the first load succeeds, so member
     * counts show 0 before then.
     */
    private JSONArray members = new JSONArray();
    /**
     * Used only on one-to-one pages; it stays false until loadBlockState finds the peer in the
     * block list, and toggleBlock flips it after a successful call.
     */
    private boolean isBlocked = false;
    /**
     * Kept apart from the owner flag so badges and sort scores can compare any member id against
     * it.
     */
    private String ownerId = "";
    /**
     * Maps a uid to its per-group nickname, parsed from a JSON string field of the record; an
     * empty or unparsable value becomes an empty object.
     */
    private JSONObject nicknames = new JSONObject();
    /**
     * Group notice text. load() overwrites it from the record, and editField sets it as soon as a
     * new notice is saved.
     */
    private String notice = "";

    /**
     * Container that render() empties and refills on every call; it is created once in onCreate,
     * before the first render().
     */
    private LinearLayout body;
    /**
     * These header views are recreated by each render() and then filled in by drawHead().
     */
    private U.Avatar headAvatar;
    private TextView headName, headSub;

    /**
     * Each touch is handed to U.swipeBackTrack first and then dispatched normally, so the returned
     * value is always the normal dispatch result.
     */
    @Override public boolean dispatchTouchEvent(android.view.MotionEvent ev) { U.swipeBackTrack(this, ev); return super.dispatchTouchEvent(ev); }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Extras are read before bar() runs, because the bar title depends on kind. nz turns any
        // missing extra into "".
        conv = nz(getIntent().getStringExtra("conv")); title = nz(getIntent().getStringExtra("title"));
        kind = nz(getIntent().getStringExtra("kind")); peer = nz(getIntent().getStringExtra("peer"));

        U.paintTop(this, Color.WHITE);
        LinearLayout root = U.col(this);
        root.setBackgroundColor(U.BG);
        root.addView(bar());

        ScrollView sv = new ScrollView(this);
        body = U.col(this);
        body.setPadding(0, U.dp(this, 12), 0, U.dp(this, 30));
        sv.addView(body);
        // The scroll view gets zero height with weight 1, so it fills exactly the space left under
        // the bar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);

        // The first render uses only the intent data, so the page is not blank while load() waits;
        // load() then re-renders with the server fields.
        render();
        load();
    }

    private View bar() {
        // The bar's top padding equals the status bar height, so its 56dp content row always
        // starts below the status bar.
        int top = U.statusBarHeight(this);
        LinearLayout b = U.row(this);
        b.setBackgroundColor(U.CARD);
        b.setPadding(0, top, 0, 0);
        TextView back = U.tv(this, "‹", 28, U.T1);
        back.setGravity(Gravity.CENTER);
        b.addView(back, new LinearLayout.LayoutParams(U.dp(this, 52), U.dp(this, 56)));
        U.tap(back, new Runnable() { public void run() { finish(); } });
        TextView ti = U.tvBold(this, "group".equals(kind) ? "群聊信息" : "聊天信息", 17, U.T1);
        ti.setGravity(Gravity.CENTER);
        b.addView(ti, new LinearLayout.LayoutParams(0, U.dp(this, 56), 1f));
        // An empty view as wide as the back button balances the row, so the weighted title stays
        // centred on the screen.
        View sp = new View(this); b.addView(sp, new LinearLayout.LayoutParams(U.dp(this, 52), U.dp(this, 56)));
        return b;
    }

    private void load() {
        // Fetches the conversation record by id. Any status other than 200, or a null body,
        // changes nothing, and the page keeps its extras-only view.
        Api.get("/api/collections/conversations/records/" + conv, new Api.Cb() { public void done(int st, JSONObject j, String e) {
            if (st != 200 || j == null) return;
            // Only groups take their title from the record; a one-to-one page keeps the title it
            // got from the intent.
            if ("group".equals(kind)) title = Api.str(j, "title");
            groupNo = Api.str(j, "group_no");
            groupType = Api.str(j, "group_type");
            avatarRaw = Api.str(j, "avatar");
            notice = Api.str(j, "notice");
            ownerId = Api.str(j, "owner");
            // Ownership is decided by comparing ids alone: owner "u1" with App.myID() "u1" gives
            // true, and an empty owner field gives false for a non-empty own id.
            owner = App.myID().equals(ownerId);
            String nrRaw = Api.str(j, "nicknames");
            // A parse error resets the map to empty instead of keeping the previous value.
            try { nicknames = nrRaw.isEmpty() ? new JSONObject() : new JSONObject(nrRaw); } catch (Exception ignore) { nicknames = new JSONObject(); }
            // mutes 是 uid → 到期时间（空 = 不限期）：还没到期的成员菜单给「解除禁言」
            muted.clear();
            // For each uid key of the mutes object, ChatActivity.mutedNow decides whether that
            // mute is still active, and the result is stored for memberMenu.
            for (java.util.Iterator<String> it = ChatActivity.obj(Api.str(j, "mutes")).keys(); it.hasNext(); ) { String u = it.next(); muted.put(u, ChatActivity.mutedNow(j, u)); }
            admins.clear();
            String adRaw = Api.str(j, "admins");
            // admins is stored as a JSON array inside a string. A bad string leaves the list
            // empty, because it was cleared just before.
            if (!adRaw.isEmpty()) { try { JSONArray ja = new JSONArray(adRaw);
                for (int i = 0; i < ja.length(); i++) admins.add(ja.optString(i)); } catch (Exception ignore) {} }
            isAdmin = admins.contains(App.myID());
            // Started before members is read; its reply arrives later and calls render() itself,
            // using whatever members holds at that time.
            loadManage();
            // 成员列表从 members 字段取
            members = j.optJSONArray("members");
            if (members == null) members = new JSONArray();
            // render() shows the record's data at once; loadPeople then fetches member profiles
            // and renders again once they are cached.
            render(); loadPeople();
        } });
    }
    /**
     * Looks up profiles for every member in one request, so that names, avatars and sort scores
     * can use them.
     */
    private void loadPeople() {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < members.length(); i++) ids.put(members.optString(i));
        // With no members there is nothing to look up, so no request is sent.
        if (ids.length() == 0) return;
        try { JSONObject b = new JSONObject(); b.put("ids", ids);
            Api.post("/api/jy/native-people", b, new Api.Cb() { public void done(int st, JSONObject r, String e) {
                if (st != 200 || r == null) return;
                JSONArray items = r.optJSONArray("items"); if (items == null) return;
                // Each returned profile with a non-empty id is cached in App.people, which
                // memberCell, sortedMembers and drawHead read through App.person.
                for (int i = 0; i < items.length(); i++) { Api.Person pp = Api.Person.from(items.optJSONObject(i));
                    if (!pp.id.isEmpty()) App.people.put(pp.id, pp); }
                // Re-rendering lets the member strip and header pick up the newly cached names,
                // avatars and sort order.
                render();
            } }); } catch (Exception ignore) {}
    }

    /**
     * Everything is rebuilt from the current fields on every call. Callers change state first and
     * then call render(); views are never patched in place.
     */
    private void render() {
        body.removeAllViews();
        boolean isGroup = "group".equals(kind);

        // —— 头部：方的群头像 + 群名 + 小字 —— 群主/管理员点上去换群头像
        LinearLayout head = U.fullCol(this);
        head.setGravity(Gravity.CENTER);
        head.setBackgroundColor(U.CARD);
        head.setPadding(0, U.dp(this, 18), 0, U.dp(this, 16));
        // The avatar's tap handler checks kind again when tapped: on a one-to-one page it does
        // nothing, and members without rights only get a toast.
        headAvatar = U.avatarSq(this, 68);
        U.tap(headAvatar, new Runnable() { public void run() {
            if (!"group".equals(kind)) return;
            if (!owner && !isAdmin) { Toast.makeText(ChatInfoActivity.this, "只有群主和管理员能换群头像", Toast.LENGTH_SHORT).show(); return; }
            Media.pickImage(ChatInfoActivity.this, REQ_AVATAR);
        } });
        head.addView(headAvatar);
        // Placeholder name; drawHead() replaces this text right away on both kinds of page.
        headName = U.tvBold(this, title.isEmpty() ? "群聊" : title, 17, U.T1);
        headName.setPadding(0, U.dp(this, 10), 0, U.dp(this, 3));
        head.addView(headName);
        headSub = U.tv(this, "", 12, U.T3);
        head.addView(headSub);
        body.addView(head); body.addView(U.bottomLine(this));
        drawHead();

        if (isGroup) {
            // 成员条
            body.addView(memberStrip(), margin(12));

            LinearLayout infoCard = sectionCard("群信息");
            // Computed once per render, so these rows stay editable or not as owner and isAdmin
            // were when the page was last built.
            boolean canEditGroup = owner || isAdmin;
            infoCard.addView(cell("群名称", title, canEditGroup, new Runnable() { public void run() { if (canEditGroup) editField("群名称", title, 30, "title"); else Toast.makeText(ChatInfoActivity.this, "只有群主和管理员能改群名称", Toast.LENGTH_SHORT).show(); } }));
            infoCard.addView(U.hline(this));
            // Shows a dash while no group number has arrived yet.
            infoCard.addView(cell("群号", groupNo.isEmpty() ? "—" : groupNo, false, new Runnable() { public void run() { copyText(groupNo, "群号已复制"); } }));
            infoCard.addView(U.hline(this));
            String typeTxt = kindName(groupType);
            infoCard.addView(cell("群类型", typeTxt, false, null));
            infoCard.addView(U.hline(this));
            String note = noteOf();
            boolean canEditNotice = owner || isAdmin;
            // An empty notice reads as a prompt to edit for owners and admins and as "none yet"
            // for others; a non-empty notice is shown on one line, cut off by cell().
            String noteShow = note.isEmpty() ? (canEditNotice ? "点一下直接编辑" : "还没有群公告") : note;
            // Owners and admins get the editor with a 300-character cap; others only get a
            // read-only dialog, and only when the notice has text.
            infoCard.addView(cell("群公告", noteShow, canEditNotice, new Runnable() { public void run() {
                if (canEditNotice) editField("群公告", noteOf(), 300, "notice");
                else if (!noteOf().isEmpty()) new AlertDialog.Builder(ChatInfoActivity.this).setTitle("群公告").setMessage(noteOf()).setPositiveButton("知道了", null).show();
            } }));
            infoCard.addView(U.hline(this));
            // 群备注：只给这一台看的
            String rm = Prefs.groupRemark(this, conv);
            // The remark row is always clickable for everyone, since the remark is stored only on
            // this device.
            infoCard.addView(cell("群备注", rm.isEmpty() ? "未设置" : rm, true, new Runnable() { public void run() { editRemark(); } }));
            body.addView(infoCard, margin(12));

            // —— 群管理：群主或管理员。非管理员只看到「不可设置」告示 ——
            LinearLayout card = sectionCard("群管理");
            // Members without rights see one read-only row instead of the switches.
            if (!owner && !isAdmin) {
                card.addView(cell("管理此群", "只有群主和管理员能设置", false, null));
                card.addView(U.hline(this));
            } else {
                // 每项一个开关，群主和管理员能改
                String[][] sw = {{"anonymous","全员匿名（只显示群名）"},{"mute_all","全员禁言"},{"no_media","禁止发图片和视频"},{"no_packet","禁止发红包和转账"},
                    {"no_call","禁止发起通话"},{"no_invite","禁止邀请好友"},{"no_card","禁止分享名片"},{"no_forward","禁止转发群消息"},
                    {"no_save","禁止保存群内图片"},{"no_fav","禁止收藏群内内容"},{"no_nick","禁止改群昵称"},{"hide_members","禁止成员查看成员列表"},{"no_mutual_add","禁止成员互相添加好友"}};
                // Each switch starts from manage with false as the default; switchRow maps its
                // label back to the same key when saving.
                for (String[] k : sw) { card.addView(switchRow(k[1], manage.optBoolean(k[0], false))); card.addView(U.hline(this)); }
                // The transfer row and its divider are added only for the owner.
                if (owner) card.addView(cell("转让群主", "", true, new Runnable() { public void run() { transferMenu(); } }));
                if (owner) card.addView(U.hline(this));
            }
            String myNick = myGroupNick();
            // Everyone, with or without rights, can set their own nickname in this group.
            card.addView(cell("我在本群的昵称", myNick.isEmpty() ? "未设置" : myNick, true, new Runnable() { public void run() { editMyGroupNick(); } }));
            card.addView(U.hline(this));
            // The row text only tells whether an avatar exists; picking a new one is allowed for
            // the owner or an admin, as with the header tap.
            card.addView(cell("群头像", avatarRaw.isEmpty() ? "未设置" : "点击更换", canEditGroup, new Runnable() { public void run() { if (canEditGroup) Media.pickImage(ChatInfoActivity.this, REQ_AVATAR); else Toast.makeText(ChatInfoActivity.this, "只有群主和管理员能换群头像", Toast.LENGTH_SHORT).show(); } }));
            body.addView(card, margin(12));

            // 群工具
            LinearLayout tools = sectionCard("群工具");
            tools.addView(cell("查看聊天记录", "", true, new Runnable() { public void run() { Intent in = new Intent(ChatInfoActivity.this, ChatSearchActivity.class); in.putExtra("conv", conv); in.putExtra("title", title); startActivity(in); } }));
            tools.addView(U.hline(this));
            tools.addView(cell("群二维码", "", true, new Runnable() { public void run() { showGroupQr(); } }));
            tools.addView(U.hline(this));
            // The background name currently stored in Prefs is shown as the row value.
            tools.addView(cell("设置当前聊天背景", Prefs.bg(this, conv), true, new Runnable() { public void run() { pickBg(); } }));
            body.addView(tools, margin(12));

            // 消息设置
            LinearLayout optCard = sectionCard("消息设置");
            // Mute and pin are stored only through Prefs under this conversation id, and the
            // switch writes on every change.
            optCard.addView(switchCell("消息免打扰", null, Prefs.muted(this, conv), new OnSwitch() { public void on(boolean b) {
                Prefs.setMuted(ChatInfoActivity.this, conv, b); } }));
            optCard.addView(U.hline(this));
            optCard.addView(switchCell("置顶聊天", null, Prefs.pinned(this, conv), new OnSwitch() { public void on(boolean b) { Prefs.setPinned(ChatInfoActivity.this, conv, b); } }));
            optCard.addView(U.hline(this));
            optCard.addView(cell("清空群聊聊天记录", "", true, new Runnable() { public void run() { confirmClearChat(); } }));
            body.addView(optCard, margin(12));

            // 群举报
            LinearLayout repCard = U.col(this); repCard.setBackgroundColor(U.CARD);
            repCard.addView(cell("投诉 / 举报", "", true, new Runnable() { public void run() {
                Intent in = new Intent(ChatInfoActivity.this, ReportActivity.class);
                // The report page gets the group title and the group number.
                in.putExtra("name", title); in.putExtra("showId", groupNo); startActivity(in); } }));
            body.addView(repCard, margin(12));

            // 群主显示解散群聊，其他人显示退出群聊
            TextView quit = U.tv(this, owner ? "解散群聊" : "退出群聊", 15, U.RED);
            quit.setGravity(Gravity.CENTER);
            quit.setBackground(U.round(U.CARD, 12, this));
            quit.setPadding(0, U.dp(this, 14), 0, U.dp(this, 14));
            U.tap(quit, new Runnable() { public void run() { leaveGroup(); } });
            body.addView(quit, margin(12));
            // Example: groupType "platinum", 37 members and an admin viewer gives "群上限 超级群 · 2000
            // 人 · 当前 37 人 · 你是管理员". Owner takes precedence over admin in the last part.
            TextView tip = U.tv(this, "群上限 " + kindName(groupType) + " · 当前 " + members.length() + " 人 · " + (owner ? "你是群主" : isAdmin ? "你是管理员" : "你是成员"), 11.5f, U.T3);
            tip.setGravity(Gravity.CENTER); tip.setPadding(U.dp(this,16),U.dp(this,14),U.dp(this,16),U.dp(this,20));
            body.addView(tip);
        } else {
            // 单聊：发起群聊 / TA 的动态 / 聊天记录 / 背景
            App.person(peer);
            // One-to-one cards are plain columns without section headings, unlike the group cards.
            LinearLayout card = U.col(this); card.setBackgroundColor(U.CARD); body.addView(card, margin(12));
            card.addView(cell("发起群聊", "", true, new Runnable() { public void run() {
                Intent in = new Intent(ChatInfoActivity.this, GroupsActivity.class); startActivity(in);
            } }));
            card.addView(U.hline(this));
            card.addView(cell("查看 TA 的动态", "", true, new Runnable() { public void run() {
                Intent in = new Intent(ChatInfoActivity.this, MyMomentsActivity.class);
                in.putExtra("uid", peer);
                // The name is looked up when tapped, so a profile cached after this render is
                // still used.
                Api.Person p = App.person(peer);
                in.putExtra("name", p == null ? "" : p.nameOr());
                startActivity(in);
            } }));
            card.addView(U.hline(this));
            card.addView(cell("查看聊天记录", "", true, new Runnable() { public void run() {
                Intent in = new Intent(ChatInfoActivity.this, ChatSearchActivity.class);
                in.putExtra("conv", conv); in.putExtra("title", title); startActivity(in);
            } }));
            card.addView(U.hline(this));
            card.addView(cell("设置当前聊天背景", Prefs.bg(this, conv), true, new Runnable() { public void run() { pickBg(); } }));
            // 单聊消息设置
            LinearLayout optCard = U.col(this); optCard.setBackgroundColor(U.CARD); body.addView(optCard, margin(12));
            optCard.addView(switchCell("消息免打扰", null, Prefs.muted(this, conv), new OnSwitch() { public void on(boolean b) {
                Prefs.setMuted(ChatInfoActivity.this, conv, b); } }));
            optCard.addView(U.hline(this));
            optCard.addView(switchCell("置顶聊天", "置顶后这个聊天会排在消息列表最上面", Prefs.pinned(this, conv), new OnSwitch() { public void on(boolean b) {
                Prefs.setPinned(ChatInfoActivity.this, conv, b); } }));
            optCard.addView(U.hline(this));
            optCard.addView(cell("清空聊天记录", "只清这台手机上的", true, new Runnable() { public void run() { confirmClearChat(); } }));
            // 拉黑 / 删好友管理
            LinearLayout act = U.col(this); act.setBackgroundColor(U.CARD); body.addView(act, margin(12));
            // The label follows isBlocked at render time, so it reads "加入黑名单" until loadBlockState
            // learns the peer is blocked.
            act.addView(cell(isBlocked ? "解除拉黑" : "加入黑名单", "", true, new Runnable() { public void run() { toggleBlock(); } }));
            act.addView(U.hline(this));
            TextView del = U.tv(this, "删除好友", 15, U.RED);
            del.setGravity(Gravity.CENTER_VERTICAL);
            del.setPadding(U.dp(this,16), U.dp(this,14), U.dp(this,16), U.dp(this,14));
            U.tap(del, new Runnable() { public void run() { confirmDeleteFriend(); } });
            act.addView(del);
            // 单聊的投诉 / 举报（群聊在上面已有）
            act.addView(U.hline(this));
            act.addView(cell("投诉 / 举报", "", true, new Runnable() { public void run() {
                Intent in = new Intent(ChatInfoActivity.this, ReportActivity.class);
                // showId is the peer's ccid when the profile is cached, otherwise an empty string.
                in.putExtra("name", title); in.putExtra("showId", App.person(peer) == null ? "" : App.person(peer).ccid());
                startActivity(in);
            } }));
            TextView tip = U.tv(this, "清空只是把本机这台的记录藏起来，不会删掉对方的。", 11.5f, U.T3);
            tip.setGravity(Gravity.CENTER);
            tip.setPadding(U.dp(this,20), U.dp(this,16), U.dp(this,20), 0);
            body.addView(tip);
            // Runs at the end of every one-to-one render. loadBlockState only re-renders when the
            // block state changes, so this settles after at most one extra render.
            loadBlockState();
        }
    }

    // —— 成员条：头像 + 名字，群主/管理员角标 ——
    private LinearLayout memberStrip() {
        // Card that holds a horizontally scrolling row of member cells plus an invite cell, with a
        // button to the full list below.
        LinearLayout card = U.fullCol(this);
        card.setBackgroundColor(U.CARD);
        card.setPadding(0, U.dp(this, 12), 0, U.dp(this, 14));

        HorizontalScrollView sc = new HorizontalScrollView(this);
        sc.setHorizontalScrollBarEnabled(false);
        LinearLayout row = U.row(this);
        row.setPadding(U.dp(this, 14), 0, U.dp(this, 14), 0);
        // 只露出排在最前面的 3 个
        List<String> ids = sortedMembers();
        // Only the top three of the sorted members get cells: 12 members show three avatars plus
        // the invite cell, and 2 members show two.
        int show = Math.min(ids.size(), 3);
        for (int i = 0; i < show; i++) row.addView(memberCell(ids.get(i)));
        row.addView(inviteCell());
        sc.addView(row);
        card.addView(sc, new LinearLayout.LayoutParams(-1, -2));

        // 查看全部群成员
        TextView all = U.tv(this, "查看全部群成员（" + members.length() + " 人）", 14, U.T1);
        all.setGravity(Gravity.CENTER);
        all.setBackground(U.round(U.BG, 12, this));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, U.dp(this, 40));
        ap.setMargins(U.dp(this, 14), U.dp(this, 12), U.dp(this, 14), 0);
        U.tap(all, new Runnable() { public void run() {
                // 开了禁止查看成员时，群主和管理员以外的人只弹个说明
                boolean hide = false;
                // hide_members is read at tap time, so a switch change made on this page takes
                // effect without a reload.
                try { if (manage != null && manage.optBoolean("hide_members", false)) hide = true; } catch (Throwable ignore) {}
                // Owners and admins always pass; others see only an explanation dialog when member
                // viewing is switched off.
                if (hide && !owner && !isAdmin) { new AlertDialog.Builder(ChatInfoActivity.this).setMessage("此群禁止查看成员列表").setPositiveButton("知道了", null).show(); return; }
                Intent in = new Intent(ChatInfoActivity.this, GroupMembersActivity.class);
                // The owner and admin flags go along so the list page can offer matching actions.
                in.putExtra("conv", conv); in.putExtra("title", title); in.putExtra("owner", owner); in.putExtra("admin", isAdmin);
                startActivity(in); } });
        card.addView(all, ap);
        return card;
    }

    private List<String> sortedMembers() {
        List<String> ids = new java.util.ArrayList<String>();
        // Empty ids are skipped, so only real member ids are sorted.
        for (int i = 0; i < members.length(); i++) { String m = members.optString(i); if (!m.isEmpty()) ids.add(m); }
        // 分数高的在前：群主 1000、管理员 100、会员等级每级 10、红名 1
        Collections.sort(ids, new java.util.Comparator<String>() { public int compare(String a, String b) {
            return score(b) - score(a); } private int score(String id) {
                int s = 0; if (App.person(id)!=null && App.person(id).redName) s += 1; if (App.person(id)!=null) s += U.vipRank(App.person(id).vipLevel) * 10;
                if (admins.contains(id)) s += 100; if (ownerId().equals(id)) s += 1000; return s; } });
        return ids;
    }
    /**
     * Returns the ownerId field, which load() sets from the record.
     */
    private String ownerId() { return ownerId; }

    private View memberCell(final String id) {
        // The profile may be missing until loadPeople's reply has been cached.
        Api.Person p = App.person(id);
        // Shows "我" for the current user, "成员" when no profile is cached, and otherwise the
        // profile's name.
        String name = id.equals(App.myID()) ? "我" : p == null ? "成员" : p.nameOr();
        LinearLayout cell = U.col(this); cell.setGravity(Gravity.CENTER);
        FrameLayout ov = new FrameLayout(this);
        U.Avatar av = U.avatarSq(this, 46); av.setCorner(-1f);
        // A cached profile loads its avatar URL; without one the avatar is seeded from the display
        // name.
        if (p != null) Img.into(Api.avatarUrl(p), av); else av.setSeed(name);
        ov.addView(av, new FrameLayout.LayoutParams(U.dp(this,46), U.dp(this,46)));
        // 群主 / 管理员角标
        String badge = "";
        // The owner badge wins over the admin badge, and while ownerId is still empty before
        // load() no badge is drawn.
        if (!ownerId().isEmpty() && id.equals(ownerId())) { badge = "群主"; }
        else if (!ownerId().isEmpty() && admins.contains(id)) { badge = "管理"; }
        if (!badge.isEmpty()) {
            TextView b = U.tv(this, badge, 8.5f, Color.WHITE); b.setGravity(Gravity.CENTER);
            b.setPadding(U.dp(this,4), 0, U.dp(this,4), 0);
            b.setBackground(U.round("群主".equals(badge) ? 0xFFFF9E28 : U.BRAND, 7, this));
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, U.dp(this,13));
            // The negative bottom margin lets the badge hang 4dp below the avatar's lower edge.
            bp.bottomMargin = -U.dp(this,4); bp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
            ov.addView(b, bp);
        }
        cell.addView(ov);
        TextView nm = U.tv(this, name, 11, U.nameColor(p, U.T2));
        nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END); nm.setGravity(Gravity.CENTER);
        nm.setPadding(0, U.dp(this,7), 0, 0);
        // The name gets 54dp inside a 62dp cell and is cut to one line with an ellipsis.
        cell.addView(nm, new LinearLayout.LayoutParams(U.dp(this,54), -2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(U.dp(this,62), -2);
        lp.setMargins(0, 0, U.dp(this,10), 0);
        cell.setLayoutParams(lp);
        // 点头像 = 资料卡
        U.tap(cell, new Runnable() { public void run() {
                Intent in = new Intent(ChatInfoActivity.this, ProfileActivity.class);
                Api.Person pp = App.person(id);
                in.putExtra("uid", id); in.putExtra("group", conv);
                in.putExtra("name", pp == null ? "" : pp.nameOr());
                startActivity(in); } });
        // 群主/管理员 长按 = 管理菜单
        if (owner || isAdmin) cell.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { memberMenu(id); return true; } });
        return cell;
    }

    private View inviteCell() {
        LinearLayout cell = U.col(this); cell.setGravity(Gravity.CENTER);
        TextView p = U.tv(this, "+", 20, U.BRAND); p.setGravity(Gravity.CENTER);
        // A 23dp radius on a 46dp square turns the background into a circle matching the round
        // member avatars.
        p.setBackground(U.round(U.BG, 23, this));
        cell.addView(p, new LinearLayout.LayoutParams(U.dp(this,46), U.dp(this,46)));
        TextView t = U.tv(this, "邀请", 11, U.T3); t.setGravity(Gravity.CENTER);
        t.setPadding(0, U.dp(this,7), 0, 0);
        cell.addView(t, new LinearLayout.LayoutParams(U.dp(this,54), -2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(U.dp(this,62), -2); lp.setMargins(0,0,U.dp(this,6),0); cell.setLayoutParams(lp);
        // Tapping the invite cell starts inviteFriends, which lists friends not yet in the group.
        U.tap(cell, new Runnable() { public void run() { inviteFriends(); } });
        return cell;
    }

    // —— 邀请好友进群：选好友 → 逐个发邀请 ——
    private void inviteFriends() {
        // Fetches up to 200 of the current user's friend records, with the own id escaped by
        // filterLiteral inside the filter string.
        Api.get("/api/collections/friends/records?perPage=200&filter=" + Api.enc("(user='" + filterLiteral(App.myID()) + "')"),
            new Api.Cb() { public void done(int st, JSONObject r, String e) {
                List<String> uids = new java.util.ArrayList<String>();
                List<String> names = new java.util.ArrayList<String>();
                // A failed request or a null body leaves both lists empty, so the user then sees
                // the same "all friends already here" toast.
                JSONArray items = r == null ? null : r.optJSONArray("items");
                if (st == 200 && items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject f = items.optJSONObject(i); if (f == null) continue;
                    // The friend id comes from "friend" and falls back to "target"; entries with
                    // neither, or pointing at the current user, are skipped.
                    String fid = Api.str(f, "friend"); if (fid.isEmpty()) fid = Api.str(f, "target");
                    if (fid.isEmpty() || fid.equals(App.myID())) continue;
                    boolean already = false;
                    // Each friend is checked against every member id, and members are left out of
                    // the choice list.
                    for (int k = 0; k < members.length(); k++) if (fid.equals(members.optString(k))) already = true;
                    if (already) continue; // 已经在群里的跳过
                    // 名片没缓存（没进过通讯录）就用好友记录里的名字，别把 id 给人看
                    Api.Person pp = App.person(fid); uids.add(fid); names.add(pp != null ? pp.nameOr() : !Api.str(f, "friend_name").isEmpty() ? Api.str(f, "friend_name") : fid);
                }
                // An empty choice list ends here with a toast instead of opening an empty dialog.
                if (uids.isEmpty()) { Toast.makeText(ChatInfoActivity.this, "好友都已经在群里了", Toast.LENGTH_SHORT).show(); return; }
                // picked is shared with the dialog listener and starts all false, so pressing
                // invite with nothing ticked sends nothing and shows no toast.
                final boolean[] picked = new boolean[uids.size()];
                new AlertDialog.Builder(ChatInfoActivity.this).setTitle("邀请好友进群")
                    .setMultiChoiceItems(names.toArray(new String[0]), picked, new android.content.DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(android.content.DialogInterface di, int w, boolean c) { picked[w] = c; } })
                    .setNegativeButton("取消", null)
                    .setPositiveButton("邀请", new android.content.DialogInterface.OnClickListener() { public void onClick(android.content.DialogInterface di, int w) {
                        // Each ticked friend gets its own inviteOne request; the toast counts
                        // requests started, not invites confirmed.
                        int sent = 0; for (int i = 0; i < picked.length; i++) if (picked[i]) { sent++; inviteOne(uids.get(i)); }
                        if (sent > 0) Toast.makeText(ChatInfoActivity.this, "已发出 " + sent + " 条邀请", Toast.LENGTH_SHORT).show();
                    } }).show();
            } });
    }
    private void inviteOne(final String invitee) {
        try {
            // peers is the current member list, sent as a JSON array string.
            JSONArray peers = new JSONArray(); for (int i = 0; i < members.length(); i++) peers.put(members.optString(i));
            JSONObject b = new JSONObject();
            b.put("group", conv); b.put("group_title", title);
            b.put("inviter", App.myID()); b.put("inviter_name", App.me == null ? "" : App.me.nameOr());
            // The invite record is created with status "pending", along with inviter and group
            // details.
            b.put("invitee", invitee); b.put("peers", peers.toString()); b.put("status", "pending");
            Api.post("/api/collections/group_invites/records", b, new Api.Cb() { public void done(int st, JSONObject r, String e) {
                // Both 200 and 201 count as success; otherwise the error text is shown, or a
                // fallback message when it is empty.
                if (st != 200 && st != 201) { Toast.makeText(ChatInfoActivity.this, e == null || e.isEmpty() ? "邀请没发出去" : e, Toast.LENGTH_SHORT).show(); return; }
                // A successful invite triggers a full reload of the record.
                load();
            } });
        } catch (Exception ignore) {}
    }

    // —— 小件 ——
    // 分区卡片
    private LinearLayout sectionCard(String title) {
        // clipToOutline keeps child rows inside the rounded corners; the heading is the first
        // child and rows are added after it.
        LinearLayout c = U.col(this); c.setBackground(U.round(U.CARD, 14, this)); c.setClipToOutline(true);
        TextView h = U.tv(this, title, 12.5f, U.T3); h.setPadding(U.dp(this,16), U.dp(this,12), 0, U.dp(this,4));
        c.addView(h); return c;
    }
    private void copyText(String s, String tip) {
        // A null or empty value copies nothing and shows no toast.
        if (s == null || s.isEmpty()) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clip gets the fixed label "cc"; a missing clipboard service still shows the toast.
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("cc", s));
        Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
    }
    // —— 群备注：只给这一台看的 ——
    private void editRemark() {
        // The editor starts with the current remark for this conversation from Prefs.
        final EditText et = new EditText(this); et.setText(Prefs.groupRemark(this, conv));
        et.setHint("只有你自己看得到"); et.setPadding(U.dp(this,18),U.dp(this,8),U.dp(this,18),U.dp(this,8));
        new AlertDialog.Builder(this).setTitle("群备注").setView(et)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", new android.content.DialogInterface.OnClickListener(){ public void onClick(android.content.DialogInterface d,int w){
                // The text is trimmed before saving; an empty remark is saved as is and shows as
                // "未设置" after the re-render.
                Prefs.setGroupRemark(ChatInfoActivity.this, conv, et.getText().toString().trim()); render(); } }).show();
    }
    // —— 我在本群的昵称（存在群的 nicknames map 里）——
    private String myGroupNick() { return nicknames.optString(App.myID(), ""); }
    /**
     * Reads and writes only the current user's entry in the nicknames map; myGroupNick returns ""
     * when that entry is absent.
     */
    private void editMyGroupNick() {
        final EditText et = new EditText(this); et.setText(myGroupNick());
        et.setHint("不填就用我的昵称"); et.setPadding(U.dp(this,18),U.dp(this,8),U.dp(this,18),U.dp(this,8));
        new AlertDialog.Builder(this).setTitle("我在本群的昵称").setView(et)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", new android.content.DialogInterface.OnClickListener(){ public void onClick(android.content.DialogInterface d,int w){
                String nv = et.getText().toString().trim();
                try {
                    // The map is copied through its string form, so the edit works on a new object
                    // that then replaces nicknames before the PATCH is sent.
                    JSONObject m = new JSONObject(nicknames.toString());
                    // Empty input removes the current user's entry instead of storing an empty
                    // nickname.
                    if (nv.isEmpty()) m.remove(App.myID()); else m.put(App.myID(), nv);
                    nicknames = m;
                    // The whole map is sent back as a JSON string in the nicknames field, and only
                    // a 200 reply re-renders.
                    JSONObject b = new JSONObject(); b.put("nicknames", m.toString());
                    Api.call("PATCH", "/api/collections/conversations/records/" + conv, b, new Api.Cb(){ public void done(int st, JSONObject r, String e){
                        Toast.makeText(ChatInfoActivity.this, st==200 ? "已保存" : "没保存上，稍后再试", Toast.LENGTH_SHORT).show();
                        if (st==200) render(); } });
                } catch (Exception ignore) {}
            } }).show();
    }
    // —— 群二维码：内容是 ccshangliao://group/ + 会话 id ——
    private void showGroupQr() {
        // Encodes a fixed prefix plus the conversation id at 220dp; when Qrs.make returns null the
        // dialog shows only the group name and number.
        Bitmap qr = Qrs.make("ccshangliao://group/" + conv, U.dp(this,220));
        LinearLayout box = U.fullCol(this); box.setGravity(Gravity.CENTER); box.setPadding(U.dp(this,20),U.dp(this,18),U.dp(this,20),U.dp(this,6));
        if (qr != null) { ImageView iv = new ImageView(this); iv.setImageBitmap(qr); box.addView(iv, new LinearLayout.LayoutParams(U.dp(this,220), U.dp(this,220))); }
        TextView nm = U.tvBold(this, title, 15, U.T1); nm.setGravity(Gravity.CENTER); nm.setPadding(0, U.dp(this,10), 0, 0); box.addView(nm);
        TextView no = U.tv(this, "群号 " + (groupNo.isEmpty()?"—":groupNo), 12.5f, U.T3); no.setGravity(Gravity.CENTER); no.setPadding(0, U.dp(this,4), 0, 0); box.addView(no);
        new AlertDialog.Builder(this).setView(box).setPositiveButton("关闭", null).show();
    }
    /**
     * Callback for switchCell, called with the new checked state.
     */
    private interface OnSwitch { void on(boolean b); }
    private View switchCell(String label, String hint, boolean init, final OnSwitch cb) {
        LinearLayout r = U.fullRow(this); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(U.dp(this,16), U.dp(this,10), U.dp(this,16), U.dp(this,10));
        LinearLayout lc = U.col(this); lc.addView(U.tv(this, label, 15, U.T1));
        // The hint line is added only when a non-empty hint is given.
        if (hint != null && !hint.isEmpty()) { TextView hs = U.tv(this, hint, 11.5f, U.T3); hs.setPadding(0, U.dp(this,3), 0, 0); lc.addView(hs); }
        r.addView(lc, new LinearLayout.LayoutParams(0, -2, 1f));
        // setChecked runs before the listener is attached, so the initial value never fires the
        // callback.
        Switch s = new Switch(this); s.setChecked(init);
        s.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener(){ public void onCheckedChanged(android.widget.CompoundButton b,boolean c){ cb.on(c);} });
        r.addView(s);
        return r;
    }
    // —— 聊天背景：从 5 个色里挑 1 个 ——
    private void pickBg() {
        // The chosen name is stored as is through Prefs.setBg and is also the text shown in the
        // background row.
        final String[] bgs = {"默认", "浅灰", "浅蓝", "米白", "淡绿"};
        // Preselects the stored name; when it matches none, the first item, "默认", is selected.
        int cur = 0; for (int i=0;i<bgs.length;i++) if (bgs[i].equals(Prefs.bg(this, conv))) cur = i;
        new AlertDialog.Builder(this).setTitle("聊天背景")
            .setSingleChoiceItems(bgs, cur, new android.content.DialogInterface.OnClickListener(){ public void onClick(android.content.DialogInterface d,int w){
                // Choosing an item saves at once, closes the dialog and re-renders so the row
                // shows the new name.
                Prefs.setBg(ChatInfoActivity.this, conv, bgs[w]); d.dismiss();
                Toast.makeText(ChatInfoActivity.this, "背景改好了，回聊天页就能看到", Toast.LENGTH_SHORT).show();
                render(); } }).show();
    }
    // —— 清空聊天记录 ——
    private void confirmClearChat() {
        new AlertDialog.Builder(this).setMessage("清空后这台手机上的记录就没了，对方那边不受影响。").setNegativeButton("再想想", null)
            .setPositiveButton("清空", new android.content.DialogInterface.OnClickListener(){ public void onClick(android.content.DialogInterface d,int w){
                // Clearing goes only through Prefs.clearChat for this conversation; no server call
                // is made.
                Prefs.clearChat(ChatInfoActivity.this, conv); Toast.makeText(ChatInfoActivity.this, "已清空，返回就能看到", Toast.LENGTH_SHORT).show(); } }).show();
    }
    // —— 单聊：拉黑状态从服务端的黑名单里查 ——
    private void loadBlockState() {
        // Without a peer id there is nothing to check, so no request is sent.
        if (peer.isEmpty()) return;
        // Fetches the whole block list and looks for any item whose target is the peer.
        Api.get("/api/jy/blocks", new Api.Cb() { public void done(int st, JSONObject r, String e) {
            if (st != 200 || r == null) return;
            JSONArray items = r.optJSONArray("items"); boolean b = false;
            if (items != null) for (int i = 0; i < items.length(); i++) { JSONObject o = items.optJSONObject(i);
                if (o != null && peer.equals(Api.str(o, "target"))) { b = true; break; } }
            // Re-renders only when the state changed, which keeps the render() to loadBlockState()
            // call from repeating without end.
            if (b != isBlocked) { isBlocked = b; render(); }
        } });
    }
    private void toggleBlock() {
        if (peer.isEmpty()) return;
        try {
            // The mode follows the current state: "remove" when blocked, "add" otherwise.
            JSONObject b = new JSONObject(); b.put("mode", isBlocked ? "remove" : "add"); b.put("target", peer);
            Api.post("/api/jy/block", b, new Api.Cb() { public void done(int st, JSONObject r, String e) {
                // The local flag flips only after a 200 reply, and the page re-renders so the row
                // label changes.
                if (st == 200) { isBlocked = !isBlocked; Toast.makeText(ChatInfoActivity.this, isBlocked ? "已加入黑名单" : "已解除", Toast.LENGTH_SHORT).show(); render(); }
                else Toast.makeText(ChatInfoActivity.this, e == null ? "操作失败" : e, Toast.LENGTH_SHORT).show();
            } });
        } catch (Exception ignore) {}
    }
    private void confirmDeleteFriend() {
        new AlertDialog.Builder(this).setMessage("删掉后聊天记录还在，但要从通讯录重新加回来才能再聊。")
            .setNegativeButton("再想想", null)
            .setPositiveButton("删除好友", new android.content.DialogInterface.OnClickListener(){ public void onClick(android.content.DialogInterface d,int w){ deleteFriend(); } }).show();
    }
    private void deleteFriend() {
        // Needs both the own profile and a peer id; otherwise nothing is deleted and no toast
        // appears.
        if (App.me == null || peer.isEmpty()) return;
        // 单向两条关系，我去两头都删；各自按 filter 找到记录再 DELETE
        String f1 = Api.enc("(user='" + filterLiteral(App.me.id) + "' && friend='" + filterLiteral(peer) + "')");
        String f2 = Api.enc("(user='" + filterLiteral(peer) + "' && friend='" + filterLiteral(App.me.id) + "')");
        killFriends(f1); killFriends(f2);
        // The toast appears as soon as both lookups are started, without waiting for any reply.
        Toast.makeText(this, "已删除好友", Toast.LENGTH_SHORT).show();
    }
    // 过滤表达式里单引号字符串的转义
    private static String filterLiteral(String s) {
        // Backslashes are doubled first, then single quotes escaped: O'Neil becomes O\'Neil and
        // a\b becomes a\\b. Reversing the order would double the backslash just added before each
        // quote. null gives "".
        return s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'");
    }
    private void killFriends(String filter) {
        // At most 5 matching records are fetched; each gets a DELETE with no callback, so its
        // outcome is not checked.
        Api.get("/api/collections/friends/records?perPage=5&filter=" + filter, new Api.Cb() { public void done(int st, JSONObject r, String e) {
            JSONArray items = r == null ? null : r.optJSONArray("items"); if (items == null) return;
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i); if (o == null) continue;
                String id = Api.str(o, "id"); if (id.isEmpty()) continue;
                Api.call("DELETE", "/api/collections/friends/records/" + id, null, null);
            }
        } });
    }
    // —— 群管理设置（小开关）——
    private void loadManage() {
        // Only groups with a conversation id have management settings to load.
        if (!"group".equals(kind) || conv.isEmpty()) return;
        Api.get("/api/jy/group-manage?conv=" + conv, new Api.Cb() { public void done(int st, JSONObject r, String e) {
            if (st != 200 || r == null) return;
            // A reply without a manage object keeps the previous map.
            JSONObject m = r.optJSONObject("manage"); if (m != null) manage = m;
            // isAdmin becomes true if the server says so or the id is already in admins, then the
            // page is rebuilt with the new switches.
            isAdmin = Api.bool(r, "isAdmin") || admins.contains(App.myID()); render();
        } });
    }
    private View switchRow(String label, boolean init) {
        LinearLayout r = U.row(this); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(U.dp(this,16), U.dp(this,8), U.dp(this,16), U.dp(this,8));
        r.addView(U.tv(this, label, 15, U.T1), new LinearLayout.LayoutParams(0, -2, 1f));
        Switch s = new Switch(this); s.setChecked(init);
        // The key is resolved once from the label when the row is built.
        final String key = keyOf(label);
        // Every change of the switch sends one saveManage call for that key.
        s.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() { public void onCheckedChanged(android.widget.CompoundButton b, boolean c) { saveManage(key, c); } });
        r.addView(s);
        return r;
    }
    private String keyOf(String label) {
        // Each label in render's switch table maps back to its key here, so a label changed in one
        // place must be changed in both.
        if ("全员匿名（只显示群名）".equals(label)) return "anonymous";
        if ("全员禁言".equals(label)) return "mute_all";
        if ("禁止发图片和视频".equals(label)) return "no_media";
        if ("禁止发红包和转账".equals(label)) return "no_packet";
        if ("禁止发起通话".equals(label)) return "no_call";
        if ("禁止邀请好友".equals(label)) return "no_invite";
        if ("禁止分享名片".equals(label)) return "no_card";
        if ("禁止转发群消息".equals(label)) return "no_forward";
        if ("禁止保存群内图片".equals(label)) return "no_save";
        if ("禁止收藏群内内容".equals(label)) return "no_fav";
        if ("禁止改群昵称".equals(label)) return "no_nick";
        if ("禁止成员查看成员列表".equals(label)) return "hide_members";
        if ("禁止成员互相添加好友".equals(label)) return "no_mutual_add";
        return "mute_all";
    }
    private void saveManage(String key, boolean on) {
        try {
            // Only the changed key is sent, wrapped under manage together with the conversation
            // id.
            JSONObject o = new JSONObject(); o.put(key, on);
            JSONObject b = new JSONObject(); b.put("conv", conv); b.put("manage", o);
            Api.post("/api/jy/group-manage", b, new Api.Cb() { public void done(int st, JSONObject r, String e) {
                // A refused save puts the previous value back in manage and shows a toast.
                if (st != 200) { try { manage.put(key, !on); } catch (Exception ignore) {} Toast.makeText(ChatInfoActivity.this, "没保存上，稍后再试", Toast.LENGTH_SHORT).show(); }
                else if ("anonymous".equals(key)) Toast.makeText(ChatInfoActivity.this,
                    on ? "已开启全员匿名：群里所有人名字都显示成「" + (title==null?"群名":title) + "」" : "已关闭全员匿名",
                    Toast.LENGTH_SHORT).show();
                else Toast.makeText(ChatInfoActivity.this, on ? "已打开" : "已关闭", Toast.LENGTH_SHORT).show();
            } });
            // The local map is updated right after the request is sent, without waiting for the
            // reply; a refused save puts the old value back. A later render() then shows the
            // switch in the position the server kept.
            manage.put(key, on);
        } catch (Exception ignore) {}
    }
    // —— 成员菜单（群主和管理员能管其他成员；转让群主只有群主能用）——
    private void memberMenu(final String id) {
        // An empty or null id opens no menu.
        if (id == null || id.isEmpty()) return;
        // For the current user, and for viewers without rights, the menu holds only the profile
        // item.
        boolean self = id.equals(App.myID());
        List<String> names = new java.util.ArrayList<String>();
        names.add("查看资料");
        if (!self && (owner || isAdmin)) {
            names.add(admins.contains(id) ? "取消管理员" : "设为管理员");
            // The label follows the muted map: an active mute offers "解除禁言", an unknown uid offers
            // "禁言".
            names.add(muted.containsKey(id) && muted.get(id) ? "解除禁言" : "禁言");
            names.add("移出群聊");
            if (owner) names.add("转让群主");
        }
        final String[] arr = names.toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle(App.person(id) == null ? "成员" : App.person(id).nameOr())
            .setItems(arr, new android.content.DialogInterface.OnClickListener() { public void onClick(android.content.DialogInterface d, int w) {
                // Items are dispatched by their text: labels ending in 管理员 toggle admin state,
                // labels starting with 禁言 or 解除 toggle the mute, and the kick and transfer labels
                // match neither test.
                String c = arr[w];
                if ("查看资料".equals(c)) { Intent in = new Intent(ChatInfoActivity.this, ProfileActivity.class); in.putExtra("uid", id); in.putExtra("group", conv); startActivity(in); }
                else if (c.endsWith("管理员")) setAdmin(id, !admins.contains(id));
                else if (c.startsWith("禁言") || c.startsWith("解除")) toggleMute(id);
                else if ("移出群聊".equals(c)) kick(id);
                else if ("转让群主".equals(c)) transfer(id);
            } }).show();
    }
    private void setAdmin(final String id, final boolean makeAdmin) {
        try {
            // The new list is built from a copy, so admins itself stays unchanged until the server
            // accepts.
            List<String> list = new java.util.ArrayList<String>(admins);
            if (makeAdmin) { if (!list.contains(id)) list.add(id); } else list.remove(id);
            JSONArray arr = new JSONArray(); for (String x : list) arr.put(x);
            // The whole list goes as a JSON string: admins a and b with c added sends
            // ["a","b","c"].
            JSONObject b = new JSONObject(); b.put("conv", conv); b.put("admins", arr.toString());
            Api.post("/api/jy/group-update", b, new Api.Cb() { public void done(int st, JSONObject r, String e) {
                // The local list changes and the page re-renders only after a 200 reply.
                if (st == 200) { if (makeAdmin) admins.add(id); else admins.remove(id);
                    Toast.makeText(ChatInfoActivity.this, makeAdmin ? "已设为管理员" : "已取消管理员", Toast.LENGTH_SHORT).show(); render(); }
                else {
                    // The error text comes from the reply's message field, with a fallback when it
                    // is missing or empty.
                    String msg = r == null ? null : Api.str(r, "message");
                    Toast.makeText(ChatInfoActivity.this, msg == null || msg.isEmpty() ? "操作失败，稍后再试" : msg, Toast.LENGTH_SHORT).show();
                }
            } });
        } catch (Exception ignore) {}
    }
    private void toggleMute(final String id) {
        // The request asks for the opposite of the current state; a uid absent from the map is
        // muted.
        final boolean mute = !(muted.containsKey(id) && muted.get(id));
        try {
            JSONObject b = new JSONObject(); b.put("conv", conv); b.put("uid", id); b.put("mute", mute);
            Api.post("/api/jy/group-mute", b, new Api.Cb() { public void done(int st, JSONObject r, String e) {
                // load() fills the map from the record's mutes; a toggle updates it here.
                if (st == 200) { muted.put(id, mute); Toast.makeText(ChatInfoActivity.this, mute ? "已禁言" : "已解除禁言", Toast.LENGTH_SHORT).show(); }
                else Toast.makeText(ChatInfoActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
            } });
        } catch (Exception ignore) {}
    }
    private void kick(final String id) {
        // Asks for confirmation before anything is sent.
        new AlertDialog.Builder(this).setMessage("把这个成员移出群聊？")
            .setNegativeButton("取消", null)
            .setPositiveButton("移出", new android.content.DialogInterface.OnClickListener() { public void onClick(android.content.DialogInterface d, int w) {
                try {
                    JSONObject b = new JSONObject(); b.put("conv", conv); b.put("uid", id);
                    Api.post("/api/jy/group-kick", b, new Api.Cb() { public void done(int st, JSONObject r, String e) {
                        Toast.makeText(ChatInfoActivity.this, st == 200 ? "已移出" : "移出失败", Toast.LENGTH_SHORT).show();
                        // A successful kick reloads the record, since the member list has changed.
                        if (st == 200) load(); } });
                } catch (Exception ignore) {} } }).show();
    }
    private void transfer(final String id) {
        new AlertDialog.Builder(this).setMessage("转让群主后，你就是普通成员了，确定？")
            .setNegativeButton("再想想", null)
            .setPositiveButton("转让", new android.content.DialogInterface.OnClickListener() { public void onClick(android.content.DialogInterface d, int w) {
                try {
                    // The PATCH sets the new owner and an empty admins list, so every admin loses
                    // the role in the same step.
                    JSONObject b = new JSONObject(); b.put("owner", id); b.put("admins", "[]");
                    Api.call("PATCH", "/api/collections/conversations/records/" + conv, b, new Api.Cb() { public void done(int st, JSONObject r, String e) {
                        Toast.makeText(ChatInfoActivity.this, st == 200 ? "已转让" : "转让失败", Toast.LENGTH_SHORT).show();
                        // load() afterwards recomputes owner and isAdmin from the updated record.
                        if (st == 200) load(); } });
                } catch (Exception ignore) {} } }).show();
    }
    private void transferMenu() {
        List<String> labels = new java.util.ArrayList<String>(); final List<String> ids = new java.util.ArrayList<String>();
        // Skips empty ids and the current user; ids grows in step with labels, so the picked index
        // w maps to the right member.
        for (int i = 0; i < members.length(); i++) { String id = members.optString(i); if (id.isEmpty() || id.equals(App.myID())) continue;
            Api.Person p = App.person(id); labels.add(p == null ? id : p.nameOr()); ids.add(id); }
        // A group with no other members gets a toast instead of an empty dialog.
        if (labels.isEmpty()) { Toast.makeText(this, "群里还没有别人", Toast.LENGTH_SHORT).show(); return; }
        new AlertDialog.Builder(this).setTitle("把群主转给谁")
            .setItems(labels.toArray(new String[0]), new android.content.DialogInterface.OnClickListener() { public void onClick(android.content.DialogInterface d, int w) { transfer(ids.get(w)); } }).show();
    }

    /**
     * Cards are full width with wrap height and 12dp margins on the left, top and right, none at
     * the bottom.
     */
    private LinearLayout.LayoutParams margin(int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(U.dp(this, 12), U.dp(this, 12), U.dp(this, 12), 0); return p;
    }

    private String noteOf() {
        // Returns the notice field that load() and editField keep current.
        return notice;
    }

    private void drawHead() {
        // Returns early when render() has not yet created the header avatar.
        if (headAvatar == null) return;
        // For a data URL, the text after "base64," is decoded into a bitmap; any decoding error
        // leaves the avatar as it was.
        if (avatarRaw.startsWith("data:")) { // 群自己的头像
            try { int i = avatarRaw.indexOf("base64,"); byte[] b = Base64.decode(avatarRaw.substring(i + 7), Base64.DEFAULT);
                headAvatar.setBitmap(BitmapFactory.decodeByteArray(b, 0, b.length)); } catch (Exception ignore) {}
        } else if (!avatarRaw.isEmpty()) Img.into(avatarRaw, headAvatar);
        // On a one-to-one page the peer's cached profile replaces the avatar, name and subtitle
        // set above.
        if (!"group".equals(kind)) {
            Api.Person p = App.person(peer);
            if (p != null) {
                String url = Api.avatarUrl(p);
                if (!url.isEmpty()) Img.into(url, headAvatar); else headAvatar.setSeed(p.nameOr());
                headName.setText(p.nameOr()); headName.setTextColor(U.nameColor(p, U.T1));
                // Example: ccid "12345" and bio "hi" give "CCID 12345 · hi"; no ccid gives "hi";
                // neither gives an empty subtitle.
                String s = p.ccid();
                if (!s.isEmpty()) s = "CCID " + s;
                if (!p.bio.isEmpty()) s = s.isEmpty() ? p.bio : s + " · " + p.bio;
                headSub.setText(s);
            } else { headName.setText(title.isEmpty() ? "聊天" : title); headSub.setText(""); }
        } else {
            headName.setText(title.isEmpty() ? "群聊" : title);
            // Example: 8 members with no group number yet gives "8 位成员 · 群号 —".
            headSub.setText(members.length() + " 位成员 · 群号 " + (groupNo.isEmpty()?"—":groupNo));
        }
    }

    private String kindName(String k) {
        // Accepts both the type code and its Chinese label; anything else, including "", falls to
        // the 200-member tier.
        if ("diamond".equals(k) || "至尊群".equals(k)) return "至尊群 · 5000 人";
        if ("platinum".equals(k) || "超级群".equals(k)) return "超级群 · 2000 人";
        return "普通群 · 200 人";
    }

    // 小项：单元格
    private View cell(String k, String v, boolean clickable, Runnable tap) {
        // Builds one row: a label on the left and a right-aligned value that takes the remaining
        // width.
        LinearLayout r = U.fullRow(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(U.dp(this, 16), U.dp(this, 14), U.dp(this, 16), U.dp(this, 14));
        r.addView(U.tv(this, k, 15, U.T1));
        TextView vv = U.tv(this, v == null || v.isEmpty() ? "" : v, 14, U.T3);
        vv.setGravity(Gravity.RIGHT);
        vv.setSingleLine(true); vv.setEllipsize(TextUtils.TruncateAt.END);
        // The right padding leaves room for the arrow only when the row is clickable.
        vv.setPadding(U.dp(this, 14), 0, U.dp(this, clickable ? 8 : 0), 0);
        r.addView(vv, new LinearLayout.LayoutParams(0, -2, 1f));
        // The tap handler is attached only when clickable is true; a non-clickable row ignores its
        // tap argument.
        if (clickable) { r.addView(U.tv(this, "›", 18, U.T3)); U.tap(r, tap); }
        return r;
    }

    // 群主/管理员编辑
    private void editField(String label, String cur, int max, final String field) {
        final EditText et = new EditText(this);
        et.setText(cur == null ? "" : cur); et.setMaxLines(4);
        // Multi-line input shows up to four lines, so a long notice can be read while editing.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setPadding(U.dp(this, 18), U.dp(this, 8), U.dp(this, 18), U.dp(this, 8));
        new AlertDialog.Builder(this).setTitle(label).setView(et)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int w) {
                        String nv = et.getText().toString().trim();
                        // Text is trimmed and then cut: with max 30, a 42-character entry keeps
                        // its first 30 characters.
                        if (nv.length() > max) nv = nv.substring(0, max);
                        // A notice updates the local field at once and takes its own save path;
                        // every other field goes through save().
                        if (field.equals("notice")) { notice = nv; saveNoticeThenPin(nv); return; }
                        save(field, nv);
                    }
                }).show();
    }

    // 公告保存成功后再置顶；清空公告时不置顶
    private void saveNoticeThenPin(final String nv) {
        try {
            // The notice is saved first; pinning is only requested after that call succeeds.
            JSONObject b = new JSONObject(); b.put("conv", conv); b.put("notice", nv);
            Api.post("/api/jy/group-update", b, new Api.Cb() { public void done(int st, JSONObject r, String e) {
                // A failed save stops here with the error, so no pin request is sent.
                if (st != 200) { Toast.makeText(ChatInfoActivity.this, e == null ? "公告没保存成功" : e, Toast.LENGTH_SHORT).show(); return; }
                // An emptied notice is not pinned; the page just reloads.
                if (nv.isEmpty()) { Toast.makeText(ChatInfoActivity.this, "群公告已清空", Toast.LENGTH_SHORT).show(); load(); return; }
                // 顺手置顶
                try { JSONObject p = new JSONObject(); p.put("conv", conv); p.put("notice_pinned", true);
                    // The pin reply is not checked: the same success toast and reload follow
                    // whatever it returns.
                    Api.post("/api/jy/group-update", p, new Api.Cb() { public void done(int st2, JSONObject r2, String e2) {
                        Toast.makeText(ChatInfoActivity.this, "群公告已保存，已置顶到群聊顶部", Toast.LENGTH_SHORT).show(); load(); } }); }
                catch (Exception ig) { load(); }
            } });
        } catch (Exception ignore) {}
    }

    private void save(String field, String nv) {
        try {
            JSONObject b = new JSONObject();
            b.put("conv", conv);
            // notice_pinned is sent as a boolean, true only for "true" or "1"; every other field
            // is sent as the string.
            if ("notice_pinned".equals(field)) {
                b.put(field, "true".equals(nv) || "1".equals(nv));
            } else {
                b.put(field, nv);
            }
            Api.post("/api/jy/group-update", b, new Api.Cb() { public void done(int st, JSONObject r, String e) {
                // On success the whole record is reloaded so every row shows the saved value.
                if (st == 200) { Toast.makeText(ChatInfoActivity.this, "改好了", Toast.LENGTH_SHORT).show(); load(); }
                else Toast.makeText(ChatInfoActivity.this, e == null ? "改不了" : e, Toast.LENGTH_SHORT).show();
            } });
        } catch (Exception ignore) {}
    }

    // 退群 / 解散群：群主走解散，其他人走退出，成功后关掉本页
    private void leaveGroup() {
        new AlertDialog.Builder(this)
                .setMessage(owner ? "解散后群会留在大家的聊天列表里，显示「该群已解散」，历史消息还能看，但不能继续发言。确定解散？"
                    : "退出后就收不到这个群的消息了。")
                .setNegativeButton("算了", null)
                .setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int w) {
                        try {
                            JSONObject b = new JSONObject(); b.put("conv", conv);
                            // The owner posts to the dismiss endpoint and everyone else to the
                            // leave endpoint.
                            Api.post(owner ? "/api/jy/group-dismiss" : "/api/jy/group-leave", b, new Api.Cb() { public void done(int st, JSONObject r, String e) {
                                Toast.makeText(ChatInfoActivity.this, st == 200 ? "已处理" : (e==null?"没成功":e), Toast.LENGTH_SHORT).show();
                                // The page closes only after a 200 reply, leaving the user on it
                                // to retry after a failure.
                                if (st == 200) finish(); } });
                        } catch (Exception ignore) {}
                    } }).show();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Returns early for other request codes, cancelled picks and results without a data URI.
        if (req != REQ_AVATAR || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        Toast.makeText(this, "正在上传群头像…", Toast.LENGTH_SHORT).show();
        // Reads the picked image through Media.readImage with 200 as its size argument; null bytes
        // mean the image could not be read.
        Media.readImage(this, uri, 200, new Media.BytesCb() {
            public void done(byte[] bytes) {
                if (bytes == null) { Toast.makeText(ChatInfoActivity.this, "这张图读不出来", Toast.LENGTH_SHORT).show(); return; }
                // The string from Api.dataURL is what gets stored as avatarRaw, and drawHead
                // decodes it because it begins with data:.
                final String head = Api.dataURL(bytes);
                try {
                    JSONObject b = new JSONObject(); b.put("conv", conv); b.put("avatar", head);
                    Api.post("/api/jy/group-update", b, new Api.Cb() { public void done(int st, JSONObject r, String e) {
                        // On success the page is redrawn from the new data URL: the header and the
                        // 群头像 row.
                        if (st == 200) { avatarRaw = head; render();
                            Toast.makeText(ChatInfoActivity.this, "群头像换好了", Toast.LENGTH_SHORT).show(); }
                        else Toast.makeText(ChatInfoActivity.this, e == null ? "没换上" : e, Toast.LENGTH_SHORT).show();
                    } });
                } catch (Exception ignore) {}
            }
        });
    }

    /**
     * Turns null into "" so the fields keep their non-null rule.
     */
    private String nz(String s) { return s == null ? "" : s; }
}
