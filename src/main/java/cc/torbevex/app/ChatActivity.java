/*
 * Runs one chat screen for a direct or group conversation named by the conv extra. onCreate only
 * builds views; onResume loads the conversation record, fetches the newest message page and starts
 * a three-second poll that onPause stops. Fetched and sent messages go through merge, which
 * dedupes by id, swaps in changed records and sorts by time, and render rebuilds the list from
 * that sorted state. The record fills the membership, roles and group switches that blockedWhy,
 * ruled and callsOff read before showing input, plus entries or sending. Outgoing bodies start in
 * base, which attaches any pending quote, and replies return through the shared sent callback.
 */
package cc.torbevex.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天页：单聊 / 群聊共用。extras：conv 必有；title、kind、peer、avatar 有的入口才给，缺的从会话记录补。
 * 消息走 messages 集合：新的在前分页拉，翻转后旧→新显示；前台时轮询，滑到顶再翻更早的一页。
 */
public class ChatActivity extends Activity {
    /**
     * Page size for every messages request. A page that comes back shorter than this is taken as
     * the oldest page, which clears more in fetchNewest and loadOlder.
     */
    private static final int PAGE = 30;
    /**
     * Messages collection path shared by listPath for reading, by post for plain records, and by
     * upload and uploadPath for multipart records that carry a file.
     */
    private static final String MSGS = "/api/collections/messages/records";

    /**
     * Filled from intent extras through nz, so each starts as a non-null string. loadRecord later
     * overwrites kind and, for direct chats, peer from the server record. It sets avatar only when
     * the extra left it empty, and replaces title once profiles are loaded.
     */
    private String conv = "", title = "", kind = "", peer = "", avatar = "";
    /**
     * owner is compared with App.myID() for manager rights, role badges and the owner-only plus
     * entry. notice is the group announcement text that drawNotice shows.
     */
    private String owner = "", notice = "";
    /**
     * member starts true so the input row is usable before the record arrives. loadRecord sets it
     * false on a 403 or 404 reply, or when my id is not in members. mutedMe and dismissed feed
     * blockedWhy.
     */
    private boolean noticePinned = false, dismissed = false, member = true, mutedMe = false;
    /**
     * Cleared and refilled in place by loadRecord, so the same list objects stay referenced by
     * callGroup, manager and row.
     */
    private final List<String> members = new ArrayList<String>(), admins = new ArrayList<String>();
    /**
     * Parsed from JSON-string fields of the record by obj, which yields an empty object for
     * missing or malformed text, so lookups on them never face null.
     */
    private JSONObject nicknames = new JSONObject(), manage = new JSONObject();

    /**
     * msgs holds every loaded message, kept sorted oldest to newest by merge. ids mirrors their
     * ids, so merge can tell a new message from an update without scanning the list.
     */
    private final List<Api.Msg> msgs = new ArrayList<Api.Msg>();
    private final Set<String> ids = new HashSet<String>();
    /**
     * page is the deepest page loadOlder has fetched; fetchNewest reads page 1 and leaves it
     * alone. more drops to false once a short page shows there is no older history. loadingOld
     * stops a second older-page request while one is out. front is true between onResume and
     * onPause.
     */
    private int page = 1;
    private boolean more = true, loadingOld = false, front = false;
    /**
     * Message being replied to. base copies its quoteText into each outgoing record, and post,
     * upload and sendPicked clear it right after building the body.
     */
    private Api.Msg quoting = null;

    /**
     * Main-thread handler that drives the poll and the retry loops in callGroup and meeting, and
     * hands results from worker threads back to the views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout root, list, inputBox, plusPanel, emojiPanel, quoteBar;
    private ScrollView scroll;
    private TextView titleTv, noticeBar, bannerBar, blockBar, sendBtn, voiceBtn;
    private EditText edit;
    /**
     * rec is non-null only while the voice button is held. recAt is when recording began; stopRec
     * uses it to reject holds under 800 ms.
     */
    private Media.Recorder rec;
    private long recAt = 0;

    /**
     * Each touch goes to U.swipeBackTrack first and is then dispatched as usual, so child views
     * still receive it.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) { U.swipeBackTrack(this, ev); return super.dispatchTouchEvent(ev); }

    /**
     * Builds the view tree from top to bottom: title bar, notice strip, meeting banner, the
     * weighted message scroll area, quote bar, block bar, input row, then the emoji and plus
     * panels. No network call happens here; data arrives through onResume.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // nz turns absent extras into empty strings, so later equals and isEmpty calls on these
        // fields cannot hit null.
        conv = nz(getIntent().getStringExtra("conv")); title = nz(getIntent().getStringExtra("title"));
        kind = nz(getIntent().getStringExtra("kind")); peer = nz(getIntent().getStringExtra("peer"));
        avatar = nz(getIntent().getStringExtra("avatar"));
        App.hydrate(this);
        // With ADJUST_RESIZE the window shrinks for the keyboard, so the weighted scroll area gets
        // smaller instead of the keyboard covering the input row.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        U.paintTop(this, U.CARD);

        root = U.col(this);
        root.setBackgroundColor(U.BG);
        root.addView(bar());
        noticeBar = strip(U.BRAND_SOFT, U.BRAND);
        root.addView(noticeBar);
        // Second strip, in green, for the meeting banner; drawBanner fills and shows it.
        bannerBar = strip(Color.parseColor("#EAF8F0"), Color.parseColor("#13A05F"));
        root.addView(bannerBar);

        scroll = new ScrollView(this);
        // fillViewport lets the list stretch to full height when there are few messages, which
        // leaves room for the empty-state text.
        scroll.setFillViewport(true);
        list = U.col(this);
        list.setPadding(0, U.dp(this, 6), 0, U.dp(this, 10));
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        // 滑到顶就翻更早的一页
        scroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            // oy > 0 requires that the view moved up to the top from lower down. Scrolling from y
            // 240 to 0 triggers loadOlder; the first layout at 0, where the old y is also 0, does
            // not.
            public void onScrollChange(View v, int x, int y, int ox, int oy) { if (y == 0 && oy > 0) loadOlder(); } });
        // Height 0 with weight 1 gives the scroll view all the vertical space left between the
        // header strips and the input area.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        quoteBar = U.row(this);
        quoteBar.setBackgroundColor(U.HAIR);
        quoteBar.setPadding(U.dp(this, 14), U.dp(this, 6), U.dp(this, 10), U.dp(this, 6));
        // Stays hidden until setQuote fills it with the quoted summary and a close button.
        quoteBar.setVisibility(View.GONE);
        root.addView(quoteBar, new LinearLayout.LayoutParams(-1, -2));
        // Shown in place of the input row when blockedWhy returns a reason; drawInput sets its
        // text and tap action.
        blockBar = U.tv(this, "", 13.5f, U.T2);
        blockBar.setGravity(Gravity.CENTER);
        blockBar.setBackgroundColor(U.CARD);
        blockBar.setPadding(U.dp(this, 16), U.dp(this, 16), U.dp(this, 16), U.dp(this, 16));
        blockBar.setVisibility(View.GONE);
        root.addView(blockBar, new LinearLayout.LayoutParams(-1, -2));
        inputBox = inputRow();
        root.addView(inputBox, new LinearLayout.LayoutParams(-1, -2));
        // Both panels start empty and hidden; togglePanel rebuilds the chosen one each time it
        // opens.
        emojiPanel = U.col(this); emojiPanel.setVisibility(View.GONE); emojiPanel.setBackgroundColor(U.CARD);
        root.addView(emojiPanel, new LinearLayout.LayoutParams(-1, -2));
        plusPanel = U.col(this); plusPanel.setVisibility(View.GONE); plusPanel.setBackgroundColor(U.CARD);
        root.addView(plusPanel, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
        // Background and fallback title are drawn right away from local data. onResume repeats
        // applyBg, and the record load replaces the title.
        applyBg();
        drawTitle();
    }

    // —— 顶栏：返回 · 标题 · ⋯（聊天信息） ——
    private View bar() {
        // Title bar: the back button finishes the activity, the centered title is single-line with
        // an ellipsis, and the three-dot button opens the chat info screen.
        LinearLayout b = U.row(this);
        b.setBackgroundColor(U.CARD);
        b.setPadding(0, U.statusBarHeight(this), 0, 0);
        TextView back = U.tv(this, "‹", 28, U.T1);
        back.setGravity(Gravity.CENTER);
        U.tap(back, new Runnable() { public void run() { finish(); } });
        b.addView(back, new LinearLayout.LayoutParams(U.dp(this, 52), U.dp(this, 56)));
        titleTv = U.tvBold(this, "", 17, U.T1);
        titleTv.setGravity(Gravity.CENTER);
        titleTv.setSingleLine(true); titleTv.setEllipsize(TextUtils.TruncateAt.END);
        b.addView(titleTv, new LinearLayout.LayoutParams(0, U.dp(this, 56), 1f));
        FrameLayout more = new FrameLayout(this);
        ImageView dots = U.icon(this, R.drawable.ic_ellipsis, 22, U.T1);
        FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(U.dp(this, 22), U.dp(this, 22)); dp.gravity = Gravity.CENTER;
        more.addView(dots, dp);
        more.setContentDescription("聊天信息");
        U.tap(more, new Runnable() { public void run() { openInfo(); } });
        b.addView(more, new LinearLayout.LayoutParams(U.dp(this, 52), U.dp(this, 56)));
        return b;
    }

    /**
     * Builds a hidden single-line strip with the given background and text colors, used for both
     * the notice bar and the meeting banner; long text is cut with an ellipsis.
     */
    private TextView strip(int bg, int fg) {
        TextView t = U.tv(this, "", 13, fg);
        t.setBackgroundColor(bg);
        t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
        t.setPadding(U.dp(this, 14), U.dp(this, 9), U.dp(this, 14), U.dp(this, 9));
        t.setVisibility(View.GONE);
        t.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return t;
    }

    /**
     * kind is passed as group or direct through isGroup, so an empty kind, meaning the record is
     * not loaded yet, is sent as direct.
     */
    private void openInfo() {
        Intent in = new Intent(this, ChatInfoActivity.class);
        in.putExtra("conv", conv); in.putExtra("title", title);
        in.putExtra("kind", isGroup() ? "group" : "direct"); in.putExtra("peer", peer);
        startActivity(in);
    }

