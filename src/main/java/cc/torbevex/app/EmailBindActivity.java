/*
 * Drives a three-stage email binding screen: it fetches the currently bound address, then either
 * collects a new address or first asks for a code sent to the existing one. verifyOld trades that
 * code for a ticket and returns to address entry; sendCode and bindMail then carry the ticket
 * along with the new address and its code. The shared stage field decides what renderStage builds
 * and which request onPrimary starts, while busy blocks a second request until the pending one
 * answers. After a successful bind the screen goes back to the old-address stage for the newly
 * bound address.
 */
package cc.torbevex.app;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 绑定/更换邮箱。换绑必须先验证原邮箱（拿 ticket），再填新邮箱 + 新邮箱验证码完成。
 * 服务端：POST /api/jy/mail/verify-old → ticket；POST /api/jy/mail-bind/code 发码；
 *        POST /api/jy/mail-bind(+ticket) 确认绑定。
 */
public class EmailBindActivity extends BaseAct {

    /**
     * Each stage value selects both the input fields renderStage builds and the request onPrimary
     * sends.
     */
    private static final int STAGE_BIND  = 0; // 还没绑/直接绑新邮箱
    private static final int STAGE_OLD   = 1; // 换绑·验证原邮箱
    private static final int STAGE_NEW_CODE = 2; // 换绑·新邮箱验证码

    private int stage = STAGE_BIND;
    /**
     * Bound address as reported by the server; empty means nothing is bound, which puts the screen
     * into STAGE_BIND.
     */
    private String current = "";
    /**
     * Token returned by verifyOld; stays empty for a first-time bind and is cleared after a
     * successful bind so it is not sent again.
     */
    private String ticket  = "";
    /**
     * New address that last received a code; bindMail sends this value because the address field
     * no longer exists once the stage is STAGE_NEW_CODE.
     */
    private String email   = "";
    /**
     * Set before each request and cleared in its callback or in the catch, so taps on the primary
     * button or the send row are ignored while a request is pending.
     */
    private boolean busy = false;

    private TextView currentView;
    private LinearLayout stageBox;
    private TextView primary;
    private EditText inEmail, inCode;
    private boolean loaded = false;

    @Override protected String title() { return "绑定邮箱"; }

    @Override
    protected void fill(LinearLayout root) {
        SS.section(this, root, "当前绑定");
        LinearLayout card = SS.card(this);
        LinearLayout row = U.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(U.dp(this,16), 0, U.dp(this,16), 0);
        row.addView(U.tv(this, "邮箱", 16.8f, U.T1),
                new LinearLayout.LayoutParams(0, -2, 1f));
        // Placeholder text until loadMine's callback calls renderStage.
        currentView = U.tv(this, "读取中…", 14.56f, U.T3);
        row.addView(currentView);
        card.addView(row, new LinearLayout.LayoutParams(-1, U.dp(this,55)));
        root.addView(card);

        // stageBox is emptied and rebuilt on every stage change, while the header card and the
        // primary button stay in place.
        stageBox = U.col(this);
        root.addView(stageBox);

        primary = U.tvBold(this, "发送验证码", 17f, 0xFFFFFFFF);
        primary.setGravity(Gravity.CENTER);
        primary.setBackground(U.round(U.BRAND, 12, this));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, U.dp(this,50));
        pp.leftMargin = U.dp(this,16); pp.rightMargin = U.dp(this,16); pp.topMargin = U.dp(this,18);
        root.addView(primary, pp);
        U.tapPress(primary, new Runnable() { public void run() { onPrimary(); } });

        root.addView(U.spacer(this, 40));

