/*
 * Tests the group info screen, driving it through its cells and dialogs while another client
 * checks the group record on the server. setUp signs in three API clients, one each for owner,
 * member and friend. Each test then signs the app into the owner's or the member's account,
 * because that picks which controls the screen offers. The helper open builds the screen and waits
 * for the record, edit goes through a cell's text dialog, and group reads the record as any
 * client.
 */
package cc.torbevex.app;

import static cc.torbevex.app.Device.quietly;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 群聊信息 (ChatInfoActivity for a group), opened from the group chat's title bar. */
@RunWith(RobolectricTestRunner.class)
public class ChatInfoGroupTest {
    /**
     * Application context; the local-only settings are read back through Prefs with it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private Device owner, member, friend;
    /**
     * The screen opened last; each call to open replaces it, and leaveAndDismiss checks whether
     * the current one is finishing.
     */
    private Activity a;

    @Before public void setUp() throws Exception {
        owner = Device.login("ci-a@test.local", "socialpass");
        member = Device.login("ci-b@test.local", "socialpass");
        friend = Device.login("ci-c@test.local", "socialpass");
    }

    /** Opens the group's info as the app's signed-in account, once the record is drawn. */
    private View open(String conv, String title) {
        Intent it = new Intent(app, ChatInfoActivity.class).putExtra("conv", conv).putExtra("title", title).putExtra("kind", "group");
        a = Robolectric.buildActivity(ChatInfoActivity.class, it).setup().get();
        View root = a.getWindow().getDecorView();
        // Waits until the header shows a real group number instead of the dash it shows while the
        // record is missing, so cells are tapped only on a drawn record.
        Ui.waitFor("the group record", () -> Ui.shows(root, "位成员 · 群号 ") && !Ui.shows(root, "群号 —"));
        return root;
    }

    /**
     * Reads the conversation record with the reader's own session, so a test can check what a
     * given member sees.
     */
    private JSONObject group(Device reader, String conv) throws Exception {
        return reader.get("/api/collections/conversations/records/" + conv);
    }

    private void edit(View root, String cell, String text) {
        Ui.tap(root, cell);
        // The dialog is found by the same label as the cell that opened it, then typed into and
        // confirmed.
        AlertDialog d = Dlg.get(cell);
        Dlg.type(d, text);
        Dlg.press(d, AlertDialog.BUTTON_POSITIVE);
    }

    /** The owner renames the group and saves a notice, which gets pinned and shows on reopening; a manage switch goes to the server. */
    @Test public void ownerEditsNameNoticeAndSwitches() throws Exception {
        // The app is signed in as the owner here, so the screen offers the owner's editing
        // controls.
        Device.loginApp("ci-a@test.local", "socialpass");
        String conv = owner.group("改名前的群", member);
        View root = open(conv, "改名前的群");
        edit(root, "群名称", "改名后的群");
        Ui.waitFor("the new name", quietly(() -> "改名后的群".equals(group(owner, conv).getString("title")) && Ui.shows(root, "改名后的群")));
        edit(root, "群公告", "周五下午开会");
        Ui.waitFor("the notice pinned", quietly(() -> group(owner, conv).optBoolean("notice_pinned")));
        // The notice is read with the member's session, which shows it was saved to the shared
        // record and not only on this screen.
        assertEquals("周五下午开会", group(member, conv).getString("notice"));
        Ui.waitFor("the notice shown", () -> Ui.shows(root, "周五下午开会"));
        Dlg.toggle(root, "全员禁言");
        Ui.waitFor("everyone muted", quietly(() -> group(owner, conv).getJSONObject("manage").optBoolean("mute_all")));
        // open builds a new screen, so the notice must come from the record it loads, not from the
        // earlier screen's state.
        assertTrue(Ui.shows(open(conv, "改名后的群"), "周五下午开会"));   // reopened: the notice is read from the record
    }

    /** What stays on this phone: remark, mute, pin, clear; and the group QR. */
    @Test public void localSettingsAndQr() throws Exception {
        // The app is the member here; the remark, mute, pin and clear are checked in Prefs under
        // this conversation id rather than on the server.
        Device.loginApp("ci-b@test.local", "socialpass");
        String conv = owner.group("本机设置的群", member);
        View root = open(conv, "本机设置的群");
        edit(root, "群备注", "老同学");
        assertEquals("老同学", Prefs.groupRemark(app, conv));
        assertTrue(Ui.shows(root, "老同学"));
        Dlg.toggle(root, "消息免打扰");
        Dlg.toggle(root, "置顶聊天");
        assertTrue(Prefs.muted(app, conv) && Prefs.pinned(app, conv));
        Ui.tap(root, "清空群聊聊天记录");
        Dlg.ok("清空后这台手机上的记录就没了");
        // clearedAt is a string that is empty until the chat has been cleared on this phone.
        assertFalse(Prefs.clearedAt(app, conv).isEmpty());

        Ui.tap(root, "群二维码");
        // The QR dialog is looked up by its title, built from the group number that the member
        // reads from the record.
        AlertDialog qr = Dlg.get("群号 " + group(member, conv).getString("group_no"));
        // hasImage walks the dialog's view tree looking for an ImageView that has a drawable.
        assertTrue(hasImage(shadowOf(qr).getView()));
    }

