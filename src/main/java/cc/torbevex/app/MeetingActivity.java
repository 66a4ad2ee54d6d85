/*
 * Draws a group meeting screen whose state lives entirely in the MeetingEngine singleton. onCreate
 * builds the view tree once, registers this page as the engine's listener and starts a one-second
 * ticker. Both the ticker and engine callbacks call render(), which reads engine fields and
 * refreshes the title, share-request bar, mic grid, inline share box, member drawer and control
 * bar. Most sections keep a string key of what they last drew and rebuild only when it changes.
 * Another member's screen share is shown by a background thread that polls ShareFrames for newer
 * JPEG frames and posts the decoded bitmaps to the UI thread.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoTrack;

/** 群会议页。会议状态都在 MeetingEngine，本页只管画它和接它的回调。 */
public class MeetingActivity extends Activity implements MeetingEngine.Listener {

    /**
     * Static so other code can ask whether the page is up without holding a reference. It is set
     * in onCreate only after the validity check passes and cleared in onDestroy.
     */
    private static boolean live = false;
    public static boolean isLive() { return live; }

    /**
     * NEW_TASK lets a non-Activity context start the page. CLEAR_TOP removes any activities above
     * an existing instance of this page instead of stacking another one on top. Any failure to
     * start is swallowed, so callers get no signal.
     */
    public static void open(Context ctx) {
        try {
            Intent it = new Intent(ctx, MeetingActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(it);
        } catch (Throwable ignored) {}
    }

    /**
     * Handler on the main looper. The ticker and the bitmaps decoded by the pull thread both go
     * through it, so all view changes happen on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout grid, controls;
    private TextView titleTv, subTv, tipTv;
    /**
     * Grid key from the last renderGrid. It starts empty, so it can never equal a real key and the
     * first render always builds the grid.
     */
    private String lastMembersKey = "";
    /**
     * Counts consecutive renders that saw IDLE; any render with a live meeting resets it to 0.
     */
    private int idleTicks = 0;

    // —— 成员抽屉（右侧）——
    private FrameLayout drawerMask;
    private LinearLayout drawerPanel, drawerList;
    private TextView drawerTitle;
    private boolean drawerOpen = false;
    /**
     * Drawer change key. toggleDrawer clears it whenever the drawer opens, so opening always
     * rebuilds the list even if nothing changed.
     */
    private String lastDrawerKey = "";

    /** 释放后置 true，之后到的画面直接丢掉 */
    private boolean renderersReleased = false;

    private FrameLayout fullShare;
    private ImageView fullImg;
    /**
     * While true, showFrame sends new frames to the full-screen image instead of the inline box,
     * and the back key closes full screen before anything else.
     */
    private boolean fullOpen = false;

    /** 每秒刷新一次页面（计时、人数、状态）。 */
    private final Runnable ticker = new Runnable() {
        // Rescheduling itself after each render makes a roughly one-second loop that runs until
        // onDestroy removes it. Because render swallows exceptions, a failing render never breaks
        // the loop.
        @Override public void run() {
            render();
            ui.postDelayed(this, 1000);
        }
    };

    /**
     * Holds the last mute, speaker, sharing, waiting and on-mic flags joined by "|". The control
     * buttons are rebuilt only when this string changes.
     */
    private String lastCtlKey = "";

    private ScrollView gridScroll;

    // —— 屏幕共享（MediaProjection）权限回调 ——
    private static final int REQ_CAP = 4113;

    @Override
    protected void onCreate(Bundle b) {
        // The validity check comes first so an idle meeting never builds views. After that the
        // order matters: build must run before setListener and render, because both the callbacks
        // and render touch the views build creates.
        super.onCreate(b);
        // 会议无效就别开，免得空白页
        try {
            // If this check itself throws, the page still opens; only a readable IDLE state or an
            // empty roomId closes it.
            if (MeetingEngine.get().state == MeetingEngine.IDLE
                || MeetingEngine.get().roomId.isEmpty()) { finish(); return; }
        } catch (Throwable ignored) {}
        // live is set only on the path that keeps the page open, so the early finish above leaves
        // it false.
        live = true;
        U.paintTop(this, Color.parseColor("#111726"));   // 状态栏着深色
        build();
        MeetingEngine.get().setListener(this);
        render();
        // The ticker's first run is posted rather than called, so render runs once directly and
        // again on the next loop pass.
        ui.post(ticker);
    }

    @Override
    protected void onDestroy() {
        // renderersReleased is raised before the images are released. Any bitmap already posted by
        // the pull thread is then dropped in showFrame instead of being set on a torn-down view.
        live = false;
        renderersReleased = true;
        ui.removeCallbacks(ticker);
        // 引擎还在但不在这页了 → 取消注册，免得收到事件摸空
        if (MeetingEngine.get().listener() == this) MeetingEngine.get().setListener(null);
        // 释放两路画面，停止拉帧
        releaseInline(); releaseFull();
        // stopPull only clears flags. The pull thread leaves its loop the next time it checks
        // pullRun, after any sleep or fetch it is in the middle of.
        stopPull();
        super.onDestroy();
    }

    // —— 底部留白 ——
    private int safeBottom() {
        getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns a fixed 6 dp that is added to the control bar's bottom padding.
        return U.dp(this, 6);
    }

    // —— 圆角底色 ——
    private android.graphics.drawable.GradientDrawable round(int color, int radius) {
        // Radius is given in dp. Large values such as 100 turn the small fixed-size buttons and
        // badges into pills or circles.
        android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(U.dp(this, radius));
        return d;
    }

    /**
     * Builds a FrameLayout holding a vertical column: top bar, share-request bar, inline share
     * box, scrolling grid, tip line and control bar. The drawer and the full-screen share are
     * added afterwards so they draw above the column. Every field render uses is assigned here.
     */
    private void build() {
        // 根是个 FrameLayout：成员抽屉、全屏共享叠在上面
        FrameLayout frame = new FrameLayout(this);
        frame.setBackground(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#1B2338"), Color.parseColor("#0D1220"),
                          Color.parseColor("#080B12")}));   // 深色渐变背景
        setContentView(frame);

        LinearLayout root = U.col(this);
        root.setPadding(0, U.dp(this, 6), 0, 0);
        // -1 is MATCH_PARENT, so the column fills the frame in both directions.
        frame.addView(root, new FrameLayout.LayoutParams(-1, -1));

