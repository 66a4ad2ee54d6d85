/*
 * Collects a nickname, email, emailed six-digit code, password twice and an optional invite code,
 * checks them locally, then registers and logs in through a chain of network calls. The code
 * button posts the email to a mail-code endpoint and, on success, starts a 60-second countdown
 * driven by a self-rescheduling Runnable on a main-looper Handler. Submitting posts the
 * registration; only a 200 or 201 reply leads to loginNow, whose token goes to finishLogin, which
 * stores it, optionally patches the profile with the invite code, opens MainActivity and closes
 * this screen. The busy and mailBusy flags block repeated taps while requests are outstanding.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 注册：邮箱既是账号也是收验证码的地址。
 * 提交后先注册，再走"ID 登录"自动登录。
 */
public class RegisterActivity extends Activity {

    private EditText inNick, inMail, inCode, inPwd, inPwd2, inInvite;
    private TextView btn, tip, okTip, codeBtn;
    /**
     * Guards submit across the whole register-then-login chain; each failure branch clears it, and
     * so does finishLogin.
     */
    private boolean busy = false;
    /**
     * Covers only the code request itself; after a successful send, countdown takes over as the
     * guard in sendCode.
     */
    private boolean mailBusy = false;
    /**
     * Seconds left before another code may be requested; 0 means the button is idle.
     */
    private int countdown = 0;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Each run takes one second off countdown and reschedules itself while the count is above
     * zero. Example: from 60, runs one second apart show "59 秒" down to "1 秒", and the run that
     * reaches 0 shows "重新发送", restores the brand colour and re-enables the button.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Stops a stray run after the count has reached zero, so the value never goes
            // negative.
            if (countdown <= 0) return;
            countdown--;
            codeBtn.setText(countdown > 0 ? countdown + " 秒" : "重新发送");
            codeBtn.setTextColor(countdown > 0 ? U.T3 : U.BRAND);
            if (countdown > 0) ui.postDelayed(this, 1000);
            else codeBtn.setEnabled(true);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Api.init(this);
        Img.init(this);
        U.paintTop(this, Color.WHITE);
        build();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Drops any pending tick so the countdown does not touch codeBtn after the activity is
        // gone.
        ui.removeCallbacks(tick);
    }

    /**
     * Builds the whole layout in code: a top bar with a back arrow and centred title, then a
     * scroll view holding the logo, headings, six input rows, notes, the submit button and links.
     * It assigns every field that sendCode and submit read, so it must run before either can be
     * tapped.
     */
    private void build() {
        LinearLayout root = U.col(this);
        root.setBackgroundColor(U.CARD);

        LinearLayout bar = U.row(this);
        bar.setBackgroundColor(U.CARD);
        bar.setPadding(U.dp(this, 4), U.statusBarHeight(this), U.dp(this, 4), 0);
        TextView back = U.tv(this, "‹", 28, U.T1);
        back.setGravity(Gravity.CENTER);
        bar.addView(back, new LinearLayout.LayoutParams(U.dp(this, 44), U.dp(this, 48)));
        TextView title = U.tvBold(this, "注册", 17, U.T1);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, U.dp(this, 48), 1));
        // An empty view as wide as the back button keeps the weighted title centred across the
        // bar.
        bar.addView(new View(this), new LinearLayout.LayoutParams(U.dp(this, 44), U.dp(this, 48)));
        root.addView(bar);
        root.addView(U.bottomLine(this));

        U.tap(back, new Runnable() { @Override public void run() { finish(); } });

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // Width -1 is MATCH_PARENT; zero height with weight 1 gives the scroll view all the space
        // below the bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout body = U.col(this);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(body, new LinearLayout.LayoutParams(-1, -2));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(U.dp(this, 76), U.dp(this, 76));
        lp.topMargin = U.dp(this, 22);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(logo, lp);

        TextView brand = U.tvBold(this, "注册 CC商聊", 22, U.T1);
        brand.setGravity(Gravity.CENTER);
        brand.setPadding(0, U.dp(this, 16), 0, 0);
        body.addView(brand, new LinearLayout.LayoutParams(-1, -2));

        TextView sub = U.tv(this, "用邮箱注册，邮箱就是登录账号", 12, U.T2);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, U.dp(this, 6), 0, 0);
        body.addView(sub, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout box = U.col(this);
        box.setPadding(U.dp(this, 22), U.dp(this, 18), U.dp(this, 22), 0);

        LinearLayout r1 = inputRow(R.drawable.ic_user);
        inNick = editInRow(r1, "昵称（2~12 个字）", false);
        box.addView(r1, rowLp());

        LinearLayout r2 = inputRow(R.drawable.ic_envelope);
        inMail = editInRow(r2, "邮箱（例如 you@qq.com）", false);
        // Replaces the plain text type that editInRow leaves, switching the keyboard to an email
        // layout.
        inMail.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        box.addView(r2, rowLp());

        LinearLayout r3 = inputRow(R.drawable.ic_shield);
        inCode = editInRow(r3, "邮箱收到的 6 位验证码", false);
        inCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Replaces the 64-character filter set by editInRow, so the field holds at most six
        // digits, the exact length submit requires.
        inCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        codeBtn = U.tvBold(this, "获取验证码", 13, U.BRAND);
        codeBtn.setGravity(Gravity.CENTER);
        codeBtn.setBackground(U.round(Color.parseColor("#1A1A7DFF"), 8, this));
        codeBtn.setPadding(U.dp(this, 10), U.dp(this, 6), U.dp(this, 10), U.dp(this, 6));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
        cp.rightMargin = U.dp(this, 12);
        r3.addView(codeBtn, cp);
        box.addView(r3, rowLp());
        U.tap(codeBtn, new Runnable() { @Override public void run() { sendCode(); } });

        LinearLayout r4 = inputRow(R.drawable.ic_lock);
        inPwd = editInRow(r4, "密码（至少 8 位）", true);
        box.addView(r4, rowLp());

        LinearLayout r5 = inputRow(R.drawable.ic_lock);
        inPwd2 = editInRow(r5, "再输一次密码", true);
        box.addView(r5, rowLp());

        LinearLayout r6 = inputRow(R.drawable.ic_users);
        inInvite = editInRow(r6, "邀请码（选填）", false);
        inInvite.setInputType(InputType.TYPE_CLASS_NUMBER);
        box.addView(r6, rowLp());

        body.addView(box);

        TextView note = U.tv(this, "验证码会发到上面这个邮箱，10 分钟内有效。收不到就去垃圾邮件里翻一下（QQ、163 邮箱容易拦）。", 11, U.T2);
        note.setLineSpacing(U.dp(this, 3), 1);
        note.setPadding(U.dp(this, 26), U.dp(this, 12), U.dp(this, 26), 0);
        body.addView(note, new LinearLayout.LayoutParams(-1, -2));

        // tip shows validation and server errors, while okTip below shows only the sent-code
        // notice; sendCode clears both before each request.
        tip = U.tv(this, "", 13, U.RED);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(U.dp(this, 22), U.dp(this, 12), U.dp(this, 22), 0);
        body.addView(tip, new LinearLayout.LayoutParams(-1, -2));

        // 成功提示：告诉人"发出去了，该你去收"
        okTip = U.tv(this, "", 12, U.BRAND);
        okTip.setGravity(Gravity.CENTER);
        okTip.setPadding(U.dp(this, 22), U.dp(this, 6), U.dp(this, 22), 0);
        body.addView(okTip, new LinearLayout.LayoutParams(-1, -2));

        btn = U.tvBold(this, "注册并登录", 17, 0xFFFFFFFF);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(U.round(U.BRAND, 12, this));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, U.dp(this, 50));
        bp.leftMargin = U.dp(this, 22);
        bp.rightMargin = U.dp(this, 22);
        bp.topMargin = U.dp(this, 16);
        body.addView(btn, bp);
        U.tapPress(btn, new Runnable() { @Override public void run() { submit(); } });

        TextView toLogin = U.tv(this, "已经有号了，去登录", 14, U.BRAND);
        toLogin.setGravity(Gravity.CENTER);
        toLogin.setPadding(0, U.dp(this, 16), 0, 0);
        body.addView(toLogin, new LinearLayout.LayoutParams(-1, -2));
        U.tap(toLogin, new Runnable() { @Override public void run() { finish(); } });

        TextView xieyi = U.tv(this, "继续即表示同意《用户协议》与《隐私政策》", 11, U.T3);
        xieyi.setGravity(Gravity.CENTER);
        xieyi.setPadding(0, U.dp(this, 14), 0, U.dp(this, 30));
        body.addView(xieyi, new LinearLayout.LayoutParams(-1, -2));

        setContentView(root);
    }

    /**
     * Each input row is full width and 50dp tall, with 10dp above it.
     */
    private LinearLayout.LayoutParams rowLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, U.dp(this, 50));
        lp.topMargin = U.dp(this, 10);
        return lp;
    }

    /**
     * Returns a rounded, outlined row holding only the leading icon; editInRow then adds the text
     * field, and the code row also gets codeBtn after it.
     */
    private LinearLayout inputRow(int icon) {
        LinearLayout row = U.row(this);
        row.setBackground(U.roundStroke(U.CARD, U.LINE, 12, 0.8f, this));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(U.dp(this, 14), 0, U.dp(this, 6), 0);
        row.addView(U.icon(this, icon, 19, U.T2));
        return row;
    }

    /**
     * The field takes the remaining width through weight 1, and pwd masks the input. Every field
     * gets a 64-character cap unless the caller replaces the filters afterwards.
     */
    private EditText editInRow(LinearLayout row, String hint, boolean pwd) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(U.T3);
        e.setTextColor(U.T1);
        e.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.5f);
        e.setSingleLine(true);
        e.setBackground(null);
        e.setPadding(U.dp(this, 10), 0, U.dp(this, 4), 0);
        if (pwd) e.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        row.addView(e, new LinearLayout.LayoutParams(0, U.dp(this, 50), 1));
        return e;
    }

    // 邮箱格式：必须是 a@b.c 这种，这里只是让人早点知道填错了。
    private boolean mailOK(String m) {
        if (m.length() < 6 || m.length() > 120) return false;
        if (m.contains(" ")) return false;
        String[] p = m.split("@", -1);
        if (p.length != 2 || p[0].isEmpty() || p[1].isEmpty()) return false;
        if (!p[1].contains(".") || p[1].startsWith(".") || p[1].endsWith(".")) return false;
        if (p[1].contains("..")) return false;
        return true;
    }

    private void sendCode() {
        // Ignored while a request is in flight or the countdown runs. The email is trimmed and
        // lowercased, the same way submit reads it.
        if (mailBusy || countdown > 0) return;
        String mail = inMail.getText().toString().trim().toLowerCase();
        if (!mailOK(mail)) { tip.setText("先把邮箱填对，例如 you@qq.com"); return; }
        mailBusy = true;
        tip.setText("");
        okTip.setText("");
        // Disabling the button before posting stops a second request while this one is
        // outstanding.
        codeBtn.setEnabled(false);
        codeBtn.setText("发送中");
        try {
            JSONObject req = new JSONObject();
            req.put("email", mail);
            Api.post("/api/jy/mail/code", req, new Api.Cb() {
                @Override public void done(int code, JSONObject resp, String err) {
                    mailBusy = false;
                    // On 200 the button stays disabled and tick re-enables it when the count ends;
                    // any other status re-enables it at once and shows a message picked by msgOf.
                    if (code == 200) {
                        countdown = 60;
                        codeBtn.setText("60 秒");
                        codeBtn.setTextColor(U.T3);
                        ui.postDelayed(tick, 1000);
                        okTip.setText("验证码已发到邮箱，10 分钟内有效");
                    } else {
                        codeBtn.setEnabled(true);
                        codeBtn.setText("重新发送");
                        codeBtn.setTextColor(U.BRAND);
                        tip.setText(msgOf(resp, err, "验证码没发出去，再试一次"));
                    }
                }
            });
        } catch (Exception ex) {
            // Reached if building the JSON or starting the post throws; the button goes back to
            // its first label.
            mailBusy = false;
            codeBtn.setEnabled(true);
            codeBtn.setText("获取验证码");
        }
    }

    private void submit() {
        if (busy) return;
        String nick = inNick.getText().toString().trim();
        String mail = inMail.getText().toString().trim().toLowerCase();
        String code = inCode.getText().toString().trim();
        // Passwords are read untrimmed, so leading and trailing spaces count toward the
        // 8-character minimum and the equality check.
        String pwd = inPwd.getText().toString();
        String pwd2 = inPwd2.getText().toString();
        String invite = inInvite.getText().toString().trim();
        tip.setText("");
        // Checks run in order and only the first failure is shown: nickname 2 to 12 characters,
        // valid email, exactly 6 code characters, password of at least 8, then matching passwords.
        if (nick.length() < 2) { tip.setText("昵称至少 2 个字"); return; }
        if (nick.length() > 12) { tip.setText("昵称最多 12 个字"); return; }
        if (!mailOK(mail)) { tip.setText("邮箱填得不对，检查一下"); return; }
        if (code.length() != 6) { tip.setText("填一下邮箱收到的 6 位验证码"); return; }
        if (pwd.length() < 8) { tip.setText("密码至少 8 位"); return; }
        if (!pwd.equals(pwd2)) { tip.setText("两次密码不一样"); return; }
        hideKeyboard();
        // busy is set only after every check passes, so a failed check leaves the button usable.
        busy = true;
        btn.setText("正在注册…");

        try {
            JSONObject req = new JSONObject();
            req.put("email", mail);
            req.put("code", code);
            req.put("password", pwd);
            req.put("name", nick);
            Api.post("/api/jy/register-email", req, new Api.Cb() {
                @Override public void done(int c, JSONObject r, String err) {
                    // Either 200 or 201 counts as success. The invite code is not sent with the
                    // registration; it is carried through to finishLogin.
                    if (c != 200 && c != 201) {
                        busy = false;
                        btn.setText("注册并登录");
                        tip.setText(msgOf(r, err, "注册没成功，再试一次"));
                        return;
                    }
                    // The same normalised email and password are reused, with the email as the
                    // login id.
                    loginNow(mail, pwd, invite);
                }
            });
        } catch (Exception ex) {
            busy = false;
            btn.setText("注册并登录");
            tip.setText("注册失败，再试一次");
        }
    }

    // 注册成功后立刻用同一个邮箱+密码走本站登录，拿到 token。
    private void loginNow(String mail, String pwd, final String invite) {
        try {
            JSONObject req = new JSONObject();
            req.put("id", mail);
            req.put("password", pwd);
            req.put("device", "android");
            Api.post("/api/jy/id-login", req, new Api.Cb() {
                @Override public void done(int code, JSONObject resp, String err) {
                    // A null response or a missing token counts as failure; the account already
                    // exists at this point, so the message points to the login page instead of
                    // asking to register again.
                    String token = resp == null ? "" : Api.str(resp, "token");
                    if (code != 200 || token.isEmpty()) {
                        busy = false;
                        btn.setText("注册并登录");
                        tip.setText("注册成功了，但自动登录没成功，回登录页用邮箱密码登录一下");
                        return;
                    }
                    finishLogin(token, invite);
                }
            });
        } catch (Exception ex) {
            busy = false;
            btn.setText("注册并登录");
        }
    }

    private void finishLogin(String token, String invite) {
        // The token is stored and App.me and App.people are reset before MainActivity starts.
        Api.setToken(this, token);
        App.me = null;
        App.people.clear();
        // 邀请码是选填的，绑一下；没绑上不影响注册本身。
        if (!invite.isEmpty()) {
            // The invite step's result is not awaited: navigation below goes ahead at once, and
            // any failure here (no me object, no id, a thrown exception) returns without telling
            // the user.
            Api.get("/api/jy/native-me", new Api.Cb() {
                @Override public void done(int code, JSONObject resp, String err) {
                    JSONObject me = resp == null ? null : resp.optJSONObject("me");
                    if (me == null) return;
                    // The profile record id comes from pid, falling back to id; with neither, the
                    // patch is skipped.
                    String pid = Api.str(me, "pid");
                    if (pid.isEmpty()) pid = Api.str(me, "id");
                    if (pid.isEmpty()) return;
                    try {
                        JSONObject patch = new JSONObject();
                        patch.put("referred_by", invite);
                        // A null callback means the PATCH reply is not handled.
                        Api.call("PATCH", "/api/collections/profiles/records/" + pid, patch, null);
                    } catch (Exception ignored) { }
                }
            });
        }
        // Cleared even though the activity finishes right after.
        busy = false;
        Toast.makeText(this, "注册成功，欢迎加入 CC商聊", Toast.LENGTH_SHORT).show();
        startActivity(new Intent(RegisterActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Returns the first non-empty of the response's message, its msg, err, then def. Example: resp
     * {"msg":"x"} with err "timeout" gives "x"; a null resp and null err give def.
     */
    private String msgOf(JSONObject resp, String err, String def) {
        String m = resp == null ? "" : Api.str(resp, "message");
        if (TextUtils.isEmpty(m) && resp != null) m = Api.str(resp, "msg");
        if (TextUtils.isEmpty(m)) m = err == null ? "" : err;
        if (TextUtils.isEmpty(m)) m = def;
        return m;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when a view holds focus, because the window token comes from
        // that view.
        if (imm != null && getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }
}
