/*
 * Checks the new-friends list with two incoming requests sent over REST, one accepted and one
 * rejected on screen; each outcome is then verified on the server through the requester's own
 * account.
 */
package cc.torbevex.app;

import static cc.torbevex.app.Device.quietly;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 通讯录 → 新朋友. */
@RunWith(RobolectricTestRunner.class)
public class NewFriendsActivityTest {
    /** Requests to me show with their notes; 同意 makes us friends both ways, 拒绝 turns the other down. */
    @Test public void acceptOneRejectOther() throws Exception {
        Device.allowPatch();
        Device me = Device.loginApp("nf-a@test.local", "socialpass");
        Device b = Device.login("nf-b@test.local", "socialpass"), c = Device.login("nf-c@test.local", "socialpass");
        b.post("/api/jy/friend-request", new JSONObject().put("to", me.id).put("note", "我是乙，同学"));
        // Only the second request's id is kept, since its status is read back after the rejection.
        String no = c.post("/api/jy/friend-request", new JSONObject().put("to", me.id).put("note", "我是丙")).getString("id");

        View root = Robolectric.buildActivity(NewFriendsActivity.class, new Intent()).setup().get().getWindow().getDecorView();
        Ui.waitFor("both requests", () -> Ui.shows(root, "我是乙，同学") && Ui.shows(root, "申请人丙"));
        // The row is found by the requester's name, so the tap hits the right request's button.
        Dlg.tapIn(root, "申请人乙", "同意");
        Ui.waitFor("accepted", () -> Ui.shows((View) Dlg.rowOf(root, "申请人乙").getParent(), "已同意"));
        // Accepting creates two friend records, one each way, and b sees both, so totalItems is 2.
        assertEquals(2, b.get("/api/collections/friends/records").getInt("totalItems"));   // b→me and me→b
        Dlg.tapIn(root, "申请人丙", "拒绝");
        Ui.waitFor("rejected", quietly(() -> "rejected".equals(c.get("/api/collections/friend_requests/records/" + no).getString("status"))));
        // After the rejection, c must have no friend records at all.
        assertEquals(0, c.get("/api/collections/friends/records").getInt("totalItems"));
    }
}
