/*
 * A code-only Android UI toolkit: a color palette, text sizes, view and drawable factories,
 * headers and system-bar styling, name badges, tap, swipe and link handling, and a canvas-drawn
 * avatar view. The neutral colors are mutable statics that applyTheme rewrites from the Prefs dark
 * flag. page, topBar, header and paintTop first call theme, so colors read after that match the
 * current mode. Views copy a color value when they are built, so switching modes does not recolor
 * views that already exist. isLuckyNumber and vipRank feed nameColor, nameLine and appendBadges,
 * which keep name color and badges consistent.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UI 工具：颜色、字号与常用控件构建（纯代码，无 XML）。
 */
public class U {
    // ── 主色 ──
    public static final int BRAND = Color.parseColor("#1A7DFF");   // 主蓝
    /**
     * The brand and accent colors are final and stay the same in both modes. Only the neutral
     * block below changes with the theme.
     */
    public static final int BRAND_DEEP = Color.parseColor("#0D63E0");  // 深蓝
    public static final int BRAND_DARK = Color.parseColor("#0D63E0");  // 同 BRAND_DEEP
    public static final int BRAND_SOFT = Color.parseColor("#E7F1FF");  // 浅蓝底
    public static final int MINE = Color.parseColor("#00B6BE");    // 青
    public static final int MINE_DEEP = Color.parseColor("#009BA2");   // 深青
    public static final int RED = Color.parseColor("#F5453D");      // 红
    public static final int GOLD = Color.parseColor("#E8C27A");     // 金
    // ── 中性色（随 applyTheme 切换浅/深色）──
    public static int BG = Color.parseColor("#F4F5F7");       // 页面背景
    /**
     * Each neutral color starts at its light-mode value, so code that runs before applyTheme gets
     * light colors.
     */
    public static int CARD = 0xFFFFFFFF;   // 卡片底（白天纯白 → 夜间深卡）
    public static int LINE = Color.parseColor("#EDEFF3");   // 分割线
    public static int HAIR = Color.parseColor("#F5F6F9");   // 更浅的发丝线/分区
    public static int CHAT_BG = Color.parseColor("#F0F1F4");   // 聊天底
    public static int T1 = Color.parseColor("#15181E");   // 主字 / 图标
    public static int T2 = Color.parseColor("#8B909A");   // 次字
    public static int T3 = Color.parseColor("#B0B5BF");   // 辅字
    public static int MUTE = Color.parseColor("#6E7787");   // 消息预览灰
    public static int TIME = Color.parseColor("#9AA6B8");   // 时间灰
    public static int ICON_IDLE = Color.parseColor("#3D424D");   // 通用图标

    /**
     * themed records whether applyTheme has run at least once, and darkMode records the mode last
     * applied. Together they let repeat calls return early without reparsing every color.
     */
    private static boolean themed = false;
    private static boolean darkMode = false;

    /** 切换浅/深色：按 Prefs 更新中性色；已应用且模式未变则跳过。 */
    public static void applyTheme(Context ctx) {
        // The flag is read through the application context, so any Context passed in gives the
        // same answer. The early return needs both conditions: the first call always assigns, even
        // in light mode, and later calls only reassign when the mode flips.
        boolean dark = Prefs.dark(ctx.getApplicationContext());
        if (themed && dark == darkMode) return;
        themed = true;
        darkMode = dark;
        if (dark) {   // 夜间中性色
            BG = Color.parseColor("#111318");
            CARD = Color.parseColor("#1C1F26");
            LINE = Color.parseColor("#2A2E37");
            HAIR = Color.parseColor("#23262E");
            CHAT_BG = Color.parseColor("#15181E");
            T1 = Color.parseColor("#E9ECF1");
            T2 = Color.parseColor("#9BA3B0");
            T3 = Color.parseColor("#6C7480");
            MUTE = Color.parseColor("#A7AEB9");
            TIME = Color.parseColor("#7D8797");
            ICON_IDLE = Color.parseColor("#C6CCD6");
        } else {
            BG = Color.parseColor("#F4F5F7");
            CARD = 0xFFFFFFFF;
            LINE = Color.parseColor("#EDEFF3");
            HAIR = Color.parseColor("#F5F6F9");
            CHAT_BG = Color.parseColor("#F0F1F4");
            T1 = Color.parseColor("#15181E");
            T2 = Color.parseColor("#8B909A");
            T3 = Color.parseColor("#B0B5BF");
            MUTE = Color.parseColor("#6E7787");
            TIME = Color.parseColor("#9AA6B8");
            ICON_IDLE = Color.parseColor("#3D424D");
        }
    }
    /** 内部按需校准主题（构建入口调用）。 */
    private static void theme(Context c) { if (c != null) applyTheme(c.getApplicationContext()); }
    // 靓号红
    public static final int LUCKY_RED = Color.parseColor("#E5484D");
    // ── VIP 色 ──
    private static final int VIP_GOLD = Color.parseColor("#C9922E");
    private static final int VIP_PURPLE = Color.parseColor("#8B5CF6");   // VIP4 名字紫

    // ── 字号（sp）──
    public static final float FS_TITLE = 17f;   // 标题
    public static final float FS_NAME = 16.8f; // 姓名 / 正文
    public static final float FS_SUB = 14.56f; // 次级
    public static final float FS_SMALL = 14f;    // 小字
    public static final float FS_TINY = 12.32f;    // 最小字

