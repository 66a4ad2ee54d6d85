/*
 * Checks a remote JSON manifest for a newer build, downloads the package through the system
 * DownloadManager and hands it to the package installer. check reads the manifest on a new thread
 * and posts one result to the main-thread Handler MAIN. download enqueues the request, then poll
 * re-posts itself on MAIN every 400 ms until the download ends or times out, so every progress and
 * done call from polling arrives on the main thread. Callers check canInstall, offer
 * askInstallPermission when it is false, and pass the Uri from onDone to install.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 「检查更新 + 下载安装」。
 *
 * 当前版本号从 PackageInfo 取。远端清单是一份 JSON：version.json。装包走系统 DownloadManager
 * + 引导的「安装未知应用」权限；安装本身是覆盖式升级。
 */
public class Update {

    /** version.json 地址——字段：versionCode、versionName、url、notes */
    public static final String VERSION_URL = Api.at("https://downloads.example/app/version.json");
    /** version.json 里没给 url 时的兜底下载地址。 */
    public static final String APK_URL     = Api.at("https://downloads.example/app/latest.apk");
    public static final String APK_MIME    = "application/vnd.android.package-archive";

    /**
     * Bound to the main looper so the check result and every poll step run on the UI thread, where
     * callers can touch views directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 当前版本号字符串。取不到时退兜底常量。 */
    public static String appVersionName(Context c) {
        try {
            // Any failure in the package lookup falls to the fixed fallback string instead of
            // throwing to the caller.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Throwable t) { return "1.5.0"; }
    }

    /** 当前 versionCode。取不到时退兜底常量。 */
    public static int appVersionCode(Context c) {
        try {
            // This is the value check compares against the manifest's versionCode; returning 0 on
            // failure means any positive remote code counts as newer.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Throwable t) { return 0; }
    }

    public interface CheckCb {
        void done(boolean hasNew, String remoteVer, int remoteCode, String notes, String url);
    }

    /** 去读 version.json，和当前版本号比较。失败一律回 hasNew=false，不打扰用户。 */
    public static void check(final Context c, final CheckCb cb) {
        new Thread(new Runnable() { public void run() {
            // Defaults for a failed request or parse: rc stays 0, so hasNew is false and callers
            // can read remote code 0 as "could not reach"; ru starts at APK_URL so a manifest
            // without url still gives a download address.
            int rc = 0; String rv = ""; String rn = ""; String ru = APK_URL;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(VERSION_URL).openConnection();
                conn.setConnectTimeout(10000); conn.setReadTimeout(15000);
                conn.setRequestProperty("User-Agent", "CCTorbevex-Android");
                InputStream is = conn.getInputStream();
                byte[] b = Api.readAllBytes(is);
                is.close();
                JSONObject j = new JSONObject(new String(b, "UTF-8"));
                rc = j.optInt("versionCode", 0);
                rv = j.optString("versionName", "");
                rn = j.optString("notes", "");
                String u = j.optString("url", "");
                // An empty or absent url keeps the fallback APK_URL.
                if (!u.isEmpty()) ru = u;
            } catch (Throwable ignored) {}
            finally { if (conn != null) conn.disconnect(); }
            // Strict greater-than: remote 12 against installed 12 gives false, remote 13 gives
            // true.
            final boolean hasNew = rc > appVersionCode(c);
            final String fv = rv; final int fc = rc; final String fn = rn; final String fu = ru;
            // Values are copied into finals so the posted Runnable can capture them; cb.done runs
            // once per check, always on the main thread.
            MAIN.post(new Runnable() { public void run() { cb.done(hasNew, fv, fc, fn, fu); } });
        }}).start();
    }

    public interface ProgressCb {
        void onDone(boolean ok, Uri apkUri, String err);
        void onProgress(int percent);                 // 0~100
    }

    /**
     * 用系统 DownloadManager 下载 apk 到应用专属的外部目录（显示通知栏进度）。完成后用下载服务给的 Uri 装。
     * 轮询查询进度回写到主线程 cb。
     */
    public static void download(final Context c, final String url, final ProgressCb cb) {
        try {
            final DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) { cb.onDone(false, null, "这台手机的下载服务不可用"); return; }
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle("CC商聊 新版本");
            req.setDescription("正在下载更新…");
            req.setMimeType(APK_MIME);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // Saved under the app's own external files Downloads directory with a fixed file name.
            req.setDestinationInExternalFilesDir(c, Environment.DIRECTORY_DOWNLOADS, "ccshangliao-new.apk");
            final long id = dm.enqueue(req);
            // Polling starts at try 0; download returns at once and every later result reaches cb
            // through poll.
            poll(c, dm, id, cb, 0);
        } catch (Throwable t) {
            // This failure is reported directly on the caller's thread, not posted to MAIN.
            cb.onDone(false, null, "下载失败，稍后再试");
        }
    }

