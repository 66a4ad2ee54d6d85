/*
 * Runs the app's main screen: a bottom bar of four tabs sits over a content frame, and switchTab
 * empties that frame and fills it with a freshly built page. The messages and contacts pages are
 * built here; the other two come from DiscoverPage and MinePage. Network loads write shared fields
 * (convos, unreadMap, friends, myGroups, the pending counts) and then redraw only when cur still
 * names the tab that shows them, so a reply that lands after a tab change just updates the data.
 * onCreate checks the token, builds the bar, opens tab 0, loads the profile and starts a 30-second
 * heartbeat. onResume resets the crash flags, reloads the open tab and the contact badges, and
 * restarts an 8-second meeting-invite poll. Chat folders live in ChatGroups, while pin, mute and
 * hidden-chat marks are kept in preferences.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Page views built by pageMessages and pageContacts stay referenced in fields after another tab
 * replaces them, which is why the async callbacks test cur before redrawing.
 */
public class MainActivity extends Activity {
    /**
     * Height in dp of the tab row, used for the row itself and again in switchTab as bottom
     * padding on each page so the overlaid bar does not hide the last rows.
     */
    static final int TAB_H = 49;
    /**
     * Tint of unselected tab icons and labels; switchTab swaps each tab between this and U.BRAND.
     */
    private static final int IDLE = 0xFF9EA6B3;
    /**
     * Unread counts keyed by conversation id. Api.unread fills it in refreshUnread, convoRow and
     * refreshUnread copy it into Convo.unread, and the read-all action clears it. Being static, it
     * is shared by every instance of the activity in the process.
     */
    public static final java.util.Map<String, Integer> unreadMap = new java.util.HashMap<>();
    /**
     * Host for the current tab's page; switchTab removes everything in it before adding the new
     * page, and checkNotice posts onto it so the check waits for the UI.
     */
    public FrameLayout content;
    /**
     * Tab icons indexed 0 to 3 in bar order, filled by buildTabBar and recoloured by switchTab.
     */
    private final ImageView[] icons = new ImageView[4];
    /**
     * Tab captions indexed like icons; switchTab changes their colour and typeface together with
     * the icon.
     */
    private final TextView[] labels = new TextView[4];
    /**
     * Starts at -1 so the first switchTab(0) is not dropped by its idx == cur guard. Callbacks
     * compare against it to decide whether their page is on screen.
     */
    private int cur = -1;
    // 心跳：每 30 秒 ping 一次
    private final android.os.Handler beatHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * The task re-posts itself at the end of every run, so one post starts an endless 30-second
     * loop that only removeCallbacks in startHeartbeat or onDestroy stops.
     */
    private final Runnable beatTask = new Runnable() {
        @Override public void run() {
            try {
                // ping 的返回里带 banned 字段：账号被封时立刻 toast 提示
                Api.post("/api/jy/ping", new org.json.JSONObject(), new Api.Cb() {
                    @Override public void done(int code, org.json.JSONObject j, String err) {
                        try {
                            // optBoolean yields false for a missing field, so only an explicit
                            // true in the reply raises the toast; a null reply is skipped.
                            if (j != null && j.optBoolean("banned"))
                                toast("账号已被封禁：" + Api.str(j, "reason"));
                        } catch (Exception ignored) {}
                    }
                });
            } catch (Exception ignored) {}
            // Scheduling sits outside the try, so even if Api.post throws, the next ping is still
            // queued 30000 ms later.
            beatHandler.postDelayed(this, 30000);
        }
    };
    /**
     * Set while a native-me request is in flight; loadMe drops any call made during that time
     * instead of queueing it.
     */
    private boolean meLoading = false;

    // 拉 /api/jy/native-me：缓存自己的资料
    public void loadMe() {
        // A second call while one request is pending returns here, so onResume and the Mine page
        // can call loadMe freely without duplicate requests.
        if (meLoading) return;
        meLoading = true;
        Api.get("/api/jy/native-me", new Api.Cb() {
            @Override public void done(int code, org.json.JSONObject j, String err) {
                // Cleared before any branch so that the logout path, an error and a success all
                // let the next loadMe go out.
                meLoading = false;
                // 登录态失效（被踢/token 废了）：退回登录页
                if (code == 401 || code == 403) {
                    Api.clearToken(MainActivity.this);
                    App.clear();
                    startActivity(new android.content.Intent(MainActivity.this, LoginActivity.class));
                    finish();
                    return;
                }
                // optJSONObject returns null when the field is missing, so a body without "me" is
                // treated like a failed request.
                org.json.JSONObject me = j == null ? null : j.optJSONObject("me");
                if (code == 200 && me != null) {
                    // The id from before this reply; comparing it afterwards tells a cold start or
                    // an account switch apart from a plain profile refresh.
                    String was = App.myID();
                    App.me = Api.Person.from(me);
                    // The new profile is persisted through both App and Api so later starts know
                    // the user before this request returns.
                    App.remember(MainActivity.this);
                    Api.rememberMyself(MainActivity.this);
                    // Tab 3 is "我的" and shows the profile. Tab 0's folders and the contacts badge
                    // are keyed by my id, which a cold start or a switched account only has from
                    // here on, so they are redone when the id arrives or changes.
                    if (cur == 3) MinePage.refresh(MainActivity.this); // 拉到资料就重绘我的页
                    if (!was.equals(App.myID())) { loadContactBadge(); if (cur == 0) { renderGroupTabs(); renderConvos(); } }
                }
            }
        });
    }

    /**
     * Replaced wholesale by each successful loadConvos; renderConvos, refreshUnread,
     * renderGroupList and the delete action all read or trim this same list.
     */
    private List<Api.Convo> convos = new ArrayList<>();
    /**
     * Guard that keeps onResume, pageMessages and pageContacts from stacking convos-lite requests.
     */
    private boolean convosLoading = false;

    // 加载会话列表（/api/jy/convos-lite，一次最多 200 条）
    public void loadConvos() {
        if (convosLoading) return;
        convosLoading = true;
        // Only page 1 with up to 200 rows is fetched, so any conversation beyond the first 200 the
        // server returns never reaches the list.
        Api.get("/api/jy/convos-lite?page=1&perPage=200", new Api.Cb() {
            @Override public void done(int code, org.json.JSONObject j, String err) {
                convosLoading = false;
                // On any non-200 code the old list is left in place, so the page keeps showing
                // what it had.
                if (code != 200) return;
                convos = Api.convos(j);
                // 删掉的会话：last_time 没变（对方没再发消息）就不显示
                for (int i = convos.size() - 1; i >= 0; i--)
                    if (convos.get(i).lastTime.equals(getSharedPreferences("cc", MODE_PRIVATE).getString("hide_" + convos.get(i).id, null))) convos.remove(i);
                // Runs after hidden chats are removed, because refreshUnread sums unread counts
                // over convos and a hidden chat must not add to the tab badge.
                refreshUnread();
                // 批量拉会话对方的名片，拉齐后重绘
                List<String> ids = new ArrayList<>();
                // Collects the other party's id for each conversation; empty peer ids are skipped
                // so the bulk request only asks for real people.
                for (Api.Convo c : convos) { String pid = c.peerId(App.myID()); if (!pid.isEmpty()) ids.add(pid); }
                // The runnable fires once the people cards are fetched and redraws whichever of
                // the two pages is showing, so names and badges fill in.
                Api.peopleBulk(ids, new Runnable() {
                    @Override public void run() {
                        if (cur == 0) renderConvos();
                        if (cur == 1) renderContacts();
                    }
                });
                // Draws immediately with whatever people are already cached; the peopleBulk
                // callback above redraws again when the missing cards arrive.
                if (cur == 0) renderConvos();
                if (cur == 1) renderContacts();
            }
        });
    }

    private LinearLayout groupBar;     // 分组胶囊行容器（消息页）
    private LinearLayout msgListBox;   // 消息页会话列表容器（按分组重绘只动它）
    private String selectedGroup = ""; // 当前选中的分组：空 = 「消息」

    // 消息页：会话列表（标题 + 搜索 + 分组胶囊 + 列表）。
    private View pageMessages() {
        // Builds the messages page top to bottom: header, search field, folder chip bar, then a
        // scrolling list that takes the remaining height.
        LinearLayout p = U.col(this);
        p.setBackgroundColor(U.CARD);
        p.addView(U.headerCenter(this, "消息",
                U.circleBtn(this, R.drawable.ic_ellipsis, new Runnable() { @Override public void run() { moreMenu(); } }),
                U.circleBtn(this, R.drawable.ic_plus, new Runnable() { @Override public void run() { plusMenu(); } })));
        // 搜索栏：点开进统一搜索页（搜群/人）
        LinearLayout sb = U.row(this);
        sb.setBackgroundColor(U.CARD);
        // The search row has no top padding so it sits directly under the header; 10dp below
        // separates it from the chips.
        sb.setPadding(U.dp(this, 16), U.dp(this, 0), U.dp(this, 16), U.dp(this, 10));
        sb.addView(U.searchField(this, "搜索", new Runnable() {
            @Override public void run() { startActivity(new android.content.Intent(MainActivity.this, SearchActivity.class)); } }),
                new LinearLayout.LayoutParams(-1, U.dp(this, 40)));
        p.addView(sb);
        // 分组胶囊行：有分组才显示，没分组时列表照旧占满。
        groupBar = U.col(this);
        groupBar.setBackgroundColor(U.CARD);
        p.addView(groupBar);
        // Must run after groupBar is assigned, because renderGroupTabs returns early while it is
        // null.
        renderGroupTabs();

        FrameLayout body = new FrameLayout(this);
        // Height 0 with weight 1 makes the list area take all height left after the header, search
        // row and chip bar.
        p.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        // Only this column is cleared and refilled by renderConvos, so switching chips does not
        // rebuild the header or search row.
        msgListBox = U.col(this);
        msgListBox.setBackgroundColor(U.CARD);
        ScrollView svMsg = new ScrollView(this);
        // fillViewport stretches the column to the visible height, which lets the centred
        // empty-state block sit in the page rather than at the top.
        svMsg.setFillViewport(true);
        svMsg.addView(msgListBox);
        body.addView(svMsg, new FrameLayout.LayoutParams(-1, -1));

        // Draws the cached list at once, then loadConvos replaces it; switchTab has already set
        // cur to 0, so the load's callback redraws this page.
        renderConvos();
        loadConvos();
        return p;
    }

    // 渲染分组胶囊行：第一颗固定"消息"，其后是各个分组。
    // 没有分组 → 整行隐藏，消息页保持原样。
    private void renderGroupTabs() {
        // Null until the messages page has been built once; later calls redraw a bar that may
        // already be detached from the window.
        if (groupBar == null) return;
        groupBar.removeAllViews();
        // Folders come from ChatGroups on every call, so renames, deletions and new folders show
        // up on the next redraw.
        java.util.List<ChatGroups.Group> gs = ChatGroups.all(this);
        // selectedGroup 非空但分组已被删了 → 回落到"消息"，别卡在空分组上。
        if (!selectedGroup.isEmpty() && ChatGroups.byId(this, selectedGroup) == null) selectedGroup = "";
        // With no folders the bar is hidden and the method stops before building any chips, so the
        // selection logic below never runs.
        if (gs.isEmpty()) { groupBar.setVisibility(View.GONE); return; }
        groupBar.setVisibility(View.VISIBLE);
        android.widget.HorizontalScrollView hsv = new android.widget.HorizontalScrollView(this);
        // The chips scroll sideways when they do not fit; the scrollbar is hidden.
        hsv.setHorizontalScrollBarEnabled(false);
        LinearLayout row = U.row(this);
        row.setPadding(U.dp(this, 16), U.dp(this, 6), U.dp(this, 16), U.dp(this, 8));
        row.addView(groupChip("", "消息"), chipParams());   // 顶一格，恒在
        for (final ChatGroups.Group g : gs) {
            // Each folder chip gets its folder id, so tapping it filters renderConvos by that id.
            View chip = groupChip(g.id, g.name);
            // 长按分组：重命名 / 删除
            chip.setOnLongClickListener(new View.OnLongClickListener() {
                // Returning true consumes the long press, so it does not also count as a tap that
                // would select the chip.
                @Override public boolean onLongClick(View v) { groupMenu(g); return true; }
            });
            row.addView(chip, chipParams());
        }
        hsv.addView(row);
        groupBar.addView(hsv);
    }