    public static int dp(Context c, float v) {
        // Math.round, not truncation. At density 2, 0.6dp gives round(1.2) = 1 px and 17dp gives
        // 34 px. At density 0.75, 0.6dp rounds to 0, which is why the hairline builders wrap this
        // in Math.max(1, ...).
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static int sp(Context c, float v) {
        // scaledDensity includes the user's font-scale setting, so unlike dp the result grows when
        // system text is enlarged.
        return Math.round(v * c.getResources().getDisplayMetrics().scaledDensity);
    }

    // ── 形状 ──
    public static GradientDrawable round(int color, float radius, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        d.setCornerRadius(dp(c, radius));
        return d;
    }

    public static GradientDrawable roundStroke(int color, int stroke, float radius, float width, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        d.setCornerRadius(dp(c, radius));
        // The stroke width is clamped to at least 1 px, so a fractional width such as 0.8dp never
        // rounds away to an invisible border on low-density screens.
        d.setStroke(Math.max(1, dp(c, width)), stroke);
        return d;
    }

    public static GradientDrawable gradient(int[] colors, float radius, Context c) {
        // The gradient runs from top-left to bottom-right. The colors array is used in order, and
        // its first entry sits at the top-left corner.
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        d.setShape(GradientDrawable.RECTANGLE);
        d.setCornerRadius(dp(c, radius));
        return d;
    }

    public static GradientDrawable gradientV(int[] colors, float radius, Context c) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        d.setShape(GradientDrawable.RECTANGLE);
        d.setCornerRadius(dp(c, radius));
        return d;
    }

    // ── 文本 ──
    public static TextView tv(Context c, String s, float sp, int color) {
        // The returned TextView has no layout params, so the parent's defaults apply unless the
        // caller sets them.
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        // 去掉 includeFontPadding，使文字在行框内垂直居中
        t.setIncludeFontPadding(false);
        return t;
    }

