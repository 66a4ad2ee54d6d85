/*
 * Lists the signed-in user's favorite records as cards, newest first, and lets a long press delete
 * one. load clears the list and fetches up to 100 records filtered by the user's id; each record
 * becomes a card, and empty shows a message when the fetch fails or returns nothing. A successful
 * delete calls load again, so the whole list is rebuilt from the server.
 */
package cc.torbevex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** 我的收藏 —— 服务端 favorites 集合 */
public class FavoritesActivity extends BaseAct {

    private LinearLayout list;

    @Override protected String title() { return "我的收藏"; }

    @Override
    protected void fill(LinearLayout root) {
        list = U.col(this);
        list.setPadding(U.dp(this,12), U.dp(this,12), U.dp(this,12), U.dp(this,20));
        root.addView(list, new LinearLayout.LayoutParams(-1, -2));
        load();
    }

    private void load() {
        list.removeAllViews();
        // The filter expression is built with the user id quoted inline, then encoded before it is
        // placed in the query string.
        String f = "(user='" + App.myID() + "')";
        Api.get("/api/collections/favorites/records?perPage=100&sort=-created&filter=" + Api.enc(f),
                new Api.Cb() { public void done(int code, JSONObject body, String raw) {
                    // A non-200 status or a missing body shows a message instead of cards, since
                    // the list was already cleared.
                    if (code != 200 || body == null) { empty("没加载出来，下拉重试一下"); return; }
                    JSONArray arr = body.optJSONArray("items");
                    if (arr == null || arr.length() == 0) { empty("还没有收藏\n在聊天里长按一条消息，选「收藏」就会出现在这里"); return; }
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject r = arr.optJSONObject(i);
                        // Null entries are skipped, so there can be fewer cards than arr.length().
                        if (r != null) list.addView(card(r));
                    }
                }});
    }

    private void empty(String s) {
        // Adds the message without clearing the list; callers rely on load having cleared it
        // already.
        LinearLayout box = U.col(this); box.setGravity(Gravity.CENTER);
        box.setPadding(0, U.dp(this,80), 0, 0);
        TextView t = U.tv(this, s, 14f, U.T3); t.setGravity(Gravity.CENTER);
        box.addView(t); list.addView(box);
    }

    private View card(final JSONObject r) {
        LinearLayout c = U.col(this);
        c.setBackground(U.round(U.CARD, 14, this));
        c.setPadding(U.dp(this,16), U.dp(this,14), U.dp(this,16), U.dp(this,14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = U.dp(this,10); c.setLayoutParams(lp);

        String content = Api.str(r, "content");
        TextView body = U.tv(this, content == null || content.isEmpty() ? "[无内容]" : content, 15f, U.T1);
        body.setMaxLines(4); body.setEllipsize(TextUtils.TruncateAt.END);
        c.addView(body);

        String source = Api.str(r, "source");
        String when = App.when(Api.str(r, "created"));
        // An empty source falls back to the chat label, so the line reads "聊天 · " followed by the
        // time text from App.when.
        TextView meta = U.tv(this, (source.isEmpty() ? "聊天" : source) + " · " + when, 12f, U.T3);
        meta.setPadding(0, U.dp(this,8), 0, 0);
        c.addView(meta);

        c.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(FavoritesActivity.this).setMessage("取消这条收藏？")
                        .setNegativeButton("算了", null)
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                // Deletes by record id; any 2xx status counts as success and
                                // triggers a full reload.
                                Api.call("DELETE", "/api/collections/favorites/records/" + Api.str(r, "id"),
                                        null, new Api.Cb() { public void done(int c, JSONObject b, String m) {
                                            if (c >= 200 && c < 300) load();
                                            else Toast.makeText(FavoritesActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                                        }});
                            }}).show();
                // Returning true consumes the long press so no further click handling runs.
                return true;
            }});
        return c;
    }
}