    /**
     * Runs on first show and on every return, so each step here must be repeatable. It marks this
     * conversation as open, clears its notification, marks it read, and reloads the background,
     * record and newest messages.
     */
    @Override protected void onResume() {
        super.onResume();
        front = true;
        // Stores the open conversation in PushService.openConv; onPause clears it only if it still
        // names this conversation.
        PushService.openConv = conv;
        // Notification id derived from the conv hash. The mask keeps the value non-negative, and %
        // 4000 puts the id in 2000..5999. For a masked hash of 10001, 10001 % 4000 is 2001, giving
        // id 4001. Any failure is ignored.
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2000 + (conv.hashCode() & 0x7FFFFFF) % 4000); } catch (Throwable ignore) {}
        Api.markRead(conv);
        // 从聊天信息页回来：背景、清空时刻、群资料 / 成员身份都可能改了
        applyBg();
        render();
        // fetchNewest(true) scrolls to the end once the newest page arrives.
        loadRecord();
        fetchNewest(true);
        // Removing pending poll runs before posting keeps a single poll chain, even after repeated
        // resumes.
        ui.removeCallbacks(poll);
        ui.postDelayed(poll, 3000);
    }

    @Override protected void onPause() {
        super.onPause();
        front = false;
        // Cleared only when it still names this conversation, so a value set by another chat
        // screen is left in place.
        if (conv.equals(PushService.openConv)) PushService.openConv = "";
        ui.removeCallbacks(poll);
        Media.stopPlay();
        // Meeting watching is stopped only for groups, matching watchMeeting, which registers only
        // in groups. Errors from the meeting classes are ignored.
        if (isGroup()) { try { MeetingEngine.get().unwatch(); MeetingBanner.setListener(null); } catch (Throwable ignore) {} }
        // A recording still in progress is released without being sent.
        if (rec != null) { rec.release(); rec = null; }
    }

    private final Runnable poll = new Runnable() { public void run() {
        // The front check ends the chain if a run was already queued when onPause removed
        // callbacks. Otherwise it fetches without forcing a scroll and re-posts itself after three
        // seconds.
        if (!front) return;
        fetchNewest(false);
        ui.postDelayed(this, 3000);
    } };

    /**
     * Only a kind of exactly "group" counts, so an empty kind before the record loads is treated
     * as direct.
     */
    private boolean isGroup() { return "group".equals(kind); }
    /**
     * True for the owner or a listed admin. These users are exempt from the switches checked by
     * ruled and from mute_all.
     */
    private boolean manager() { return App.myID().equals(owner) || admins.contains(App.myID()); }
    /** 群管理开关：群主和管理员不受限 */
    private boolean ruled(String key) { return isGroup() && Api.bool(manage, key) && !manager(); }
    /**
     * Calls are off when Prefs.safeMode is on, or in a group whose manage switches set no_call.
     * Unlike ruled, owners and admins are not exempt.
     */
    private boolean callsOff() { return Prefs.safeMode(this) || (isGroup() && Api.bool(manage, "no_call")); }

    // —— 会话记录：类型、成员、群主、管理员、群昵称、管理开关、公告 ——
    private void loadRecord() {
        // Reads this conversation's record, copies its fields into the activity state, and redraws
        // title, input, notice, meeting banner and list. It then loads profiles and recomputes the
        // title.
        Api.get("/api/collections/conversations/records/" + conv, new Api.Cb() { public void done(int st, JSONObject j, String e) {
            if (st != 200 || j == null) {
                // 搜索页能把没进的群直接打开：读不到记录时按"还不是群成员"处理
                if (st == 403 || st == 404) { member = false; drawInput(); }
                return;
            }
            Api.Convo c = Api.Convo.from(j);
            kind = c.kind;
            owner = c.owner;
            members.clear(); members.addAll(c.members);
            admins.clear(); admins.addAll(c.admins);
            // In direct chats the peer is re-derived from the record via peerId, replacing
            // whatever the intent passed.
            if (!isGroup()) peer = c.peerId(App.myID());
            nicknames = obj(Api.str(j, "nicknames"));
            manage = obj(Api.str(j, "manage"));
            notice = Api.str(j, "notice");
            noticePinned = Api.bool(j, "notice_pinned");
            dismissed = Api.bool(j, "dismissed");
            // Membership is recomputed from the fresh members list, so a user removed while away
            // sees the block bar on return.
            member = members.contains(App.myID());
            mutedMe = mutedNow(j, App.myID());
            // The intent avatar wins; the record's avatar is used only when none was passed.
            if (avatar.isEmpty()) avatar = Api.convoAvatar(c);
            final Api.Convo fc = c;
            // Groups load every member profile; direct chats load just the peer. The title is
            // recomputed inside the callback, after names are cached, and a local group remark
            // from Prefs overrides it.
            Api.peopleBulk(isGroup() ? members : Collections.singletonList(peer), new Runnable() { public void run() {
                String t = Api.convoTitle(fc);
                if (isGroup()) { String rm = Prefs.groupRemark(ChatActivity.this, conv); if (!rm.isEmpty()) t = rm; }
                title = t;
                drawTitle(); render();
            } });
            // This redraw happens right away with the current title, before the profile callback
            // runs and redraws again.
            drawTitle(); drawInput(); drawNotice(); watchMeeting(); render();
        } });
    }

    /** 群里对 uid 这位成员的禁言是否还在：mutes 是 uid → 到期时间的对象 */
    static boolean mutedNow(JSONObject j, String uid) {
        // No entry means not muted, and an empty expiry means muted with no end. Otherwise the
        // mute holds while the parsed UTC time is later than now. A non-empty expiry that ms
        // cannot parse gives 0, which is never later than now, so it counts as expired.
        JSONObject o = obj(Api.str(j, "mutes"));
        if (!o.has(uid)) return false;
        String until = Api.str(o, uid);
        return until.isEmpty() || ms(until) > System.currentTimeMillis();
    }

    private void drawTitle() {
        // Falls back to a generic group or chat label while the title is still empty.
        String t = title.isEmpty() ? (isGroup() ? "群聊" : "聊天") : title;
        titleTv.setText(t);
    }

    private void applyBg() {
        // Maps the background name saved by Prefs.bg to a color; an empty or unknown name keeps
        // U.CHAT_BG. Only the message scroll area is colored.
        String b = Prefs.bg(this, conv);
        int c = U.CHAT_BG;
        if ("浅灰".equals(b)) c = Color.parseColor("#E6E7EA");
        else if ("浅蓝".equals(b)) c = Color.parseColor("#E4EEFA");
        else if ("米白".equals(b)) c = Color.parseColor("#F6F1E6");
        else if ("淡绿".equals(b)) c = Color.parseColor("#E6F3E8");
        scroll.setBackgroundColor(c);
    }

    // —— 置顶公告条：点开看全文 ——
    private void drawNotice() {
        // The strip appears only for a group with a pinned, non-empty notice. Newlines become
        // spaces so the single-line strip shows the start of the text, and a tap opens the full
        // notice.
        if (isGroup() && noticePinned && !notice.isEmpty()) {
            noticeBar.setText("📌 群公告：" + notice.replace('\n', ' '));
            noticeBar.setVisibility(View.VISIBLE);
            U.tap(noticeBar, new Runnable() { public void run() { NoticeViewActivity.open(ChatActivity.this, title, notice); } });
        } else noticeBar.setVisibility(View.GONE);
    }

    // —— 会议横幅：群里有进行中的会议时显示「加入」 ——
    private void watchMeeting() {
        if (!isGroup() || !front || callsOff() || !member || dismissed) { bannerBar.setVisibility(View.GONE); return; }
        try {
            // The listener is installed before watch is called. Failures from either are ignored,
            // and the banner is still drawn from the current state.
            MeetingBanner.setListener(new MeetingBanner.Listener() { public void onBannerChanged() { drawBanner(); } });
            MeetingEngine.get().watch(this, conv);
        } catch (Throwable ignore) {}
        drawBanner();
    }

    private void drawBanner() {
        final MeetingEngine.Room r = MeetingBanner.get();
        // Shows the banner only when the current room belongs to this conversation; a room for
        // another group leaves it hidden.
        if (r == null || !conv.equals(r.group) || callsOff() || !isGroup()) { bannerBar.setVisibility(View.GONE); return; }
        // With host name X the banner reads 群里正在开会 · X · 点这里加入.
        String host = r.hostName.isEmpty() ? "" : r.hostName + " ";
        bannerBar.setText("群里正在开会 · " + host + "· 点这里加入");
        bannerBar.setVisibility(View.VISIBLE);
        U.tap(bannerBar, new Runnable() { public void run() {
            // Uses the room captured when the banner was drawn: it joins first, then opens the
            // meeting screen.
            try { MeetingEngine.get().join(ChatActivity.this, r.id, conv); MeetingActivity.open(ChatActivity.this); } catch (Throwable ignore) {}
        } });
    }

    // —— 输入栏：语音 / 文字 / 表情 / ＋ / 发送 ——
    private LinearLayout inputRow() {
        // Input row: mic switch, then the text box and the hold-to-talk button sharing one
        // weighted slot, then the emoji, plus and send buttons.
        LinearLayout r = U.row(this);
        r.setBackgroundColor(U.CARD);
        r.setPadding(U.dp(this, 8), U.dp(this, 7), U.dp(this, 8), U.dp(this, 7));
        final ImageView mic = U.icon(this, R.drawable.ic_mic, 24, U.ICON_IDLE);
        mic.setContentDescription("语音");
        mic.setPadding(U.dp(this, 4), U.dp(this, 4), U.dp(this, 4), U.dp(this, 4));
        r.addView(mic, new LinearLayout.LayoutParams(U.dp(this, 34), U.dp(this, 34)));

        edit = new EditText(this);
        edit.setHint("发消息");
        edit.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15.5f);
        edit.setTextColor(U.T1);
        edit.setBackground(U.round(U.HAIR, 8, this));
        edit.setPadding(U.dp(this, 10), U.dp(this, 8), U.dp(this, 10), U.dp(this, 8));
        edit.setMaxLines(4);
        // 回车发送（聊天设置里开了才生效），否则回车换行
        if (Prefs.enterSend(this)) {
            // Plain TYPE_CLASS_TEXT without the multi-line flag makes Enter an action instead of a
            // newline.
            edit.setInputType(InputType.TYPE_CLASS_TEXT);
            edit.setImeOptions(EditorInfo.IME_ACTION_SEND);
            edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int id, KeyEvent e) {
                    // Handles both the keyboard's send action and a hardware Enter key-down.
                    // Returning true consumes the event, so no newline is inserted.
                    if (id == EditorInfo.IME_ACTION_SEND || (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER && e.getAction() == KeyEvent.ACTION_DOWN)) { sendText(); return true; }
                    return false;
                } });
        } else edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Focusing the text box hides both panels. togglePanel does the reverse by hiding the
        // keyboard, so panel and keyboard do not stack.
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean f) { if (f) { plusPanel.setVisibility(View.GONE); emojiPanel.setVisibility(View.GONE); } } });
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(0, -2, 1f);
        ep.leftMargin = U.dp(this, 6); ep.rightMargin = U.dp(this, 6);
        r.addView(edit, ep);

        voiceBtn = U.tvBold(this, "按住 说话", 15, U.T1);
        voiceBtn.setGravity(Gravity.CENTER);
        voiceBtn.setBackground(U.round(U.HAIR, 8, this));
        voiceBtn.setVisibility(View.GONE);
        // Returning true claims the whole gesture: a press starts recording, a release sends, and
        // a cancelled gesture stops recording without sending.
        voiceBtn.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: startRec(); break;
                case MotionEvent.ACTION_UP: stopRec(true); break;
                case MotionEvent.ACTION_CANCEL: stopRec(false); break;
            }
            return true;
        } });
        r.addView(voiceBtn, new LinearLayout.LayoutParams(0, U.dp(this, 40), 1f));
        U.tap(mic, new Runnable() { public void run() {
            // The mic icon swaps the text box and the hold-to-talk button, which share the same
            // weighted slot.
            boolean toVoice = voiceBtn.getVisibility() != View.VISIBLE;
            voiceBtn.setVisibility(toVoice ? View.VISIBLE : View.GONE);
            edit.setVisibility(toVoice ? View.GONE : View.VISIBLE);
        } });

        ImageView emo = U.icon(this, R.drawable.ic_emoji, 24, U.ICON_IDLE);
        emo.setContentDescription("表情");
        emo.setPadding(U.dp(this, 4), U.dp(this, 4), U.dp(this, 4), U.dp(this, 4));
        U.tap(emo, new Runnable() { public void run() { togglePanel(emojiPanel); } });
        r.addView(emo, new LinearLayout.LayoutParams(U.dp(this, 34), U.dp(this, 34)));
        ImageView plus = U.icon(this, R.drawable.ic_plus, 24, U.ICON_IDLE);
        plus.setContentDescription("更多");
        plus.setPadding(U.dp(this, 4), U.dp(this, 4), U.dp(this, 4), U.dp(this, 4));
        U.tap(plus, new Runnable() { public void run() { togglePanel(plusPanel); } });
        r.addView(plus, new LinearLayout.LayoutParams(U.dp(this, 34), U.dp(this, 34)));
        sendBtn = U.tvBold(this, "发送", 14, Color.WHITE);
        sendBtn.setGravity(Gravity.CENTER);
        sendBtn.setBackground(U.round(U.BRAND, 8, this));
        sendBtn.setPadding(U.dp(this, 12), U.dp(this, 8), U.dp(this, 12), U.dp(this, 8));
        U.tap(sendBtn, new Runnable() { public void run() { sendText(); } });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2); sp.leftMargin = U.dp(this, 4);
        r.addView(sendBtn, sp);
        return r;
    }

    private void togglePanel(LinearLayout p) {
        // show is read before both panels are hidden. Tapping the open panel's button closes it;
        // tapping the other button switches panels.
        boolean show = p.getVisibility() != View.VISIBLE;
        plusPanel.setVisibility(View.GONE); emojiPanel.setVisibility(View.GONE);
        if (!show) return;
        // Panels are rebuilt on each open, so plus entries follow the current rules and the
        // sticker list shows recent adds and deletes.
        if (p == plusPanel) fillPlus(); else fillEmoji();
        p.setVisibility(View.VISIBLE);
        // Hides the soft keyboard so the panel takes its place; errors are ignored.
        try { ((android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edit.getWindowToken(), 0); } catch (Throwable ignore) {}
    }

    /** 不能发言的原因；空 = 能发 */
    private String blockedWhy() {
        // Checks run in this order and the first match wins: not a member, group dismissed,
        // mute_all for non-managers, then a personal mute. An empty kind gets the group wording
        // because a 403 or 404 record read leaves kind unset when the intent gave none.
        if (!member) return isGroup() || kind.isEmpty() ? "你还不是群成员" : "你已不在这个聊天里";
        if (dismissed) return "该群已解散";
        if (isGroup() && Api.bool(manage, "mute_all") && !manager()) return "全员禁言中，只有群主和管理员能发言";
        if (isGroup() && mutedMe) return "你已被禁言";
        return "";
    }

    private void drawInput() {
        String why = blockedWhy();
        // When sending is allowed, the block bar goes away and the input row returns.
        if (why.isEmpty()) { blockBar.setVisibility(View.GONE); inputBox.setVisibility(View.VISIBLE); return; }
        // When blocked, the input row, both panels and the quote bar are hidden together, so no
        // send path stays visible.
        inputBox.setVisibility(View.GONE); plusPanel.setVisibility(View.GONE); emojiPanel.setVisibility(View.GONE); quoteBar.setVisibility(View.GONE);
        blockBar.setVisibility(View.VISIBLE);
        // Only a non-member of a group, or of an unloaded conversation, gets the join-request tap.
        // Other reasons clear the click listener, so an earlier join action is not left behind.
        if (!member && (isGroup() || kind.isEmpty())) {
            blockBar.setText(why + " · 点这里申请加入");
            U.tap(blockBar, new Runnable() { public void run() { applyJoin(); } });
        } else { blockBar.setText(why); blockBar.setOnClickListener(null); }
    }

    private void applyJoin() {
        // Posts a join request for this conversation. A non-200 reply shows the server's error
        // text when it gave one.
        try {
            JSONObject b = new JSONObject(); b.put("conv", conv);
            Api.post("/api/jy/group-apply", b, new Api.Cb() { public void done(int st, JSONObject r, String e) {
                toast(st == 200 ? "已申请，等群主或管理员同意" : (e == null ? "申请没成功" : e));
            } });
        } catch (Exception ignore) {}
    }

    // —— ＋ 面板：相册 / 拍照 / 视频 / 文件 / 名片 / 红包 / 转账 / 礼物 / 通话 ——
    private void fillPlus() {
        // Each entry is {label, icon id, action}. Direct chats get photo, camera, video, file,
        // card, red packet, transfer and gift. Groups get the first six, plus a group-number entry
        // for the owner. Call entries are added unless callsOff.
        plusPanel.removeAllViews();
        List<Object[]> items = new ArrayList<Object[]>();
        items.add(new Object[]{ "相册", R.drawable.ic_images, new Runnable() { public void run() { if (mediaOk()) Media.pickMedia(ChatActivity.this, Media.REQ_PICK); } } });
        items.add(new Object[]{ "拍照", R.drawable.ic_camera, new Runnable() { public void run() { if (mediaOk()) Media.takePhoto(ChatActivity.this, Media.REQ_CAMERA); } } });
        items.add(new Object[]{ "视频", R.drawable.ic_video, new Runnable() { public void run() { if (mediaOk()) Media.pickVideo(ChatActivity.this, Media.REQ_VIDEO); } } });
        items.add(new Object[]{ "文件", R.drawable.ic_file, new Runnable() { public void run() { Media.pickFile(ChatActivity.this, Media.REQ_FILE); } } });
        items.add(new Object[]{ "名片", R.drawable.ic_user, new Runnable() { public void run() {
            if (ruled("no_card")) { toast("本群禁止分享名片"); return; } pickCard(); } } });
        items.add(new Object[]{ "红包", R.drawable.ic_envelope, new Runnable() { public void run() {
            if (ruled("no_packet")) { toast("本群禁止发红包和转账"); return; } moneyDialog(false); } } });
        // Transfers and gifts are for direct chats only. In groups the red packet entry opens the
        // group packet form in moneyDialog.
        if (!isGroup()) items.add(new Object[]{ "转账", R.drawable.ic_wallet, new Runnable() { public void run() { moneyDialog(true); } } });
        if (!isGroup()) items.add(new Object[]{ "礼物", R.drawable.ic_gift, new Runnable() { public void run() { openGift(); } } });
        else if (App.myID().equals(owner)) items.add(new Object[]{ "换群号", R.drawable.ic_gift, new Runnable() { public void run() { openGift(); } } });
        if (!callsOff()) {
            if (!isGroup()) {
                items.add(new Object[]{ "语音通话", R.drawable.ic_phone, new Runnable() { public void run() { callDirect(false); } } });
                items.add(new Object[]{ "视频通话", R.drawable.ic_video, new Runnable() { public void run() { callDirect(true); } } });
            } else {
                items.add(new Object[]{ "群语音", R.drawable.ic_headset, new Runnable() { public void run() { callGroup(); } } });
                items.add(new Object[]{ "群会议", R.drawable.ic_users, new Runnable() { public void run() { meeting(); } } });
            }
        }
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            // Starts a new row at every fourth entry.
            if (i % 4 == 0) { row = U.row(this); row.setPadding(U.dp(this, 8), U.dp(this, 10), U.dp(this, 8), U.dp(this, 4)); plusPanel.addView(row, new LinearLayout.LayoutParams(-1, -2)); }
            final Object[] it = items.get(i);
            LinearLayout cell = U.col(this); cell.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout box = new FrameLayout(this);
            box.setBackground(U.round(U.HAIR, 12, this));
            FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(U.dp(this, 26), U.dp(this, 26)); ip.gravity = Gravity.CENTER;
            box.addView(U.icon(this, (Integer) it[1], 26, U.ICON_IDLE), ip);
            cell.addView(box, new LinearLayout.LayoutParams(U.dp(this, 54), U.dp(this, 54)));
            TextView l = U.tv(this, (String) it[0], 11.5f, U.T2); l.setPadding(0, U.dp(this, 5), 0, 0);
            cell.addView(l, new LinearLayout.LayoutParams(-2, -2));
            // The panel closes before the action runs, so dialogs and pickers open over the input
            // row.
            U.tap(cell, new Runnable() { public void run() { plusPanel.setVisibility(View.GONE); ((Runnable) it[2]).run(); } });
            row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        // Pads the last row with empty weighted views so its cells keep the width of full rows.
        // With 10 entries, 10 % 4 = 2 remain in the last row, so k runs 2 and 3 and adds two
        // spacers. A multiple of 4 gives k = 0 and adds none.
        if (row != null) for (int k = items.size() % 4; k != 0 && k < 4; k++) row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
    }

    private boolean mediaOk() {
        // Group rule no_media blocks photos and videos for non-managers. File sending checks it
        // only when the picked file turns out to be a video.
        if (ruled("no_media")) { toast("本群禁止发图片和视频"); return false; }
        return true;
    }

    // —— 表情面板：常用表情插进输入框；收藏的表情点一下直接发 ——
    private static final String[] EMOJI = { "😀", "😂", "🥰", "😍", "😘", "😎", "🤔", "😅", "😭", "😡", "😱", "🤗",
            "👍", "👏", "🙏", "💪", "🎉", "❤️", "🌹", "🔥", "😴", "🤝", "👌", "🙈" };
    private void fillEmoji() {
        // The 24 built-in emoji fill three rows of eight; saved stickers follow below them, five
        // per row.
        emojiPanel.removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < EMOJI.length; i++) {
            if (i % 8 == 0) { row = U.row(this); row.setPadding(U.dp(this, 8), U.dp(this, 6), U.dp(this, 8), 0); emojiPanel.addView(row, new LinearLayout.LayoutParams(-1, -2)); }
            final String e = EMOJI[i];
            TextView t = U.tv(this, e, 24, U.T1); t.setGravity(Gravity.CENTER);
            // Inserts at the cursor. getSelectionStart is -1 when the box has no selection, and
            // Math.max turns that into position 0.
            U.tap(t, new Runnable() { public void run() { edit.getText().insert(Math.max(0, edit.getSelectionStart()), e); } });
            row.addView(t, new LinearLayout.LayoutParams(0, U.dp(this, 42), 1f));
        }
        TextView h = U.tv(this, "我的表情", 12, U.T3); h.setPadding(U.dp(this, 14), U.dp(this, 10), 0, U.dp(this, 4));
        emojiPanel.addView(h);
        List<File> fs = Stickers.list(this);
        // With no saved stickers the panel shows a hint on how to add one and stops.
        if (fs.isEmpty()) {
            TextView t = U.tv(this, "长按聊天里的图片，选「添加到表情」就会出现在这里", 12, U.T3);
            t.setPadding(U.dp(this, 14), U.dp(this, 6), U.dp(this, 14), U.dp(this, 14));
            emojiPanel.addView(t);
            return;
        }
        row = null;
        for (int i = 0; i < fs.size(); i++) {
            if (i % 5 == 0) { row = U.row(this); row.setPadding(U.dp(this, 8), U.dp(this, 4), U.dp(this, 8), U.dp(this, 4)); emojiPanel.addView(row, new LinearLayout.LayoutParams(-1, -2)); }
            final File f = fs.get(i);
            View v;
            // Files whose names end in .gif go to GifView to keep the animation. Others are
            // decoded to a bitmap, and a failed decode leaves the view blank.
            if (f.getName().toLowerCase().endsWith(".gif")) { GifView g = new GifView(this); g.loadFile(f); v = g; }
            else { ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); try { iv.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath())); } catch (Throwable ignore) {} v = iv; }
            v.setContentDescription("表情");
            U.tap(v, new Runnable() { public void run() { sendSticker(f); } });
            // A long press asks before deleting the sticker, then rebuilds the panel so it
            // disappears from the grid.
            v.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View x) {
                new AlertDialog.Builder(ChatActivity.this).setMessage("删掉这个表情？").setNegativeButton("算了", null)
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { Stickers.remove(f); fillEmoji(); } }).show();
                return true; } });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, U.dp(this, 60), 1f);
            lp.setMargins(U.dp(this, 3), 0, U.dp(this, 3), 0);
            row.addView(v, lp);
        }
        // Same padding as the plus panel, with five columns: 7 stickers leave 7 % 5 = 2 in the
        // last row, so three spacers are added.
        if (row != null) for (int k = fs.size() % 5; k != 0 && k < 5; k++) row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
    }

    // —— 拉消息 ——
    private String listPath(int p) {
        // Newest-first page p of PAGE messages for this conversation: page 1 holds the latest 30,
        // page 2 the 31st to 60th newest. The filter is encoded with Api.enc.
        return MSGS + "?perPage=" + PAGE + "&page=" + p + "&sort=-created&filter=" + Api.enc("(conversation='" + conv + "')");
    }

    /** 最新一页：首次进来 / 轮询 / 发完之后 */
    private void fetchNewest(final boolean toEnd) {
        // Reads page 1 only. It is used on resume, by the poll and after sends; a failed request
        // is dropped without notice until the next call.
        Api.get(listPath(1), new Api.Cb() { public void done(int st, JSONObject j, String e) {
            if (st != 200 || j == null) return;
            List<Api.Msg> got = Api.msgs(j);
            // Applies only while no older page has been loaded: a short first page means the whole
            // history fits in it, so no older-page link is needed.
            if (page == 1 && got.size() < PAGE) more = false;
            boolean incoming = merge(got);
            // Marks read only when another user's message is new and the screen is in front.
            if (incoming && front) Api.markRead(conv);
            // Scrolls down when asked or when someone else's message arrived, so polling does not
            // move the view for edits or for my own messages.
            if (toEnd || incoming) toBottom();
        } });
    }

    /** 更早的一页：新消息会把旧的往后挤，重复的按 id 去掉 */
    private void loadOlder() {
        // Ignored once history is exhausted or while a request is pending. loadingOld is reset
        // before the status check, so a failed request can be retried.
        if (!more || loadingOld) return;
        loadingOld = true;
        Api.get(listPath(page + 1), new Api.Cb() { public void done(int st, JSONObject j, String e) {
            loadingOld = false;
            if (st != 200 || j == null) return;
            List<Api.Msg> got = Api.msgs(j);
            // page advances only on success, so a failed page is requested again next time.
            page++;
            if (got.size() < PAGE) more = false;
            // Height and scroll position are captured before the older messages are added above.
            // Example: height 2000 and scroll 0 before, 3500 after; the post scrolls to 1500,
            // keeping the previously top message in view.
            final int oldH = list.getHeight(), oldY = scroll.getScrollY();
            merge(got);
            render();
            // 保持原来看的位置：新插进来的在上面，往下挪它们的高度
            scroll.post(new Runnable() { public void run() { scroll.scrollTo(0, oldY + Math.max(0, list.getHeight() - oldH)); } });
        } });
    }

    /** 按 id 合并，已有的用新内容替换（红包状态、撤回会变）；返回有没有别人发来的新消息 */
    private boolean merge(List<Api.Msg> got) {
        // Returns true only when a new id arrived from someone other than me; callers use this to
        // mark read and scroll.
        boolean changed = false, incoming = false;
        for (Api.Msg m : got) {
            // A known id is looked up in msgs and replaced only if its kind, text or meta changed,
            // which is how packet status updates and recalls show up. Unchanged copies cause no
            // redraw.
            if (ids.contains(m.id)) {
                for (int i = 0; i < msgs.size(); i++) {
                    Api.Msg o = msgs.get(i);
                    if (!o.id.equals(m.id)) continue;
                    if (!o.kind.equals(m.kind) || !o.text.equals(m.text) || !o.meta.equals(m.meta)) { msgs.set(i, m); changed = true; }
                    break;
                }
            } else {
                ids.add(m.id); msgs.add(m); changed = true;
                // My own new messages count as changes but not as incoming.
                if (!App.myID().equals(m.sender)) incoming = true;
            }
        }
        if (changed) {
            // Sorts by the normalized created string. The yyyy-MM-dd HH:mm:ss.SSS layout puts
            // larger units first at fixed widths, so string order matches time order.
            Collections.sort(msgs, new Comparator<Api.Msg>() { public int compare(Api.Msg a, Api.Msg b) { return norm(a.created).compareTo(norm(b.created)); } });
            render();
        }
        return incoming;
    }

    /**
     * Posted so the scroll runs after the new rows are laid out; ScrollView clamps a position past
     * the end to the bottom.
     */
    private void toBottom() { scroll.post(new Runnable() { public void run() { scroll.scrollTo(0, list.getHeight()); } }); }

    // —— 画列表 ——
    private void render() {
        // list is null until onCreate has built the views. Each call removes every row and
        // rebuilds from msgs.
        if (list == null) return;
        list.removeAllViews();
        // The older-messages link shows only while more history may exist and at least one full
        // page is loaded.
        if (more && msgs.size() >= PAGE) {
            TextView older = U.tv(this, "查看更早的消息", 12, U.T3);
            older.setGravity(Gravity.CENTER);
            older.setPadding(0, U.dp(this, 8), 0, U.dp(this, 8));
            U.tap(older, new Runnable() { public void run() { loadOlder(); } });
            list.addView(older, new LinearLayout.LayoutParams(-1, -2));
        }
        // 清空聊天记录只在本机：清空时刻之前的都不显示
        String cut = norm(Prefs.clearedAt(this, conv));
        long last = 0; int shown = 0;
        for (Api.Msg m : msgs) {
            // Messages at or before the local clear time are skipped by string comparison of
            // normalized timestamps; an empty cut shows everything.
            if (!cut.isEmpty() && norm(m.created).compareTo(cut) <= 0) continue;
            long t = ms(m.created);
            // A time separator goes before a message whose gap from the previous shown one exceeds
            // five minutes. last starts at 0, so the first message with a parseable time gets one.
            // For 10:00, 10:03 and 10:09, separators come before 10:00 and 10:09.
            if (t - last > 5 * 60 * 1000L) list.addView(timeLine(m.created));
            last = t;
            list.addView(m.isSys() ? sysLine(m.text) : row(m));
            shown++;
        }
        // Also reached when every loaded message falls before the clear time.
        if (shown == 0) {
            TextView t = U.tv(this, "还没有消息，打个招呼吧", 12.5f, U.T3);
            t.setGravity(Gravity.CENTER); t.setPadding(0, U.dp(this, 40), 0, 0);
            list.addView(t, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    private View timeLine(String created) {
        String hm = "";
        long t = ms(created);
        // HH:mm uses the device's default time zone on the UTC millis from ms; a time that could
        // not be parsed leaves hm empty.
        if (t > 0) { SimpleDateFormat f = new SimpleDateFormat("HH:mm"); hm = f.format(new java.util.Date(t)); }
        String w = App.when(created);
        // Shows only App.when's label when it already equals the clock time or no time was parsed;
        // otherwise it shows both.
        TextView tv = U.tv(this, w.equals(hm) || hm.isEmpty() ? w : w + " " + hm, 11, U.TIME);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, U.dp(this, 10), 0, U.dp(this, 4));
        tv.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return tv;
    }

    private View sysLine(String text) {
        // System messages render as a centered gray pill with wide side padding instead of a
        // bubble.
        TextView tv = U.tv(this, text, 11.5f, U.T2);
        tv.setGravity(Gravity.CENTER);
        LinearLayout w = U.fullRow(this); w.setGravity(Gravity.CENTER);
        tv.setBackground(U.round(Color.argb(20, 0, 0, 0), 8, this));
        tv.setPadding(U.dp(this, 10), U.dp(this, 4), U.dp(this, 10), U.dp(this, 4));
        w.setPadding(U.dp(this, 40), U.dp(this, 6), U.dp(this, 40), U.dp(this, 6));
        w.addView(tv);
        return w;
    }

    /** 群里显示的名字：全员匿名 → 群名；群昵称；昵称 */
    private String nameOf(String uid) {
        // Order: my own profile name, even in anonymous groups; the group title for others when
        // anonymous is on; the group nickname; the cached profile name; then a generic member or
        // peer label.
        if (App.myID().equals(uid) && App.me != null) return App.me.nameOr();
        if (isGroup() && Api.bool(manage, "anonymous")) return title.isEmpty() ? "群成员" : title;
        String nick = Api.str(nicknames, uid);
        if (!nick.isEmpty()) return nick;
        Api.Person p = App.person(uid);
        return p == null ? (isGroup() ? "群成员" : (title.isEmpty() ? "对方" : title)) : p.nameOr();
    }

    private View row(final Api.Msg m) {
        // Sets mine, name and avatar on the message object while drawing.
        final boolean mine = App.myID().equals(m.sender);
        m.mine = mine;
        // In anonymous groups, other members get no profile lookup. That means no avatar URL, no
        // tap to their profile and no owner or admin badge.
        boolean anon = isGroup() && Api.bool(manage, "anonymous") && !mine;
        final Api.Person p = anon ? null : App.person(m.sender);
        m.name = nameOf(m.sender);
        LinearLayout r = U.fullRow(this);
        r.setGravity(Gravity.TOP | (mine ? Gravity.END : Gravity.START));
        r.setPadding(U.dp(this, 12), U.dp(this, 6), U.dp(this, 12), U.dp(this, 6));

        U.Avatar av = U.avatarSq(this, 38);
        av.setSeed(m.name);
        m.avatar = Api.avatarUrl(p);
        // 单聊对方资料还没拉到时，先用入口带来的头像
        if (m.avatar.isEmpty() && !mine && !isGroup() && avatar.startsWith("http")) m.avatar = avatar;
        if (!m.avatar.isEmpty()) Img.into(m.avatar, av);
        // Anonymous senders get no profile tap.
        if (!anon) U.tap(av, new Runnable() { public void run() { openProfile(m.sender, m.name); } });

        LinearLayout col = U.col(this);
        col.setGravity(mine ? Gravity.END : Gravity.START);
        // The sender name line appears only for others' messages in groups; the owner badge takes
        // precedence over the admin badge.
        if (isGroup() && !mine) {
            LinearLayout ln = U.nameLine(this, m.name, p, 11.5f, U.T2, 13);
            if (!anon && m.sender.equals(owner)) ln.addView(U.roleBadge(this, "群主", 14));
            else if (!anon && admins.contains(m.sender)) ln.addView(U.roleBadge(this, "管理", 14));
            ln.setPadding(U.dp(this, 2), 0, 0, U.dp(this, 3));
            col.addView(ln);
        }
        View body = content(m, mine);
        // A long press on the body opens the message menu.
        body.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { menu(m); return true; } });
        col.addView(body);
        // The quoted summary is stored as text on the message. It sits under the body, capped at
        // two lines and the bubble width.
        if (!m.quote.isEmpty()) {
            TextView q = U.tv(this, m.quote, 11.5f, U.T2);
            q.setMaxLines(2); q.setEllipsize(TextUtils.TruncateAt.END);
            q.setBackground(U.round(Color.argb(16, 0, 0, 0), 6, this));
            q.setPadding(U.dp(this, 8), U.dp(this, 4), U.dp(this, 8), U.dp(this, 4));
            LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(-2, -2); qp.topMargin = U.dp(this, 4);
            q.setMaxWidth(maxW());
            col.addView(q, qp);
        }
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
        cp.leftMargin = U.dp(this, 8); cp.rightMargin = U.dp(this, 8);
        // My messages put the avatar after the column, on the end side; others put it first.
        if (mine) { r.addView(col, cp); r.addView(av); } else { r.addView(av); r.addView(col, cp); }
        return r;
    }

    /**
     * Bubbles are capped at 66% of the screen width in pixels: 1080 px gives (int) 712.8 = 712.
     */
    private int maxW() { return (int) (getResources().getDisplayMetrics().widthPixels * 0.66f); }

    private TextView bubble(String text, boolean mine) {
        // Text size comes from the chat font preference. My bubbles are white text on U.MINE;
        // others are dark text on U.CARD.
        TextView t = U.tv(this, text, Prefs.chatFontSize(this), mine ? Color.WHITE : U.T1);
        t.setIncludeFontPadding(true);
        t.setLineSpacing(U.dp(this, 2), 1f);
        t.setMaxWidth(maxW());
        t.setBackground(U.round(mine ? U.MINE : U.CARD, 10, this));
        t.setPadding(U.dp(this, 12), U.dp(this, 9), U.dp(this, 12), U.dp(this, 9));
        return t;
    }

    /** 每种消息交给它自己的画法 */
    private View content(final Api.Msg m, boolean mine) {
        // Expired media is checked before any per-kind drawing and shown as a neutral bubble with
        // a kind-specific label.
        if ((m.isImage() || m.isAudio() || m.isFile() || m.isVideo()) && m.isExpired())
            return bubble(m.isImage() ? "[图片已过期]" : m.isAudio() ? "[语音已过期]" : m.isVideo() ? "[视频已过期]" : "[文件已过期]", false);
        if (m.isText()) {
            TextView t = bubble(m.text, mine);
            LinkText.bind(t, m.text, mine);
            return t;
        }
        if (m.isImage()) return image(m);
        if (m.isAudio()) {
            final TextView t = bubble(voiceLabel(m, false), mine);
            // Voice bubbles widen with length: 60 dp plus 4 dp per second, with at most 120 dp
            // extra. 10 s gives 100 dp; 30 s or more gives 180 dp.
            t.setMinWidth(U.dp(this, 60 + Math.min(120, m.secs() * 4)));
            U.tap(t, new Runnable() { public void run() {
                // The label shows the pause glyph while playing; the callback passed to Media.play
                // restores the play label.
                t.setText(voiceLabel(m, true));
                Media.play(ChatActivity.this, m.audioURL(), m.id, new Runnable() { public void run() { t.setText(voiceLabel(m, false)); } });
            } });
            return t;
        }
        if (m.isVideo()) {
            LinearLayout v = U.col(this);
            v.setGravity(Gravity.CENTER);
            v.setBackground(U.round(Color.parseColor("#2A2E37"), 10, this));
            v.addView(U.tv(this, "▶", 30, Color.WHITE));
            // Video cards show the file name from meta, or a generic label when none was stored.
            String n = Api.str(Rich.meta(m), "name");
            TextView l = U.tv(this, n.isEmpty() ? "视频" : n, 11, Color.argb(200, 255, 255, 255));
            l.setSingleLine(true); l.setEllipsize(TextUtils.TruncateAt.MIDDLE); l.setPadding(U.dp(this, 8), U.dp(this, 6), U.dp(this, 8), 0);
            v.addView(l);
            v.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this, 160), U.dp(this, 110)));
            U.tap(v, new Runnable() { public void run() { openVideo(m); } });
            return v;
        }
        if (m.isFile()) return Rich.file(this, m, new Rich.Tap() { public void run() { openFile(m); } });
        if (m.isCard()) return Rich.card(this, m, new Rich.Tap() { public void run() { openCard(m); } });
        if (m.isPacket() || m.isGpacket()) return Rich.packet(this, m, grabbed(m), new Rich.Tap() { public void run() { sheet(m); } });
        if (m.isTransfer()) return Rich.transfer(this, m, App.myID(), new Rich.Tap() { public void run() { sheet(m); } });
        if (m.isGift()) return Rich.gift(this, m, App.myID(), new Rich.Tap() { public void run() { sheet(m); } });
        if (m.isTopup()) return Rich.topup(this, m, App.myID(), new Rich.Tap() { public void run() { startActivity(new Intent(ChatActivity.this, WalletActivity.class)); } });
        // Unknown kinds show their text, or an upgrade notice when the text is empty.
        return bubble(m.text.isEmpty() ? "[这种消息要升级到新版才能看]" : m.text, mine);
    }

    /** 红包 meta 里的 grabbed（领过的人）有我 */
    private boolean grabbed(Api.Msg m) {
        // Looks for my id in the grabbed array of the message meta; a missing array means not
        // grabbed.
        JSONArray g = Rich.meta(m).optJSONArray("grabbed");
        if (g != null) for (int i = 0; i < g.length(); i++) if (App.myID().equals(g.optString(i))) return true;
        return false;
    }

    /**
     * Example: a 12-second clip reads ▶ 12″ when idle and ❚❚ 12″ while playing.
     */
    private String voiceLabel(Api.Msg m, boolean playing) { return (playing ? "❚❚ " : "▶ ") + m.secs() + "″"; }

    private View image(final Api.Msg m) {
        final String url = m.imageURL();
        // GIFs are detected by the stored file name and shown by GifView in a fixed 120 dp square.
        if (m.image.toLowerCase().endsWith(".gif")) {
            GifView g = new GifView(this);
            g.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this, 120), U.dp(this, 120)));
            g.loadUrl(url);
            U.tap(g, new Runnable() { public void run() { viewImage(url); } });
            return g;
        }
        final ImageView iv = new ImageView(this);
        iv.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this, 120), U.dp(this, 120)));
        iv.setBackground(U.round(U.HAIR, 8, this));
        iv.setContentDescription("图片");
        // 隐私里关了自动下载图片：先放个占位，点了再拉
        if (Prefs.autoDownloadImage(this)) {
            Img.intoFit(url, iv, U.dp(this, 180), U.dp(this, 220), U.dp(this, 64));
            U.tap(iv, new Runnable() { public void run() { viewImage(url); } });
        } else {
            iv.setImageResource(R.drawable.ic_image);
            iv.setScaleType(ImageView.ScaleType.CENTER);
            // The first tap loads the image and replaces the tap action, so the second tap opens
            // the viewer.
            U.tap(iv, new Runnable() { public void run() {
                Img.intoFit(url, iv, U.dp(ChatActivity.this, 180), U.dp(ChatActivity.this, 220), U.dp(ChatActivity.this, 64));
                U.tap(iv, new Runnable() { public void run() { viewImage(url); } });
            } });
        }
        return iv;
    }

    private void viewImage(String url) {
        Intent in = new Intent(this, ImageViewerActivity.class); in.putExtra("url", url); startActivity(in);
    }

    /**
     * The video name from meta becomes the player title, falling back to a generic label.
     */
    private void openVideo(Api.Msg m) {
        Intent in = new Intent(this, VideoActivity.class);
        in.putExtra("url", Rich.fileURL(m));
        String n = Api.str(Rich.meta(m), "name");
        in.putExtra("title", n.isEmpty() ? "视频" : n);
        startActivity(in);
    }

    private void openFile(Api.Msg m) {
        U.askOpenUrl(this, Rich.fileURL(m));
    }

    private void openProfile(String uid, String name) {
        // A null or empty uid is ignored. Inside a group, the conversation id is passed along.
        if (uid == null || uid.isEmpty()) return;
        Intent in = new Intent(this, ProfileActivity.class);
        in.putExtra("uid", uid); in.putExtra("name", name);
        if (isGroup()) in.putExtra("group", conv);
        startActivity(in);
    }

    /** 名片：个人 → 资料页；群 → 打开那个群（没进的群会提示申请） */
    private void openCard(Api.Msg m) {
        JSONObject o = Rich.meta(m);
        if ("user".equals(Api.str(o, "card"))) {
            openProfile(Api.str(o, "uid"), Api.str(o, "name"));
            return;
        }
        String g = Api.str(o, "conv");
        if (g.isEmpty() || g.equals(conv)) return;
        Intent in = new Intent(this, ChatActivity.class);
        in.putExtra("conv", g); in.putExtra("title", Api.str(o, "name")); in.putExtra("kind", "group");
        startActivity(in);
    }

    // —— 红包 / 转账 / 礼物：点卡片开 PaySheet；领完刷新 ——
    private final PaySheet.Hook hook = new PaySheet.Hook() {
        // PaySheet calls changed after a money action, so balance and messages are refreshed.
        // claimLuckyGift routes group-number gifts to claimLucky.
        public void changed() { refreshMe(); fetchNewest(false); }
        public void claimLuckyGift(Api.Msg m) { claimLucky(m); }
    };

    private void sheet(Api.Msg m) { PaySheet.show(this, m, hook); }

    /** 群靓号礼物：挑一个我当群主的群，号换到那个群上 */
    private void claimLucky(final Api.Msg m) {
        Api.get("/api/jy/convos-lite?page=1&perPage=60", new Api.Cb() { public void done(int st, JSONObject j, String e) {
            final List<Api.Convo> mine = new ArrayList<Api.Convo>();
            for (Api.Convo c : Api.convos(j)) if (c.isGroup() && App.myID().equals(c.owner)) mine.add(c);
            if (mine.isEmpty()) { toast("群靓号只能换到你是群主的群，先建一个群再来领"); return; }
            String[] names = new String[mine.size()];
            for (int i = 0; i < names.length; i++) names[i] = (mine.get(i).title.isEmpty() ? "群聊" : mine.get(i).title) + "（" + mine.get(i).groupNo + "）";
            new AlertDialog.Builder(ChatActivity.this).setTitle("把群靓号换到哪个群")
                    .setItems(names, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                        try {
                            JSONObject b = new JSONObject(); b.put("msg", m.id); b.put("conv", mine.get(w).id);
                            Api.post("/api/jy/gift-claim", b, new Api.Cb() { public void done(int st2, JSONObject r, String e2) {
                                // On success the toast quotes the number from the gift meta, and
                                // the newest page is reloaded to pick up the changed gift card.
                                if (st2 == 200) { toast("群号已换成 " + Api.str(Rich.meta(m), "number")); fetchNewest(false); }
                                else toast(e2 == null ? "没领成，稍后再试" : e2);
                            } });
                        } catch (Exception ignore) {}
                    } }).show();
        } });
    }

    private void refreshMe() {
        // Replaces the cached App.me with the server copy and saves it with App.remember, so the
        // balance shown in moneyDialog is current.
        Api.get("/api/jy/native-me", new Api.Cb() { public void done(int st, JSONObject j, String e) {
            if (st != 200 || j == null || j.optJSONObject("me") == null) return;
            App.me = Api.Person.from(j.optJSONObject("me"));
            App.remember(ChatActivity.this);
        } });
    }

    private void openGift() {
        // GiftActivity gets the conversation, peer, title and kind; the owner's group-number entry
        // opens the same screen.
        Intent in = new Intent(this, GiftActivity.class);
        in.putExtra("conv", conv); in.putExtra("peer", peer);
        in.putExtra("name", title); in.putExtra("kind", isGroup() ? "group" : "direct");
        startActivity(in);
    }

    /** 发红包 / 转账：金额（群红包加个数）+ 留言 + 6 位支付密码 */
    private void moneyDialog(final boolean transfer) {
        // Builds the amount field, a count field (groups only), note and six-digit password
        // fields, plus the cached balance. It validates on confirm before calling sendMoney.
        LinearLayout col = U.col(this);
        int p = U.dp(this, 18);
        col.setPadding(p, U.dp(this, 8), p, 0);
        final EditText amount = field(col, transfer ? "转账金额（币）" : (isGroup() ? "总金额（币）" : "金额（币）"), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        final EditText count = isGroup() ? field(col, "红包个数", InputType.TYPE_CLASS_NUMBER) : null;
        final EditText note = field(col, transfer ? "转账说明（可不填）" : "恭喜发财，大吉大利", InputType.TYPE_CLASS_TEXT);
        final EditText pwd = field(col, "6 位支付密码", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The balance comes from the cached App.me and shows as 0 when that is not loaded;
        // refreshMe updates it after sends.
        double bal = App.me == null ? 0 : App.me.coins;
        TextView b = U.tv(this, String.format(java.util.Locale.CHINA, "余额 %.2f 币", bal), 11.5f, U.T3);
        b.setPadding(U.dp(this, 4), U.dp(this, 6), 0, 0);
        col.addView(b);
        new AlertDialog.Builder(this).setTitle(transfer ? "转账" : "发红包").setView(col)
                .setNegativeButton("取消", null)
                .setPositiveButton(transfer ? "转账" : "塞钱进红包", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // n stays 1 for direct chats. In groups an empty or non-numeric count becomes
                    // 0 and is rejected. An unparsable amount stays 0 and is rejected too.
                    double amt = 0; int n = 1;
                    try { amt = Double.parseDouble(amount.getText().toString().trim()); } catch (Exception ignore) {}
                    if (count != null) { try { n = Integer.parseInt(count.getText().toString().trim()); } catch (Exception ignore) { n = 0; } }
                    String pw = pwd.getText().toString().trim();
                    if (amt <= 0) { toast("金额要大于 0"); return; }
                    if (n < 1) { toast("红包个数至少 1 个"); return; }
                    // Each packet must get at least 0.01: a total of 0.05 split 10 ways fails
                    // (0.05 < 0.10), while 0.10 passes.
                    if (amt < 0.01 * n) { toast("每个红包至少 0.01 币"); return; }
                    // Only the length is checked here; the field's number input type limits entry
                    // to digits.
                    if (pw.length() != 6) { toast("支付密码是 6 位数字"); return; }
                    sendMoney(transfer, amt, n, note.getText().toString().trim(), pw);
                } }).show();
    }

    private EditText field(LinearLayout col, String hint, int type) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setInputType(type); e.setSingleLine(true);
        e.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 15);
        col.addView(e, new LinearLayout.LayoutParams(-1, -2));
        return e;
    }

    private void sendMoney(final boolean transfer, double amt, int n, String note, String pwd) {
        // Picks the endpoint: a transfer or a direct packet goes to peer with an amount, and a
        // group packet sends a total and a count. Every body carries conv, note and password.
        try {
            JSONObject b = new JSONObject();
            b.put("conv", conv); b.put("note", note); b.put("pwd", pwd);
            String path;
            if (transfer) { path = "/api/jy/transfer"; b.put("to", peer); b.put("amount", amt); }
            else if (isGroup()) { path = "/api/jy/gpacket"; b.put("total", amt); b.put("count", n); }
            else { path = "/api/jy/packet"; b.put("to", peer); b.put("amount", amt); }
            Api.post(path, b, new Api.Cb() { public void done(int st, JSONObject r, String e) {
                // Success refreshes my balance and pulls the newest page, scrolling to the new
                // card.
                if (st == 200) { toast(transfer ? "转账已发出，等对方收款" : "红包发出去了"); refreshMe(); fetchNewest(true); }
                else toast(e == null || e.isEmpty() ? "没发出去，稍后再试" : e);
            } });
        } catch (Exception ignore) {}
    }

    // —— 通话 / 会议 ——
    private void callDirect(boolean video) {
        // Needs peer from the intent or the record. A busy call engine or any thrown error ends
        // with a toast instead of a call.
        if (peer.isEmpty()) { toast("还没拿到对方信息，稍等一下"); return; }
        try {
            if (CallEngine.get().busy()) { toast("正在通话中"); return; }
            Api.Person p = App.person(peer);
            // The peer's display name falls back to the chat title when the profile is not cached.
            CallEngine.get().startDirect(conv, peer, p == null ? title : p.nameOr(), Api.avatarUrl(p), video);
            CallActivity.open(this);
        } catch (Throwable t) { toast("通话还没准备好，回主界面再试一次"); }
    }

    /** 群语音：先开房间，进到通话中再逐个去拨成员 */
    private void callGroup() {
        // Invites every member except me. If a group call is already running, it just reopens that
        // call screen.
        final List<String> others = new ArrayList<String>();
        for (String m : members) if (!m.equals(App.myID())) others.add(m);
        if (others.isEmpty()) { toast("群里还没有别人"); return; }
        try {
            final GroupCallEngine g = GroupCallEngine.get();
            if (g.busy()) { GroupCallActivity.open(this); return; }
            g.start(this, conv, title, others);
            GroupCallActivity.open(this);
            // A one-element array gives the anonymous Runnable a mutable counter. It checks every
            // 500 ms for up to 60 retries, about 30 s. Once the call is TALKING in this
            // conversation it invites the others and stops; an IDLE engine or the retry limit ends
            // the loop without inviting.
            final int[] tries = { 0 };
            ui.postDelayed(new Runnable() { public void run() {
                if (g.state == GroupCallEngine.TALKING && conv.equals(g.conv)) { g.invite(others); return; }
                if (g.state == GroupCallEngine.IDLE || ++tries[0] > 60) return;
                ui.postDelayed(this, 500);
            } }, 500);
        } catch (Throwable t) { toast("通话还没准备好，回主界面再试一次"); }
    }

    /** 群会议：已经有人在开就加入，没有就发起 */
    private void meeting() {
        try {
            // Joins the room the banner reports for this group; otherwise starts a new one.
            MeetingEngine.Room r = MeetingBanner.get();
            if (r != null && conv.equals(r.group)) MeetingEngine.get().join(this, r.id, conv);
            else MeetingEngine.get().start(this, conv, title);
            // 发起时房间号要等服务端回：进了会再开会议页（没有房间号的会议页会自己关掉）
            final int[] tries = { 0 };
            // The first check runs at once, then every 500 ms for up to 60 retries. IN opens the
            // meeting screen; IDLE shows the engine's tip, if any.
            ui.post(new Runnable() { public void run() {
                MeetingEngine m = MeetingEngine.get();
                if (m.state == MeetingEngine.IN) { MeetingActivity.open(ChatActivity.this); return; }
                if (m.state == MeetingEngine.IDLE) { if (!m.tip.isEmpty()) toast(m.tip); return; }
                if (++tries[0] <= 60) ui.postDelayed(this, 500);
            } });
        } catch (Throwable t) { toast("会议还没准备好，稍后再试"); }
    }

    // —— 名片：从好友里挑一个 ——
    private void pickCard() {
        // Loads up to 200 of my friend records, collects the distinct non-empty friend ids,
        // bulk-loads their profiles, and offers the ones that end up cached.
        Api.get("/api/collections/friends/records?perPage=200&filter=" + Api.enc("(user='" + App.myID() + "')"), new Api.Cb() { public void done(int st, JSONObject j, String e) {
            JSONArray items = j == null ? null : j.optJSONArray("items");
            final List<String> fids = new ArrayList<String>();
            // fids.contains drops duplicate friend ids, so each person appears once.
            if (items != null) for (int i = 0; i < items.length(); i++) { String f = Api.str(items.optJSONObject(i), "friend"); if (!f.isEmpty() && !fids.contains(f)) fids.add(f); }
            if (fids.isEmpty()) { toast("还没有好友可以分享"); return; }
            Api.peopleBulk(fids, new Runnable() { public void run() {
                final List<Api.Person> ps = new ArrayList<Api.Person>();
                for (String f : fids) { Api.Person p = App.person(f); if (p != null) ps.add(p); }
                if (ps.isEmpty()) { toast("好友资料没拉到，稍后再试"); return; }
                String[] names = new String[ps.size()];
                for (int i = 0; i < names.length; i++) names[i] = ps.get(i).nameOr();
                new AlertDialog.Builder(ChatActivity.this).setTitle("发送名片")
                        .setItems(names, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { sendCard(ps.get(w)); } }).show();
            } });
        } });
    }

    private void sendCard(Api.Person p) {
        try {
            JSONObject meta = new JSONObject();
            // Card meta carries the id, name, avatar and display ids; the text gives a readable
            // fallback. The body comes from base, so a pending quote is attached as well.
            meta.put("card", "user"); meta.put("uid", p.id); meta.put("name", p.nameOr());
            meta.put("avatar", p.avatar); meta.put("pid", p.pid); meta.put("show_id", p.ccid());
            JSONObject b = base("card"); b.put("text", "[名片] " + p.nameOr()); b.put("meta", meta.toString());
            post(b);
        } catch (Exception ignore) {}
    }

    // —— 发送 ——
    private JSONObject base(String k) throws Exception {
        // Every outgoing record starts here with conversation, sender, kind, and empty text and
        // meta. The quote comes from quoting, so base must run before clearQuote, as post, upload
        // and sendPicked all do.
        JSONObject b = new JSONObject();
        b.put("conversation", conv); b.put("sender", App.myID()); b.put("kind", k);
        b.put("text", ""); b.put("meta", "");
        b.put("quote", quoting == null ? "" : quoteText(quoting));
        return b;
    }

    private boolean canSend() {
        // Shows the block reason as a toast and refuses; an empty reason means sending is allowed.
        String why = blockedWhy();
        if (!why.isEmpty()) { toast(why); return false; }
        return true;
    }

    private void sendText() {
        // The text is trimmed, so whitespace-only input sends nothing. The box is cleared once the
        // body is built.
        final String t = edit.getText().toString().trim();
        if (t.isEmpty() || !canSend()) return;
        try {
            JSONObject b = base("text"); b.put("text", t);
            edit.setText("");
            post(b);
        } catch (Exception ignore) {}
    }

    private void post(JSONObject b) {
        // Rechecks the block state because sendCard reaches here without an earlier check, then
        // clears the quote already copied into b.
        if (!canSend()) return;
        clearQuote();
        Api.post(MSGS, b, sent);
    }

    private final Api.Cb sent = new Api.Cb() { public void done(int st, JSONObject j, String e) {
        // Shows the server's error text when present, otherwise a generic failure toast.
        if (st != 200 || j == null) { toast(e == null || e.isEmpty() ? "没发出去，稍后再试" : e); return; }
        List<Api.Msg> one = new ArrayList<Api.Msg>();
        Api.Msg m = Api.Msg.from(j);
        // The created record is merged so it appears before the next poll. Since it is mine, merge
        // reports nothing incoming, so the scroll to bottom is done here.
        if (!m.id.isEmpty()) one.add(m);
        merge(one);
        toBottom();
    } };

    /** 带文件的消息：multipart 直传 messages，文件字段名就是记录字段名 */
    private void upload(String k, String field, String name, String mime, byte[] bytes, JSONObject meta) {
        // meta, when given, replaces base's empty meta as a JSON string. The quote bar is cleared
        // after base has copied the quote.
        if (!canSend()) return;
        try {
            JSONObject f = base(k);
            if (meta != null) f.put("meta", meta.toString());
            clearQuote();
            toast("正在发送…");
            Api.upload(MSGS, f, field, name, mime, bytes, sent);
        } catch (Exception ignore) {}
    }

    private void sendImage(byte[] bytes, String ext) {
        // A null result from Media.readFile or readImage ends with a toast; media rules are
        // checked before the upload.
        if (bytes == null) { toast("这张图读不出来"); return; }
        if (!mediaOk()) return;
        // jpg becomes image/jpeg and other extensions pass through, so png gives image/png. The
        // file name is m_ plus the current millis and the extension.
        String mime = "image/" + ("jpg".equals(ext) ? "jpeg" : ext);
        upload("image", "image", "m_" + System.currentTimeMillis() + "." + ext, mime, bytes, null);
    }

    private void sendSticker(File f) {
        emojiPanel.setVisibility(View.GONE);
        byte[] b = Media.readFile(f);
        // The extension comes from the file name, or jpg if there is none. GIF content overrides
        // it, and jpeg is shortened to jpg so name and mime line up.
        String n = f.getName(); String ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1).toLowerCase() : "jpg";
        if (GifView.isGif(b)) ext = "gif";
        if ("jpeg".equals(ext)) ext = "jpg";
        sendImage(b, ext);
    }

    /** 视频 / 文件：先流式拷到缓存，再流式上传，不整个读进内存 */
    private void sendPicked(Uri uri, final boolean asVideo) {
        // Size caps: 200 * 1024 * 1024 = 209,715,200 bytes for videos and 100 MiB for files. An
        // oversized cached copy is deleted.
        final long limit = asVideo ? 200L * 1024 * 1024 : 100L * 1024 * 1024;
        Media.cacheAny(this, uri, limit, new Media.FileCb() { public void done(File f, String name, String mime, long size, boolean tooBig) {
            if (tooBig) { toast(asVideo ? "视频太大了，200MB 以内才能发" : "文件太大了，100MB 以内才能发"); if (f != null) f.delete(); return; }
            if (f == null) { toast("这个文件读不出来"); return; }
            // A file whose mime starts with video/ is sent as a video and is subject to no_media.
            boolean video = asVideo || mime.startsWith("video/");
            if (video && !mediaOk()) return;
            // Checked again because caching runs asynchronously and the block state may have
            // changed meanwhile.
            if (!canSend()) return;
            try {
                JSONObject meta = new JSONObject(); meta.put("name", name); meta.put("size", size);
                JSONObject fl = base(video ? "video" : "file");
                fl.put("meta", meta.toString());
                clearQuote();
                toast("正在发送…");
                // Backslashes, slashes, double quotes, CR and LF in the name become underscores
                // before it is used as the multipart file name: a/b"c.mp4 becomes a_b_c.mp4. meta
                // keeps the unmodified name.
                String up = name.replaceAll("[\\\\/\"\\r\\n]", "_");
                Api.uploadPath(MSGS, fl, "file", up, mime, f, sent);
            } catch (Exception ignore) {}
        } });
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled pickers are ignored.
        if (res != RESULT_OK) return;
        Uri uri = data == null ? null : data.getData();
        // Camera results may carry no data, so the capture URI that Media remembered is used
        // instead.
        if (req == Media.REQ_CAMERA && uri == null) uri = Media.lastCaptureUri();
        if (uri == null) return;
        if (req == Media.REQ_PICK || req == Media.REQ_CAMERA) {
            String type = getContentResolver().getType(uri);
            // A video picked from the gallery takes the streamed file path instead of the image
            // path.
            if (type != null && type.startsWith("video/")) { sendPicked(uri, true); return; }
            final Uri u = uri;
            // GIF 原样发，保住动图；其他图压成 JPEG
            new Thread(new Runnable() { public void run() {
                // Up to 8 MiB is read on a worker thread, and the decision is made back on the
                // main thread. GIF bytes are sent as they are; anything else goes through
                // Media.readImage and is sent as jpg.
                final byte[] raw = Media.readRaw(ChatActivity.this, u, 8 * 1024 * 1024);
                ui.post(new Runnable() { public void run() {
                    if (GifView.isGif(raw)) { sendImage(raw, "gif"); return; }
                    Media.readImage(ChatActivity.this, u, 1600, new Media.BytesCb() { public void done(byte[] b) { sendImage(b, "jpg"); } });
                } });
            } }).start();
        } else if (req == Media.REQ_VIDEO) sendPicked(uri, true);
        else if (req == Media.REQ_FILE) sendPicked(uri, false);
    }

    // —— 语音：按住录，松开发；太短不发 ——
    private void startRec() {
        // Blocked users cannot record. Without permission it asks (request code 7) and stops, so
        // the user presses again after granting.
        if (!canSend()) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, 7);
            toast("先允许录音，再按住说话");
            return;
        }
        // Playback is stopped before recording starts; a recorder that fails to start is dropped.
        Media.stopPlay();
        rec = new Media.Recorder();
        if (!rec.start(this)) { rec = null; toast("录音没起来，麦克风可能被占用了"); return; }
        recAt = System.currentTimeMillis();
        voiceBtn.setText("松开 发送");
    }

    private void stopRec(boolean send) {
        // The label is reset first, so the button text recovers even when no recording was
        // running.
        voiceBtn.setText("按住 说话");
        if (rec == null) return;
        // The field is cleared before stopping, so a later release or cancel finds null and
        // returns.
        Media.Recorder r = rec; rec = null;
        // The duration is read before stop; held measures the press time from recAt.
        int secs = r.secs();
        long held = System.currentTimeMillis() - recAt;
        byte[] b = r.stop();
        if (!send) return;
        // Presses under 800 ms and empty recordings are dropped with a toast. Otherwise the audio
        // is uploaded as v_<millis>.m4a with type audio/mp4 and the seconds in meta.
        if (held < 800) { toast("说话时间太短了"); return; }
        if (b == null || b.length == 0) { toast("没录到声音"); return; }
        try {
            JSONObject meta = new JSONObject(); meta.put("secs", secs);
            upload("audio", "audio", "v_" + System.currentTimeMillis() + ".m4a", "audio/mp4", b, meta);
        } catch (Exception ignore) {}
    }

    // —— 长按菜单：复制 / 引用 / 收藏 / 添加到表情 / 撤回 ——
    private void menu(final Api.Msg m) {
        // Entries depend on the message and the rules: copy for text, quote when sending is
        // allowed, favorite and add-to-stickers unless group rules forbid them, and recall for my
        // own non-money messages under 24 hours old.
        final List<String> items = new ArrayList<String>();
        if (m.isText()) items.add("复制");
        if (blockedWhy().isEmpty()) items.add("引用");
        if (!ruled("no_fav")) items.add("收藏");
        if (m.isImage() && !m.isExpired() && !ruled("no_save")) items.add("添加到表情");
        boolean money = m.isPacket() || m.isGpacket() || m.isTransfer() || m.isGift() || m.isTopup();
        // 24 * 3600 * 1000 = 86,400,000 ms. A created time that ms cannot parse gives 0, so the
        // age is huge and recall is not offered.
        if (App.myID().equals(m.sender) && !money && System.currentTimeMillis() - ms(m.created) < 24 * 3600 * 1000L) items.add("撤回");
        if (items.isEmpty()) return;
        // The chosen label string selects the action, so the labels here must match the ones added
        // above.
        new AlertDialog.Builder(this).setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
            String c = items.get(w);
            if ("复制".equals(c)) {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("消息", m.text));
                toast("已复制");
            } else if ("引用".equals(c)) setQuote(m);
            else if ("收藏".equals(c)) favorite(m);
            else if ("添加到表情".equals(c)) addSticker(m);
            else if ("撤回".equals(c)) recall(m);
        } }).show();
    }

    private void setQuote(Api.Msg m) {
        // The quote bar shows the same summary that base will attach, with a close button, and
        // focus moves to the text box.
        quoting = m;
        quoteBar.removeAllViews();
        TextView t = U.tv(this, "引用 " + quoteText(m), 12, U.T2);
        t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
        quoteBar.addView(t, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView x = U.tv(this, "✕", 15, U.T3);
        x.setPadding(U.dp(this, 10), 0, U.dp(this, 4), 0);
        U.tap(x, new Runnable() { public void run() { clearQuote(); } });
        quoteBar.addView(x);
        quoteBar.setVisibility(View.VISIBLE);
        edit.requestFocus();
    }

    private void clearQuote() { quoting = null; if (quoteBar != null) quoteBar.setVisibility(View.GONE); }

    /** 引用存成「名字：摘要」，对方不用再查原消息 */
    private String quoteText(Api.Msg m) {
        // Name prefix plus a preview cut at 60 characters: a 75-character text keeps its first 60
        // plus an ellipsis.
        String s = preview(m);
        if (s.length() > 60) s = s.substring(0, 60) + "…";
        return nameOf(m.sender) + "：" + s;
    }

    private String preview(Api.Msg m) {
        // One-line summaries per kind for quotes and favorites. Files and cards add their meta
        // name; other kinds fall back to the message text.
        if (m.isText() || m.isSys()) return m.text;
        if (m.isImage()) return "[图片]";
        if (m.isAudio()) return "[语音]";
        if (m.isVideo()) return "[视频]";
        if (m.isFile()) return "[文件] " + Api.str(Rich.meta(m), "name");
        if (m.isCard()) return "[名片] " + Api.str(Rich.meta(m), "name");
        if (m.isPacket() || m.isGpacket()) return "[红包]";
        if (m.isTransfer()) return "[转账]";
        if (m.isGift()) return "[礼物]";
        if (m.isTopup()) return "[充值]";
        return m.text;
    }

    private void favorite(Api.Msg m) {
        try {
            JSONObject b = new JSONObject();
            b.put("user", App.myID());
            // Images are saved as a label plus the URL, other kinds as their preview. The source
            // is the group title in groups and the sender's name in direct chats.
            b.put("content", m.isImage() ? "[图片] " + m.imageURL() : preview(m));
            b.put("source", (isGroup() ? title : nameOf(m.sender)));
            Api.post("/api/collections/favorites/records", b, new Api.Cb() { public void done(int st, JSONObject r, String e) {
                toast(st == 200 ? "已收藏" : (e == null ? "没收藏上" : e));
            } });
        } catch (Exception ignore) {}
    }

    private void addSticker(final Api.Msg m) {
        // Downloads on a worker thread with 15 s connect and 30 s read timeouts; only a 200 reply
        // yields bytes. Back on the main thread, GIF content is stored as gif and anything else as
        // jpg.
        final String url = m.imageURL();
        new Thread(new Runnable() { public void run() {
            byte[] b = null;
            try {
                java.net.HttpURLConnection c = Api.openConn(url);
                c.setConnectTimeout(15000); c.setReadTimeout(30000);
                if (c.getResponseCode() == 200) b = Api.readAllBytes(c.getInputStream());
                c.disconnect();
            } catch (Exception ignore) {}
            final byte[] fb = b;
            ui.post(new Runnable() { public void run() {
                if (fb == null || fb.length == 0) { toast("图片没拉下来，稍后再试"); return; }
                String ext = GifView.isGif(fb) ? "gif" : "jpg";
                toast(Stickers.add(ChatActivity.this, fb, ext) != null ? "已添加到表情" : "没添加上");
            } });
        } }).start();
    }

    /** 撤回：消息改成一条系统提示，双方都看得到 */
    private void recall(Api.Msg m) {
        // The server replaces the message with a notice, and merge swaps it in by id because kind
        // or text changed. The notice uses my name, or 对方 when App.me is not loaded.
        try {
            JSONObject b = new JSONObject();
            b.put("msg", m.id);
            b.put("text", (App.me == null ? "对方" : App.me.nameOr()) + " 撤回了一条消息");
            Api.post("/api/jy/recall", b, new Api.Cb() { public void done(int st, JSONObject r, String e) {
                JSONObject rec = r == null ? null : r.optJSONObject("msg");
                if (st == 200 && rec != null) { List<Api.Msg> one = new ArrayList<Api.Msg>(); one.add(Api.Msg.from(rec)); merge(one); }
                else toast(e == null ? "撤回失败" : e);
            } });
        } catch (Exception ignore) {}
    }

    // —— 小工具 ——
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    private static String nz(String s) { return s == null ? "" : s; }
    static JSONObject obj(String raw) {
        // null, empty or malformed text all give an empty object instead of an exception.
        try { return raw == null || raw.isEmpty() ? new JSONObject() : new JSONObject(raw); } catch (Exception e) { return new JSONObject(); }
    }
    /** 时间统一成 "yyyy-MM-dd HH:mm:ss.SSS" 方便比先后 */
    private static String norm(String t) { return t == null ? "" : t.replace('T', ' ').replace("Z", "").trim(); }
    /**
     * Normalizes like norm (T becomes a space, Z is dropped), then parses the first 19 characters
     * as UTC, dropping milliseconds. Strings shorter than 19 characters or unparsable text return
     * 0, which timeLine skips and mutedNow treats as past.
     */
    private static long ms(String raw) {
        String s = norm(raw);
        if (s.length() < 19) return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s.substring(0, 19)).getTime();
        } catch (Exception e) { return 0; }
    }
}
