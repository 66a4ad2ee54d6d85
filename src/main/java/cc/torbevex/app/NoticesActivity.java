/*
 * Lists up to 30 official notices, newest first, in a scrolling column under a toolbar with a back
 * arrow and a centred title. onCreate assigns list before calling load, because the load callback
 * clears and refills that container. Each card has a "mark read" link that posts the notice id to
 * the same endpoint NoticeCenter.seen uses and reports the outcome by toast. Unlike seen, this
 * link does not write the id to Prefs.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** 官方公告列表。点“标记已读”标一条。 */
public class NoticesActivity extends Activity {

    /**
     * The card container, filled only by the load callback.
     */
    private LinearLayout list;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        U.paintTop(this, 0xFFFFFFFF);
        LinearLayout root = U.col(this); root.setBackgroundColor(U.BG);

        int sb = U.statusBarHeight(this);
        LinearLayout tb = U.row(this);
        tb.setBackgroundColor(U.CARD); tb.setPadding(0, sb, 0, 0);
        TextView back = U.tv(this, "‹", 28, U.T1); back.setGravity(Gravity.CENTER);
        tb.addView(back, new LinearLayout.LayoutParams(U.dp(this, 52), U.dp(this, 56)));
        U.tap(back, new Runnable() { @Override public void run() { finish(); } });
        TextView t = U.tvBold(this, "系统公告", 17, U.T1); t.setGravity(Gravity.CENTER);
        tb.addView(t, new LinearLayout.LayoutParams(0, U.dp(this, 56), 1));
        // An empty 52 dp spacer matches the back button's width so the weighted title stays
        // centred.
        tb.addView(new View(this), new LinearLayout.LayoutParams(U.dp(this, 52), U.dp(this, 56)));
        root.addView(tb); root.addView(U.bottomLine(this));

        ScrollView sc = new ScrollView(this); list = U.col(this);
        list.setPadding(0, U.dp(this, 10), 0, U.dp(this, 30));
        // Height 0 with weight 1 gives the scroll area all the space left below the toolbar.
        sc.addView(list); root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root); load();
    }

    private void load() {
        Api.get("/api/collections/notices/records?perPage=30&sort=-created", new Api.Cb() {
            @Override public void done(int code, JSONObject data, String err) {
                // Clearing first means the empty message or cards replace whatever was shown
                // before instead of adding to it.
                list.removeAllViews();
                JSONArray items = data == null ? null : data.optJSONArray("items");
                // A non-200 code, missing data and an empty list all show the same empty message.
                // Errors are not shown separately.
                if (code != 200 || items == null || items.length() == 0) {
                    TextView e = U.tv(NoticesActivity.this, "暂时没有公告", 13, U.T3); e.setGravity(Gravity.CENTER);
                    e.setPadding(0, U.dp(NoticesActivity.this, 70), 0, 0); list.addView(e); return;
                }
                for (int i = 0; i < items.length(); i++) {
                    // Null entries are skipped, so the card count can be lower than
                    // items.length().
                    JSONObject it = items.optJSONObject(i); if (it != null) list.addView(card(it));
                }
            }
        });
    }

    private View card(JSONObject it) {
        LinearLayout c = U.col(this); c.setBackgroundColor(U.CARD);
        c.setPadding(U.dp(this, 16), U.dp(this, 14), U.dp(this, 16), U.dp(this, 14));
        // Declared final so the click Runnable below can capture it.
        final String nid = Api.str(it, "id");
        String ttl = Api.str(it, "title"), body = Api.str(it, "body");
        TextView t = U.tvBold(this, ttl.isEmpty() ? "公告" : ttl, 16, U.T1); c.addView(t);
        // The raw created field goes through App.when before it is displayed.
        TextView dt = U.tv(this, App.when(Api.str(it, "created")), 11.5f, U.T3);
        dt.setPadding(0, U.dp(this, 4), 0, U.dp(this, 8)); c.addView(dt);
        TextView b = U.tv(this, body, 14, U.T2); b.setLineSpacing(U.dp(this, 4), 1f); c.addView(b);
        TextView read = U.tv(this, "标记已读", 12, U.BRAND);
        read.setPadding(0, U.dp(this, 10), 0, 0); U.tap(read, new Runnable() { @Override public void run() {
            try {
                JSONObject b2 = new JSONObject(); b2.put("notice", nid);
                Api.post("/api/jy/notice-read", b2, new Api.Cb() { @Override public void done(int c2, JSONObject d, String e) {
                    // The toast only tells 200 apart from everything else. Any other code shows
                    // the failure text.
                    Toast.makeText(NoticesActivity.this, c2 == 200 ? "已标记" : "没记上", Toast.LENGTH_SHORT).show();
                }});
            } catch (Exception ex) {}
        }});
        c.addView(read);
        // The wrapper carries the margins (12 dp at each side, 10 dp above), so the cards are
        // inset and spaced apart inside list.
        LinearLayout w = U.col(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(U.dp(this, 12), U.dp(this, 10), U.dp(this, 12), 0); w.setLayoutParams(lp);
        w.addView(c); return w;
    }
}