    /** A member sets their own nickname in the group. */
    @Test public void memberSetsGroupNickname() throws Exception {
        Device.allowPatch();
        Device.loginApp("ci-b@test.local", "socialpass");
        String conv = owner.group("昵称的群", member);
        View root = open(conv, "昵称的群");
        edit(root, "我在本群的昵称", "班长");
        Ui.waitFor("saved", () -> "已保存".equals(ShadowToast.getTextOfLatestToast()));
        // nicknames is stored as a JSON string inside the record; it is parsed again and looked up
        // by the member's id.
        assertEquals("班长", new JSONObject(group(member, conv).getString("nicknames")).getString(member.id));
        assertTrue(Ui.shows(root, "班长"));
    }

    /** A member the owner muted can be un-muted after the page is reopened. */
    @Test public void unmuteAfterReopen() throws Exception {
        Device.loginApp("ci-a@test.local", "socialpass");
        String conv = owner.group("禁言的群", member);
        // The member is muted through the API before the screen opens, so the first load already
        // shows them muted.
        owner.post("/api/jy/group-mute", new JSONObject().put("conv", conv).put("uid", member.id).put("mute", true));
        View root = open(conv, "禁言的群");
        Ui.waitFor("the members' names", () -> Ui.shows(root, "群信息乙"));
        Dlg.longTap(root, "群信息乙");
        Dlg.choose("解除禁言");
        // mutes is read as text, so the check passes as soon as the member's id no longer appears
        // anywhere in it.
        Ui.waitFor("un-muted", quietly(() -> !group(owner, conv).optString("mutes").contains(member.id)));
    }

    /** The owner hands the group to a member and is a plain member after. */
    @Test public void transferOwnership() throws Exception {
        Device.allowPatch();
        Device.loginApp("ci-a@test.local", "socialpass");
        String conv = owner.group("转让的群", member);
        View root = open(conv, "转让的群");
        Ui.waitFor("the members' names", () -> Ui.shows(root, "群信息乙"));
        Ui.tap(root, "转让群主");
        Dlg.choose("群信息乙");
        Dlg.ok("转让群主后");
        // After the handover the same screen redraws with the member's controls: the leave button
        // and the member label.
        Ui.waitFor("a plain member now", () -> Ui.shows(root, "退出群聊") && Ui.shows(root, "你是成员"));
        assertEquals(member.id, group(owner, conv).getString("owner"));
    }

    /** A friend picked under 邀请 gets an invitation to the group. */
    @Test public void inviteFriends() throws Exception {
        Device.loginApp("ci-a@test.local", "socialpass");
        owner.befriend(friend);
        // With join_group set to ask, being picked adds a pending invitation rather than making
        // the friend a member at once.
        friend.pref("join_group", "ask");
        String conv = owner.group("邀请好友的群", member);
        View root = open(conv, "邀请好友的群");
        // Tapped by exact text, since 邀请 is also part of longer labels such as the 邀请好友进群 dialog
        // title.
        Dlg.tapExact(root, "邀请");
        Ui.waitFor("the friends", () -> Dlg.find("邀请好友进群") != null);
        Dlg.choose("群信息丙");
        Dlg.ok("邀请好友进群");
        Ui.waitFor("the invitation", quietly(() -> friend.get("/api/jy/my-pending-invites").getJSONArray("items").toString().contains(conv)));
    }

    /** A member leaves (and the screen closes); the owner dissolves the group. */
    @Test public void leaveAndDismiss() throws Exception {
        Device.loginApp("ci-b@test.local", "socialpass");
        String conv = owner.group("要散的群", member);
        View root = open(conv, "要散的群");
        Ui.tap(root, "退出群聊");
        Dlg.ok("退出后就收不到");
        // Leaving closes the screen; a still points at the member's screen here.
        Ui.waitFor("left", () -> a.isFinishing());
        // The members array is checked as text for the member's id.
        assertFalse(group(owner, conv).getJSONArray("members").toString().contains(member.id));

        // The app switches to the owner, and open replaces a, so the wait at the end checks the
        // owner's screen.
        Device.loginApp("ci-a@test.local", "socialpass");
        View mine = open(conv, "要散的群");
        Ui.tap(mine, "解散群聊");
        Dlg.ok("确定解散");
        Ui.waitFor("dissolved", () -> a.isFinishing());
        assertTrue(group(owner, conv).optBoolean("dismissed"));
    }

    /**
     * Depth-first search for any ImageView with a drawable; an ImageView without one, or any other
     * leaf view, returns false.
     */
    private static boolean hasImage(View v) {
        if (v instanceof ImageView) return ((ImageView) v).getDrawable() != null;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (hasImage(((android.view.ViewGroup) v).getChildAt(i))) return true;
        return false;
    }
}
