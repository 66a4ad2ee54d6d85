/*
 * Drives the main screen's contacts tab under Robolectric against the stub server. Each test first
 * sets up accounts and server state through Device, then opens the tab with openContacts and waits
 * on the rendered views through Ui and Dlg. The tests check three things: friends sorted by
 * initial and reuse of a direct chat, group lists with quota counters and pending-request badges,
 * and a failed profile fetch that is not retried over and over. The controller in main is shared
 * with close, which tears the activity down after each test.
 */
package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The 通讯录 tab of the main screen: friends A–Z, my groups with their quotas, the pending badges. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
    /**
     * Kept so close can destroy the activity and a test can cycle its lifecycle, as the badge test
     * does.
     */
    private ActivityController<MainActivity> main;

    private View openContacts() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        View root = main.get().getWindow().getDecorView();
        // tapExact idles the main looper after the click, so the tab's first render has run before
        // the views are read.
        Dlg.tapExact(root, "通讯录");
        return root;
    }

    @After public void close() {
        // Still null when a test failed before openContacts ran.
        if (main != null) main.pause().stop().destroy();
    }

    /** Friends sorted under their initials; tapping one opens a direct chat, created the first time and found after. */
    @Test public void friendsAtoZAndOpenDirect() throws Exception {
        Device me = Device.loginApp("ct-a@test.local", "socialpass");
        // Three friends, which is why the header must read 共 3 位好友.
        for (String who : new String[]{"ct-b", "ct-c", "ct-d"}) me.befriend(Device.login(who + "@test.local", "socialpass"));
        View root = openContacts();
        Ui.waitFor("the friends", () -> Ui.shows(root, "共 3 位好友"));
        StringBuilder shown = new StringBuilder();
        // Joins every matched text with '|', so the regex below can demand that a header is
        // directly followed by its first name.
        for (android.widget.TextView t : Ui.texts(root, "")) shown.append('|').append(t.getText());
        // Checks both the order A, B, Z and that each name sits right under its own initial.
        assertTrue(shown.toString(), shown.toString().matches(".*\\|A\\|Anna\\|.*\\|B\\|Ben\\|.*\\|Z\\|张伟\\|.*"));

        Ui.tap(root, "Anna");
        String conv = openedChat();
        JSONObject c = me.get("/api/collections/conversations/records/" + conv);
        assertEquals("direct", c.getString("kind"));
        assertTrue(c.getJSONArray("members").toString().contains(me.id));
        // A second tap must open the same conversation id, so no second direct record is created.
        Ui.tap(root, "Anna");
        assertEquals(conv, openedChat());
    }

    /** 我创建的群 / 我加入的群 with the VIP quotas, and the counts on 新朋友 and 群通知. */
    @Test public void groupsWithQuotasAndBadges() throws Exception {
        Device me = Device.loginApp("ct-e@test.local", "socialpass");
        Device f = Device.login("ct-f@test.local", "socialpass"), g = Device.login("ct-g@test.local", "socialpass");
        String mine = me.group("会员自建群");
        f.group("群友的群", me);
        // Set after f's group was made (which set me to auto and joined me at once), so the invite
        // below stays pending instead of joining.
        me.pref("join_group", "ask");
        String inv = f.post("/api/collections/group_invites/records", new JSONObject().put("group", f.group("邀请中的群")).put("invitee", me.id)).getString("id");
        g.post("/api/jy/group-apply", new JSONObject().put("conv", mine));
        // Expected badges: 新朋友 1 for g's friend request, 群通知 2 for the invite plus g's application
        // to mine.
        g.post("/api/jy/friend-request", new JSONObject().put("to", me.id));

        View root = openContacts();
        // rowOf takes the parent of the first label view, so the count must be a sibling there.
        Ui.waitFor("the badges", () -> Dlg.exact(Dlg.rowOf(root, "新朋友"), "1") == 1 && Dlg.exact(Dlg.rowOf(root, "群通知"), "2") == 1);
        Dlg.tapExact(root, "群聊");
        Ui.waitFor("my groups", () -> Ui.shows(root, "会员自建群") && Ui.shows(root, "群友的群"));
        assertEquals(1, Dlg.exact(Dlg.rowOf(root, "我创建的群"), "1/1"));   // VIP1: one 超级群
        assertEquals(1, Dlg.exact(Dlg.rowOf(root, "我加入的群"), "1/30"));  // VIP1 joins up to 30

        me.post("/api/jy/group-invite-accept", new JSONObject().put("invite", inv).put("agree", true));   // as 群通知 → 同意
        // The decor view stays the same, so root still sees the reloaded list.
        main.pause().stop().restart().start().resume();
        Ui.waitFor("the group joined", () -> Ui.shows(root, "邀请中的群"));
    }

    /** Own id unknown and the profile refused (a stale token): the friends load asks for it once, not on and on. */
    @Test public void unknownIdFailedProfileAsksOnce() throws Exception {
        AtomicInteger asks = new AtomicInteger();
        CookieHandler.setDefault(new CookieHandler() {   // sees every request the app sends
            @Override public Map<String, List<String>> get(URI u, Map<String, List<String>> h) {
                // Counts only profile fetches; returning no cookies leaves every request
                // unchanged.
                if (u.getPath().endsWith("/api/jy/native-me")) asks.incrementAndGet();
                return Collections.emptyMap();
            }
            @Override public void put(URI u, Map<String, List<String>> h) {}
        });
        try {
            Api.setToken(RuntimeEnvironment.getApplication(), "stale-token");
            // With no token that works and no cached self, the friends load has to ask for the
            // profile itself.
            App.me = null;
            openContacts();
            Ui.waitFor("the profile asked for", () -> asks.get() >= 2);   // the main screen's own, and the friends load's
            long end = System.currentTimeMillis() + 1500;
            // An extra 1.5 s, so a retry loop would have time to push the count past 2.
            Ui.waitFor("a while", () -> System.currentTimeMillis() > end);
            assertEquals(2, asks.get());
        } finally {
            // Resets the process-wide handler so later tests are not counted.
            CookieHandler.setDefault(null);
        }
    }

    private String openedChat() {
        // One-slot array lets the lambda keep the started intent.
        Intent[] it = {null};
        Ui.waitFor("the chat screen", () -> (it[0] = Srv.started(ChatActivity.class)) != null);
        assertNotNull(it[0].getStringExtra("conv"));
        return it[0].getStringExtra("conv");
    }
}
