/*
 * Signs the user in, or skips straight to MainActivity when a stored token is already present.
 * Otherwise build assembles the whole form in code. doLogin sends the account, the password and a
 * fixed device value through Api.loginRace. On a 200 answer carrying a token, it stores the token,
 * clears App.me and App.people, then fetches /api/jy/native-me to fill App.me and remember the
 * account before opening MainActivity and finishing. The busy flag, the button text and the button
 * background together keep a second request from starting while one is pending.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 登录页。登录成功后保存 token，再拉一次 /native-me 把自己的档案缓存进 App.me，进主页。
 */
public class LoginActivity extends Activity {

    /**
     * Both fields are created by editInRow inside build and read by doLogin.
     */
    private EditText inAccount, inPwd;
    private ImageView eye;
    /**
     * Starts false to match the password input type that editInRow gives inPwd; each tap on the
     * eye flips it.
     */
    private boolean pwdVisible = false;
    private TextView tip, btn;
    private boolean busy = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Api is initialised before Api.token() is read on the next line.
        Api.init(this);
        Img.init(this);
        // Any non-empty stored token counts as logged in; it is not checked with the server here,
        // and the return keeps build from running after finish.
        if (!Api.token().isEmpty()) {                    // 已经登过 → 直接进
            startActivity(new Intent(this, MainActivity.class));
            finish(); return;
        }
        U.paintTop(this, Color.WHITE);                   // 顶栏与登录页浅底融合
        build();
    }

    private void build() {
        // all is the root view handed to setContentView at the end of build.
        LinearLayout all = U.col(this);
        // 纵向渐变背景：上白 → 中淡灰 → 下 BG
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFFFFFFFF, 0xFFFAFBFC, U.BG});
        all.setBackground(bg);
        all.setGravity(Gravity.CENTER_HORIZONTAL);

        // 整页放进 ScrollView，键盘起来也不会把按钮推飞
        ScrollView sc = new ScrollView(this);
        // Fill viewport lets inner stretch to the full screen height when its content is shorter
        // than the screen.
        sc.setFillViewport(true);
        sc.setVerticalScrollBarEnabled(false);
        // Width -1 is MATCH_PARENT; height 0 with weight 1 makes the scroll view take all of the
        // root's height.
        all.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout inner = U.col(this);
        inner.setGravity(Gravity.CENTER_HORIZONTAL);
        // The same gradient drawable instance is set on both the root and inner.
        inner.setBackground(bg);
        sc.addView(inner, new LinearLayout.LayoutParams(-1, -1));

        // ── 顶部品牌区（距顶 70） ──
        inner.addView(U.spacer(this, 70));
        ImageView av = new ImageView(this);
        av.setImageResource(R.mipmap.ic_launcher);
        av.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(U.dp(this, 96), U.dp(this, 96));
        alp.gravity = Gravity.CENTER_HORIZONTAL;
        av.setLayoutParams(alp);
        inner.addView(av);

        TextView t = U.tvBold(this, "CC商聊", 24, U.T1);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, U.dp(this, 16), 0, 0);
        inner.addView(t, new LinearLayout.LayoutParams(-1, -2));

        TextView s = U.tv(this, "用 CCID、昵称或邮箱登录", 13, U.T2);
        s.setGravity(Gravity.CENTER);
        s.setPadding(0, U.dp(this, 6), 0, 0);
        inner.addView(s, new LinearLayout.LayoutParams(-1, -2));

        // ── 输入区（账号 + 密码 两行，圆角描边框，左图标 + 无边框 EditText + 密码右侧明文切换眼） ──
        LinearLayout form = U.col(this);
        form.setPadding(U.dp(this, 26), U.dp(this, 30), U.dp(this, 26), 0);

        // inputRow returns the row with its left icon already added; editInRow then appends the
        // EditText with weight 1, so it fills the width left over.
        LinearLayout rowA = inputRow(R.drawable.ic_user);
        inAccount = editInRow(rowA, "CCID / 昵称 / 邮箱", false);
        inAccount.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        form.addView(rowA, rowLp());

        form.addView(U.spacer(this, 12));

        LinearLayout rowP = inputRow(R.drawable.ic_lock);
        inPwd = editInRow(rowP, "密码", true);
        // With DONE, the keyboard's action key reaches the editor listener set near the end of
        // build, which starts login.
        inPwd.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inPwd.setSingleLine(true);
        eye = U.icon(this, R.drawable.ic_eye, 18, U.T3);
        // The eye is 28dp by 50dp, the row's height; the padding of 5dp per side and 16dp top and
        // bottom leaves an 18dp by 18dp area for the icon, matching its 18 size.
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(U.dp(this, 28), U.dp(this, 50));
        eye.setLayoutParams(elp);
        eye.setPadding(U.dp(this, 5), U.dp(this, 16), U.dp(this, 5), U.dp(this, 16));
        U.tapPress(eye, new Runnable() { public void run() {
            pwdVisible = !pwdVisible;
            // 切换 inputType 会重置字体，切完再设回默认字体
            inPwd.setInputType(pwdVisible
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Changing the input type can move the cursor, so it is put back at the end of the
            // text.
            inPwd.setSelection(inPwd.getText().length());
            inPwd.setTypeface(android.graphics.Typeface.DEFAULT);
        }});
        rowP.addView(eye);
        form.addView(rowP, rowLp());
        inner.addView(form);

        // Starts empty; it shows both validation and server errors, and doLogin blanks it when a
        // request starts.
        tip = U.tv(this, "", 13, U.RED);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(U.dp(this, 26), U.dp(this, 12), U.dp(this, 26), 0);
        inner.addView(tip);

        // ── 「登录」主按钮（半透蓝底 + 白字） ──
        btn = U.tvBold(this, "登 录", 17, 0xFFFFFFFF);
        btn.setGravity(Gravity.CENTER);
        // Alpha 0x66 is 102 of 255, about 40% opacity.
        btn.setBackground(U.round(0x661A7DFF, 12, this));   // 半透蓝
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, U.dp(this, 50));
        // The 26dp side margins match the form's side padding, so the button lines up with the
        // input rows.
        blp.leftMargin = U.dp(this, 26); blp.rightMargin = U.dp(this, 26); blp.topMargin = U.dp(this, 22);
        inner.addView(btn, blp);
        U.tapPress(btn, new Runnable() { public void run() { doLogin(); } });

        // ── 下方两个文字链接：忘记密码 · 没有号？去注册 ──
        LinearLayout lnk = U.row(this);
        lnk.setGravity(Gravity.CENTER);
        lnk.setPadding(0, U.dp(this, 20), 0, 0);
        TextView lnkPwd = U.tv(this, "忘记密码", 14, U.T2);
        TextView lnkSep = U.tv(this, "  ·  ", 14, U.T3);
        TextView lnkReg = U.tv(this, "还没有号？去注册", 14, U.T2);
        lnk.addView(lnkPwd); lnk.addView(lnkSep); lnk.addView(lnkReg);
        inner.addView(lnk, new LinearLayout.LayoutParams(-1, -2));
        U.tap(lnkPwd, new Runnable() { public void run() { startActivity(new Intent(LoginActivity.this, ForgotActivity.class)); } });
        U.tap(lnkReg, new Runnable() { public void run() { startActivity(new Intent(LoginActivity.this, RegisterActivity.class)); } });

        // ── 底部协议一行 ──
        TextView terms = U.tv(this, "继续即表示同意《用户协议》与《隐私政策》", 11, U.T3);
        terms.setGravity(Gravity.CENTER);
        terms.setPadding(0, U.dp(this, 18), 0, U.dp(this, 24));
        inner.addView(terms);
        inner.addView(U.flex(this));
        inner.addView(U.spacer(this, 30));

        // 回车 = 登录
        inPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // actionId is ignored, so any editor action on the password field starts login; the
            // busy check in doLogin stops repeats.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent e) { doLogin(); return true; }
        });

        // The content view is set only after the whole tree is built.
        setContentView(all);
    }

    // ── 工具：输入行容器（圆角卡 + 细浅灰描边） ──
    private LinearLayout.LayoutParams rowLp() {
        // Full width and 50dp tall, the same as the EditText's minimum height in editInRow.
        return new LinearLayout.LayoutParams(-1, U.dp(this, 50));
    }
    /**
     * left is a drawable resource id for the icon at the start of the row.
     */
    private LinearLayout inputRow(int left) {
        LinearLayout row = U.row(this);
        // 内边距左 14、右 10，上下 0（高度由行高决定）
        row.setBackground(U.roundStroke(U.CARD, U.LINE, 12, 0.8f, this));
        row.setPadding(U.dp(this, 14), 0, U.dp(this, 10), 0);
        row.addView(U.icon(this, left, 20, U.T2));
        return row;
    }
    /**
     * pwd picks the masked password input type; otherwise the field is plain text.
     */
    private EditText editInRow(LinearLayout row, String hint, boolean pwd) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(U.T3);
        e.setTextColor(U.T1);
        e.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 16);
        e.setSingleLine(true);
        e.setBackground(null);
        e.setPadding(U.dp(this, 10), 0, 0, 0);
        e.setGravity(Gravity.CENTER_VERTICAL);
        e.setIncludeFontPadding(false);
        e.setMinHeight(U.dp(this, 50));
        e.setMinWidth(U.dp(this, 120));
        // An empty filter array removes any length or other input filters.
        e.setFilters(new InputFilter[0]);             // 清空输入过滤器
        if (pwd) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        else     e.setInputType(InputType.TYPE_CLASS_TEXT);
        // Set after setInputType, so both rows end up with the same default font.
        e.setTypeface(android.graphics.Typeface.DEFAULT);
        // Zero width with weight 1 gives the field all the space between the icon and any later
        // view.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, U.dp(this, 50), 1);
        row.addView(e, lp);
        return e;
    }

    private void doLogin() {
        // While a request is in flight further taps are ignored; busy is cleared when the login
        // fails, in the callback and in the catch block.
        if (busy) return;
        final String id = inAccount.getText().toString().trim();
        // The account is trimmed, but the password is kept exactly as typed, spaces included.
        final String pwd = inPwd.getText().toString();
        // The account is checked before the password; neither failed check sets busy.
        if (TextUtils.isEmpty(id)) { tip.setText("请输入 CCID 或邮箱"); return; }
        if (TextUtils.isEmpty(pwd)) { tip.setText("请输入密码"); return; }
        // Alpha 0x80 is 128 of 255, half opacity, marking the pending state.
        busy = true; btn.setText("登录中…"); btn.setBackground(U.round(0x801A7DFF, 12, this)); tip.setText("");  // 半透蓝（登录中禁用态）
        try {
            JSONObject body = new JSONObject();
            body.put("id", id);
            body.put("password", pwd);
            body.put("device", "android");
            Api.loginRace(body, new Api.Cb() {
                public void done(int code, JSONObject j, String err) {
                    // A null body or a missing token yields an empty string, so a 200 answer
                    // without a token falls through to the failure branch.
                    String token = j == null ? "" : Api.str(j, "token");
                    if (code == 200 && token.length() > 0) {
                        Api.setToken(LoginActivity.this, token);
                        // The cached profile and people are cleared before the profile fetch, so
                        // nothing from a previously signed-in account survives.
                        App.me = null; App.people.clear();
                        // 拉完自己档案再跳转，并记住本次登录的账号
                        final String newToken = token;
                        Api.get("/api/jy/native-me", new Api.Cb() {
                            public void done(int c2, JSONObject j2, String err2) {
                                JSONObject meO = j2 == null ? null : j2.optJSONObject("me");
                                // Both a 200 code and a "me" object are needed to use the server
                                // profile.
                                if (c2 == 200 && meO != null) {
                                    Api.Person me = Api.Person.from(meO);
                                    App.me = me;
                                    Api.rememberAccount(LoginActivity.this, me.ccid(), me.nameOr(), newToken);
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                } else {
                                    // 拉不到档案就用本次输入的账号占位记住，照常进主页
                                    Api.rememberAccount(LoginActivity.this, id, id, newToken);
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                }
                                // Runs in both branches, so Back from the main page does not
                                // return here.
                                finish();
                            }
                        });
                    } else {
                        // The button returns to normal only on failure; on success busy stays set
                        // until the page closes, so a second login can't start meanwhile.
                        busy = false; btn.setText("登 录"); btn.setBackground(U.round(U.BRAND, 12, LoginActivity.this));
                        // A null err shows the default wrong-credentials text; otherwise the
                        // message passed to the callback is shown.
                        tip.setText(err == null ? "账号或密码不对" : err);
                    }
                }
            });
        } catch (Exception ex) {
            // Reached if building the body throws, or if loginRace throws before any callback
            // runs; this resets the button just as the failure branch does.
            busy = false; btn.setText("登 录"); btn.setBackground(U.round(U.BRAND, 12, LoginActivity.this));
            tip.setText("登录失败，再试一次");
        }
    }
}
