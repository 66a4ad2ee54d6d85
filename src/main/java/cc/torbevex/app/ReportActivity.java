/*
 * Builds the report screen inside BaseAct's fill hook: a sideways-scrolling row of reason chips,
 * an optional details box, an optional contact box and a submit button. The target's name and
 * showId come from intent extras. Chip taps set picked, and the submit handler reads it to build
 * one content line. That line is posted to the appeal endpoint together with the contact and
 * show_id. A 200 reply shows a tip and closes the screen; any other reply shows the server's
 * message or a fallback.
 */
package cc.torbevex.app;

import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/*
 * 投诉举报：原因列表（默认「骚扰辱骂」）+ 补充说明 +
 * 联系方式，提交走 /api/jy/appeal，对象与原因写进 content。
 */
public class ReportActivity extends BaseAct {

    /**
     * Order matters: picked indexes this array, and index 0 is both the default reason and the
     * chip drawn highlighted at first.
     */
    private final String[] reasons = {"骚扰辱骂", "诈骗欺诈", "色情低俗", "违法内容", "其他"};
    /**
     * Starts at 0 so it agrees with chip 0 being painted as selected when the row is built.
     */
    private int picked = 0;
    /**
     * Filled in the same order as reasons, so chips.get(j) is the chip for reasons[j]; the tap
     * handler relies on that to repaint.
     */
    private final List<TextView> chips = new ArrayList<>();

    @Override protected String title() { return "投诉举报"; }

    @Override protected void fill(LinearLayout root) {
        // Either extra may be null; a null name shows a generic label, and both become empty
        // strings inside the submitted content.
        String name = getIntent().getStringExtra("name");
        String showId = getIntent().getStringExtra("showId");

        TextView who = U.tv(this, "举报 " + (name == null ? "这个用户" : name), 16, U.T1);
        who.setPadding(U.dp(this, 18), U.dp(this, 16), U.dp(this, 18), U.dp(this, 8));
        root.addView(who);

        // 原因：横向可滑 chip
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout chipsRow = U.row(this);
        chipsRow.setPadding(U.dp(this, 14), 0, U.dp(this, 14), 0);
        for (int i = 0; i < reasons.length; i++) {
            final int idx = i;
            TextView c = U.tv(this, reasons[i], 13, Color.WHITE);
            c.setPadding(U.dp(this, 14), U.dp(this, 8), U.dp(this, 14), U.dp(this, 8));
            // The first paint hard-codes index 0 as selected, which must match the initial value
            // of picked.
            c.setBackground(U.round(i == 0 ? U.BRAND : U.CARD, 16, this));
            c.setTextColor(i == 0 ? Color.WHITE : U.T1);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = U.dp(this, 8);
            U.tap(c, () -> {
                picked = idx;
                // Every chip is repainted on each tap, so exactly one stays highlighted; by the
                // time a tap can run, fill has returned and the list is complete.
                for (int j = 0; j < chips.size(); j++) {
                    TextView cj = chips.get(j);
                    cj.setBackground(U.round(j == idx ? U.BRAND : U.CARD, 16, this));
                    cj.setTextColor(j == idx ? Color.WHITE : U.T1);
                }
            });
            chips.add(c);
            chipsRow.addView(c, lp);
        }
        hs.addView(chipsRow);
        root.addView(hs);

        // 补充说明
        LinearLayout detBox = SS.card(this);
        detBox.setPadding(U.dp(this, 14), U.dp(this, 10), U.dp(this, 14), U.dp(this, 10));
        EditText detail = new EditText(this);
        detail.setHint("补充说明（选填）");
        detail.setMinLines(4);
        detail.setGravity(Gravity.TOP);
        detail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        detBox.addView(detail);
        root.addView(detBox);

        // 联系方式
        LinearLayout ctBox = SS.card(this);
        ctBox.setPadding(U.dp(this, 14), U.dp(this, 4), U.dp(this, 14), U.dp(this, 4));
        EditText contact = new EditText(this);
        contact.setHint("联系方式（选填）");
        contact.setSingleLine(true);
        contact.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        ctBox.addView(contact);
        root.addView(ctBox);

        TextView submit = U.tv(this, "提交举报", 15, Color.WHITE);
        submit.setGravity(Gravity.CENTER);
        submit.setBackground(U.round(U.BRAND, 12, this));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, U.dp(this, 50));
        slp.setMargins(U.dp(this, 14), U.dp(this, 20), U.dp(this, 14), 0);
        U.tap(submit, () -> {
            String det = detail.getText().toString().trim();
            String reason = reasons[picked];
            String target = name == null ? "" : name;
            String sid = showId == null ? "" : showId;
            // Example: reason index 1, name "A", showId "123" and detail "x" give "[诈骗欺诈]
            // 举报对象：A（123），x"; an empty detail drops the comma and text after it.
            String content = "[" + reason + "] 举报对象：" + target + "（" + sid + "）"
                    + (det.isEmpty() ? "" : "，" + det);
            try {
                JSONObject b = new JSONObject();
                b.put("content", content);
                b.put("contact", contact.getText().toString().trim());
                // show_id is also sent as its own field, as an empty string when the extra is
                // absent.
                b.put("show_id", showId != null ? showId : "");
                Api.post("/api/jy/appeal", b, (code, o, raw) -> {
                    if (code == 200) { SS.tip(this, "已提交，我们会核实处理"); finish(); }
                    else {
                        // The parsed body o may be null, and then the fixed fallback text is
                        // shown.
                        String em = o == null ? "" : Api.str(o, "message");
                        SS.tip(this, em.isEmpty() ? "提交失败，稍后再试" : em);
                    }
                });
            } catch (Exception e) { /* ignore */ }
        });
        root.addView(submit, slp);

        root.addView(U.spacer(this, 30));
    }
}
