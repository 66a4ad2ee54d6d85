/*
 * Opens the announcements list for a freshly logged-in account, expects two announcements from the
 * server, marks one read and checks the toast.
 */
package cc.torbevex.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 通讯录 → 系统公告. */
@RunWith(RobolectricTestRunner.class)
public class NoticesActivityTest {
    /** The server's announcements are listed; 标记已读 records the read. */
    @Test public void listAndMarkRead() throws Exception {
        Device.loginApp("nt-a@test.local", "socialpass");
        View root = Robolectric.buildActivity(NoticesActivity.class, new Intent()).setup().get().getWindow().getDecorView();
        Ui.waitFor("the announcements", () -> Ui.shows(root, "欢迎使用 CC商聊") && Ui.shows(root, "安全提醒"));
        Dlg.tapIn(root, "安全提醒", "标记已读");
        // Waiting for any toast first means a wrong answer fails the equality check with its
        // actual text instead of timing out.
        Ui.waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("已标记", ShadowToast.getTextOfLatestToast());
    }
}