        // —— 顶栏：收起（不结束会议）+ 标题 / 计时人数 + 成员按钮 ——
        LinearLayout top = U.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(U.dp(this, 12), U.dp(this, 10), U.dp(this, 12), U.dp(this, 10));

        TextView collapse = U.tv(this, "收起", 13, 0xCCFFFFFF);
        collapse.setPadding(U.dp(this, 12), U.dp(this, 7), U.dp(this, 12), U.dp(this, 7));
        collapse.setBackground(round(0x1AFFFFFF, 100));
        U.tap(collapse, new Runnable() { public void run() {
            toast("已收起，会议继续，右下角点回来");
            // Only this page closes. The engine keeps the meeting running and open() can bring the
            // page back.
            finish();   // 只关页面，会议继续
        }});
        top.addView(collapse);

        LinearLayout tc = U.col(this);
        tc.setPadding(U.dp(this, 12), 0, 0, 0);
        titleTv = U.tvBold(this, "群会议", 16, Color.WHITE);
        titleTv.setSingleLine(true);
        tc.addView(titleTv);
        subTv = U.tv(this, "00:00 · 1/100 人", 12, 0x8CFFFFFF);
        subTv.setPadding(0, U.dp(this, 2), 0, 0);
        tc.addView(subTv);
        // Zero width with weight 1 lets the title column take all the space between the collapse
        // and member buttons.
        top.addView(tc, new LinearLayout.LayoutParams(0, -2, 1));

        TextView members = U.tvBold(this, "☰", 18, Color.WHITE);
        members.setGravity(Gravity.CENTER);
        members.setBackground(round(0x1AFFFFFF, 100));
        U.tap(members, new Runnable() { public void run() { toggleDrawer(true); } });
        top.addView(members, new LinearLayout.LayoutParams(U.dp(this, 38), U.dp(this, 34)));
        root.addView(top);

