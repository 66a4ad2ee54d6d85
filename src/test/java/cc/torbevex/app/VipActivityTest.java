package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 会员中心 (the VIP banner of 我的): plans, buying a tier for a chosen time with the pay password. */
@RunWith(RobolectricTestRunner.class)
public class VipActivityTest {

    /** VIP2 for 3 months costs 68 × 3 coins; a wrong pay password buys nothing; after it, 当前 and VipRights follow VIP2. */
    @Test public void buyTierForThreeMonths() throws Exception {
        Device.loginApp("me-vip@test.local", "mepass01");
        assertEquals(700, VipRights.of(RuntimeEnvironment.getApplication()).friendCap);
        Activity a = Robolectric.buildActivity(VipActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        Ui.waitFor("plans", () -> Ui.shows(root, "立即开通 VIP1 · 30 币") && Ui.shows(root, "余额 1000 币"));
        Ui.tap(root, "VIP2");
        assertTrue(Ui.shows(root, "立即开通 VIP2 · 68 币"));

        confirm(a, root, "000000");
        Ui.waitFor("refusal", () -> "支付密码不对".equals(ShadowToast.getTextOfLatestToast()));

        confirm(a, root, "111111");
        Ui.waitFor("bought", () -> Ui.shows(root, "余额 796 币"));
        assertTrue(App.me.vipAlive());
        assertEquals("VIP2", App.me.vipLevel);
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        day.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        String expiry = day.format(new java.util.Date(System.currentTimeMillis() + 90L * 86400000));
        assertTrue(Ui.shows(root, expiry + " 到期"));
        assertTrue(Ui.shows((View) Ui.texts(root, "当前").get(0).getParent().getParent(), "VIP2"));
        assertEquals(3000, VipRights.of(a).friendCap);
        assertEquals(0.98, VipRights.of(a).storeRate, 1e-9);
    }

    /** A VIP whose time ran out is not one: no badge or 当前 card, and ordinary rights. */
    @Test public void expiredVipIsNotVip() throws Exception {
        Device.loginApp("me-expired@test.local", "mepass10");
        Activity a = Robolectric.buildActivity(VipActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        Ui.waitFor("plans", () -> Ui.shows(root, "立即开通 VIP1"));
        assertFalse(Ui.shows(root, "当前"));
        assertFalse(Ui.shows(root, "到期"));
        App.me.vip = true;
        App.me.vipLevel = "VIP2";   // as a copy held from before it ran out
        assertFalse(App.me.vipAlive());
        assertEquals(VipRights.normal().friendCap, VipRights.of(a).friendCap);
        assertEquals(1.0, VipRights.of(a).storeRate, 0);
    }

    /** Opens the buy dialog, picks 3 months and confirms with pwd. */
    private static void confirm(Activity a, View root, String pwd) {
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        Ui.tap(root, "立即开通 VIP2");
        AlertDialog buy = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        View form = buy.getWindow().getDecorView();
        Ui.tap(form, "个月");
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(Ui.shows(form, "3 个月"));
        assertTrue(Ui.shows(form, "204 币，从余额扣"));
        Ui.edit(form, "6 位支付密码").setText(pwd);
        buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
