/*
 * Builds a screen of chat preferences, and each one is saved through Prefs as soon as it changes.
 * The font level is a group of four radio cells: a tap saves the level and rebuilds the screen so
 * the tick moves. The four switches save their new value straight from their callbacks, with no
 * rebuild.
 */
package cc.torbevex.app;

import android.widget.LinearLayout;

/** 聊天设置：字号、回车发送、正在输入、消息预览、自动下载图片。都存在本机 Prefs，聊天页和消息列表读。 */
public class ChatPrefsActivity extends BaseAct {

    @Override protected String title() { return "聊天设置"; }

    @Override protected void fill(LinearLayout body) {
        SS.section(this, body, "聊天字号");
        LinearLayout g1 = SS.card(this);
        String[] names = {"小", "标准", "大", "更大"};
        // Prefs.chatFontSize treats any level outside 0..3 as 标准, so the tick does the same.
        int cur = Prefs.chatFont(this);
        // The level is clamped for display only, so a stored 7 shows 标准 (index 1) ticked while
        // Prefs keeps 7 until a cell is tapped.
        if (cur < 0 || cur > 3) cur = 1;
        for (int i = 0; i < names.length; i++) {
            // Each anonymous callback captures its own cell's level through this final local.
            final int lv = i;
            g1.addView(SS.radioCell(this, names[i], cur == i, new SS.Run() { public void run() {
                Prefs.setChatFont(ChatPrefsActivity.this, lv); SS.tip(ChatPrefsActivity.this, "已保存"); fillBodyAgain();
            } }));
            // Dividers go only between cells, so four levels give three lines.
            if (i < names.length - 1) g1.addView(U.hlineInset(this, 16));
        }
        body.addView(g1);

        SS.section(this, body, "输入");
        LinearLayout g2 = SS.card(this);
        g2.addView(SS.switchCell(this, "回车键发送消息", "打开后按回车直接发出，不再换行", Prefs.enterSend(this),
                new SS.SwitchCb() { public void on(boolean v) { Prefs.setEnterSend(ChatPrefsActivity.this, v); } }));
        g2.addView(U.hlineInset(this, 16));
        g2.addView(SS.switchCell(this, "“正在输入”提示", "聊天时让对方看到你正在输入", Prefs.typing(this),
                new SS.SwitchCb() { public void on(boolean v) { Prefs.setTyping(ChatPrefsActivity.this, v); } }));
        body.addView(g2);

        SS.section(this, body, "消息与图片");
        LinearLayout g3 = SS.card(this);
        g3.addView(SS.switchCell(this, "消息列表显示内容", "关掉后消息列表只显示名字，不露聊天内容", Prefs.msgPreview(this),
                new SS.SwitchCb() { public void on(boolean v) { Prefs.setMsgPreview(ChatPrefsActivity.this, v); } }));
        g3.addView(U.hlineInset(this, 16));
        g3.addView(SS.switchCell(this, "自动下载图片", "关掉后聊天里的图片点一下才加载", Prefs.autoDownloadImage(this),
                new SS.SwitchCb() { public void on(boolean v) { Prefs.setAutoDownloadImage(ChatPrefsActivity.this, v); } }));
        body.addView(g3);

        SS.note(this, body, "这些设置只存在这台手机上，换手机要重新设。");
        body.addView(U.spacer(this, 30));
    }

    /**
     * Clears the body and runs fill again so every cell re-reads Prefs; this is how the radio tick
     * follows a newly saved level.
     */
    private void fillBodyAgain() {
        body.removeAllViews();
        fill(body);
    }
}
