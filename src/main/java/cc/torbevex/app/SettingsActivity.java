/*
 * Builds the settings page as three cards of rows made with SS helpers, most rows opening their
 * own screen, plus a version line from Update.appVersionName. The dark-mode switch writes Prefs,
 * reapplies U's theme and recreates the activity. onResume reapplies the theme and rebuilds the
 * whole body through fill, so values read during fill (language, auto-reply state, version) are
 * current whenever the page comes back. Logging out goes through a confirmation dialog that clears
 * session state and restarts at the login screen.
 */
package cc.torbevex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 设置页。
 *  深色模式改 Prefs、U 那边跟着换色板，重走一遍 recreate 背景就跟着变。 */
public class SettingsActivity extends BaseAct {

    @Override protected String title() { return "设置"; }

    @Override protected void fill(LinearLayout b) {
        SS.section(this, b, "账号");
        LinearLayout g1 = SS.card(this);
        g1.addView(SS.cell(this, "个人资料", new SS.Run() { public void run() {
            startActivity(new Intent(SettingsActivity.this, EditProfileActivity.class));
        } }));
        g1.addView(U.hlineInset(this, 16));
        g1.addView(SS.cell(this, "账号与安全", new SS.Run() { public void run() {
            startActivity(new Intent(SettingsActivity.this, AccountSecurityActivity.class));
        } }));
        b.addView(g1);

        SS.section(this, b, "通用");
        LinearLayout g2 = SS.card(this);
        // The switch's starting state is read from Prefs.dark each time fill runs.
        g2.addView(SS.switchCell(this, "深色模式", "整站换成深色底色，夜里看不刺眼", Prefs.dark(this), new SS.SwitchCb() {
            public void on(boolean v) {
                Prefs.setDark(SettingsActivity.this, v);
                // The theme is applied on the application context before recreate, so the
                // recreated activity builds with the new palette.
                U.applyTheme(getApplicationContext());
                recreate();     // 立刻看到换色，不要重进页面才生效
            } }));
        g2.addView(U.hlineInset(this, 16));
        g2.addView(SS.cell(this, "通知", new SS.Run() { public void run() {
            startActivity(new Intent(SettingsActivity.this, NotifyActivity.class));
        } }));
        g2.addView(U.hlineInset(this, 16));
        // Shows the current language from Prefs as the row's trailing value; it refreshes when
        // onResume rebuilds the page after LanguageActivity returns.
        g2.addView(SS.cell(this, "语言", null, Prefs.language(this), false, true, new SS.Run() { public void run() {
            startActivity(new Intent(SettingsActivity.this, LanguageActivity.class));
        } }));
        g2.addView(U.hlineInset(this, 16));
        // Opens the same screen as the account-and-security row, where the pay password is set.
        g2.addView(SS.cell(this, "支付密码", null, "用于红包转账", false, true, new SS.Run() { public void run() {
            startActivity(new Intent(SettingsActivity.this, AccountSecurityActivity.class)); // 支付密码在账号与安全里设置
        } }));
        g2.addView(U.hlineInset(this, 16));
        g2.addView(SS.cell(this, "隐私设置", new SS.Run() { public void run() {
            startActivity(new Intent(SettingsActivity.this, PrivacyActivity.class));
        } }));
        g2.addView(U.hlineInset(this, 16));
        g2.addView(SS.cell(this, "黑名单", new SS.Run() { public void run() {
            startActivity(new Intent(SettingsActivity.this, BlockedActivity.class));
        } }));
        g2.addView(U.hlineInset(this, 16));
        g2.addView(SS.cell(this, "管理所有好友", new SS.Run() { public void run() {
            startActivity(new Intent(SettingsActivity.this, ManageFriendsActivity.class));
        } }));
        g2.addView(U.hlineInset(this, 16));
        g2.addView(SS.cell(this, "管理所有群聊", new SS.Run() { public void run() {
            startActivity(new Intent(SettingsActivity.this, ManageGroupsActivity.class));
        } }));
        g2.addView(U.hlineInset(this, 16));
        // The text is fixed when the row is built, for example "已开启" when Prefs.autoReply is true;
        // after it is toggled in AutoReplyActivity, the onResume rebuild shows the new value.
        g2.addView(SS.cell(this, "自动回复", null, Prefs.autoReply(this) ? "已开启" : "已关闭", false, true, new SS.Run() { public void run() {
            startActivity(new Intent(SettingsActivity.this, AutoReplyActivity.class));
        } }));
        g2.addView(U.hlineInset(this, 16));
        g2.addView(SS.cell(this, "聊天设置", new SS.Run() { public void run() {
            startActivity(new Intent(SettingsActivity.this, ChatPrefsActivity.class));
        } }));
        g2.addView(U.hlineInset(this, 16));
        g2.addView(SS.cell(this, "储存空间", new SS.Run() { public void run() {
            startActivity(new Intent(SettingsActivity.this, StorageActivity.class));
        } }));
        g2.addView(U.hlineInset(this, 16));
        // 检查更新进内置更新页
        g2.addView(SS.cell(this, "检查更新", "直接在这里更新，不用重新下载整包", "v" + Update.appVersionName(this), false, true, new SS.Run() { public void run() {
            startActivity(new Intent(SettingsActivity.this, UpdateActivity.class));
        } }));
        g2.addView(U.hlineInset(this, 16));
        g2.addView(SS.cell(this, "关于我们", new SS.Run() { public void run() {
            startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
        } }));
        b.addView(g2);

        LinearLayout g3 = SS.card(this);
        g3.addView(SS.cell(this, "切换账号", new SS.Run() { public void run() {
            startActivity(new Intent(SettingsActivity.this, SwitchAccountActivity.class));
        } }));
        g3.addView(U.hlineInset(this, 16));
        // The logout row passes true, false for the two flags that the other seven-argument rows
        // pass as false, true.
        g3.addView(SS.cell(this, "退出当前账号", null, null, true, false, new SS.Run() { public void run() { confirmLogout(); } }));
        b.addView(g3);

        TextView ver = U.tv(this, "CC商聊 · 版本 " + Update.appVersionName(this), 12.32f, U.T3);
        ver.setGravity(Gravity.CENTER);
        ver.setPadding(0, U.dp(this, 24), 0, 0);
        b.addView(ver);
        b.addView(U.spacer(this, 34));
    }

    // 回到本页时重新套主题并重画整页
    @Override protected void onResume() {
        super.onResume();
        // Clears the body and calls fill again, so every row and listener is created anew; any
        // exception or error thrown along the way is swallowed.
        try { U.applyTheme(getApplicationContext()); body.removeAllViews(); fill(body); } catch (Throwable t) {}
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setMessage("退出后要重新输密码才能进来。")
                .setNegativeButton("再想想", null)
                .setPositiveButton("退出登录", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Stops call watching first, then removes the stored token and App's state
                        // before leaving for the login screen.
                        CallEngine.get().stopWatch();
                        Api.clearToken(SettingsActivity.this);
                        App.clear();
                        Intent it = new Intent(SettingsActivity.this, LoginActivity.class);
                        // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back from
                        // the login screen cannot reach logged-in pages.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(it);
                        finish();
                    } })
                .show();
    }
}
