/*
 * Shows the signed-in user's QR card: a badge, a QR code, a copyable CCID label and a row that
 * opens the scanner. ccid() reads the id from App.me, and qrText() turns it into the URL that
 * Qrs.make encodes. If the id is empty when fill() runs, one native-me request replaces App.me,
 * and the refresh runnable then redraws the QR image and the CCID label from the new value.
 */
package cc.torbevex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** 我的名片：扫码名牌 */
public class MyQrActivity extends BaseAct {

    /**
     * Kept as fields so the refresh runnable can update these views after the network reply
     * arrives.
     */
    private ImageView qrView;
    private TextView ccidView;   // CCID 行（未就绪时后台刷新后改字）

    /**
     * Returns the trimmed CCID, or "" when App.me or its ccid is null. Every caller treats "" as
     * "not ready yet".
     */
    private String ccid() {
        String v = App.me == null ? "" : App.me.ccid();
        return v == null ? "" : v.trim();
    }

    /**
     * Without an id the QR still encodes the bare site URL; with one it appends "?id=<ccid>".
     */
    private String qrText() {
        String id = ccid();
        return id.isEmpty() ? "https://www.ccshangliao.cn/" : "https://www.ccshangliao.cn/?id=" + id;
    }

    @Override
    protected void fill(LinearLayout page) {
        page.setBackgroundColor(U.BG);

        // 名片
        LinearLayout card = U.col(this);
        card.setBackground(U.round(U.CARD, 16, this));
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(U.dp(this, 16), U.dp(this, 26), U.dp(this, 16), U.dp(this, 26));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.setMargins(U.dp(this, 16), U.dp(this, 16), U.dp(this, 16), 0);
        page.addView(card, clp);

        TextView brand = U.tvMedium(this, "CC商聊", 12.32f, Color.WHITE);
        brand.setGravity(Gravity.CENTER);
        brand.setBackground(U.gradient(new int[]{U.BRAND, Color.parseColor("#5B9BFF")}, 10, this));
        brand.setPadding(U.dp(this, 10), 0, U.dp(this, 10), 0);
        card.addView(brand, new LinearLayout.LayoutParams(-2, U.dp(this, 20)));

        qrView = new ImageView(this);
        qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The bitmap is at least 320px wide, or 208dp in pixels if that is larger. For example, at
        // density 3 that is 624px, and FIT_CENTER scales it into the 208dp view.
        qrView.setImageBitmap(Qrs.make(qrText(), Math.max(320, U.dp(this, 208))));
        LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(U.dp(this, 208), U.dp(this, 208));
        qlp.topMargin = U.dp(this, 16);
        card.addView(qrView, qlp);

        TextView hint = U.tv(this, "扫一扫上面的二维码，加我为好友", 14, U.T2);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, U.dp(this, 16), 0, 0);
        card.addView(hint);

        ccidView = U.tv(this, "CCID: " + (ccid().isEmpty() ? "—" : ccid()), 14, U.T2);
        ccidView.setGravity(Gravity.CENTER);
        ccidView.setBackground(U.round(Color.parseColor("#F4F5F7"), 13, this));
        ccidView.setPadding(U.dp(this, 12), 0, U.dp(this, 12), 0);
        LinearLayout.LayoutParams plp2 = new LinearLayout.LayoutParams(-2, U.dp(this, 26));
        plp2.topMargin = U.dp(this, 8);
        card.addView(ccidView, plp2);
        U.tap(ccidView, new Runnable() { @Override public void run() {
            String id = ccid();
            if (id.isEmpty()) return;                 // 未就绪时点了不做事（等刷新）
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The "copied" toast below still appears when the clipboard service is null, even
            // though nothing was copied.
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("ccid", id));
            Toast.makeText(MyQrActivity.this, "CCID 已复制", Toast.LENGTH_SHORT).show();
        } });
        U.press(ccidView);

        // 扫一扫入口（橙色行）
        LinearLayout scanRow = U.row(this);
        scanRow.setBackground(U.round(U.CARD, 16, this));
        scanRow.setPadding(U.dp(this, 16), U.dp(this, 14), U.dp(this, 16), U.dp(this, 14));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.setMargins(U.dp(this, 16), U.dp(this, 12), U.dp(this, 16), U.dp(this, 24));
        page.addView(scanRow, slp);
        scanRow.addView(U.icon(this, R.drawable.ic_scan_line, 20, Color.parseColor("#FF9B2F")));
        LinearLayout st = U.col(this);
        st.setPadding(U.dp(this, 12), 0, 0, 0);
        st.addView(U.tvMedium(this, "扫一扫", 16.8f, U.T1));
        TextView sh = U.tv(this, "扫对方的二维码，直接加好友", 12.32f, U.T2);
        sh.setPadding(0, U.dp(this, 3), 0, 0);
        st.addView(sh);
        scanRow.addView(st, new LinearLayout.LayoutParams(0, -2, 1));
        scanRow.addView(U.icon(this, R.drawable.ic_chevron_right, 18, U.T3));
        // Tapping anywhere on the row opens ScanActivity.
        U.tap(scanRow, new Runnable() { @Override public void run() {
            startActivity(new Intent(MyQrActivity.this, ScanActivity.class)); } });
        U.press(scanRow);

        // 统一刷新入口：拿到 CCID 后重画二维码 + 这一格文字
        final Runnable refresh = new Runnable() { @Override public void run() {
            if (qrView != null) qrView.setImageBitmap(Qrs.make(qrText(), Math.max(320, U.dp(MyQrActivity.this, 208))));
            if (ccidView != null) ccidView.setText("CCID: " + (ccid().isEmpty() ? "—" : ccid()));
        } };

        // CCID 未就绪 → 后台补拉一次个人信息，拿到真 ccid 更新这一格
        if (ccid().isEmpty()) {
            Api.get("/api/jy/native-me", new Api.Cb() { @Override
              public void done(int code, JSONObject o, String err) {
                if (code == 200 && o != null) {
                    JSONObject me = o.optJSONObject("me"); App.me = Api.Person.from(me == null ? o : me);
                    refresh.run();
                } } });
        }
    }

    @Override protected String title() { return "我的二维码"; }
}
