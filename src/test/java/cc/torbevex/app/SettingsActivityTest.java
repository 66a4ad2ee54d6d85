/*
 * Covers the settings screens and the simpler 我的 screens under Robolectric. Each test taps labeled
 * views through the Ui and Dlg helpers and then reads what changed: Prefs values, the U palette,
 * the shadow clipboard, NotificationManager, DownloadManager or the intents that were started.
 * Tests that need the server log in through Device. The storage tests write files directly into
 * the app's cache and downloads folders. The update test depends on the test server's version.json
 * and on the cc.server system property to build the expected download URI.
 */
package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 我的 → 设置, its rows and screens, and the screens of 我的 with no server work of their own. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** 深色模式 turns the palette dark and redraws; each row opens its screen. */
    @Test public void darkModeAndRows() {
        Activity a = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        Ui.tap(root, "深色模式");
        assertTrue(Prefs.dark(a));
        // U.CARD is a static palette value that follows the mode; the two exact colors check both
        // the dark switch and the switch back.
        assertEquals(0xFF1C1F26, U.CARD);
        // The decor view is fetched again after the redraw instead of reusing views found before
        // it.
        Ui.tap(a.getWindow().getDecorView(), "深色模式");
        assertFalse(Prefs.dark(a));
        assertEquals(0xFFFFFFFF, U.CARD);

        // Each row label is paired with the activity its tap must start.
        Object[][] rows = {{"个人资料", EditProfileActivity.class}, {"通知", NotifyActivity.class}, {"语言", LanguageActivity.class},
                {"自动回复", AutoReplyActivity.class}, {"聊天设置", ChatPrefsActivity.class}, {"储存空间", StorageActivity.class},
                {"检查更新", UpdateActivity.class}, {"关于我们", AboutActivity.class}};
        View now = a.getWindow().getDecorView();
        // Drains the intents started so far, so each getNextStartedActivity in the loop matches
        // the tap just made.
        while (shadowOf(a).getNextStartedActivity() != null) { }
        for (Object[] r : rows) {
            Dlg.tapExact(now, (String) r[0]);
            // The row label is the assertion message, so a failure names the row that opened the
            // wrong screen.
            assertEquals((String) r[0], ((Class<?>) r[1]).getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** 通知: switches go to the prefs PushService reads; 发一条测试通知 posts one; 后台消息推送 starts the push service. */
    @Test public void notifications() {
        Activity a = Robolectric.buildActivity(NotifyActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        // The first tap turns each switch off, which shows that both start enabled.
        Ui.tap(root, "接收新消息通知");
        assertFalse(Prefs.notifyMsg(a));
        Ui.tap(root, "群聊消息提醒");
        assertFalse(Prefs.notifyGroup(a));

        Ui.tap(root, "发一条测试通知");
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test notice is looked up by its id, 9001, and must be posted on the cc_test channel.
        Notification n = shadowOf(nm).getNotification(9001);
        assertEquals("cc_test", n.getChannelId());

        Ui.tap(root, "后台消息推送");
        // The service start is recorded on the application's shadow, so it is read there and not
        // from the activity.
        assertEquals(PushService.class.getName(), shadowOf((android.app.Application) app).getNextStartedService().getComponent().getClassName());
    }

    /** 关于我们: the terms open in a browser; 检查更新 and 官方客服 open their screens. */
    @Test public void about() {
        Activity a = Robolectric.buildActivity(AboutActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        Ui.tap(root, "用户协议");
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Only the path suffix is checked, so the terms page's host can change without breaking
        // the test.
        assertTrue(web.getDataString().endsWith("/terms.html"));
        Ui.tap(root, "检查更新");
        assertEquals(UpdateActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Ui.tap(root, "官方客服");
        assertEquals(ServiceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** 问题反馈 / ServiceActivity: copies the support account, then goes straight to the support chat. */
    @Test public void serviceGoesToSupportChat() throws Exception {
        Device me = Device.loginApp("me-mine@test.local", "mepass16");
        Activity a = Robolectric.buildActivity(ServiceActivity.class, new Intent()).setup().get();
        Ui.tap(a.getWindow().getDecorView(), "复制客服账号");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The support account is copied as soon as it is tapped, before the chat opens.
        assertEquals("00001", cm.getPrimaryClip().getItemAt(0).getText().toString());
        AtomicReference<Intent> chat = new AtomicReference<>();
        // The chat opens only after an async answer from the server, so the wait polls the started
        // activities until one appears.
        Ui.waitFor("support chat", () -> { chat.set(shadowOf(a).getNextStartedActivity()); return chat.get() != null; });
        assertEquals(ChatActivity.class.getName(), chat.get().getComponent().getClassName());
        // The conversation must be the one the official endpoint returns for this user.
        assertEquals(me.post("/api/jy/official", new JSONObject()).getString("conv"), chat.get().getStringExtra("conv"));
        // The screen finishes itself once it has handed off to the chat.
        assertTrue(a.isFinishing());
    }

    /** 分享 APP: 复制链接 copies the link; 分享给好友 sends it through the chooser. 我的二维码: tapping the CCID copies it. */
    @Test public void shareAndMyCard() throws Exception {
        Activity a = Robolectric.buildActivity(ShareActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        Ui.tap(root, "复制链接");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://chatapp.example/", cm.getPrimaryClip().getItemAt(0).getText().toString());
        Ui.tap(root, "分享给好友");
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // endsWith is used because the shared text puts other wording before the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://chatapp.example/"));

        Device.loginApp("me-mine@test.local", "mepass16");
        Activity qr = Robolectric.buildActivity(MyQrActivity.class, new Intent()).setup().get();
        // The label carries the CCID of the account that just logged in.
        Ui.tap(qr.getWindow().getDecorView(), "CCID: 20261216");
        assertEquals("20261216", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("CCID 已复制", ShadowToast.getTextOfLatestToast());
        Dlg.tapExact(qr.getWindow().getDecorView(), "扫一扫");
        assertEquals(ScanActivity.class.getName(), shadowOf(qr).getNextStartedActivity().getComponent().getClassName());
    }

    /** 语言: the choice is stored, and 设置 shows it. */
    @Test public void language() {
        Activity a = Robolectric.buildActivity(LanguageActivity.class, new Intent()).setup().get();
        Ui.tap(a.getWindow().getDecorView(), "English");
        assertEquals("English", Prefs.language(a));
        Activity s = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
        assertTrue(Ui.shows(s.getWindow().getDecorView(), "English"));
    }

    /** 存储空间: the cache size counts cached images and the downloaded update; cleaning drops the images only. */
    @Test public void storageSizeAndClean() throws Exception {
        File img = new File(app.getCacheDir(), "img");
        img.mkdirs();
        // The 3 KB image plus the 2 KB update file make the 5 KB total checked below.
        write(new File(img, "a.jpg"), 3 * 1024);
        // The update file sits in the external downloads folder, yet it still counts toward the
        // cache size.
        write(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ccshangliao-new.apk"), 2 * 1024);
        Activity a = Robolectric.buildActivity(StorageActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        assertTrue(Ui.shows(root, "5 KB"));

        Ui.tap(root, "30 天自动清理本机缓存");
        assertEquals(30, Prefs.autoCleanDays(a));
        // Cleaning deletes the img folder itself and leaves the 2 KB update file, so the size
        // drops from 5 KB to 2 KB.
        Dlg.tapExact(root, "清理本机缓存");
        assertFalse(img.exists());
        assertTrue(Ui.shows(root, "2 KB"));
    }

    /** 自动清理 15 天: the next start drops a cached image 20 days old. */
    @Test public void autoCleanDays() throws Exception {
        File old = new File(app.getCacheDir(), "img/old.jpg");
        write(old, 1024);
        // 20 days is 1,728,000,000 ms, which still fits in an int, but at 25 days the product
        // would pass 2,147,483,647; the 20L keeps the whole product in long.
        old.setLastModified(System.currentTimeMillis() - 20L * 24 * 3600 * 1000);
        Activity a = Robolectric.buildActivity(StorageActivity.class, new Intent()).setup().get();
        Ui.tap(a.getWindow().getDecorView(), "15 天自动清理本机缓存");
        // With the token cleared and only create() run, the purge must happen while MainActivity
        // is being created, even with no session.
        Api.clearToken(app);
        Robolectric.buildActivity(MainActivity.class).create();
        Ui.waitFor("old image purged", () -> !old.exists());
    }

    /** 检查更新: the stub's version.json offers 9.9.9; 下载并更新 hands latest.apk to the download service; once it
     *  is down, 马上安装 installs it again without a second download. */
    @Test public void checkForUpdates() {
        // Allowing package installs lets the update flow go ahead without asking for the
        // unknown-sources permission.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Activity a = Robolectric.buildActivity(UpdateActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        Ui.waitFor("check", () -> Ui.shows(root, "发现新版本 9.9.9"));
        assertTrue(Ui.shows(root, "测试用的新版本"));
        Ui.tap(root, "下载并更新");
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request req = null;
        // The download id isn't known, so ids are probed upward from 0 until the shadow returns
        // the single request.
        for (long id = 0; req == null; id++) req = shadowOf(dm).getRequest(id);
        assertEquals(System.getProperty("cc.server") + "/app/latest.apk", shadowOf(req).getUri().toString());
        assertTrue(Ui.shows(root, "正在下载新版本"));

        // Marking the request done and advancing the main looper by one second lets the screen
        // notice that the download finished.
        shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Ui.shows(root, "下载完成"));
        // When the download finishes, the screen starts the install view intent on its own.
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        Ui.tap(root, "马上安装");
        // The count is still 1, so the second install reuses the downloaded file and targets the
        // same data URI.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(install.getData(), shadowOf(a).getNextStartedActivity().getData());
    }

    /**
     * Writes a zero-filled file of the given byte count, creating its parent folders first.
     */
    private static void write(File f, int bytes) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[bytes]); }
    }
}
