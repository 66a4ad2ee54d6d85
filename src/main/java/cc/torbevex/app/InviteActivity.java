/*
 * Builds and runs the invite screen, where a user's invite count is tracked toward a goal and,
 * once the goal is met, a claim can be submitted. onCreate builds a vertical layout, keeps
 * references to the widgets that show changing values, then calls load, which posts to
 * /api/jy/invite-stat and passes the reply to render. The count and the claim fields returned by
 * the server decide both the bottom button's label (updateCta) and its tap action (onCta), which
 * share one priority order. apply posts the claim and then reloads. The nested Drawable and View
 * classes only paint the background, panels, progress bar and chest artwork.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** 「邀请有礼」页：进度与已邀请列表由 /api/jy/invite-stat 驱动，
 *  达标后通过 /api/jy/invite-claim 提交专属靓号申请。 */
public class InviteActivity extends Activity {

    /**
     * Number of invites needed to unlock a claim. It appears in the pill label and the progress
     * labels, and it is the divisor for the bar fraction and the threshold checked in both
     * updateCta and onCta.
     */
    private static final int GOAL = 88;

    /**
     * Only render assigns this, so it always holds the count from the latest invite-stat reply, or
     * 0 after a failed one.
     */
    private int count = 0;          // 邀请人数
    /**
     * Stays true from construction until the first invite-stat callback, so the people panel built
     * in onCreate starts with its loading text.
     */
    private boolean loading = true;
    /**
     * Begins as a dash placeholder. It is replaced by a non-blank trimmed id from App.me, and
     * later by the server's show_id, and it feeds both ccidTv and the share text.
     */
    private String ccid = "—";
    
    /**
     * Overwritten from claim_status on each successful stat reply. apply also sets it to pending
     * locally so the button changes before the reload returns.
     */
    private String claimStatus = "";   // '' | pending | rejected
    private String claimNote = "";
    /**
     * A non-empty value takes priority over every other state in updateCta and onCta. load only
     * writes it when the reply has claimed set to true, so an earlier value is otherwise kept.
     */
    private String claimedNumber = "";

    /**
     * These fields hold the widgets that render and load update after an async reply. Each is null
     * until its panel builder runs, which explains the null checks in those methods.
     */
    private TextView countTv, barCountTv, peopleHint, ctaBtn, ccidTv;
    private ProgressBar bar;
    private LinearLayout listBox;

    /**
     * The panels must be built before load is called, because the reply writes into fields that
     * the panel builders create.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        U.paintTop(this, 0xFF0F2F74);
        // The id is read before progressPanel runs so that ccidTv is created showing it. A null or
        // blank id leaves the dash in place.
        if (App.me != null) { String c = App.me.ccid(); if (c != null && !c.trim().isEmpty()) ccid = c.trim(); }

        LinearLayout root = U.col(this);
        root.setBackground(new InviteBg(this));

        // 顶栏（返回 + 居中标题）
        root.addView(navBar());

        ScrollView scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        LinearLayout body = U.col(this);
        int px = U.dp(this, 16);
        body.setPadding(px, U.dp(this, 6), px, U.dp(this, 24));

        body.addView(medal());
        body.addView(titleBlock());

        ChestView chest = new ChestView(this);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, U.dp(this, 240));
        cp.topMargin = U.dp(this, 4);
        body.addView(chest, cp);

        View prog = progressPanel();
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2);
        pp.topMargin = U.dp(this, 3);
        body.addView(prog, pp);

        View ppl = peoplePanel();
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(-1, -2);
        ll.topMargin = U.dp(this, 12);
        body.addView(ppl, ll);

        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 makes the scroll area take all space between the nav bar and the
        // CTA bar, which keeps the button pinned at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        root.addView(ctaBar());
        setContentView(root);
        load();
    }

    /**
     * The bar's height is 50dp plus the status bar height, so the title and back button sit below
     * the system status area.
     */
    private View navBar() {
        int sbH = U.statusBarHeight(this);
        FrameLayout bar = new FrameLayout(this);
        bar.setLayoutParams(new LinearLayout.LayoutParams(-1, U.dp(this, 50) + sbH));

        TextView title = U.tvMedium(this, "邀请有礼", 19.04f, 0xFFFFFFFF);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new FrameLayout.LayoutParams(-2, -1, Gravity.CENTER));