    /** 改已构建 TextView 的字号（sp 单位）。 */
    public static void sizeSp(final TextView v, float sp) {
        if (v == null) return;
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public static TextView tvBold(Context c, String s, float sp, int color) {
        TextView t = tv(c, s, sp, color);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    public static TextView tvMedium(Context c, String s, float sp, int color) {
        TextView t = tv(c, s, sp, color);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }

    public static View spacer(Context c, int hDp) {
        View v = new View(c);
        // Width 1 px is a placeholder so the view has a size in a vertical LinearLayout. Only the
        // height in dp matters.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, hDp)));
        return v;
    }

    public static View spacerW(Context c, int wDp) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, wDp), 1));
        return v;
    }

    public static View flex(Context c) {
        View v = new View(c);
        // Width 0 with weight 1 makes this view absorb all leftover space in a horizontal row,
        // pushing the views after it to the far end.
        v.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        return v;
    }

    public static View hline(Context c) {
        View v = new View(c);
        v.setBackgroundColor(LINE);
        // -1 is MATCH_PARENT. The height is 0.6dp, clamped to at least 1 px.
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(1, dp(c, 0.6f))));
        return v;
    }

    public static View hlineInset(Context c, int insetDp) {
        // The divider is a row whose first child is an empty fixed-width gap of insetDp. The line
        // then takes the remaining width by weight, so only the right part of the row shows a
        // line.
        LinearLayout r = row(c);
        r.addView(new View(c), new LinearLayout.LayoutParams(dp(c, insetDp), 1));
        View line = new View(c);
        line.setBackgroundColor(LINE);
        r.addView(line, new LinearLayout.LayoutParams(0, Math.max(1, dp(c, 0.6f)), 1));

        r.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(1, dp(c, 0.6f))));
        return r;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Every row vertically centers its children. Most builders below rely on this for icons
        // and text of different heights.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout fullRow(Context c) {
        LinearLayout l = row(c);
        // -1, -2 means MATCH_PARENT width and WRAP_CONTENT height.
        l.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return l;
    }

    public static LinearLayout fullCol(Context c) {
        LinearLayout l = col(c);
        l.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return l;
    }

    /** VIP 等级文字标签（无等级 → 空串）。 */
    public static String vipLabel(String vipLevel) {
        // The label follows the vipRank tier, so spelling variants of the same level share one
        // label. For example, "svip2" ranks 3 and yields "VIP3". Any unrecognized non-empty value
        // ranks 1 and yields "VIP1".
        int r = vipRank(vipLevel);
        if (r >= 4) return "至尊SVIP";
        if (r == 3) return "VIP3";
        if (r == 2) return "VIP2";
        if (r == 1) return "VIP1";
        return "";
    }

    // ── 布局参数 ──
    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    public static LinearLayout.LayoutParams lpw(float weight, int h) {
        return new LinearLayout.LayoutParams(0, h, weight);
    }

    // ── 图标 ImageView（drawable，DP 尺寸）──
    public static ImageView icon(Context c, int drawableRes, int sDp) {
        // This overload tints with T1 as it is at call time. A dark/light switch does not retint
        // icons that already exist.
        return icon(c, drawableRes, sDp, T1);
    }

    public static ImageView icon(Context c, int drawableRes, int sDp, int tint) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(drawableRes);
        // setColorFilter with a single color tints the whole drawable with that color, so the
        // drawable's own colors are replaced by the tint.
        iv.setColorFilter(tint);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sDp), dp(c, sDp)));
        return iv;
    }

    /** 顶栏圆形图标按钮（drawable 图标，非文字）。 */
    public static FrameLayout circleBtn(Context c, int iconRes, Runnable onClick) {
        FrameLayout b = new FrameLayout(c);
        // The corner radius is 17dp on a 34dp square, which renders as a full circle.
        b.setBackground(round(Color.parseColor("#F0F1F3"), 17, c));
        ImageView iv = icon(c, iconRes, 18, T1);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(dp(c, 18), dp(c, 18));
        ip.gravity = Gravity.CENTER;
        b.addView(iv, ip);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 34), dp(c, 34)));
        if (onClick != null) {
            // The click handler is set first, then press adds scale feedback. Both are skipped
            // when onClick is null, so a button without an action gives no touch feedback.
            tap(b, onClick);
            press(b);
        }
        return b;
    }

    /**
     * 按压反馈：按下缩小，松开/取消弹回。
     * 只做缩放，不消费事件（onTouch 返回 false），点击仍由 tap 处理。
     */
    public static void press(final View v) {
        // This replaces any existing touch listener on the view. Because it returns false, the
        // view's own touch handling still runs and click listeners still fire.
        v.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(android.view.View view, android.view.MotionEvent e) {
                switch (e.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        // Scales down to 94% over 110 ms. ACTION_UP and ACTION_CANCEL both restore
                        // full size, so an aborted press does not leave the view shrunk.
                        view.animate().scaleX(0.94f).scaleY(0.94f).setDuration(110).start();
                        break;
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        view.animate().scaleX(1f).scaleY(1f).setDuration(110).start();
                        break;
                }
                return false;
            }
        });
    }

    // ── 状态栏（沉浸）──
    public static int statusBarHeight(Context c) {
        // The system status-bar dimen is looked up by name. If it is not found (id 0), a 24dp
        // fallback is used.
        int id = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) return c.getResources().getDimensionPixelSize(id);
        return dp(c, 24);
    }

    /**
     * 底部覆盖高度：仅在导航栏隐藏/沉浸标志生效时计算，否则为 0。
     * 优先取窗口 inset，再退回系统 navigation_bar_height。
     */
    public static int bottomInset(Context c) {
        // Window flags are only reachable through an Activity. Any other Context, such as the
        // application context, yields 0.
        if (!(c instanceof Activity)) return 0;
        android.app.Activity act = (android.app.Activity) c;
        try {
            android.view.Window w = act.getWindow();
            if (w == null) return 0;
            android.view.View dv = w.getDecorView();
            if (dv == null) return 0;
            int vis = dv.getSystemUiVisibility();
            // The result is non-zero only when at least one of these four flags is set on the
            // decor view. Otherwise content is assumed to already sit above the navigation bar.
            boolean edge = (vis & android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0
                        || (vis & android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
                        || (vis & android.view.View.SYSTEM_UI_FLAG_IMMERSIVE) != 0
                        || (vis & android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0;
            if (!edge) return 0;
            // getRootWindowInsets is null before the view is attached, and the bottom inset can be
            // 0. In both cases the code falls back to the system navigation_bar_height dimen.
            android.view.WindowInsets in = dv.getRootWindowInsets();
            if (in != null) {
                int bot = in.getSystemWindowInsetBottom();
                if (bot > 0) return bot;
            }
            int id = act.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (id > 0) return act.getResources().getDimensionPixelSize(id);
        } catch (Throwable ignored) {}
        return 0;
    }

    /** 同 bottomInset。 */
    public static int navBarHeight(Context c) {
        return bottomInset(c);
    }

    /** 状态栏/导航栏着色：按颜色亮度切换系统栏深浅图标（白色或亮色 → 深色图标）。 */
    public static void paintTop(android.app.Activity act, int color) {
        // Calling theme first means a later switch between light and dark is applied before any
        // page code reads the neutral colors.
        if (act != null) theme(act.getApplicationContext()); // 自动跟随主题
        android.view.Window w = act.getWindow();
        // A translucent status bar ignores setStatusBarColor, so that flag is cleared.
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is also required for the color to take effect.
        w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(color);
        View dv = w.getDecorView();
        // On a light background the status-bar icons are switched to dark. LAYOUT_STABLE is always
        // set. Calling setSystemUiVisibility replaces the whole flag set, so any navigation-hiding
        // flags set earlier are cleared here.
        int v = (color == 0xFFFFFFFF || isLight(color)) ? (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE) : View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        dv.setSystemUiVisibility(v);
        // The light navigation-bar flag only exists from API 26. On those versions the navigation
        // bar takes the same color and dark icons when that color is light.
        if (Build.VERSION.SDK_INT >= 26) {
            int nb = (color == 0xFFFFFFFF) ? 0xFFFFFFFF : color;
            w.setNavigationBarColor(nb);
            if (isLight(nb)) dv.setSystemUiVisibility(v | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }
    public static boolean isLight(int c) {
        // Weighted luminance from 0 to 1, using 0.299/0.587/0.114 weights. For BRAND #1A7DFF:
        // (0.299*26 + 0.587*125 + 0.114*255)/255 ≈ 0.43, which is not above 0.62, so it counts as
        // dark. White gives 1.0.
        double lum = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255.0;
        return lum > 0.62;
    }

    /** 页根：竖排 + 页面底色。 */
    public static LinearLayout page(Context c) {
        theme(c);
        LinearLayout p = col(c);
        // BG is read after theme(c), so the page background matches the mode current at build
        // time.
        p.setBackgroundColor(BG);
        return p;
    }

    /**
     * 顶栏：卡片底色，顶部留出状态栏高度，标题居中。
     */
    public static LinearLayout topBar(Context c, String title) {
        theme(c);
        int sb = statusBarHeight(c);
        LinearLayout bar = row(c);
        bar.setBackgroundColor(CARD);
        // The bar's top padding equals the status-bar height, and its total height is that plus
        // 56dp. This lets the bar sit under a transparent status bar while the title keeps a full
        // 56dp row.
        bar.setPadding(0, sb, 0, 0);
        bar.setLayoutParams(new LinearLayout.LayoutParams(-1, sb + dp(c, 56)));
        TextView t = tvBold(c, title, FS_TITLE, T1);
        t.setGravity(Gravity.CENTER);
        bar.addView(t, new LinearLayout.LayoutParams(0, dp(c, 56), 1));
        return bar;
    }

    /**
     * 通用顶栏：可选左右槽位 + 左对齐标题（标题按权重占满剩余宽度）。
     * 槽位传 null 则不加。
     */
    public static LinearLayout header(Context c, String title) {
        return header(c, title, null, null);
    }

    public static LinearLayout header(Context c, String title, View leftSlot, View rightSlot) {
        theme(c);
        int sb = statusBarHeight(c);
        LinearLayout bar = row(c);
        bar.setBackgroundColor(CARD);
        // Unlike topBar, this bar adds 16dp of horizontal padding. Slots are fixed at 34dp wide,
        // and an 8dp gap follows the left slot only.
        bar.setPadding(dp(c, 16), sb, dp(c, 16), 0);
        bar.setLayoutParams(new LinearLayout.LayoutParams(-1, sb + dp(c, 56)));

        // 左槽位 + 间距
        if (leftSlot != null) {
            FrameLayout lw = wrapCenter(c, leftSlot);
            bar.addView(lw, new LinearLayout.LayoutParams(dp(c, 34), dp(c, 56)));
            bar.addView(space(c, 8));
        }
        // 中：标题左对齐、垂直居中
        TextView t = tvBold(c, title, FS_TITLE, T1);
        t.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 gives the title all space between the slots. It stays
        // left-aligned, so the title shifts right when a left slot is present.
        bar.addView(t, new LinearLayout.LayoutParams(0, dp(c, 56), 1));
        // 右槽位
        if (rightSlot != null) {
            FrameLayout rw = wrapCenter(c, rightSlot);
            bar.addView(rw, new LinearLayout.LayoutParams(dp(c, 34), dp(c, 56)));
        }
        return bar;
    }

    private static FrameLayout wrapCenter(Context c, View v) {
        // Wrapping the slot view in a FrameLayout with centered WRAP_CONTENT params keeps it at
        // its natural size, centered inside the fixed 34dp cell.
        FrameLayout f = new FrameLayout(c);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER;
        f.addView(v, lp);
        return f;
    }

    /** 居中标题（左槽 · 标题 · 右槽）：无槽位时占同尺寸空位，确保标题居中。 */
    public static LinearLayout headerCenter(Context c, String title, View leftSlot, View rightSlot) {
        int sb = statusBarHeight(c);
        LinearLayout bar = row(c);
        bar.setBackgroundColor(CARD);
        bar.setPadding(dp(c, 16), sb, dp(c, 16), 0);
        bar.setLayoutParams(new LinearLayout.LayoutParams(-1, sb + dp(c, 56)));
        // 左槽（与右槽对称占位，标题才真居中）
        if (leftSlot != null) {
            bar.addView(wrapCenter(c, leftSlot), new LinearLayout.LayoutParams(dp(c, 34), dp(c, 56)));
        } else bar.addView(space(c, 34));
        TextView t = tvBold(c, title, FS_TITLE, T1);
        t.setGravity(Gravity.CENTER);
        bar.addView(t, new LinearLayout.LayoutParams(0, dp(c, 56), 1));
        if (rightSlot != null) {
            bar.addView(wrapCenter(c, rightSlot), new LinearLayout.LayoutParams(dp(c, 34), dp(c, 56)));
        } else bar.addView(space(c, 34));
        return bar;
    }

    private static View space(Context c, int w) {
        // Same as spacerW. The 1 px height only gives the view a size.
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, w), 1));
        return v;
    }

    /** 0.6dp 发丝底线（块底分割）。 */
    public static View bottomLine(Context c) {
        View v = new View(c);
        v.setBackgroundColor(LINE);
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(1, dp(c, 0.6f))));
        return v;
    }

    /** 搜索"框"（输入框外观，仅展示提示文字）：整体可点 → onClick。 */
    public static LinearLayout searchField(Context c, String hint, Runnable onClick) {
        LinearLayout box = row(c);
        // The border uses LINE and the fill uses CARD at call time. This builder does not call
        // theme, so it shows whichever mode was last applied.
        box.setBackground(roundStroke(CARD, LINE, 12, 0.8f, c));
        box.setPadding(dp(c, 13), 0, dp(c, 13), 0);
        box.addView(icon(c, cc.torbevex.app.R.drawable.ic_search, 16, T3));
        TextView t = tv(c, hint, FS_SUB, T3);
        t.setPadding(dp(c, 8), 0, 0, 0);
        box.addView(t, new LinearLayout.LayoutParams(-2, -2));
        // The box is drawn to look like an input field but holds no EditText, so tapping only runs
        // onClick and never opens a keyboard.
        if (onClick != null) tap(box, onClick);
        return box;
    }

    // ── 交互：短化 setOnClickListener ──
    public static void tap(View v, final Runnable r) {
        // This replaces any previous click listener. A null Runnable would only fail when the view
        // is clicked, not here.
        v.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                r.run();
            }
        });
    }

    /** 点按 + 按压反馈。 */
    public static void tapPress(View v, final Runnable r) {
        tap(v, r);
        press(v);
    }

    // ── 圆形/方形头像（Canvas，避免 XML）──
    public static Avatar avatar(Context c, int sDp) {
        // The Avatar starts circular with no bitmap, so it draws the placeholder silhouette until
        // setBitmap is called.
        Avatar a = new Avatar(c);
        a.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sDp), dp(c, sDp)));
        return a;
    }

    /** 方形圆角头像（约 23% 圆角，最小 8dp）。 */
    public static Avatar avatarSq(Context c, int sDp) {
        Avatar a = avatar(c, sDp);
        // The corner radius is 23% of the size with an 8dp minimum. A 40dp avatar gets 9.2dp,
        // while a 20dp avatar gets 8dp instead of 4.6dp.
        a.setCorner(Math.max(8, sDp * 0.23f));
        return a;
    }

    // ── 阴影（elevation）──
    public static void shadow(View v, float radius, float dyDp) {
        // Only dyDp is used, converted to px and applied as elevation.
        v.setElevation(dp(v.getContext(), dyDp));
    }

    /** 靓号：≥4 位纯数字，且含 4 连同号 / 5 连顺子（升或降）/ ≥8 位隔位相同（ABAB…）。 */
    public static boolean isLuckyNumber(String raw) {
        // A null input is treated as empty and surrounding spaces are trimmed. Anything shorter
        // than 4 characters, or containing a non-ASCII-digit, fails before any pattern is checked.
        String s = raw == null ? "" : raw.trim();
        int len = s.length();
        if (len < 4) return false;
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') return false;
        }
        // This checks for four equal digits in a row anywhere in the string. For "1355558", run
        // reaches 4 at the fourth '5' and the method returns true.
        int run = 1;
        for (int i = 1; i < len; i++) {
            if (s.charAt(i) == s.charAt(i - 1)) { run++; if (run >= 4) return true; }
            else run = 1;
        }
        // Ascending and descending runs are counted in parallel, where each digit differs from the
        // previous one by exactly +1 or -1. "9876543" matches as a descending run of 5. Digits do
        // not wrap, so "89012" does not match.
        if (len >= 5) {
            int up = 1, down = 1;
            for (int i = 1; i < len; i++) {
                if (s.charAt(i) == s.charAt(i - 1) + 1) up++; else up = 1;
                if (s.charAt(i) == s.charAt(i - 1) - 1) down++; else down = 1;
                if (up >= 5 || down >= 5) return true;
            }
        }
        // The whole string must alternate: every digit equals the one two places before it.
        // "12121212" passes, but "1212121234" fails. Only strings of 8 or more digits qualify.
        if (len >= 8) {
            boolean pair = true;
            for (int i = 2; i < len; i++) { if (s.charAt(i) != s.charAt(i - 2)) { pair = false; break; } }
            if (pair) return true;
        }
        return false;
    }

    /** VIP 等级档位（0=无 1=VIP1 2=VIP2 3=VIP3 4=SVIP/至尊）。 */
    public static int vipRank(String vipLevel) {
        // Input is trimmed and uppercased before comparison, so case and padding do not matter.
        // The checks run in a fixed order, and any non-empty value not listed falls through to
        // tier 1.
        String v = vipLevel == null ? "" : vipLevel.trim().toUpperCase();
        if (v.isEmpty() || v.equals("0") || v.equals("无")) return 0;
        if (v.equals("VIP3") || v.equals("SVIP2")) return 3;
        if (v.equals("SVIP3") || v.equals("至尊会员") || v.equals("至尊SVIP") || v.equals("至尊")) return 4;
        if (v.equals("VIP2") || v.equals("SVIP1")) return 2;
        return 1;
    }

    // ── 徽章（白字 + 纯色圆角底）──
    public static TextView badge(Context c, String text, int color, float textSp) {
        // Text is always white, so the badge color must be dark enough for contrast. The 3dp left
        // margin separates the badge from whatever comes before it in a row.
        TextView t = tv(c, text, textSp, 0xFFFFFFFF);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setBackground(round(color, 3, c));
        t.setPadding(dp(c, 3), dp(c, 1), dp(c, 3), dp(c, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = dp(c, 3);
        t.setLayoutParams(lp);
        return t;
    }

    /** 名字色：靓号 → LUCKY_RED，VIP4 → VIP_PURPLE，其余 baseColor。 */
    public static int nameColor(Api.Person p, int baseColor) {
        if (p == null) return baseColor;
        // The lucky check comes first, so a lucky number stays red even at VIP tier 4. The redName
        // flag forces red regardless of the number.
        if (p.redName || isLuckyNumber(p.ccid())) return LUCKY_RED;
        int r = vipRank(p.vipLevel);
        if (r == 4) return VIP_PURPLE;
        return baseColor;
    }

    /**
     * VIP 角标 drawable：高 = sizeDp，宽 = 高×3.02，跟在名字后。rank ≤0 → null。
     */
    public static ImageView vipBadge(Context c, int rank, float sizeDp) {
        // Tiers at 4 or above share the top badge drawable. A rank of 0 or below returns null, so
        // callers must null-check before adding the view.
        if (rank <= 0) return null;
        int res = rank >= 4 ? R.drawable.vip_badge_legend
                : rank == 3 ? R.drawable.vip_badge_3
                : rank == 2 ? R.drawable.vip_badge_2
                : R.drawable.vip_badge_1;
        ImageView iv = new ImageView(c);
        iv.setImageResource(res);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setAdjustViewBounds(false);
        int h = dp(c, sizeDp);
        // The width is derived from the height with a fixed 3.02 ratio instead of
        // adjustViewBounds. For example, 16dp at density 2 gives h = 32 px and w = round(96.64) =
        // 97 px.
        int w = Math.round(h * 3.02f);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.leftMargin = dp(c, 3);
        iv.setLayoutParams(p);
        return iv;
    }

    // ── 名字行：[姓名 靓号标 VIP标]，名字色与 nameColor 一致 ──
    /** 追加靓号徽章 + VIP 角标到已有行。 */
    public static void appendBadges(Context c, LinearLayout ln, Api.Person p, float badgeDp) {
        if (ln == null || p == null) return;
        // Uses the same lucky and rank rules as nameColor, so the badges always agree with the
        // name's color.
        boolean lucky = p.redName || isLuckyNumber(p.ccid());
        int rank = vipRank(p.vipLevel);
        // The lucky badge is added before the VIP badge, so the order is always lucky first, then
        // VIP.
        if (lucky) ln.addView(luckyBadge(c, badgeDp));
        if (rank > 0) {
            ImageView vb = vipBadge(c, rank, badgeDp);
            if (vb != null) ln.addView(vb);
        }
    }

    /** 群角色徽章：群主金色渐变，其余蓝色渐变。 */
    public static TextView roleBadge(Context c, String role, float sizeDp) {
        boolean owner = "群主".equals(role);
        // The badge text is 78% of sizeDp, passed as sp, and the TextView height is sizeDp. A
        // gradient colors the background: gold only for the exact role string "群主", blue for
        // anything else.
        TextView t = tv(c, role, sizeDp * 0.78f, 0xFFFFFFFF);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setGravity(Gravity.CENTER);
        t.setBackground(gradient(owner
                ? new int[]{Color.parseColor("#F0B429"), Color.parseColor("#D6930B")}
                : new int[]{Color.parseColor("#4C8DF6"), Color.parseColor("#1A7DFF")}, 4, c));
        // The padding is truncated to an int before the 2dp minimum is applied. sizeDp 16 gives
        // 4.48, which becomes 4. sizeDp 6 gives 1, which is raised to 2.
        float padX = Math.max(2, (int) (sizeDp * 0.28f));
        t.setPadding(dp(c, padX), dp(c, 1), dp(c, padX), dp(c, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(c, sizeDp));
        lp.leftMargin = dp(c, 3);
        t.setLayoutParams(lp);
        return t;
    }

    /** 靓号徽章（红色渐变底）。 */
    public static TextView luckyBadge(Context c, float sizeDp) {
        // Same sizing and padding as roleBadge, but with fixed text and a red gradient.
        TextView t = tv(c, "靓", sizeDp * 0.78f, 0xFFFFFFFF);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setGravity(Gravity.CENTER);
        t.setBackground(gradient(new int[]{Color.parseColor("#F4553F"), Color.parseColor("#DC2626")}, 4, c));
        float padX = Math.max(2, (int) (sizeDp * 0.28f));
        t.setPadding(dp(c, padX), dp(c, 1), dp(c, padX), dp(c, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(c, sizeDp));
        lp.leftMargin = dp(c, 3);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * 姓名单元（文字 + 靓号/VIP 徽章），可插进自建布局行。
     * baseColor 为默认名字色；靓号 → LUCKY_RED，VIP4 → VIP_PURPLE，其余 baseColor。
     */
    public static LinearLayout nameLine(Context c, String name, Api.Person p,
                                        float sizeSp, int baseColor, float badgeDp) {
        LinearLayout ln = row(c);
        ln.setGravity(Gravity.CENTER_VERTICAL);
        // The name color is derived inline with the same precedence as nameColor: lucky red first,
        // then tier 4 purple, else baseColor. A null Person gives plain baseColor and no badges.
        boolean lucky = p != null && (p.redName || isLuckyNumber(p.ccid()));
        int rank = p == null ? 0 : vipRank(p.vipLevel);
        int nc = lucky ? LUCKY_RED : (rank == 4 ? VIP_PURPLE : baseColor);
        TextView nm = tvMedium(c, name == null ? "" : name, sizeSp, nc);
        // The name is limited to one line with an end ellipsis. It uses WRAP_CONTENT, so it only
        // truncates when the parent row constrains its width.
        nm.setSingleLine(true);
        nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
        ln.addView(nm, new LinearLayout.LayoutParams(-2, -2));
        if (lucky) ln.addView(luckyBadge(c, badgeDp));
        if (rank > 0) {
            ImageView vb = vipBadge(c, rank, badgeDp);
            if (vb != null) ln.addView(vb);
        }
        return ln;
    }

    // ── 边缘右滑返回 ──
    // 在 dispatchTouchEvent 中调用：起点贴左缘（≤48dp），且快速向右大幅滑动
    // （横向 >90dp、纵向 <60dp、<600ms）→ finish 并播放滑出转场。
    private static boolean swMaybe;
    /**
     * The gesture state is static, so one tracker is shared by every Activity that calls this. A
     * new ACTION_DOWN always resets it.
     */
    private static float swDownX, swDownY;
    private static long swDownT;

    public static void swipeBackTrack(android.app.Activity act, android.view.MotionEvent ev) {
        if (act == null || ev == null) return;
        switch (ev.getActionMasked()) {
            case android.view.MotionEvent.ACTION_DOWN: {
                swDownX = ev.getRawX();
                swDownY = ev.getRawY();
                swDownT = System.currentTimeMillis();
                // Only touches that start within 48dp of the left screen edge are candidates. Raw
                // coordinates are used, so the view's position does not matter.
                swMaybe = swDownX <= dp(act, 48);
                break;
            }
            case android.view.MotionEvent.ACTION_UP: {
                // ACTION_MOVE is ignored. Only the start and end points and the elapsed time
                // decide the outcome, so a wandering path that ends in the right place still
                // counts.
                if (!swMaybe) return;
                swMaybe = false;
                float dx = ev.getRawX() - swDownX;
                float dy = Math.abs(ev.getRawY() - swDownY);
                long dt = System.currentTimeMillis() - swDownT;
                // For example, at density 2 the thresholds are 180 px sideways and 120 px
                // vertical. A touch from x=30 to x=250 that drifts 50 px vertically within 400 ms
                // finishes the Activity.
                if (dx > dp(act, 90) && dy < dp(act, 60) && dt < 600) {
                    act.finish();
                    // 播放滑出转场
                    try { act.overridePendingTransition(cc.torbevex.app.R.anim.slide_in_left, cc.torbevex.app.R.anim.slide_out_right); } catch (Throwable ignored) {}
                }
                break;
            }
            case android.view.MotionEvent.ACTION_CANCEL:
                swMaybe = false;
                break;
        }
    }

// ── GBK 字典分组首字母（A–Z / #）──
    /** 取名字首字母（A–Z 或 #），供分组使用。 */
    public static String initialOf(String name) {
        if (name == null || name.isEmpty()) return "#";
        String n = name.trim();
        if (n.isEmpty()) return "#";
        char ch = n.charAt(0);
        // Lowercase ASCII letters are uppercased by subtracting 32. Other ASCII characters, such
        // as digits or symbols, fall into the "#" group.
        if (ch >= 'a' && ch <= 'z') return String.valueOf((char) (ch - 32));
        if (ch >= 'A' && ch <= 'Z') return String.valueOf(ch);
        if (ch < 128) return "#";
        try {
            // Non-ASCII characters are encoded in GBK. A single-byte result, or an unsupported
            // encoding caught below, maps to "#".
            byte[] b = String.valueOf(ch).getBytes("GBK");
            if (b.length < 2) return "#";
            // The first two bytes are combined into one big-endian value. For bytes 0xB0 and 0xA1
            // this gives 176*256 + 161 = 45217.
            int code = (b[0] & 0xFF) * 256 + (b[1] & 0xFF);
            int[] t = {45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614,
                    48119, 49062, 49324, 49896, 50371, 50614, 50622, 50906,
                    51387, 51446, 52218, 52698, 52980, 53689, 54481, 55257};
            // The letter list has 23 entries and the boundary table has 24. Letter i covers codes
            // from t[i] up to, but not including, t[i+1]. For example, 45300 lies in [45253,
            // 45761), giving index 1, which is 'B'.
            char[] letters = "ABCDEFGHJKLMNOPQRSTWXYZ".toCharArray();
            // Codes outside the table's range map to "#". Codes from the last boundary 55257 up to
            // 55289 skip the loop's intervals and reach the final "Z".
            if (code < 45217 || code > 55289) return "#";
            for (int i = 0; i < t.length - 1; i++) {
                if (code >= t[i] && code < t[i + 1]) return String.valueOf(letters[i]);
            }
            return "Z";
        } catch (Exception e) {
            return "#";
        }
    }

// ── 外链：先询问是否用系统浏览器打开 ──
    // 点「是」→ 用 ACTION_VIEW 打开；「否」不动。需要 Activity 才能弹出 Dialog。
    public static void askOpenUrl(final android.app.Activity act, final String url) {
        // Nothing happens for a finishing Activity or an empty URL, because showing a dialog on a
        // finishing Activity can fail.
        if (act == null || act.isFinishing() || url == null || url.isEmpty()) return;
        new android.app.AlertDialog.Builder(act)
                .setMessage("是否前往浏览器打开？")
                .setPositiveButton("是", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int w) {
                        try {
                            // If no app can handle the URL, or it fails to parse into an Intent
                            // target, the exception is swallowed and the dialog simply closes.
                            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception ignored) {}
                    }
                })
                .setNegativeButton("否", null)
                .show();
    }

    // URL 正则 → 链接可点，点击后经 askOpenUrl 询问
    public static void linkify(final android.app.Activity act, TextView tv, String text) {
        // When the text is empty, or later when no URL matches, the TextView is left untouched.
        // The caller must set plain text itself in those cases.
        if (text == null || text.isEmpty()) return;
        SpannableString sp = new SpannableString(text);
        Matcher m = Pattern.compile("((https?://|www\\.)[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+)").matcher(text);
        boolean any = false;
        while (m.find()) {
            any = true;
            final String u = m.group(1);
            final String url = u.startsWith("www.") ? "http://" + u : u;
            sp.setSpan(new ClickableSpan() {
                public void onClick(View widget) { askOpenUrl(act, url); }
                // The link colour is BRAND, drawn without underline.
                public void updateDrawState(TextPaint ds) { ds.setColor(BRAND); ds.setUnderlineText(false); }
            }, m.start(1), m.end(1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (any) {
            // The text and movement method are only replaced when at least one link was found.
            // Without a movement method, the spans would not respond to taps.
            tv.setText(sp);
            // 非链接区域的点击交给 TextView 自身的点击监听；仅命中 span 才走链接行为
            tv.setMovementMethod(new NonLinkTouch());
        }
    }
    /** 命中 ClickableSpan 走链接；未命中且有点击监听时转为普通点击。 */
    static class NonLinkTouch extends android.text.method.LinkMovementMethod {
        @Override public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Touch coordinates are shifted into text-layout space by removing padding and
                // adding scroll, so the offset lookup matches what is drawn.
                int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                android.text.Layout layout = widget.getLayout();
                if (layout != null) {
                    int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                    // A tap counts as a link only when the character offset under the finger has a
                    // ClickableSpan. Otherwise, if the view has a click listener, it gets a normal
                    // click. Without one, LinkMovementMethod handles the event as usual.
                    if (buffer.getSpans(off, off, ClickableSpan.class).length == 0 && widget.hasOnClickListeners()) {
                        widget.performClick();  // 普通文字 → 普通点击
                        return true;
                    }
                }
            }
            return super.onTouchEvent(widget, buffer, event);
        }
    }

// ── 折叠 4 行 ──
    // 默认 maxLines(4)，post 后读末行 getEllipsisCount：0=不溢出→不可点；>0=溢出→点击切换展开/折叠。
    public static void fold4(final TextView tv) {
        // The 4-line limit and end ellipsis are applied right away. Whether the text actually
        // overflows can only be known after layout, hence the post below.
        tv.setMaxLines(4);
        tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        tv.post(new Runnable() {
            public void run() {
                android.text.Layout lo = tv.getLayout();
                // The text overflows only if the 4th line, the last visible one, has ellipsized
                // characters. A null layout or zero lines counts as not overflowing.
                boolean over = lo != null && lo.getLineCount() > 0 && lo.getEllipsisCount(lo.getLineCount() - 1) > 0;
                // When nothing is cut off, any click listener is cleared so the text does not
                // react to taps.
                if (!over) { tv.setOnClickListener(null); return; }
                tv.setOnClickListener(new View.OnClickListener() {
                    // The expanded state lives in the listener, so each fold4 call starts
                    // collapsed. Calling it again resets the view.
                    boolean open = false;
                    public void onClick(View v) {
                        open = !open;
                        // Integer.MAX_VALUE removes the line limit, and null ellipsize shows the
                        // full text. Collapsing restores the limit of 4 with an end ellipsis.
                        tv.setMaxLines(open ? Integer.MAX_VALUE : 4);
                        tv.setEllipsize(open ? null : android.text.TextUtils.TruncateAt.END);
                    }
                });
            }
        });
    }

    // ── 头像：有位图则绘制位图，否则灰底白色剪影；可选圆角与光圈 ──
    public static class Avatar extends View {
        private Bitmap bmp;
        /**
         * seed is stored and triggers a redraw, but onDraw does not read it.
         */
        private String seed = "";
        private int ringColor = 0;   // 光圈色（0 = 无）
        private float ringW = 0;
        /**
         * A negative value draws a circle. Zero or more gives a rounded square with that radius in
         * dp, capped at half the shorter side when drawn.
         */
        private float cornerDp = -1;   // <0 = 圆形；≥0 = 圆角（dp）
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Avatar(Context c) {
            super(c);
            // The ring paint only strokes outlines. Its color and width are set later by setRing.
            ring.setStyle(Paint.Style.STROKE);
        }

        public void setSeed(String s) {
            seed = s == null ? "" : s;
            invalidate();
        }

        public void setCorner(float dp) {
            cornerDp = dp;
            invalidate();
        }

        public void setBitmap(Bitmap b) {
            bmp = b;
            invalidate();
        }

        /** 光圈（color=0 关闭）。 */
        public void setRing(int color, float widthDp) {
            ringColor = color;
            // The width is converted to px and stored in ringW, which onDraw also uses to shrink
            // the content. A color of 0 keeps the shrink but draws no ring.
            ringW = U.dp(getContext(), widthDp);
            ring.setColor(color);
            ring.setStrokeWidth(ringW);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            // The content radius is half the shorter side minus the ring width, leaving room for
            // the ring outside. For 48x48 px with a 4 px ring, r = 20 and the ring stroke covers
            // radius 20 to 24.
            float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f - ringW;
            Path clip = new Path();
            final boolean corner = cornerDp >= 0;
            if (corner) {
                // The corner radius is capped at half the shorter side, so a very large cornerDp
                // gives a circle or stadium shape instead of a distorted one. The rectangle is
                // inset by half the ring width.
                float cr = Math.min(U.dp(getContext(), cornerDp), Math.min(w, h) / 2f);
                clip.addRoundRect(new RectF(ringW / 2, ringW / 2, w - ringW / 2, h - ringW / 2), cr, cr, Path.Direction.CW);
            } else clip.addCircle(cx, cy, Math.max(1, r), Path.Direction.CW);
            // save and restore limit the clip to the content, so the ring drawn after restore is
            // not clipped away.
            canvas.save();
            canvas.clipPath(clip);
            if (bmp != null && !bmp.isRecycled()) {
                RectF dst = new RectF(cx - r, cy - r, cx + r, cy + r);
                // A null source rectangle scales the whole bitmap into a 2r square centered in the
                // view, without preserving its aspect ratio.
                canvas.drawBitmap(bmp, null, dst, p);
            } else {
                // 默认剪影（canvas 绘制）
                canvas.drawColor(Color.parseColor("#E6E8EB"));
                p.setColor(0xFFFFFFFF);
                canvas.drawCircle(cx, cy - r * 0.22f, r * 0.34f, p);                  // 头
                // The shoulder oval extends to cy + 1.05r, slightly past the circle's edge, so the
                // clip cuts it into a flat bottom.
                canvas.drawOval(new RectF(cx - r * 0.62f, cy + r * 0.18f, cx + r * 0.62f, cy + r * 1.05f), p); // 肩
            }
            canvas.restore();
            // The ring is stroked at radius r + ringW/2, so its inner edge meets the content edge.
            if (ringColor != 0 && ringW > 0) {
                if (corner) {
                    float cr = Math.min(U.dp(getContext(), cornerDp), Math.min(w, h) / 2f);
                    canvas.drawRoundRect(new RectF(ringW / 2, ringW / 2, w - ringW / 2, h - ringW / 2), cr, cr, ring);
                } else canvas.drawCircle(cx, cy, r + ringW / 2, ring);
            }
        }

    }
}
