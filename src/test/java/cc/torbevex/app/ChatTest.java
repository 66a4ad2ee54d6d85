/*
 * Robolectric tests of the chat screen, its search screen and the money, voice and call features,
 * run against a server. The static helpers at the end do the setup. login swaps the whole app
 * session, a token plus App.me, so a test switches sides by calling it again between screens.
 * direct, group and say create records straight through the API. answer blocks until a call's
 * callback runs, so checks read server state in order. Some tests point the shared Api.BASE at a
 * local socket server and put it back in finally.
 */
package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The chat screen as the conversation list, a notification or search open it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Seed accounts; login signs each in with the same password, and the screens show them as 聊天甲,
     * 聊天乙 and so on.
     */
    static final String A = "chat-a@test.cc", B = "chat-b@test.cc", C = "chat-c@test.cc";

    /** Calls and meetings the call buttons started end with the test. */
    @After public void tearDown() {
        // Hangs up only an engine that is busy; the meeting engine is reset every time so the next
        // test starts idle.
        if (CallEngine.get().busy()) CallEngine.get().hangup();
        if (GroupCallEngine.get().busy()) GroupCallEngine.get().hangup(true);
        MeetingEngine.get().hardReset();
    }

    /** Opened like a list row, a text goes out, the peer sees it from a notification's intent, and it counts as read. */
    @Test public void textReachesPeerAndIsRead() {
        // B signs in first only to learn its id, then A, so A holds the session when the screen
        // opens.
        String b = login(B), a = login(A);
        String conv = direct(b);
        ChatActivity ca = open(new Intent().putExtra("conv", conv).putExtra("title", "聊天乙").putExtra("kind", "direct")
            .putExtra("peer", b).putExtra("avatar", ""));
        send(ca, "你好，乙");
        Ui.waitFor("my bubble", () -> Ui.shows(root(ca), "你好，乙"));
        // The conversation list's last_text reflects the message just sent.
        assertEquals("你好，乙", convo(conv).optString("last_text"));

        // From here the session is B's, so unread counts and the screen are B's view.
        login(B);
        assertEquals(1, unread(conv));
        // Opened with an empty title, as a notification may be; the wait expects the screen to
        // fill in the sender's name instead.
        ChatActivity cb = open(new Intent().putExtra("conv", conv).putExtra("title", "").putExtra("kind", "direct"));
        Ui.waitFor("peer sees it, titled by the sender", () -> Ui.shows(root(cb), "你好，乙") && Ui.shows(root(cb), "聊天甲"));
        Ui.waitFor("read", () -> unread(conv) == 0);
        // The screen records the conversation it has open in PushService.openConv.
        assertEquals(conv, PushService.openConv);
    }

    /** An album picture goes up as an image message, shows as one, and opens full size in the viewer. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void imageSend() {
        String b = login(B); login(A);
        String conv = direct(b);
        ChatActivity ca = open(new Intent().putExtra("conv", conv));
        // 1200 wide; the viewer must show this width, which shows it loaded the full picture and
        // not the thumbnail.
        Bitmap bmp = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        pick(ca, "相册", "content://chat.test/pic.png", png.toByteArray());
        // The bubble is found by its 图片 content description, and the server must also hold an
        // image message.
        Ui.waitFor("image message", () -> !messages(conv, "image").isEmpty() && views(root(ca), "图片") > 0);
        assertFalse(messages(conv, "image").get(0).optString("image").isEmpty());
        // The conversation list shows image messages as [图片].
        assertEquals("[图片]", convo(conv).optString("last_text"));

        ArrayList<View> thumbs = new ArrayList<>();
        root(ca).findViewsWithText(thumbs, "图片", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Several views may carry the 图片 description; the first ImageView among them is the
        // thumbnail.
        ImageView thumb = (ImageView) thumbs.stream().filter(v -> v instanceof ImageView).findFirst().get();
        Ui.waitFor("thumbnail", () -> thumb.getDrawable() != null);
        thumb.performClick();
        // Robolectric does not start the next activity itself, so the viewer is built from the
        // intent the click recorded.
        Activity viewer = Robolectric.buildActivity(ImageViewerActivity.class, shadowOf(ca).getNextStartedActivity()).setup().get();
        // The viewer's first content child is a frame whose first child is the image.
        ViewGroup frame = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        ImageView big = (ImageView) frame.getChildAt(0);
        Ui.waitFor("full image", () -> big.getDrawable() != null);
        assertEquals(1200, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
    }

    /** A picked file goes up as a file message with its name. */
    @Test public void fileSend() {
        String b = login(B); login(A);
        String conv = direct(b);
        ChatActivity ca = open(new Intent().putExtra("conv", conv));
        // "hello file" is 10 bytes, so the message meta must record size 10.
        pick(ca, "文件", "content://chat.test/docs/notes.txt", "hello file".getBytes());
        Ui.waitFor("file card", () -> Ui.shows(root(ca), "notes.txt"));
        JSONObject m = messages(conv, "file").get(0);
        assertTrue(m.optString("meta").contains("\"size\":10"));
    }

    /** Voice notes: a tap plays under ❚❚ (once, though tapped again while it downloads), a tap on another takes over
     *  (the first back to ▶), and a note whose file the server doesn't hold says so and goes back to ▶. */
    @Test public void voicePlayback() {
        // Every data source reports a 60000 ms duration, so the shadow players can prepare and
        // play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<android.media.MediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer created is recorded, so the test can count how many playbacks started.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        String a = login(A); login(B);
        String conv = direct(a);
        // Two real notes, 3 and 5 seconds, are uploaded as B, each with a 3-byte file.
        for (int secs : new int[] { 3, 5 }) {
            AtomicReference<Integer> code = new AtomicReference<>();
            Api.upload("/api/collections/messages/records", obj("conversation", conv, "sender", App.myID(), "kind", "audio",
                "meta", obj("secs", secs).toString()), "audio", "v.m4a", "audio/mp4", new byte[] { 1, 2, 3 }, (c, j, e) -> code.set(c));
            Ui.waitFor("voice note", () -> code.get() != null);
            assertEquals(200, (int) code.get());
        }
        // A 7-second note is posted as a plain record naming gone.m4a with no upload, so the
        // server has no file behind it.
        answer("POST", "/api/collections/messages/records", obj("conversation", conv, "sender", App.myID(), "kind", "audio",
            "audio", "gone.m4a", "meta", obj("secs", 7).toString()));
        // Back to A, who receives B's notes.
        login(A);
        ChatActivity ca = open(intent(conv));
        Ui.waitFor("notes, peer known", () -> Ui.shows(root(ca), "▶ 7″") && Ui.shows(root(ca), "聊天乙"));
        View three = Ui.texts(root(ca), "▶ 3″").get(0);
        three.performClick();
        three.performClick();   // again while its download still runs
        // The double tap must still give exactly one player, playing, with its bubble showing the
        // pause sign.
        Ui.waitFor("first plays", () -> !players.isEmpty() && players.get(0).isPlaying() && Ui.shows(root(ca), "❚❚ 3″"));
        assertEquals(1, players.size());
        Ui.tap(root(ca), "▶ 5″");
        // Tapping the 5-second note makes a second player and turns the 3-second bubble back to ▶.
        Ui.waitFor("second plays", () -> players.size() == 2 && players.get(1).isPlaying());
        assertTrue(Ui.shows(root(ca), "▶ 3″") && Ui.shows(root(ca), "❚❚ 5″"));
        Ui.tap(root(ca), "▶ 7″");
        Ui.waitFor("download failed", () -> "语音下载失败，稍后再点一次".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed 7-second note, the 5-second note is no longer shown as playing either.
        assertTrue(Ui.shows(root(ca), "▶ 7″") && Ui.shows(root(ca), "▶ 5″"));
    }

    /** A voice note whose download breaks off is fetched whole on the next tap, not played from the broken part. */
    @Test public void brokenVoiceDownload() throws Exception {
        // Same player setup as voicePlayback: a fixed duration and a list of every player created.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<android.media.MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        String a = login(A); login(B);
        String conv = direct(a);
        // The note names v.m4a but carries no upload; its bytes come from the local server below.
        answer("POST", "/api/collections/messages/records", obj("conversation", conv, "sender", App.myID(), "kind", "audio",
            "audio", "v.m4a", "meta", obj("secs", 4).toString()));
        login(A);
        ChatActivity ca = open(intent(conv));
        Ui.waitFor("note, peer known", () -> Ui.shows(root(ca), "▶ 4″") && Ui.shows(root(ca), "聊天乙"));
        // Counts only the requests for /v.m4a.
        java.util.concurrent.atomic.AtomicInteger served = new java.util.concurrent.atomic.AtomicInteger();
        String base = Api.BASE;
        // Any other path gets 503. The first v.m4a request gets one 5-byte chunk ("half-") and no
        // closing chunk, so the body breaks off; the second gets "whole note", 10 bytes, matching
        // Content-Length 10.
        try (ServerSocket files = server((req, out) -> out.write((!new String(req).contains("/v.m4a ") ? "HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\n\r\n"
                : served.incrementAndGet() == 1
                ? "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhalf-\r\n"   // the line drops mid-note
                : "HTTP/1.1 200 OK\r\nContent-Length: 10\r\nConnection: close\r\n\r\nwhole note").getBytes()))) {
            View four = Ui.texts(root(ca), "▶ 4″").get(0);
            MeetingTest.answered();   // no request of the page's own is still to go out while the address points here
            Api.BASE = "http://127.0.0.1:" + files.getLocalPort() + "/appapi";   // the note's address is taken at the tap
            four.performClick();
            // Put back at once, so the page's other requests keep going to the usual server.
            Api.BASE = base;
            // The broken body must end in the failure toast rather than playback.
            Ui.waitFor("download failed", () -> "语音下载失败，稍后再点一次".equals(ShadowToast.getTextOfLatestToast()));
            MeetingTest.answered();
            Api.BASE = "http://127.0.0.1:" + files.getLocalPort() + "/appapi";
            // The second tap must fetch the note again, and this time it plays.
            four.performClick();
            Api.BASE = base;
            Ui.waitFor("plays", () -> players.size() == 1 && players.get(0).isPlaying());
        } finally { Api.BASE = base; }
        // Exactly two requests for the note: the broken one and one full refetch.
        assertEquals(2, served.get());
    }

    /** A text and a voice note whose answers are lost on the way back (the server stored them) are not sent again to
     *  the next host: each is stored once. */
    @Test public void lostAnswerNotResent() throws Exception {
        String b = login(B); login(A);
        String conv = direct(b);
        // The address of the usual server comes from the cc.server system property.
        URI stub = URI.create(System.getProperty("cc.server"));
        String base = Api.BASE;
        try (ServerSocket lossy = server((req, out) -> {   // hands each request on to the server, then hangs up
                // Reads one byte of the server's answer, then closes, so the record is stored but
                // the client never gets a reply.
                try (Socket s = new Socket(stub.getHost(), stub.getPort())) { s.getOutputStream().write(req); s.getInputStream().read(); }
            })) {
            String lossyBase = "http://127.0.0.1:" + lossy.getLocalPort() + "/appapi";
            AtomicReference<Integer> text = new AtomicReference<>(), voice = new AtomicReference<>();
            // Set just before the call, since the request's address is taken when it starts.
            Api.BASE = lossyBase;
            Api.post("/api/collections/messages/records", obj("conversation", conv, "sender", App.myID(), "kind", "text",
                "text", "只存一条"), (c, j, e) -> text.set(c));
            Ui.waitFor("text answered", () -> text.get() != null);
            // Set again, so the upload also starts at the proxy whatever the text's failed answer
            // left in Api.BASE.
            Api.BASE = lossyBase;
            Api.upload("/api/collections/messages/records", obj("conversation", conv, "sender", App.myID(), "kind", "audio",
                "meta", obj("secs", 2).toString()), "audio", "v.m4a", "audio/mp4", new byte[] { 1, 2, 3 }, (c, j, e) -> voice.set(c));
            Ui.waitFor("voice answered", () -> voice.get() != null);
        } finally { Api.BASE = base; }
        // Each message must be stored once; a resend to another host after the lost answer would
        // make two.
        assertEquals(1, messages(conv, "text").size());
        assertEquals(1, messages(conv, "audio").size());
    }

    /** Long-press: copy, quote into the next message, add to favorites, recall (the peer sees the recall line). */
    @Test public void longPressActions() {
        String b = login(B); login(A);
        String conv = direct(b);
        say(conv, "要被引用的话");
        ChatActivity ca = open(new Intent().putExtra("conv", conv));
        Ui.waitFor("message", () -> Ui.shows(root(ca), "要被引用的话"));

        // Copy puts the message text on the system clipboard.
        menu(ca, "要被引用的话", "复制");
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("要被引用的话", cm.getPrimaryClip().getItemAt(0).getText().toString());

        menu(ca, "要被引用的话", "引用");
        send(ca, "回一句");
        // The quote shows as the sender's name, a colon, then the quoted text.
        Ui.waitFor("quoted reply", () -> Ui.shows(root(ca), "回一句") && Ui.shows(root(ca), "聊天甲：要被引用的话"));

        menu(ca, "要被引用的话", "收藏");
        // Polls A's favorites, filtered by user id, until the message appears.
        Ui.waitFor("favorite", () -> answer("GET", "/api/collections/favorites/records?perPage=100&filter="
            + Api.enc("(user='" + App.myID() + "')"), null).toString().contains("要被引用的话"));

        menu(ca, "要被引用的话", "撤回");
        Ui.waitFor("recall line", () -> Ui.shows(root(ca), "聊天甲 撤回了一条消息"));
        login(B);
        // Read as B: the recall leaves one system message in the conversation.
        assertEquals(1, messages(conv, "sys").size());
        assertTrue(messages(conv, "text").toString().contains("回一句"));
        // Matched on the exact text field, because the quoting reply still carries the recalled
        // words elsewhere in its record.
        assertFalse(messages(conv, "text").toString().contains("\"text\":\"要被引用的话\""));
    }

    /** The newest page shows first; older pages come on asking for them. */
    @Test public void pagingUp() {
        String b = login(B); login(A);
        String conv = direct(b);
        // Makes 35 texts, 第01条 to 第35条; the two-digit numbers keep each label unique as a
        // substring.
        for (int i = 1; i <= 35; i++) say(conv, String.format("第%02d条", i));
        ChatActivity ca = open(new Intent().putExtra("conv", conv));
        Ui.waitFor("newest page", () -> Ui.shows(root(ca), "第35条"));
        // 第05条 is not on the first page shown.
        assertFalse(Ui.shows(root(ca), "第05条"));
        Ui.tap(root(ca), "查看更早的消息");
        Ui.waitFor("older page", () -> Ui.shows(root(ca), "第01条"));
        // Once the oldest page is loaded the button is gone, since nothing older is left.
        assertFalse(Ui.shows(root(ca), "查看更早的消息"));
    }

    /** After 清空聊天记录 (local), earlier messages stay hidden here and in the search; later ones show. */
    @Test public void clearedAtHides() throws Exception {
        String b = login(B); login(A);
        String conv = direct(b);
        say(conv, "清空前的苹果");
        // The controller is kept, so pause and resume can make the screen reload.
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent(conv)).setup();
        Ui.waitFor("before", () -> Ui.shows(root(c.get()), "清空前的苹果"));
        // The 5 ms sleeps keep the clear time strictly between the two messages' times; equal
        // timestamps would make the result unclear.
        Thread.sleep(5);
        Prefs.clearChat(c.get(), conv);
        Thread.sleep(5);
        say(conv, "清空后的苹果");
        // Pause and resume reload the screen, which must now hide whatever came before the clear
        // time.
        c.pause().resume();
        Ui.waitFor("after", () -> Ui.shows(root(c.get()), "清空后的苹果"));
        assertFalse(Ui.shows(root(c.get()), "清空前的苹果"));

        // The search screen must honour the same clear time.
        Activity s = Robolectric.buildActivity(ChatSearchActivity.class, new Intent().putExtra("conv", conv).putExtra("title", "")).setup().get();
        // The search box is found by its hint; setting the text runs the search.
        edit(s, "搜索聊天记录").setText("苹果");
        Ui.waitFor("hit", () -> Ui.shows(root(s), "清空后的苹果"));
        assertFalse(Ui.shows(root(s), "清空前的苹果"));
    }

    /** 查看聊天记录 finds a message by keyword and shows who sent it. */
    @Test public void searchFindsMessage() {
        String b = login(B); login(A);
        String conv = direct(b);
        say(conv, "明天去爬山吧");
        say(conv, "好的");
        Activity s = Robolectric.buildActivity(ChatSearchActivity.class, new Intent().putExtra("conv", conv).putExtra("title", "聊天乙")).setup().get();
        edit(s, "搜索聊天记录").setText("爬山");
        Ui.waitFor("hit with sender", () -> Ui.shows(root(s), "明天去爬山吧") && Ui.shows(root(s), "聊天甲"));
        // A keyword hit leaves out the other message.
        assertFalse(Ui.shows(root(s), "好的"));
        edit(s, "搜索聊天记录").setText("游泳");
        Ui.waitFor("no hit", () -> Ui.shows(root(s), "没有找到相关的聊天记录"));
    }


    /** Group rules: no_media / no_packet stop a member with a reason, mute_all takes his input, the owner still talks. */
    @Test public void groupRules() {
        String b = login(B); login(A);
        String g = group("规矩群", b);
        // Set while A, the owner, still holds the session.
        manage(g, "no_media", true); manage(g, "no_packet", true);
        login(B);
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent(g)).setup();
        ChatActivity cb = c.get();
        Ui.waitFor("group loaded", () -> Ui.shows(root(cb), "规矩群"));
        // Each blocked entry must refuse with a toast giving its reason.
        plus(cb); Dlg.tapExact(root(cb), "相册");
        assertEquals("本群禁止发图片和视频", ShadowToast.getTextOfLatestToast());
        plus(cb); Dlg.tapExact(root(cb), "红包");
        assertEquals("本群禁止发红包和转账", ShadowToast.getTextOfLatestToast());

        login(A);
        // A sets mute_all and still posts, then B's screen reloads and must show both the banner
        // and A's message.
        manage(g, "mute_all", true);
        say(g, "管理员照常发言");
        login(B);
        c.pause().resume();
        Ui.waitFor("muted", () -> Ui.shows(root(cb), "全员禁言中，只有群主和管理员能发言") && Ui.shows(root(cb), "管理员照常发言"));
        // The message box is hidden while muted.
        assertFalse(edit(cb, "发消息").isShown());
    }

    /** The pinned notice shows as a bar opening the notice page; a dismissed group shows so and takes no input. */
    @Test public void noticeBarAndDismissed() {
        String b = login(B); login(A);
        String g = group("公告群", b);
        // The notice and its pinned flag are set by two separate updates.
        answer("POST", "/api/jy/group-update", obj("conv", g, "notice", "周五晚上聚餐"));
        answer("POST", "/api/jy/group-update", obj("conv", g, "notice_pinned", true));
        login(B);
        ChatActivity cb = open(intent(g));
        Ui.waitFor("notice bar", () -> Ui.shows(root(cb), "群公告：周五晚上聚餐"));
        Ui.tap(root(cb), "群公告：周五晚上聚餐");
        // The bar's tap starts the notice page, with the notice text passed in its intent.
        Intent next = shadowOf(cb).getNextStartedActivity();
        assertEquals(NoticeViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("周五晚上聚餐", next.getStringExtra("notice"));

        login(A);
        answer("POST", "/api/jy/group-dismiss", obj("conv", g));
        login(B);
        // A new screen after the dismissal shows the dismissed line with no input box.
        ChatActivity gone = open(intent(g));
        Ui.waitFor("dismissed", () -> Ui.shows(root(gone), "该群已解散"));
        assertFalse(edit(gone, "发消息").isShown());
    }

    /** A group opened from search without joining says so, takes no input and offers to apply. */
    @Test public void notMemberOffersToApply() {
        login(A);
        // The group is created with only A as a member, so C is an outsider.
        String g = group("外人群");
        login(C);
        ChatActivity cc = open(new Intent().putExtra("conv", g));
        Ui.waitFor("not a member", () -> Ui.shows(root(cc), "你还不是群成员 · 点这里申请加入"));
        Ui.tap(root(cc), "点这里申请加入");
        // String.valueOf turns a missing toast into "null" instead of throwing.
        Ui.waitFor("applied", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已申请"));
    }

    /** A transfer paid with the pay password shows as a card; the peer takes it in the sheet, and the card and balance follow. */
    @Test public void transferCard() {
        String b = login(B); login(A);
        String conv = direct(b);
        ChatActivity ca = open(intent(conv));
        Ui.waitFor("peer known", () -> Ui.shows(root(ca), "聊天乙"));
        plus(ca); Dlg.tapExact(root(ca), "转账");
        // A transfer has no count field, so count is null; 123456 goes into the pay password box.
        moneyDialog("转账金额（币）", "12.5", null, "123456");
        Ui.waitFor("card", () -> Ui.shows(root(ca), "等对方收"));

        login(B);
        // The balance is read right after login(B) loads App.me, before the transfer is taken.
        double before = App.me.coins;
        ChatActivity cb = open(intent(conv));
        Ui.waitFor("card for me", () -> Ui.shows(root(cb), "待收款"));
        Ui.tap(root(cb), "转账给你");
        // The card's tap opens a dialog, which is found as the latest one.
        Ui.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认收款");
        Ui.waitFor("taken", () -> Ui.shows(root(cb), "已收款") && App.me.coins > before);
        // Taking the transfer adds exactly 12.5 to B's balance.
        assertEquals(before + 12.5, App.me.coins, 0.001);
    }

    /** A group red packet takes a count; a member opens a share. */
    @Test public void groupPacket() {
        String b = login(B); login(A);
        String g = group("红包群", b);
        ChatActivity ca = open(intent(g));
        Ui.waitFor("group loaded", () -> Ui.shows(root(ca), "红包群"));
        plus(ca); Dlg.tapExact(root(ca), "红包");
        // Total 10 split over a count of 2.
        moneyDialog("总金额（币）", "10", "2", "123456");
        Ui.waitFor("card", () -> Ui.shows(root(ca), "一个红包"));

        login(B);
        ChatActivity cb = open(intent(g));
        Ui.waitFor("card for member", () -> Ui.shows(root(cb), "待拆开"));
        Ui.tap(root(cb), "一个红包");
        Ui.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拆开红包");
        // After opening, the toast shows and the card no longer says 待拆开.
        Ui.waitFor("opened", () -> "红包已拆开".equals(ShadowToast.getTextOfLatestToast()) && !Ui.shows(root(cb), "待拆开"));
    }

    /** Calls: a direct chat offers voice/video calls that open the call page; safe mode hides them; a group offers
     *  group voice and the meeting unless no_call is set. */
    @Test public void callButtons() {
        String b = login(B); login(A);
        String conv = direct(b);
        ChatActivity ca = open(intent(conv));
        Ui.waitFor("peer known", () -> Ui.shows(root(ca), "聊天乙"));
        plus(ca); Dlg.tapExact(root(ca), "视频通话");
        // 视频通话 starts CallActivity directly; tearDown hangs up any call that is left.
        assertEquals(CallActivity.class.getName(), shadowOf(ca).getNextStartedActivity().getComponent().getClassName());
        Prefs.setSafeMode(ca, true);
        plus(ca);
        // With safe mode on, the reopened panel leaves out the voice call entry.
        assertFalse(Ui.shows(root(ca), "语音通话"));
        Prefs.setSafeMode(ca, false);

        String g = group("通话群", b);
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent(g)).setup();
        Ui.waitFor("group loaded", () -> Ui.shows(root(c.get()), "通话群"));
        plus(c.get());
        assertTrue(Ui.shows(root(c.get()), "群语音"));
        Dlg.tapExact(root(c.get()), "群会议");
        // The meeting page starts only once the room is open, so this waits for the started intent
        // instead of reading it at once.
        Device.until("meeting page once the room is open", () -> shadowOf(c.get()).peekNextStartedActivity() != null);
        assertEquals(MeetingActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        manage(g, "no_call", true);
        c.pause().resume();
        // Each poll opens the panel, checks it, and taps 更多 again so the panel is left as it was
        // before the next poll.
        Ui.waitFor("no calls", () -> { plus(c.get()); boolean off = !Ui.shows(root(c.get()), "群会议"); plus(c.get()); return off; });
    }

    /** While the group has a meeting on, its chat shows the join banner; tapping it joins and opens the meeting page. */
    @Test public void meetingBanner() {
        // Reset first, so no meeting from an earlier test is active.
        MeetingEngine.get().hardReset();
        String b = login(B); login(A);
        String g = group("开会群", b);
        // A opens a meeting for the group through the API; B's chat should then show the banner.
        answer("POST", "/api/jy/meeting", obj("op", "open", "group", g, "title", "开会群", "n", "聊天甲", "a", ""));
        login(B);
        ChatActivity cb = open(intent(g));
        Ui.waitFor("banner", () -> Ui.shows(root(cb), "群里正在开会"));
        Ui.tap(root(cb), "点这里加入");
        assertEquals(MeetingActivity.class.getName(), shadowOf(cb).getNextStartedActivity().getComponent().getClassName());
    }

    // —— helpers ——

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Only conv is set; the screen loads the rest itself.
     */
    static Intent intent(String conv) {
        return new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("conv", conv);
    }

    static ChatActivity open(Intent it) {
        // Intents built without a component get ChatActivity here, so tests can pass a bare
        // Intent.
        it.setClass(RuntimeEnvironment.getApplication(), ChatActivity.class);
        return Robolectric.buildActivity(ChatActivity.class, it).setup().get();
    }

    static void send(Activity a, String text) {
        edit(a, "发消息").setText(text);
        Ui.tap(root(a), "发送");
    }

    static EditText edit(Activity a, String hint) { return edit(root(a), hint); }

    /**
     * Depth-first search for the first EditText whose hint equals hint; returns null if none.
     */
    static EditText edit(View v, String hint) {
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i), hint);
            if (e != null) return e;
        }
        return null;
    }

    /** How many views carry this content description. */
    static int views(View root, String desc) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out.size();
    }

    static void tapDesc(View root, String desc) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("no view described " + desc, out.isEmpty());
        out.get(0).performClick();
        // Runs the main looper, so work the click posted is done before the caller checks the
        // screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the ＋ panel. */
    static void plus(Activity a) {
        tapDesc(root(a), "更多");
    }

    /** Picks a content uri of these bytes through one of the ＋ panel's pickers. */
    static void pick(Activity a, String entry, String uri, byte[] bytes) {
        plus(a);
        Dlg.tapExact(root(a), entry);
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertNotNull(picker);
        Uri u = Uri.parse(uri);
        // Reads of the uri return these bytes, and the picker's result is delivered as if the user
        // chose the uri.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(u, () -> new ByteArrayInputStream(bytes));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(u));
    }

    /** Long-presses the message showing text and picks item from its menu. */
    static void menu(Activity a, String text, String item) {
        // Reset first, so the latest dialog is the one this long-press opens and not an earlier
        // one.
        ShadowAlertDialog.reset();
        View v = Ui.texts(root(a), text).get(0);
        v.performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        List<CharSequence> items = Arrays.asList(shadowOf(d).getItems());
        assertTrue(item + " in " + items, items.contains(item));
        // Clicks the menu item by its position in the dialog's list.
        shadowOf(d).clickOnItem(items.indexOf(item));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Logs in a seed user through the app's own API calls and loads App.me; returns the user id. */
    static String login(String email) {
        // Clears the token and App.me, so nothing from the previous account is reused.
        Api.clearToken(RuntimeEnvironment.getApplication());
        App.me = null;
        JSONObject body = new JSONObject();
        try { body.put("id", email); body.put("password", "chatpass123"); body.put("device", "android"); } catch (Exception e) { throw new AssertionError(e); }
        // The email is sent as the id; the token in the answer becomes the app's session.
        JSONObject tok = answer("POST", "/api/jy/id-login", body);
        Api.setToken(RuntimeEnvironment.getApplication(), tok.optString("token"));
        // Loads the profile into App.me, which App.myID and the screens read.
        App.me = Api.Person.from(answer("GET", "/api/jy/native-me", null).optJSONObject("me"));
        // 别人拉我进群：直接进（否则建群时挑的人只收到邀请）
        answer("POST", "/api/jy/prefs", obj("prefs", obj("join_group", "auto")));
        return App.myID();
    }

    /** A new direct chat between me and peer, as a friend row creates it. */
    static String direct(String peer) {
        JSONObject b = new JSONObject();
        try {
            // A direct record with an empty title and both members.
            b.put("kind", "direct"); b.put("title", ""); b.put("owner", App.myID()); b.put("last_text", "");
            b.put("members", new JSONArray().put(App.myID()).put(peer));
        } catch (Exception e) { throw new AssertionError(e); }
        return answer("POST", "/api/collections/conversations/records", b).optString("id");
    }

    /** A new group of mine with these members, as GroupsActivity creates it. */
    static String group(String title, String... others) {
        JSONObject b = new JSONObject();
        try {
            JSONArray m = new JSONArray().put(App.myID());
            for (String o : others) m.put(o);
            b.put("kind", "group"); b.put("title", title); b.put("owner", App.myID()); b.put("members", m);
            // Sets last_text and last_time the way a freshly created group has them.
            b.put("group_type", "normal"); b.put("last_text", "群聊已创建"); b.put("last_time", App.nowISO());
        } catch (Exception e) { throw new AssertionError(e); }
        return answer("POST", "/api/collections/conversations/records", b).optString("id");
    }

    /** Posts a text message as me straight through the records API. */
    static JSONObject say(String conv, String text) {
        JSONObject b = new JSONObject();
        try { b.put("conversation", conv); b.put("sender", App.myID()); b.put("kind", "text"); b.put("text", text); }
        catch (Exception e) { throw new AssertionError(e); }
        return answer("POST", "/api/collections/messages/records", b);
    }

    static List<JSONObject> messages(String conv, String kind) {
        // Filters by conversation and kind, newest first, up to 200 records.
        JSONArray items = answer("GET", "/api/collections/messages/records?perPage=200&sort=-created&filter="
            + Api.enc("(conversation='" + conv + "' && kind='" + kind + "')"), null).optJSONArray("items");
        List<JSONObject> out = new ArrayList<>();
        // A missing items array gives an empty list.
        for (int i = 0; items != null && i < items.length(); i++) out.add(items.optJSONObject(i));
        return out;
    }

    static JSONObject convo(String conv) {
        // Searches the first 200 rows of the light list; a conversation not found among them fails
        // the test.
        JSONArray items = answer("GET", "/api/jy/convos-lite?page=1&perPage=200", null).optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) if (conv.equals(items.optJSONObject(i).optString("id"))) return items.optJSONObject(i);
        throw new AssertionError("conversation not listed");
    }

    static int unread(String conv) {
        // The counts map is keyed by conversation id; a conversation with no entry counts as 0.
        return answer("POST", "/api/jy/unread", new JSONObject()).optJSONObject("counts").optInt(conv, 0);
    }

    /** Fills the send-money dialog (amount, optional count, pay password) and confirms it. */
    static void moneyDialog(String amountHint, String amount, String count, String pwd) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View v = d.getWindow().getDecorView();
        edit(v, amountHint).setText(amount);
        if (count != null) edit(v, "红包个数").setText(count);
        edit(v, "6 位支付密码").setText(pwd);
        // Cleared, so any toast a test reads next comes from this confirm.
        ShadowToast.reset();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void manage(String g, String key, boolean on) {
        answer("POST", "/api/jy/group-manage", obj("conv", g, "manage", obj(key, on)));
    }

    /**
     * Alternating key and value arguments; each key must be a String.
     */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); } catch (Exception e) { throw new AssertionError(e); }
        return o;
    }

    /** A local HTTP stand-in: reads each whole request and lets reply answer it on the socket, or not. */
    static ServerSocket server(Reply reply) throws Exception {
        // Port 0 picks a free port; loopback only, with a backlog of 5.
        ServerSocket ss = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) try (Socket s = ss.accept()) {
                java.io.InputStream in = s.getInputStream();
                ByteArrayOutputStream req = new ByteArrayOutputStream();
                // Reads one byte at a time until the blank line that ends the headers, or until
                // the stream ends.
                for (int ch; !req.toString("ISO-8859-1").endsWith("\r\n\r\n") && (ch = in.read()) >= 0; ) req.write(ch);
                String head = req.toString("ISO-8859-1").toLowerCase();
                int at = head.indexOf("content-length:");
                // 15 is the length of "content-length:", so the substring starts at the number;
                // exactly that many body bytes are then read.
                if (at >= 0) req.write(in.readNBytes(Integer.parseInt(head.substring(at + 15, head.indexOf('\r', at)).trim())));
                reply.to(req.toByteArray(), s.getOutputStream());
            } catch (Exception e) { }
        });
        // A daemon thread, so it cannot keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        return ss;
    }

    /**
     * Gets each whole request and may write any bytes back, or nothing.
     */
    interface Reply { void to(byte[] request, java.io.OutputStream out) throws Exception; }

    /**
     * Makes a call and waits for its callback. A 200 with no body gives an empty object; any other
     * code fails the test with the code and error.
     */
    static JSONObject answer(String method, String path, JSONObject body) {
        AtomicReference<JSONObject> out = new AtomicReference<>();
        AtomicReference<String> err = new AtomicReference<>();
        Api.call(method, path, body, (c, j, e) -> { if (c == 200) out.set(j == null ? new JSONObject() : j); else err.set(c + " " + e); });
        Ui.waitFor(path, () -> out.get() != null || err.get() != null);
        if (out.get() == null) throw new AssertionError(path + ": " + err.get());
        return out.get();
    }
}