        FrameLayout back = new FrameLayout(this);
        back.setBackground(U.round(0x24FFFFFF, 16, this));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(U.dp(this, 32), U.dp(this, 32));
        // The top margin of sbH + 9dp centres the 32dp back button within the 50dp strip under the
        // status bar, since (50 - 32) / 2 = 9.
        bp.leftMargin = U.dp(this, 16); bp.topMargin = sbH + U.dp(this, 9); bp.gravity = Gravity.LEFT | Gravity.TOP;
        bar.addView(back, bp);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(U.dp(this, 22), U.dp(this, 22));
        ip.gravity = Gravity.CENTER;
        back.addView(U.icon(this, R.drawable.ic_chevron_left, 22, 0xFFFFFFFF), ip);
        U.tap(back, new Runnable() { public void run() { finish(); } });
        U.press(back);
        return bar;
    }

    private View medal() {
        LinearLayout pill = U.row(this);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(U.dp(this, 12), 0, U.dp(this, 12), 0);
        pill.setBackground(U.gradient(new int[]{0xFF2B6FD6, 0xFF1B4FA8}, 15, this));
        pill.addView(U.icon(this, R.drawable.ic_gift, 13, 0xFFFFFFFF));
        TextView t = U.tv(this, "邀请 " + GOAL + " 人", 12.32f, 0xFFFFFFFF);
        t.setPadding(U.dp(this, 5), 0, 0, 0);
        pill.addView(t);
        // The pill is wrapped in a centred column so that it keeps its content width instead of
        // stretching across the body.
        LinearLayout wrap = U.col(this); wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        wrap.addView(pill, new LinearLayout.LayoutParams(-2, U.dp(this, 30)));
        return wrap;
    }

    private View titleBlock() {
        LinearLayout b = U.col(this); b.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView h = U.tv(this, "邀请好友 开团领靓号", 26.88f, 0xFFFFFFFF);
        h.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        h.setGravity(Gravity.CENTER);
        h.setPadding(0, U.dp(this, 8), 0, 0);
        // 白 → 淡 渐变字
        h.post(new Runnable() { public void run() {
            // The gradient runs from 0 to the text size on the y axis. Clamping to at least 1
            // avoids a zero-length gradient.
            float ts = Math.max(1, h.getPaint().getTextSize());
            h.getPaint().setShader(new LinearGradient(0, 0, 0, ts, 0xFFFFFFFF, 0xFFBFF2FF, Shader.TileMode.CLAMP));
            h.invalidate();
        }});
        b.addView(h);
        TextView sub = U.tv(this, "— 达成邀请目标，解锁专属永久靓号 —", 14.56f, 0xFFA9E7FF);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, U.dp(this, 5), 0, 0);
        b.addView(sub);
        return b;
    }

    /**
     * This builder creates countTv, barCountTv, bar and ccidTv, which render and load rewrite
     * later. Each starts showing 0, an empty bar, or the current id.
     */
    private View progressPanel() {
        LinearLayout panel = U.col(this);
        panel.setPadding(U.dp(this, 14), U.dp(this, 16), U.dp(this, 14), U.dp(this, 18));
        panel.setBackground(darkPanel(20, this));

        TextView title = U.tvBold(this, "团队进度", 22.4f, 0xFFE2F5FF);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.addView(title);

        LinearLayout top = U.row(this); top.setPadding(0, U.dp(this, 14), 0, 0);
        top.addView(U.tv(this, "当前邀请", 14.56f, 0xFFBCDCFF));
        countTv = U.tvBold(this, "0", 22.4f, 0xFFFFFFFF); countTv.setPadding(U.dp(this, 3), 0, 0, 0);
        top.addView(countTv);
        top.addView(U.flex(this));
        top.addView(U.tv(this, "目标 " + GOAL, 14.56f, 0xFFBCDCFF));
        panel.addView(top);

        LinearLayout prog = U.row(this); prog.setPadding(0, U.dp(this, 6), 0, 0);
        barCountTv = U.tvBold(this, "0", 24, 0xFFFFFFFF);
        prog.addView(barCountTv);
        bar = new ProgressBar(this);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, U.dp(this, 8), 1);
        bp.leftMargin = U.dp(this, 8); bp.rightMargin = U.dp(this, 8);
        prog.addView(bar, bp);
        prog.addView(U.tvBold(this, String.valueOf(GOAL), 24, 0xFFFFFFFF));
        panel.addView(prog);

        LinearLayout steps = U.row(this); steps.setPadding(0, U.dp(this, 15), 0, 0);
        String[] lab = {"永久号码", "好友组队", "达标即领"};
        // Three equal-weight tiles share the row. The 9.6dp left margin is added only from the
        // second tile on, so gaps appear between tiles and not before the first.
        for (int i = 0; i < 3; i++) {
            LinearLayout st = U.col(this); st.setGravity(Gravity.CENTER_HORIZONTAL);
            st.setBackground(U.round(0xF2FFFFFF, 10, this));
            TextView t = U.tvMedium(this, lab[i], 14.56f, 0xFF123A72); t.setGravity(Gravity.CENTER_HORIZONTAL);
            st.addView(t);
            View line = new View(this); line.setBackgroundColor(0xFF9FD4F5);
            // Math.max keeps the underline at least 1px thick.
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(U.dp(this, 46), Math.max(1, U.dp(this, 1.5f)));
            lp2.topMargin = U.dp(this, 5);
            st.addView(line, lp2);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, U.dp(this, 47), 1);
            if (i > 0) sp.leftMargin = U.dp(this, 9.6f);
            steps.addView(st, sp);
        }
        panel.addView(steps);

        LinearLayout ccidRow = U.row(this); ccidRow.setGravity(Gravity.CENTER); ccidRow.setPadding(0, U.dp(this, 11), 0, 0);
        ccidRow.addView(U.tv(this, "好友注册时填写你的 CCID：", 12.32f, 0xFFA9D6FF));
        ccidTv = U.tvBold(this, ccid, 12.32f, 0xFF7FF0D0);
        ccidRow.addView(ccidTv);
        ccidRow.addView(U.tv(this, " 才算你的邀请", 12.32f, 0xFFA9D6FF));
        panel.addView(ccidRow);
        return panel;
    }

    /**
     * This builder creates peopleHint and listBox. render replaces the contents of listBox with
     * one row per invited user on every call.
     */
    private View peoplePanel() {
        LinearLayout panel = U.col(this);
        panel.setPadding(U.dp(this, 14), U.dp(this, 14), U.dp(this, 14), U.dp(this, 14));
        panel.setBackground(darkPanel(20, this));

        LinearLayout head = U.row(this);
        TextView t1 = U.tvMedium(this, "已邀请的人", 14.56f, 0xFFCBE6FF);
        head.addView(t1, new LinearLayout.LayoutParams(0, -2, 1));
        peopleHint = U.tv(this, "0 人", 12.32f, 0xFF7FF0D0);
        head.addView(peopleHint);
        panel.addView(head);

        listBox = U.col(this);
        listBox.setPadding(0, U.dp(this, 6), 0, 0);
        panel.addView(listBox);
        // loading is still true during onCreate, so the hint shows the loading text until the
        // first reply arrives.
        peopleHint.setText(loading ? "加载中…" : "0 人");
        return panel;
    }

    private View ctaBar() {
        LinearLayout bar = U.col(this);
        bar.setBackgroundColor(0xFF4FD9CF);
        // U.bottomInset is added to the bottom padding so the 64dp button stays above the bottom
        // system area.
        bar.setPadding(U.dp(this, 16), U.dp(this, 11), U.dp(this, 16), U.dp(this, 16) + U.bottomInset(this));
        ctaBtn = U.tvBold(this, "立即邀请好友", 22.4f, 0xFF08483F);
        ctaBtn.setGravity(Gravity.CENTER);
        ctaBtn.setBackground(U.gradient(new int[]{0xFF6FF2CD, 0xFF3FD8C0}, 14, this));
        ctaBtn.setElevation(U.dp(this, 6));
        U.tap(ctaBtn, new Runnable() { public void run() { onCta(); } });
        U.press(ctaBtn);
        bar.addView(ctaBtn, new LinearLayout.LayoutParams(-1, U.dp(this, 64)));
        return bar;
    }

    /**
     * Labels follow a fixed priority: claimed number, then pending, then rejected, then goal
     * reached, then the default invite text. For example, a count of 90 with status pending still
     * shows the pending label. onCta uses the same order, so the label always matches what a tap
     * will do.
     */
    private void updateCta() {
        if (ctaBtn == null) return;
        if (!claimedNumber.isEmpty()) ctaBtn.setText("已领取靓号 " + claimedNumber);
        else if ("pending".equals(claimStatus)) ctaBtn.setText("已提交，等待客服审核");
        else if ("rejected".equals(claimStatus)) ctaBtn.setText("申请未通过");
        else if (count >= GOAL) ctaBtn.setText("立即申请");
        else ctaBtn.setText("立即邀请好友");
    }

    /**
     * Claimed, pending and rejected states only show a toast. Below the goal a tap opens the share
     * sheet, and only with no claim state and count >= GOAL does it open the confirmation dialog.
     */
    private void onCta() {
        if (!claimedNumber.isEmpty()) { Toast.makeText(this, "你的专属靓号：" + claimedNumber, Toast.LENGTH_LONG).show(); return; }
        if ("pending".equals(claimStatus)) { Toast.makeText(this, "已经提交了，等客服审核就好", Toast.LENGTH_SHORT).show(); return; }
        if ("rejected".equals(claimStatus)) { Toast.makeText(this, claimNote.isEmpty() ? "申请没有通过，不能再申请" : "申请没有通过：" + claimNote, Toast.LENGTH_LONG).show(); return; }
        if (count < GOAL) { share(); return; }
        // The negative button has no listener, so it only dismisses the dialog. The positive
        // button calls apply.
        new AlertDialog.Builder(this)
            .setTitle("申请专属靓号")
            .setMessage("你已邀请 " + count + " 人，达到 " + GOAL + " 人目标。提交后由客服审核，通过后直接给你发 aaa 开头的专属靓号（后三位随机）。")
            .setNegativeButton("再等等", null)
            .setPositiveButton("提交申请", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { apply(); }
            })
            .show();
    }

    /**
     * Posts an empty JSON object. On 200 with a body, the reply either reports an earlier claim
     * with its number or the request becomes pending. Any other result shows the server error, or
     * a generic message when the error is null or empty.
     */
    private void apply() {
        Api.post("/api/jy/invite-claim", new JSONObject(), new Api.Cb() {
            public void done(int code, JSONObject j, String err) {
                if (code == 200 && j != null) {
                    if (j.optBoolean("already")) {
                        claimedNumber = j.optString("number", "");
                        Toast.makeText(InviteActivity.this, "你已经领过靓号：" + claimedNumber, Toast.LENGTH_LONG).show();
                    } else {
                        claimStatus = "pending";
                        Toast.makeText(InviteActivity.this, "已提交，等客服审核", Toast.LENGTH_SHORT).show();
                    }
                    // updateCta shows the local change at once. load then replaces claimStatus and
                    // claimNote with the server's values.
                    updateCta(); load();
                } else {
                    Toast.makeText(InviteActivity.this, (err == null || err.isEmpty()) ? "提交失败，稍后再试" : err, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Sends a plain-text ACTION_SEND through a chooser. Any exception from starting it is
     * swallowed so a failed launch does not end the screen.
     */
    private void share() {
        // 分享文案带上自己的 CCID，好友注册时填写
        Intent it = new Intent(Intent.ACTION_SEND); it.setType("text/plain");
        it.putExtra(Intent.EXTRA_TEXT, "我在用 CC商聊，我的 CCID 是 " + ccid + "，注册时填我的 CCID，一起领靓号。");
        try { startActivity(Intent.createChooser(it, "邀请好友")); } catch (Exception ignored) {}
    }

    private void load() {
        // The id is refreshed from App.me on each load, so a change there reaches ccidTv before
        // the request is even sent.
        if (App.me != null) { String c = App.me.ccid(); if (c != null && !c.trim().isEmpty()) ccid = c.trim(); if (ccidTv != null) ccidTv.setText(ccid); }
        Api.post("/api/jy/invite-stat", new JSONObject(), new Api.Cb() {
            public void done(int code, JSONObject j, String err) {
                // Cleared before either branch, so render shows the empty-list message rather than
                // the loading text.
                loading = false;
                if (code == 200 && j != null) {
                    int c = j.optInt("count", 0);
                    String sid = j.optString("show_id", "");
                    // A non-blank show_id from the server overrides the id taken from App.me.
                    if (sid != null && !sid.trim().isEmpty()) { ccid = sid.trim(); if (ccidTv != null) ccidTv.setText(ccid); }
                    claimStatus = j.optString("claim_status", "");
                    claimNote = j.optString("claim_note", "");
                    // claimed_number is read only when claimed is true, so an empty or missing
                    // flag leaves claimedNumber unchanged.
                    if (j.optBoolean("claimed")) claimedNumber = j.optString("claimed_number", "");
                    render(c, j.optJSONArray("items"));
                } else {
                    // On any failure the screen shows 0 invites and an empty list. The claim
                    // fields keep their previous values.
                    render(0, null);
                }
            }
        });
    }

    /**
     * Sets count, refreshes the button, writes both counters, the bar fraction and the hint, then
     * rebuilds the list.
     */
    private void render(int c, JSONArray items) {
        count = c; updateCta();
        if (countTv != null) countTv.setText(String.valueOf(c));
        if (barCountTv != null) barCountTv.setText(String.valueOf(c));
        // Float division gives the fill fraction, capped at full. For example, 44 invites gives
        // 44/88 = 0.5, and 100 invites gives 1.14, which is capped to 1.
        if (bar != null) bar.setPercent(Math.min(1f, c / (float) GOAL));
        if (peopleHint != null) peopleHint.setText(c + " 人");

        if (listBox == null) return;
        // Clearing first keeps repeated loads, such as the one after apply, from stacking
        // duplicate rows.
        listBox.removeAllViews();
        if (items == null || items.length() == 0) {
            TextView e = U.tv(this, loading ? "加载中…" : "还没有人通过你的 CCID 注册", 12.32f, 0xFFA9D6FF);
            e.setGravity(Gravity.CENTER);
            e.setPadding(0, U.dp(this, 12), 0, U.dp(this, 12));
            listBox.addView(e, new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        // Entries that are not JSON objects are skipped without adding a row.
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            String nick = Api.str(o, "nickname");
            // The name falls back from nickname to show_id, then to a fixed default when both are
            // empty.
            if (nick.isEmpty()) nick = Api.str(o, "show_id");
            if (nick.isEmpty()) nick = "新用户";
            // A timestamp such as YYYY-MM-DDThh:mm:ss becomes YYYY-MM-DD hh:mm:ss after the
            // replace. The cut then keeps only the first 10 characters, YYYY-MM-DD.
            String date = Api.str(o, "created").replace("T", " ");
            if (date.length() > 10) date = date.substring(0, 10);
            LinearLayout row = U.row(this);
            row.setMinimumHeight(U.dp(this, 36));
            row.addView(U.tv(this, nick, 13.5f, 0xFFFFFFFF), new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(U.tv(this, date, 12f, 0xFFA9D6FF));
            listBox.addView(row);
            // Dividers are added between rows but not after the final index.
            if (i < items.length() - 1) {
                View div = new View(this); div.setBackgroundColor(0x1FFFFFFF);
                listBox.addView(div, new LinearLayout.LayoutParams(-1, Math.max(1, U.dp(this, 0.5f))));
            }
        }
    }

    /** 渐变圆角 + 描边的暗卡片（进度/人群面板共用）。 */
    private static Drawable darkPanel(float dpRadius, Context c) {
        // Drawing happens in layers: clip to a rounded rect, fill it with a vertical translucent
        // gradient, then stroke a border. setAlpha and setColorFilter are no-ops.
        return new Drawable() {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas canvas) {
                RectF r = new RectF(0, 0, getBounds().width(), getBounds().height());
                float rad = U.dp(c, dpRadius);
                Path pa = new Path(); pa.addRoundRect(r, rad, rad, Path.Direction.CW);
                // Clipping to the rounded path gives the plain drawRect fill its rounded corners.
                canvas.save(); canvas.clipPath(pa);
                p.setShader(new LinearGradient(0, 0, 0, r.height(), withAlpha(0x0C2C68, 0.72f), withAlpha(0x092252, 0.84f), Shader.TileMode.CLAMP));
                canvas.drawRect(r, p); p.setShader(null); canvas.restore();
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1, U.dp(c, 1)));
                p.setColor(withAlpha(0x78BEFF, 0.35f));
                // Insetting the rect by half a pixel keeps a 1px stroke fully inside the bounds.
                canvas.drawRoundRect(new RectF(0.5f, 0.5f, r.width()-0.5f, r.height()-0.5f), rad, rad, p);
                // The paint is reused on every draw, so its style is put back to FILL for the next
                // fill pass.
                p.setStyle(Paint.Style.FILL);
            }
            @Override public void setAlpha(int a){} @Override public void setColorFilter(ColorFilter c){}
            @Override public int getOpacity(){ return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Paints a five-stop vertical gradient whose first colour matches the value passed to
     * U.paintTop and whose last colour matches the CTA bar background. A radial glow then fades
     * out from the top centre over 470dp.
     */
    private static class InviteBg extends Drawable {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Context c;
        InviteBg(Context c) { this.c = c; }
        @Override public void draw(Canvas canvas) {
            int w = getBounds().width(), h = getBounds().height();
            p.setShader(new LinearGradient(0,0,0,h, new int[]{0xFF0F2F74,0xFF114A9E,0xFF1673BD,0xFF2EA7CF,0xFF4FD9CF}, new float[]{0f,0.32f,0.58f,0.78f,1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0,0,w,h,p);
            p.setShader(new RadialGradient(w/2f, 0, U.dp(c,470), new int[]{withAlpha(0x1B4FA8,1f), withAlpha(0x1B4FA8,0f)}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0,0,w,h,p); p.setShader(null);
        }
        @Override public void setAlpha(int a){} @Override public void setColorFilter(ColorFilter c){}
        /**
         * Reports OPAQUE because every base gradient colour has full alpha and the fill covers the
         * whole bounds.
         */
        @Override public int getOpacity(){ return PixelFormat.OPAQUE; }
    }

    /**
     * Draws a track as a full-width pill in 28% white, then a gradient fill of width w * percent.
     * Both use radius h/2 for round ends.
     */
    private static class ProgressBar extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); private float percent = 0f;
        ProgressBar(Context c) { super(c); }
        /**
         * Values are clamped to the range 0..1, so callers may pass out-of-range fractions.
         */
        void setPercent(float v) { percent = Math.max(0, Math.min(1, v)); invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), rr = h / 2f;
            p.setShader(null); p.setColor(withAlpha(0xFFFFFF, 0.28f));
            canvas.drawRoundRect(new RectF(0,0,w,h), rr, rr, p);
            float fw = Math.max(0, w * percent);
            // At zero the fill is skipped. The gradient end uses at least 1 so the shader is never
            // zero length.
            if (fw > 0f) {
                p.setShader(new LinearGradient(0,0,Math.max(fw,1),0,0xFF6FF2CD,0xFF3FD8C0,Shader.TileMode.CLAMP));
                canvas.drawRoundRect(new RectF(0,0,fw,h), rr, rr, p); p.setShader(null);
            }
        }
    }

    /**
     * All artwork is laid out on a 390 by 240 reference grid and scaled by sx and sy, which onDraw
     * recomputes from the current size on every draw.
     */
    private static class ChestView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG), txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path pa = new Path(); private float sx, sy;
        ChestView(Context c) { super(c); txt.setTextAlign(Paint.Align.CENTER); txt.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); }
        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // For example, a 780px-wide view gives sx = 2, so the reference x of 195 lands at
            // 390px, the horizontal centre.
            sx = w / 390f; sy = h / 240f;
            p.setShader(new RadialGradient(sx*195, sy*141, sx*105, new int[]{withAlpha(0x82F0FF,0.50f), withAlpha(0x82F0FF,0f)}, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(sx*195, sy*141, sx*105, p); p.setShader(null);
            sparkle(canvas,10,117,52); sparkle(canvas,10,271,38); sparkle(canvas,8,91,170);
            dot(canvas,77,92,0xFFB37A,0xFF7A59); dot(canvas,283,76,0x8FD3FF,0x3C7FF0); dot(canvas,267,150,0xC9A7FF,0x7B5CF0);

            // The card is tilted -9 degrees about its own centre, since (126 + 264) / 2 = 195 and
            // (54 + 137) / 2 = 95.5.
            canvas.save(); canvas.rotate(-9, sx*195, sy*95.5f);
            RectF rs = new RectF(126*sx,54*sy,264*sx,137*sy); float rr = U.dp(getContext(), 12);
            p.setShader(new LinearGradient(0,rs.top,0,rs.bottom,0xFFFFFFFF,0xFFDFF3FF,Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rs, rr, rr, p); p.setShader(null);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(2, U.dp(getContext(), 2)));
            p.setColor(0xFFBFE6FF); canvas.drawRoundRect(rs, rr, rr, p); p.setStyle(Paint.Style.FILL);
            txt.setColor(0xFF1A5FAE); txt.setTextSize(U.dp(getContext(), 14.56f));
            canvas.drawText("6/7/8位", rs.centerX(), rs.centerY() - U.dp(getContext(),3), txt);
            canvas.drawText("永久靓号", rs.centerX(), rs.centerY() + U.dp(getContext(),15), txt);
            canvas.restore();

            // The chest body starts at y 122, above the card's bottom at 137. It is drawn after
            // restore, so it covers the lower edge of the tilted card.
            RectF body = new RectF(106*sx,122*sy,284*sx,166*sy); float br = U.dp(getContext(), 12);
            p.setShader(new LinearGradient(0,body.top,0,body.bottom,new int[]{0xFF93D2FF,0xFF4A90E2,0xFF2F6FC0},new float[]{0f,0.6f,1f},Shader.TileMode.CLAMP));
            canvas.drawRoundRect(body, br, br, p); p.setShader(null);
            RectF base = new RectF(110*sx,158*sy,280*sx,236*sy); float baseR = U.dp(getContext(), 10);
            p.setShader(new LinearGradient(0,base.top,0,base.bottom,new int[]{0xFF5AA2EA,0xFF2C66B6,0xFF1F4C92},new float[]{0f,0.6f,1f},Shader.TileMode.CLAMP));
            canvas.drawRoundRect(base, baseR, baseR, p); p.setShader(null);
            RectF lock = new RectF(182*sx,172*sy,208*sx,194*sy); float lr = U.dp(getContext(), 5);
            p.setShader(new LinearGradient(0,lock.top,0,lock.bottom,0xFFFFE9A8,0xFFE8B64A,Shader.TileMode.CLAMP));
            canvas.drawRoundRect(lock, lr, lr, p); p.setShader(null);
            // The highlight centre is shifted up and left by (5, 6) from the coin centre, with
            // radius 22 against the coin's 15, which leaves the coin mostly light with a darker
            // lower right.
            p.setShader(new RadialGradient(275*sx-5*sx,178*sy-6*sy,22*sx,new int[]{0xFFFFF3B0,0xFFE9B93F},null,Shader.TileMode.CLAMP));
            canvas.drawCircle(275*sx,178*sy,15*sx,p); p.setShader(null);
            txt.setColor(0xFF8A6413); txt.setTextSize(U.dp(getContext(), 16.8f));
            canvas.drawText("¥", 275*sx, 178*sy + U.dp(getContext(),6), txt);
        }
        /**
         * s is a diameter in reference units, so the radius drawn is s * sx / 2.
         */
        private void sparkle(Canvas canvas, float s, float x, float y) { p.setColor(withAlpha(0xA8F4FF,1f)); canvas.drawCircle(x*sx,y*sy,s*sx/2f,p); }
        /**
         * Draws a circle of radius 17 reference units with a diagonal two-colour gradient and a
         * white outline, then restores the FILL style for the shared paint.
         */
        private void dot(Canvas canvas, float x, float y, int a, int b) {
            float r = 17*sx;
            p.setShader(new LinearGradient(x*sx-r,y*sy-r,x*sx+r,y*sy+r,withAlpha(a,1f),withAlpha(b,1f),Shader.TileMode.CLAMP));
            canvas.drawCircle(x*sx,y*sy,r,p); p.setShader(null);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(2, U.dp(getContext(), 2))); p.setColor(0xFFFFFFFF);
            canvas.drawCircle(x*sx,y*sy,r,p); p.setStyle(Paint.Style.FILL);
        }
    }

    /** 0xRRGGBB + alpha(0..1) → ARGB。 */
    private static int withAlpha(int rgb, float a) {
        // The top byte of rgb is ignored and alpha is rounded. For example, withAlpha(0x82F0FF,
        // 0.5f) gives alpha round(127.5) = 128.
        return Color.argb(Math.round(a * 255f), (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
    }
}
