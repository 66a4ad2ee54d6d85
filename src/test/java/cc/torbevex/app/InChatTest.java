/*
 * Exercises the money and gift actions of the chat screen using helpers borrowed from ChatTest. It
 * switches the app between accounts A, B and C with login, which returns the account id and leaves
 * App.me on that account. A typical flow starts as one account and sends from the ＋ panel, either
 * through a money dialog or the gift page. It then logs in as the other side, reopens the
 * conversation by id and acts on the card through the dialog the card opens. Balances are read
 * from App.me.coins, and the messages stored on the server confirm what was recorded.
 */
package cc.torbevex.app;

import static cc.torbevex.app.ChatTest.answer;
import static cc.torbevex.app.ChatTest.direct;
import static cc.torbevex.app.ChatTest.group;
import static cc.torbevex.app.ChatTest.intent;
import static cc.torbevex.app.ChatTest.login;
import static cc.torbevex.app.ChatTest.messages;
import static cc.torbevex.app.ChatTest.moneyDialog;
import static cc.torbevex.app.ChatTest.open;
import static cc.torbevex.app.ChatTest.plus;
import static cc.torbevex.app.ChatTest.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Money in a chat beyond ChatTest's transfer and group packet: a direct red packet, the sender's group packet sheet, a transfer undone, gifts, too little balance. */
@RunWith(RobolectricTestRunner.class)
public class InChatTest {
    /**
     * C is used only for the low-balance case.
     */
    static final String A = "inchat-a@test.cc", B = "inchat-b@test.cc", C = "inchat-c@test.cc";

    /** A red packet sent from a direct chat; the peer opens it in the sheet: coins move, the card and meta.st follow. */
    @Test public void directPacketOpenedByPeer() throws Exception {
        // B logs in first only so its id can be taken; A logs in last, so the app runs as the
        // sender.
        String b = login(B), a = login(A);
        String conv = direct(b);
        ChatActivity ca = open(row(conv, "在聊乙", b));
        // The card appearing and this balance dropping together show that the send completed.
        double sent = App.me.coins;
        plus(ca); Dlg.tapExact(root(ca), "红包");
        // The third argument is a share count, given only for group packets and null here.
        moneyDialog("金额（币）", "8.8", null, "123456");
        Ui.waitFor("card", () -> Ui.shows(root(ca), "在聊甲 · 等对方领") && App.me.coins < sent);
        // Exactly 8.8 coins left the account, within 0.001 to allow for floating-point rounding.
        assertEquals(sent - 8.8, App.me.coins, 0.001);

        // Switching to B makes App.me B's profile, so its balance is measured afresh.
        login(B);
        double before = App.me.coins;
        ChatActivity cb = open(row(conv, "在聊甲", a));
        Ui.waitFor("card for me", () -> Ui.shows(root(cb), "待拆开"));
        Ui.tap(root(cb), "一个红包");
        Ui.tap(sheet(), "拆开红包");
        Ui.waitFor("opened", () -> Ui.shows(root(cb), "已领完") && App.me.coins > before);
        assertEquals(before + 8.8, App.me.coins, 0.001);
        // The stored packet message carries a meta JSON whose st field reads done once the packet
        // is opened.
        assertEquals("done", new JSONObject(messages(conv, "packet").get(0).optString("meta")).optString("st"));
    }

    /** The sender's own pending group packet offers 拆开红包 with the note that it can't be recalled, and no 撤回. */
    @Test public void groupPacketSenderSheet() {
        String b = login(B); login(A);
        // The group has B as a member, and A sends the packet.
        ChatActivity ca = open(intent(group("在聊红包群", b)));
        Ui.waitFor("group loaded", () -> Ui.shows(root(ca), "在聊红包群"));
        plus(ca); Dlg.tapExact(root(ca), "红包");
        // Six coins split into two shares.
        moneyDialog("总金额（币）", "6", "2", "123456");
        Ui.waitFor("card", () -> Ui.shows(root(ca), "一个红包"));
        Ui.tap(root(ca), "一个红包");
        assertTrue(Ui.shows(sheet(), "拆开红包") && Ui.shows(sheet(), "群红包发出后不能撤回，24 小时没人领会自动退回"));
        // There must be no button whose text is exactly 撤回 in the dialog.
        assertEquals(0, Dlg.exact(sheet(), "撤回"));
    }

