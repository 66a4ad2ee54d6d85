/*
 * Seeds two favorites for a fresh login through the server API and opens the favorites list. It
 * checks that both entries show, with the first one's source label. It then deletes the first
 * entry by long press and confirms it is gone both on screen and on the server.
 */
package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** 我的收藏 (我的 tab): my saved messages, and deleting one with a long press. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    @Test public void listAndDelete() throws Exception {
        Device me = Device.loginApp("me-fav@test.local", "mepass05");
        me.post("/api/collections/favorites/records", new JSONObject().put("content", "收藏甲：明天开会").put("source", "工作群"));
        me.post("/api/collections/favorites/records", new JSONObject().put("content", "收藏乙：地址在这"));

        Activity a = Robolectric.buildActivity(FavoritesActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        // The list loads asynchronously, so the test waits for both rows instead of asserting
        // right after setup.
        Ui.waitFor("favorites", () -> Ui.shows(root, "收藏甲") && Ui.shows(root, "收藏乙"));
        assertTrue(Ui.shows(root, "工作群 · "));

        ((View) Ui.texts(root, "收藏甲").get(0).getParent()).performLongClick();
        // A long press on the row (the text view's parent) opens a confirmation dialog, and its
        // positive button deletes the favorite.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor("reloaded", () -> !Ui.shows(root, "收藏甲") && Ui.shows(root, "收藏乙"));
        // Only the second record remains on the server.
        assertEquals(1, me.get("/api/collections/favorites/records").getJSONArray("items").length());
    }
}
