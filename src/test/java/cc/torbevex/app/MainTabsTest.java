/*
 * Checks that each entry on MainActivity's 我的 and 发现 tabs starts the expected activity, using
 * Robolectric's record of started intents. Each test first drains the intents started while the
 * tab opened, so the next intent read after a tap is that tap's own. The 我的 test also checks that
 * the CCID pill copies the bare number to the clipboard. It then checks that 官方客服 opens
 * ChatActivity with the conversation id the server's official endpoint returns.
 */
package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The 发现 and 我的 tabs of the main screen: each entry opens its screen; the CCID pill copies; 官方客服 opens the support chat. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * Stops the CallEngine watch after each test, so it does not carry over into the next.
     */
    @After public void stopCallWatcher() { CallEngine.get().stopWatch(); }

    @Test public void mineTab() throws Exception {
        Device me = Device.loginApp("me-mine@test.local", "mepass16");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = m.getWindow().getDecorView();
        Dlg.tapExact(root, "我的");
        // The header showing the CCID is the sign that my profile has loaded.
        Ui.waitFor("my header", () -> Ui.shows(root, "CCID: 20261216"));
        // The empty loop consumes every intent queued so far, leaving only those the taps below
        // start.
        while (shadowOf(m).getNextStartedActivity() != null) { }

        Ui.tap(root, "CCID: 20261216");
        ClipboardManager cm = (ClipboardManager) m.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the number goes to the clipboard, without the "CCID: " prefix shown on the pill.
        assertEquals("20261216", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制 CCID", ShadowToast.getTextOfLatestToast());

        Object[][] rows = {{"我的页", EditProfileActivity.class}, {"立即开通", VipActivity.class}, {"靓号商城", LuckyShopActivity.class},
                {"我的钱包", WalletActivity.class}, {"我的收藏", FavoritesActivity.class}, {"我的动态", MyMomentsActivity.class},
                {"问题反馈", ServiceActivity.class}, {"分享 APP", ShareActivity.class}, {"设置", SettingsActivity.class}};
        // Each tap's intent is read straight after the tap; a tap that starts nothing would make
        // getNextStartedActivity return null and fail the row.
        for (Object[] r : rows) {
            Dlg.tapExact(root, (String) r[0]);
            assertEquals((String) r[0], ((Class<?>) r[1]).getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        }

        Dlg.tapExact(root, "官方客服");
        AtomicReference<Intent> chat = new AtomicReference<>();
        // The support chat opens only after a server round trip, so the started intent is polled;
        // the AtomicReference carries it out of the lambda.
        Ui.waitFor("support chat", () -> { chat.set(shadowOf(m).getNextStartedActivity()); return chat.get() != null; });
        assertEquals(ChatActivity.class.getName(), chat.get().getComponent().getClassName());
        // Asking the official endpoint again must return the same conversation id that the app put
        // in the chat intent.
        assertEquals(me.post("/api/jy/official", new JSONObject()).getString("conv"), chat.get().getStringExtra("conv"));
    }

    @Test public void discoverTab() throws Exception {
        Device.loginApp("me-mine@test.local", "mepass16");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = m.getWindow().getDecorView();
        Dlg.tapExact(root, "发现");
        // Clears the intents started while switching tabs, as in mineTab.
        while (shadowOf(m).getNextStartedActivity() != null) { }
        Object[][] rows = {{"动态", MomentsActivity.class}, {"扫一扫", ScanActivity.class}, {"邀请有礼", InviteActivity.class}};
        for (Object[] r : rows) {
            Dlg.tapExact(root, (String) r[0]);
            assertEquals((String) r[0], ((Class<?>) r[1]).getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
