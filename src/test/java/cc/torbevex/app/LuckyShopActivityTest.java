/*
 * Drives the lucky-number shop screen as a logged-in user: it filters the number cards by length
 * and price tier, then buys one with the pay password. A buy is confirmed by the latest toast. A
 * personal number is then checked on App.me, and a group number on the group record and the coin
 * balance read from the server. numbers() finds the plates by shape, as text that is exactly the
 * given count of digits.
 */
package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 靓号商城 (the grid card of 我的): browse, filter, buy a number for me or for my group. */
@RunWith(RobolectricTestRunner.class)
public class LuckyShopActivityTest {

    /** 8 位 + 平价 leaves the 8-digit plain numbers; buying one with the pay password makes it my CCID for its price. */
    @Test public void filterAndBuyPersonalNumber() throws Exception {
        Device.loginApp("me-lucky@test.local", "mepass02");
        Activity a = Robolectric.buildActivity(LuckyShopActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        // A 豹子号 card appearing shows that the list has loaded.
        Ui.waitFor("numbers", () -> Ui.shows(root, "豹子号"));
        Ui.tap(root, "8 位");
        Ui.tap(root, "平价");
        List<String> shown = numbers(root, 8);
        // With the seed data, 8 位 plus 平价 leaves exactly four numbers, each carrying the 平价靓号
        // label.
        assertEquals(4, shown.size());
        assertEquals(4, Ui.texts(root, "平价靓号").size());
        assertFalse(Ui.shows(root, "豹子号"));

        String no = shown.get(0);
        Ui.tap(root, no);
        assertTrue(Ui.shows(root, "8 位靓号 · 一号一主"));
        assertTrue(Ui.shows(root, "余额 3000.00 币"));
        Ui.edit(root, "6 位数字").setText("222222");
        Ui.tap(root, "立即购买");
        Ui.waitFor("bought", () -> ("靓号 " + no + " 已到手").equals(ShadowToast.getTextOfLatestToast()));
        Ui.waitFor("new CCID", () -> no.equals(App.me.showId));
        // A balance of 3000 minus 2934 means this plain 8-digit number cost 66 coins.
        assertEquals(2934, App.me.coins, 0.001);
        assertTrue(App.me.redName);
        // The list reloads with both filters still on, so the four plain numbers drop to three
        // once the bought one is gone.
        Ui.waitFor("list again, filters kept", () -> numbers(root, 8).size() == 3);
        assertFalse(numbers(root, 8).contains(no));
    }

    /** 群靓号 for a VIP: cards at full price; a card asks which of my own groups gets it; buying sets that group's number at full price. */
    @Test public void buyGroupNumber() throws Exception {
        // VIP1 is bought for 30 days over a separate API login before the shop opens.
        Device.login("me-lucky-g@test.local", "mepass17").post("/api/jy/vip-buy", new JSONObject().put("tier", "VIP1").put("days", 30).put("pwd", "171717"));
        Device me = Device.loginApp("me-lucky-g@test.local", "mepass17");
        // The group has me as its only member; its id is kept so group_no can be read back after
        // the purchase.
        String group = me.post("/api/collections/conversations/records", new JSONObject().put("kind", "group").put("title", "靓号测试群")
                .put("members", new JSONArray().put(me.id))).getString("id");
        Activity a = Robolectric.buildActivity(LuckyShopActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        Ui.waitFor("numbers", () -> Ui.shows(root, "豹子号"));
        Ui.tap(root, "群靓号");
        // Switching to 群靓号 reloads the list, so the 豹子号 marker is waited for again.
        Ui.waitFor("group numbers", () -> Ui.shows(root, "豹子号"));
        Ui.tap(root, "6 位");
        Ui.tap(root, "平价");
        String no = numbers(root, 6).get(0);
        // The card shows the full price of 198 coins, and the purchase sheet repeats it.
        assertTrue(Ui.shows(root, "198 币"));
        Ui.tap(root, no);
        Ui.waitFor("my groups", () -> Ui.shows(root, "靓号测试群"));
        Ui.tap(root, "靓号测试群");
        assertTrue(Ui.shows(root, "换到群"));
        assertTrue(Ui.shows(root, "198 币"));
        Ui.edit(root, "6 位数字").setText("171717");
        Ui.tap(root, "立即购买");
        Ui.waitFor("bought", () -> ("靓号 " + no + " 已到手").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(no, me.get("/api/collections/conversations/records/" + group).getString("group_no"));
        // 272 coins left means the account held 470 after the VIP purchase and before this
        // 198-coin buy.
        assertEquals(272, me.get("/api/jy/native-me").getJSONObject("me").getDouble("coins"), 0.001);
    }

    /** The number plates of the given length now on screen. */
    static List<String> numbers(View root, int len) {
        List<String> out = new ArrayList<>();
        // Every TextView contains "", so all of them are scanned; matches() needs the whole text
        // to be digits, so "8 位" and prices are skipped.
        for (TextView t : Ui.texts(root, "")) if (t.getText().toString().matches("[0-9]{" + len + "}")) out.add(t.getText().toString());
        return out;
    }
}
