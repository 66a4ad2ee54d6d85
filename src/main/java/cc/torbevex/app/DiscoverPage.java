/*
 * Builds the Discover tab: a header above a scrolling column of three tappable rows, each of which
 * starts another activity from the MainActivity passed in. build lays out the page and calls entry
 * once per row, with inset dividers between the rows. entry builds one row from a gradient icon
 * tile, a title and subtitle, and a right chevron, then binds a tap on the whole row to the given
 * Runnable.
 */
package cc.torbevex.app;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 发现页：朋友圈(动态) / 扫一扫 / 邀请有礼。 */
public class DiscoverPage {

    public static View build(final MainActivity m) {
        LinearLayout page = U.col(m);
        page.setBackgroundColor(U.CARD);

        page.addView(U.header(m, "发现"));

        // 中间可滚动区
        ScrollView sv = new ScrollView(m);
        // Fill-viewport stretches the column to the visible height, so the card background covers
        // the screen even though there are only three rows.
        sv.setFillViewport(true);
        sv.setBackgroundColor(U.CARD);
        // Height 0 with weight 1 makes the scroll area take all the height the header leaves, so
        // only the rows scroll and the header stays fixed.
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout col = U.col(m);
        col.setBackgroundColor(U.CARD);
        col.setPadding(0, U.dp(m, 8), 0, 0);
        sv.addView(col, new LinearLayout.LayoutParams(-1, -2));

        col.addView(entry(m, "动态", "看看好友在忙什么",
                new int[]{0xFF8B5CF6, 0xFFC4A6FF}, R.drawable.ic_images, new Runnable() { public void run() { m.startActivity(new Intent(m, MomentsActivity.class)); } }));
        // Inset divider between rows.
        col.addView(U.hlineInset(m, 72));
        col.addView(entry(m, "扫一扫", "扫码加好友、看我的二维码",
                new int[]{0xFF12B39A, 0xFF7FE3CD}, R.drawable.ic_scan_line, new Runnable() { public void run() { m.startActivity(new Intent(m, ScanActivity.class)); } }));
        col.addView(U.hlineInset(m, 72));
        col.addView(entry(m, "邀请有礼", "邀请好友注册，一起拿积分",
                new int[]{0xFFFF8A5C, 0xFFFFC06B}, R.drawable.ic_gift, new Runnable() { public void run() { m.startActivity(new Intent(m, InviteActivity.class)); } }));

        return page;
    }

    /**
     * grad holds the colours U.gradient uses for the icon tile, iconRes is drawn white on top of
     * it, and go runs when the row is tapped.
     */
    private static View entry(MainActivity m, String title, String sub, int[] grad, int iconRes, final Runnable go) {
        LinearLayout r = U.row(m);
        r.setBackgroundColor(U.CARD);
        r.setPadding(U.dp(m, 16), U.dp(m, 13), U.dp(m, 16), U.dp(m, 13));
        r.setMinimumHeight(U.dp(m, 75));

        FrameLayout ic = new FrameLayout(m);
        ic.setBackground(U.gradient(grad, 8, m));
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(U.dp(m, 21), U.dp(m, 21));
        ip.gravity = Gravity.CENTER;
        ic.addView(U.icon(m, iconRes, 21, Color.WHITE), ip);
        // The 21 dp icon sits centred inside a 40 dp square tile.
        r.addView(ic, new LinearLayout.LayoutParams(U.dp(m, 40), U.dp(m, 40)));

        LinearLayout txt = U.col(m);
        txt.setPadding(U.dp(m, 12), 0, 0, 0);
        txt.addView(U.tvMedium(m, title, 17, U.T1));
        TextView tvSub = U.tv(m, sub, 14.56f, U.T2);
        tvSub.setPadding(0, U.dp(m, 3), 0, 0);
        txt.addView(tvSub);
        // Width 0 with weight 1 gives the text column all the leftover width, which pushes the
        // chevron to the right edge.
        r.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));

        r.addView(U.icon(m, R.drawable.ic_chevron_right, 18, U.T3));
        U.tap(r, go);
        return r;
    }
}
