/*
 * Shows the account and security page: the user's CCID with a copy action, links to other security
 * screens, a pay-password dialog, an online-visibility switch and account cancellation. fill
 * rebuilds the page from scratch on every resume, so shown values come from App.me as it stands at
 * that moment. The hideOnline field is shared by the switch, a one-time profile fetch that may
 * redraw the page, and the PATCH that saves it. Cancellation clears the stored token and the
 * process cache before sending the user to the login screen in a fresh task.
 */
package cc.torbevex.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class AccountSecurityActivity extends BaseAct {
    @Override protected String title() { return "账号与安全"; }

    /**
     * Starts false, so the first build shows the switch on; loadOnline replaces it with the server
     * value once that arrives.
     */
    private boolean hideOnline = false;
    /**
     * Set before the first fetch and never reset, so the profile is requested at most once however
     * many times fill runs on this instance.
     */
    private boolean loaded = false;

    @Override protected void fill(LinearLayout body) {
        // ── 登录 ──
        SS.section(this, body, "登录");
        LinearLayout a = SS.card(this);
        // CCID
        LinearLayout r = U.row(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(U.dp(this, 16), U.dp(this, 14), U.dp(this, 16), U.dp(this, 14));
        r.addView(U.tv(this, "CCID", 16.8f, U.T1), new LinearLayout.LayoutParams(0, -2, 1));
        // Captured once per build, and the copy action copies this value; an empty CCID displays
        // as a dash but copies as an empty string.
        final String ccid = App.me == null ? "" : App.me.ccid();
        r.addView(U.tv(this, ccid.isEmpty() ? "-" : ccid, 14.56f, U.T2),
                new LinearLayout.LayoutParams(-2, -2));
        TextView copy = U.tv(this, "复制", 12.32f, U.BRAND);
        copy.setPadding(U.dp(this, 12), 0, 0, 0);
        U.tap(copy, new Runnable() { public void run() {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("CCID", ccid));
            SS.tip(AccountSecurityActivity.this, "已复制");
        } });
        r.addView(copy);
        a.addView(r);
        a.addView(U.hlineInset(this, 16));

        a.addView(SS.cell(this, "修改登录密码", "用绑定邮箱收验证码换新密码",
                null, false, true, new SS.Run() { public void run() {
                startActivity(new Intent(AccountSecurityActivity.this, cc.torbevex.app.ForgotActivity.class));
            } }));
        a.addView(U.hlineInset(this, 16));
        a.addView(SS.cell(this, "支付密码", "用于红包、转账、开会员",
                null, false, true, new SS.Run() { public void run() { payPwdDialog(); } }));
        a.addView(U.hlineInset(this, 16));
        a.addView(SS.cell(this, "绑定邮箱", null, null, false, true,
                new SS.Run() { public void run() {
                    startActivity(new Intent(AccountSecurityActivity.this, cc.torbevex.app.EmailBindActivity.class));
                } }));
        a.addView(U.hlineInset(this, 16));
        // The switch shows visibility while the field stores hiding, hence the inversion both here
        // and in the callback: turning the switch off sets hideOnline true and saves it at once.
        a.addView(SS.switchCell(this, "显示在线状态", "关掉后好友看不到你在线", !hideOnline,
                new SS.SwitchCb() { public void on(boolean v) { hideOnline = !v; patchOnline(); } }));
        body.addView(a);

        // ── 身份与设备 ──
        SS.section(this, body, "身份与设备");
        LinearLayout b = SS.card(this);
        b.addView(SS.cell(this, "实名认证", null, (App.me != null && App.me.real) ? "已认证" : "未认证",
                false, true, new SS.Run() { public void run() {
                startActivity(new Intent(AccountSecurityActivity.this, cc.torbevex.app.RealnameActivity.class));
            } }));
        b.addView(U.hlineInset(this, 16));
        b.addView(SS.cell(this, "登录设备", new SS.Run() { public void run() {
            startActivity(new Intent(AccountSecurityActivity.this, cc.torbevex.app.DevicesActivity.class));
        } }));
        body.addView(b);

        // ── 危险操作 ──
        SS.section(this, body, "危险操作");
        LinearLayout c = SS.card(this);
        c.addView(SS.cell(this, "注销账号", null, null, true, true,
                new SS.Run() { public void run() { confirmCancel(); } }));
        body.addView(c);

        SS.note(this, body, "注销后这个号不能再登录，CCID 和消息不再保留。想好了再点。");
        body.addView(U.spacer(this, 30));
        // Called at the end of every fill, but the loaded guard means only the first call fetches.
        loadOnline();
    }

    /**
     * fill appends to body, so clearing first keeps rows from stacking up; rebuilding also
     * refreshes the real-name label from App.me after returning from another screen.
     */
    @Override protected void onResume() { super.onResume(); body.removeAllViews(); fill(body); }

    private void loadOnline() {
        // Without a signed-in profile id there is nothing to fetch, and loaded stays false so a
        // later fill can still try.
        if (loaded || App.me == null || App.me.pid.isEmpty()) return;
        loaded = true;
        Api.get("/api/collections/profiles/records/" + App.me.pid, new Api.Cb() {
            public void done(int code, JSONObject data, String err) {
                // A failed request leaves the switch on, as it was first drawn.
                if (code != 200 || data == null) return;
                // The switch was built as on before this arrived, so a hidden status redraws the
                // page (loaded keeps fill from fetching again).
                hideOnline = Api.bool(data, "hide_online");
                if (hideOnline) { body.removeAllViews(); fill(body); }
            }
        });
    }

    private void patchOnline() {
        if (App.me == null || App.me.pid.isEmpty()) return;
        try {
            JSONObject b = new JSONObject();
            b.put("hide_online", hideOnline);
            // The tip text reads hideOnline when the reply arrives, not when the request was sent.
            Api.call("PATCH", "/api/collections/profiles/records/" + App.me.pid, b, 
                new Api.Cb() { public void done(int code, JSONObject d, String e) {
                    SS.tip(AccountSecurityActivity.this,
                            code == 200 ? (hideOnline ? "已隐藏在线状态" : "已恢复显示在线") : "没保存上，稍后再试");
                } });
        } catch (Exception ignored) {}
    }

    private void payPwdDialog() {
        LinearLayout box = U.col(this);
        box.setPadding(U.dp(this, 18), U.dp(this, 8), U.dp(this, 18), 0);
        final EditText oldE = new EditText(this);
        oldE.setHint("原来的 6 位密码（没设过就留空）");
        oldE.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        final EditText newE = new EditText(this);
        newE.setHint("新的 6 位数字密码");
        newE.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        box.addView(oldE); box.addView(newE);
        new AlertDialog.Builder(this).setTitle("设置支付密码").setView(box)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    String np = newE.getText().toString().trim();
                    // Only the trimmed length of the new code is checked before sending; five
                    // digits, for example, stop here with a tip and nothing is posted.
                    if (np.length() != 6) { SS.tip(AccountSecurityActivity.this, "要 6 位数字"); return; }
                    try {
                        JSONObject b = new JSONObject();
                        // The old code is sent even when empty, which the hint describes as the
                        // case when no pay password was set before.
                        b.put("pwd", np); b.put("old", oldE.getText().toString().trim());
                        Api.post("/api/jy/paypwd", b, new Api.Cb() {
                            public void done(int code, JSONObject d2, String e) {
                                // A server message, when present, is shown in place of the generic
                                // failure text.
                                String m = d2 == null ? "" : Api.str(d2, "message");
                                SS.tip(AccountSecurityActivity.this,
                                        code == 200 ? "支付密码已保存" : (m.isEmpty() ? "没保存上" : m));
                            }
                        });
                    } catch (Exception ignored) {}
                }
            }).show();
    }

    private void confirmCancel() {
        new AlertDialog.Builder(this)
            .setMessage("注销后这个号不能再登录，CCID 和消息都不再保留。确定吗？")
            .setNegativeButton("再想想", null)
            .setPositiveButton("注销账号", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // With no profile id the confirmed tap does nothing, and the dialog just
                    // closes.
                    if (App.me == null || App.me.pid.isEmpty()) return;
                    try {
                        JSONObject b = new JSONObject();
                        b.put("canceled", true);
                        Api.call("PATCH", "/api/collections/profiles/records/" + App.me.pid, b, new Api.Cb() {
                            public void done(int code, JSONObject d2, String e) {
                                if (code == 200) {
                                    SS.tip(AccountSecurityActivity.this, "账号已注销");
                                    // Token and cache are cleared before the login screen starts,
                                    // so it opens with no stored token and no cached user.
                                    Api.clearToken(AccountSecurityActivity.this);
                                    App.clear();
                                    Intent it = new Intent(AccountSecurityActivity.this, LoginActivity.class);
                                    // NEW_TASK together with CLEAR_TASK drops every activity of
                                    // the old task, so pressing back from the login screen cannot
                                    // return here.
                                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(it); finish();
                                } else SS.tip(AccountSecurityActivity.this, "注销没成功，联系客服处理");
                            }
                        });
                    } catch (Exception ignored) {}
                }
            }).show();
    }
}
