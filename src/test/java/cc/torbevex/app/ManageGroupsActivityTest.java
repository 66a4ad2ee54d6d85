package cc.torbevex.app;

import static cc.torbevex.app.Device.quietly;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 设置 → 管理所有群聊. */
@RunWith(RobolectricTestRunner.class)
public class ManageGroupsActivityTest {
    /** Batch leave takes me out of a group I joined; a group I own stays mine (the owner must dissolve or transfer), and the tip says so. */
    @Test public void batchLeaveLeavesJoinedGroupsOnly() throws Exception {
        Device me = Device.loginApp("mg-a@test.local", "socialpass");
        Device b = Device.login("mg-b@test.local", "socialpass");
        String joined = b.group("乙建的群", me), own = me.group("我自己的群", b);

        View root = Robolectric.buildActivity(ManageGroupsActivity.class, new Intent()).setup().get().getWindow().getDecorView();
        Ui.waitFor("both groups", () -> Ui.shows(root, "乙建的群") && Ui.shows(root, "我自己的群"));
        assertTrue(Ui.shows(root, "自己是群主的群不能直接退"));
        Ui.tap(root, "乙建的群");
        Ui.tap(root, "我自己的群");
        Ui.tap(root, "退出选中（2）");
        Api.BASE = "http://127.0.0.1:1/appapi";   // first host down: the leave posts fail over (150 ms), GETs race the others
        Dlg.press(Dlg.get("退出这 2 个群"), AlertDialog.BUTTON_POSITIVE);
        Ui.waitFor("out of the joined group", quietly(() -> !b.get("/api/collections/conversations/records/" + joined)
                .getJSONArray("members").toString().contains(me.id)));
        assertEquals(me.id, me.get("/api/collections/conversations/records/" + own).getString("owner"));
        Ui.waitFor("only the group still joined", () -> !Ui.shows(root, "乙建的群") && Ui.shows(root, "我自己的群"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("群主不能直接退群"));   // the refusal, not 已退出
    }
}
