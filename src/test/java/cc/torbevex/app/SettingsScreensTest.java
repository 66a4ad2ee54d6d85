package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens under 我的 → 设置, each opened the way SettingsActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** 语言: the choice is stored and shown as chosen. */
    @Test public void language() {
        Activity a = Robolectric.buildActivity(LanguageActivity.class, new Intent()).setup().get();
        Ui.tap(a.getWindow().getDecorView(), "English");
        assertEquals("English", Prefs.language(a));
        Activity again = Robolectric.buildActivity(LanguageActivity.class, new Intent()).setup().get();
        assertEquals("English", Prefs.language(again));
    }

    /** 存储空间: the cache size counts cached images and the downloaded update; cleaning drops the images only. */
    @Test public void storageSizeAndClean() throws Exception {
        File img = new File(app.getCacheDir(), "img");
        img.mkdirs();
        write(new File(img, "a.jpg"), 3 * 1024);
        write(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ccshangliao-new.apk"), 2 * 1024);
        Activity a = Robolectric.buildActivity(StorageActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        assertTrue(Ui.shows(root, "5 KB"));

        Ui.tap(root, "30 天自动清理本机缓存");
        assertEquals(30, Prefs.autoCleanDays(a));
        Ui.tapExact(root, "清理本机缓存");
        assertFalse(img.exists());
        assertTrue(Ui.shows(root, "2 KB"));
    }

    /** 检查更新: the stub's version.json offers 9.9.9; 下载并更新 hands latest.apk to the download service. */
    @Test public void checkForUpdates() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Activity a = Robolectric.buildActivity(UpdateActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        Ui.waitFor("check", () -> Ui.shows(root, "发现新版本 9.9.9"));
        Ui.tap(root, "下载并更新");
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request req = null;
        for (long id = 0; req == null; id++) req = shadowOf(dm).getRequest(id);
        assertEquals(System.getProperty("cc.server") + "/app/latest.apk", shadowOf(req).getUri().toString());
        assertTrue(Ui.shows(root, "正在下载新版本"));

        shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Ui.shows(root, "下载完成"));
    }

    private static void write(File f, int bytes) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[bytes]); }
    }
}
