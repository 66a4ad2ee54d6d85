/*
 * Builds the wallet screen in fill: a bills entry row, a balance card, amount chips with a custom
 * field, and a pay button. loadMe replaces App.me and re-renders the balance, and loadLastBill
 * swaps the row's hint for the newest bill. The chosen amount lives in picked and in the custom
 * field. renderPicked and currentAmount read both, and non-empty custom text wins. doTopup,
 * guarded by paying, gets a support conversation from Api.kefu, posts the order with that
 * conversation and amount, and opens ChatActivity on success.
 */
package cc.torbevex.app;

import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的钱包：账单明细入口条 · 深青余额卡 · 充值金额选择（常用额度或自定义）→ 取客服会话，
 * POST /api/jy/topup-order 提交充值单 → 跳到与客服的会话。
 */
public class WalletActivity extends BaseAct {
    /**
     * These coin values label the chips and also set the size of the chips array and the chip
     * grid.
     */
    private static final int[] PACKS = {10, 20, 30, 50, 100, 200, 500}; // 常用额度

    private TextView amountView, hintView, payBtn;
    /**
     * chips[i] is the view for PACKS[i]. The entries are null until fill creates them, which
     * renderPicked checks.
     */
    private final TextView[] chips = new TextView[PACKS.length];
    private EditText customInput;
    private int picked = 0;            // 0=仅用自定义金额；否则 = PACKS 里的一个
    private boolean hide = false;      // 是否隐藏余额数字
    /**
     * Set once doTopup starts a request and cleared on each later exit path, so repeat taps are
     * ignored while a request is open.
     */
    private boolean paying = false;

    @Override protected String title() { return "我的钱包"; }

