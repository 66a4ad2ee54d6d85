/*
 * Shows the account's login history. It fetches the device list from the server and puts each
 * entry's device name and its created time, passed through App.when, into one card. When there are
 * no entries it shows an empty state instead.
 */
package cc.torbevex.app;

import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** 登录设备：这个账号每次登录的设备和时间，最新的在上面。 */
public class DevicesActivity extends BaseAct {

    @Override protected String title() { return "登录设备"; }

    @Override protected void fill(LinearLayout body) {
        Api.get("/api/jy/devices", new Api.Cb() {
            public void done(int code, JSONObject data, String err) {
                // The reply can arrive after the page has started closing, and drawing then would
                // touch a dying activity.
                if (isFinishing()) return;
                if (code != 200 || data == null) { SS.tip(DevicesActivity.this, err == null || err.isEmpty() ? "设备列表没拿到，稍后再试" : err); return; }
                render(data.optJSONArray("items"));
            }
        });
    }

    /**
     * Clears the page first, so a repeated render replaces the content instead of stacking it. The
     * flag any puts a divider before every drawn item except the first, so 3 items give 2
     * dividers. It also picks the empty state when a null array or all-null entries leave it
     * false.
     */
    private void render(JSONArray items) {
        body.removeAllViews();
        SS.section(this, body, "登录过这个账号的设备");
        LinearLayout card = SS.card(this);
        boolean any = false;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i); if (it == null) continue;
            if (any) card.addView(U.hlineInset(this, 16)); any = true;
            String dev = Api.str(it, "device");
            card.addView(SS.cell(this, dev.isEmpty() ? "未知设备" : dev, null, App.when(Api.str(it, "created")), false, false, null));
        }
        if (!any) card.addView(SS.empty(this, "还没有登录记录", "用这个账号登录过的设备会显示在这里"));
        body.addView(card);
        SS.note(this, body, "看到不认识的设备，就去改一下登录密码。");
        body.addView(U.spacer(this, 30));
    }
}
