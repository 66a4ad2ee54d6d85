/*
 * Read-only screen for one group notice. The group name and notice text arrive as intent extras
 * and are never fetched. open turns null arguments into empty strings. fill still re-checks for
 * null, because getStringExtra returns null when an extra is absent.
 */
package cc.torbevex.app;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 群公告查看页（非弹窗）。 */
public class NoticeViewActivity extends BaseAct {
    /**
     * Set from the intent in fill and read only there.
     */
    private String group = "";

    public static void open(Context c, String group, String notice) {
        Intent it = new Intent(c, NoticeViewActivity.class);
        it.putExtra("group", group == null ? "" : group);
        it.putExtra("notice", notice == null ? "" : notice);
        c.startActivity(it);
    }

    @Override protected String title() { return "群公告"; }

    @Override protected void fill(LinearLayout root) {
        group = getIntent().getStringExtra("group");
        String notice = getIntent().getStringExtra("notice");
        if (group == null) group = "";
        if (notice == null) notice = "";
        root.setPadding(U.dp(this, 16), U.dp(this, 14), U.dp(this, 16), U.dp(this, 24));

        // 公告卡片
        LinearLayout card = U.col(this);
        card.setBackground(U.round(U.CARD, 14, this));
        card.setPadding(U.dp(this, 16), U.dp(this, 16), U.dp(this, 16), U.dp(this, 18));

        TextView badge = U.tv(this, "群公告", 11, 0xFFFFFFFF);
        badge.setPadding(U.dp(this, 7), U.dp(this, 2), U.dp(this, 7), U.dp(this, 2));
        badge.setBackground(U.round(U.MINE, 9, this));
        card.addView(badge);

        // The group-name line is left out entirely when no group was passed.
        if (!group.isEmpty()) {
            TextView g = U.tv(this, group, 12.5f, U.T3);
            g.setPadding(0, U.dp(this, 10), 0, 0);
            card.addView(g);
        }

        // An empty notice shows a placeholder. LinkText.bind still receives the raw notice string,
        // not the placeholder text.
        TextView body = U.tv(this, notice.isEmpty() ? "这个群还没有公告" : notice, 16, U.T1);
        body.setLineSpacing(U.dp(this, 6), 1f);
        body.setPadding(0, U.dp(this, 12), 0, 0);
        LinkText.bind(body, notice, false);
        // Selectable so that the notice text can be copied.
        body.setTextIsSelectable(true);
        card.addView(body);

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height of the content.
        root.addView(card, new LinearLayout.LayoutParams(-1, -2));

        TextView tip = U.tv(this, "群主和管理员可以修改公告", 12, U.T3);
        tip.setPadding(U.dp(this, 4), U.dp(this, 12), 0, 0);
        root.addView(tip);
    }
}
