/*
 * Drives SearchActivity against the test server. One Device account is logged into the app, while
 * the others act only through direct API calls. After typing in the search field, the test checks
 * the rows that appear and then confirms each tap through the server's own records: friend
 * request, group application, profile open and direct chat. The second test covers the hint for
 * short numbers and the daily limit on number searches.
 */
package cc.torbevex.app;

import static cc.torbevex.app.Device.quietly;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 搜索用户 / 群 (from the 消息 and 通讯录 search fields). */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /** Typing finds people and groups; 加好友 sends a friend request, 加入 an application, the row opens the profile, a friend's 发消息 our one direct chat. */
    @Test public void findRequestApplyAndOpen() throws Exception {
        Device me = Device.loginApp("srch-a@test.local", "socialpass");
        // The target and the owner never use the app; their calls are only used to set up and
        // inspect server state.
        Device target = Device.login("srch-b@test.local", "socialpass"), owner = Device.login("srch-c@test.local", "socialpass");
        String group = owner.group("寻人交流群");
        // Being friends with the owner is what makes the owner's row offer 发消息 later instead of
        // 加好友.
        me.befriend(owner);
        Activity a = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        Dlg.type(root, "寻人");
        Ui.waitFor("a person and a group", () -> Ui.shows(root, "寻人目标") && Ui.shows(root, "寻人交流群"));

        Dlg.tapIn(root, "寻人目标", "加好友");
        Ui.waitFor("sent", () -> Ui.shows(root, "已发送"));
        // The target's first friend request record has to come from me and still be pending.
        JSONObject req = target.get("/api/collections/friend_requests/records").getJSONArray("items").getJSONObject(0);
        assertEquals(me.id, req.getString("from_user"));
        assertEquals("pending", req.getString("status"));

        Dlg.tapIn(root, "寻人交流群", "加入");
        Ui.waitFor("applied", () -> Ui.shows(root, "已申请"));
        // The owner's apply inbox shows my application to the group.
        JSONObject apply = owner.post("/api/jy/my-applies", new JSONObject()).getJSONArray("inbox").getJSONObject(0);
        assertEquals(group, apply.getString("group"));
        assertEquals(me.id, apply.getString("user"));

        Ui.tap(root, "寻人目标");
        Intent profile = Srv.started(ProfileActivity.class);
        assertEquals(target.id, profile.getStringExtra("uid"));

        Dlg.type(root, "寻群");
        Ui.waitFor("my friend", () -> Ui.shows(root, "发消息"));
        String[] conv = {null, null};
        // Both taps on 发消息 must lead to the same conversation, proving the second one reuses the
        // direct chat instead of making another.
        for (int i = 0; i < 2; i++) {
            Dlg.tapIn(root, "寻群群主", "发消息");
            Intent[] chat = {null};
            // The array cell lets the lambda store the started intent, since locals captured by a
            // lambda must be effectively final.
            Ui.waitFor("the chat", () -> (chat[0] = Srv.started(ChatActivity.class)) != null);
            conv[i] = chat[0].getStringExtra("conv");
        }
        assertEquals(conv[0], conv[1]);
    }

    /** Short numbers aren't sent; once the day's number searches are used up the screen says so. */
    @Test public void numberSearchLimit() throws Exception {
        Device me = Device.loginApp("srch-d@test.local", "socialpass");
        View root = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get().getWindow().getDecorView();
        // Three digits is too short, so the hint shows at once without waiting on any server
        // reply.
        Dlg.type(root, "123");
        assertTrue(Ui.shows(root, "把 CCID / 群号敲完整再搜"));
        // Thirty distinct eight-digit numbers, 30000000 to 30000029, are searched straight through
        // the API to use up the day's quota before the screen searches.
        for (int i = 0; i < 30; i++) me.post("/api/jy/search", new JSONObject().put("q", String.valueOf(30000000 + i)));   // the day's free ones
        Dlg.type(root, "20277022");
        Ui.waitFor("the limit message", quietly(() -> Ui.shows(root, "今天的号码搜索次数用完了，开通会员可不限次数")));
    }
}
