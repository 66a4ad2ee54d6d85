/*
 * Shows a membership screen where the user picks a paid tier, sees that tier's benefits, and buys
 * it from their coin balance. onCreate builds the fixed views first, then starts two requests: one
 * fills plans with tier offers and draws the cards, the other loads the user's profile into the
 * heading. Tapping a card stores its index in sel, which drives the card highlight, the button
 * text and the benefit column. The button opens a dialog for duration and a six-digit password. A
 * successful purchase reloads the profile so the heading and the 「当前」 marker update.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 会员中心（原生）。VIP1~3 / 至尊SVIP。 */
public class VipActivity extends Activity {

    /**
     * Tier names accepted from the server in tierIndex, in rank order; a name's position is its
     * tier index (0 to 3).
     */
    private static final String[] TIER_NAMES = {"VIP1", "VIP2", "VIP3", "至尊会员"};
    /**
     * Display titles indexed by the same tier index as TIER_NAMES.
     */
    private static final String[] TIER_TITLE = {"VIP1", "VIP2", "VIP3", "至尊SVIP"};
    /**
     * Each row is a benefit: column 0 is its label and columns 1 to 4 are the values for tier
     * indexes 0 to 3, so renderRights reads column tierIndex + 1.
     */
    private static final String[][] RIGHTS = new String[][]{
            new String[]{"好友上限", "1000 人", "3000 人", "4000 人", "5000 人"},
            new String[]{"建群特权", "1 个超级群", "2 个超级群", "1 至尊 + 2 超级", "2 至尊 + 2 超级"},
            new String[]{"入群扩展", "30 个", "40 个", "50 个", "50 个"},
            new String[]{"消息撤回", "24 小时", "24 小时", "24 小时", "24 小时"},
            new String[]{"商城特权", "99 折", "98 折", "97 折", "97 折"},
            new String[]{"专属铭牌", "有", "有", "有", "有"},
            new String[]{"彩名特权", "有", "有", "有", "有"},
            new String[]{"每日加好友", "500 人", "800 人", "1000 人", "不限"},
            new String[]{"每日搜索", "不限次", "不限次", "不限次", "不限次"},
    };

    private static final int GOLD_TOP = Color.parseColor("#F3DBA0");
    private static final int GOLD_MID = Color.parseColor("#D9B25C");
    private static final int DIM = Color.parseColor("#9A93A8");

    /**
     * Plan objects from the server, in display order; a card's position here is the value stored
     * in sel.
     */
    private final List<JSONObject> plans = new ArrayList<>();
    /**
     * Index into plans of the highlighted card. loadPlans resets it to 0 when it falls past the
     * end, and readers clamp it again with Math.min.
     */
    private int sel = 0;
    /**
     * True while a purchase request is in flight; askBuy refuses to open a new dialog until the
     * callback clears it.
     */
    private boolean buying = false;
    /**
     * Chosen duration in days, one of 30, 90 or 365. As a field it keeps the last pick across
     * dialogs and is sent as-is in the purchase body.
     */
    private int days = 30;
    /**
     * Held so the duration picker, which opens from inside the form, can rewrite the open dialog's
     * price line.
     */
    private AlertDialog buyDlg;

    private LinearLayout cardsRow;
    private TextView headingBadge, headingExp, balanceTv, ctaBtn;
    /**
     * Value labels of the benefit rows, each tagged with its RIGHTS row index, rewritten by
     * renderRights.
     */
    private final List<TextView> rightValues = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        U.paintTop(this, Color.parseColor("#0B0A10"));

        // The scroll area gets height 0 with weight 1, so it fills whatever space is left between
        // the nav bar and the bottom button bar.
        LinearLayout root = U.col(this);
        root.setBackground(new DarkBg(this));
        root.addView(navBar());

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = U.col(this);
        body.setPadding(0, 0, 0, U.dp(this, 16));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        body.addView(heading());
        cardsRow = U.row(this);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setPadding(U.dp(this, 15), 0, U.dp(this, 15), 0);
        hs.addView(cardsRow, new FrameLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
        hp.topMargin = U.dp(this, 6);
        body.addView(hs, hp);
        body.addView(benefitsBox());
        body.addView(footNote());

        root.addView(ctaBar());
        setContentView(root);
        // The loads start only after every view exists, so their callbacks can write into the
        // heading, cards and button.
        loadPlans();
        loadMe();
    }

