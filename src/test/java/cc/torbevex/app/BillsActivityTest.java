package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 账单明细 (我的钱包 → 账单明细): totals, pages of 20, and the kind filters. */
@RunWith(RobolectricTestRunner.class)
public class BillsActivityTest {

    /** 21 VIP months and a number: 流水笔数 22 from the start, the first page shows 20, 加载更多 the other 2; 靓号 shows only the number and its total. */
    @Test public void totalsPagingAndFilter() throws Exception {
        Device me = Device.loginApp("me-bills@test.local", "mepass13");
        for (int i = 0; i < 21; i++) me.post("/api/jy/vip-buy", new JSONObject().put("tier", "VIP1").put("days", 30).put("pwd", "131313"));
        JSONArray shop = me.get("/api/jy/native-shop/lucky?kind=user&perPage=200").getJSONArray("items");
        String no = null;
        for (int i = 0; no == null; i++) {
            JSONObject it = shop.getJSONObject(i);
            if (it.getString("tier").equals("flat") && it.getString("number").length() == 8) {
                no = it.getString("number");
                me.post("/api/jy/buy-lucky", new JSONObject().put("shop", it.getString("id")).put("pwd", "131313"));
            }
        }
        // VIP1 gives 1% off the number: 66 × 0.99 = 65.34; 21 × 30 = 630.

        Activity a = Robolectric.buildActivity(BillsActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        TextView more = Ui.texts(root, "加载更多").get(0);
        Ui.waitFor("first page", () -> more.getVisibility() == View.VISIBLE);
        assertEquals(20, Ui.texts(root, "余额 ").size());
        assertEquals("22", value(root, "流水笔数"));
        assertEquals("-695.34", value(root, "累计支出"));
        assertEquals("+0.00", value(root, "累计收入"));
        assertTrue(Ui.shows(root, "1304.66"));

        more.performClick();
        Ui.waitFor("second page", () -> more.getVisibility() == View.GONE);
        assertEquals("22", value(root, "流水笔数"));

        // 会员, then 靓号 at once while 会员's page is still on its way: the list ends on 靓号's.
        for (TextView t : Ui.texts(root, "会员")) if (t.getText().toString().equals("会员") && t.hasOnClickListeners()) { t.performClick(); break; }
        Dlg.tapExact(root, "靓号");
        Ui.waitFor("numbers only", () -> "1".equals(value(root, "流水笔数")));
        assertEquals("-65.34", value(root, "累计支出"));
        assertTrue(Ui.shows(root, "靓号 " + no));
    }

    /** 41 bills: 加载更多 tapped twice at once loads page 2 once, and the next tap brings page 3's last bill. */
    @Test public void loadMoreTwice() throws Exception {
        Device me = Device.loginApp("me-bills-more@test.local", "mepass18");
        for (int i = 0; i < 41; i++) me.post("/api/jy/vip-buy", new JSONObject().put("tier", "VIP1").put("days", 30).put("pwd", "181818"));
        Activity a = Robolectric.buildActivity(BillsActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        TextView more = Ui.texts(root, "加载更多").get(0);
        Ui.waitFor("first page", () -> more.getVisibility() == View.VISIBLE);
        more.performClick(); more.performClick();
        Ui.waitFor("second page", () -> Ui.texts(root, "余额 ").size() == 40);
        more.performClick();
        Ui.waitFor("third page", () -> more.getVisibility() == View.GONE);
        assertEquals(41, Ui.texts(root, "余额 ").size());
    }

    /** The figure under a hero label. */
    private static String value(View root, String label) {
        for (TextView t : Ui.texts(root, label))
            if (t.getText().toString().equals(label)) return ((TextView) ((ViewGroup) t.getParent()).getChildAt(1)).getText().toString();
        throw new AssertionError("no " + label);
    }
}
