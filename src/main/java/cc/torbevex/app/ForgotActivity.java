/*
 * Runs a password reset by email. The user first asks for a six-digit code to be sent to the bound
 * mailbox, then submits the mailbox, the code and a new password in one request. build() lays out
 * the form and wires the send link to sendCode() and the main button to submit(); both check the
 * mail with mailOK() before posting through Api.post. The flags busy and sending, plus countdown,
 * keep a request from going out twice. The shared tip view carries every error or success message
 * and is recoloured for each outcome, and a successful reset moves on to LoginActivity after a
 * short delay.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** 忘记密码：绑定邮箱收6位验证码，再直接设新密码 */
public class ForgotActivity extends Activity {
    /**
     * These are filled in by build(); sendCode() and submit() are reached only through tap
     * handlers set there, so the fields already exist when they are read.
     */
    private EditText inMail, inCode, inPwd, inPwd2;
    private TextView tip, btn, sendBtn;
    /**
     * busy guards submit() and sending guards sendCode() while their request is in flight; each is
     * cleared in its Api callback, or in the catch if building the request throws.
     */
    private boolean busy = false, sending = false;
    /**
     * Seconds left before another code may be requested; tick() counts it down and sendCode()
     * refuses while it is above zero.
     */
    private int countdown = 0;
    /**
     * Created when the activity is constructed on the main thread, so tick() and the delayed jump
     * to login run there too.
     */
    private Handler h = new Handler();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Api is initialised before build(), so it is ready before any button can call Api.post.
        Api.init(this);
        U.paintTop(this, U.BG);
        build();
    }

    private void build() {
        LinearLayout root = U.col(this);
        root.setBackgroundColor(U.BG);

        root.addView(U.header(this, "找回密码", U.circleBtn(this, R.drawable.ic_arrow_left, new Runnable() {
            public void run() { finish(); }
        }), null));
        root.addView(U.bottomLine(this));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true); sv.setBackgroundColor(U.BG);
        sv.setVerticalScrollBarEnabled(false);
        // A height of 0 with weight 1 lets the scroll area take whatever space the header and
        // bottom line leave.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout page = U.col(this);
        page.setBackgroundColor(U.BG);
        sv.addView(page, new LinearLayout.LayoutParams(-1, -2));

        // 顶部说明卡
        LinearLayout banner = U.row(this);
        banner.setBackground(U.round(U.CARD, 16, this));
        banner.setPadding(U.dp(this, 16), U.dp(this, 16), U.dp(this, 16), U.dp(this, 16));
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-1, -2);
        bl.leftMargin = U.dp(this, 16); bl.rightMargin = U.dp(this, 16); bl.topMargin = U.dp(this, 12);
        page.addView(banner, bl);
        LinearLayout bdot = U.row(this); bdot.setGravity(Gravity.CENTER);
        bdot.setBackground(U.round(Color.parseColor("#E7F1FF"), 20, this));
        bdot.addView(U.icon(this, R.drawable.ic_envelope, 20, U.BRAND));
        banner.addView(bdot, new LinearLayout.LayoutParams(U.dp(this, 40), U.dp(this, 40)));
        LinearLayout btxt = U.col(this); btxt.setPadding(U.dp(this, 12), 0, 0, 0);
        btxt.addView(U.tvMedium(this, "用绑定邮箱找回", 16.8f, U.T1));
        TextView bs = U.tv(this, "填账号绑定过的邮箱，收一条 6 位验证码，就能直接设新密码", 12.32f, U.T3);
        bs.setPadding(0, U.dp(this, 2), 0, 0);
        btxt.addView(bs);
        banner.addView(btxt, new LinearLayout.LayoutParams(0, -2, 1f));

        // 表单
        LinearLayout card = U.col(this);
        card.setPadding(U.dp(this, 16), U.dp(this, 14), U.dp(this, 16), 0);

        // The hint contains "邮箱", which is how addField picks the email keyboard for this field.
        inMail = addField(card, R.drawable.ic_envelope, "账号绑定的邮箱（例如 you@qq.com）", false);

        // 验证码行（带获取验证码按钮）
        LinearLayout codeRow = U.row(this);
        codeRow.setBackground(U.roundStroke(U.CARD, U.LINE, 12, 0.8f, this));
        codeRow.setPadding(U.dp(this, 14), 0, U.dp(this, 10), 0);
        codeRow.addView(U.icon(this, R.drawable.ic_shield, 18, U.T3));
        // Built with edit() rather than addField so it can share a row with the send button; the
        // numeric input type does not limit the length, which submit() checks as six.
        inCode = edit("邮箱收到的 6 位数字", InputType.TYPE_CLASS_NUMBER);
        codeRow.addView(inCode, new LinearLayout.LayoutParams(0, U.dp(this, 50), 1));
        sendBtn = U.tvBold(this, "获取验证码", 14, U.BRAND);
        sendBtn.setPadding(U.dp(this, 6), 0, U.dp(this, 4), 0);
        sendBtn.setGravity(Gravity.CENTER);
        codeRow.addView(sendBtn);
        U.tap(sendBtn, new Runnable() { public void run() { sendCode(); } });
        LinearLayout.LayoutParams cr = new LinearLayout.LayoutParams(-1, U.dp(this, 50));
        cr.topMargin = U.dp(this, 12);
        card.addView(codeRow, cr);

        card.addView(U.spacer(this, 12));
        inPwd = addField(card, R.drawable.ic_lock, "新密码（至少 8 位）", true);
        card.addView(U.spacer(this, 12));
        inPwd2 = addField(card, R.drawable.ic_lock, "再输一次新密码", true);
        page.addView(card);

        tip = U.tv(this, "", 13, U.RED); tip.setGravity(Gravity.CENTER);
        tip.setPadding(U.dp(this, 22), U.dp(this, 10), U.dp(this, 22), 0);
        page.addView(tip);

        btn = U.tvBold(this, "重设密码", 17, 0xFFFFFFFF);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(U.round(Color.parseColor("#801A7DFF"), 12, this));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, U.dp(this, 50));
        bp.leftMargin = U.dp(this, 16); bp.rightMargin = U.dp(this, 16); bp.topMargin = U.dp(this, 14);
        page.addView(btn, bp);
        U.tapPress(btn, new Runnable() { public void run() { submit(); } });
        setContentView(root);
    }

    private EditText addField(LinearLayout parent, int iconRes, String hint, boolean pwd) {
        LinearLayout row = U.row(this);
        row.setBackground(U.roundStroke(U.CARD, U.LINE, 12, 0.8f, this));
        row.setPadding(U.dp(this, 14), 0, U.dp(this, 14), 0);
        row.addView(U.icon(this, iconRes, 18, U.T3));
        // The input type comes from the pwd flag first and then from the hint text: a hint
        // containing "邮箱" gets the email keyboard, and any other hint gets plain text.
        EditText e = edit(hint, pwd
                ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                : (hint.contains("邮箱") ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                   : InputType.TYPE_CLASS_TEXT));
        row.addView(e, new LinearLayout.LayoutParams(0, U.dp(this, 50), 1));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, U.dp(this, 50));
        parent.addView(row, rp);
        return e;
    }

    private EditText edit(String hint, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setHintTextColor(U.T3); e.setTextColor(U.T1);
        e.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16); e.setSingleLine(true);
        // With the EditText's own background removed, the rounded stroked row behind it serves as
        // the field border.
        e.setBackground(null); e.setIncludeFontPadding(false);
        e.setPadding(U.dp(this, 10), 0, 0, 0);
        e.setGravity(Gravity.CENTER_VERTICAL);
        e.setInputType(inputType);
        return e;
    }

    /**
     * Trimmed, so the same stray-space-free value is both validated and sent.
     */
    private String mail() { return inMail.getText().toString().trim(); }
    private boolean mailOK() {
        String m = mail(); return m.contains("@") && m.contains(".") && m.length() > 5;
    }

    /** 发验证码到邮箱，成功后 60 秒冷却 */
    private void sendCode() {
        // Returns while a send is in flight or during the cooldown, so repeated taps cannot
        // trigger a second email.
        if (sending || countdown > 0) return;
        if (!mailOK()) { tip.setText("邮箱格式看着不对"); return; }
        sending = true; sendBtn.setText("发送中…");
        try {
            JSONObject b = new JSONObject();
            b.put("email", mail());
            Api.post("/api/jy/pwd/code", b, new Api.Cb() {
                public void done(int code, JSONObject body, String err) {
                    // Every outcome clears sending; only a 200 starts the cooldown, and any other
                    // status restores the label so the user can retry.
                    sending = false;
                    if (code == 200) {
                        tip.setTextColor(U.BRAND);
                        tip.setText("验证码已经发到 " + mail() + "，去邮箱看一下");
                        // tick() shows "60s" at once and then steps down each second.
                        countdown = 60; tick();
                    } else {
                        tip.setTextColor(U.RED);
                        String m = (body == null) ? "" : Api.str(body, "message");
                        // Text preference: the server's message field if it is non-empty, else the
                        // transport error, else a fixed fallback.
                        tip.setText(TextUtils.isEmpty(m) ? (err != null ? err : "发送失败，稍后再试") : m);
                        sendBtn.setText("获取验证码");
                    }
                }
            });
        } catch (Exception e) { sending = false; sendBtn.setText("获取验证码"); }
    }

    private void tick() {
        // At zero the label and brand colour come back and the loop ends. Otherwise the remaining
        // seconds are shown in grey and another tick is scheduled a second later. Starting from
        // 60, the label runs from "60s" down to "1s", and the 61st call restores it.
        if (countdown <= 0) { sendBtn.setText("获取验证码"); sendBtn.setTextColor(U.BRAND); return; }
        sendBtn.setText(countdown + "s"); sendBtn.setTextColor(U.T3);
        countdown--;
        h.postDelayed(new Runnable() { public void run() { tick(); } }, 1000);
    }

    /* 提交：邮箱 + 验证码 + 新密码 */
    private void submit() {
        // The checks run in the order mail, code length, password length, match, and only the
        // first failure is shown.
        if (busy) return;
        String mm = mail();
        String code = inCode.getText().toString().trim();
        // Unlike the mail and the code, the passwords are not trimmed, so leading or trailing
        // spaces count toward the eight characters and must match in both fields.
        String p1 = inPwd.getText().toString(), p2 = inPwd2.getText().toString();
        if (!mailOK()) { tip.setTextColor(U.RED); tip.setText("先把绑定邮箱填对"); return; }
        // Only the length is checked here; digits are left to the numeric keyboard.
        if (code.length() != 6) { tip.setTextColor(U.RED); tip.setText("验证码是 6 位数字"); return; }
        if (p1.length() < 8) { tip.setTextColor(U.RED); tip.setText("新密码至少 8 位"); return; }
        if (!p1.equals(p2)) { tip.setTextColor(U.RED); tip.setText("两次新密码不一样"); return; }
        // Clearing tip here removes any earlier error before the request goes out.
        busy = true; btn.setText("提交中…"); tip.setText("");
        try {
            JSONObject b = new JSONObject();
            b.put("email", mm); b.put("code", code); b.put("password", p1);
            Api.post("/api/jy/pwd/reset", b, new Api.Cb() {
                public void done(int c, JSONObject res, String err) {
                    // busy and the label are reset before the result is read, so the button works
                    // again whether or not the reset succeeded.
                    busy = false; btn.setText("重设密码");
                    if (c == 200) {
                        tip.setTextColor(U.BRAND);
                        tip.setText("新密码已生效，回去登录吧");
                        // The 1.2 s delay keeps the success message on screen before LoginActivity
                        // opens and this screen finishes.
                        h.postDelayed(new Runnable() { public void run() {
                            startActivity(new Intent(ForgotActivity.this, LoginActivity.class));
                            finish();
                        } }, 1200);
                    } else {
                        tip.setTextColor(U.RED);
                        String m = (res == null) ? "" : Api.str(res, "message");
                        tip.setText(TextUtils.isEmpty(m) ? (err != null ? err : "没成功，再试一次") : m);
                    }
                }
            });
        } catch (Exception e) { busy = false; btn.setText("重设密码"); }
    }
}
