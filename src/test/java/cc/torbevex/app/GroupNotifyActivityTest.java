/*
 * Covers the three kinds of entries on the group notices page using three accounts: me (the app's
 * account), owner and applicant. Each test builds its own groups and requests through the API
 * before opening the page. Actions are taken by tapping a button inside a row found by its text.
 * The test then polls the server for the result and the screen for the redraw.
 */
package cc.torbevex.app;

import static cc.torbevex.app.Device.quietly;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 通讯录 → 群通知: invitations to me, applications to my groups, my own applications. */
@RunWith(RobolectricTestRunner.class)
public class GroupNotifyActivityTest {
    private Device me, owner, applicant;

    @Before public void setUp() throws Exception {
        me = Device.loginApp("gn-a@test.local", "socialpass");
        owner = Device.login("gn-b@test.local", "socialpass");
        applicant = Device.login("gn-c@test.local", "socialpass");
    }

    private View open() {
        return Robolectric.buildActivity(GroupNotifyActivity.class, new Intent()).setup().get().getWindow().getDecorView();
    }

    /** Whether who is in the group, as its owner (reader) sees it. */
    private static boolean member(Device reader, Device who, String group) throws Exception {
        return reader.get("/api/collections/conversations/records/" + group).getJSONArray("members").toString().contains(who.id);
    }

    /**
     * Creates a fresh group owned by owner and posts an invitation for me into it. It returns the
     * invitation's id, not the group's id.
     */
    private String invite(String title) throws Exception {
        String g = owner.group(title);
        return owner.post("/api/collections/group_invites/records", new JSONObject().put("group", g).put("invitee", me.id)).getString("id");
    }

    /** 同意 takes me into the inviting group; 拒绝 leaves me out and the invitation answered. */
    @Test public void invitationAcceptedOrRefused() throws Exception {
        // With join_group set to ask, invitations wait for an answer instead of adding me
        // directly, so they appear on the page.
        me.pref("join_group", "ask");
        String yes = invite("邀我甲群"), no = invite("邀我乙群");
        View root = open();
        Ui.waitFor("both invitations", () -> Ui.shows(root, "邀我甲群") && Ui.shows(root, "邀我乙群"));
        // 邀请群主 is the owner account's display name, shown as the inviter.
        assertTrue(Ui.shows(root, "邀请群主 邀请你加入"));
        Dlg.tapIn(root, "邀我甲群", "同意");
        // The invitation record supplies the group id, which is then checked against the group's
        // member list as owner reads it.
        Ui.waitFor("joined", quietly(() -> member(owner, me, me.get("/api/collections/group_invites/records/" + yes).getString("group"))));
        // The test waits for the accepted row to vanish before tapping the next one, so the second
        // tap lands on a settled list.
        Ui.waitFor("the first one gone from the list", () -> !Ui.shows(root, "邀我甲群"));
        Dlg.tapIn(root, "邀我乙群", "拒绝");
        Ui.waitFor("refused", quietly(() -> "rejected".equals(me.get("/api/collections/group_invites/records/" + no).getString("status"))));
        assertFalse(member(owner, me, me.get("/api/collections/group_invites/records/" + no).getString("group")));
    }

    /** In my group's inbox 同意 lets the applicant in; 拒绝 turns the other application down. */
    @Test public void applicationApprovedOrDenied() throws Exception {
        // me owns this group, so both applications land in my inbox; owner acts here as a second
        // applicant.
        String g = me.group("我审批的群");
        applicant.post("/api/jy/group-apply", new JSONObject().put("conv", g));
        String denied = owner.post("/api/jy/group-apply", new JSONObject().put("conv", g)).getString("id");
        View root = open();
        // 入群申请人 is the applicant account's display name.
        Ui.waitFor("both applications", () -> Ui.shows(root, "入群申请人 想加入「我审批的群」") && Ui.shows(root, "邀请群主 想加入「我审批的群」"));
        Dlg.tapIn(root, "入群申请人 想加入", "同意");
        Ui.waitFor("the applicant in", quietly(() -> member(me, applicant, g)));
        Ui.waitFor("redrawn", () -> !Ui.shows(root, "入群申请人 想加入「我审批的群」"));
        Dlg.tapIn(root, "邀请群主 想加入", "拒绝");
        // owner has made only this one application, so the first entry of its my-applies list is
        // the denied one.
        Ui.waitFor("the other denied", quietly(() -> owner.post("/api/jy/my-applies", new JSONObject())
                .getJSONArray("mine").getJSONObject(0).getString("status").equals("rejected")));
        assertFalse(member(me, owner, g));
    }

    /** My own applications are listed with their state. */
    @Test public void myApplicationsWithTheirState() throws Exception {
        // One application stays open and owner approves the other before the page opens, so each
        // row shows a different state.
        String wait = owner.group("等我进的群"), ok = owner.group("收了我的群");
        me.post("/api/jy/group-apply", new JSONObject().put("conv", wait));
        String a = me.post("/api/jy/group-apply", new JSONObject().put("conv", ok)).getString("id");
        owner.post("/api/jy/group-apply-answer", new JSONObject().put("apply", a).put("agree", true));
        View root = open();
        Ui.waitFor("my applications", () -> Ui.shows(root, "等我进的群") && Ui.shows(root, "收了我的群"));
        // rowOf narrows each check to that group's row, so the two states cannot be mixed up.
        assertTrue(Ui.shows(Dlg.rowOf(root, "等我进的群"), "等待群主同意"));
        assertTrue(Ui.shows(Dlg.rowOf(root, "收了我的群"), "已同意"));
    }
}
