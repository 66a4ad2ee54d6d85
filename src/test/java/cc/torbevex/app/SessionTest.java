package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The session: lost or banned, logging out, switching between saved accounts, canceling the account. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void loggedOut() { Api.clearToken(app); App.clear(); }

    /** The main screen started the call watcher; it is process-wide, so it stops with the test. */
    @After public void stopCallWatcher() { CallEngine.get().stopWatch(); }

    /** A token the server no longer knows sends the main screen back to the login; a banned account's heartbeat says so. */
    @Test public void lostSessionAndBanNotice() {
        Api.setToken(app, "no-such-session");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor("back to login", m::isFinishing);
        assertNotNull(Srv.started(LoginActivity.class));
        assertTrue(Api.token().isEmpty());

        Api.setToken(app, "startbannedsessiontoken");      // the seed's session from before the ban
        Robolectric.buildActivity(MainActivity.class).setup();
        Ui.waitFor("ban notice", () -> "账号已被封禁：测试封禁".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** 退出当前账号 → login; log in another account; 切换账号 lists both and switches back; 登录另一个账号 logs out again. */
    @Test public void logOutAndSwitchAccounts() throws Exception {
        String tokenA = Srv.login("20261005", "startpass05");
        Api.setToken(app, tokenA);
        Robolectric.buildActivity(MainActivity.class).setup();
        Ui.waitFor("my profile", () -> App.me != null);    // the main screen remembers the account

        Activity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Ui.tap(s.getWindow().getDecorView(), "退出当前账号");
        Dlg.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent login = Srv.started(LoginActivity.class);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(Api.token().isEmpty());

        Activity l = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        Srv.type(l.getWindow().getDecorView(), "CCID / 昵称 / 邮箱", "20261006");
        Srv.type(l.getWindow().getDecorView(), "密码", "startpass06");
        Ui.tap(l.getWindow().getDecorView(), "登 录");
        Ui.waitFor("logged in as B", () -> App.me != null && "20261006".equals(App.me.showId));
        assertNotNull(Srv.started(MainActivity.class));

        Activity sw = Robolectric.buildActivity(SwitchAccountActivity.class).setup().get();
        View root = sw.getWindow().getDecorView();
        assertTrue(Ui.shows(root, "起步乙"));
        assertTrue(Ui.shows(root, "当前"));
        Ui.tap(root, "起步甲");
        assertEquals(tokenA, Api.token());
        assertTrue((Srv.started(MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        Activity sw2 = Robolectric.buildActivity(SwitchAccountActivity.class).setup().get();
        Ui.tap(sw2.getWindow().getDecorView(), "登录另一个账号");
        assertTrue(Api.token().isEmpty());
        assertNotNull(Srv.started(LoginActivity.class));
        assertTrue(app.getSharedPreferences("cc_accounts", 0).getString("list", "").contains(tokenA));
    }

    /** 注销账号 in 账号与安全: confirmed, the session ends at the login screen and the account can't log in again. */
    @Test public void cancelAccount() throws Exception {
        Device.allowPatch();
        Api.setToken(app, Srv.login("20261007", "startpass07"));
        Robolectric.buildActivity(MainActivity.class).setup();
        Ui.waitFor("my profile", () -> App.me != null);

        Activity a = Robolectric.buildActivity(AccountSecurityActivity.class).setup().get();
        Ui.tap(a.getWindow().getDecorView(), "注销账号");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        Dlg.press(d, DialogInterface.BUTTON_POSITIVE);
        Ui.waitFor("logged out", a::isFinishing);
        assertNotNull(Srv.started(LoginActivity.class));
        assertTrue(Api.token().isEmpty());
        assertEquals("该账号已注销", Srv.call("POST", "/api/jy/id-login", null,
                new org.json.JSONObject().put("id", "20261007").put("password", "startpass07")).getString("message"));
    }
}
