/*
 * Builds the body of the real-name verification screen. A user already marked verified sees only a
 * note. Otherwise two fields and a submit button post name and id_no to /api/jy/realname, and on
 * success the screen marks App.me verified and closes.
 */
package cc.torbevex.app;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

// Name and ID-number form for real-name verification.
public class RealnameActivity extends BaseAct {
    @Override protected String title() { return "实名认证"; }

    @Override
    protected void fill(LinearLayout body) {
        if (App.me != null && App.me.real) {
            SS.note(this, body, "这个账号已经通过实名认证。");
            return;
        }

        final EditText name = new EditText(this);
        name.setHint("真实姓名");
        final EditText idno = new EditText(this);
        idno.setHint("身份证号");
        LinearLayout box = SS.card(this);
        box.setPadding(U.dp(this, 16), U.dp(this, 8), U.dp(this, 16), U.dp(this, 8));
        box.addView(name);
        box.addView(U.hline(this));
        box.addView(idno);
        body.addView(box);
        SS.note(this, body, "信息只用于实名核验，不会展示给其他人。");

        TextView sub = U.tv(this, "提交认证", 15, Color.WHITE);
        sub.setGravity(Gravity.CENTER);
        sub.setBackground(U.round(U.BRAND, 12, this));
        // -1 is MATCH_PARENT, so the button spans the width at 48dp tall, with side and top
        // margins.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, U.dp(this, 48));
        sp.setMargins(U.dp(this, 12), U.dp(this, 18), U.dp(this, 12), 0);
        U.tap(sub, new Runnable() { public void run() {
            String n = name.getText().toString().trim();
            // The ID number is trimmed and upper-cased, so a lowercase x is sent as X.
            String id = idno.getText().toString().trim().toUpperCase();
            // Only emptiness and a minimum length of 15 are checked: a 14-char ID is refused with
            // a tip, and any 15 or more is sent.
            if (n.isEmpty() || id.length() < 15) {
                SS.tip(RealnameActivity.this, "姓名和身份证号都要填对");
                return;
            }
            try {
                JSONObject o = new JSONObject();
                o.put("name", n);
                o.put("id_no", id);
                Api.post("/api/jy/realname", o, new Api.Cb() {
                    public void done(int code, JSONObject j, String err) {
                        // The server's message text is shown when present; otherwise a generic
                        // failure tip appears.
                        String msg = j == null ? "" : Api.str(j, "message");
                        SS.tip(RealnameActivity.this,
                                code == 200 ? "提交成功" : (msg.isEmpty() ? "提交失败" : msg));
                        // Marking the cached user as verified makes the screen show the verified
                        // note if it is opened again.
                        if (code == 200) { if (App.me != null) App.me.real = true; finish(); }
                    }
                });
            } catch (Exception ignored) { }
        }});
        body.addView(sub, sp);
    }
}
