/*
 * Renders the account list stored as a JSON array under list in the cc_accounts preferences, after
 * first recording the signed-in account there. Each entry needs a ccid and a token. The row whose
 * token equals the current one is marked and cannot be tapped; any other row switches by storing
 * that token, clearing App state and restarting MainActivity as a fresh task. Entries without
 * avatar data trigger a one-time profile fetch per token, which patches the record and redraws the
 * list. The bottom button records the current account, drops its token and opens the login screen.
 */
package cc.torbevex.app;

import android.content.Intent;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 切换账号页。列出本机记住的账号，每行显示头像 + 昵称 + CCID，点一行切过去；
 * 底部按钮丢掉当前 token、跳登录页登录另一个账号。
 */
public class SwitchAccountActivity extends BaseAct {
    private LinearLayout pageBody;

    /**
     * Scoped to this activity instance, so a newly opened screen may fetch the same account again.
     */
    private final java.util.Set<String> healed = new java.util.HashSet<>();
    // 账号记录缺头像时，拉一次该用户资料补上，再重画列表（每个号只拉一次：没头像的号重画后还缺，不能再拉）
    private void heal(final String tk, String myUid) {
        if (!healed.add(tk)) return;
        List<String> ids = new ArrayList<>();
        ids.add(myUid);
        Api.peopleBulk(ids, new Runnable() {
            public void run() {
                // The callback reads the person back through App.person; if that is still null,
                // the record and the list stay unchanged.
                Api.Person p = App.person(myUid);
                if (p == null) return;
                Api.patchAccountAvatar(SwitchAccountActivity.this, tk, p.avatar, p.pid, p.nickname, p.ccid());
                fillNow();
            }
        });
    }

    private void fillNow() {
        // pageBody is set by fill, so a callback that arrives before the first fill does nothing.
        // Errors during the redraw are swallowed.
        try { if (pageBody == null) return; pageBody.removeAllViews(); fill(pageBody); } catch (Throwable ig) {}
    }

    @Override protected String title() { return "切换账号"; }

    @Override protected void fill(final LinearLayout body) {
        this.pageBody = body;
        Api.rememberMyself(this);   // 把当前登着的号记进列表
        android.content.SharedPreferences sp = getSharedPreferences("cc_accounts", MODE_PRIVATE);
        String raw = sp.getString("list", "");
        LinearLayout card = SS.card(this);
        int count = 0;
        if (!raw.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(raw);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject a = arr.optJSONObject(i);
                    if (a == null) continue;
                    final String cc = Api.str(a, "ccid"), nick = Api.str(a, "nick");
                    final String tk = Api.str(a, "token"), av = Api.str(a, "avatar");
                    final String pid = Api.str(a, "pid");
                    final String uid = Api.str(a, "uid");
                    // Entries missing either field are skipped and not counted.
                    if (cc.isEmpty() || tk.isEmpty()) continue;
                    final boolean cur = tk.equals(Api.token());
                    LinearLayout r = U.row(this);
                    r.setGravity(Gravity.CENTER_VERTICAL);
                    r.setPadding(U.dp(this, 16), U.dp(this, 10), U.dp(this, 16), U.dp(this, 10));
                    r.setBackgroundColor(U.CARD);
                    U.Avatar ua = U.avatar(this, 42);
                    // An image loads only when both avatar and pid are present. Otherwise the
                    // placeholder shows the nickname's first character, or a fixed character when
                    // the nickname is empty.
                    if (!av.isEmpty() && !pid.isEmpty()) {
                        Api.Person pp = new Api.Person(); pp.pid = pid; pp.avatar = av;
                        Img.into(Api.avatarUrl(pp), ua, U.dp(this, 140));
                    } else { ua.setSeed(nick.isEmpty() ? "号" : nick.substring(0, 1)); }
                    r.addView(ua, new LinearLayout.LayoutParams(U.dp(this, 42), U.dp(this, 42)));

                    LinearLayout info = U.col(this);
                    info.setPadding(U.dp(this, 12), 0, 0, 0);
                    // An empty nickname falls back to the CCID as the title.
                    info.addView(U.tvMedium(this, nick.isEmpty() ? cc : nick, 15, U.T1));
                    TextView sub = U.tv(this, "CCID: " + cc, 11.5f, U.T3);
                    sub.setPadding(0, U.dp(this, 3), 0, 0);
                    info.addView(sub);
                    r.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

                    if (cur) {
                        r.addView(U.tv(this, "当前", 11.5f, U.BRAND));
                    } else {
                        r.addView(U.icon(this, R.drawable.ic_chevron_right, 16, U.T3));
                        U.tap(r, new Runnable() { public void run() { switchTo(cc, tk); } });
                    }
                    card.addView(r);
                    // The 70 dp inset lines the divider up with the text: 16 padding + 42 avatar +
                    // 12 text padding. A divider follows every row, the last one included.
                    card.addView(U.hlineInset(this, 70));
                    count++;
                    // 记录里缺头像时补一次资料
                    if ((av.isEmpty() || pid.isEmpty()) && !uid.isEmpty()) heal(tk, uid);
                }
            } catch (Exception e) { /* 解析失败就不再往下列 */ }
        }
        // count counts only rendered rows, so a list made only of invalid entries also shows the
        // hint. The empty card is still added below it.
        if (count == 0) {
            TextView hint = U.tv(this, "本机还没有别的账号", 13.5f, U.T3);
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, U.dp(this, 30), 0, U.dp(this, 10));
            body.addView(hint);
        }
        body.addView(card);

        // 底部大按钮：登录另一个账号（进 LoginActivity）
        TextView addTxt = U.tv(this, "登录另一个账号", 15, 0xFFFFFFFF);
        addTxt.setGravity(Gravity.CENTER);
        addTxt.setBackground(U.round(U.BRAND, 12, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, U.dp(this, 48));
        lp.setMargins(U.dp(this, 12), U.dp(this, 18), U.dp(this, 12), 0);
        U.tap(addTxt, new Runnable() {
            public void run() {
                Api.rememberMyself(SwitchAccountActivity.this);   // 别让旧账号信息丢了
                Api.clearToken(SwitchAccountActivity.this);
                // Unlike switchTo, no task-clearing flags are set; only this screen is finished.
                App.clear();
                Intent i = new Intent(SwitchAccountActivity.this, LoginActivity.class);
                startActivity(i);
                finish();
            }
        });
        body.addView(addTxt, lp);
        body.addView(U.spacer(this, 30));
    }

    private void switchTo(String cc, String token) {
        Api.rememberMyself(this);   // 退出当前号前先把它记住，以后能切回来
        Api.setToken(this, token);
        App.clear();                // 清掉之前账号的缓存
        SS.tip(this, "已切换到 " + cc);
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK drops the existing back stack, so no screen from the
        // previous account stays underneath.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
