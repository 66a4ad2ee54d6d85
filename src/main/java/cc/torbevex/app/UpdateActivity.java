/*
 * Screen that runs one update check on open and drives a single button through three modes: check,
 * download and install. The flags hasNew and downloaded decide what a tap does; doCheck sets
 * hasNew and the target url from the check callback, and startDownload first gates on the install
 * permission, then updates the button text from progress callbacks. On a successful download it
 * keeps apkUri, so later taps install the same file again instead of downloading it anew.
 */
package cc.torbevex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 检查更新页：一次检查，有新版本就给「下载并更新」一键装。装包是覆盖式升级，数据留着。
 * 第一次给「安装未知应用」权限时会引导去系统设置开。
 */
public class UpdateActivity extends BaseAct {

    private TextView status, notes, actionBtn;
    private boolean hasNew = false;
    /**
     * newUrl starts at the fallback address and is replaced by the manifest url after each check;
     * newName holds the remote version name.
     */
    private String newUrl = Update.APK_URL, newName = "";
    private int progress = -1;
    /** 安装包已下载好（apkUri 是它）：再点按钮就直接装，不再重下 */
    private boolean downloaded = false; private Uri apkUri = null;

    protected String title() { return "检查更新"; }

    /**
     * Views are built first and doCheck is called last, so status, notes and actionBtn exist
     * before the check callback writes to them.
     */
    @Override protected void fill(LinearLayout body) {
        LinearLayout head = U.col(this);
        head.setGravity(Gravity.CENTER);
        head.setPadding(U.dp(this, 20), U.dp(this, 30), U.dp(this, 20), U.dp(this, 24));
        head.addView(U.icon(this, R.drawable.ic_settings, 54, U.BRAND));
        TextView ver = U.tvBold(this, "当前版本 " + Update.appVersionName(this), 17, U.T1);
        ver.setPadding(0, U.dp(this, 14), 0, 0); head.addView(ver);
        status = U.tv(this, "正在检查…", 14, U.T2); status.setGravity(Gravity.CENTER);
        status.setPadding(0, U.dp(this, 10), 0, 0); head.addView(status);
        notes = U.tv(this, "", U.FS_TINY, U.T3); notes.setGravity(Gravity.CENTER);
        notes.setPadding(0, U.dp(this, 8), 0, 0); head.addView(notes);
        body.addView(head);

        actionBtn = U.tv(this, "检查更新", 15, Color.WHITE);
        actionBtn.setGravity(Gravity.CENTER);
        actionBtn.setBackground(U.round(U.BRAND, 12, this));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, U.dp(this, 50));
        alp.setMargins(U.dp(this, 16), U.dp(this, 6), U.dp(this, 16), 0);
        U.tapPress(actionBtn, new Runnable() { public void run() {
            // Tap priority: a downloaded package installs first, then a known update starts
            // downloading, otherwise a fresh check runs.
            if (downloaded) { if (!Update.install(UpdateActivity.this, apkUri)) SS.tip(UpdateActivity.this, "装不上，去文件管理器里点开下载好的包"); }
            else if (hasNew) startDownload(); else doCheck();
        }});
        body.addView(actionBtn, alp);

        SS.note(this, body, "更新是覆盖安装：装完账号、聊天记录都还在，不会丢东西。");
        body.addView(U.spacer(this, 30));
        doCheck();
    }

    private void doCheck() {
        // Cleared before the async check, so a tap while checking runs another check rather than
        // downloading with a stale url.
        hasNew = false;
        status.setText("正在检查…"); actionBtn.setText("检查更新");
        Update.check(this, new Update.CheckCb() {
            @Override public void done(boolean has, String rv, int rc, String n, String url) {
                // An empty url from the callback keeps the fallback download address.
                hasNew = has; newName = rv; newUrl = (url == null || url.isEmpty()) ? Update.APK_URL : url;
                if (has) {
                    // Shows the version name, or the numeric code when the manifest gave no name,
                    // e.g. code 14 with an empty name shows 14.
                    status.setText("发现新版本 " + (rv.isEmpty() ? String.valueOf(rc) : rv));
                    notes.setText(n);
                    actionBtn.setText("下载并更新");
                    actionBtn.setBackground(U.round(U.BRAND, 12, UpdateActivity.this));
                    actionBtn.setEnabled(true);
                } else if (rc == 0) {
                    status.setText("暂时连不上更新服务器");
                    notes.setText("网络恢复后再点一次就行");
                    actionBtn.setText("重试");
                } else {
                    status.setText("已经是最新版本了");
                    notes.setText("");
                    actionBtn.setText("重新检查");
                }
            }
        });
    }

    private void startDownload() {
        // Without the permission no download starts; the user grants it in settings, comes back
        // and taps again, which re-enters this method.
        if (!Update.canInstall(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("需要允许安装")
                    .setMessage("第一次更新要给它一次「安装应用」的权限，允许完回来再点一下就行。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去允许", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int i) { Update.askInstallPermission(UpdateActivity.this); }
                    }).show();
            return;
        }
        // Disabled while downloading so repeated taps can't enqueue a second download; onDone
        // enables it again on either outcome.
        actionBtn.setEnabled(false);
        actionBtn.setText("下载中 0%");
        status.setText("正在下载新版本…");
        Update.download(this, newUrl, new Update.ProgressCb() {
            @Override public void onProgress(final int pct) {
                progress = pct;
                runOnUiThread(new Runnable() { public void run() {
                    actionBtn.setText("下载中 " + pct + "%");
                    status.setText("正在下载新版本… " + pct + "%");
                }});
            }
            @Override public void onDone(final boolean ok, final Uri uri, final String err) {
                runOnUiThread(new Runnable() { public void run() {
                    actionBtn.setEnabled(true);
                    if (ok) {
                        // Stored before installing, so if the installer is closed a later tap
                        // installs this Uri instead of downloading again.
                        downloaded = true; apkUri = uri;
                        status.setText("下载完成，正在安装…");
                        actionBtn.setText("马上安装");
                        // Records the remote version name once the package is on the device.
                        Prefs.setLastUpdateSeen(UpdateActivity.this, newName);
                        if (!Update.install(UpdateActivity.this, uri)) SS.tip(UpdateActivity.this, "装不上，去文件管理器里点开下载好的包");
                    } else {
                        status.setText(err == null ? "下载失败" : err);
                        actionBtn.setText("重新下载");
                    }
                }});
            }
        });
    }
}