    private static void poll(final Context c, final DownloadManager dm, final long id,
                             final ProgressCb cb, final int tries) {
        MAIN.postDelayed(new Runnable() { public void run() {
            // A page that was left stops polling; the download itself goes on in the system.
            if (c instanceof Activity && ((Activity) c).isFinishing()) return;
            Cursor cur = null;
            try {
                DownloadManager.Query q = new DownloadManager.Query(); q.setFilterById(id);
                cur = dm.query(q);
                if (cur != null && cur.moveToFirst()) {
                    int st = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    long soFar = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long total = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // Integer percent capped at 100, e.g. 3,000,000 of 12,000,000 bytes gives 25;
                    // while the total size is unknown (not positive) no progress is reported that
                    // round.
                    if (total > 0) cb.onProgress((int) Math.min(100, soFar * 100 / total));
                    if (st == DownloadManager.STATUS_SUCCESSFUL) {
                        cb.onProgress(100);
                        // The Uri comes from DownloadManager for this download id and is what
                        // install later opens.
                        Uri uri = dm.getUriForDownloadedFile(id);
                        cb.onDone(true, uri, null);
                        return;
                    }
                    if (st == DownloadManager.STATUS_FAILED) {
                        cb.onDone(false, null, "下载失败，换个网络再试"); return;
                    }
                }
            } catch (Throwable ignored) {
            } finally { if (cur != null) try { cur.close(); } catch (Throwable x) {} }
            // 901 rounds 400 ms apart is about 360 seconds; giving up reports failure but leaves
            // the enqueued download in the system.
            if (tries > 900) { cb.onDone(false, null, "下载超时，稍后再试"); return; } // ~6 分钟兜底
            poll(c, dm, id, cb, tries + 1);
        }}, 400);
    }

    /** Android 8+ 装「未知应用」要单独的权限；没给就返回 false，引导去授权。 */
    public static boolean canInstall(Context c) {
        if (Build.VERSION.SDK_INT >= 26) {
            // An exception here is treated as permission granted, so the caller goes on to
            // download.
            try { return c.getPackageManager().canRequestPackageInstalls(); } catch (Throwable t) { return true; }
        }
        // Below API 26 there is no per-app install permission to check.
        return true;
    }

    /** 跳系统设置让用户给「安装未知应用」权限。 */
    public static void askInstallPermission(Activity a) {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                // Opens the per-app unknown-sources screen for this package; the return skips the
                // fallback once it starts.
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + a.getPackageName()));
                a.startActivity(i); return;
            } catch (Throwable ignored) {}
        }
        // Reached on older versions or when that screen can't be opened; falls back to the general
        // security settings.
        try { a.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); } catch (Throwable ignored) {}
    }

    /** 用系统安装器装下载好的 apk。 */
    public static boolean install(Context c, Uri apkUri) {
        // A null Uri, e.g. when DownloadManager gave none, returns false so the caller shows its
        // manual-install tip.
        if (apkUri == null) return false;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(apkUri, APK_MIME);
            // NEW_TASK lets a non-Activity Context start the installer; the read grant lets the
            // installer open the content Uri.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            c.startActivity(i);
            return true;
        } catch (Throwable t) { return false; }
    }
}
