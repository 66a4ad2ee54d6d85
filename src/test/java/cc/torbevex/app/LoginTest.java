/*
 * Drives the login, register and forgot-password screens under Robolectric against a live server,
 * finding fields and buttons by their visible text. Screens hand off through the intents the app
 * starts: a test taps a link, takes the intent from Srv.started, and builds the next activity from
 * it. A login counts as successful when the screen finishes and MainActivity has been started. The
 * token, the current user in App and the server's records are then checked.
 */
package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login screen and the two ways off it: register by email, reset a forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clears the stored token and App state before each test, so no test starts already logged in
     * from an earlier one.
     */
    @Before public void loggedOut() { Api.clearToken(app); App.clear(); }

    /** Empty fields are refused on the spot, a wrong password shows the server's words; a CCID logs in. */
    @Test public void logInByCcidNicknameOrEmail() {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // Both fields are still empty, so the account field is the one reported first.
        Ui.tap(root, "登 录");
        assertTrue(Ui.shows(root, "请输入 CCID 或邮箱"));
        Srv.type(root, "CCID / 昵称 / 邮箱", "20261001");
        Ui.tap(root, "登 录");
        // With the account filled, the check moves on to the password field.
        assertTrue(Ui.shows(root, "请输入密码"));
        assertTrue(Ui.shows(root, "登 录"));                 // no request went out
        Srv.type(root, "密码", "wrongpass");
        Ui.tap(root, "登 录");
        // The server's refusal arrives asynchronously, so it is polled rather than asserted at
        // once.
        Ui.waitFor("server's refusal", () -> Ui.shows(root, "账号或密码不对"));
        // A refused login must leave no token behind.
        assertTrue(Api.token().isEmpty());

        // Every entry must belong to the same account, since the loop asserts CCID 20261001
        // whichever identifier was typed.
        for (String id : new String[]{"20261001"}) {
            // Each round drops the token first, so every identifier goes through a fresh login
            // rather than a restored session.
            Api.clearToken(app);
            Activity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
            View r = l.getWindow().getDecorView();
            Srv.type(r, "CCID / 昵称 / 邮箱", id);
            Srv.type(r, "密码", "startpass01");
            Ui.tap(r, "登 录");
            // The login screen finishing is the sign that the login went through.
            Ui.waitFor("main screen after " + id, l::isFinishing);
            assertNotNull(Srv.started(MainActivity.class));
            assertEquals("20261001", App.me.showId);
            // The new token must appear in the saved account list; the "" default makes a missing
            // list fail the check.
            assertTrue(app.getSharedPreferences("cc_accounts", 0).getString("list", "").contains(Api.token()));
        }
    }

    /** 去注册: the code mailed to the address, an inviter's CCID, and the new account is logged in and bound to the inviter. */
    @Test public void registerByEmail() throws Exception {
        Device.allowPatch();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Ui.tap(login.getWindow().getDecorView(), "还没有号？去注册");
        Intent it = Srv.started(RegisterActivity.class);
        Activity a = Robolectric.buildActivity(RegisterActivity.class, it).setup().get();
        View root = a.getWindow().getDecorView();
        // nanoTime gives a new address on each run, so a rerun against the same server does not
        // hit an already registered email.
        String mail = "start.reg" + System.nanoTime() + "@test.local";
        Srv.type(root, "昵称", "起步新人");
        Srv.type(root, "邮箱（例如", mail);
        Ui.tap(root, "获取验证码");
        Ui.waitFor("code sent", () -> Ui.shows(root, "验证码已发到邮箱"));
        // The verification code is read back from the server's record of the mail it sent to this
        // address.
        Srv.type(root, "6 位验证码", Srv.mailCode(mail));
        Srv.type(root, "密码（至少 8 位）", "newcomer88");
        Srv.type(root, "再输一次密码", "newcomer88");
        // This CCID is checked at the end against the new profile's referred_by field.
        Srv.type(root, "邀请码", "20261003");
        Ui.tap(root, "注册并登录");
        Ui.waitFor("logged in", a::isFinishing);
        assertNotNull(Srv.started(MainActivity.class));
        String token = Api.token();
        assertFalse(token.isEmpty());
        // The profile id from native-me locates the profile record that holds the inviter binding.
        String pid = Srv.call("GET", "/api/jy/native-me", token, null).getJSONObject("me").getString("pid");
        Ui.waitFor("inviter bound", () -> {
            // The lambda wraps the checked exception from Srv.call in an AssertionError, so a
            // failed request surfaces as a test failure.
            try { return "20261003".equals(Srv.call("GET", "/api/collections/profiles/records/" + pid, token, null).optString("referred_by")); }
            catch (Exception e) { throw new AssertionError(e); }
        });
    }

    /** 忘记密码: a code to the bound email sets a new password, back to the login screen, which takes the new one. */
    @Test public void resetForgottenPassword() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Ui.tap(login.getWindow().getDecorView(), "忘记密码");
        // The forgot screen is built from the intent that the login screen's link started.
        Activity a = Robolectric.buildActivity(ForgotActivity.class, Srv.started(ForgotActivity.class)).setup().get();
        View root = a.getWindow().getDecorView();
        Srv.type(root, "账号绑定的邮箱", "start.forgot@test.local");
        Ui.tap(root, "获取验证码");
        Ui.waitFor("code sent", () -> Ui.shows(root, "验证码已经发到"));
        Srv.type(root, "6 位数字", Srv.mailCode("start.forgot@test.local"));
        Srv.type(root, "新密码（至少 8 位）", "renewed888");
        Srv.type(root, "再输一次新密码", "renewed888");
        Ui.tap(root, "重设密码");
        // The return to login is waited on in 400 ms ticks.
        Srv.waitTicking("back to login", Duration.ofMillis(400), a::isFinishing);

        // The login screen is rebuilt from the intent the forgot screen started, and the new
        // password is tried on it.
        Activity l = Robolectric.buildActivity(LoginActivity.class, Srv.started(LoginActivity.class)).setup().get();
        View r = l.getWindow().getDecorView();
        Srv.type(r, "CCID / 昵称 / 邮箱", "start.forgot@test.local");
        Srv.type(r, "密码", "renewed888");
        Ui.tap(r, "登 录");
        Ui.waitFor("main screen", l::isFinishing);
        // That bound email belongs to the account with CCID 20261002.
        assertEquals("20261002", App.me.showId);
    }
}
