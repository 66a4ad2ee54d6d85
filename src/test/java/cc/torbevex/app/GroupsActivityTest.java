/*
 * Drives group creation from the group list page through create(), which taps ＋, names the group
 * in the 建群 dialog and picks a type. One test adds two friends with different join preferences and
 * checks the members and the invitation on the server. The other test checks that the 超级群 type
 * depends on the account's membership and that a second one is refused with a quota message.
 */
package cc.torbevex.app;

import static cc.torbevex.app.Device.quietly;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 发起群聊 → 我的群聊: creating groups. */
@RunWith(RobolectricTestRunner.class)
public class GroupsActivityTest {
    private View open() {
        return Robolectric.buildActivity(GroupsActivity.class, new Intent()).setup().get().getWindow().getDecorView();
    }

    /** Starts 建群 with a name and a type. */
    private static void create(View root, String name, String type) {
        // The type list appears after the name dialog is confirmed, and callers wait for the
        // outcome themselves.
        Ui.tap(root, "＋");
        AlertDialog d = Dlg.get("建群");
        Dlg.type(d, name);
        Dlg.press(d, AlertDialog.BUTTON_POSITIVE);
        Dlg.choose(type);
    }

    /** A normal group with two friends picked: one who lets others pull him in joins, the one who wants asking gets an invitation. */
    @Test public void createWithPickedFriends() throws Exception {
        Device me = Device.loginApp("gp-a@test.local", "socialpass");
        Device ask = Device.login("gp-c@test.local", "socialpass"), auto = Device.login("gp-d@test.local", "socialpass");
        me.befriend(ask);
        me.befriend(auto);
        // Only auto sets join_group to auto, and that decides which of the two friends is added
        // straight away.
        auto.pref("join_group", "auto");
        View root = open();
        // The empty-list text proves this account has no groups yet, so the first convos-lite item
        // below is the new one.
        Ui.waitFor("the empty list", () -> Ui.shows(root, "还没加入群聊"));
        create(root, "一起建的群", "普通群");
        // The friend picker appears asynchronously after the group type is chosen.
        Ui.waitFor("the friends to pick", () -> Dlg.find("拉谁进群") != null);
        Dlg.choose("要问我友");
        Dlg.choose("直接进友");
        Dlg.ok("拉谁进群");
        Ui.waitFor("the new group", () -> Ui.shows(root, "一起建的群"));
        assertEquals("建好了", ShadowToast.getTextOfLatestToast());

        JSONObject g = me.get("/api/jy/convos-lite").getJSONArray("items").getJSONObject(0);
        JSONArray members = g.getJSONArray("members");
        // There are two members, me and auto, with auto in the second slot; ask is not a member
        // but holds a pending invitation to the same group.
        assertEquals(2, members.length());
        assertEquals(auto.id, members.getString(1));
        assertEquals(g.getString("id"), ask.get("/api/jy/my-pending-invites").getJSONArray("items").getJSONObject(0).getString("group"));
    }

    /** 超级群 needs VIP1: a plain account is sent to 开通会员; a VIP1 account gets one, and no second. */
    @Test public void groupTypesGatedByVip() throws Exception {
        Device.loginApp("gp-a@test.local", "socialpass");
        View plain = open();
        create(plain, "想建超级群", "超级群");
        // For the plain account, a dialog about not being able to create the group appears instead
        // of a new group.
        assertNotNull(Dlg.find("还不能建超级群"));

        // A second loginApp switches the app's account before the next page opens.
        Device vip = Device.loginApp("gp-b@test.local", "socialpass");
        View root = open();
        create(root, "会员的超级群", "超级群");
        Ui.waitFor("the super group", () -> Ui.shows(root, "会员的超级群"));
        // The server stores this 超级群 with group_type platinum.
        assertEquals("platinum", vip.get("/api/jy/convos-lite").getJSONArray("items").getJSONObject(0).getString("group_type"));
        create(root, "第二个超级群", "超级群");
        // The server refuses a second 超级群 and the app shows its quota message as a toast.
        assertEquals("你最多只能建 1 个超级群，升级会员可以扩额", ShadowToast.getTextOfLatestToast());
    }
}
