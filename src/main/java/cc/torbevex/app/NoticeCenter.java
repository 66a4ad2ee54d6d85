/*
 * Fetches the newest official notice and shows it in a dialog unless its id matches the one last
 * stored in Prefs. One GET sorted newest-first feeds check, which only looks at items[0] even
 * though up to ten records come back. The static checking flag stops a second request from
 * starting while one is in flight. Closing the dialog by the button or by cancelling calls seen.
 * seen stores the id locally first and then posts a read receipt whose result is ignored.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** 官方公告：查最新一条，没看过就弹窗；已读记到 prefs，同一条不再弹。 */
public class NoticeCenter {

    /**
     * Static, so it is shared by every caller. Overlapping check calls are dropped rather than
     * queued until the callback clears it.
     */
    private static boolean checking = false;

    public static void check(Activity act) {
        if (act == null || act.isFinishing() || checking) return;
        checking = true;
        Api.get("/api/collections/notices/records?sort=-created&perPage=10", new Api.Cb() {
            @Override public void done(int code, JSONObject data, String err) {
                // Cleared before any validation, so each early return below still releases the
                // guard.
                checking = false;
                if (code != 200 || data == null) return;
                JSONArray items = data.optJSONArray("items");
                if (items == null || items.length() == 0) return;
                JSONObject n = items.optJSONObject(0);
                if (n == null) return;
                String id = Api.str(n, "id");
                String body = Api.str(n, "body");
                if (id.isEmpty() || body.isEmpty()) return;
                // Only one id is remembered. Example: stored "a" and newest "b" shows the dialog;
                // after seen the stored id is "b", so the next check returns here.
                if (id.equals(Prefs.lastNotice(act))) return;
                String title = Api.str(n, "title");
                if (title.isEmpty()) title = "系统公告";
                show(act, id, title, body);
            }
        });
    }

    private static void show(final Activity act, final String id, String title, String body) {
        try {
            LinearLayout box = U.col(act);
            box.setPadding(U.dp(act, 20), U.dp(act, 6), U.dp(act, 20), 0);
            box.addView(U.tvBold(act, title, 17, U.T1));
            TextView tag = U.tv(act, "官方公告", 11.5f, U.BRAND);
            tag.setPadding(0, U.dp(act, 6), 0, U.dp(act, 10));
            box.addView(tag);
            // 正文可滚动，长公告不撑爆弹窗
            ScrollView sv = new ScrollView(act);
            TextView tv = U.tv(act, body, 14.5f, U.T2);
            tv.setLineSpacing(U.dp(act, 4), 1f);
            sv.addView(tv);
            // The body scroll area has a fixed 340 dp height, so a short notice still takes that
            // much room and a long one scrolls inside it.
            box.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(act, 340)));

            new AlertDialog.Builder(act)
                    .setView(box)
                    .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { seen(act, id); }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface d) { seen(act, id); }
                    })
                    .show();
        } catch (Throwable e) { /* 弹不出来就不弹 */ }
    }

    /** 标已读：本地 + server（失败无妨，本地已拦住同一条重复弹）。 */
    public static void seen(Activity act, String id) {
        try {
            // The local write comes before the network call, so repeat dialogs stay blocked even
            // if building the body or the post fails.
            Prefs.setLastNotice(act, id);
            JSONObject b = new JSONObject();
            b.put("notice", id);
            Api.post("/api/jy/notice-read", b, new Api.Cb() {
                @Override public void done(int code, JSONObject data, String err) { /* best-effort */ }
            });
        } catch (Throwable e) {}
    }
}
