/*
 * Shows the privacy switches, holds their state in fields, and keeps that state in step with the
 * server. fill() first builds the screen from the field defaults, then load() fetches the profile
 * record and rebuilds it from the record's hide_online flag and its JSON prefs string. Each change
 * updates a field and posts right away. The friend, moment and group settings go together as one
 * prefs object to /api/jy/prefs, and the online flag goes alone to /api/jy/online-pref. The pushed
 * flags stop a profile response that arrives late from overwriting choices the user has already
 * sent.
 */
package cc.torbevex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;

import org.json.JSONObject;

// 隐私设置：偏好存在资料的 prefs 字段，加载时拉取、改动时推送；
// 在线状态单独走 /api/jy/online-pref。
public class PrivacyActivity extends BaseAct {
    /**
     * These initial values are shown until load() returns, and they stay in place for any key
     * missing from the stored prefs.
     */
    private boolean verify = true;
    private boolean search = true;
    private boolean moment = false;
    private boolean momentComment = true;
    /**
     * Only "auto" and "deny" are matched explicitly; any other value displays and preselects as
     * "ask".
     */
    private String joinGroup = "ask"; // ask | auto | deny
    private boolean hideOnline = false;
    /**
     * Guards load() against fetching twice; it is set before the request starts, and a successful
     * push() sets it as well.
     */
    private boolean loaded = false;
    /**
     * Set when push() / pushOnline() sends the local values, so a profile fetched before that keeps
     * them instead of its older ones.
     */
    private boolean pushed = false, pushedOnline = false;

    @Override protected String title() { return "隐私设置"; }

    @Override protected void fill(LinearLayout root) {
        // Building first shows the defaults at once; load() rebuilds the screen when the profile
        // arrives.
        build();
        load();
    }

    private void build() {
        // Clearing body first makes build() safe to repeat, since both load() and pickJoin() call
        // it again.
        body.removeAllViews();
        SS.section(this, body, "好友");
        LinearLayout sec = SS.card(this);
        sec.addView(SS.switchCell(this, "加我为好友时需要验证", null, verify,
                new SS.SwitchCb() { public void on(boolean v) { verify = v; push(); } }));
        sec.addView(U.hlineInset(this, 16));
        sec.addView(SS.switchCell(this, "允许通过 CCID 搜到我", null, search,
                new SS.SwitchCb() { public void on(boolean v) { search = v; push(); } }));
        sec.addView(U.hlineInset(this, 16));
        // The switch shows the inverse of hideOnline, so "on" means the online state is visible,
        // and the callback inverts it back.
        sec.addView(SS.switchCell(this, "向好友显示我的在线状态", null, !hideOnline,
                new SS.SwitchCb() { public void on(boolean v) { hideOnline = !v; pushOnline(); } }));
        body.addView(sec);

        SS.section(this, body, "动态");
        LinearLayout momentsCard = SS.card(this);
        momentsCard.addView(SS.switchCell(this, "动态仅好友可见", null, moment,
                new SS.SwitchCb() { public void on(boolean v) { moment = v; push(); } }));
        momentsCard.addView(U.hlineInset(this, 16));
        momentsCard.addView(SS.switchCell(this, "允许别人评论我的动态", null, momentComment,
                new SS.SwitchCb() { public void on(boolean v) { momentComment = v; push(); } }));
        body.addView(momentsCard);

        SS.section(this, body, "群聊");
        LinearLayout grp = SS.card(this);
        // The cell shows joinText() only as of this build, which is why pickJoin() calls build()
        // after a change.
        grp.addView(SS.cell(this, "别人拉我进群", null, joinText(), false, true, new SS.Run() {
            public void run() { pickJoin(); } }));
        body.addView(grp);

        SS.note(this, body, "改完立刻生效，换设备登录也一样。");
        body.addView(U.spacer(this, 30));
    }