    @Override protected void fill(LinearLayout root) {
        root.setBackgroundColor(U.BG);
        // —— 账户明细入口条 ——
        LinearLayout acc = U.row(this);
        acc.setBackground(U.round(U.CARD, 16, this));
        acc.setPadding(U.dp(this, 16), U.dp(this, 14), U.dp(this, 16), U.dp(this, 14));
        LinearLayout.LayoutParams accLp = new LinearLayout.LayoutParams(-1, -2);
        accLp.setMargins(U.dp(this, 16), U.dp(this, 12), U.dp(this, 16), 0);
        root.addView(acc, accLp);
        acc.addView(U.icon(this, R.drawable.ic_wallet, 18, U.T2));
        LinearLayout accTxt = U.col(this);
        accTxt.setPadding(U.dp(this, 12), 0, 0, 0);
        accTxt.addView(U.tvMedium(this, "账单明细", 16.8f, U.T1));
        hintView = U.tv(this, "转账 · 充值 · 靓号 · 会员", 12.32f, U.T2);
        hintView.setPadding(0, U.dp(this, 3), 0, 0);
        accTxt.addView(hintView);
        acc.addView(accTxt, new LinearLayout.LayoutParams(0, -2, 1));
        acc.addView(U.icon(this, R.drawable.ic_chevron_right, 18, U.T3));
        U.tap(acc, new Runnable() { public void run() { startActivity(new Intent(WalletActivity.this, BillsActivity.class)); } });
        U.press(acc);

        // —— 余额卡：大圆角、青色渐变、账户余额 + 隐藏眼 + 大号余额 + 单位 ——
        LinearLayout card = U.col(this);
        int c1 = Color.parseColor("#0F9D8A"), c2 = Color.parseColor("#17B39A"), c3 = Color.parseColor("#4FD3B6");
        card.setBackground(U.gradient(new int[]{c1, c2, c3}, 16, this));
        card.setPadding(U.dp(this, 20), U.dp(this, 20), U.dp(this, 20), U.dp(this, 20));
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
        cardLp.setMargins(U.dp(this, 16), U.dp(this, 14), U.dp(this, 16), 0);
        root.addView(card, cardLp);

        LinearLayout cardTop = U.row(this);
        TextView balLbl = U.tv(this, "账户余额", 14, Color.parseColor("#D9FFFFFF"));
        cardTop.addView(balLbl, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView eye = U.icon(this, R.drawable.ic_eye, 18, Color.parseColor("#EBFFFFFF"));
        cardTop.addView(eye);
        card.addView(cardTop);
        // The eye toggles the mask, and renderAmount re-reads App.me, so the latest balance is
        // masked or shown.
        U.tap(eye, new Runnable() { public void run() { hide = !hide; renderAmount(); } });

        LinearLayout cardNum = U.row(this);
        cardNum.setPadding(0, U.dp(this, 4), 0, 0);
        amountView = U.tvMedium(this, "0.00", 35, Color.WHITE);
        cardNum.addView(amountView);
        TextView unit = U.tvMedium(this, "币", 17, Color.parseColor("#E6FFFFFF"));
        unit.setPadding(U.dp(this, 6), 0, 0, 0);
        cardNum.addView(unit);
        card.addView(cardNum);

        // —— 充值金额 ——
        TextView amtLbl = U.tvMedium(this, "充值金额", 15, U.T1);
        LinearLayout.LayoutParams lbLp = new LinearLayout.LayoutParams(-1, -2);
        lbLp.setMargins(U.dp(this, 20), U.dp(this, 18), U.dp(this, 20), 0);
        root.addView(amtLbl, lbLp);

        LinearLayout chipBox = U.col(this);
        LinearLayout.LayoutParams chipBoxLp = new LinearLayout.LayoutParams(-1, -2);
        chipBoxLp.setMargins(U.dp(this, 16), U.dp(this, 12), U.dp(this, 16), 0);
        root.addView(chipBox, chipBoxLp);
        // Three rows of three give nine slots for seven packs. The index is r*3+cIdx, so r=2,
        // cIdx=0 gives 6, the 500 chip. Slots 7 and 8 become empty views with the same weight, so
        // the last chip keeps a third of the width.
        for (int r = 0; r < 3; r++) {                                   // 7 项 → 3 排（3,3,1）
            LinearLayout row = U.row(this);
            if (r > 0) {
                LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(-1, -2);
                rLp.topMargin = U.dp(this, 10);
                row.setLayoutParams(rLp);
            }
            for (int cIdx = 0; cIdx < 3; cIdx++) {
                int i = r * 3 + cIdx;
                LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(0, U.dp(this, 46), 1);
                if (cIdx > 0) cLp.leftMargin = U.dp(this, 10);
                if (i >= PACKS.length) { row.addView(new View(this), cLp); continue; }
                final int coins = PACKS[i];
                TextView chip = U.tvMedium(this, coins + " 币", 15, U.T1);
                chip.setGravity(Gravity.CENTER);
                chip.setBackground(U.roundStroke(U.CARD, U.LINE, 14, 1, this));
                chips[i] = chip;
                row.addView(chip, cLp);
                U.tap(chip, new Runnable() {
                    // Clearing the custom text fires afterTextChanged with empty text, which keeps
                    // the picked value just set.
                    public void run() { picked = coins; customInput.setText(""); customInput.clearFocus(); renderPicked(); }
                });
                U.press(chip);
            }
            chipBox.addView(row);
        }

        // —— 自定义金额 ——
        LinearLayout customRow = U.row(this);
        customRow.setBackground(U.round(U.CARD, 14, this));
        customRow.setPadding(U.dp(this, 14), 0, U.dp(this, 14), 0);
        LinearLayout.LayoutParams cusLp = new LinearLayout.LayoutParams(-1, U.dp(this, 46));
        cusLp.setMargins(U.dp(this, 16), U.dp(this, 10), U.dp(this, 16), 0);
        root.addView(customRow, cusLp);
        customRow.addView(U.tv(this, "自定义", 14.56f, U.T2));
        customInput = new EditText(this);
        customInput.setHint("输入充值金额");
        // Decimals may be typed; currentAmount rounds them to whole coins.
        customInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        customInput.setBackground(null);
        customInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.56f);
        customInput.setTextColor(U.T1);
        customInput.setHintTextColor(U.T3);
        customInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        customInput.setPadding(U.dp(this, 10), 0, 0, 0);
        customRow.addView(customInput, new LinearLayout.LayoutParams(0, -1, 1));
        TextView customUnit = U.tv(this, "币", 14.56f, U.T2);
        customUnit.setPadding(U.dp(this, 6), 0, 0, 0);
        customRow.addView(customUnit);
        customInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int a) {}
            public void afterTextChanged(Editable s) {
                // Clearing the field, including the setText("") from a chip tap, keeps picked as it
                // is, so the chip just tapped stays picked; the button follows either way.
                if (s.toString().trim().isEmpty()) { renderPicked(); return; }
                // Once picked is zeroed, clearing the field later leaves no chip picked, so
                // currentAmount returns 0 until a chip is tapped.
                picked = 0;                                  // 输入即切到自定义，chip 取消高亮
                renderPicked();
            }
        });

        // —— 立即充值 ——
        payBtn = U.tvMedium(this, "立即充值", 16, Color.WHITE);
        payBtn.setGravity(Gravity.CENTER);
        payBtn.setBackground(U.round(U.BRAND, 12, this));
        LinearLayout.LayoutParams payLp = new LinearLayout.LayoutParams(-1, U.dp(this, 50));
        payLp.setMargins(U.dp(this, 16), U.dp(this, 14), U.dp(this, 16), 0);
        root.addView(payBtn, payLp);
        U.tap(payBtn, new Runnable() { public void run() { doTopup(); } });
        U.press(payBtn);

        TextView note = U.tv(this, "充值比例 1 : 1 · 余额可用于买靓号、开会员", 12.32f, U.T3);
        note.setGravity(Gravity.CENTER);
        note.setPadding(0, U.dp(this, 8), 0, 0);
        root.addView(note);

        // Sets the initial button text. The two loads fill the balance and hint when their
        // responses arrive.
        renderPicked();
        loadMe();
        loadLastBill();
    }

    /**
     * Refetches the balance whenever the screen comes back to the foreground, such as after
     * leaving the chat or bills screens.
     */
    @Override protected void onResume() { super.onResume(); loadMe(); }

    /** 拉最新余额：写入 App.me 后刷新余额显示。 */
    private void loadMe() {
        Api.get("/api/jy/native-me", new Api.Cb() {
            public void done(int code, JSONObject j, String err) {
                if (code == 200 && j != null) {
                    JSONObject m = j.optJSONObject("me");
                    // The user object may be nested under "me" or be the response itself.
                    // Replacing App.me also changes what VipRights.of reads.
                    App.me = Api.Person.from(m != null ? m : j);
                    renderAmount();
                }
            }
        });
    }

    /** 拉最近一笔账单，把副标题从「转账 · 充值 · 靓号 · 会员」换成真实最近一笔。 */
    private void loadLastBill() {
        try {
            JSONObject body = new JSONObject();
            body.put("page", 1);
            // Only the first item of the page is used below.
            body.put("perPage", 5);
            Api.post("/api/jy/bills", body, new Api.Cb() {
                public void done(int code, JSONObject j, String err) {
                    if (code != 200 || j == null) return;
                    JSONArray items = j.optJSONArray("items");
                    if (items == null || items.length() == 0) return;
                    // The first item is treated as the most recent bill.
                    JSONObject last = items.optJSONObject(0);
                    if (last == null) return;
                    String t = Api.str(last, "title");
                    // An empty title falls back to the label for the bill kind.
                    if (t.isEmpty()) t = BillsActivity.kindLabel(Api.str(last, "kind"));
                    double amt = Api.num(last, "amount");
                    // Only positive amounts get a "+"; negatives carry their own minus from
                    // formatting. So 20 shows "+20.00", -5 shows "-5.00" and 0 shows "0.00".
                    hintView.setText("最近：" + t + " " + (amt > 0 ? "+" : "") + money(amt));
                }
            });
        } catch (Exception ignored) {}
    }

    private void renderAmount() {
        // Returns early if the views are not built yet, for example when a response arrives before
        // fill.
        if (amountView == null) return;
        double coins = App.me == null ? 0 : App.me.coins;
        amountView.setText(hide ? "****" : money(coins));
    }

    private void renderPicked() {
        for (int i = 0; i < PACKS.length; i++) {
            if (chips[i] == null) continue;
            // A chip is highlighted only when it equals picked and the custom field is empty, so
            // typed text un-highlights every chip.
            boolean on = (picked == PACKS[i]) && customInput != null
                    && customInput.getText().toString().trim().isEmpty();
            chips[i].setTextColor(on ? Color.WHITE : U.T1);
            chips[i].setBackground(on
                ? U.gradient(new int[]{Color.parseColor("#2F6BFF"), Color.parseColor("#5B8CFF")}, 14, this)
                : U.roundStroke(U.CARD, U.LINE, 14, 1, this));
        }
        // The button shows the amount when it is positive, for example "立即充值 50 币".
        int amt = currentAmount();
        if (payBtn != null)
            payBtn.setText(amt > 0 ? "立即充值 " + amt + " 币" : "立即充值");
    }

    private int currentAmount() {
        String custom = customInput == null ? "" : customInput.getText().toString().trim();
        if (!custom.isEmpty()) {
            // Custom text is parsed as a double and rounded to a whole coin: "12.5" gives 13 and
            // "0.4" gives 0. Non-positive or unparseable text, such as ".", gives 0.
            try { double v = Double.parseDouble(custom); return v > 0 ? (int) Math.round(v) : 0; }
            catch (Exception e) { return 0; }
        }
        // With no custom text, the chip value is used, or 0 if none is picked.
        return picked;
    }

    /** 提交充值单：取客服会话 → POST topup-order → 跳到客服会话。 */
    private void doTopup() {
        if (paying) return;
        final int amount = currentAmount();
        if (amount <= 0) { toast("先选一个充值金额"); return; }
        // 100000 itself is accepted; only larger amounts are refused.
        if (amount > 100000) { toast("单笔最多充 10 万"); return; }
        paying = true;
        // This label stays until a renderPicked call on one of the exit paths restores the amount
        // text.
        payBtn.setText("正在提交…");
        Api.kefu(new Api.ConvCb() {
            public void done(final String conv, final String title) {
                // An empty conversation id means no support conversation is available, so the
                // guard and label are reset.
                if (conv.isEmpty()) {
                    paying = false;
                    renderPicked();
                    toast("客服暂时联系不上，稍后再试");
                    return;
                }
                try {
                    JSONObject body = new JSONObject();
                    body.put("conv", conv);
                    // The amount is sent as whole coins, as computed by currentAmount.
                    body.put("amount", amount);
                    Api.post("/api/jy/topup-order", body, new Api.Cb() {
                        public void done(int code, JSONObject jj, String err) {
                            // The guard and label are reset before the status check, so a failed
                            // order can be retried at once.
                            paying = false;
                            if (payButton() != null) renderPicked();
                            // Only status 200 counts as success. A server error message is shown
                            // when present, otherwise a generic one.
                            if (code != 200) {
                                toast(err == null || err.isEmpty() ? "充值单没提交成功，再试一次" : err);
                                return;
                            }
                            toast("充值单已发给官方客服，等 TA 确认到账");
                            // The support conversation id and its title go to ChatActivity as
                            // extras.
                            Intent i = new Intent(WalletActivity.this, ChatActivity.class);
                            i.putExtra("conv", conv);
                            i.putExtra("title", title);
                            startActivity(i);
                        }
                    });
                } catch (Exception e) {
                    // A failure building the request body resets the guard and label the same way
                    // a failed response does.
                    paying = false;
                    renderPicked();
                    toast("充值单没提交成功，再试一次");
                }
            }
        });
    }

    private View payButton() { return payBtn; }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /** 余额口径统一 2 位小数。 */
    static String money(double v) { return String.format(Locale.CHINA, "%.2f", v); }
}