        loadMine();
    }

    private void loadMine() {
        // Fetch runs at most once per activity instance; later updates come from the success
        // callbacks changing current directly.
        if (loaded) return; loaded = true;
        Api.get("/api/jy/mail/mine", new Api.Cb() { public void done(int code, JSONObject body, String raw) {
            // On any failure current stays empty, so the screen falls back to STAGE_BIND as if no
            // address were bound.
            if (code == 200 && body != null) current = Api.str(body, "email");
            stage = current.isEmpty() ? STAGE_BIND : STAGE_OLD;
            renderStage();
        }});
    }

    private void renderStage() {
        if (currentView != null) {
            currentView.setText(current.isEmpty() ? "还没绑" : current);
            currentView.setTextColor(current.isEmpty() ? U.T3 : U.T2);
        }
        // Clearing both field references first lets fieldRow assign only the one the new stage
        // uses; val reads the other null reference as empty input.
        stageBox.removeAllViews();
        inEmail = null; inCode = null;
        if (stage == STAGE_OLD) {
            SS.section(this, stageBox, "验证原邮箱");
            LinearLayout card = SS.card(this);
            card.addView(fieldRow("原邮箱收到的 6 位验证码", InputType.TYPE_CLASS_NUMBER));
            card.addView(U.hlineInset(this, 16));
            LinearLayout sendRow = U.row(this);
            sendRow.setGravity(Gravity.CENTER_VERTICAL);
            sendRow.setPadding(U.dp(this,16), 0, U.dp(this,16), 0);
            TextView send = U.tv(this, "发送验证码到 " + current, 14.56f, U.BRAND);
            sendRow.addView(send, new LinearLayout.LayoutParams(-1, U.dp(this,52)));
            card.addView(sendRow);
            // This row bypasses onPrimary, so it checks busy itself.
            U.tap(sendRow, new Runnable() { public void run() { if (!busy) sendOldCode(); } });
            stageBox.addView(card);
            primary.setText("验证");
        } else if (stage == STAGE_BIND) {
            SS.section(this, stageBox, "填新邮箱");
            LinearLayout card = SS.card(this);
            card.addView(fieldRow("要绑定的邮箱", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
            stageBox.addView(card);
            primary.setText("发送验证码");
        } else {
            SS.section(this, stageBox, "填验证码");
            LinearLayout card = SS.card(this);
            card.addView(fieldRow("邮箱收到的 6 位", InputType.TYPE_CLASS_NUMBER));
            stageBox.addView(card);
            primary.setText("确认绑定");
        }
    }

    private LinearLayout fieldRow(String hint, int inputType) {
        LinearLayout row = U.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(U.dp(this,16), 0, U.dp(this,16), 0);
        EditText in = new EditText(this);
        in.setHint(hint); in.setInputType(inputType);
        in.setSingleLine(true); in.setBackground(null); in.setTextSize(15f);
        in.setTextColor(U.T1); in.setHintTextColor(U.T3);
        // The field is routed by the stage at call time, so renderStage must set stage before
        // building fields.
        if (stage == STAGE_NEW_CODE || stage == STAGE_OLD) inCode = in; else inEmail = in;
        row.addView(in, new LinearLayout.LayoutParams(-1, U.dp(this,55)));
        return row;
    }

    private void onPrimary() {
        if (busy) return;
        if (stage == STAGE_OLD) verifyOld();
        else if (stage == STAGE_BIND) sendCode();
        else bindMail();
    }

    /**
     * A null field or null text yields an empty string, so the callers' validation rejects it
     * instead of throwing.
     */
    private String val(EditText e) { return e == null || e.getText() == null ? "" : e.getText().toString().trim(); }

    /** 发送新邮箱验证码 */
    private void sendCode() {
        final String mail = val(inEmail);
        // The only checks are non-empty and containing "@"; "a@" passes and the server decides the
        // rest.
        if (mail.isEmpty() || !mail.contains("@")) { toast("邮箱填对一下"); return; }
        busy = true;
        // JSONObject.put can throw JSONException; the catch resets busy so the button works again.
        try {
            JSONObject body = new JSONObject(); body.put("email", mail);
            if (!ticket.isEmpty()) body.put("ticket", ticket);
            // On failure the server's message field is shown first, then the raw response, then a
            // fixed text.
            Api.post("/api/jy/mail-bind/code", body, new Api.Cb() { public void done(int code, JSONObject b, String raw) {
                busy = false;
                // The address is saved in email before renderStage discards the input field.
                if (code == 200) { email = mail; stage = STAGE_NEW_CODE; renderStage(); toast("验证码已发到 " + mail); }
                else toast(Api.str(b, "message").isEmpty() ? (raw == null ? "验证码没发出去" : raw) : Api.str(b, "message"));
            }});
        } catch (Exception e) { busy = false; toast("发不出去，稍后再试"); }
    }

    /** 换绑·验证原邮箱 → 拿 ticket 进入新邮箱阶段 */
    private void verifyOld() {
        String code = val(inCode);
        // Only a minimum length of 6 is enforced; longer input is sent unchanged.
        if (code.length() < 6) { toast("验证码是 6 位"); return; }
        busy = true;
        try {
            // The old address comes from current, not from user input.
            JSONObject body = new JSONObject(); body.put("email", current); body.put("code", code);
            Api.post("/api/jy/mail/verify-old", body, new Api.Cb() { public void done(int rc, JSONObject b, String raw) {
                busy = false;
                if (rc == 200) {
                    // The stored ticket is attached to the later sendCode and bindMail requests;
                    // returning to STAGE_BIND lets the user enter the new address.
                    ticket = Api.str(b, "ticket");
                    stage = STAGE_BIND; renderStage();
                    toast("验证通过，填新邮箱");
                } else toast(Api.str(b, "message").isEmpty() ? (raw == null ? "验证失败" : raw) : Api.str(b, "message"));
            }});
        } catch (Exception e) { busy = false; toast("验证失败，稍后再试"); }
    }

    /** 确认绑定 */
    private void bindMail() {
        String code = val(inCode);
        if (code.length() < 6) { toast("验证码是 6 位"); return; }
        busy = true;
        try {
            JSONObject body = new JSONObject(); body.put("email", email); body.put("code", code);
            if (!ticket.isEmpty()) body.put("ticket", ticket);
            Api.post("/api/jy/mail-bind", body, new Api.Cb() { public void done(int rc, JSONObject b, String raw) {
                busy = false;
                if (rc == 200) {
                    // The new address becomes current and the screen returns to STAGE_OLD, ready
                    // for a further change.
                    current = email; ticket = ""; stage = STAGE_OLD; renderStage(); toast("邮箱绑好了");
                } else toast(Api.str(b, "message").isEmpty() ? (raw == null ? "绑定失败" : raw) : Api.str(b, "message"));
            }});
        } catch (Exception e) { busy = false; toast("绑定失败，稍后再试"); }
    }

    /** 已绑过的发码（换绑第一步验证原邮箱） */
    private void sendOldCode() {
        busy = true;
        try {
            // Sends to current without a ticket; the callback only shows a tip and leaves the
            // stage unchanged.
            JSONObject body = new JSONObject(); body.put("email", current);
            Api.post("/api/jy/mail-bind/code", body, new Api.Cb() { public void done(int code, JSONObject b, String raw) {
                busy = false;
                toast(code == 200 ? "验证码已发到 " + current
                        : (Api.str(b, "message").isEmpty() ? "验证码没发出去" : Api.str(b, "message")));
            }});
        } catch (Exception e) { busy = false; toast("发不出去，稍后再试"); }
    }

    private void toast(String s) { SS.tip(this, s); }
}