    /** The receiver returns one transfer and the sender recalls another; each time the sender gets it back. */
    @Test public void transferReturnedAndRecalled() {
        String b = login(B); login(A);
        String conv = direct(b);
        ChatActivity ca = open(row(conv, "在聊乙", b));
        double start = App.me.coins;
        plus(ca); Dlg.tapExact(root(ca), "转账");
        moneyDialog("转账金额（币）", "20", null, "123456");
        Ui.waitFor("card", () -> Ui.shows(root(ca), "等对方收") && App.me.coins < start);

        login(B);
        ChatActivity cb = open(intent(conv));
        Ui.waitFor("card for me", () -> Ui.shows(root(cb), "待收款"));
        // B opens the card by its text and returns the transfer from the dialog.
        Ui.tap(root(cb), "转账给你");
        Ui.tap(sheet(), "退回");
        Ui.waitFor("returned", () -> Ui.shows(root(cb), "已退回"));

        login(A);
        // After the return, A's balance is back to start as soon as A logs in again.
        assertEquals(start, App.me.coins, 0.001);
        ChatActivity ca2 = open(intent(conv));
        // The first card no longer shows as pending, so the second transfer's card is the only one
        // that will show 等对方收.
        Ui.waitFor("card ended", () -> Ui.shows(root(ca2), "一笔转账") && !Ui.shows(root(ca2), "等对方收"));
        plus(ca2); Dlg.tapExact(root(ca2), "转账");
        moneyDialog("转账金额（币）", "30", null, "123456");
        Ui.waitFor("second card", () -> Ui.shows(root(ca2), "等对方收") && App.me.coins < start);
        // Tapping the pending card opens the sender's dialog with 撤回, and after the recall the
        // balance must equal start exactly.
        Ui.tap(root(ca2), "等对方收");
        Ui.tap(sheet(), "撤回");
        Ui.waitFor("recalled", () -> !Ui.shows(root(ca2), "等对方收") && App.me.coins == start);
    }

    /** The chat opens the gift page for its peer; a lucky number sent there shows as a card; the peer's claim makes it his CCID. */
    @Test public void luckyNumberGift() {
        String b = login(B); login(A);
        String conv = direct(b);
        // The activity is built through a controller so it can be paused and resumed later.
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, row(conv, "在聊乙", b)).setup();
        ChatActivity ca = c.get();
        Intent gift = giftPage(ca);
        assertEquals(conv, gift.getStringExtra("conv"));
        assertEquals(b, gift.getStringExtra("peer"));
        assertEquals("在聊乙", gift.getStringExtra("name"));
        assertEquals("direct", gift.getStringExtra("kind"));
        String number = sendGift(gift, null);
        // Pausing and resuming lets the chat show the gift card that was sent from the separate
        // gift activity.
        c.pause().resume();
        Ui.waitFor("gift card", () -> Ui.shows(root(ca), "一份礼物"));