    private LinearLayout.LayoutParams chipParams() {
        // -2 is wrap-content width; every chip is 28dp tall with 8dp to its right.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, U.dp(this, 28));
        lp.rightMargin = U.dp(this, 8);
        return lp;
    }

    // 一颗分组胶囊：选中 = 品牌色底白字，未选 = 灰底。id 空串 = "消息"。
    private View groupChip(final String id, String text) {
        // The "" chip is on when no folder is selected, because selectedGroup uses "" for the
        // messages view.
        boolean on = selectedGroup.equals(id);
        TextView chip = U.tvMedium(this, text, 13, on ? Color.WHITE : U.T2);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(U.dp(this, 12), 0, U.dp(this, 12), 0);
        // Selected chips take the brand colour with white text, others a light grey; the corner
        // value 14 is half the 28 height set in chipParams.
        chip.setBackground(U.round(on ? U.BRAND : 0xFFF2F3F6, 14, this));
        chip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Chip colours are fixed when a chip is created, so the whole bar is rebuilt to
                // move the highlight, and the list is refiltered for the new selection.
                selectedGroup = id;
                renderGroupTabs();   // 重画胶囊（选中态变了）
                renderConvos();      // 只换会话列表
            }
        });
        return chip;
    }

    // 分组管理：重命名 / 删除。
    private void groupMenu(final ChatGroups.Group g) {
        // Item 0 renames; any other index takes the delete branch.
        final String[] items = {"重命名分组", "删除分组"};
        new AlertDialog.Builder(this).setTitle(g.name).setItems(items,
                new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int which) {
                        if (which == 0) {
                            final EditText in = new EditText(MainActivity.this);
                            // The field starts with the current name and the cursor placed after
                            // it, so typing extends the name.
                            in.setText(g.name); in.setSelection(in.getText().length());
                            new AlertDialog.Builder(MainActivity.this).setTitle("重命名分组").setView(in)
                                    .setNegativeButton("取消", null)
                                    .setPositiveButton("保存", new android.content.DialogInterface.OnClickListener() {
                                @Override public void onClick(android.content.DialogInterface d2, int w) {
                                    // The rename is handed to ChatGroups as typed; the bar and
                                    // list are then redrawn from ChatGroups so the new name
                                    // appears.
                                    ChatGroups.rename(MainActivity.this, g.id, in.getText().toString());
                                    renderGroupTabs(); renderConvos();
                                }
                            }).show();
                        } else {
                            // 删除要二次确认
                            new AlertDialog.Builder(MainActivity.this)
                                    .setMessage("删除分组后，里面的聊天会回到「消息」。")
                                    .setNegativeButton("算了", null)
                                    .setPositiveButton("删除", new android.content.DialogInterface.OnClickListener() {
                                @Override public void onClick(android.content.DialogInterface d2, int w) {
                                    // Removes the folder from ChatGroups; according to the
                                    // confirmation text, its chats fall back to the plain messages
                                    // view.
                                    ChatGroups.remove(MainActivity.this, g.id);
                                    // If the deleted folder was selected, the view goes back to
                                    // messages; renderGroupTabs would also reset it through the
                                    // byId check, but this makes the order certain.
                                    if (selectedGroup.equals(g.id)) selectedGroup = "";
                                    renderGroupTabs(); renderConvos();
                                    toast("分组已删除");
                                }
                            }).show();
                        }
                    }
                }).show();
    }

    // 新建分组（"+"菜单入口）：起个名字就够了，加人去会话上的长按菜单
    private void addGroupDialog() {
        final EditText in = new EditText(this);
        in.setHint("比如：同事、家人、客户");
        // One line only, so Enter cannot insert a newline into a folder name.
        in.setSingleLine(true);
        int pad = U.dp(this, 18);
        in.setPadding(pad, pad, pad, pad);
        new AlertDialog.Builder(this).setTitle("添加分组").setView(in)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
            @Override public void onClick(android.content.DialogInterface d, int w) {
                // ChatGroups.add returns the new folder, or null when it refuses the name; the
                // toast text covers a duplicate name or too many folders.
                ChatGroups.Group g = ChatGroups.add(MainActivity.this, in.getText().toString());
                if (g == null) { toast("名字重复或者分组太多了"); return; }
                // The new folder becomes the selection, so the chip bar highlights it and the list
                // shows its (initially empty) chats.
                selectedGroup = g.id;      // 建完直接切到这个分组
                renderGroupTabs(); renderConvos();
            }
        }).show();
    }

    // 把会话加进分组：列出已有分组，末尾一项是"添加分组"。
    private void pickGroup(final Api.Convo c) {
        // Kept final so the click index maps straight back into this same list; folders added
        // while the dialog is open do not shift it.
        final java.util.List<ChatGroups.Group> gs = ChatGroups.all(this);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (ChatGroups.Group g : gs) names.add(g.name);
        // This extra entry lands at index gs.size(): with two folders, indexes 0 and 1 are folders
        // and 2 opens the new-folder dialog.
        names.add("＋ 添加分组");
        new AlertDialog.Builder(this).setTitle("增加到分组").setItems(names.toArray(new String[0]),
                new android.content.DialogInterface.OnClickListener() {
            @Override public void onClick(android.content.DialogInterface d, int which) {
                if (which == gs.size()) { addGroupDialog(); return; }
                ChatGroups.Group g = gs.get(which);
                // Result codes: 0 added, 1 already in that folder, any other value shown with the
                // per-chat limit message.
                int rc = ChatGroups.addTo(MainActivity.this, c.id, g.id);
                if (rc == 0) toast("已加入「" + g.name + "」");
                else if (rc == 1) toast("已经在「" + g.name + "」里了");
                else toast("一个聊天最多进 2 个分组");
                // Redrawn whatever the result, so a chat added from the messages view drops out of
                // it at once, since that view only lists chats in no folder.
                renderGroupTabs(); renderConvos();
            }
        }).show();
    }

    // "+" 菜单：发起群聊 / 搜索 / 添加分组 / 一键已读
    private void plusMenu() {
        // Indexes 0 to 3 map to new group chat, search, new folder and mark-all-read, in that
        // order.
        final String[] items = {"发起群聊", "搜索用户 / 群", "添加分组", "一键已读"};
        new AlertDialog.Builder(this).setItems(items, new android.content.DialogInterface.OnClickListener() {
            @Override public void onClick(android.content.DialogInterface d, int which) {
                if (which == 0) startActivity(new android.content.Intent(MainActivity.this, GroupsActivity.class));
                else if (which == 1) openSearch("all");
                else if (which == 2) addGroupDialog();
                else {   // 一键已读：通知服务端后清掉本地未读和角标
                    // The callback clears the local map, list badges and tab badge whatever the
                    // code is; only the toast reports whether the server accepted it.
                    Api.post("/api/jy/read-all", new org.json.JSONObject(), new Api.Cb() {
                        @Override public void done(int code, org.json.JSONObject j, String err) {
                            unreadMap.clear();
                            renderConvos();
                            setTabBadge(0);
                            toast(code == 200 ? "已全部标为已读" : "操作失败");
                        }
                    });
                }
            }
        }).show();
    }

    private void openSearch(String tab) {
        android.content.Intent it = new android.content.Intent(this, SearchActivity.class);
        // SearchActivity reads the "mode" extra; the menus here all pass "all".
        it.putExtra("mode", tab);
        startActivity(it);
    }

    private void moreMenu() {
        // Index 0 opens search, 1 the scanner, and any other index the settings screen.
        String[] items = {"搜索用户 / 群", "扫一扫", "设置"};
        new AlertDialog.Builder(this).setItems(items, new android.content.DialogInterface.OnClickListener() {
            @Override public void onClick(android.content.DialogInterface d, int which) {
                if (which == 0) openSearch("all");
                else if (which == 1) startActivity(new android.content.Intent(MainActivity.this, ScanActivity.class));
                else startActivity(new android.content.Intent(MainActivity.this, SettingsActivity.class));
            }
        }).show();
    }

    // 渲染消息列表：按分组过滤，置顶在前
    private void renderConvos() {
        // Null until the messages page has been built, in which case there is nothing to draw
        // into.
        if (msgListBox == null) return;
        msgListBox.removeAllViews();
        // 按选中分组过滤（"消息"= 不在任何分组里的聊天）
        java.util.List<Api.Convo> shown = new java.util.ArrayList<>();
        // With no folder selected, only chats in no folder are shown; with one selected, any chat
        // listing that id is shown. A chat filed under folders A and B appears under both chips
        // but not under messages.
        for (Api.Convo c : convos) {
            java.util.List<String> in = ChatGroups.groupsOf(this, c.id);
            if (selectedGroup.isEmpty()) { if (in.isEmpty()) shown.add(c); }
            else if (in.contains(selectedGroup)) shown.add(c);
        }
        // The empty block's text depends on the view: no chats at all for messages, or an empty
        // folder with a hint about the long-press menu.
        if (shown.isEmpty()) {
            LinearLayout empty = U.col(this);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, U.dp(this, 90), 0, 0);
            empty.addView(U.icon(this, R.drawable.ic_message_circle, 40, U.LINE),
                    new LinearLayout.LayoutParams(U.dp(this, 40), U.dp(this, 40)));
            TextView tx = U.tv(this, selectedGroup.isEmpty() ? "暂无会话" : "这个分组还没有聊天", 14, U.T2);
            tx.setPadding(0, U.dp(this, 12), 0, 0);
            empty.addView(tx);
            TextView tip = U.tv(this, selectedGroup.isEmpty()
                    ? "点右上角 + 找人开聊" : "回「消息」长按聊天，选「增加到分组」", 12.32f, U.T3);
            tip.setPadding(0, U.dp(this, 4), 0, 0);
            empty.addView(tip);
            msgListBox.addView(empty);
            return;
        }
        // 置顶会话排在前面（按 id 查本地置顶标记）。
        java.util.List<Api.Convo> ordered = new java.util.ArrayList<>(shown);
        // Collections.sort is stable, so the comparator only lifts pinned chats to the top and
        // both halves keep the server's order; any Throwable from the sort leaves that order
        // unchanged.
        try {
            Collections.sort(ordered, new Comparator<Api.Convo>() {
                @Override public int compare(Api.Convo a, Api.Convo b) {
                    boolean pa = Prefs.pinned(MainActivity.this, a.id), pb = Prefs.pinned(MainActivity.this, b.id);
                    // Equal pin states return 0 so the stable sort keeps their original order; a
                    // pinned chat returns -1 to come first.
                    if (pa == pb) return 0; return pa ? -1 : 1;
                }
            });
        } catch (Throwable ignored) {}
        // Avatar urls of the rows actually shown are gathered and handed to Img.prefetch along
        // with 40 after the loop.
        java.util.List<String> avatarUrls = new java.util.ArrayList<>();
        for (Api.Convo c : ordered) {
            msgListBox.addView(convoRow(c));
            String au = Api.convoAvatar(c);
            if (!au.isEmpty()) avatarUrls.add(au);
        }
        // 预取列表里的头像
        Img.prefetch(avatarUrls, 40);
    }

    /**
     * Builds one list card: avatar with an optional unread bubble, name with badges and time, a
     * one-line preview, and tap and long-press handlers.
     */
    private View convoRow(final Api.Convo c) {
        LinearLayout card = U.col(this);
        card.setBackgroundColor(U.CARD);
        LinearLayout row = U.row(this);
        row.setPadding(U.dp(this, 16), U.dp(this, 12), U.dp(this, 16), U.dp(this, 12));

        // 头像（圆角方块）；与未读徽章叠在同一个 FrameLayout 里用负 margin 越出
        FrameLayout avWrap = new FrameLayout(this);
        // The unread bubble is pushed outside the avatar with negative margins; turning off
        // clipping on the row keeps it visible.
        row.setClipChildren(false); row.setClipToPadding(false);
        U.Avatar av = U.avatarSq(this, 52);
        String au = Api.convoAvatar(c);
        // Without an avatar url the square is seeded from the chat title; otherwise Img loads the
        // url into it at 160dp.
        if (au.isEmpty()) av.setSeed(Api.convoTitle(c)); else Img.into(au, av, U.dp(this, 160));
        avWrap.addView(av);

        LinearLayout mid = U.col(this);
        mid.setPadding(U.dp(this, 12), 0, 0, 0);
        LinearLayout top = U.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // May be null; the badge row below is only added when a person is found.
        Api.Person pp = Api.convoPerson(c);
        // 昵称 + 等级/VIP 徽章（setMaxWidth 防止撑爆）
        LinearLayout nbox = U.row(this); nbox.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = U.tvMedium(this, Api.convoTitle(c), 16.8f, U.nameColor(pp, U.T1));
        name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
        // 最大宽度按屏宽 46% 算（至少 90dp），长名靠 ellipsize 截尾
        name.setMaxWidth(Math.max(U.dp(this, 90), (int)(getResources().getDisplayMetrics().widthPixels * 0.46f)));
        nbox.addView(name, new LinearLayout.LayoutParams(-2, -2));
        if (pp != null) U.appendBadges(this, nbox, pp, 9.5f);
        // Width 0 with weight 1 lets the name box take the space left of the time, which keeps the
        // time at the right edge.
        top.addView(nbox, new LinearLayout.LayoutParams(0, -2, 1));
        TextView tm = U.tv(this, App.when(c.lastTime), 12.32f, U.TIME);
        tm.setPadding(U.dp(this, 6), 0, 0, 0);
        top.addView(tm);
        mid.addView(top);

        // With previews switched off in Prefs a single space is shown, so the row keeps its height
        // without revealing text.
        String preview = Prefs.msgPreview(this) ? c.lastText : " ";
        // An empty last message also becomes a space, for the same row height.
        TextView last = U.tv(this, TextUtils.isEmpty(preview) ? " " : preview, 14.56f, U.T2);
        last.setSingleLine(true); last.setEllipsize(TextUtils.TruncateAt.END);
        last.setPadding(0, U.dp(this, 5), 0, 0);
        mid.addView(last);

        row.addView(avWrap, new LinearLayout.LayoutParams(U.dp(this, 52), U.dp(this, 52)));
        row.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));

        // 未读（用本地角标表）
        Integer uo = unreadMap.get(c.id);
        // The count from unreadMap is written back into the Convo, so the row and refreshUnread
        // agree; an id missing from the map counts as 0.
        c.unread = (uo == null) ? 0 : uo;
        if (c.unread > 0) {
            // Counts over 99 are shown as "99+": 120 unread reads "99+", 7 reads "7".
            TextView b = U.tv(this, c.unread > 99 ? "99+" : String.valueOf(c.unread), 10, Color.WHITE);
            b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            b.setGravity(Gravity.CENTER);
            b.setBackground(U.round(U.RED, 9, this));
            b.setPadding(U.dp(this, 5), U.dp(this, 1), U.dp(this, 5), U.dp(this, 1));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, U.dp(this, 18));
            lp.gravity = Gravity.TOP | Gravity.END;
            // Negative margins move the bubble 6dp above and 8dp right of the avatar's top corner,
            // which is why clipping is off on the row.
            lp.topMargin = -U.dp(this, 6); lp.rightMargin = -U.dp(this, 8);
            avWrap.addView(b, lp);
        }

        card.addView(row);
        card.addView(U.hlineInset(this, 80));   // 16 边距 + 52 头像 + 12
        U.tap(row, new Runnable() { @Override public void run() {
            android.content.Intent it = new android.content.Intent(MainActivity.this, ChatActivity.class);
            // ChatActivity gets the conversation id, title, kind, avatar and the other member's
            // id, so it can draw its header before loading anything.
            it.putExtra("conv", c.id);
            it.putExtra("title", Api.convoTitle(c));
            it.putExtra("kind", c.kind);
            it.putExtra("peer", c.peerId(App.myID()));
            it.putExtra("avatar", Api.convoAvatar(c));
            startActivity(it);
        } });
        // 长按菜单：分组 / 置顶 / 免打扰 / 删除会话
        row.setOnLongClickListener(new View.OnLongClickListener() {
            // Returning true stops the long press from also firing the row's tap.
            @Override public boolean onLongClick(View v) { convoMenu(c); return true; }
        });
        return card;
    }

    private void convoMenu(final Api.Convo c) {
        // Pin and mute live in Prefs, which the sort, refreshUnread, ChatInfoActivity and PushService
        // read, so muted chats drop out of the tab badge.
        final boolean pinned = Prefs.pinned(this, c.id), muted = Prefs.muted(this, c.id);
        // True only while a folder chip is selected and this chat is filed under it, which is when
        // the remove-from-folder item makes sense.
        final boolean inGroup = !selectedGroup.isEmpty()
                && ChatGroups.groupsOf(this, c.id).contains(selectedGroup);
        final java.util.List<String> items = new java.util.ArrayList<>();
        items.add("增加到分组");
        if (inGroup) items.add("移出分组");   // 只有在当前分组里才出现
        items.add(pinned ? "取消置顶" : "置顶会话");
        items.add(muted ? "取消免打扰" : "消息免打扰");
        items.add("删除会话");
        // Items are matched by their text rather than by index below, because the optional
        // remove-from-folder entry shifts the positions of the rest.
        final String[] labels = items.toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle(Api.convoTitle(c))
                .setItems(labels, new android.content.DialogInterface.OnClickListener() {
            @Override public void onClick(android.content.DialogInterface d, int which) {
                String it = labels[which];
                // Labels are compared as fixed strings here, so the entries built above and these
                // checks must use the same texts.
                if ("增加到分组".equals(it)) { pickGroup(c); }
                else if ("移出分组".equals(it)) {
                    ChatGroups.removeFrom(MainActivity.this, c.id, selectedGroup);
                    renderGroupTabs(); renderConvos(); toast("已移出分组");
                }
                else if (it.contains("置顶")) { Prefs.setPinned(MainActivity.this, c.id, !pinned); renderConvos(); }
                else if (it.contains("免打扰")) {
                    // The toast reads the old muted value, so it describes the new state;
                    // refreshUnread then recomputes the tab badge, which leaves muted chats out.
                    Prefs.setMuted(MainActivity.this, c.id, !muted); toast(muted ? "已取消免打扰" : "已设为免打扰"); refreshUnread();
                } else {
                    // 删会话只是从本地列表去掉（服务端聊天记录还在，对方再发消息重新出现）
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage("删除后这条会话从列表消失，聊天记录还在服务器上，对方再发消息会重新出现。")
                            .setNegativeButton("算了", null)
                            .setPositiveButton("删除",
                            new android.content.DialogInterface.OnClickListener() { @Override public void onClick(android.content.DialogInterface dd, int ww) {
                                // Walks backwards so that removing an item does not shift the next
                                // index and skip a duplicate id. The chat's last_time is kept in "cc",
                                // and loadConvos leaves it out until that time moves (a new message).
                                getSharedPreferences("cc", MODE_PRIVATE).edit().putString("hide_" + c.id, c.lastTime).apply();
                                for (int i = convos.size() - 1; i >= 0; i--) if (convos.get(i).id.equals(c.id)) convos.remove(i);
                                // Only the local list is redrawn; no server call is made for a
                                // deletion.
                                renderConvos();
                            } }).show();
                }
            }
        }).show();
    }

    /**
     * Short toast on this activity, used by the menus and callbacks here.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // 本地未读角标：拉未读数 → 合并到 convos。
    public void refreshUnread() {
        // The runnable reads unreadMap after Api.unread has run, so it relies on that call having
        // refreshed the map before invoking it.
        Api.unread(this, unreadMap, new Runnable() {
            @Override public void run() {
                // Sums unread over the listed chats, skipping muted ones: with chats at 3 and 5
                // unread and the 5 muted, the badge shows 3.
                int total = 0;
                for (Api.Convo c : convos) {
                    Integer uo = unreadMap.get(c.id);
                    c.unread = (uo == null) ? 0 : uo;
                    // 免打扰会话的未读不计入底部角标
                    if (!Prefs.muted(MainActivity.this, c.id)) total += c.unread;
                }
                // Redraws the list only when the messages tab is showing; the tab badge is updated
                // either way.
                if (cur == 0) renderConvos();
                setTabBadge(total);
            }
        });
    }

    // 底部"消息" tab 的未读数字角标（0 = 不显示）。
    private void setTabBadge(int unreadCount) {
        // The tab bar may not exist yet; without its icon holder there is nowhere to draw.
        if (iconWraps[0] == null) return;
        // The previous badge is always removed first, so repeated calls replace it rather than
        // stack bubbles.
        if (tabBadges[0] != null) { iconWraps[0].removeView(tabBadges[0]); tabBadges[0] = null; }
        // Zero or a negative count leaves the badge removed.
        if (unreadCount <= 0) return;
        TextView b = U.tv(this, unreadCount > 99 ? "99+" : String.valueOf(unreadCount), 9, Color.WHITE);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setGravity(Gravity.CENTER);
        b.setBackground(U.round(U.RED, 8, this));
        b.setPadding(U.dp(this, 4), 0, U.dp(this, 4), 0);
        // 15dp tall with wrap width; the negative margins push it 5dp above and 8dp right of the
        // icon, which the unclipped tab cells allow.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, U.dp(this, 15));
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.topMargin = -U.dp(this, 5); lp.rightMargin = -U.dp(this, 8);
        iconWraps[0].addView(b, lp);
        tabBadges[0] = b;
    }

    // 通讯录：两个子 tab —— 好友 / 群聊。
    private int contactTab = 0;
    /**
     * Kept so jumpToLetter can scroll the contacts list to a letter's header.
     */
    private ScrollView contactSv;
    /**
     * Rebuilt with each contacts page: quickBox holds the shortcut rows, tabRow the friends/groups
     * switch, contactList the list, indexBar the letter strip.
     */
    private LinearLayout quickBox, tabRow, contactList, indexBar;
    /**
     * Maps each letter to its header view in the current friend list; cleared and refilled by
     * every renderFriendList so stale views are not scrolled to.
     */
    private final java.util.Map<String, View> letterAnchors = new java.util.HashMap<>();
    /**
     * Centred overlay that shows the letter being touched on the index strip.
     */
    private TextView letterBubble;
    /**
     * Set by loadContactBadge; renderQuick shows them on the shortcut rows and setContactsBadge
     * turns their sum into the tab dot.
     */
    private int pendingFriends = 0, pendingGroups = 0;
    /**
     * Replaced whole by finishFriendList or resolveFriendPeople; renderFriendList reads it.
     */
    private List<Api.Person> friends = new ArrayList<>();
    /**
     * Refilled in place by loadMyGroups with only the group conversations; renderGroupList prefers
     * it over filtering convos.
     */
    private final List<Api.Convo> myGroups = new ArrayList<>();
    /**
     * Each flag blocks a second load of its kind while one is still running.
     */
    private boolean groupsLoading = false;
    private boolean friendsLoading = false;

    // 通讯录页
    private View pageContacts() {
        // Builds the contacts page: header, fixed search row, then a scrolling area of shortcuts,
        // friends/groups switch and list, with a letter strip overlaid on the right.
        LinearLayout p = U.col(this);
        p.setBackgroundColor(U.CARD);
        // 大标题 + 右上角"添加朋友"
        p.addView(U.header(this, "通讯录", null,
                U.circleBtn(this, R.drawable.ic_user_plus, new Runnable() {
                    @Override public void run() { openSearch("all"); } })));
        // 搜索栏（点开统一搜索）固定在大标题下，不跟列表滚。
        LinearLayout searchBox = U.row(this);
        searchBox.setBackgroundColor(U.CARD);
        searchBox.setPadding(U.dp(this, 16), 0, U.dp(this, 16), U.dp(this, 10));
        // The search row sits outside the scroll view, so it stays put while the list scrolls.
        searchBox.addView(U.searchField(this, "搜索 CCID / 昵称 / 群号", new Runnable() {
            @Override public void run() { startActivity(new android.content.Intent(MainActivity.this, SearchActivity.class)); } }),
                new LinearLayout.LayoutParams(-1, U.dp(this, 40)));
        p.addView(searchBox);
        // 滚动区：快捷入口（新朋友/群通知/系统公告）+ 好友/群聊切换条 + 列表；右侧叠一条 A–Z 索引栏。
        FrameLayout listWrap = new FrameLayout(this);
        ScrollView svC = new ScrollView(this);
        svC.setFillViewport(true);
        // The scroll view is kept so jumpToLetter can scroll it.
        contactSv = svC;
        LinearLayout body = U.col(this);
        body.setBackgroundColor(U.CARD);
        quickBox = U.col(this); body.addView(quickBox);
        // 好友 / 群聊切换条：跟在快捷入口下面
        LinearLayout tabWrap = U.col(this);
        tabWrap.setBackgroundColor(U.CARD);
        tabRow = U.row(this);
        tabWrap.addView(tabRow, new LinearLayout.LayoutParams(-1, -2));
        tabWrap.addView(U.bottomLine(this));
        body.addView(tabWrap, new LinearLayout.LayoutParams(-1, -2));
        // renderContacts clears and refills only this column, so the shortcuts and the switch are
        // not rebuilt on a tab change.
        contactList = U.col(this); body.addView(contactList);
        svC.addView(body);
        listWrap.addView(svC, new FrameLayout.LayoutParams(-1, -1));
        // A–Z 索引栏：靠右上，量完布局后定顶边距和高度。
        indexBar = U.col(this);
        indexBar.setGravity(Gravity.CENTER);
        indexBar.setPadding(U.dp(this, 2), U.dp(this, 2), U.dp(this, 2), U.dp(this, 2));
        // Width 22dp and wrap height; the runnable below sets the top margin and height once the
        // page has been measured.
        final FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(U.dp(this, 22), -2);
        ilp.gravity = Gravity.TOP | Gravity.RIGHT;
        ilp.rightMargin = U.dp(this, 2);
        listWrap.addView(indexBar, ilp);
        // Posted so it runs after the first layout pass, when the heights read below are no longer
        // 0.
        listWrap.post(new Runnable() { @Override public void run() {
            // 顶边距 = 搜索区 + 快捷入口 + tab 条的高度；高度撑满余下区域（至少 100dp）
            int header = searchBox.getHeight() + quickBox.getHeight() + tabWrap.getHeight();
            // The strip starts 6dp below the scroll area's header part: with a search row of 50px,
            // shortcuts of 150px and a switch of 45px, the top margin is 245px plus 6dp.
            ilp.topMargin = header + U.dp(MainActivity.this, 6);
            int avail = listWrap.getHeight() - ilp.topMargin - U.dp(MainActivity.this, 10);
            // The height fills what is left minus 10dp, but never drops below 100dp, so on a short
            // list area the strip may run past the bottom.
            ilp.height = Math.max(U.dp(MainActivity.this, 100), avail);
            indexBar.setLayoutParams(ilp);
        } });
        // 滑动定位气泡：手指按住字母栏时居中显示当前字母
        letterBubble = U.tvBold(this, "", 22, Color.WHITE);
        letterBubble.setGravity(Gravity.CENTER);
        letterBubble.setBackground(U.round(0xCC1A7DFF, 12, this));
        letterBubble.setVisibility(View.GONE);
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(U.dp(this, 62), U.dp(this, 62));
        bl.gravity = Gravity.CENTER;
        // 62dp square centred over the whole list area, hidden until a letter is touched.
        listWrap.addView(letterBubble, bl);
        p.addView(listWrap, new LinearLayout.LayoutParams(-1, 0, 1));

        // Draws first with whatever is cached, then the loads below redraw when their replies
        // arrive and cur is still 1.
        renderQuick();
        renderTabRow();
        renderContacts();
        loadFriends();
        loadMyGroups();
        loadContactBadge();   // 拉 pending 申请数 → 快捷入口角标 + 通讯录 tab 小红点
        // Also reloads conversations, because the groups tab falls back to group chats from convos
        // while loadMyGroups has not returned.
        loadConvos();
        return p;
    }

    // 快捷入口：新朋友 / 群通知 / 系统公告 + 未读角标
    private void renderQuick() {
        // Null until the contacts page exists; loadContactBadge calls this from any tab.
        if (quickBox == null) return;
        quickBox.removeAllViews();
        quickBox.setBackgroundColor(U.CARD);
        // The new-friends and group-notice rows show the pending counts; the notices row always
        // passes 0, so it never shows a number.
        quickBox.addView(quickEntry("新朋友", pendingFriends, new Runnable() {
            @Override public void run() { startActivity(new android.content.Intent(MainActivity.this, NewFriendsActivity.class)); } }));
        quickBox.addView(U.hlineInset(this, 16));
        quickBox.addView(quickEntry("群通知", pendingGroups, new Runnable() {
            @Override public void run() { startActivity(new android.content.Intent(MainActivity.this, GroupNotifyActivity.class)); } }));
        quickBox.addView(U.hlineInset(this, 16));
        quickBox.addView(quickEntry("系统公告", 0, new Runnable() {
            @Override public void run() { startActivity(new android.content.Intent(MainActivity.this, NoticesActivity.class)); } }));
        quickBox.addView(U.hlineInset(this, 16));
    }
    private View quickEntry(String title, int badge, Runnable go) {
        LinearLayout r = U.row(this);
        r.setGravity(Gravity.CENTER_VERTICAL); r.setBackgroundColor(U.CARD);
        r.setPadding(U.dp(this, 16), U.dp(this, 16), U.dp(this, 16), U.dp(this, 16));
        r.addView(U.tv(this, title, 16.8f, U.T1));
        // A count of 0 or less adds no bubble; over 99 shows "99+".
        if (badge > 0) {
            TextView bd = U.tv(this, badge > 99 ? "99+" : String.valueOf(badge), 9, Color.WHITE); bd.setGravity(Gravity.CENTER);
            bd.setBackground(U.round(U.RED, 8, this)); bd.setPadding(U.dp(this, 4), 0, U.dp(this, 4), 0);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, U.dp(this, 15)); blp.leftMargin = U.dp(this, 6); r.addView(bd, blp);
        }
        // A zero-width spacer with weight 1 takes the free space and pushes the chevron to the
        // right edge.
        r.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        r.addView(U.icon(this, R.drawable.ic_chevron_right, 18, 0xFFBFC4CC));
        U.tap(r, go); return r;
    }

    private void renderTabRow() {
        if (tabRow == null) return;
        tabRow.removeAllViews();
        tabRow.setBackgroundColor(U.CARD);
        // Only top padding is set here; the bottom line is added by the wrapper built in
        // pageContacts.
        tabRow.setPadding(0, U.dp(this, 12), 0, 0);   // 跟快捷入口留白；底部分割线由外层包裹收
        final String[] titles = {"好友", "群聊"};
        for (int i = 0; i < 2; i++) {
            // idx is copied into a final local so the tap handler below remembers which tab it
            // belongs to.
            final int idx = i; boolean on = (contactTab == idx);
            FrameLayout cell = new FrameLayout(this);
            TextView tvx = U.tvMedium(this, titles[i], 14.5f, on ? U.T1 : U.T2);
            tvx.setGravity(Gravity.CENTER);
            cell.addView(tvx, new FrameLayout.LayoutParams(-1, -1));
            if (on) {
                // 选中态：品牌色短下划线
                View ln = new View(this); ln.setBackground(U.round(U.BRAND, 2, this));
                // 厚度按 density × 2.5 取整，至少 2dp
                float dens = getResources().getDisplayMetrics().density;
                // The underline is as thick as U.dp(this, 2) or density × 2.5 rounded, whichever
                // is larger: at density 3.0 that rounds 7.5 to 8px.
                int th = Math.max(U.dp(this, 2), Math.round(dens * 2.5f));
                FrameLayout.LayoutParams ulp = new FrameLayout.LayoutParams(U.dp(this, 28), th);
                ulp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; cell.addView(ln, ulp);
            }
            U.tap(cell, new Runnable() { @Override public void run() {
                // Tapping the tab already shown does nothing; otherwise the switch and the list
                // are redrawn for the new tab.
                if (contactTab == idx) return; contactTab = idx; renderTabRow(); renderContacts(); } });
            // Both cells take equal width through weight 1 at 42dp tall.
            tabRow.addView(cell, new LinearLayout.LayoutParams(0, U.dp(this, 42), 1));
        }
    }

    // 按 tab 渲染到 contactList（好友 / 群聊）
    private void renderContacts() {
        // Null until the contacts page has been built.
        if (contactList == null) return;
        contactList.removeAllViews();
        // Only the friends list uses the letter strip, so it is hidden for the groups tab;
        // renderFriendList decides its own visibility.
        if (indexBar != null && contactTab != 0) indexBar.setVisibility(View.GONE);
        if (contactTab == 0)      renderFriendList();
        else                      renderGroupList();
    }

    // —— 共用小件 ——
    // 分区标题：浅灰底 + 小号灰字标题 + 可选的尾部文字（trailing 可空）。
    private void sectionHeader(String title, String trailing) {
        LinearLayout h = U.row(this); h.setGravity(Gravity.CENTER_VERTICAL);
        h.setBackgroundColor(U.CHAT_BG);
        h.setPadding(U.dp(this, 16), U.dp(this, 5), U.dp(this, 16), U.dp(this, 5));
        h.addView(U.tvBold(this, title, 11f, U.T3), new LinearLayout.LayoutParams(0, -2, 1));
        // A null trailing text leaves the header with just the title.
        if (trailing != null) h.addView(U.tv(this, trailing, 11f, U.T3));
        contactList.addView(h);
    }

    // —— 好友列表：按昵称首字母分组，组内按昵称排序 ——
    private void renderFriendList() {
        // Old anchors are dropped first so jumpToLetter cannot scroll to views from an earlier
        // render.
        letterAnchors.clear();
        if (indexBar != null) indexBar.setVisibility(View.GONE);   // 有好友时由 buildIndexBar 重新决定是否显示
        // An empty list shows a hint and skips the headers, footer and letter strip, which stays
        // hidden from the line above.
        if (friends.isEmpty()) {
            LinearLayout e = U.col(this); e.setGravity(Gravity.CENTER); e.setPadding(0, U.dp(this, 60), 0, 0);
            e.addView(U.tv(this, "还没有好友，点上面的搜索框加人", 14, U.T3));
            contactList.addView(e); return;
        }
        // 按昵称首字母分组（# 排最后）
        java.util.TreeMap<String, java.util.List<Api.Person>> groups = new java.util.TreeMap<>();
        for (Api.Person fp : friends) {
            // Friends are bucketed by U.initialOf of their display name; each key becomes one
            // letter header.
            String k = U.initialOf(fp.nameOr());
            java.util.List<Api.Person> list = groups.get(k); if (list == null) { list = new java.util.ArrayList<>(); groups.put(k, list); }
            list.add(fp);
        }
        // The TreeMap's natural order would put "#" first, since '#' sorts before letters, so the
        // keys are sorted again with "#" forced to the end: A, #, Z becomes A, Z, #.
        java.util.List<String> keys = new java.util.ArrayList<>(groups.keySet());
        java.util.Collections.sort(keys, new java.util.Comparator<String>() {
            @Override public int compare(String a, String b) {
                if ("#".equals(a)) return 1; if ("#".equals(b)) return -1; return a.compareTo(b); } });
        // Inside each letter, names are compared ignoring case.
        for (String k : keys) java.util.Collections.sort(groups.get(k), new java.util.Comparator<Api.Person>() {
            @Override public int compare(Api.Person a, Api.Person b) {
                return a.nameOr().compareToIgnoreCase(b.nameOr()); } });

        // The count is of all friends, not of the letters.
        sectionHeader("好友", friends.size() + " 位");
        for (final String k : keys) {
            // 分组头：字母
            LinearLayout letter = new LinearLayout(this); letter.setOrientation(LinearLayout.HORIZONTAL); letter.setGravity(Gravity.CENTER_VERTICAL);
            letter.setBackgroundColor(U.CHAT_BG); letter.setPadding(U.dp(this, 16), U.dp(this, 4), U.dp(this, 16), U.dp(this, 4));
            letter.addView(U.tvMedium(this, k, 12f, U.T3));
            contactList.addView(letter);
            // Recorded for jumpToLetter, which scrolls to this header's position.
            letterAnchors.put(k, letter);

            for (final Api.Person fp : groups.get(k)) renderFriendRow(fp);
        }

        // 底部人数汇总：低调灰字
        LinearLayout foot = U.row(this);
        // The footer repeats the total below the last row.
        foot.setGravity(Gravity.CENTER); foot.setPadding(0, U.dp(this, 14), 0, U.dp(this, 14));
        TextView ft = U.tv(this, "共 " + friends.size() + " 位好友", 12f, U.T3);
        ft.setGravity(Gravity.CENTER);
        foot.addView(ft);
        contactList.addView(foot);

        // 右侧字母快速导航：按实际有的 key 建
        buildIndexBar(keys);
    }

    // 右侧字母索引栏：每个实际存在的首字母一格，少于两组时不显示。
    private void buildIndexBar(java.util.List<String> keys) {
        if (indexBar == null) return;
        indexBar.removeAllViews();
        // With fewer than two letters the strip is hidden, since it would only offer one jump
        // target.
        if (keys.size() < 2) { indexBar.setVisibility(View.GONE); return; }   // 只有一组没法滑，不占地
        indexBar.setVisibility(View.VISIBLE);
        for (int i = 0; i < keys.size(); i++) {
            final String k = keys.get(i);
            TextView ch = U.tvMedium(this, k, 10.5f, U.T3);
            ch.setGravity(Gravity.CENTER);
            ch.setPadding(0, U.dp(this, 1), 0, U.dp(this, 1));
            // One cell per letter actually present, in the same order as the list's headers.
            indexBar.addView(ch, new LinearLayout.LayoutParams(-1, -2));
            // 按下/拖动即跳到对应分组并显示气泡；松手关气泡
            ch.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent ev) {
                    // DOWN and MOVE on a letter jump to it; UP and CANCEL hide the bubble.
                    // Returning true consumes every event, so the scroll view beneath does not
                    // start scrolling from the strip.
                    if (ev.getAction() == MotionEvent.ACTION_DOWN
                            || ev.getAction() == MotionEvent.ACTION_MOVE) jumpToLetter(k);
                    if (ev.getAction() == MotionEvent.ACTION_UP
                            || ev.getAction() == MotionEvent.ACTION_CANCEL)
                        if (letterBubble != null) letterBubble.setVisibility(View.GONE);
                    return true;
                } });
        }
    }

    private void jumpToLetter(String k) {
        final View anchor = letterAnchors.get(k);
        // Nothing happens when the letter has no header in the current list or the page was never
        // built.
        if (anchor == null || contactSv == null) return;
        if (letterBubble != null) { letterBubble.setText(k); letterBubble.setVisibility(View.VISIBLE); }
        // 等布局完成再量位置：字母头的 top 相对 contactList，再加上 contactList 在滚动内容里的偏移。
        contactSv.post(new Runnable() { @Override public void run() {
            // The anchor's top is relative to contactList, so contactList's own top is added and
            // 6dp taken off: 400 + 1200 − 18 scrolls to 1582px; the max keeps the target at 0 or
            // more.
            contactSv.smoothScrollTo(0, Math.max(0, contactList.getTop() + anchor.getTop() - U.dp(MainActivity.this, 6))); } });
    }

    // 单条好友：头像 + 昵称行 + CCID 行，点开私聊
    private void renderFriendRow(final Api.Person fp) {
        LinearLayout row = U.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(U.dp(this, 16), U.dp(this, 10), U.dp(this, 16), U.dp(this, 10));
        row.setBackgroundColor(U.CARD);
        U.Avatar av = U.avatarSq(this, 42);
        // Only a membership that vipAlive reports as current gets the gold ring.
        if (fp.vipAlive()) av.setRing(U.GOLD, 1.6f);   // 有效期内的会员戴金环
        // The avatar comes from Api.avatarUrl at 140dp.
        Img.into(Api.avatarUrl(fp), av, U.dp(this, 140));
        row.addView(av);
        LinearLayout mid = U.col(this);
        mid.setPadding(U.dp(this, 12), 0, 0, 0);
        // 行1：昵称 + 等级/VIP 徽章
        mid.addView(U.nameLine(this, fp.nameOr(), fp, 16.8f, U.T1, 9.5f));
        // 行2：CCID 小字，红名用红色
        String ccid = fp.ccid();
        // Friends with no CCID get no second line, so their row is only the name.
        if (!ccid.isEmpty()) {
            // redName switches the CCID text from grey to red.
            TextView acc = U.tv(this, "CCID " + ccid, 12.32f, fp.redName ? U.RED : U.T3);
            acc.setPadding(0, U.dp(this, 3), 0, 0);
            mid.addView(acc);
        }
        row.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));
        U.tap(row, new Runnable() { @Override public void run() {
            // Opens or creates the direct chat with this friend, using the display name as the
            // title.
            openDirect(fp.id, fp.nameOr());
        } });
        contactList.addView(row);
        // 70 = 16 padding + 42 avatar + 12, so the divider starts under the name.
        contactList.addView(U.hlineInset(this, 70));   // 16 边距 + 42 头像 + 12
    }

    // —— 群聊列表：从会话列表里挑出群 ——
    private void loadMyGroups() {
        // Same convos-lite request as loadConvos but with its own flag and list, keeping group
        // chats only; convos is left alone.
        if (groupsLoading) return;
        groupsLoading = true;
        Api.get("/api/jy/convos-lite?page=1&perPage=200", new Api.Cb() {
            @Override public void done(int code, org.json.JSONObject j, String err) {
                groupsLoading = false;
                // On failure myGroups keeps its previous contents.
                if (code != 200) return;
                List<Api.Convo> all = Api.convos(j);
                myGroups.clear();
                for (Api.Convo c : all) if (c.isGroup()) myGroups.add(c);
                // Redraws only while the groups tab of the contacts page is showing.
                if (contactTab == 1) renderContacts();
            }
        });
    }

    // 渲染本地聊天分组：分区头 + 每个分组一行（"分"字头像 + 分组名 + 聊天数）。
    private void renderChatGroups() {
        java.util.List<ChatGroups.Group> gs = ChatGroups.all(this);
        if (gs.isEmpty()) {
            LinearLayout e = U.col(this); e.setGravity(Gravity.CENTER); e.setPadding(0, U.dp(this, 60), 0, 0);
            e.addView(U.tv(this, "还没有分组", 14, U.T3));
            TextView tip = U.tv(this, "去消息页右上角「+」→ 添加分组", 12.32f, U.T3);
            tip.setPadding(0, U.dp(this, 6), 0, 0);
            e.addView(tip);
            contactList.addView(e); return;
        }
        sectionHeader("我的分组", gs.size() + " 个");
        for (final ChatGroups.Group g : gs) {
            int n = 0; for (Api.Convo c : convos) if (ChatGroups.groupsOf(this, c.id).contains(g.id)) n++;
            LinearLayout row = U.row(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(U.dp(this, 16), U.dp(this, 12), U.dp(this, 16), U.dp(this, 12));
            row.setBackgroundColor(U.CARD);
            FrameLayout fav = new FrameLayout(this);
            fav.setBackground(U.round(0x1A1A7DFF, 11, this));
            TextView ft = U.tvMedium(this, "分", 17f, U.BRAND); ft.setGravity(Gravity.CENTER);
            fav.addView(ft, new FrameLayout.LayoutParams(-1, -1));
            row.addView(fav, new LinearLayout.LayoutParams(U.dp(this, 42), U.dp(this, 42)));
            LinearLayout mid = U.col(this); mid.setPadding(U.dp(this, 12), 0, 0, 0);
            mid.addView(U.tvMedium(this, g.name, 16.8f, U.T1));
            TextView sub = U.tv(this, n + " 个聊天", 12.32f, U.T3); sub.setPadding(0, U.dp(this, 3), 0, 0);
            mid.addView(sub);
            row.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));
            contactList.addView(row);
            contactList.addView(U.hlineInset(this, 70));
        }
    }

    private void renderGroupList() {
        // 优先用 loadMyGroups 拉到的群；还没拉到就从会话列表里筛群兜底。
        java.util.List<Api.Convo> src = new java.util.ArrayList<>(myGroups);
        // Used while loadMyGroups has found no groups; if both are empty the hint below is shown.
        if (src.isEmpty()) for (Api.Convo c : convos) if (c.isGroup()) src.add(c);
        if (src.isEmpty()) {
            LinearLayout e = U.col(this); e.setGravity(Gravity.CENTER); e.setPadding(0, U.dp(this, 60), 0, 0);
            e.addView(U.tv(this, "还没有群聊，去「我的群聊」建一个", 14, U.T3));
            contactList.addView(e); return;
        }
        // 分两节：owner 是我 = 我创建的群，其余 = 我加入的群（管理员的排前）。
        final String me = App.myID();
        java.util.List<Api.Convo> mine = new java.util.ArrayList<>(), joined = new java.util.ArrayList<>();
        // A chat counts as created by me only when its owner is non-empty and equal to my id, so
        // an empty owner always lands in joined.
        for (Api.Convo c : src) { if (!c.owner.isEmpty() && c.owner.equals(me)) mine.add(c); else joined.add(c); }
        java.util.Collections.sort(mine, new java.util.Comparator<Api.Convo>() {
            @Override public int compare(Api.Convo a, Api.Convo b) {
                // Created groups are ordered by plain title comparison, which is case-sensitive.
                return Api.convoTitle(a).compareTo(Api.convoTitle(b)); } });
        java.util.Collections.sort(joined, new java.util.Comparator<Api.Convo>() {
            @Override public int compare(Api.Convo a, Api.Convo b) {
                boolean am = a.admins.contains(me), bm = b.admins.contains(me);
                if (am != bm) return am ? -1 : 1; return Api.convoTitle(a).compareTo(Api.convoTitle(b)); } });
        // 节头尾部显示 已有数/配额（配额取自 VipRights）
        final VipRights rts = VipRights.of(this);
        if (!mine.isEmpty()) {
            // The counter shows created groups against the sum of two quotas from VipRights: 3
            // created with superGroups 2 and diamondGroups 1 shows "3/3".
            groupSectionHeader("我创建的群", mine.size() + "/" + (rts.superGroups + rts.diamondGroups), createdCollapsed,
                    new Runnable() { @Override public void run() { createdCollapsed = !createdCollapsed; renderContacts(); } });
            // A collapsed section keeps its header so the arrow can expand it again.
            if (!createdCollapsed) for (Api.Convo c : mine) groupRow(c, false);
        }
        if (!joined.isEmpty()) {
            // Joined groups are counted against rts.joinGroups.
            groupSectionHeader("我加入的群", joined.size() + "/" + rts.joinGroups, joinedCollapsed,
                    new Runnable() { @Override public void run() { joinedCollapsed = !joinedCollapsed; renderContacts(); } });
            if (!joinedCollapsed) for (Api.Convo c : joined) {
                boolean iAdmin = c.admins.contains(me);   // 我是管理员的群标"管理"
                // The admin flag only adds the badge on the row; it does not change what tapping
                // does.
                groupRow(c, iAdmin);
            }
        }
    }
    // 节头（可折叠）：箭头 + 标题 + 数量
    private boolean createdCollapsed = false, joinedCollapsed = false;
    private void groupSectionHeader(String title, String count, boolean collapsed, Runnable onToggle) {
        LinearLayout r = U.row(this); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackgroundColor(U.CARD); r.setPadding(U.dp(this, 16), U.dp(this, 14), U.dp(this, 16), U.dp(this, 10));
        // The arrow reflects the flag passed in; the toggle runnable flips the field and rebuilds
        // the whole list.
        TextView arr = U.tv(this, collapsed ? "▶" : "▼", 11f, 0xFF9AA3AF);
        arr.setPadding(0, 0, U.dp(this, 10), 0); r.addView(arr);
        r.addView(U.tvMedium(this, title, 16.5f, U.T1), new LinearLayout.LayoutParams(0, -2, 1));
        // A null count leaves the header without a number.
        if (count != null) r.addView(U.tv(this, count, 13f, 0xFFB0B6BF));
        U.tap(r, onToggle);
        contactList.addView(r);
    }

    // 群行：方头像 + 群名 + 徽章 + 群 ID 灰字
    private void groupRow(final Api.Convo c, boolean admin) {
        LinearLayout row = U.row(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(U.dp(this, 16), U.dp(this, 10), U.dp(this, 16), U.dp(this, 10));
        row.setBackgroundColor(U.CARD);
        U.Avatar av = U.avatarSq(this, 42);
        Img.into(Api.convoAvatar(c), av, U.dp(this, 140));
        row.addView(av);
        LinearLayout mid = U.col(this); mid.setPadding(U.dp(this, 12), 0, 0, 0);
        LinearLayout nameLine = U.row(this); nameLine.setGravity(Gravity.CENTER_VERTICAL);
        // 群类型：diamond/至尊群/钻石群 出「尊」徽，platinum/超级群/铂金群 出「超」徽
        final String gt0 = c.groupType == null ? "" : c.groupType;
        // English type names are compared lower-cased, while the escaped strings are compared
        // against the raw value.
        final String gLow = gt0.toLowerCase();
        boolean diamondGrp = "diamond".equals(gLow) || "\u81f3\u5c0a\u7fa4".equals(gt0) || "\u94bb\u77f3\u7fa4".equals(gt0);
        boolean platinumGrp = "platinum".equals(gLow) || "\u8d85\u7ea7\u7fa4".equals(gt0) || "\u94c2\u91d1\u7fa4".equals(gt0);
        TextView nm = U.tvMedium(this, Api.convoTitle(c), 16.8f, U.T1);
        nm.setMaxLines(1); nm.setEllipsize(TextUtils.TruncateAt.END);
        nameLine.addView(nm, new LinearLayout.LayoutParams(-2, -2));
        // The lucky badge is added before the type badge; diamond is checked first, so a group
        // never gets both type badges.
        if (c.lucky()) nameLine.addView(U.luckyBadge(this, 15));
        if (diamondGrp) nameLine.addView(U.badge(this, "尊", 0xFF7C3AED, 9f));
        else if (platinumGrp) nameLine.addView(U.badge(this, "超", 0xFFC9922E, 9f));
        // 只有我是管理员才显示"管理"
        if (admin) nameLine.addView(U.badge(this, "管理", U.BRAND, 9f));
        mid.addView(nameLine);
        // Shows the group number when there is one, otherwise the conversation id.
        TextView gid = U.tv(this, "ID: " + (c.groupNo.isEmpty() ? c.id : c.groupNo), 12.32f, U.T3);
        gid.setPadding(0, U.dp(this, 3), 0, 0);
        mid.addView(gid);
        row.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));
        U.tap(row, new Runnable() { @Override public void run() {
            android.content.Intent it = new android.content.Intent(MainActivity.this, ChatActivity.class);
            // Unlike convoRow, no peer extra is passed, since a group has no single other member.
            it.putExtra("conv", c.id); it.putExtra("title", Api.convoTitle(c));
            it.putExtra("kind", c.kind); it.putExtra("avatar", Api.convoAvatar(c));
            startActivity(it);
        } });
        contactList.addView(row);
        contactList.addView(U.hlineInset(this, 70));
    }

    // 通讯录 pending 角标：收到的待处理好友申请 + 待处理群邀请/入群申请 → 快捷入口计数 + 通讯录 tab 小红点。
    private void loadContactBadge() {
        String me = App.myID();
        // Without my id no request can be filtered, so both counts keep their previous values.
        if (me.isEmpty()) return;
        // Only the 80 newest requests sent to me are fetched, so pending ones older than those are
        // not counted.
        Api.get("/api/collections/friend_requests/records?perPage=80&sort=-created&filter=" + Api.enc("(to_user='" + me + "')"),
                new Api.Cb() { @Override public void done(int code, org.json.JSONObject j, String err) {
                    org.json.JSONArray items = j == null ? null : j.optJSONArray("items");
                    int n = 0;
                    if (code == 200 && items != null)
                        for (int i = 0; i < items.length(); i++) {
                            org.json.JSONObject it = items.optJSONObject(i);
                            // Only items whose status is exactly "pending" count; accepted or
                            // declined requests sent to me are skipped.
                            if (it != null && "pending".equals(Api.str(it, "status"))) n++;
                        }
                    // A failed request also lands here with n = 0, clearing the friend count.
                    pendingFriends = n; renderQuick(); setContactsBadge();
                } });
        // 待处理群通知 = 发给我的群邀请数 + 收件箱里 pending 的申请数。
        Api.get("/api/jy/my-pending-invites", new Api.Cb() { @Override public void done(int c, org.json.JSONObject jj, String e) {
            // Every returned invite counts, with no status check; a missing list counts as 0.
            int inv = (jj == null || jj.optJSONArray("items") == null) ? 0 : jj.optJSONArray("items").length();
            // The applies call runs inside the invites callback, so both numbers are known when
            // the sum is set: 2 invites and 1 pending application give 3.
            Api.post("/api/jy/my-applies", new org.json.JSONObject(), new Api.Cb() { @Override public void done(int c2, org.json.JSONObject j2, String e2) {
                org.json.JSONArray inbox = j2 == null ? null : j2.optJSONArray("inbox");
                int app = 0;
                if (inbox != null) for (int i = 0; i < inbox.length(); i++) { org.json.JSONObject it = inbox.optJSONObject(i);
                    if (it != null && "pending".equals(Api.str(it, "status"))) app++; }
                // Each call rebuilds the shortcut rows and the tab dot from the current counts.
                pendingGroups = inv + app; renderQuick(); setContactsBadge();
            } });
        } });
    }
    // 底部 tab 图标的外层容器与各自的角标（角标叠在图标右上）
    private final View[] tabBadges = new View[4];
    /**
     * Icon holders of the four tabs, filled by buildTabBar; the badge methods add their bubbles
     * into these.
     */
    private final FrameLayout[] iconWraps = new FrameLayout[4];
    // 通讯录 tab 角标：只用红色小圆点，不显示数字。
    private void setContactsBadge() {
        // Friend requests and group notices are summed; any positive total shows the same dot,
        // with no number.
        int n = pendingFriends + pendingGroups;
        if (iconWraps[1] == null) return;
        // The old dot is removed first, so a zero total after pending items were handled clears
        // it.
        if (tabBadges[1] != null) { iconWraps[1].removeView(tabBadges[1]); tabBadges[1] = null; }
        if (n <= 0) return;
        View dot = new View(this); dot.setBackground(U.round(U.RED, 4, this));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(U.dp(this, 8), U.dp(this, 8));
        // An 8dp dot pushed 1dp up and 2dp right past the icon's top corner.
        lp.gravity = Gravity.TOP | Gravity.END; lp.topMargin = -U.dp(this, 1); lp.rightMargin = -U.dp(this, 2);
        iconWraps[1].addView(dot, lp); tabBadges[1] = dot;
    }

    // 拉好友：先确保知道自己的 id，再分页拉好友记录
    private void loadFriends() {
        // The flag stays set through the chain of page and card requests and is cleared at each
        // point where the chain ends.
        if (friendsLoading) return;
        friendsLoading = true;
        String me = App.myID();
        // Friends are filtered by my id, so without one the profile is fetched first and this
        // method re-entered.
        if (me.isEmpty()) {
            Api.get("/api/jy/native-me", new Api.Cb() {
                @Override public void done(int code, org.json.JSONObject j, String err) {
                    org.json.JSONObject mj = j == null ? null : j.optJSONObject("me");
                    if (code == 200 && mj != null) {
                        App.me = Api.Person.from(mj);
                        App.remember(MainActivity.this);
                    }
                    // The guard is cleared before re-entering, otherwise the recursive call would
                    // return at once on friendsLoading. Only a known id re-enters: a failed
                    // request ends here, and the next visit to the tab loads again.
                    friendsLoading = false;
                    if (!App.myID().isEmpty()) loadFriends();
                }
            });
            return;
        }
        // A LinkedHashMap keeps friends in the order the pages arrive, newest first by
        // sort=-created, and ignores repeats.
        loadFriendPages(me, 1, new java.util.LinkedHashMap<String, String>());
    }

    // 分页拉好友记录（每页 200，最多 10 页），按好友 id 去重并记下 friend_name
    private void loadFriendPages(final String me, final int page, final java.util.LinkedHashMap<String, String> acc) {
        // Each page holds up to 200 friend records where user is me.
        Api.get("/api/collections/friends/records?perPage=200&page=" + page + "&sort=-created&filter="
                + Api.enc("(user='" + me + "')"), new Api.Cb() {
            @Override public void done(int code, org.json.JSONObject j, String err) {
                // A failed page ends the chain; friends collected so far are still resolved, but
                // with none the old friends list stays as it was.
                if (code != 200) {
                    friendsLoading = false;
                    if (!acc.isEmpty()) resolveFriendPeople(acc);
                    return;
                }
                org.json.JSONArray items = j == null ? null : j.optJSONArray("items");
                int got = items == null ? 0 : items.length();
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    org.json.JSONObject it = items.optJSONObject(i);
                    if (it == null) continue;
                    String fid = Api.str(it, "friend");
                    // The first record seen for a friend id wins, so a duplicate on a later page
                    // does not change the stored name.
                    if (!fid.isEmpty() && !acc.containsKey(fid)) acc.put(fid, Api.str(it, "friend_name"));
                }
                // totalItems is 0 when missing, which stops paging after the first page.
                int total = j != null ? j.optInt("totalItems", 0) : 0;
                // Another page is fetched while it is at most page 9, the last page was full and
                // fewer ids than totalItems are known. With 450 friends: 200, 400, then a page of
                // 50 ends it. The cap is 2000 records.
                if (page < 10 && got >= 200 && acc.size() < total) loadFriendPages(me, page + 1, acc);
                else resolveFriendPeople(acc);
            }
        });
    }

    // 按 200 个一批拉好友名片进 App.people，所有批次都回来后再出列表
    private void resolveFriendPeople(final java.util.LinkedHashMap<String, String> rows) {
        // Keeps the map's order, which finishFriendList uses when building the list.
        final List<String> ids = new ArrayList<>(rows.keySet());
        // No friend ids means an empty list, drawn only when the contacts tab is showing.
        if (ids.isEmpty()) {
            friendsLoading = false;
            friends = new ArrayList<>();
            if (cur == 1) renderContacts();
            return;
        }
        // A one-slot array lets the anonymous callbacks increment a shared counter.
        final int[] done = {0};
        // Rounds up: 450 ids give (450 + 199) / 200 = 3 batches of 200, 200 and 50.
        final int batches = (ids.size() + 199) / 200;
        for (int b = 0; b < batches; b++) {
            // Batch b covers ids b×200 up to the smaller of the list size and (b + 1)×200.
            List<String> part = ids.subList(b * 200, Math.min(ids.size(), (b + 1) * 200));
            try {
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("ids", new org.json.JSONArray(part));
                Api.post("/api/jy/native-people", body, new Api.Cb() {
                    @Override public void done(int code, org.json.JSONObject j, String err) {
                        org.json.JSONArray items = j == null ? null : j.optJSONArray("items");
                        if (code == 200 && items != null) for (int i = 0; i < items.length(); i++) {
                            org.json.JSONObject it = items.optJSONObject(i);
                            if (it == null) continue;
                            Api.Person p = Api.Person.from(it);
                            // Fetched cards go into the App.people cache, which finishFriendList
                            // reads; cards without an id are skipped.
                            if (!p.id.isEmpty()) App.people.put(p.id, p);
                        }
                        // Whichever reply brings the count up to the number of batches builds the
                        // list, whether or not its own request succeeded.
                        if (++done[0] >= batches) finishFriendList(ids, rows);
                    }
                });
            } catch (Exception e) {
                // A batch that could not be sent still counts as done, so the total still reaches
                // batches and the list is built.
                if (++done[0] >= batches) finishFriendList(ids, rows);
            }
        }
    }

    private void finishFriendList(List<String> ids, java.util.LinkedHashMap<String, String> rows) {
        friendsLoading = false;
        List<Api.Person> list = new ArrayList<>();
        // One entry per friend id in map order; renderFriendList sorts them by letter and name
        // later.
        for (String id : ids) {
            Api.Person p = App.people.get(id);
            if (p == null) {
                // 名片没拉到：用好友记录里的名字兜底
                p = new Api.Person();
                p.id = id;
                // A friend with no fetched card gets a bare Person holding the id and the
                // friend_name from the record, or "" when none was stored.
                p.nickname = rows.get(id) == null ? "" : rows.get(id);
            }
            list.add(p);
        }
        friends = list;
        // The new list is drawn only when the contacts tab is showing; otherwise it waits for the
        // next render.
        if (cur == 1) renderContacts();
    }

    // 打开与某人的私聊：先找已有的 direct 会话，没有就新建一个
    public void openDirect(final String peer, final String name) {
        final String me = App.myID();
        // Needs both ids; with either one empty it returns and nothing opens.
        if (me.isEmpty() || peer.isEmpty()) return;
        Api.get("/api/collections/conversations/records?perPage=10&sort=-updated&filter="
                + Api.enc("(kind='direct' && members~'" + peer + "' && members~'" + me + "')"), new Api.Cb() {
            @Override public void done(int code, org.json.JSONObject j, String err) {
                org.json.JSONArray items = j == null ? null : j.optJSONArray("items");
                if (code == 200 && items != null && items.length() > 0) {
                    String cid = Api.str(items.optJSONObject(0), "id");
                    // A match with an empty id falls through to creating a new chat.
                    if (!cid.isEmpty()) { gotConv(cid, name); return; }
                }
                try {
                    org.json.JSONObject body = new org.json.JSONObject();
                    body.put("kind", "direct");
                    body.put("title", "");
                    // A new direct chat lists me and the peer as members, with me as owner and
                    // empty title and last text.
                    body.put("members", new org.json.JSONArray().put(me).put(peer));
                    body.put("owner", me);
                    body.put("last_text", "");
                    Api.post("/api/collections/conversations/records", body, new Api.Cb() {
                        @Override public void done(int c2, org.json.JSONObject j2, String e2) {
                            String cid = Api.str(j2, "id");
                            // If creation fails, the reply has no id and nothing opens.
                            if (!cid.isEmpty()) gotConv(cid, name);
                        }
                    });
                } catch (Exception ignored) {}
            }
        });
    }

    private void gotConv(String conv, String title) {
        android.content.Intent it = new android.content.Intent(this, ChatActivity.class);
        // Only id and title are passed here, unlike the list rows, which also send kind, peer and
        // avatar.
        it.putExtra("conv", conv);
        it.putExtra("title", title);
        startActivity(it);
    }

    // 底部 tab 栏：消息 / 通讯录 / 发现 / 我的
    private LinearLayout buildTabBar() {
        LinearLayout bar = U.col(this);
        bar.setBackgroundColor(U.CARD);
        // Clipping is off on the bar, its row and each cell so the badges drawn past the icons
        // stay visible.
        bar.setClipChildren(false);
        bar.addView(U.bottomLine(this));
        LinearLayout row = U.row(this);
        row.setBackgroundColor(U.CARD);
        row.setClipChildren(false);
        final String[] titles = {"消息", "通讯录", "发现", "我的"};
        // Icons and titles are matched by index with tabs 0 to 3.
        final int[] icons = {R.drawable.ic_message_circle, R.drawable.ic_users, R.drawable.ic_compass, R.drawable.ic_user};
        for (int i = 0; i < 4; i++) {
            final int idx = i;
            LinearLayout cell = U.col(this);
            cell.setGravity(Gravity.CENTER);
            cell.setClipChildren(false);   // 未读角标用负 margin 越出图标
            FrameLayout iconWrap = new FrameLayout(this);
            ImageView iv = U.icon(this, icons[i], 25, IDLE);
            iconWrap.addView(iv, new FrameLayout.LayoutParams(U.dp(this, 25), U.dp(this, 25)));
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(U.dp(this, 25), U.dp(this, 25));
            ilp.gravity = Gravity.CENTER;
            cell.addView(iconWrap, ilp);
            // The icon holder is kept per tab for the unread bubble and the contacts dot.
            iconWraps[i] = iconWrap;
            // this.icons refers to the field; the local icons array shadows it in this method.
            this.icons[i] = iv;
            TextView tx = U.tv(this, titles[i], 10f, IDLE);
            tx.setGravity(Gravity.CENTER);
            tx.setPadding(0, U.dp(this, 3), 0, 0);
            cell.addView(tx);
            labels[i] = tx;
            // Each cell switches to its own index; the listener carries idx, not i.
            U.tap(cell, new Runnable() { @Override public void run() { switchTab(idx); } });
            U.press(cell);
            // Cells share the width through weight 1 and are TAB_H dp tall.
            row.addView(cell, new LinearLayout.LayoutParams(0, U.dp(this, TAB_H), 1));
        }
        bar.addView(row, new LinearLayout.LayoutParams(-1, U.dp(this, TAB_H)));
        return bar;
    }

    public void switchTab(int idx) {
        // Re-selecting the open tab does nothing, so its page and scroll position are kept.
        if (idx == cur) return;
        // cur is set before the page is built, so the loads started while building see their tab
        // as current.
        cur = idx;
        for (int i = 0; i < 4; i++) {
            boolean on = (i == idx);
            icons[i].setColorFilter(on ? U.BRAND : IDLE);
            labels[i].setTextColor(on ? U.BRAND : IDLE);
            labels[i].setTypeface(on ? Typeface.create("sans-serif-medium", Typeface.NORMAL) : Typeface.DEFAULT);
        }
        // The whole page is rebuilt on each switch; what survives is kept in fields such as
        // selectedGroup, contactTab, convos and friends.
        content.removeAllViews();
        View page = (idx == 0) ? pageMessages() : (idx == 1) ? pageContacts() : (idx == 2) ? DiscoverPage.build(this) : MinePage.build(this);
        content.addView(page, new FrameLayout.LayoutParams(-1, -1));
        // tab 栏盖在内容上面：页面底部留出 tab 栏 + 系统底部 inset 的高度，最后一行才能滚出来。
        page.setPadding(page.getPaddingLeft(), page.getPaddingTop(), page.getPaddingRight(), U.dp(this, TAB_H) + U.bottomInset(this));
    }

    @Override protected void onCreate(Bundle b) {
        // 先定主题再 super.onCreate
        setTheme(R.style.AppTheme);
        // The theme must be set before super.onCreate for it to apply to this window.
        super.onCreate(b);
        // Api and Img are set up before the token check, since Api.token reads the stored token.
        Api.init(this);
        Img.init(this); // 图片缓存
        Media.purgeOld(this); // 清理旧的媒体文件
        // With no token the login screen opens and this one finishes before any UI is built.
        if (Api.token().isEmpty()) { startActivity(new android.content.Intent(this, LoginActivity.class)); finish(); return; }
        U.paintTop(this, Color.WHITE);
        // 版本更新：启动检查一次（10 分钟内不重复）
        maybeCheckUpdate();
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(U.BG);
        root.setClipChildren(false);   // tab 栏的未读角标可越出栏顶
        content = new FrameLayout(this);
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        tabbar = buildTabBar();
        // tab 栏贴底，底边距先取系统底部 inset，之后随 WindowInsets 更新。
        final FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(-1, -2);
        tlp.gravity = Gravity.BOTTOM; tlp.leftMargin = 0; tlp.rightMargin = 0;
        // The bar starts lifted by the current bottom inset; the listener below moves it when the
        // insets change.
        tlp.bottomMargin = U.bottomInset(this);
        root.addView(tabbar, tlp);
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public android.view.WindowInsets onApplyWindowInsets(View v, android.view.WindowInsets i) {
                // getSystemWindowInsetBottom is called inside a try, and any Throwable leaves the
                // gap at 0.
                int gap = 0; try { gap = i.getSystemWindowInsetBottom(); } catch (Throwable ignored) {}
                if (gap < 0) gap = 0;   // 负值兜底：绝不拿负数 margin 把 tab 栏顶出屏
                // Layout params are reapplied only when the margin actually changes, which avoids
                // a new layout on every inset dispatch.
                if (tlp.bottomMargin != gap) { tlp.bottomMargin = gap; tabbar.setLayoutParams(tlp); }
                // The insets are returned untouched, so the children still receive them.
                return i;
            } });
        setContentView(root);
        // Asks the system to dispatch insets now, so the listener runs for the first layout.
        root.requestApplyInsets();
        // Builds the messages page as the first visible tab.
        switchTab(0);
        loadMe();              // 拉自己的资料
        startHeartbeat();      // 定时 ping
        // In safe mode the call engine is not bound or started, and only a toast tells the user.
        if (!Prefs.safeMode(MainActivity.this)) {   // 安全模式下不启动通话
            try {
                // Binding and watching are wrapped together, so a failure in either leaves the
                // rest of startup running.
                CallEngine.get().bind(MainActivity.this);
                CallEngine.get().startWatch(MainActivity.this);
            } catch (Throwable ignored) {}
        } else {
            toast("上次打开时崩过，这次先关掉了会议和通话，聊天照常用");
        }
    }
    private LinearLayout tabbar;
    private int navBarHeight() {
        int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : U.dp(this, 12);
    }
    private void startHeartbeat() {
        // Removing first means repeated calls keep a single ping loop rather than starting
        // parallel ones.
        beatHandler.removeCallbacks(beatTask);
        beatHandler.post(beatTask);
    }
    @Override protected void onDestroy() {
        // Stops both self-posting loops; otherwise they would keep running on the main looper
        // after this activity is gone.
        try { beatHandler.removeCallbacks(beatTask); } catch (Throwable ig) {}
        try { inviteHandler.removeCallbacks(inviteTask); } catch (Throwable ig) {}
        super.onDestroy();
    }

    @Override protected void onResume() {
        super.onResume();
        // 能走到 onResume 说明这次启动正常：清掉启动标记、连崩计数和安全模式
        try {
            // Reaching onResume counts as a good start, so the boot flag, the crash streak and
            // safe mode are all reset; each write is skipped when nothing needs changing except
            // safe mode, which is always written.
            if (Prefs.bootDirty(this)) Prefs.setBootDirty(this, false);
            if (Prefs.crashStreak(this) != 0) Prefs.setCrashStreak(this, 0);
            Prefs.setSafeMode(this, false);
        } catch (Throwable ig) {}
        // Runs on every resume, but the stored flag inside keeps it to at most one request.
        askNotifyPermission();
        PushService.ensure(this);   // 确保推送服务在跑
        // Reloads only the open tab's data; other tabs reload when they are built.
        if (cur == 0) loadConvos();
        if (cur == 1) { loadFriends(); loadMyGroups(); }   // 从新朋友 / 群通知回来：好友和群聊重拉
        // The Mine page is redrawn from cache first, then loadMe fetches fresh data and redraws it
        // again.
        if (cur == 3) { MinePage.refresh(this); loadMe(); }
        checkNotice();              // 系统公告：进前台检查一次
        // Runs on every tab, so the contacts dot updates even while another tab is open.
        loadContactBadge();         // 新朋友 / 群通知 pending 角标：回前台即拉
        // Restarts the invite loop, which runs once right away and then every 8 seconds until
        // onDestroy.
        startMeetingInviteWatch();  // 群会议邀请：回前台立刻拉一轮
        maybeCheckUpdate();         // 版本检查（自带 10 分钟节流）
    }
    // Android 13+ 通知权限：没授权时请求一次，问过就记在 cc_push 里，不再重复打扰。
    private void askNotifyPermission() {
        try {
            // Before SDK 33 notifications need no runtime permission, so nothing is asked.
            if (android.os.Build.VERSION.SDK_INT < 33) return;
            if (checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
            android.content.SharedPreferences sp = getSharedPreferences("cc_push", MODE_PRIVATE);
            if (sp.getBoolean("asked", false)) return;
            // The flag is saved before the request, so the dialog is shown at most once per
            // install, whatever the answer.
            sp.edit().putBoolean("asked", true).apply();
            // 9001 is the request code; no onRequestPermissionsResult handling appears in this
            // class.
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 9001);
        } catch (Throwable ig) {}
    }

    // 系统公告：界面就绪后交给 NoticeCenter 检查。
    private void checkNotice() {
        // Posted on content so NoticeCenter runs after the current layout, with the page on
        // screen.
        content.post(new Runnable() { @Override public void run() { NoticeCenter.check(MainActivity.this); } });
    }

    // —— 群会议邀请：每 8 秒拉一次 /api/jy/meeting-invites，有新邀请就弹窗询问，点"加入"才进会；点过"忽略"的不再弹。
    private final android.os.Handler inviteHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Ids of invites the user chose to ignore; held in memory only, so they are forgotten when the
     * activity is destroyed.
     */
    private final java.util.Set<String> dismissedInvites = new java.util.HashSet<>();
    /**
     * Set while an invite dialog is open, so the next poll does not stack a second one.
     */
    private boolean inviteDialogShowing = false;
    private final Runnable inviteTask = new Runnable() {
        // Checks, then re-posts itself 8000 ms later; the check's own failures are caught inside,
        // so the loop continues.
        @Override public void run() { checkMeetingInvites(); inviteHandler.postDelayed(this, 8000); }
    };
    private void startMeetingInviteWatch() {
        // Removing first keeps a single invite loop even though every onResume calls this.
        inviteHandler.removeCallbacks(inviteTask);
        inviteHandler.post(inviteTask);
    }
    private void checkMeetingInvites() {
        try {
            // 会议中（state 2）不打扰；弹窗已在显示时也不再叠
            if (MeetingEngine.get().state == MeetingEngine.IN) return;
            if (isFinishing()) return;
            Api.get("/api/jy/meeting-invites", new Api.Cb() {
                @Override public void done(int code, org.json.JSONObject j, String err) {
                    // A failed request or an empty list is silently ignored until the next poll.
                    if (code != 200 || j == null) return;
                    org.json.JSONArray arr = j.optJSONArray("list");
                    if (arr == null || arr.length() == 0) return;
                    org.json.JSONObject o = arr.optJSONObject(0);   // 只看第一条邀请
                    if (o == null) return;
                    final String mid = o.optString("id", ""), group = o.optString("group", "");
                    String host = o.optString("host", "群成员"), title = o.optString("title", "群会议");
                    int n = o.optInt("count", 0);
                    // An invite without an id, an ignored one, or any while a dialog is open is
                    // skipped; the next poll checks again.
                    if (mid.isEmpty() || dismissedInvites.contains(mid) || inviteDialogShowing) return;
                    inviteDialogShowing = true;
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(host + " 邀请你加入会议")
                            .setMessage(title + (n > 0 ? " · " + n + " 人在里面" : ""))
                            .setNegativeButton("忽略", new android.content.DialogInterface.OnClickListener() {
                                @Override public void onClick(android.content.DialogInterface d, int w) {
                                    // Ignoring records the id, so that meeting is not offered
                                    // again while this activity lives.
                                    dismissedInvites.add(mid); inviteDialogShowing = false; }
                            })
                            .setPositiveButton("加入", new android.content.DialogInterface.OnClickListener() {
                                @Override public void onClick(android.content.DialogInterface d, int w) {
                                    // The flag is dropped before joining, so a failed join still
                                    // lets later invites show.
                                    inviteDialogShowing = false;
                                    // Joining and opening the meeting screen are done together
                                    // inside a catch, so a failure opens nothing.
                                    try { MeetingEngine.get().join(MainActivity.this, mid, group);
                                        MeetingActivity.open(MainActivity.this); } catch (Throwable ig) {}
                                }
                            })
                            // 点外面关掉弹窗时也要放下标志，否则以后再也不弹
                            .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                                @Override public void onCancel(android.content.DialogInterface d) {
                                    // Cancelling does not record the id, so the same invite is
                                    // offered again on a later poll.
                                    inviteDialogShowing = false; }
                            }).show();
                }
            });
        } catch (Throwable ig) {}
    }

    // 版本检查：发现新版本弹窗；点"稍后"记下版本号，24 小时内同版本及更低版本不再提示。
    private static long lastUpdateCheckAt = 0;   // 自动检查节流：10 分钟内不重复
    /**
     * lastUpdateCheckAt is static, so the 10-minute gap holds across activity instances in the
     * same process.
     */
    private void maybeCheckUpdate() {
        long now = System.currentTimeMillis();
        // A check within 10 × 60 × 1000 ms of the last one is skipped; onCreate and onResume both
        // call this.
        if (now - lastUpdateCheckAt < 10 * 60 * 1000) return;
        lastUpdateCheckAt = now;
        Update.check(this, new Update.CheckCb() {
            @Override public void done(boolean found, String ver, int code, String notes, String url) {
                if (!found || isFinishing()) return;
                android.content.SharedPreferences sp = getSharedPreferences("cc", MODE_PRIVATE);
                int skipV = sp.getInt("skip_version", 0);
                long skipAt = sp.getLong("skip_version_at", 0);
                // A skipped version is hidden for 24 hours along with every lower code: after
                // skipping code 57, a check finding 57 stays silent that day, while 58 shows at
                // once. now is the time the check started.
                if (code <= skipV && now - skipAt < 24L * 60 * 60 * 1000) return;
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("发现新版本 " + ver)
                        .setMessage("建议更新到最新版本，用起来更快更稳。")
                        .setNegativeButton("稍后", new android.content.DialogInterface.OnClickListener() {
                            @Override public void onClick(android.content.DialogInterface d, int w) {
                                // "Later" stores the offered code and the current time in "cc",
                                // the same preferences read above.
                                getSharedPreferences("cc", MODE_PRIVATE).edit()
                                        .putInt("skip_version", code)
                                        .putLong("skip_version_at", System.currentTimeMillis()).apply();
                            }
                        })
                        .setPositiveButton("立即更新", new android.content.DialogInterface.OnClickListener() {
                            // The url from the check is downloaded in startInAppUpdate.
                            @Override public void onClick(android.content.DialogInterface d, int w) { startInAppUpdate(url); }
                        }).setCancelable(true).show();
            }
        });
    }

    // 应用内更新：没有安装未知应用的权限就先引导去开启；否则下载 APK 并显示进度，下完交给系统安装器。
    private void startInAppUpdate(final String url) {
        // Without permission to install packages, the user is sent to the setting first and the
        // update stops; they must tap update again afterwards.
        if (!Update.canInstall(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("还要开一个权限")
                    .setMessage("安卓要求允许「安装未知应用」才能覆盖安装。点「去开启」找到 CC商聊，把开关打开，回来再点一次更新就行。")
                    .setNegativeButton("稍后", null)
                    .setPositiveButton("去开启", new android.content.DialogInterface.OnClickListener() {
                        @Override public void onClick(android.content.DialogInterface d, int w) {
                            Update.askInstallPermission(MainActivity.this);
                        }
                    }).show();
            return;
        }
        final android.widget.TextView msg = new android.widget.TextView(this);
        msg.setText("正在下载更新 0%");
        msg.setPadding(U.dp(this, 22), U.dp(this, 18), U.dp(this, 22), U.dp(this, 18));
        msg.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 14);
        // A non-cancelable dialog whose text the progress callback updates; its cancel button only
        // closes the dialog.
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("正在更新").setView(msg).setCancelable(false)
                .setNegativeButton("取消", null).show();
        Update.download(this, url, new Update.ProgressCb() {
            @Override public void onProgress(final int pct) {
                // Progress may arrive off the main thread, so the text is set through
                // runOnUiThread.
                runOnUiThread(new Runnable() { @Override public void run() { msg.setText("正在下载更新 " + pct + "%"); } });
            }
            @Override public void onDone(final boolean ok, final android.net.Uri apk, final String err) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Dismissed inside a catch in case the dialog was already closed or its
                        // window is gone.
                        try { if (dlg.isShowing()) dlg.dismiss(); } catch (Throwable ig) {}
                        // A failed download shows the error text from Update, or a default message
                        // when it is empty.
                        if (!ok || apk == null) {
                            Toast.makeText(MainActivity.this,
                                    (err == null || err.isEmpty()) ? "下载失败，换个网络再试" : err, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Update.install returns false when no installer could be opened, and a
                        // long toast then says so.
                        if (!Update.install(MainActivity.this, apk)) {
                            Toast.makeText(MainActivity.this, "没能打开安装器，去官网 chat-app.example 下载试试", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

}
