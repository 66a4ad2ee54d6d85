/*
 * Sets up a three-member group owned by the app's account and opens the member list as that owner.
 * The tests then cover three long-press menu actions: making a member an admin, muting one for ten
 * minutes, and removing one. Each test reads the conversation record back from the server through
 * group() and polls until the change appears, because the actions complete asynchronously.
 */
package cc.torbevex.app;

import static cc.torbevex.app.Device.quietly;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 群聊信息 → 查看全部群成员, as the group's owner: long-press a member to manage them. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersActivityTest {
    /**
     * owner comes from loginApp, while b and c come from login; b and c are the members the tests
     * act on.
     */
    private Device owner, b, c;
    private String conv;
    private View root;

    @Before public void setUp() throws Exception {
        owner = Device.loginApp("gm-a@test.local", "socialpass");
        b = Device.login("gm-b@test.local", "socialpass");
        c = Device.login("gm-c@test.local", "socialpass");
        conv = owner.group("成员管理群", b, c);
        // The extras mark the viewer as owner and not admin, matching the account that created the
        // group.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), GroupMembersActivity.class)
                .putExtra("conv", conv).putExtra("title", "成员管理群").putExtra("owner", true).putExtra("admin", false);
        root = Robolectric.buildActivity(GroupMembersActivity.class, it).setup().get().getWindow().getDecorView();
        // 3 位成员 counts the owner plus b and c.
        Ui.waitFor("the members", () -> Ui.shows(root, "3 位成员") && Ui.shows(root, "成员页乙") && Ui.shows(root, "成员页丙"));
    }

    private JSONObject group() throws Exception {
        return owner.get("/api/collections/conversations/records/" + conv);
    }

    /** 设为管理员 makes the member an admin on the server and tags the row. */
    @Test public void setAdmin() throws Exception {
        Dlg.longTap(root, "成员页乙");
        Dlg.choose("设为管理员");
        Ui.waitFor("an admin", quietly(() -> group().getString("admins").contains(b.id) && Ui.shows(root, "管理员")));
    }

    /** 禁言 10 分钟 mutes the member until about ten minutes from now. */
    @Test public void muteTenMinutes() throws Exception {
        Dlg.longTap(root, "成员页丙");
        Dlg.choose("禁言 10 分钟");
        Ui.waitFor("muted", quietly(() -> group().has("mutes") && group().getJSONObject("mutes").has(c.id)));
        // The first 19 characters of the mute end hold date and time separated by a space. Turning
        // that space into T gives ISO form, which is read as UTC and converted to epoch
        // milliseconds.
        long until = java.time.LocalDateTime.parse(group().getJSONObject("mutes").getString(c.id).substring(0, 19).replace(' ', 'T'))
                .toEpochSecond(java.time.ZoneOffset.UTC) * 1000;
        long left = until - System.currentTimeMillis();
        // Accepts a remaining time in the window (9, 10] minutes, which leaves up to a minute for
        // the round trip between the mute request and this check.
        assertTrue("muted for " + left + " ms", left > 9 * 60 * 1000 && left <= 10 * 60 * 1000);
    }

    /** 移出群聊 takes the member out of the group and the list. */
    @Test public void kick() throws Exception {
        Dlg.longTap(root, "成员页丙");
        Dlg.choose("移出群聊");
        // The serialized members array is searched as text for c's id, and the header must drop to
        // 2.
        Ui.waitFor("out", quietly(() -> !group().getJSONArray("members").toString().contains(c.id) && Ui.shows(root, "2 位成员")));
    }
}
