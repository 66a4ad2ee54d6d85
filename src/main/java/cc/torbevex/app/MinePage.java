/*
 * Builds the "Me" tab for MainActivity. build creates the header and a scroll area, then keeps the
 * scroll content container in the static body so that render can fill it from the current App.me,
 * and refresh can later rebuild it. Each render clears body and lays out, top to bottom, the
 * profile block, the VIP banner, the two grid cards, the entry list and the slogan, using
 * null-safe fallbacks when no user is loaded. Every tap funnels a string key into open, which
 * starts the matching activity. The "service" key instead races a server lookup against a 2.5 s
 * cached fallback.
 */
package cc.torbevex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

// 我的 Tab。结构由上而下：
//   顶 Header（标题「我的」+ 右侧圆形二维码按钮）→ 滚动区：
//     ① 个人信息区：白底 90dp 头像容器（圆角 45dp + 阴影）→ 名字 → 半透明白色胶囊 CCID（点击复制）
//     ② VIP 推广条：VipBg 渐变底 + 皇冠徽标 + 标题/副文 + 右侧白底按钮，点击进会员中心
//     ③ 功能宫格 2 列：靓号商城 / 我的钱包
//     ④ 入口列表：我的收藏 / 我的动态 / 官方客服 / 问题反馈 / 分享 APP / 设置
//   底部品牌标语："CC商聊 · 聊得简单，聊得自在"
public class MinePage {
    /**
     * Shared by build and refresh. It stays null until build runs, so calling refresh earlier does
     * nothing, and each later build replaces it with the new container.
     */
    private static LinearLayout body;

    /**
     * Returns the root column. The first render may run with App.me still null, drawing
     * placeholders, and in that case loadMe is requested on the host.
     */
    public static View build(final MainActivity host) {
        final LinearLayout root = U.col(host);
        root.setBackgroundColor(U.CARD);

        // The header's right slot is a round QR button that goes through open with key "qr".
        root.addView(U.header(host, "我的", null,
                U.circleBtn(host, R.drawable.ic_qr_code, new Runnable() {
                    public void run() { open(host, "qr"); }
                })));

        ScrollView sv = new ScrollView(host);
        // Fill-viewport stretches body to the visible height even when the rows are shorter than
        // the screen.
        sv.setFillViewport(true);
        sv.setBackgroundColor(U.CARD);
        // Zero height with weight 1 lets the scroll view take all the height left under the
        // header.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        body = U.col(host);
        body.setBackgroundColor(U.CARD);
        body.setPadding(0, 0, 0, U.dp(host, 24));
        sv.addView(body, new LinearLayout.LayoutParams(-1, -2));

        render(host);
        // App.me is checked again after rendering, so a loaded user skips the fetch.
        if (App.me == null) host.loadMe();
        return root;
    }

    /**
     * The guard makes this a no-op until build has created body.
     */
    public static void refresh(MainActivity host) { if (body != null) render(host); }

    private static void render(final MainActivity host) {
        // Clearing first is required because render appends every section. Without it, each
        // refresh would stack a second copy under the first.
        body.removeAllViews();
        Api.Person me = App.me;
        // avatar and pid are dereferenced directly, so when me exists they must be non-null. The
        // prefetch is skipped when either one is empty.
        if (me != null && !me.avatar.isEmpty() && !me.pid.isEmpty()) {
            Img.prefetch(Collections.singletonList(Api.avatarUrl(me)), 1);
        }
        body.addView(profileHeader(host, me));
        LinearLayout.LayoutParams bannerLp = new LinearLayout.LayoutParams(-1, -2);
        bannerLp.leftMargin = U.dp(host, 16); bannerLp.rightMargin = U.dp(host, 16); bannerLp.topMargin = U.dp(host, 20);
        body.addView(vipBanner(host, me), bannerLp);

        // 功能宫格（2 列）：靓号商城 / 钱包
        LinearLayout grid = U.row(host);
        grid.setPadding(U.dp(host, 16), U.dp(host, 20), U.dp(host, 16), 0);
        // Both cards use zero width with weight 1, so they split the row evenly. The second one
        // adds a 12dp left margin as the gap.
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(0, U.dp(host, 136), 1);
        View shopCard = gridCard(host, R.drawable.ic_store,
                Color.parseColor("#0FB69A"),
                new int[]{Color.parseColor("#E3F7F1"), Color.parseColor("#EAF1FF")},
                "靓号商城", "立即进入靓号商城", new Runnable() { public void run() { open(host, "lucky"); } });
        LinearLayout.LayoutParams gp2 = new LinearLayout.LayoutParams(0, U.dp(host, 136), 1);
        gp2.leftMargin = U.dp(host, 12);
        View walletCard = gridCard(host, R.drawable.ic_wallet,
                Color.parseColor("#2A5AD6"),
                new int[]{Color.parseColor("#EAF1FF"), Color.parseColor("#F2ECFF")},
                "我的钱包", fmt(me == null ? 0 : me.coins) + " 币", new Runnable() { public void run() { open(host, "wallet"); } });
        grid.addView(shopCard, gp);
        grid.addView(walletCard, gp2);
        body.addView(grid);

        // 入口列表
        body.addView(entryList(host));

        TextView brand = U.tv(host, "CC商聊 · 聊得简单，聊得自在", 11, U.T3);
        brand.setGravity(Gravity.CENTER);
        brand.setPadding(0, U.dp(host, 24), 0, U.dp(host, 8));
        body.addView(brand);
    }

