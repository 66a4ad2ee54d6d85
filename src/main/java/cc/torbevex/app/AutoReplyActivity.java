/*
 * Lets the user turn an automatic reply on or off and edit its text, with both kept in Prefs.
 */
package cc.torbevex.app;

import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 自动回复设置。开着的时候，第一条消息进来自动回一句。 */
public class AutoReplyActivity extends BaseAct {
    @Override protected String title() { return "自动回复"; }

    @Override protected void fill(LinearLayout body) {
        SS.section(this, body, "开关");
        LinearLayout a = SS.card(this);
        a.addView(SS.switchCell(this, "开启自动回复", "别人发消息给你，自动回一句",
            Prefs.autoReply(this), new SS.SwitchCb() {
                // The switch writes to Prefs on each toggle, with no separate save step.
                public void on(boolean v) { Prefs.setAutoReply(AutoReplyActivity.this, v); }
            }));
        body.addView(a);

        SS.section(this, body, "回复内容");
        LinearLayout b = SS.card(this);
        b.setPadding(U.dp(this, 16), U.dp(this, 12), U.dp(this, 16), U.dp(this, 12));
        final EditText et = new EditText(this);
        // The box is prefilled from Prefs each time the page is built.
        et.setText(Prefs.autoReplyText(this));
        et.setMinLines(3);
        et.setGravity(Gravity.TOP);
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        b.addView(et);
        body.addView(b);

        // A white label on a brand-colored rounded background, full width and 48 dp tall through
        // the params added below.
        TextView save = U.tv(this, "保存", 15, 0xFFFFFFFF);
        save.setGravity(Gravity.CENTER);
        save.setBackground(U.round(U.BRAND, 12, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, U.dp(this, 48));
        lp.setMargins(U.dp(this, 12), U.dp(this, 18), U.dp(this, 12), 0);
        // Edits to the text are not stored until this button is tapped, and the value is trimmed
        // first, so surrounding spaces and blank lines are dropped.
        U.tap(save, new Runnable() { public void run() {
            Prefs.setAutoReplyText(AutoReplyActivity.this, et.getText().toString().trim());
            SS.tip(AutoReplyActivity.this, "已保存");
        } });
        body.addView(save, lp);

        SS.note(this, body, "开着自动回复的时候，别人发来的第一条消息会自动回这句话。");
    }
}
