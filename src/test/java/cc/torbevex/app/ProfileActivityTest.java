/*
 * Opens ProfileActivity for another account's id and drives its buttons: adding a friend with a
 * note; messaging, viewing moments and unfriending a friend; and blocking, unblocking and
 * reporting. Each action is checked on the server through one side's REST calls, and started
 * activities are read back through Srv.started. The same logged-in account is reused by all three
 * tests, each with a different target account.
 */
package cc.torbevex.app;

import static cc.torbevex.app.Device.quietly;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Another user's profile (from search, a group member, a moment). */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    /**
     * The activity built by the latest open call.
     */
    private Activity a;

    private View open(Device who) {
        // The target is passed only as the uid extra.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("uid", who.id);
        a = Robolectric.buildActivity(ProfileActivity.class, it).setup().get();
        return a.getWindow().getDecorView();
    }

    /** 加为好友 with a note sends the request with that note. */
    @Test public void addFriendWithNote() throws Exception {
        Device me = Device.loginApp("pf-a@test.local", "socialpass");
        Device b = Device.login("pf-b@test.local", "socialpass");
        View root = open(b);
        // Both the name and the CCID line must show before the test acts, so the profile has fully
        // loaded.
        Ui.waitFor("the profile", () -> Ui.shows(root, "资料对象") && Ui.shows(root, "CCID 20277052"));
        Ui.tap(root, "加为好友");
        AlertDialog d = Dlg.get("加好友");
        Dlg.type(d, "我是资料页主");
        Dlg.press(d, AlertDialog.BUTTON_POSITIVE);
        Ui.waitFor("sent", () -> "申请已发出".equals(ShadowToast.getTextOfLatestToast()));
        // b reads its own friend requests; the first must come from me and carry the typed note.
        JSONObject req = b.get("/api/collections/friend_requests/records").getJSONArray("items").getJSONObject(0);
        assertEquals(me.id, req.getString("from_user"));
        assertEquals("我是资料页主", req.getString("note"));
    }

    /** A friend's profile: 发消息 opens our direct chat (created once, found after), 查看 TA 的动态 their moments, 删除好友 drops both friend records. */
    @Test public void friendMessageMomentsAndDelete() throws Exception {
        Device me = Device.loginApp("pf-a@test.local", "socialpass");
        Device c = Device.login("pf-c@test.local", "socialpass");
        // befriend makes them friends first, so the profile shows the friend actions such as 发消息.
        me.befriend(c);
        View root = open(c);
        Ui.waitFor("a friend's profile", () -> Ui.shows(root, "发消息"));
        Ui.tap(root, "发消息");
        // A one-element array lets the lambda keep the started intent while the wait polls.
        Intent[] chat = {null};
        Ui.waitFor("the chat", () -> (chat[0] = Srv.started(ChatActivity.class)) != null);
        JSONObject conv = me.get("/api/collections/conversations/records/" + chat[0].getStringExtra("conv"));
        assertTrue(conv.getJSONArray("members").toString().contains(c.id));
        // A second tap must reuse the conversation rather than create another, so both intents
        // carry the same conv id.
        Ui.tap(root, "发消息");
        Intent[] again = {null};
        Ui.waitFor("the same chat", () -> (again[0] = Srv.started(ChatActivity.class)) != null);
        assertEquals(chat[0].getStringExtra("conv"), again[0].getStringExtra("conv"));
        Ui.tap(root, "查看 TA 的动态");
        assertEquals(c.id, Srv.started(MyMomentsActivity.class).getStringExtra("uid"));

        Ui.tap(root, "删除好友");
        Dlg.ok("删掉后聊天记录还在");
        // Deleting removes both records, so c sees none; the profile then offers 加为好友 again.
        Ui.waitFor("both records gone", quietly(() -> c.get("/api/collections/friends/records").getInt("totalItems") == 0));
        assertTrue(Ui.shows(root, "加为好友"));
    }

    /** 加入黑名单 blocks on the server, 解除拉黑 lifts it (a blocks lookup sent before 加入黑名单 may answer late and redraw the row before the server has lifted it); 投诉 / 举报 opens the report form, whose report the server takes. */
    @Test public void blockUnblockAndReport() throws Exception {
        Device me = Device.loginApp("pf-a@test.local", "socialpass");
        Device d = Device.login("pf-d@test.local", "socialpass");
        View root = open(d);
        Ui.waitFor("the profile", () -> Ui.shows(root, "CCID 20277054"));
        Ui.tap(root, "加入黑名单");
        Ui.waitFor("blocked", () -> Ui.shows(root, "解除拉黑"));
        assertEquals(d.id, me.get("/api/jy/blocks").getJSONArray("items").getJSONObject(0).getString("target"));
        Ui.tap(root, "解除拉黑");
        // The screen label and the empty block list are polled in one condition, so neither can
        // pass alone.
        Ui.waitFor("unblocked", quietly(() -> Ui.shows(root, "加入黑名单") && me.get("/api/jy/blocks").getJSONArray("items").length() == 0));

        Ui.tap(root, "投诉 / 举报");
        Intent it = Srv.started(ReportActivity.class);
        // The report intent carries the target's CCID as showId, and the form's header names the
        // target.
        assertEquals("20277054", it.getStringExtra("showId"));
        Activity report = Robolectric.buildActivity(ReportActivity.class, it).setup().get();
        View form = report.getWindow().getDecorView();
        assertTrue(Ui.shows(form, "举报 资料黑名单"));
        Ui.tap(form, "诈骗欺诈");
        Ui.tap(form, "提交举报");
        // Submitting finishes the form, so isFinishing is polled before the toast is read.
        Ui.waitFor("the report taken", report::isFinishing);
        assertEquals("已提交，我们会核实处理", ShadowToast.getTextOfLatestToast());
    }
}