    // 整数补 ".00"，否则保留两位小数
    private static String fmt(double v) {
        // A value within 0.005 of a whole number is printed from Math.round plus ".00". For
        // example, 7.003 rounds to 7 and the difference 0.003 is below the limit, giving "7.00",
        // while 7.5 goes to String.format and gives "7.50". Locale.CHINA keeps the decimal
        // separator a dot.
        return Math.abs(v - Math.round(v)) < 0.005 ? (Math.round(v) + ".00")
                : String.format(Locale.CHINA, "%.2f", v);
    }

    // 个人信息区：无区分背景（直接吃外层纯白）
    //   白底 90dp 头像容器（圆角 45dp + 阴影）→ 名字 → 半透明白色胶囊 CCID（复制图标）
    private static View profileHeader(final MainActivity host, Api.Person me) {
        LinearLayout hd = U.col(host);
        hd.setGravity(Gravity.CENTER);
        hd.setPadding(0, U.dp(host, 12), 0, 0);

        // 头像：白底大圆角容器里居中放 78dp 头像 + 阴影
        FrameLayout av = new FrameLayout(host);
        // The 90dp container with corner 45 is drawn as a circle, and the 78dp avatar sits centred
        // inside it, leaving a 6dp white ring.
        av.setBackground(U.round(U.CARD, 45, host));   // 白底大圆角
        av.setElevation(U.dp(host, 8));                  // 阴影
        U.Avatar inner = U.avatar(host, 78);
        FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(U.dp(host, 78), U.dp(host, 78));
        ivLp.gravity = Gravity.CENTER;
        av.addView(inner, ivLp);
        // The image load is skipped without a user, so the avatar view shows whatever U.avatar
        // sets up by default.
        if (me != null) { Img.into(Api.avatarUrl(me), inner, U.dp(host, 220)); }
        hd.addView(av, new LinearLayout.LayoutParams(U.dp(host, 90), U.dp(host, 90)));

        // 名字
        LinearLayout nameRow = U.nameLine(host, me == null ? "未命名" : me.nameOr(), me, 19, U.T1, 12);
        nameRow.setGravity(Gravity.CENTER);
        nameRow.setPadding(U.dp(host, 30), U.dp(host, 12), U.dp(host, 30), 0);
        hd.addView(nameRow, new LinearLayout.LayoutParams(-1, -2));

        // CCID 胶囊
        LinearLayout pill = U.row(host);
        pill.setBackground(U.round(Color.parseColor("#B3FFFFFF"), 13, host));
        pill.setPadding(U.dp(host, 12), U.dp(host, 3), U.dp(host, 12), U.dp(host, 3));
        // Both a missing user and a null or empty ccid end up as the dash, so the label always has
        // text.
        String ccid = me == null ? "—" : me.ccid();
        if (ccid == null || ccid.isEmpty()) ccid = "—";
        TextView t = U.tv(host, "CCID: " + ccid, 14.56f, U.T2);
        pill.addView(t);
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(U.dp(host, 13), U.dp(host, 13));
        cLp.leftMargin = U.dp(host, 4);
        pill.addView(U.icon(host, R.drawable.ic_copy, 13, U.T2), cLp);
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(-2, -2);
        pLp.topMargin = U.dp(host, 6);
        hd.addView(pill, pLp);

        // 点整个个人信息区 → 进入个人资料编辑页
        U.tap(hd, new Runnable() { public void run() { open(host, "edit"); } });
        // CCID 胶囊单独点击 → 复制 CCID
        final String cidF = ccid;
        U.tap(pill, new Runnable() { public void run() { copy(host, cidF); } });
        return hd;
    }

