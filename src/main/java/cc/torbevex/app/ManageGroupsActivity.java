/*
 * Lists the user's group conversations as a multi-select checklist and leaves the chosen ones
 * after a single confirmation. fill reads the batch flag, adds an empty container and calls load,
 * which fetches conversations, keeps only groups and calls render. render rebuilds every row from
 * rows and picked, so each tap toggles an id and redraws everything. The bottom button opens
 * confirmLeave only when something is picked; that method sends one leave request per picked id
 * and reloads after the last reply.
 */
package cc.torbevex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 管理所有群聊 / 批量退群（合并）。两个入口共用同一套：列出我的群，
 * 每项渲染成圆勾选框可多选，选好底部「退出选中」当面确认后才退。
 * 走 /api/jy/group-leave。
 */
public class ManageGroupsActivity extends BaseAct {

    public static final String EXTRA_BATCH = "batch";   // true = 批量退群

    /**
     * Only the title depends on this flag; the list and leave flow are the same in both modes.
     */
    private boolean batch;
    private LinearLayout list;
    /**
     * Holds just the group conversations from the most recent load, in server order.
     */
    private final List<Api.Convo> rows = new ArrayList<>();
    private final List<String> picked = new ArrayList<>();   // 选中的群 id

    @Override protected String title() { return batch ? "批量退出" : "管理所有群聊"; }

    @Override
    protected void fill(LinearLayout col) {
        // A missing extra reads as false, which gives the manage-all title.
        batch = getIntent().getBooleanExtra(EXTRA_BATCH, false);
        list = U.col(this);
        col.addView(list);
        load();
    }

    private void load() {
        // Selections are dropped on every load, so ids of groups that were just left cannot stay
        // picked.
        rows.clear();
        picked.clear();
        // Only the first page of at most 80 conversations is fetched, and the groups are filtered
        // from those.
        Api.get("/api/jy/convos-lite?page=1&perPage=80", new Api.Cb() {
            @Override public void done(int code, JSONObject body, String err) {
                if (code == 200 && body != null) {
                    for (Api.Convo c : Api.convos(body)) if (c.isGroup()) rows.add(c);
                } else {
                    // A failed request says so and leaves the list as it was, not the empty state
                    // of having no groups.
                    SS.tip(ManageGroupsActivity.this, err == null ? "群聊列表没拉下来，稍后再试" : err); return;
                }
                render();
            }
        });
    }

    private void render() {
        // Views are never patched in place; this full rebuild is how any change to picked becomes
        // visible.
        list.removeAllViews();
        if (rows.isEmpty()) {
            LinearLayout e = U.col(this);
            e.setGravity(Gravity.CENTER);
            e.setPadding(0, U.dp(this, 70), 0, 0);
            e.addView(U.tv(this, "还没有群聊", 14, U.T3));
            list.addView(e);
            return;
        }
        LinearLayout g = SS.card(this);
        for (int i = 0; i < rows.size(); i++) {
            final Api.Convo c = rows.get(i);
            LinearLayout row = U.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundColor(U.CARD);
            row.setPadding(U.dp(this, 16), U.dp(this, 10), U.dp(this, 16), U.dp(this, 10));
            boolean sel = picked.contains(c.id);
            TextView chk = U.tv(this, sel ? "✓" : "", 12, 0xFFFFFFFF);
            chk.setGravity(Gravity.CENTER);
            chk.setBackground(sel ? U.round(U.BRAND, 11, this) : U.roundStroke(U.CARD, U.T3, 11, 1, this));
            row.addView(chk, new LinearLayout.LayoutParams(U.dp(this, 22), U.dp(this, 22)));
            U.Avatar av = U.avatarSq(this, 40);
            String ah = Api.convoAvatar(c);
            // When convoAvatar returns an empty string, the title is used instead of loading an
            // image.
            if (ah.isEmpty()) av.setSeed(c.title); else Img.into(ah, av);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(U.dp(this, 40), U.dp(this, 40));
            alp.leftMargin = U.dp(this, 12);
            row.addView(av, alp);
            LinearLayout text = U.col(this);
            text.setPadding(U.dp(this, 10), 0, 0, 0);
            text.addView(U.tv(this, c.title.isEmpty() ? "群聊" : c.title, 16.8f, U.T1));
            // A count of zero or less shows the generic label rather than "0 人".
            TextView sub = U.tv(this, c.memberCount > 0 ? (c.memberCount + " 人") : "群聊", 12.32f, U.T2);
            sub.setPadding(0, U.dp(this, 3), 0, 0);
            text.addView(sub);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            U.tap(row, new Runnable() {
                @Override public void run() {
                    // The contains check keeps each id in picked at most once; re-rendering then
                    // updates both the check mark and the button count.
                    if (picked.contains(c.id)) picked.remove(c.id); else picked.add(c.id);
                    render();
                }
            });
            g.addView(row);
            // Dividers go only between rows, so three groups get two dividers.
            if (i < rows.size() - 1) g.addView(U.hlineInset(this, 90));
        }
        list.addView(g);
        // 底部退出选中
        TextView btn = U.tv(this, "退出选中（" + picked.size() + "）", 15,
                picked.isEmpty() ? U.T3 : 0xFFFFFFFF);
        btn.setGravity(Gravity.CENTER);
        // With nothing picked the button is drawn grey, and the tap handler below ignores it.
        btn.setBackground(U.round(picked.isEmpty() ? U.LINE : U.RED, 12, this));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, U.dp(this, 50));
        bp.setMargins(U.dp(this, 12), U.dp(this, 18), U.dp(this, 12), 0);
        U.tap(btn, new Runnable() {
            @Override public void run() { if (picked.isEmpty()) return; confirmLeave(); }
        });
        list.addView(btn, bp);
        SS.note(this, list, "自己是群主的群不能直接退，要先解散或者转让给别人。");
    }

    // 当面确认后再退。
    private void confirmLeave() {
        new AlertDialog.Builder(this)
            .setMessage("退出这 " + picked.size() + " 个群？退了要别人重新拉你才能回去。")
            .setNegativeButton("取消", null)
            .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    // Once every leave request is answered, the tip says how it went (a refused
                    // one gives its reason) and the list reloads, so it shows only the groups
                    // still joined. The loop walks a copy so that clearing picked cannot affect it.
                    final int[] left = {picked.size()};
                    final String[] failed = {null};
                    for (final String cid : new ArrayList<>(picked)) {
                        try { JSONObject b = new JSONObject(); b.put("conv", cid);
                            Api.post("/api/jy/group-leave", b, new Api.Cb() {
                                @Override public void done(int code, JSONObject j, String err) {
                                    // Each later error overwrites an earlier one, so the tip shows
                                    // one reason even when several requests fail.
                                    if (err != null) failed[0] = err;
                                    if (--left[0] == 0) { SS.tip(ManageGroupsActivity.this, failed[0] == null ? "已退出" : failed[0]); load(); }
                                }
                            });
                        } catch (Exception ignored) {}
                    }
                    // Clearing right away makes a tap during the pending requests see an empty
                    // selection, and load clears it again once all replies are in.
                    picked.clear();
                }
            }).show();
    }
}
