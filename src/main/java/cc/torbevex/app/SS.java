/*
 * Static view builders for settings-style pages: cards, rows, section headers, notes, empty
 * states, small buttons and toasts. section and note add themselves straight into a parent. card,
 * cell and the row variants return views that the caller places. switchCell and radioCell start
 * from the general cell and append one trailing view.
 */
package cc.torbevex.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/** 设置类页面的积木：分区标题、卡片、行（箭头 / 开关 / 单选）、脚注、空状态、小按钮、提示。
 *  颜色都在调用时从 U 读，深色模式跟着 U.applyTheme 走。 */
class SS {
    /**
     * Callback types kept apart from Runnable; each Run is wrapped in a Runnable before it is
     * handed to U.tap.
     */
    interface Run { void run(); }
    interface SwitchCb { void on(boolean v); }

    /** 卡片：圆角卡片底，不带内边距（行自己留边距），调用方自己加到页面上。 */
    static LinearLayout card(Context c) {
        LinearLayout l = U.col(c);
        l.setBackground(U.round(U.CARD, 14, c));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        // The 14dp side margin plus a row's 16dp padding puts row text 30dp from the screen edge,
        // the same inset that section and note use.
        lp.setMargins(U.dp(c, 14), U.dp(c, 10), U.dp(c, 14), 0);
        l.setLayoutParams(lp);
        return l;
    }

    /** 箭头行：点了进下一页。 */
    static LinearLayout cell(Context c, String title, Run onTap) {
        return cell(c, title, null, null, false, true, onTap);
    }

    /** 通用行：标题（下面可带小字）、右侧值、红字危险行、箭头；onTap 为空就不可点。 */
    static LinearLayout cell(Context c, String title, String sub, String value, boolean danger, boolean arrow, final Run onTap) {
        LinearLayout r = U.row(c);
        r.setPadding(U.dp(c, 16), U.dp(c, 14), U.dp(c, 16), U.dp(c, 14));
        LinearLayout tc = U.col(c);
        tc.addView(U.tv(c, title, 16.8f, danger ? U.RED : U.T1));
        // A null or empty sub adds nothing, so the row keeps a single text line.
        if (sub != null && !sub.isEmpty()) {
            TextView s = U.tv(c, sub, 12.32f, U.T3);
            s.setPadding(0, U.dp(c, 4), 0, 0);
            tc.addView(s);
        }
        // Width 0 with weight 1 lets the title column take all remaining width, which pushes the
        // value and arrow to the row's end.
        r.addView(tc, new LinearLayout.LayoutParams(0, -2, 1));
        if (value != null && !value.isEmpty()) {
            TextView v = U.tv(c, value, 14.56f, U.T2);
            v.setPadding(U.dp(c, 10), 0, 0, 0);
            r.addView(v);
        }
        if (arrow) {
            View a = U.icon(c, R.drawable.ic_chevron_right, 18, U.T3);
            ((LinearLayout.LayoutParams) a.getLayoutParams()).leftMargin = U.dp(c, 4);
            r.addView(a);
        }
        if (onTap != null) U.tap(r, new Runnable() { public void run() { onTap.run(); } });
        return r;
    }

    /** 开关行：点整行或点开关都会切换，切换后回调 cb。 */
    static View switchCell(Context c, String title, String sub, boolean checked, final SwitchCb cb) {
        LinearLayout r = cell(c, title, sub, null, false, false, null);
        r.setPadding(U.dp(c, 16), U.dp(c, 10), U.dp(c, 16), U.dp(c, 10));
        final Switch s = new Switch(c);
        s.setChecked(checked);
        // A state list uses the first entry that fits, and the empty set fits any state. The
        // checked entry must therefore come first to get BRAND.
        int[][] st = { { android.R.attr.state_checked }, {} };
        s.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        s.setTrackTintList(new ColorStateList(st, new int[] { U.BRAND, U.T3 }));
        // The listener goes on after setChecked, so building the row does not fire cb.
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean v) { cb.on(v); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = U.dp(c, 10);
        r.addView(s, lp);
        // Tapping the row toggles the switch, which fires the listener. cb therefore runs once per
        // tap, whether the user taps the row or the switch itself.
        U.tap(r, new Runnable() { public void run() { s.toggle(); } });
        return r;
    }

    /** 单选行：选中的那行右边打勾。 */
    static View radioCell(Context c, String label, boolean selected, Run onTap) {
        LinearLayout r = cell(c, label, null, null, false, false, onTap);
        View mark = U.icon(c, R.drawable.ic_check, 18, U.BRAND);
        // INVISIBLE rather than GONE keeps the tick's space, so labels in selected and unselected
        // rows line up.
        mark.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        r.addView(mark);
        return r;
    }

    /** 分区标题：灰色小字，加在 parent 里，下面跟卡片。 */
    static void section(Context c, LinearLayout parent, String title) {
        TextView t = U.tv(c, title, 13, U.T2);
        t.setPadding(U.dp(c, 30), U.dp(c, 18), U.dp(c, 30), 0);
        parent.addView(t, new LinearLayout.LayoutParams(-1, -2));
    }

    /** 卡片下面的说明小字。 */
    static void note(Context c, LinearLayout parent, String text) {
        TextView t = U.tv(c, text, 12.32f, U.T3);
        t.setLineSpacing(U.dp(c, 3), 1f);
        t.setPadding(U.dp(c, 30), U.dp(c, 10), U.dp(c, 30), 0);
        parent.addView(t, new LinearLayout.LayoutParams(-1, -2));
    }

    /** 轻提示。 */
    static void tip(Context c, String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }

    /** 卡片里的空状态：居中一行标题 + 一行说明。 */
    static View empty(Context c, String title, String sub) {
        LinearLayout l = U.col(c);
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        l.setPadding(U.dp(c, 16), U.dp(c, 26), U.dp(c, 16), U.dp(c, 26));
        TextView t = U.tv(c, title, 14.56f, U.T2);
        t.setGravity(Gravity.CENTER);
        l.addView(t);
        // The subtitle is optional; null or empty shows only the centred title.
        if (sub != null && !sub.isEmpty()) {
            TextView s = U.tv(c, sub, 12.32f, U.T3);
            s.setGravity(Gravity.CENTER);
            s.setPadding(0, U.dp(c, 6), 0, 0);
            l.addView(s);
        }
        return l;
    }

    /** 行尾小按钮：primary 为蓝底白字，否则描边灰字。 */
    static TextView tinyBtn(Context c, String label, boolean primary, final Run onTap) {
        TextView b = U.tv(c, label, 13, primary ? 0xFFFFFFFF : U.T1);
        b.setGravity(Gravity.CENTER);
        b.setBackground(primary ? U.round(U.BRAND, 14, c) : U.roundStroke(U.CARD, U.LINE, 14, 0.8f, c));
        b.setPadding(U.dp(c, 12), U.dp(c, 6), U.dp(c, 12), U.dp(c, 6));
        // onTap is wrapped without a null check, so callers must pass a non-null callback.
        U.tap(b, new Runnable() { public void run() { onTap.run(); } });
        return b;
    }
}