    // VIP 推广条：左皇冠徽标 + 中间标题/副文 + 右侧白底按钮；文案与配色跟会员状态走，点击进会员中心
    private static View vipBanner(final MainActivity host, Api.Person me) {
        // Member styling needs a loaded user whose vipAlive is true. Otherwise the banner shows
        // the sign-up texts and colours.
        boolean vip = me != null && me.vipAlive();
        LinearLayout bar = U.row(host);
        bar.setPadding(U.dp(host, 18), U.dp(host, 17), U.dp(host, 18), U.dp(host, 17));
        // VipBg picks its painting from the same flag, so the background and the texts always
        // switch together.
        bar.setBackground(new VipBg(host, vip));
        bar.setElevation(U.dp(host, 6));

        // 圆形皇冠徽标：会员紫金渐变，非会员半透明白
        FrameLayout crown = new FrameLayout(host);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                vip ? new int[]{Color.parseColor("#7C3AED"), Color.parseColor("#B98C1F")}
                    : new int[]{Color.parseColor("#38FFFFFF"), Color.parseColor("#38FFFFFF")});
        g.setShape(GradientDrawable.OVAL);
        crown.setBackground(g);
        FrameLayout.LayoutParams icLp = new FrameLayout.LayoutParams(U.dp(host, 21), U.dp(host, 21));
        icLp.gravity = Gravity.CENTER;
        crown.addView(U.icon(host, R.drawable.ic_crown, 21, -1), icLp);
        bar.addView(crown, new LinearLayout.LayoutParams(U.dp(host, 40), U.dp(host, 40)));

        LinearLayout textCol = U.col(host);
        textCol.setPadding(U.dp(host, 12), 0, 0, 0);
        textCol.addView(U.tvBold(host,
                vip ? "你已开通" + vipLabel(me == null ? "" : me.vipLevel) : "VIP1 ~ 至尊SVIP", 17, -1));
        TextView slogan = U.tv(host, vip ? "专属权益已生效 · 点此查看" : "开通享 8 项专属权益", 12,
                Color.parseColor("#DEFFFFFF"));
        slogan.setPadding(0, U.dp(host, 2), 0, 0);
        textCol.addView(slogan);
        bar.addView(textCol, new LinearLayout.LayoutParams(0, -2, 1));

        TextView pitch = U.tvBold(host, vip ? "会员中心" : "立即开通", 14,
                Color.parseColor(vip ? "#5B21B6" : "#3B56C9"));
        pitch.setPadding(U.dp(host, 15), U.dp(host, 6), U.dp(host, 15), U.dp(host, 6));
        pitch.setBackground(U.round(Color.parseColor("#F2FFFFFF"), 14, host));
        bar.addView(pitch);

