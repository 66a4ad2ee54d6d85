package cc.torbevex.app;

import android.widget.LinearLayout;

public class LanguageActivity extends BaseAct {
    private final String[] options = { "简体中文", "繁體中文", "English" };

    @Override protected void fill(LinearLayout body) { build(); SS.note(this, body, "切换后重新进入 App 生效。"); body.addView(U.spacer(this, 30)); }

    private void build() { body.removeAllViews(); SS.section(this, body, "显示语言");
        LinearLayout l = SS.card(this); String cur = Prefs.language(this);
        for (int i = 0; i < options.length; i++) { final String name = options[i];
            // The display name itself is stored and compared, so renaming an entry in options
            // leaves the stored choice unselected. fill() reruns to move the check mark.
            l.addView(SS.radioCell(this, name, cur.equals(name), new SS.Run() { public void run() { Prefs.setLanguage(LanguageActivity.this, name); SS.tip(LanguageActivity.this, "已切换成 " + name + "，重进 App 生效"); fill(body); } }));
            if (i < options.length - 1) l.addView(U.hlineInset(this, 16)); }
        body.addView(l); }

    @Override protected String title() { return "语言"; }
}
