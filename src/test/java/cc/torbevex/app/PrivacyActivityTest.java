/*
 * Saves a join_group pref through the account before opening PrivacyActivity, then flips each
 * control on screen and polls the server's stored profile prefs until each change arrives.
 */
package cc.torbevex.app;

import static cc.torbevex.app.Device.quietly;

import android.content.Intent;
import android.view.View;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 设置 → 隐私设置. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
    /** The switches go to the server. */
    @Test public void prefsPushedAndApplied() throws Exception {
        Device me = Device.loginApp("pv-a@test.local", "socialpass");
        // Saving auto beforehand makes 直接进 the sign that the screen read the saved prefs.
        me.pref("join_group", "auto");

        View root = Robolectric.buildActivity(PrivacyActivity.class, new Intent()).setup().get().getWindow().getDecorView();
        Ui.waitFor("my saved prefs", () -> Ui.shows(root, "直接进"));
        Ui.tap(root, "允许通过 CCID 搜到我");
        // One tap on a switch must leave its server value false; quietly wraps the check because
        // the REST reads throw checked exceptions.
        Ui.waitFor("search off on the server", quietly(() -> !prefs(me).getBoolean("search")));
        Ui.tap(root, "加我为好友时需要验证");
        Ui.waitFor("verify off on the server", quietly(() -> !prefs(me).getBoolean("verify")));
        Ui.tap(root, "别人拉我进群");
        Dlg.choose("拒绝");
        Ui.waitFor("join_group deny on the server", quietly(() -> "deny".equals(prefs(me).getString("join_group"))));
    }

    /** The account's prefs as stored on the server (profiles.prefs). */
    private static JSONObject prefs(Device d) throws Exception {
        // The profile id comes from native-me; that profile record's prefs object holds search,
        // verify and join_group.
        String pid = d.get("/api/jy/native-me").getJSONObject("me").getString("pid");
        return d.get("/api/collections/profiles/records/" + pid).getJSONObject("prefs");
    }
}
