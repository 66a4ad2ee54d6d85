/*
 * Logs in one account in the app and two others over the API, and makes both of them its friends.
 * It then picks both rows on the friend-management screen and confirms the batch delete. The test
 * checks the toast first, then polls until no friend records remain for any of the three accounts.
 * Last, neither row may still be shown.
 */
package cc.torbevex.app;

import static cc.torbevex.app.Device.quietly;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 设置 → 管理所有好友. */
@RunWith(RobolectricTestRunner.class)
public class ManageFriendsActivityTest {
    /** Two friends picked and 删除选中 confirmed: both friend records of each pair are gone, and so are their rows; the tip waits for the deletes. */
    @Test public void batchDeleteRemovesBothRecords() throws Exception {
        Device me = Device.loginApp("mf-a@test.local", "socialpass");
        Device b = Device.login("mf-b@test.local", "socialpass"), c = Device.login("mf-c@test.local", "socialpass");
        me.befriend(b);
        me.befriend(c);

        View root = Robolectric.buildActivity(ManageFriendsActivity.class, new Intent()).setup().get().getWindow().getDecorView();
        Ui.waitFor("both friends", () -> Ui.shows(root, "好友管理乙") && Ui.shows(root, "好友管理丙"));
        Ui.tap(root, "好友管理乙");
        Ui.tap(root, "好友管理丙");
        // The button label counts the selected rows, so it reads （2） after two taps.
        Ui.tap(root, "删除选中（2）");
        // The confirmation dialog's title names the count; its positive button starts the deletes.
        Dlg.press(Dlg.get("一次删 2 位好友"), AlertDialog.BUTTON_POSITIVE);
        Ui.waitFor("the tip", () -> "已删除".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, me.get("/api/collections/friends/records").getInt("totalItems"));   // told once they are gone
        // The other two accounts' records are polled, since the test allows them to disappear
        // after mine.
        Ui.waitFor("no friend records left", quietly(() ->
                me.get("/api/collections/friends/records").getInt("totalItems") == 0
                && b.get("/api/collections/friends/records").getInt("totalItems") == 0
                && c.get("/api/collections/friends/records").getInt("totalItems") == 0));
        assertFalse(Ui.shows(root, "好友管理乙") || Ui.shows(root, "好友管理丙"));
    }
}
