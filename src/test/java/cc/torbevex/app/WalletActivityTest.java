/*
 * Drives the wallet screen under Robolectric against the stub server, signed in as a seeded
 * account with 500 coins. It toggles the balance's visibility, picks the 100-coin top-up, and then
 * follows the order through the started chat intent and the server's message list, checking that
 * the order is unpaid and the balance is unchanged.
 */
package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 我的钱包 (the grid card of 我的): the balance, hiding it, and a top-up order sent to official support. */
@RunWith(RobolectricTestRunner.class)
public class WalletActivityTest {

    /** The eye hides and shows the balance; a cleared custom amount leaves none on 立即充值; 立即充值 100 币 leaves an unpaid order in the support chat and opens it. */
    @Test public void balanceHideAndTopUp() throws Exception {
        Device me = Device.loginApp("me-wallet@test.local", "mepass09");
        Activity a = Robolectric.buildActivity(WalletActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        Ui.waitFor("balance", () -> Ui.shows(root, "500.00"));
        // The eye is found by position, as the second child of the row that holds the 账户余额 label,
        // so reordering that row would point this at another view.
        View eye = ((ViewGroup) Ui.texts(root, "账户余额").get(0).getParent()).getChildAt(1);
        eye.performClick();
        assertTrue(Ui.shows(root, "****"));
        assertFalse(Ui.shows(root, "500.00"));
        eye.performClick();
        assertTrue(Ui.shows(root, "500.00"));

        android.widget.EditText custom = Ui.edit(root, "输入充值金额");
        custom.setText("50");
        custom.setText("");
        assertEquals(1, Dlg.exact(root, "立即充值"));
        Dlg.tapExact(root, "100 币");
        Ui.tap(root, "立即充值 100 币");
        AtomicReference<Intent> chat = new AtomicReference<>();
        // getNextStartedActivity removes the intent it returns, so the first hit is kept in chat
        // for the checks below rather than being looked up again.
        Ui.waitFor("support chat", () -> { chat.set(shadowOf(a).getNextStartedActivity()); return chat.get() != null; });
        assertEquals(ChatActivity.class.getName(), chat.get().getComponent().getClassName());
        assertEquals("充值单已发给官方客服，等 TA 确认到账", ShadowToast.getTextOfLatestToast());
        String conv = chat.get().getStringExtra("conv");
        // The official endpoint hands back the caller's existing support conversation when there
        // is one, so its id must equal the conv extra the chat was opened with.
        assertEquals(me.post("/api/jy/official", new JSONObject()).getString("conv"), conv);

        // sort=-created puts the newest message first, so item 0 is the order the app has just
        // sent.
        JSONObject order = me.get("/api/collections/messages/records?sort=-created&filter=" + Api.enc("(conversation='" + conv + "')"))
                .getJSONArray("items").getJSONObject(0);
        assertEquals("topup", order.getString("kind"));
        JSONObject meta = new JSONObject(order.getString("meta"));
        assertEquals(100, meta.getInt("amount"));
        assertEquals("wait", meta.getString("st"));
        assertEquals(500, me.get("/api/jy/native-me").getJSONObject("me").getDouble("coins"), 0);   // nothing pays it here
    }
}
