package cc.torbevex.app;

import static cc.torbevex.app.Device.quietly;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The 消息 tab of the main screen: the conversation list, its long-press menu, chat folders, 一键已读, the announcement popup. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest {
    private ActivityController<MainActivity> main;

    private View open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get().getWindow().getDecorView();
    }

    /** Leaves the main screen and comes back to it (onResume reloads the list). */
    private void comeBack() {
        main.pause().stop().restart().start().resume();
    }

    @After public void close() {
        if (main != null) main.pause().stop().destroy();
    }

    /** The chats with their previews and unread counts, newest first; 置顶会话 moves one to the top; a muted chat's unread leaves the tab badge. */
    @Test public void listPinAndMute() throws Exception {
        Device me = Device.loginApp("msg-a@test.local", "socialpass");
        Device b = Device.login("msg-b@test.local", "socialpass"), c = Device.login("msg-c@test.local", "socialpass");
        String cb = b.direct(me), cc = c.direct(me);
        b.say(cb, "乙说你好");
        c.say(cc, "丙说一");
        c.say(cc, "丙说二");
        View root = open();
        Ui.waitFor("both chats", () -> Ui.shows(root, "乙说你好") && Ui.shows(root, "丙说二") && Ui.shows(root, "Carl"));
        Ui.waitFor("the tab badge", () -> Dlg.exact(root, "3") == 1);
        assertEquals(1, Dlg.exact(row(root, "乙说你好"), "1"));
        assertEquals(1, Dlg.exact(row(root, "丙说二"), "2"));
        assertEquals("丙说二", Ui.texts(root, "说").get(0).getText().toString());

        Dlg.longTap(root, "乙说你好");
        Dlg.choose("置顶会话");
        assertEquals("乙说你好", Ui.texts(root, "说").get(0).getText().toString());
        assertTrue(Prefs.pinned(RuntimeEnvironment.getApplication(), cb));

        Dlg.longTap(root, "丙说二");
        Dlg.choose("消息免打扰");
        assertTrue(Prefs.muted(RuntimeEnvironment.getApplication(), cc));
        Ui.waitFor("the badge without the muted chat at once", () -> Dlg.exact(root, "3") == 0 && Dlg.exact(root, "1") == 2);
        assertEquals(1, Dlg.exact(row(root, "丙说二"), "2"));
    }

    /** 删除会话 hides a chat, also after the list reloads, until the other side writes again. */
    @Test public void hiddenUntilTheyWriteAgain() throws Exception {
        Device me = Device.loginApp("msg-d@test.local", "socialpass");
        Device e = Device.login("msg-e@test.local", "socialpass");
        String conv = e.direct(me);
        e.say(conv, "戊的第一句");
        View root = open();
        Ui.waitFor("the chat", () -> Ui.shows(root, "戊的第一句"));
        Dlg.longTap(root, "戊的第一句");
        Dlg.choose("删除会话");
        Dlg.ok("删除后这条会话从列表消失");
        assertFalse(Ui.shows(root, "戊的第一句"));

        e.say(e.group("戊拉的群", me), "群里有人说话");
        comeBack();
        Ui.waitFor("the list reloaded", () -> Ui.shows(root, "群里有人说话"));
        assertFalse(Ui.shows(root, "戊的第一句"));

        e.say(conv, "戊又来了");
        comeBack();
        Ui.waitFor("the chat back", () -> Ui.shows(root, "戊又来了"));
    }

    /** Chat folders: add one, put a chat in, filter by it, rename it, take the chat out, delete the folder. */
    @Test public void chatFolders() throws Exception {
        Device me = Device.loginApp("msg-f@test.local", "socialpass");
        Device g = Device.login("msg-g@test.local", "socialpass");
        g.say(g.direct(me), "己的话");
        View root = open();
        Ui.waitFor("the chat", () -> Ui.shows(root, "己的话"));

        Dlg.tapIcon(root, R.drawable.ic_plus);
        Dlg.choose("添加分组");
        AlertDialog add = Dlg.get("添加分组");
        Dlg.type(add, "同事");
        Dlg.press(add, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Ui.shows(root, "这个分组还没有聊天"));          // a new folder is selected at once
        Dlg.tapExact(root, "消息");
        Dlg.longTap(root, "己的话");
        Dlg.choose("增加到分组");
        Dlg.choose("同事");
        assertFalse(Ui.shows(root, "己的话"));                   // out of 「消息」, into the folder
        Ui.tap(root, "同事");
        assertTrue(Ui.shows(root, "己的话"));

        Dlg.longTap(root, "同事");
        Dlg.choose("重命名分组");
        AlertDialog ren = Dlg.get("重命名分组");
        Dlg.type(ren, "客户");
        Dlg.press(ren, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Ui.shows(root, "客户") && !Ui.shows(root, "同事"));

        Dlg.longTap(root, "己的话");
        Dlg.choose("移出分组");
        assertFalse(Ui.shows(root, "己的话"));
        Dlg.longTap(root, "客户");
        Dlg.choose("删除分组");
        Dlg.ok("删除分组后");
        assertFalse(Ui.shows(root, "客户"));
        assertTrue(Ui.shows(root, "己的话"));
    }

    /** 一键已读 clears the unread counts on the server and on screen. */
    @Test public void markAllRead() throws Exception {
        Device me = Device.loginApp("msg-h@test.local", "socialpass");
        Device i = Device.login("msg-i@test.local", "socialpass");
        i.say(i.direct(me), "辛的未读");
        View root = open();
        Ui.waitFor("the unread chat", () -> Ui.shows(root, "辛的未读") && Dlg.exact(root, "1") == 2);
        Dlg.tapIcon(root, R.drawable.ic_plus);
        Dlg.choose("一键已读");
        Ui.waitFor("no badges", () -> Dlg.exact(root, "1") == 0);
        assertEquals(0, me.post("/api/jy/unread", new JSONObject()).getJSONObject("counts").length());
    }

    /** The newest announcement pops up once on the main screen; after 我知道了 it stays away. */
    @Test public void announcementPopsUpOnce() throws Exception {
        // A check that an earlier test's main screen left in flight never got its answer (each test starts a new
        // main looper), so its in-flight flag is cleared as a new process would have it.
        java.lang.reflect.Field checking = NoticeCenter.class.getDeclaredField("checking");
        checking.setAccessible(true);
        checking.setBoolean(null, false);
        Device.loginApp("msg-j@test.local", "socialpass");
        View root = open();
        Ui.waitFor("the popup", () -> Dlg.find("官方公告") != null);
        Dlg.ok("官方公告");
        comeBack();
        Ui.waitFor("the list", () -> Ui.shows(root, "暂无会话"));
        assertNull(Dlg.find("官方公告"));
    }

    /** The row (avatar with its badge, name, preview) around a preview line. */
    private static View row(View root, String preview) {
        return (View) Dlg.rowOf(root, preview).getParent();
    }
}
