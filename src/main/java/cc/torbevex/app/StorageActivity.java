/*
 * Builds a storage settings screen. It shows the combined size of the image cache folder and the
 * app's external downloads folder, offers a three-way auto-clean choice saved through Prefs, and
 * has a button that empties the image cache. Choosing an option saves it and rebuilds the whole
 * body, so the selected radio follows the new value. Clearing the cache recomputes the size shown.
 */
package cc.torbevex.app;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class StorageActivity extends BaseAct {
    private TextView sizeText;

    @Override protected String title() { return "存储空间"; }

    @Override protected void fill(LinearLayout body) {
        SS.section(this, body, "本机占用");
        LinearLayout c1 = SS.card(this);
        sizeText = U.tv(this, "计算中…", 12.32f, U.T3);
        LinearLayout r = U.row(this); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(U.dp(this, 16), U.dp(this, 14), U.dp(this, 16), U.dp(this, 14));
        r.addView(U.tv(this, "缓存数据", 16.8f, U.T1), new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(sizeText);
        c1.addView(r);
        c1.addView(U.hlineInset(this, 16));
        c1.addView(SS.cell(this, "聊天记录", null, "存在服务器", false, false, null));
        body.addView(c1);

        SS.section(this, body, "自动清理");
        LinearLayout c2 = SS.card(this);
        // Only the stored values 0, 15 and 30 match an option; any other value leaves no radio
        // selected.
        int days = Prefs.autoCleanDays(this);
        String[] names = {"不自动清理", "15 天自动清理本机缓存", "30 天自动清理本机缓存"};
        int[] opts = {0, 15, 30};
        for (int i = 0; i < 3; i++) {
            final int d = opts[i];
            // Each row captures its own day count in d, and tapping saves it and then rebuilds the
            // body.
            c2.addView(SS.radioCell(this, names[i], days == d, new SS.Run() {
                public void run() { Prefs.setAutoCleanDays(StorageActivity.this, d); SS.tip(StorageActivity.this, "已保存"); fillBodyAgain(); }
            }));
            if (i < 2) c2.addView(U.hlineInset(this, 16));
        }
        body.addView(c2);

        SS.section(this, body, "清理");
        LinearLayout c3 = SS.card(this);
        c3.addView(SS.cell(this, "清理本机缓存", "只清图片和临时文件，聊天记录不会丢", null, false, false,
                new SS.Run() { public void run() { clearCache(); } }));
        body.addView(c3);
        body.addView(U.spacer(this, 30));

        // The size is computed synchronously at the end of every fill, including rebuilds, by
        // walking both folders recursively.
        refreshSize();
    }

    private void fillBodyAgain() {
        body.removeAllViews();
        fill(body);
    }

    private void refreshSize() {
        long bytes = 0;
        try {
            File img = new File(getCacheDir(), "img");
            bytes += dirSize(img);
            // getExternalFilesDir can return null when external storage is unavailable, and
            // dirSize treats null as zero.
            bytes += dirSize(getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS));   // 下载的安装包也算进占用（Update 存在这里）
        } catch (Throwable ignore) {}
        if (sizeText != null) sizeText.setText(human(bytes));
    }

    private long dirSize(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long s = 0;
        File[] all = f.listFiles();
        if (all != null) for (File c : all) s += dirSize(c);
        return s;
    }

    /**
     * Example: 1536 bytes gives k = 1.5, shown as 2 KB; 5,242,880 bytes gives 5.0 MB.
     */
    private String human(long b) {
        if (b < 1024) return b + " B";
        double k = b / 1024.0;
        if (k < 1024) return String.format("%.0f KB", k);
        double m = k / 1024.0;
        if (m < 1024) return String.format("%.1f MB", m);
        return String.format("%.2f GB", m / 1024.0);
    }

    private void clearCache() {
        try {
            Img.clearMem();
            File img = new File(getCacheDir(), "img");
            // Only the image folder is deleted, so the refreshed size still includes the downloads
            // folder.
            deleteDir(img);
            SS.tip(this, "缓存清掉了");
            refreshSize();
        } catch (Throwable t) {
            SS.tip(this, "清理失败，重开一下 App 就行");
        }
    }

    private void deleteDir(File f) {
        if (f == null || !f.exists()) return;
        // Children go first because File.delete fails on a non-empty directory; the img folder
        // itself is then removed too.
        File[] all = f.listFiles();
        if (all != null) for (File c : all) deleteDir(c);
        f.delete();
    }
}