    private String joinText() {
        if ("auto".equals(joinGroup)) return "直接进";
        if ("deny".equals(joinGroup)) return "拒绝";
        return "要问我";
    }

    private void pickJoin() {
        String[] items = {"要问我", "直接进", "拒绝"};
        // The index order must match items (ask 0, auto 1, deny 2); for example, joinGroup "deny"
        // preselects index 2.
        int checked = "auto".equals(joinGroup) ? 1 : "deny".equals(joinGroup) ? 2 : 0;
        new AlertDialog.Builder(this)
                .setTitle("别人拉我进群时怎么办？")
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Maps the tapped index back through the same order, then rebuilds the
                        // screen so the cell text follows.
                        joinGroup = which == 1 ? "auto" : which == 2 ? "deny" : "ask";
                        d.dismiss();
                        push();
                        build();
                    }
                })
                .show();
    }

    private void load() {
        // Skips the fetch if it already ran or no user id is set; note that the check uses me.id
        // while the request uses me.pid.
        if (loaded || App.me == null || App.me.id.isEmpty()) return;
        loaded = true;
        Api.get("/api/collections/profiles/records/" + App.me.pid, new Api.Cb() {
            public void done(int code, JSONObject j, String err) {
                if (code == 200 && j != null) {
                    // Once the user has toggled the online switch, the server's older value is
                    // ignored.
                    if (!pushedOnline) hideOnline = Api.bool(j, "hide_online");
                    // After push() has run, ps is forced empty, so the local fields stay as they
                    // are, though build() still runs.
                    String ps = pushed ? "" : Api.str(j, "prefs");
                    if (!ps.isEmpty()) {
                        try {
                            JSONObject p = new JSONObject(ps);
                            // The has() checks leave a field unchanged when its key is absent,
                            // rather than applying the optBoolean fallback.
                            if (p.has("verify")) verify = p.optBoolean("verify", true);
                            if (p.has("search")) search = p.optBoolean("search", true);
                            if (p.has("moment")) moment = p.optBoolean("moment", false);
                            if (p.has("moment_comment")) momentComment = p.optBoolean("moment_comment", true);
                            String jg = p.optString("join_group", "");
                            if (!jg.isEmpty()) joinGroup = jg;
                        } catch (Exception ignored) {}
                    }
                    // The screen is only rebuilt on a 200 with a body; any failure leaves the
                    // defaults showing without a message.
                    build();
                }
            }
        });
    }

    private void pushOnline() {
        try {
            JSONObject b = new JSONObject(); b.put("hide", hideOnline);
            // Set before posting, so a load still in flight cannot overwrite the value, even if
            // this post later fails.
            pushedOnline = true;
            Api.post("/api/jy/online-pref", b, new Api.Cb() {
                public void done(int code, JSONObject j, String err) {
                    // Only the status code is checked; j and err are ignored.
                    SS.tip(PrivacyActivity.this, code == 200 ? "已保存" : "没保存上，稍后再试");
                } });
        } catch (Exception ignored) {}
    }

    private void push() {
        try {
            JSONObject pr = new JSONObject();
            // All five settings are sent every time, so the server receives the full set, not just
            // the one that changed.
            pr.put("verify", verify); pr.put("search", search);
            pr.put("moment", moment); pr.put("moment_comment", momentComment);
            pr.put("join_group", joinGroup);
            JSONObject b = new JSONObject(); b.put("prefs", pr);
            // Set before the post, for the same reason as pushedOnline.
            pushed = true;
            Api.post("/api/jy/prefs", b, new Api.Cb() {
                public void done(int code, JSONObject j, String err) {
                    // On success, loaded is set so a later fill() will not refetch; on failure the
                    // new local values stay on screen unsaved.
                    if (code == 200) { loaded = true; SS.tip(PrivacyActivity.this, "已保存"); }
                    else SS.tip(PrivacyActivity.this, "没保存上，稍后再试");
                } });
        } catch (Exception ignored) {}
    }
}
