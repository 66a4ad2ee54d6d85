package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 我的 → 设置 → 账号与安全. */
@RunWith(RobolectricTestRunner.class)
public class AccountSecurityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String token;

    @Before public void logIn() throws Exception {
        Device.allowPatch();
        App.clear();
        token = Srv.login("20261008", "startpass08");
        Api.setToken(app, token);
        Robolectric.buildActivity(MainActivity.class).setup();
        Ui.waitFor("my profile", () -> App.me != null && "20261008".equals(App.me.showId));
    }

    /** The main screen started the call watcher; it is process-wide, so it stops with the test. */
    @After public void stopCallWatcher() { CallEngine.get().stopWatch(); }

    /** Copy the CCID, set the pay password (a wrong old one is refused), hide the online status, pass the real-name check, see the devices. */
    @Test public void securityRows() throws Exception {
        ActivityController<AccountSecurityActivity> c = Robolectric.buildActivity(AccountSecurityActivity.class).setup();
        Activity a = c.get();
        View root = a.getWindow().getDecorView();
        Dlg.tapExact(root, "复制");
        assertEquals("20261008", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        payPassword(root, "", "654321");
        Ui.waitFor("pay password saved", () -> "支付密码已保存".equals(ShadowToast.getTextOfLatestToast()));
        payPassword(root, "000000", "111111");
        Ui.waitFor("wrong old pay password", () -> "原支付密码不对".equals(ShadowToast.getTextOfLatestToast()));

        Ui.tap(root, "显示在线状态");
        Ui.waitFor("online status hidden", () -> "已隐藏在线状态".equals(ShadowToast.getTextOfLatestToast()));
        Activity again = Robolectric.buildActivity(AccountSecurityActivity.class).setup().get();
        Ui.waitFor("switch shows hidden", () -> !onlineSwitch(again.getWindow().getDecorView()).isChecked());

        Ui.tap(root, "实名认证");
        Activity rn = Robolectric.buildActivity(RealnameActivity.class, Srv.started(RealnameActivity.class)).setup().get();
        Srv.type(rn.getWindow().getDecorView(), "真实姓名", "张起步");
        Srv.type(rn.getWindow().getDecorView(), "身份证号", "11010519491231002x");
        Ui.tap(rn.getWindow().getDecorView(), "提交认证");
        Ui.waitFor("real name passed", rn::isFinishing);
        assertTrue(Srv.call("GET", "/api/jy/native-me", token, null).getJSONObject("me").getBoolean("real"));
        c.pause().resume();
        assertTrue(Ui.shows(root, "已认证"));

        Ui.tap(root, "登录设备");
        assertNotNull(Srv.started(DevicesActivity.class));
    }

    /** 绑定邮箱 with one bound: a code to the old address first, then a code to the new one binds it. */
    @Test public void changeEmail() throws Exception {
        Activity a = Robolectric.buildActivity(AccountSecurityActivity.class).setup().get();
        Ui.tap(a.getWindow().getDecorView(), "绑定邮箱");
        Activity b = Robolectric.buildActivity(EmailBindActivity.class, Srv.started(EmailBindActivity.class)).setup().get();
        View root = b.getWindow().getDecorView();
        Ui.waitFor("bound address", () -> Ui.shows(root, "start.sec@test.local"));
        Ui.tap(root, "发送验证码到");
        Ui.waitFor("old code sent", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("验证码已发到"));
        Srv.type(root, "原邮箱收到的 6 位验证码", Srv.mailCode("start.sec@test.local"));
        Dlg.tapExact(root, "验证");
        Ui.waitFor("new address step", () -> Ui.shows(root, "填新邮箱"));
        String mail = "start.sec" + System.nanoTime() + "@test.local";
        Srv.type(root, "要绑定的邮箱", mail);
        Dlg.tapExact(root, "发送验证码");
        Ui.waitFor("new code step", () -> Ui.shows(root, "填验证码"));
        Srv.type(root, "邮箱收到的 6 位", Srv.mailCode(mail));
        Dlg.tapExact(root, "确认绑定");
        Ui.waitFor("bound", () -> "邮箱绑好了".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Ui.shows(root, mail));
        assertEquals(mail, Srv.call("GET", "/api/jy/mail/mine", token, null).getString("email"));
        assertFalse(Ui.shows(root, "start.sec@test.local"));
    }

    private void payPassword(View root, String old, String pwd) {
        Ui.tap(root, "支付密码");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View v = d.getWindow().getDecorView();
        Srv.type(v, "原来的 6 位密码", old);
        Srv.type(v, "新的 6 位数字密码", pwd);
        Dlg.press(d, DialogInterface.BUTTON_POSITIVE);
    }

    private static Switch onlineSwitch(View v) {
        if (v instanceof Switch) return (Switch) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Switch s = onlineSwitch(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }
}
