package cc.torbevex.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 设置 → 黑名单. */
@RunWith(RobolectricTestRunner.class)
public class BlockedActivityTest {
    /** The people I blocked are listed by name; 解除 unblocks on the server and empties the list. */
    @Test public void listsAndUnblocks() throws Exception {
        Device me = Device.loginApp("bl-a@test.local", "socialpass");
        Device b = Device.login("bl-b@test.local", "socialpass");
        me.post("/api/jy/block", new JSONObject().put("mode", "add").put("target", b.id));

        View root = Robolectric.buildActivity(BlockedActivity.class, new Intent()).setup().get().getWindow().getDecorView();
        Ui.waitFor("the blocked person", () -> Ui.shows(root, "被拉黑者"));
        Ui.tap(root, "解除");
        Ui.waitFor("the empty list", () -> Ui.shows(root, "黑名单是空的"));
        assertEquals(0, me.get("/api/jy/blocks").getJSONArray("items").length());
    }
}