    // ── 顶部导航
    private View navBar() {
        int sb = U.statusBarHeight(this);
        FrameLayout bar = new FrameLayout(this);
        // The bar is made taller by the status bar height so the title sits below the status bar.
        bar.setLayoutParams(new LinearLayout.LayoutParams(-1, U.dp(this, 50) + sb));
        TextView title = U.tvMedium(this, "会员中心", 19.04f, Color.WHITE);
        title.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -1);
        tp.gravity = Gravity.CENTER;
        bar.addView(title, tp);
        FrameLayout backWrap = new FrameLayout(this);
        backWrap.setBackground(U.round(Color.parseColor("#1FFFFFFF"), 16, this));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(U.dp(this, 32), U.dp(this, 32));
        // Top margin is the status bar plus 9dp, which centres the 32dp circle in the 50dp bar (9
        // + 32 + 9 = 50).
        bp.leftMargin = U.dp(this, 16); bp.topMargin = sb + U.dp(this, 9); bp.gravity = Gravity.TOP | Gravity.LEFT;
        bar.addView(backWrap, bp);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(U.dp(this, 22), U.dp(this, 22));
        ip.gravity = Gravity.CENTER;
        backWrap.addView(U.icon(this, R.drawable.ic_chevron_left, 22, Color.WHITE), ip);
        U.tap(backWrap, new Runnable() { @Override public void run() { finish(); } });
        U.press(backWrap);
        return bar;
    }

    // ── 标题行
    private View heading() {
        LinearLayout r = U.row(this);
        r.setPadding(U.dp(this, 16), U.dp(this, 2), U.dp(this, 16), U.dp(this, 10));
        r.addView(U.tvMedium(this, "选择会员档位", 14f, Color.WHITE));
        // Badge with the user's current tier; it stays hidden until loadMe confirms an active
        // membership with a non-empty level.
        headingBadge = U.tvBold(this, "", 10.5f, Color.parseColor("#2A1E05"));
        headingBadge.setBackground(U.gradient(new int[]{GOLD_TOP, GOLD_MID}, 8, this));
        headingBadge.setPadding(U.dp(this, 7), U.dp(this, 2), U.dp(this, 7), U.dp(this, 2));
        headingBadge.setVisibility(View.GONE);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
        bp.leftMargin = U.dp(this, 8);
        r.addView(headingBadge, bp);
        headingExp = U.tv(this, "", 10.5f, DIM);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-2, -2);
        ep.leftMargin = U.dp(this, 8);
        r.addView(headingExp, ep);
        r.addView(U.flex(this));
        balanceTv = U.tv(this, "余额 0 币", 11f, DIM);
        r.addView(balanceTv);
        return r;
    }

    // ── 档位卡片
    private void renderCards() {
        // Rebuilds the whole row from plans on every call, so the selected and 「当前」 styling always
        // match the current sel and profile.
        cardsRow.removeAllViews();
        // An empty list, including a failed load, shows one placeholder line instead of cards.
        if (plans.isEmpty()) {
            TextView empty = U.tv(this, "后台还没配会员档位", 13f, DIM);
            empty.setPadding(U.dp(this, 16), U.dp(this, 40), U.dp(this, 16), U.dp(this, 40));
            cardsRow.addView(empty);
            return;
        }
        for (int i = 0; i < plans.size(); i++) {
            final int idx = i;
            JSONObject p = plans.get(i);
            boolean on = (i == sel);
            View card = planCard(p, on, i);
            cardsRow.addView(card, cardLp(idx));
            // The card just added is the last child, so the tap handler is attached to it. A tap
            // stores its index, redraws every card so only one is highlighted, and refreshes the
            // button and benefits.
            U.tap(cardsRow.getChildAt(cardsRow.getChildCount() - 1), new Runnable() {
                @Override public void run() { sel = idx; renderCards(); renderCta(); }
            });
        }
        renderCta();
    }

    private LinearLayout.LayoutParams cardLp(int i) {
        // Card width is 93% of the screen minus 30dp, but never below 200dp. On a 1080px screen
        // where 30dp is 90px and 200dp is 600px: 1004 − 90 = 914px. This lets the next card show
        // at the edge of the horizontal scroller.
        int sw = (int) (getResources().getDisplayMetrics().widthPixels * 0.93f);
        int w = Math.max(U.dp(this, 200), sw - U.dp(this, 30));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, U.dp(this, 200));
        if (i > 0) lp.leftMargin = U.dp(this, 11);
        return lp;
    }

    private View planCard(JSONObject p, boolean on, int i) {
        String tier = Api.str(p, "tier");
        String period = Api.str(p, "period");
        double price = Api.num(p, "price");

        LinearLayout card = U.col(this);
        card.setPadding(U.dp(this, 15), U.dp(this, 14), U.dp(this, 15), U.dp(this, 14));
        GradientDrawableMetal metal = new GradientDrawableMetal();
        metal.selected = on;
        card.setBackground(metal);

        // 上半：周期 chip + 当前 chip
        LinearLayout top = U.fullRow(this);
        // An empty period falls back to "月卡".
        TextView chip = U.tv(this, period.isEmpty() ? "月卡" : period, 10.5f, on ? Color.WHITE : DIM);
        chip.setBackground(U.round(on ? 0x2EFFFFFF : 0x12FFFFFF, 9, this));
        chip.setPadding(U.dp(this, 9), U.dp(this, 4), U.dp(this, 9), U.dp(this, 4));
        top.addView(chip);
        if (isCurrentTier(tier)) {
            TextView cur = U.tvBold(this, "当前", 10.5f, Color.parseColor("#2A1E05"));
            cur.setBackground(U.round(GOLD_MID, 9, this));
            cur.setPadding(U.dp(this, 8), U.dp(this, 4), U.dp(this, 8), U.dp(this, 4));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
            cp.leftMargin = U.dp(this, 6);
            top.addView(cur, cp);
        }
        card.addView(top);
        // Flexible spacers above and below the title push the chip row to the top and the price
        // row to the bottom of the 200dp card.
        card.addView(U.flex(this));

        // 中间：大字
        TextView big = U.tvBold(this, tierTitle(tier), 33f, on ? Color.parseColor("#2A1E05") : GOLD_TOP);
        big.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        big.setSingleLine(true); big.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(big);
        card.addView(U.flex(this));

        // 底部：分隔线 + 价格
        View line = new View(this);
        line.setBackgroundColor(on ? 0x332A1E05 : 0x1FFFFFFF);
        // The divider's height is kept at least 1px so it stays visible when 0.8dp rounds to zero.
        card.addView(line, new LinearLayout.LayoutParams(-1, Math.max(1, U.dp(this, 0.8f))));
        LinearLayout foot = U.fullRow(this);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        foot.setPadding(0, U.dp(this, 11), 0, 0);
        TextView note = U.tv(this, "开通后立即生效", 10.5f, on ? Color.parseColor("#6B5320") : DIM);
        foot.addView(note, new LinearLayout.LayoutParams(0, -2, 1));
        // Price is cast to long, so fractions are dropped: 19.9 shows as "19 币".
        TextView pv = U.tvBold(this, (long) price + " 币", 17f, on ? Color.parseColor("#2A1E05") : Color.parseColor("#F7EDD2"));
        foot.addView(pv);
        card.addView(foot);
        return card;
    }

    private boolean isCurrentTier(String tier) {
        // True only when a profile is loaded, its membership is alive, and U.vipRank gives the
        // same rank for the user's level and this plan's tier.
        return App.me != null && App.me.vipAlive() && U.vipRank(App.me.vipLevel) == U.vipRank(tier);
    }

    // ── 会员权益
    private View benefitsBox() {
        LinearLayout box = U.col(this);
        box.setBackground(U.round(0xB3151421, 18, this));
        box.setPadding(U.dp(this, 16), U.dp(this, 16), U.dp(this, 16), U.dp(this, 14));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.setMargins(U.dp(this, 16), U.dp(this, 14), U.dp(this, 16), 0);
        box.setLayoutParams(bp);
        box.addView(U.tvBold(this, "会员权益", 15f, Color.parseColor("#F7EDD2")));
        // Values start at column 1; renderRights replaces them once a plan is selected.
        for (int i = 0; i < RIGHTS.length; i++) {
            LinearLayout row = U.row(this);
            row.setPadding(0, U.dp(this, 11), 0, U.dp(this, 11));
            TextView l = U.tv(this, RIGHTS[i][0], 13.5f, Color.parseColor("#D6D2DF"));
            row.addView(l, new LinearLayout.LayoutParams(0, -2, 1));
            TextView v = U.tvMedium(this, RIGHTS[i][1], 13.5f, GOLD_TOP);
            // The row index is stored on the view so renderRights can find its row without a
            // separate map.
            v.setTag(Integer.valueOf(i));
            rightValues.add(v);
            row.addView(v);
            box.addView(row);
            // Dividers go only between rows, not after the last one.
            if (i < RIGHTS.length - 1) {
                View line = new View(this);
                line.setBackgroundColor(0x1FFFFFFF);
                box.addView(line, new LinearLayout.LayoutParams(-1, Math.max(1, U.dp(this, 0.5f))));
            }
        }
        return box;
    }

    private void renderRights(int idx) {
        for (TextView v : rightValues) {
            int row = ((Integer) v.getTag()).intValue();
            // Maps tier index to a RIGHTS column and clamps it to 1..4. Example: "VIP3" gives
            // index 2, so column 3, and the friend limit shows "4000 人".
            int ci = Math.max(1, Math.min(4, Math.min(1 + idx, 4)));
            v.setText(RIGHTS[row][ci]);
        }
    }

    private View footNote() {
        TextView t = U.tv(this, "开通后立即生效，有效期以购买时长为准。余额不足时可以先到「我的钱包」充值。", 11f, DIM);
        t.setPadding(U.dp(this, 20), U.dp(this, 14), U.dp(this, 20), U.dp(this, 8));
        return t;
    }

    // ── 底部主按钮
    private View ctaBar() {
        LinearLayout bar = U.col(this);
        bar.setBackgroundColor(Color.parseColor("#0B0A10"));
        // Bottom padding adds U.bottomInset so the button stays clear of the inset area at the
        // screen bottom.
        bar.setPadding(U.dp(this, 16), U.dp(this, 10), U.dp(this, 16), U.dp(this, 16) + U.bottomInset(this));
        ctaBtn = U.tvBold(this, "立即开通", 18f, Color.parseColor("#2A1E05"));
        ctaBtn.setGravity(Gravity.CENTER);
        ctaBtn.setBackground(U.gradient(new int[]{GOLD_TOP, GOLD_MID}, 14, this));
        U.tap(ctaBtn, new Runnable() { @Override public void run() { askBuy(); } });
        U.press(ctaBtn);
        bar.addView(ctaBtn, new LinearLayout.LayoutParams(-1, U.dp(this, 56)));
        return bar;
    }

    private void renderCta() {
        // renderCards can run before ctaBar exists only in theory; this guard keeps the method
        // usable at any point.
        if (ctaBtn == null) return;
        // With no plans the button loses its tier and price, and benefits fall back to the first
        // tier's column.
        if (plans.isEmpty()) { ctaBtn.setText("立即开通"); renderRights(0); return; }
        // Clamping with Math.min keeps the index valid even if sel points past a shortened list.
        JSONObject p = plans.get(Math.min(sel, plans.size() - 1));
        String tier = Api.str(p, "tier");
        double price = Api.num(p, "price");
        ctaBtn.setText("立即开通 " + tierTitle(tier) + " · " + (long) price + " 币");
        renderRights(tierIndex(tier));
    }

    /**
     * Returns the index of an exact name match after trimming, then maps the SVIP spellings:
     * "SVIP1" → 1, "SVIP2" → 2, "SVIP3" or "至尊SVIP" → 3. Null, empty or unknown names give 0.
     */
    private int tierIndex(String tier) {
        String t = tier == null ? "" : tier.trim();
        for (int i = 0; i < TIER_NAMES.length; i++) if (TIER_NAMES[i].equals(t)) return i;
        if ("SVIP1".equals(t)) return 1;
        if ("SVIP2".equals(t)) return 2;
        if ("SVIP3".equals(t) || "至尊SVIP".equals(t)) return 3;
        return 0;
    }

    private String tierTitle(String tier) {
        int idx = tierIndex(tier == null ? "" : tier.trim());
        // Clamps the index into TIER_TITLE's range before reading it.
        return TIER_TITLE[Math.max(0, Math.min(TIER_TITLE.length - 1, idx))];
    }

    // ── 数据
    private void loadPlans() {
        Api.get("/api/jy/native-shop/vip", new Api.Cb() {
            @Override public void done(int http, JSONObject body, String err) {
                // A missing body or a missing "items" array leaves plans empty, and renderCards
                // then shows the placeholder. Items that are not JSON objects are skipped.
                JSONArray arr = body == null ? null : body.optJSONArray("items");
                plans.clear();
                if (arr != null) for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null) plans.add(o); }
                // The new list may be shorter than before, so a stale selection goes back to the
                // first card.
                if (sel >= plans.size()) sel = 0;
                renderCards();
            }
        });
    }

    private void loadMe() {
        Api.get("/api/jy/native-me", new Api.Cb() {
            @Override public void done(int http, JSONObject body, String err) {
                // Any failed or empty response leaves the heading and App.me as they were.
                if (http != 200 || body == null) return;
                JSONObject me = body.optJSONObject("me");
                // Accepts the profile either wrapped in a "me" object or at the top level of the
                // body.
                if (me == null) me = body;
                App.me = Api.Person.from(me);
                boolean vip = Api.bool(me, "vip");
                String lvl = Api.str(me, "vip_level");
                String exp = Api.str(me, "vip_expire");
                if (headingBadge != null) { headingBadge.setVisibility(vip && !lvl.isEmpty() ? View.VISIBLE : View.GONE); headingBadge.setText(tierTitle(lvl)); }
                // Only the first ten characters of the expiry string are shown, and only when
                // membership is active and the string is at least that long; otherwise the label
                // is cleared.
                if (headingExp != null) headingExp.setText(vip && exp.length() >= 10 ? exp.substring(0, 10) + " 到期" : "");
                if (balanceTv != null) balanceTv.setText("余额 " + (long) (App.me == null ? 0 : App.me.coins) + " 币");
                // Cards are redrawn so 「当前」 follows the reloaded tier, e.g. after a purchase.
                if (!plans.isEmpty()) renderCards();
            }
        });
    }

    // ── 开通
    private void askBuy() {
        // Does nothing while a purchase is pending, so a second tap cannot start a parallel buy.
        if (plans.isEmpty() || buying) return;
        JSONObject p = plans.get(Math.min(sel, plans.size() - 1));
        final String tier = Api.str(p, "tier");
        final double price = Api.num(p, "price");

        LinearLayout form = U.fullCol(this);
        form.setPadding(U.dp(this, 18), U.dp(this, 6), U.dp(this, 18), 0);

        // 开通时长选择
        LinearLayout tr = U.fullRow(this);
        tr.setGravity(Gravity.CENTER_VERTICAL);
        tr.setPadding(0, U.dp(this, 8), 0, U.dp(this, 8));
        tr.addView(U.tv(this, "时长", 15f, U.T1), new LinearLayout.LayoutParams(0, -2, 1));
        // Starts from the last chosen duration, since days survives between dialogs.
        final TextView dayTv = U.tv(this, dayLabel(days), 14f, U.BRAND);
        dayTv.setPadding(U.dp(this, 8), U.dp(this, 4), 0, U.dp(this, 4));
        tr.addView(dayTv);
        form.addView(tr);
        U.tap(dayTv, new Runnable() { @Override public void run() {
            final String[] opts = {"1 个月", "3 个月", "12 个月"};
            new AlertDialog.Builder(VipActivity.this).setTitle("开通多久？")
                    .setItems(opts, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dl, int which) {
                            // List positions 0, 1 and 2 map to 30, 90 and 365 days.
                            days = (which == 0) ? 30 : (which == 1 ? 90 : 365);
                            dayTv.setText(dayLabel(days));
                            // buyDlg is assigned further down in this method before the dialog is
                            // shown, so it is set by the time a user can open this picker. The
                            // cost is the monthly price scaled by days/30 and cut to a whole
                            // number: price 25 for 365 days gives 304.
                            buyDlg.setMessage((long) (price * days / 30) + " 币，从余额扣");
                        }
                    }).show();
        }});

        final EditText et = new EditText(this);
        et.setHint("6 位支付密码");
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        et.setPadding(U.dp(this, 0), U.dp(this, 10), U.dp(this, 0), U.dp(this, 10));
        form.addView(et);
        TextView bal = U.tv(this, "余额 " + (long) (App.me == null ? 0 : App.me.coins) + " 币", 11.5f, U.T3);
        bal.setPadding(0, U.dp(this, 4), 0, 0);
        form.addView(bal);

        // The message uses the same days/30 scaling as the picker, so both show the same amount
        // for the same choice.
        buyDlg = new AlertDialog.Builder(this)
                .setTitle("开通 " + tierTitle(tier))
                .setMessage((long) (price * days / 30) + " 币，从余额扣")
                .setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认开通", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dl, int which) {
                        String pwd = et.getText().toString().trim();
                        // Only the length is checked here; the input type limits typing to digits.
                        if (pwd.length() != 6) { Toast.makeText(VipActivity.this, "支付密码是 6 位数字", Toast.LENGTH_SHORT).show(); return; }
                        buy(tier, pwd);
                    }
                }).show();
    }

    private void buy(String tier, String pwd) {
        // Set before the request so askBuy stays locked until the callback or the catch clears it.
        buying = true;
        try {
            JSONObject body = new JSONObject();
            // JSONObject.put declares JSONException, which is why the request is built inside try.
            body.put("tier", tier); body.put("days", days); body.put("pwd", pwd);
            Api.post("/api/jy/vip-buy", body, new Api.Cb() {
                @Override public void done(int http, JSONObject json, String err) {
                    // Cleared first, so both the success and failure paths allow another purchase.
                    buying = false;
                    // On success the profile is reloaded, which refreshes the badge, expiry,
                    // balance and the 「当前」 card.
                    if (http == 200) { Toast.makeText(VipActivity.this, "开通成功", Toast.LENGTH_SHORT).show(); loadMe(); }
                    else { Toast.makeText(VipActivity.this, err == null || err.isEmpty() ? "没开通成功" : err, Toast.LENGTH_SHORT).show(); }
                }
            });
        } catch (Exception e) { buying = false; }
    }

    /**
     * Any value other than 90 or 365 is labelled as one month, matching the default of 30.
     */
    private String dayLabel(int d) { return d == 90 ? "3 个月" : (d == 365 ? "12 个月" : "1 个月"); }

    // ── 背景：深色渐变 + 顶部径向光晕
    private static class DarkBg extends Drawable {
        private final Context ctx;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        DarkBg(Context c) { ctx = c; }
        /**
         * Fills the bounds with a dark vertical three-stop gradient, then paints a faint radial
         * glow centred on the top edge over it.
         */
        @Override public void draw(Canvas c) {
            int w = getBounds().width(), h = getBounds().height();
            p.setShader(new LinearGradient(0, 0, 0, h, new int[]{0xFF0B0A10, 0xFF15111F, 0xFF0B0A10}, null, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p);
            // RadialGradient rejects a radius of zero or less, so the radius is kept at least 1
            // for zero-width bounds. Its reach is 90% of the width.
            p.setShader(new RadialGradient(w * 0.5f, 0, Math.max(1f, w * 0.9f), new int[]{0x33261A4A, 0x00000000}, null, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p);
            // The shader is cleared so the next draw starts from a plain paint.
            p.setShader(null);
        }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        /**
         * Reported opaque because the first rectangle covers every pixel of the bounds.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    // ── 会员卡底图（金属感渐变 + 描边）
    private static class GradientDrawableMetal extends Drawable {
        boolean selected = false;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Fills a rounded rectangle, then draws its outline. Selected cards get a diagonal gold
         * gradient and a thicker light border; other cards get a dark vertical gradient and a thin
         * faint gold border.
         */
        @Override public void draw(Canvas c) {
            RectF r = new RectF(0, 0, getBounds().width(), getBounds().height());
            Path path = new Path(); path.addRoundRect(r, 18, 18, Path.Direction.CW);
            // Clipping to the rounded path keeps the gradient fill inside the corners; save and
            // restore drop the clip before the stroke is drawn.
            c.save(); c.clipPath(path);
            if (selected) {
                p.setShader(new LinearGradient(0, 0, r.width(), r.height(), new int[]{GOLD_TOP, GOLD_MID, Color.parseColor("#B98F35")}, null, Shader.TileMode.CLAMP));
            } else {
                p.setShader(new LinearGradient(0, 0, 0, r.height(), new int[]{Color.parseColor("#221E2E"), Color.parseColor("#15121D")}, null, Shader.TileMode.CLAMP));
            }
            c.drawRect(r, p); p.setShader(null);
            c.restore();
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(selected ? 2.5f : 1.2f);
            p.setColor(selected ? 0xFFFFF1C9 : 0x40D9B25C);
            // The outline is inset by 1px so the stroke, centred on the path, is not cut off at
            // the bounds.
            RectF inset = new RectF(1, 1, r.width() - 1, r.height() - 1);
            c.drawRoundRect(inset, 18, 18, p);
            // Style is reset to FILL because the same Paint is reused on the next draw.
            p.setStyle(Paint.Style.FILL);
        }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        /**
         * Reported translucent because the areas outside the rounded corners are left unpainted.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
