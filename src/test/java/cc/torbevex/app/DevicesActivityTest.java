/*
 * Checks that a login made through Api.loginRace, the way LoginActivity makes it, appears in
 * DevicesActivity. The token from the callback is stored with Api.setToken, then the screen is
 * built and must list an android row and not the empty-list text.
 */
package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DevicesActivityTest {
    /** After a login the way LoginActivity does it, 登录设备 lists that login's device. */
    @Test public void loginShowsUpAsDevice() throws Exception {
        final String[] token = {null};
        Api.loginRace(new JSONObject().put("id", "20260401").put("password", "devicespass1").put("device", "android"),
                new Api.Cb() { public void done(int code, JSONObject j, String err) { token[0] = j == null ? "" : Api.str(j, "token"); } });
        Ui.waitFor("login", () -> token[0] != null);
        // An empty token here means the login failed.
        assertFalse(token[0].isEmpty());
        Api.setToken(RuntimeEnvironment.getApplication(), token[0]);

        // setup runs the activity through resume, which starts the device listing load.
        Activity a = Robolectric.buildActivity(DevicesActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        Ui.waitFor("device rows", () -> Ui.shows(root, "登录过这个账号的设备"));
        assertTrue(Ui.shows(root, "android"));
        assertFalse(Ui.shows(root, "还没有登录记录"));
    }
}