        login(B);
        ChatActivity cb = open(intent(conv));
        Ui.waitFor("gift for me", () -> Ui.shows(root(cb), "送你一份礼物"));
        Ui.tap(root(cb), "送你一份礼物");
        Ui.tap(sheet(), "接收礼物");
        // Claiming a personal number makes it B's showId.
        Ui.waitFor("claimed", () -> Ui.shows(root(cb), "已领取") && number.equals(App.me.showId));
    }

    /** A group number given in a chat is claimed through the sheet's hook onto a group the receiver owns. */
    @Test public void groupNumberGift() {
        String b = login(B);
        // B's own group and its current group_no, which together form the picker label
        // name（number） used below.
        String mine = group("乙自己的群");
        String was = answer("GET", "/api/collections/conversations/records/" + mine, null).optString("group_no");
        login(A);
        String conv = direct(b);
        ChatActivity ca = open(row(conv, "在聊乙", b));
        String number = sendGift(giftPage(ca), "群靓号");

        login(B);
        ChatActivity cb = open(intent(conv));
        Ui.waitFor("gift for me", () -> Ui.shows(root(cb), "送你一份礼物"));
        Ui.tap(root(cb), "送你一份礼物");
        // The reset ensures the wait below sees only the group picker opened by the claim.
        ShadowAlertDialog.reset();
        Ui.tap(sheet(), "接收礼物");
        Ui.waitFor("my groups", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(d).getItems());
        shadowOf(d).clickOnItem(items.indexOf("乙自己的群（" + was + "）"));
        Ui.waitFor("number moved", () -> ("群号已换成 " + number).equals(ShadowToast.getTextOfLatestToast()));
        // The server's conversation record now holds the gifted number.
        assertEquals(number, answer("GET", "/api/collections/conversations/records/" + mine, null).optString("group_no"));
    }

    /** The gift page: 群靓号 and at once back to 靓号 lists only personal numbers; 赠送 tapped twice at once sends one 会员 gift. */
    @Test public void giftPageTabsAndDoubleTap() {
        String b = login(B); login(A);
        String conv = direct(b);
        GiftActivity g = Robolectric.buildActivity(GiftActivity.class, new Intent(RuntimeEnvironment.getApplication(), GiftActivity.class)
            .putExtra("conv", conv).putExtra("peer", b).putExtra("name", "在聊乙").putExtra("kind", "direct")).setup().get();
        Ui.waitFor("numbers", () -> Ui.shows(root(g), "我的余额"));
        // From the shop API come the total count of personal numbers and the first group number,
        // which must not show up on the personal tab.
        int mine = answer("GET", "/api/jy/native-shop/lucky?kind=user&perPage=200", null).optInt("total");
        String theirs = answer("GET", "/api/jy/native-shop/lucky?kind=group&perPage=200", null).optJSONArray("items").optJSONObject(0).optString("number");
        // Taps the tab whose text is exactly 群靓号, then at once 靓号 without waiting, so that a late
        // group list would show up on the personal tab.
        for (TextView t : Ui.texts(root(g), "群靓号")) if (t.getText().toString().equals("群靓号")) { t.performClick(); break; }
        Dlg.tapExact(root(g), "靓号");
        // One ¥ text is not a list row (the 赠送 ¥ button also contains ¥), so the row count is the
        // number of ¥ texts minus one.
        Ui.waitFor("personal numbers", () -> Ui.texts(root(g), "¥").size() - 1 >= mine);
        assertEquals(mine, Ui.texts(root(g), "¥").size() - 1);
        // The group number must not appear as a whole label.
        for (TextView t : Ui.texts(root(g), theirs)) assertFalse(t.getText().toString().equals(theirs));

        Dlg.tapExact(root(g), "会员");
        Ui.waitFor("plans", () -> Ui.shows(root(g), "月卡 · 30 天"));
        Ui.tap(root(g), "VIP1");
        TextView go = Ui.texts(root(g), "赠送 ¥").get(0);
        // Two clicks back to back; only one gift message may be stored.
        go.performClick(); go.performClick();
        Ui.waitFor("sent", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("送出去了"));
        // Waits another half second so that a second request, had one been sent, would be stored
        // before the count.
        long settle = System.currentTimeMillis() + 500;
        Ui.waitFor("a second request's time", () -> System.currentTimeMillis() > settle);
        assertEquals(1, messages(conv, "gift").size());
    }

    /** Too little balance: the server refuses with its message and nothing moves. */
    @Test public void tooLittleBalance() {
        // C's balance is too low for a 50-coin transfer.
        String b = login(B); login(C);
        String conv = direct(b);
        ChatActivity cc = open(row(conv, "在聊乙", b));
        double had = App.me.coins;
        plus(cc); Dlg.tapExact(root(cc), "转账");
        moneyDialog("转账金额（币）", "50", null, "123456");
        Ui.waitFor("refused", () -> "余额不足，先去「我的钱包」充值".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(had, App.me.coins, 0.001);
        assertFalse(Ui.shows(root(cc), "等对方收"));
        // No transfer message is stored on the server.
        assertEquals(0, messages(conv, "transfer").size());
    }

    // —— helpers ——

    /** The intent a conversation-list row sends. */
    static Intent row(String conv, String title, String peer) {
        return new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("conv", conv).putExtra("title", title).putExtra("kind", "direct")
            .putExtra("peer", peer).putExtra("avatar", "");
    }

    /**
     * The decor view of the latest dialog, where the buttons of the dialog a card opens are found;
     * it is only meaningful right after a tap opened that dialog.
     */
    static View sheet() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** ＋ → 礼物: the intent the chat starts. */
    static Intent giftPage(ChatActivity ca) {
        // Waiting for the peer's name ensures the chat has loaded before ＋ is used.
        Ui.waitFor("peer known", () -> Ui.shows(root(ca), "在聊乙"));
        plus(ca); Dlg.tapExact(root(ca), "礼物");
        // Robolectric records the started intent instead of launching it, so callers build
        // GiftActivity from this intent themselves.
        Intent it = shadowOf(ca).getNextStartedActivity();
        assertNotNull(it);
        assertEquals(GiftActivity.class.getName(), it.getComponent().getClassName());
        return it;
    }

    /** On the gift page: picks the tab (if given) and the first number, sends it; returns the number. */
    static String sendGift(Intent it, String tab) {
        GiftActivity g = Robolectric.buildActivity(GiftActivity.class, it).setup().get();
        Ui.waitFor("numbers", () -> Ui.shows(root(g), "我的余额"));
        // After switching tab, the test waits again for the list to reload.
        if (tab != null) { Dlg.tapExact(root(g), tab); Ui.waitFor("numbers", () -> Ui.shows(root(g), "我的余额")); }
        TextView price = Ui.texts(root(g), "¥").get(0);
        // The number is the first child of the row that holds the first price.
        TextView num = (TextView) ((android.view.ViewGroup) price.getParent()).getChildAt(0);
        String number = num.getText().toString();
        // Selects the number, then sends it with the button whose text contains 赠送 ¥.
        Ui.tap(num, number);
        Ui.tap(root(g), "赠送 ¥");
        Ui.waitFor("sent", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("送出去了"));
        return number;
    }
}