        // —— 共享申请条（有人想共享屏幕时，给正在共享的人亮出来）——
        askBar = U.row(this);
        askBar.setGravity(Gravity.CENTER_VERTICAL);
        askBar.setPadding(U.dp(this, 12), U.dp(this, 9), U.dp(this, 12), U.dp(this, 9));
        askBar.setBackground(round(0x24FFCD64, 14));
        // Stays hidden until renderInner sees a pending request while you are the sharer.
        askBar.setVisibility(View.GONE);
        askTv = U.tv(this, "", 12.5f, Color.WHITE);
        askBar.addView(askTv, new LinearLayout.LayoutParams(0, -2, 1));
        TextView deny = U.tv(this, "拒绝", 12.5f, 0xB3FFFFFF);
        deny.setPadding(U.dp(this, 10), U.dp(this, 6), U.dp(this, 10), U.dp(this, 6));
        // Both buttons call the engine directly. The bar's visibility is recomputed from engine
        // fields on the next render.
        U.tap(deny, new Runnable() { public void run() { MeetingEngine.get().denyShare(); }});
        askBar.addView(deny);
        TextView agree = U.tvBold(this, "同意", 12.5f, Color.WHITE);
        agree.setPadding(U.dp(this, 12), U.dp(this, 6), U.dp(this, 12), U.dp(this, 6));
        agree.setBackground(round(0xFF18A04C, 100));
        U.tap(agree, new Runnable() { public void run() { MeetingEngine.get().approveShare(); }});
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-2, -2);
        ap.leftMargin = U.dp(this, 8);
        askBar.addView(agree, ap);
        LinearLayout askBox = U.col(this);
        askBox.setPadding(U.dp(this, 12), 0, U.dp(this, 12), U.dp(this, 6));
        askBox.addView(askBar);
        root.addView(askBox);

        // —— 屏幕共享内嵌框（小窗显示，点一下全屏）——
        shareBox = new FrameLayout(this);
        shareBox.setBackground(round(0x33000000, 14));
        // Hidden until renderShare sees someone other than you sharing while the meeting is IN.
        shareBox.setVisibility(View.GONE);
        inlineImg = new ImageView(this);
        inlineImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        inlineImg.setBackgroundColor(Color.BLACK);
        shareBox.addView(inlineImg, new FrameLayout.LayoutParams(-1, -1));
        // 画面没出来时的轻提示（首帧到之前不空白）
        shareHint = U.tv(this, "正在接收对方屏幕…", 11.5f, 0xCCFFFFFF);
        shareHint.setGravity(Gravity.CENTER);
        shareBox.addView(shareHint, new FrameLayout.LayoutParams(-1, -1));
        // 右下角“点一下全屏”角标
        TextView full = U.tv(this, "点一下全屏", 9.5f, 0xCCFFFFFF);
        full.setPadding(U.dp(this, 6), U.dp(this, 2), U.dp(this, 6), U.dp(this, 2));
        full.setBackground(round(0x66000000, 100));
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-2, -2);
        fp.rightMargin = U.dp(this, 8); fp.bottomMargin = U.dp(this, 8);
        fp.gravity = Gravity.END | Gravity.BOTTOM;
        shareBox.addView(full, fp);
        // Opens full screen only when the engine names a sharer. openFull still refuses until at
        // least one frame has arrived.
        shareBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { String s = MeetingEngine.get().sharer;
                if (s != null && !s.isEmpty()) openFull(s); }
        });
        // Fixed 190 dp height with 12 dp side margins. The FIT_CENTER image letterboxes frames of
        // any aspect ratio inside it.
        LinearLayout.LayoutParams shp = new LinearLayout.LayoutParams(-1, U.dp(this, 190));
        shp.leftMargin = U.dp(this, 12); shp.rightMargin = U.dp(this, 12);
        shp.bottomMargin = U.dp(this, 6);
        root.addView(shareBox, shp);

        // —— 网格：最多 6 个麦上的人 ——
        gridScroll = new ScrollView(this);
        gridScroll.setFillViewport(true);
        grid = U.col(this);
        grid.setPadding(U.dp(this, 10), U.dp(this, 4), U.dp(this, 10), 0);
        gridScroll.addView(grid);
        // Zero height with weight 1 makes the grid fill whatever space the fixed rows above and
        // below leave over.
        root.addView(gridScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // —— 底栏提示（听/说状态）——
        tipTv = U.tv(this, "", 12, 0x8CFFFFFF);
        tipTv.setGravity(Gravity.CENTER);
        tipTv.setPadding(0, U.dp(this, 2), 0, U.dp(this, 2));
        root.addView(tipTv);

        // —— 底部按钮条 ——
        controls = U.row(this);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(0, U.dp(this, 6), 0, U.dp(this, 10) + safeBottom());
        root.addView(controls);

        // Order sets stacking: the full-screen share is added last, so it covers the drawer and
        // its mask as well.
        buildDrawer(frame);
        buildFullShare(frame);
    }

    // —— 成员抽屉：点遮罩或 ✕ 关闭 ——
    private void buildDrawer(FrameLayout frame) {
        // The mask spans the whole frame under the panel. A tap anywhere outside the panel closes
        // the drawer.
        drawerMask = new FrameLayout(this);
        drawerMask.setBackgroundColor(0x66000000);
        drawerMask.setVisibility(View.GONE);
        drawerMask.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleDrawer(false); }});
        frame.addView(drawerMask, new FrameLayout.LayoutParams(-1, -1));

        drawerPanel = U.col(this);
        drawerPanel.setBackground(round(0xF21A2130, 18));
        drawerPanel.setPadding(U.dp(this, 14), U.dp(this, 14), U.dp(this, 14), U.dp(this, 8));
        drawerPanel.setVisibility(View.GONE);

        LinearLayout dt = U.row(this);
        dt.setGravity(Gravity.CENTER_VERTICAL);
        drawerTitle = U.tvBold(this, "会议成员", 15, Color.WHITE);
        dt.addView(drawerTitle, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = U.tv(this, "✕", 15, 0xCCFFFFFF);
        close.setGravity(Gravity.CENTER);
        U.tap(close, new Runnable() { public void run() { toggleDrawer(false); }});
        dt.addView(close, new LinearLayout.LayoutParams(U.dp(this, 30), U.dp(this, 30)));
        drawerPanel.addView(dt);

        ScrollView sv = new ScrollView(this);
        drawerList = U.col(this);
        sv.addView(drawerList);
        drawerPanel.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // The panel is 292 dp wide and pinned to the end edge. The 56 dp top margin keeps the top
        // bar visible above it.
        FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(U.dp(this, 292), -1,
                Gravity.END);
        dp.topMargin = U.dp(this, 56); dp.bottomMargin = U.dp(this, 12); dp.rightMargin = U.dp(this, 8);
        frame.addView(drawerPanel, dp);
    }

    /**
     * Visibility and the flag always change together. renderInner refreshes the list only while
     * drawerOpen is true, so a closed drawer costs nothing per tick.
     */
    private void toggleDrawer(boolean on) {
        drawerOpen = on;
        drawerMask.setVisibility(on ? View.VISIBLE : View.GONE);
        drawerPanel.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) { lastDrawerKey = ""; fillDrawer(); }
    }

    // 成员列表：头像 + 名字 + 状态，行右侧 ⋮ 点开管理菜单。
    private void fillDrawer() {
        // Reads the engine's member list and sets directly, not a copy, on the UI thread.
        MeetingEngine e = MeetingEngine.get();
        java.util.List<MeetingEngine.Member> ms = e.members;
        // 刷新键含上麦/管控权，授权变了要重画
        StringBuilder ks = new StringBuilder();
        // Each member adds uid, ':', name, then M if on mic, X if muted and H if host, then ';'.
        // Host "a" named Ann, on mic and unmuted, gives "a:AnnMH;". A final C or - records manage
        // rights.
        for (MeetingEngine.Member m : ms) ks.append(m.uid).append(':').append(m.name).append(e.micUsers.contains(m.uid) ? "M" : "").append(e.mutedUsers.contains(m.uid) ? "X" : "").append(e.hostId.equals(m.uid) ? "H" : "").append(';');
        ks.append(e.canManage ? "C" : "-");
        // Returns early when nothing in the key changed, so the per-tick call from renderInner
        // keeps existing rows and their open menus intact.
        if (ks.toString().equals(lastDrawerKey)) return;
        lastDrawerKey = ks.toString();
        // The "/6" matches the six-tile limit in renderGrid. The count itself is micUsers' full
        // size and is not capped here.
        drawerTitle.setText("会议成员 " + ms.size() + " · 上麦 " + e.micUsers.size() + "/6");
        drawerList.removeAllViews();
        for (final MeetingEngine.Member m : ms) {
            // Marks your own row. It changes the label and the menu wording and skips the
            // permission checks in memberMenu.
            final boolean isMe = m.uid.equals(App.myID());
            LinearLayout row = U.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(U.dp(this, 4), U.dp(this, 9), U.dp(this, 2), U.dp(this, 9));
            U.Avatar av = U.avatarSq(this, 36); av.setCorner(-1f);
            // Without an avatar URL, a placeholder is generated from the display name.
            if (!m.avatar.isEmpty()) Img.into(m.avatar, av); else av.setSeed(m.show());
            row.addView(av);
            LinearLayout mc = U.col(this);
            mc.setPadding(U.dp(this, 9), 0, 0, 0);
            TextView nm = U.tv(this, isMe ? m.show() + "（我）" : m.show(), 13.5f, 0xE6FFFFFF);
            nm.setSingleLine(true);
            mc.addView(nm);
            // 状态：主持人 / 麦上(已闭麦) / 未上麦
            TextView sub = U.tv(this, statusText(e, m.uid), 10.5f, 0x80FFFFFF);
            sub.setPadding(0, U.dp(this, 2), 0, 0);
            mc.addView(sub);
            row.addView(mc, new LinearLayout.LayoutParams(0, -2, 1));
            // 右侧 ⋮ 图标——点开成员管理菜单
            TextView more = U.tvBold(this, "⋮", 18, 0xB3FFFFFF);
            more.setGravity(Gravity.CENTER);
            more.setPadding(U.dp(this, 6), 0, U.dp(this, 6), 0);
            more.setOnClickListener(new View.OnClickListener() {
                // Each row captures its own member and isMe, so every ⋮ opens the menu for the row
                // it sits in.
                @Override public void onClick(View v) { memberMenu(v, m, isMe); }});
            row.addView(more, new LinearLayout.LayoutParams(U.dp(this, 34), U.dp(this, 34)));
            drawerList.addView(row, new LinearLayout.LayoutParams(-1, -2));
            View line = new View(this);
            line.setBackgroundColor(0x14FFFFFF);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 1);
            // The 46 dp left inset starts the divider near the name column rather than under the
            // avatar.
            lp.leftMargin = U.dp(this, 46);
            drawerList.addView(line, lp);
        }
    }

    // 成员名下的状态（主持人 / 麦上·已闭麦 / 未上麦）
    private String statusText(MeetingEngine e, String uid) {
        // Host on mic and muted gives "主持人 · 麦上（已闭麦）". A plain member off mic gives "未上麦". Every
        // result contains exactly one of the two mic states.
        StringBuilder s = new StringBuilder();
        if (e.hostId.equals(uid)) s.append("主持人");
        if (e.micUsers.contains(uid)) {
            if (s.length() > 0) s.append(" · ");
            s.append("麦上").append(e.mutedUsers.contains(uid) ? "（已闭麦）" : "");
        } else {
            if (s.length() > 0) s.append(" · ");
            s.append("未上麦");
        }
        return s.toString();
    }

    // 成员管理菜单：离开/踢出会议 · 上麦/下麦 · 闭麦/取消闭麦；对别人操作需要主持权
    private void memberMenu(View anchor, final MeetingEngine.Member m, boolean isMe) {
        // Menu labels and the click branches both use onMic and muted as they were when the menu
        // opened. Actions on other members require canAct, meaning manage rights or being the host
        // as seen locally.
        final MeetingEngine e = MeetingEngine.get();
        final boolean onMic = e.micUsers.contains(m.uid);
        final boolean muted = e.mutedUsers.contains(m.uid);
        PopupMenu pm = new PopupMenu(this, anchor);
        // Item ids 1 to 3 select the branch in the switch below. The third argument only sets
        // display order.
        pm.getMenu().add(0, 1, 0, isMe ? "离开会议" : "踢出会议");
        pm.getMenu().add(0, 2, 1, onMic ? "下麦" : "邀请上麦");
        pm.getMenu().add(0, 3, 2, muted ? "取消闭麦" : "闭麦");
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem it) {
                switch (it.getItemId()) {
                    case 1:
                        // Leaving yourself calls leave and closes the page. Removing someone else
                        // goes through confirmKick's dialog.
                        if (isMe) { MeetingEngine.get().leave(); finish(); }
                        else if (canAct(e)) confirmKick(m); else toast("只有主持人可以移出成员");
                        break;
                    case 2:
                        // Four cases. You on mic drop your own mic with no permission check.
                        // Someone else on mic is dropped only with canAct. You off mic join
                        // directly. Someone else off mic is sent an invitation rather than placed
                        // on mic.
                        if (onMic && isMe) MeetingEngine.get().dropMic(m.uid);
                        else if (onMic && !isMe) { if (canAct(e)) MeetingEngine.get().dropMic(m.uid); else toast("只有主持人可以安排上麦"); }
                        else if (isMe) MeetingEngine.get().joinMic();
                        else { if (canAct(e)) MeetingEngine.get().inviteMic(m.uid); else toast("只有主持人可以邀请上麦"); }
                        break;
                    case 3:
                        // You can always toggle your own mute. Toggling another member needs
                        // canAct. The new value is the opposite of the state captured when the
                        // menu opened.
                        if (isMe) MeetingEngine.get().muteUser(m.uid, !muted);
                        else if (canAct(e)) MeetingEngine.get().muteUser(m.uid, !muted);
                        else toast("只有主持人可以闭麦克风");
                        break;
                }
                return true;
            }
        });
        pm.show();
    }

    // 本地看得到的主持权（总控或是会议主持）才能对别人操作
    private boolean canAct(MeetingEngine e) { return e.canManage || App.myID().equals(e.hostId); }

    private void confirmKick(final MeetingEngine.Member m) {
        new AlertDialog.Builder(this)
            .setTitle("把 " + m.show() + " 移出会议？")
            .setNegativeButton("取消", null)
            .setPositiveButton("移出", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface di, int i) { MeetingEngine.get().kick(m.uid); }})
            .show();
    }

    // —— 共享申请条 ——
    private LinearLayout askBar;
    private TextView askTv;

    // —— 屏幕共享内嵌框（小窗显示，点一下全屏）——
    private FrameLayout shareBox;
    private ImageView inlineImg;
    private TextView shareHint;

    // —— 拉到过帧，说明对方的画面已经到了 ——
    private volatile boolean hasFrame = false;
    /** 别人在共享时亮出内嵌框并开始拉帧；自己共享或没人共享就收起。 */
    private void renderShare(MeetingEngine e) {
        // Returns early if build has not run or after onDestroy, so a late callback cannot restart
        // the pull thread.
        if (shareBox == null || renderersReleased) return;
        String sharer = e.sharer == null ? "" : e.sharer;
        // Your own share is never shown in the inline box. Your grid tile shows a placeholder
        // instead, because the frames are your own screen.
        boolean meSharing = !sharer.isEmpty() && sharer.equals(App.myID());
        // The inline box shows only while IN with a sharer other than yourself; your own share
        // is shown as a placeholder tile in the grid instead.
        boolean show = !sharer.isEmpty() && !meSharing && (e.state == MeetingEngine.IN);
        if (show) {
            shareBox.setVisibility(View.VISIBLE);
            // Safe to call on every render. startPull returns at once while the thread is already
            // running.
            startPull();
            // The waiting hint is shown again only when no frame has arrived yet. Once frames
            // flow, showFrame keeps it hidden.
            if (!hasFrame && shareHint != null) { shareHint.setText("正在接收对方屏幕…"); shareHint.setVisibility(View.VISIBLE); }
        } else {
            // Hiding clears the inline bitmap and closes full screen. The pull thread is not
            // stopped here; it idles on its own check until a share starts again.
            releaseInline();
            shareBox.setVisibility(View.GONE);
            if (fullOpen) closeFull();
        }
    }

    // —— 后台线程拉共享画面帧，解码后交给 showFrame ——
    private volatile boolean pullRun = false;
    /**
     * Passed to fetch as the last shown sequence. It is reset to 0 whenever nobody else shares, so
     * the next share starts fresh.
     */
    private volatile int pulledSeq = 0;          // 已显示的帧序号（只取比它新的）
    private Thread pullThread;

    /**
     * Two checks: the volatile read returns cheaply on most calls, and the re-check inside the
     * lock stops two racing calls from starting two threads.
     */
    private void startPull() {
        if (pullRun) return;
        synchronized (this) {
            if (pullRun) return;
            pullRun = true;
            pullThread = new Thread(new Runnable() {
                @Override public void run() {
                    while (pullRun) {
                        try {
                            MeetingEngine e = MeetingEngine.get();
                            // The thread re-reads engine state on every pass. It therefore stops
                            // fetching by itself when sharing ends or you become the sharer,
                            // without needing startPull or stopPull.
                            String sharer = e.sharer == null ? "" : e.sharer;
                            if (e.state != MeetingEngine.IN || sharer.isEmpty() || sharer.equals(App.myID())) {
                                // 没人共享 / 自己是共享者——歇着别拉
                                pulledSeq = 0; hasFrame = false;
                                Thread.sleep(400);
                                continue;
                            }
                            // The one-element array lets fetch hand a sequence back. pulledSeq
                            // moves to seq[0] only after the bytes decode to a bitmap, so an
                            // undecodable frame is requested again.
                            int[] seq = new int[]{ pulledSeq };
                            byte[] jpg = ShareFrames.fetch(ShareFrames.roomOf(e.groupId), pulledSeq, seq);
                            if (jpg != null) {
                                // Decoding happens on this background thread. Only the finished
                                // bitmap is posted to the UI thread.
                                final android.graphics.Bitmap bmp =
                                    android.graphics.BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
                                if (bmp != null) {
                                    pulledSeq = seq[0];
                                    hasFrame = true;   // 有画面了，允许开全屏
                                    ui.post(new Runnable() { @Override public void run() { showFrame(bmp); } });
                                    // After a new frame the loop fetches again without sleeping.
                                    // Delays apply only when nothing new came: 130 ms normally,
                                    // 260 ms after an exception, 400 ms while idle.
                                    continue;   // 有新帧接着拉，别等
                                }
                            }
                            Thread.sleep(130);
                        } catch (Throwable t) {
                            try { Thread.sleep(260); } catch (Throwable ignored) {}
                        }
                    }
                }
            }, "cc-pull");
            // A daemon thread does not keep the process alive on its own.
            pullThread.setDaemon(true);
            pullThread.start();
        }
    }

    /**
     * Resets the frame state along with the flag, so a later startPull begins at sequence 0 and
     * openFull again waits for a first frame.
     */
    private void stopPull() {
        pullRun = false;
        pullThread = null;
        pulledSeq = 0;
        hasFrame = false;
    }

    /** 收到一帧画面：全屏开着就推全屏，否则推内嵌小窗并收起提示字。 */
    private void showFrame(android.graphics.Bitmap bmp) {
        // Runs on the UI thread via ui.post. The released check drops frames that arrive after
        // onDestroy.
        if (renderersReleased || bmp == null) return;
        try {
            if (fullOpen) {
                if (fullImg != null) fullImg.setImageBitmap(bmp);
            } else if (inlineImg != null) {
                inlineImg.setImageBitmap(bmp);
                inlineImg.setVisibility(View.VISIBLE);
                if (shareHint != null) shareHint.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Clears the image so the inline box holds no stale bitmap while hidden.
     */
    private void releaseInline() {
        if (inlineImg != null) try { inlineImg.setImageDrawable(null); } catch (Throwable ignored) {}
    }

    // —— 全屏共享控件（点共享框展开）——
    private void buildFullShare(FrameLayout frame) {
        // Built hidden over the whole frame on a black background, so letterboxed frames blend
        // into it.
        fullShare = new FrameLayout(this);
        fullShare.setBackgroundColor(Color.BLACK);
        fullShare.setVisibility(View.GONE);
        frame.addView(fullShare, new FrameLayout.LayoutParams(-1, -1));
        fullImg = new ImageView(this);
        fullImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        fullImg.setBackgroundColor(Color.BLACK);
        fullShare.addView(fullImg, new FrameLayout.LayoutParams(-1, -1));
        // 左上角 ✕ 退全屏
        TextView x = U.tv(this, "✕", 16, Color.WHITE);
        x.setGravity(Gravity.CENTER);
        x.setBackground(round(0x66000000, 100));
        U.tap(x, new Runnable() { public void run() { closeFull(); }});
        FrameLayout.LayoutParams xp = new FrameLayout.LayoutParams(U.dp(this, 38), U.dp(this, 38), Gravity.START | Gravity.TOP);
        xp.leftMargin = U.dp(this, 16); xp.topMargin = U.dp(this, 40);
        fullShare.addView(x, xp);
        // 点画面任意处也退出
        fullShare.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { closeFull(); }});
        // Both the ✕ and a tap anywhere on the overlay call closeFull.
        TextView tip = U.tv(this, "屏幕共享 · 点画面可退出全屏", 11.5f, 0x99FFFFFF);
        tip.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams tipP = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        tipP.bottomMargin = U.dp(this, 34);
        fullShare.addView(tip, tipP);
    }

    /**
     * hasFrame is checked first, so nothing opens before a frame exists. fullImg is null only
     * after releaseFull. bringToFront lifts the overlay above anything added later.
     */
    private void openFull(String sharer) {
        if (!hasFrame) { toast("画面还没传过来，稍等一下"); return; }   // 没画面别开空全屏
        if (fullImg == null) { toast("画面已关闭，重新进会议再看"); return; }
        fullOpen = true;
        fullShare.setVisibility(View.VISIBLE);
        fullShare.bringToFront();
    }

    /**
     * Clearing the bitmap means the overlay shows black if reopened until the next frame.
     * showFrame then writes to whichever view fullOpen selects.
     */
    private void closeFull() {
        fullOpen = false;
        if (fullShare != null) fullShare.setVisibility(View.GONE);
        if (fullImg != null) try { fullImg.setImageDrawable(null); } catch (Throwable ignored) {}
    }

    /**
     * Nulling fullImg makes openFull refuse and showFrame skip the full-screen image after the
     * page is destroyed.
     */
    private void releaseFull() {
        closeFull();
        fullImg = null;
    }

    /**
     * Every caller goes through this wrapper. An exception in any section skips the rest of that
     * pass, and the next tick tries again.
     */
    private void render() {
        try { renderInner(); } catch (Throwable ignored) {}
    }

    private void renderInner() {
        MeetingEngine e = MeetingEngine.get();
        // The page closes only on the fourth consecutive idle render: counts 1 to 3 return early
        // and 4 calls finish. Any non-idle render resets the count. Extra renders from callbacks
        // or buttons also count, so closing can come sooner than four seconds.
        if (e.state == MeetingEngine.IDLE) {
            // 连续 4 次刷新都空闲才关页
            if (++idleTicks >= 4) finish();
            return;
        }
        idleTicks = 0;
        titleTv.setText(e.title == null || e.title.isEmpty() ? "群会议" : e.title);
        // Seconds are split into minutes and seconds: 125 shows "02:05 · 3/100 人 · 麦上 2/6" for
        // three members and two on mic. Minutes are not capped, so 3700 seconds shows "61:40".
        subTv.setText(String.format(Locale.CHINA, "%02d:%02d · %d/100 人 · 麦上 %d/6",
                e.seconds / 60, e.seconds % 60, e.members.size(), e.micUsers.size()));
        // 有人请求共享屏幕 → 给正在共享的人亮出申请条
        boolean askFor = App.myID().equals(e.sharer) && e.reqName != null && !e.reqName.isEmpty();
        // equals tolerates a null sharer. The bar appears only when you are the sharer and a
        // requester's name is present.
        askBar.setVisibility(askFor ? View.VISIBLE : View.GONE);
        if (askFor) askTv.setText(e.reqName + " 想共享屏幕");
        renderGrid(e);
        renderShare(e);
        if (drawerOpen) fillDrawer();   // 抽屉开着就跟着引擎刷新头像/上麦状态
        renderControls(e);
    }

    /** 麦上的人排成两列网格，正在共享的人置顶，最多 6 个；内容没变就不重画。 */
    private void renderGrid(MeetingEngine e) {
        // Works on a copy, so moving the sharer to the front and truncating never change the
        // engine's own set.
        java.util.List<String> mic = new java.util.ArrayList<String>(e.micUsers);
        String sharer = e.sharer == null ? "" : e.sharer;
        if (!sharer.isEmpty() && mic.contains(sharer)) {
            mic.remove(sharer);
            mic.add(0, sharer);   // 正在共享的人置顶，网格里一眼看出
        }
        // 只渲染前 6 个
        if (mic.size() > 6) mic = mic.subList(0, 6);
        // The key covers the sharer, the first six mic uids in order, the muted set's text and the
        // host. Changes to members' names or avatars alone do not rebuild the grid.
        String key = "s=" + sharer + "|";
        for (String uid : mic) key += uid + ",";
        key += "|" + e.mutedUsers + "|" + e.hostId;
        if (key.equals(lastMembersKey)) return;
        lastMembersKey = key;
        grid.removeAllViews();
        if (mic.size() == 0) {
            TextView empty = U.tv(this, "还没有人上麦\n点右上角 ☰ → 自己那一行 ⋮ 上麦", 12.5f, 0x80FFFFFF);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, U.dp(this, 40), 0, U.dp(this, 40));
            grid.addView(empty);
            return;
        }
        // 两列格子：人少（≤2）时格子更高；没有视频，头像占位
        int rows = (mic.size() + 1) / 2;
        for (int r = 0; r < rows; r++) {
            LinearLayout row = U.row(this);
            for (int c = 0; c < 2; c++) {
                int i = r * 2 + c;
                // The weighted empty filler keeps a lone last tile at half width instead of
                // stretching across the row.
                if (i >= mic.size()) { row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1)); continue; }
                String u = mic.get(i);
                MeetingEngine.Member who = null;
                // Linear search in which the last match wins. who stays null when the uid is not
                // in members, and the tile then falls back to the "群成员" label and seed.
                for (MeetingEngine.Member m : e.members) if (m.uid.equals(u)) who = m;
                View tile = micTile(u, who, e, sharer.equals(u));
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -1, 1);
                cp.leftMargin = U.dp(this, 4); cp.rightMargin = U.dp(this, 4);
                row.addView(tile, cp);
            }
            // Rows are 230 dp tall when there are one or two tiles and 150 dp otherwise.
            int rowH = mic.size() <= 2 ? 230 : 150;
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, U.dp(this, rowH));
            rp.bottomMargin = U.dp(this, 8);
            grid.addView(row, rp);
        }
    }

    /** 一格：麦上的人。自己共享时是占位文字；别人共享时是头像 + 角标，点一下看大屏；其余是头像占位。 */
    private View micTile(final String uid, MeetingEngine.Member who, MeetingEngine e, boolean sharing) {
        // Three looks: your own share gets a placeholder and badge; another member's share gets
        // avatar, badge and a tap to full screen; everyone else gets only the avatar.
        boolean me = uid.equals(App.myID());
        FrameLayout box = new FrameLayout(this);
        box.setBackground(round(0x14FFFFFF, 14));
        box.setClipToOutline(false);

        if (sharing && me) {
            // 自己共享：别人能看到我的屏，自己这格放个占位字
            LinearLayout ph = U.col(this);
            ph.setGravity(Gravity.CENTER);
            TextView ic = U.tv(this, "🖥", 26, Color.WHITE);
            ic.setGravity(Gravity.CENTER); ph.addView(ic);
            TextView txt = U.tv(this, "我的屏幕正在共享\n其他人都能看到", 10.5f, 0xCCFFFFFF);
            txt.setGravity(Gravity.CENTER); ph.addView(txt);
            box.addView(ph, new FrameLayout.LayoutParams(-1, -1));
            TextView badge = U.tv(this, "共享中", 9.5f, Color.WHITE);
            badge.setPadding(U.dp(this, 6), U.dp(this, 2), U.dp(this, 6), U.dp(this, 2));
            badge.setBackground(round(0xCC18A04C, 100));
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2);
            bp.leftMargin = U.dp(this, 7); bp.topMargin = U.dp(this, 7);
            box.addView(badge, bp);
        } else if (sharing) {
            // 别人在共享：铺对方头像 + “共享中”角标，点一下开全屏看对方屏
            addAvatarInner(box, who, uid, e);
            TextView badge = U.tv(this, "共享中", 9.5f, Color.WHITE);
            badge.setPadding(U.dp(this, 6), U.dp(this, 2), U.dp(this, 6), U.dp(this, 2));
            badge.setBackground(round(0xCC18A04C, 100));
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2);
            bp.leftMargin = U.dp(this, 7); bp.topMargin = U.dp(this, 7);
            box.addView(badge, bp);
            TextView hint = U.tv(this, "点一下看大屏", 9.5f, 0xCCFFFFFF);
            hint.setPadding(U.dp(this, 6), U.dp(this, 2), U.dp(this, 6), U.dp(this, 2));
            hint.setBackground(round(0x66000000, 100));
            FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(-2, -2);
            hp.rightMargin = U.dp(this, 7); hp.bottomMargin = U.dp(this, 7);
            hp.gravity = Gravity.END | Gravity.BOTTOM;
            box.addView(hint, hp);
            // Tapping the tile goes through openFull, which refuses until a frame has arrived.
            box.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openFull(uid); }});
        } else if (e.remoteVideos.containsKey(uid) && !me) {
            // 有远端视频也只显示头像
            addAvatarInner(box, who, uid, e);
        } else {
            // 无画面或自己 → 头像占位
            addAvatarInner(box, who, uid, e);
        }

        // 底部名字行：昵称白字（加阴影）+ 角标，压在格子上
        LinearLayout nm = U.row(this);
        nm.setGravity(Gravity.CENTER);
        // Your tile reads "我" when you are missing from members. Other missing members read "群成员".
        TextView name = U.tv(this, me ? (who == null ? "我" : who.show() + "（我）")
                                      : (who == null ? "群成员" : who.show()), 11.5f, 0xE6FFFFFF);
        name.setSingleLine(true);
        name.setShadowLayer(3f, 0, 1, 0xAA000000);
        nm.addView(name);
        if (e.hostId.equals(uid)) {
            TextView hb = U.tv(this, "主持", 9, 0xFFFFCD64);
            hb.setPadding(U.dp(this, 4), U.dp(this, 1), U.dp(this, 4), U.dp(this, 1));
            hb.setBackground(round(0x2EFFCD64, 100));
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-2, -2);
            hp.leftMargin = U.dp(this, 4); nm.addView(hb, hp);
        }
        if (e.mutedUsers.contains(uid)) {
            nm.addView(U.tv(this, " 🔇", 10, 0xFFFF8A80));
        }
        FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(-2, -2);
        np.bottomMargin = U.dp(this, 8);
        np.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        box.addView(nm, np);
        return box;
    }

    // 把圆形头像占位塞进格子
    private void addAvatarInner(FrameLayout box, MeetingEngine.Member who, String uid, MeetingEngine e) {
        // The 54 dp avatar is centred in a full-size column. Without an avatar URL it is seeded
        // from the name, or from "群成员" when the member is unknown.
        LinearLayout inner = U.col(this);
        inner.setGravity(Gravity.CENTER);
        U.Avatar av = U.avatarSq(this, 54); av.setCorner(-1f);
        if (who != null && !who.avatar.isEmpty()) Img.into(who.avatar, av);
        else av.setSeed(who == null ? "群成员" : who.show());
        inner.addView(av);
        box.addView(inner, new FrameLayout.LayoutParams(-1, -1));
    }

    /** 远端视频轨不存在、不是 LIVE 或读取出错时返回 null。 */
    private VideoTrack safeTrack(String uid) {
        // Returns the engine's remote track only when it exists and reports LIVE. A null or any
        // exception yields null.
        try {
            VideoTrack t = MeetingEngine.get().remoteVideos.get(uid);
            if (t == null) return null;
            if (t.state() != MediaStreamTrack.State.LIVE) return null;
            return t;
        } catch (Throwable e) { return null; }
    }


    /**
     * The buttons are rebuilt only when the key changes, but the tip line is rewritten on every
     * render.
     */
    private void renderControls(MeetingEngine e) {
        String k = e.muted + "|" + e.speakerOn + "|" + e.sharing + "|" + e.waitingShare + "|" + e.onMic();
        if (!k.equals(lastCtlKey)) { lastCtlKey = k; buildControls(e); }
        // Priority: a pending share request first, then the engine's tip, then a default that
        // depends on whether you are on mic.
        tipTv.setText(e.waitingShare ? "已请求共享屏幕，等对方同意"
                : (e.tip == null || e.tip.isEmpty() ? (e.onMic() ? "你在麦上，大家能听见你说话" : "你在旁听，点 ☰ 里的「上麦」发言") : e.tip));
    }

    /**
     * Adds five buttons in a fixed order. Their labels and colours are chosen from the engine
     * flags at build time.
     */
    private void buildControls(final MeetingEngine e) {
        controls.removeAllViews();
        final boolean onMic = e.onMic();
        // 上麦 / 静音
        controls.addView(btn(onMic ? (e.muted ? "取消静音" : "静音") : "上麦",
                onMic && e.muted ? 0xFF18A04C : (onMic ? 0x1FFFFFFF : 0xFF00B6BE),
                new Runnable() { public void run() {
                    // Calling render right after the engine action updates labels immediately
                    // instead of waiting up to a second for the ticker.
                    if (onMic) MeetingEngine.get().toggleMute(); else MeetingEngine.get().joinMic();
                    render(); }}));
        // 听筒/扬声器
        controls.addView(btn(e.speakerOn ? "扬声器" : "听筒", e.speakerOn ? 0xFFFFFFFF : 0x1FFFFFFF,
                new Runnable() { public void run() { MeetingEngine.get().toggleSpeaker(); render(); }}));
        // 共享屏幕
        controls.addView(btn(e.sharing ? "停止共享" : (e.waitingShare ? "等待同意" : "共享屏幕"),
                e.sharing ? 0xFF18A04C : 0x1FFFFFFF,
                new Runnable() { public void run() {
                    // While a request is pending, the tap only shows a reminder and does not call
                    // requestShare again.
                    if (e.waitingShare) { Toast.makeText(MeetingActivity.this, "已请求，等对方同意", Toast.LENGTH_SHORT).show(); return; }
                    MeetingEngine.get().requestShare(); render(); }}));
        // 邀请
        controls.addView(btn("邀请", 0x1FFFFFFF, new Runnable() { public void run() { inviteSheet(); }}));
        // 离开
        controls.addView(btn("离开", 0xFFF5453D, new Runnable() { public void run() {
            MeetingEngine.get().leave(); finish(); }}));
    }

    private View btn(String text, int bg, Runnable click) {
        // 白底按钮用深色字，离开键纯白字，其余近白字
        int fg = bg == 0xFFFFFFFF ? 0xFF12141E : (bg == 0xFFF5453D ? 0xFFFFFFFF : 0xF2FFFFFF);
        TextView t = U.tvBold(this, text, 11, fg);
        t.setGravity(Gravity.CENTER);
        t.setBackground(round(bg, 100));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(U.dp(this, 54), U.dp(this, 54));
        lp.leftMargin = U.dp(this, 4); lp.rightMargin = U.dp(this, 4);
        t.setLayoutParams(lp);
        U.tap(t, click);
        return t;
    }

    // —— 邀请群里还没进会议的人 ——
    private void inviteSheet() {
        // Loads the group record and offers members who are neither you nor already in the
        // meeting.
        final MeetingEngine e = MeetingEngine.get();
        Api.get("/api/collections/conversations/records/" + e.groupId, new Api.Cb() {
            @Override public void done(int code, org.json.JSONObject j, String err) {
                // A null body or a missing members array stops with a toast, regardless of the
                // error details.
                org.json.JSONArray groupMembers = j == null ? null : j.optJSONArray("members");
                if (groupMembers == null) { toast("群资料还没加载好"); return; }
                final java.util.List<String> ids = new java.util.ArrayList<String>();
                final java.util.List<String> names = new java.util.ArrayList<String>();
                final java.util.Set<String> picked = new java.util.HashSet<String>();   // 邀请弹窗里勾选的成员
                java.util.Set<String> present = new java.util.HashSet<String>();
                for (MeetingEngine.Member m : e.members) present.add(m.uid);
                for (int i = 0; i < groupMembers.length(); i++) {
                    String uid = groupMembers.optString(i);
                    // Skips empty ids, yourself and anyone present in the engine's member list, so
                    // the dialog lists only invitable people.
                    if (uid.isEmpty() || uid.equals(App.myID()) || present.contains(uid)) continue;
                    Api.Person p = App.person(uid);
                    ids.add(uid); names.add(p == null ? "群成员" : p.nameOr());
                }
                if (ids.isEmpty()) { toast("本群的人都已经在会议里了"); return; }
                // Posted to the main looper so the dialog is created on the UI thread whichever
                // thread calls done.
                ui.post(new Runnable() { @Override public void run() {
                    new AlertDialog.Builder(MeetingActivity.this).setTitle("邀请本群成员")
                        .setMultiChoiceItems(names.toArray(new String[0]), null,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                public void onClick(DialogInterface d, int idx, boolean ok) {
                                    // picked is a set, so checking and unchecking the same row
                                    // leaves at most one entry per uid.
                                    if (ok) picked.add(ids.get(idx)); else picked.remove(ids.get(idx));
                                }})
                        .setNegativeButton("取消", null)
                        .setPositiveButton("邀请", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int idx) {
                                // Nothing is sent when no one is checked. Otherwise the chosen
                                // uids go to the engine in one call.
                                if (picked.isEmpty()) return;
                                MeetingEngine.get().invite(new java.util.ArrayList<String>(picked));
                                toast("已邀请");
                            }})
                        .show();
                }});
            }});
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // —— 引擎回调：会议状态一变就重画 ——
    @Override public void onMeetingChanged() { runOnUiThread(new Runnable() {
        // runOnUiThread hops to the UI thread, because the engine may call listeners from other
        // threads.
        public void run() { render(); }}); }

    // —— 上麦邀请：主持人点了你，由你自己决定是否上麦 ——
    @Override public void onMicInvite(final String fromName) { runOnUiThread(new Runnable() {
        public void run() {
            // Skips the dialog if the page is already closing, since a dialog on a finishing
            // activity has nowhere to attach.
            if (isFinishing()) return;
            // Not cancelable, so the invite is always answered with accept or decline and the
            // engine always gets a reply.
            new AlertDialog.Builder(MeetingActivity.this)
                .setTitle("上麦邀请")
                .setMessage((fromName == null || fromName.isEmpty() ? "主持人" : fromName) + " 邀请你上麦发言")
                .setCancelable(false)
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { MeetingEngine.get().declineMic(); }})
                .setPositiveButton("同意上麦", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { MeetingEngine.get().acceptMic(); }})
                .show();
        }}); }

    // —— 屏幕共享授权：系统弹录屏授权 → 拿到后交给引擎开录屏 ——
    @Override public void onNeedScreenPermission() { runOnUiThread(new Runnable() {
        // Asks the system for screen-capture consent. The result returns to onActivityResult under
        // REQ_CAP.
        public void run() {
            try {
                MediaProjectionManager mpm = (MediaProjectionManager)
                    getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // Every failure path calls cancelScreen, so the engine is never left waiting for a
                // permission that will not come.
                if (mpm == null) { MeetingEngine.get().cancelScreen(); return; }
                startActivityForResult(mpm.createScreenCaptureIntent(), REQ_CAP);
            } catch (Throwable t) { MeetingEngine.get().cancelScreen(); }
        }}); }
    /**
     * Only a RESULT_OK with data hands the projection to the engine. A refusal or missing data
     * cancels and tells the user.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_CAP) {
            if (res == Activity.RESULT_OK && data != null) {
                // 录屏准了 → 交给引擎开始共享
                MeetingEngine.get().attachScreen(this, res, data);
            }
            else { MeetingEngine.get().cancelScreen(); toast("没有给录屏权限，共享不了"); }
        }
    }

    /**
     * Each back press undoes one layer: full screen first, then the drawer, and only then the page
     * itself.
     */
    @Override public void onBackPressed() {
        // 全屏开着先退全屏；抽屉开着先收抽屉；都没开才收起会议页（不结束会议，与收起键同义）
        if (fullOpen) { closeFull(); return; }
        // Closing the page here only collapses it, the same as the collapse button; the meeting
        // keeps running in the engine.
        if (drawerOpen) { toggleDrawer(false); return; }
        toast("已收起，会议继续，右下角点回来");
        finish();
    }
}