        // The whole banner is the tap target, including the right-hand button, which has no
        // handler of its own.
        U.tapPress(bar, new Runnable() { public void run() { open(host, "vip"); } });
        return bar;
    }

    // 功能宫格卡：白卡 + 圆形渐变徽标 + 名称 + 副标（副文 + 箭头）
    private static View gridCard(MainActivity host, int icon, int iconTint, int[] grad,
                                 String title, String sub, Runnable onTap) {
        LinearLayout c = U.col(host);
        c.setPadding(U.dp(host, 16), U.dp(host, 16), U.dp(host, 16), U.dp(host, 16));
        c.setBackground(U.round(U.CARD, 16, host));
        c.setElevation(U.dp(host, 2));

        LinearLayout logo = U.row(host);
        logo.setGravity(Gravity.CENTER);
        // grad is the caller's two colours, painted top-left to bottom-right inside an oval 44dp
        // badge.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, grad);
        g.setShape(GradientDrawable.OVAL);
        logo.setBackground(g);
        logo.addView(U.icon(host, icon, 19, iconTint));
        c.addView(logo, new LinearLayout.LayoutParams(U.dp(host, 44), U.dp(host, 44)));

        TextView t = U.tvMedium(host, title, 16.8f, U.T1);
        t.setPadding(0, U.dp(host, 12), 0, 0);
        c.addView(t);

        LinearLayout sr = U.row(host);
        sr.setPadding(0, U.dp(host, 2), 0, 0);
        sr.addView(U.tv(host, sub, 12.32f, U.T3));
        sr.addView(U.icon(host, R.drawable.ic_chevron_right, 13, U.T3));   // 副标 + 箭头
        c.addView(sr);
        c.addView(U.flex(host));

        // onTap runs for a press anywhere on the card.
        U.tapPress(c, onTap);
        return c;
    }

    // 入口列表：白色圆角卡，行间分隔线。
    //   rows: (icon, title, badge, key) badge = 灰文字
    private static View entryList(final MainActivity host) {
        LinearLayout box = U.col(host);
        box.setBackground(U.round(U.CARD, 16, host));
        box.setElevation(U.dp(host, 1));

        // These four arrays are matched by index and must stay the same length. The loop below
        // assumes six entries.
        final int[] icons = {R.drawable.ic_star, R.drawable.ic_image, R.drawable.ic_headset, R.drawable.ic_message_square, R.drawable.ic_qr_code, R.drawable.ic_settings};
        final String[] titles = {"我的收藏", "我的动态", "官方客服", "问题反馈", "分享 APP", "设置"};
        final String[] badges = {"", "", "", "反馈有礼", "", ""};
        final String[] keys = {"fav", "moments", "service", "feedback", "share", "settings"};
        for (int i = 0; i < 6; i++) {
            box.addView(listRow(host, icons[i], titles[i], badges[i], keys[i]));
            // Dividers go only between rows (i < 5), so there are five lines and none after the
            // last row.
            if (i < 5) {
                box.addView(U.hline(host));
            }
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = U.dp(host, 16); lp.rightMargin = U.dp(host, 16); lp.topMargin = U.dp(host, 12);
        // The params are set on the view itself because render adds the box with addView(View),
        // which then uses these margins.
        box.setLayoutParams(lp);
        return box;
    }

    // 列表行：图标 + 标题 + 右侧灰色 badge 文字（可空）+ 箭头，整行点击打开对应页面
    private static View listRow(MainActivity host, int icon, String title, String badge, final String targetKey) {
        LinearLayout r = U.row(host);
        r.setPadding(U.dp(host, 16), 0, U.dp(host, 16), 0);
        r.setMinimumHeight(U.dp(host, 51));

        r.addView(U.icon(host, icon, 18, U.T2));
        TextView tt = U.tvMedium(host, title, 16.8f, U.T1);
        tt.setPadding(U.dp(host, 12), 0, 0, 0);
        r.addView(tt, new LinearLayout.LayoutParams(0, -2, 1));

        // An empty string means no badge view is created. A null value here would throw.
        if (!badge.isEmpty()) {   // 右侧 badge = 灰文字
            TextView bt = U.tv(host, badge, 14.56f, U.T3);
            bt.setPadding(0, 0, U.dp(host, 4), 0);
            r.addView(bt);
        }
        r.addView(U.icon(host, R.drawable.ic_chevron_right, 18, U.T3));
        // targetKey is passed unchanged to open, so each key must match a branch there.
        U.tap(r, new Runnable() { public void run() { open(host, targetKey); } });
        return r;
    }

    // —— 导航：按 key 打开对应页面 ——
    private static void open(MainActivity host, String k) {
        // it stays null for any key without a branch, and the final check then skips starting
        // anything.
        Intent it = null;
        if ("settings".equals(k)) {
            it = new Intent(host, SettingsActivity.class);
        } else if ("wallet".equals(k)) {
            it = new Intent(host, WalletActivity.class);
        } else if ("vip".equals(k)) {
            it = new Intent(host, VipActivity.class);
        } else if ("edit".equals(k)) {
            it = new Intent(host, EditProfileActivity.class);
        } else if ("share".equals(k)) {
            it = new Intent(host, ShareActivity.class);
        } else if ("groups".equals(k)) {
            it = new Intent(host, GroupsActivity.class);
        } else if ("lucky".equals(k)) {
            it = new Intent(host, LuckyShopActivity.class);
        } else if ("fav".equals(k)) {
            it = new Intent(host, FavoritesActivity.class);
        } else if ("moments".equals(k)) {
            it = new Intent(host, MyMomentsActivity.class);
        } else if ("qr".equals(k)) {
            it = new Intent(host, MyQrActivity.class);
        } else if ("notices".equals(k)) {
            it = new Intent(host, NoticesActivity.class);
        } else if ("feedback".equals(k)) {
            // The feedback entry opens the same ServiceActivity that the service path falls back
            // to.
            it = new Intent(host, ServiceActivity.class);
        } else if ("service".equals(k)) {
            // 官方客服：进和客服的聊天页
            //   1. SharedPreferences 缓存客服会话 id 和标题
            //   2. Api.kefu 取会话，成功则更新缓存；取不到则进 ServiceActivity
            //   3. 2.5s 后若仍未跳转且有缓存，直接用缓存进聊天页
            //   jumped 保证只跳一次
            final SharedPreferences prefs = host.getSharedPreferences("cc", Context.MODE_PRIVATE);
            // An empty cached conversation means the delayed fallback will never fire. The user
            // then waits for Api.kefu alone.
            final String cachedConv = prefs.getString("kefuConv", "");
            final String cachedTitle = prefs.getString("kefuTitle", "CC商聊客服00001");
            // A one-element array lets both anonymous callbacks read and set the same flag.
            // Whichever callback reaches it first starts an activity, and the other returns.
            final boolean[] jumped = {false};
            // After 2500 ms on the main looper this opens the chat from the cached id and title,
            // unless the lookup has already navigated.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    if (jumped[0] || cachedConv.isEmpty()) return;
                    jumped[0] = true;
                    Intent ci = new Intent(host, ChatActivity.class);
                    ci.putExtra("conv", cachedConv);
                    ci.putExtra("title", cachedTitle);
                    host.startActivity(ci);
                }
            }, 2500);
            Api.kefu(new Api.ConvCb() {
                public void done(String conv, String title) {
                    // The cache is refreshed even when the timer already navigated, so the next
                    // tap uses the newest conversation. An empty title is stored as the default
                    // name.
                    if (conv != null && !conv.isEmpty()) {
                        prefs.edit().putString("kefuConv", conv)
                            .putString("kefuTitle", title != null && !title.isEmpty() ? title : "CC商聊客服00001").apply();
                    }
                    if (jumped[0]) return;
                    jumped[0] = true;
                    // When the lookup yields no conversation, the service page is opened. This
                    // happens only if the cached fallback has not already fired.
                    if (conv == null || conv.isEmpty()) {
                        host.startActivity(new Intent(host, ServiceActivity.class));
                        return;
                    }
                    Intent ci = new Intent(host, ChatActivity.class);
                    ci.putExtra("conv", conv);
                    ci.putExtra("title", title == null || title.isEmpty() ? "CC商聊客服00001" : title);
                    host.startActivity(ci);
                }
            });
            // This returns early because navigation here happens later, from the timer or the
            // callback, never through it.
            return;  // 异步启动，不走下面的 startActivity
        }
        if (it != null) host.startActivity(it);
    }

    // U.vipLabel 为空时显示「会员」
    static String vipLabel(String lv) { String s = U.vipLabel(lv); return s.isEmpty() ? "会员" : s; }
    // 到期日行：取前 10 位日期（yyyy-MM-dd），附剩余天数
    static String expireLine(String exp) {
        // Strings shorter than 10 characters give an empty line. Otherwise the first 10 characters
        // are taken as a yyyy-MM-dd date after the T separator is replaced.
        if (exp == null || exp.length() < 10) return "";
        String d = exp.replace("T", " ").substring(0, 10);
        long days = 0;
        // The date is parsed as midnight in the device's default time zone. One day is added, and
        // the time left is divided by 86400000 with truncation toward zero. Anywhere on the expiry
        // date this gives less than one day, so 0. On the day before it gives 1. If parsing fails,
        // days stays 0 and the "today" text is used.
        try { Date dt = new SimpleDateFormat("yyyy-MM-dd").parse(d);
              if (dt != null) days = (dt.getTime() + 86400000L - System.currentTimeMillis()) / 86400000L;
        } catch (Exception ignored) {}
        // Positive counts show the days left, zero gets the last-day wording, and negative counts
        // show only the date.
        if (days > 0) return d + " 到期 · 还剩 " + days + " 天";
        if (days == 0) return d + " 到期 · 今天最后一天";
        return d + " 到期";
    }
    private static void copy(Context c, String s) {
        // Null or empty input returns silently, with no toast.
        if (s == null || s.isEmpty()) return;
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("CCID", s));
        // The toast is shown whenever the input is non-empty, even if the clipboard service came
        // back null.
        Toast.makeText(c, "已复制 CCID", Toast.LENGTH_SHORT).show();
    }

    // VIP 推广条背景，20dp 圆角裁切：
    //   非VIP：横向 3 段渐变（#3B56C9 → #6478DD → #98A4F2）+ 右上方白色高光
    //   VIP  ：横向 4 段深蓝渐变 + 右下粉紫径向光 + 左上蓝色径向光
    private static class VipBg extends Drawable {
        /**
         * One anti-aliased paint is reused for every layer. Only its shader is swapped between the
         * fills.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean vip;
        private final Context ctx;
        VipBg(Context c, boolean vip) { this.ctx = c; this.vip = vip; }
        @Override public void draw(Canvas cv) {
            // The rectangle is built from the bounds' width and height, starting at the origin,
            // and every gradient position below is a fraction of it.
            RectF r = new RectF(0, 0, getBounds().width(), getBounds().height());
            float rad = U.dp(ctx, 20);
            Path clip = new Path();
            clip.addRoundRect(r, rad, rad, Path.Direction.CW);
            // The rounded clip is pushed here and popped by the restore at the end, so the
            // gradient layers stay inside the 20dp corners.
            cv.save(); cv.clipPath(clip);
            if (vip) {
                // 横向 4 段渐变：#0C1C74 → #0A1462 → #061040 → #030729
                p.setShader(new LinearGradient(0, 0, r.width(), 0,
                    new int[]{0xFF0C1C74, 0xFF0A1462, 0xFF061040, 0xFF030729},
                    null, Shader.TileMode.CLAMP));
                cv.drawRect(r, p);
                // 右下粉紫光
                p.setShader(new RadialGradient(r.width() * 0.99f, r.height() * 1.08f,
                    r.width() * 0.55f,
                    new int[]{0xFFE470FF, 0x59A03AF2, 0x00000000},
                    null, Shader.TileMode.CLAMP));
                cv.drawRect(r, p);
                // 左上蓝光
                p.setShader(new RadialGradient(r.width() * 0.02f, -r.height() * 0.22f,
                    r.width() * 0.62f,
                    new int[]{0x80_2458D6, 0x00000000}, null,
                    Shader.TileMode.CLAMP));
                cv.drawRect(r, p);
            } else {
                // 非VIP：横向 3 段渐变（#3B56C9 → #6478DD → #98A4F2）+ 右上方高光
                p.setShader(new LinearGradient(0, 0, r.width(), 0,
                    new int[]{0xFF3B56C9, 0xFF6478DD, 0xFF98A4F2},
                    null, Shader.TileMode.CLAMP));
                cv.drawRect(r, p);
                // The centre lies just past the right edge and above the top, giving a soft white
                // highlight in the top-right corner.
                p.setShader(new RadialGradient(r.width() * 1.02f, -r.height() * 0.3f, r.width() * 0.42f,
                    new int[]{0x73FFFFFF, 0x00000000}, null, Shader.TileMode.CLAMP));
                cv.drawRect(r, p);
            }
            // Clearing the shader drops the last gradient reference before the canvas state is
            // restored.
            p.setShader(null); cv.restore();
        }
        /**
         * Alpha and colour filters are ignored, so the banner always draws with its own colours.
         */
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        /**
         * TRANSLUCENT is reported because the clipped corners and faded glows leave transparent
         * pixels.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
