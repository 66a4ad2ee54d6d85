/*
 * Builds the customer-service page: a card with the fixed service account, a main button and a
 * copy-account button, then asks Api.kefu for the service conversation. connect runs at the end of
 * fill, after btn exists, so its callback can update the button. When the callback gets a
 * non-empty conversation id, it saves the id and title to preferences, opens ChatActivity and
 * finishes this page. An empty id instead switches the button to an offline look. The tap handler
 * and the callback share convId and convName.
 */
package cc.torbevex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** 客服页：取 kefu 单聊会话，有就一键进。 */
public class ServiceActivity extends BaseAct {

    /**
     * Fixed service account id, shown in the subtitle and copied as-is by the copy button.
     */
    private static final String KEFU_ID = "00001";

    /**
     * Stays empty until Api.kefu reports an id; the tap handler treats empty as not connected.
     */
    private String convId = "";
    /**
     * Default chat title, replaced only when the callback brings a non-empty name.
     */
    private String convName = "官方客服";
    private TextView btn;
    /**
     * Set before the automatic jump to the chat page, so a repeated callback cannot open a second
     * chat page.
     */
    private boolean jumped = false;

    @Override
    protected String title() { return "官方客服"; }

    @Override
    protected void fill(LinearLayout b) {
        b.setBackgroundColor(U.BG);

        LinearLayout card = U.col(this);
        card.setBackground(U.round(U.CARD, 16, this));
        card.setPadding(U.dp(this, 16), U.dp(this, 18), U.dp(this, 16), U.dp(this, 18));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.setMargins(U.dp(this, 16), U.dp(this, 14), U.dp(this, 16), 0);
        b.addView(card, cp);

        card.addView(U.tvMedium(this, "CC商聊官方客服", 16, U.T1));
        TextView sub = U.tv(this, "账号 " + KEFU_ID + " · 工作时间 9:00 - 22:00", 12.32f, U.T2);
        sub.setPadding(0, U.dp(this, 6), 0, 0);
        card.addView(sub);

        btn = U.tvMedium(this, "正在连接客服…", 16, 0xFFFFFFFF);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(U.round(U.BRAND, 12, this));
        // Starts disabled; only the non-empty-id branch of the callback enables it.
        btn.setEnabled(false);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, U.dp(this, 48));
        bp.topMargin = U.dp(this, 16);
        card.addView(btn, bp);
        U.tap(btn, new Runnable() { public void run() {
            // Covers taps made before the callback has delivered an id, or after it delivered an
            // empty one.
            if (convId.isEmpty()) {
                Toast.makeText(ServiceActivity.this, "客服暂时连不上，稍后再试", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent it = new Intent(ServiceActivity.this, ChatActivity.class);
            it.putExtra("conv", convId);
            it.putExtra("title", convName);
            startActivity(it);
        } });
        U.press(btn);

        TextView copy = U.tvMedium(this, "复制客服账号", 14.56f, U.BRAND);
        copy.setGravity(Gravity.CENTER);
        copy.setBackground(U.round(0x1A1A7DFF, 12, this));
        LinearLayout.LayoutParams cp2 = new LinearLayout.LayoutParams(-1, U.dp(this, 46));
        cp2.topMargin = U.dp(this, 10);
        card.addView(copy, cp2);
        U.tap(copy, new Runnable() { public void run() {
            // getSystemService may return null, so the clip is set only when a manager exists, but
            // the toast shows either way.
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("kefu", KEFU_ID));
            Toast.makeText(ServiceActivity.this, "账号已复制", Toast.LENGTH_SHORT).show();
        } });

        TextView tip = U.tv(this, "充值没到账、账号有问题、举报违规，都可以直接发这里，客服会一条条看。", 12.32f, U.T2);
        tip.setPadding(U.dp(this, 16), U.dp(this, 14), U.dp(this, 16), 0);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
        tp.setMargins(0, U.dp(this, 4), 0, U.dp(this, 24));
        b.addView(tip, tp);

        // Called last so btn is already assigned when the callback reads it.
        connect();
    }

    private void connect() {
        Api.kefu(new Api.ConvCb() { public void done(String id, String name) {
            convId = id;
            // An empty name keeps the previous title, so with no name the chat opens as the
            // default title.
            if (!name.isEmpty()) convName = name;
            // Writes to the private "cc" preferences only for a real id, so a failed lookup never
            // overwrites a conversation saved earlier.
            if (!convId.isEmpty())
                getSharedPreferences("cc", MODE_PRIVATE).edit()
                        .putString("kefuConv", convId).putString("kefuTitle", convName).apply();
            if (!convId.isEmpty() && !jumped) {         // 客服会话一拿到就直接进聊天页
                jumped = true;
                Intent it = new Intent(ServiceActivity.this, ChatActivity.class);
                it.putExtra("conv", convId);
                it.putExtra("title", convName);
                startActivity(it);
                // Finishing here removes this page, so going back from the chat does not land on
                // it again.
                finish();
                return;
            }
            // Without a button there is nothing left to update.
            if (btn == null) return;
            // Offline case: the button stays disabled and takes the same background value and
            // brand text colour as the copy button.
            if (convId.isEmpty()) {
                btn.setText("客服暂时离线 · 复制账号");
                btn.setBackground(U.round(0x1A1A7DFF, 12, ServiceActivity.this));
                btn.setTextColor(U.BRAND);
            } else {
                btn.setText("给客服发消息");
                btn.setEnabled(true);
                btn.setBackground(U.round(U.BRAND, 12, ServiceActivity.this));
                btn.setTextColor(0xFFFFFFFF);
            }
        } });
    }
}
