/*
 * Builds the app-sharing page: a card with the launcher icon, the app name and a QR code for
 * SHARE_URL, then buttons to copy the link or pass it to the system share sheet, with the URL
 * printed underneath. SHARE_URL is the single value behind the QR code, the clipboard text, the
 * share text and the caption, so changing it changes all four.
 */
package cc.torbevex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** 分享：二维码，链接复制 + 系统分享。 */
public class ShareActivity extends BaseAct {

    private static final String SHARE_URL = "https://chatapp.example/";

    @Override protected String title() { return "分享 APP"; }

    @Override protected void fill(LinearLayout b) {
        b.setBackgroundColor(U.BG);

        LinearLayout card = U.col(this);
        card.setBackground(U.round(U.CARD, 16, this));
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(U.dp(this, 20), U.dp(this, 20), U.dp(this, 20), U.dp(this, 20));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.setMargins(U.dp(this, 16), U.dp(this, 16), U.dp(this, 16), 0);
        b.addView(card, cp);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setBackground(U.round(U.CARD, 12.32f, this));
        // Clips the icon to the outline of its rounded background, so its corners are rounded too.
        logo.setClipToOutline(true);
        card.addView(logo, new LinearLayout.LayoutParams(U.dp(this, 56), U.dp(this, 56)));

        TextView name = U.tvMedium(this, "CC商聊", 19.04f, U.T1);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, U.dp(this, 8), 0, 0);
        card.addView(name);

        ImageView qr = new ImageView(this);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The size argument never drops below 320: if U.dp gives 176 it uses 320, and if it gives
        // 528 it uses 528. FIT_CENTER then scales the bitmap into the 176dp view.
        qr.setImageBitmap(Qrs.make(SHARE_URL, Math.max(320, U.dp(this, 176))));
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(U.dp(this, 176), U.dp(this, 176));
        qp.topMargin = U.dp(this, 16);
        card.addView(qr, qp);

        TextView copy = U.tvMedium(this, "复制链接", 16.8f, 0xFFFFFFFF);
        copy.setGravity(Gravity.CENTER);
        copy.setBackground(U.round(U.BRAND, 12, this));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, U.dp(this, 48));
        clp.setMargins(U.dp(this, 16), U.dp(this, 16), U.dp(this, 16), 0);
        b.addView(copy, clp);
        U.tap(copy, new Runnable() { public void run() {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The link is copied only when a clipboard manager exists, but the toast always
            // appears.
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("link", SHARE_URL));
            Toast.makeText(ShareActivity.this, "链接已复制", Toast.LENGTH_SHORT).show();
        } });
        U.press(copy);

        TextView share = U.tvMedium(this, "分享给好友", 16.8f, U.BRAND);
        share.setGravity(Gravity.CENTER);
        share.setBackground(U.round(0x1A1A7DFF, 12, this));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, U.dp(this, 46));
        slp.setMargins(U.dp(this, 12), U.dp(this, 10), U.dp(this, 12), 0);
        b.addView(share, slp);
        U.tap(share, new Runnable() { public void run() {
            Intent si = new Intent(Intent.ACTION_SEND);
            si.setType("text/plain");
            // The shared text is a tagline line followed by the URL on its own line.
            si.putExtra(Intent.EXTRA_TEXT, "CC商聊 · 聊得简单，聊得自在\n" + SHARE_URL);
            // createChooser makes the system show the app picker on every tap; if starting it
            // throws, the exception is ignored and nothing opens.
            try { startActivity(Intent.createChooser(si, "分享到")); } catch (Exception e) {}
        } });
        U.press(share);

        TextView url = U.tv(this, SHARE_URL, 12.32f, U.T3);
        url.setGravity(Gravity.CENTER);
        url.setPadding(0, U.dp(this, 14), 0, U.dp(this, 24));
        b.addView(url);
    }
}
