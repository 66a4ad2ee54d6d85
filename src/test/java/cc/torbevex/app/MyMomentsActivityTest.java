/*
 * Checks MyMomentsActivity in both modes: with an empty intent it lists the logged-in account's
 * own posts, and with uid and name extras it lists that person's. Posts are created over REST
 * first, one holding only a video file name, and each mode must show its owner's posts and not the
 * other account's.
 */
package cc.torbevex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 我的动态 (我的 tab) and 查看 TA 的动态 (a profile): one person's posts under their cover. */
@RunWith(RobolectricTestRunner.class)
public class MyMomentsActivityTest {

    @Test public void mineAndSomeoneElses() throws Exception {
        Device b = Device.login("me-mom-b@test.local", "mepass08");
        b.post("/api/collections/moments/records", new JSONObject().put("content", "乙的周末"));
        Device me = Device.loginApp("me-mom-a@test.local", "mepass07");
        me.post("/api/collections/moments/records", new JSONObject().put("content", "甲的早餐"));
        // This post carries only a video file name; its id is kept because the player url ends
        // with /api/files/moments/<id>/clip.mp4.
        String clip = me.post("/api/collections/moments/records", new JSONObject().put("videos", new JSONArray().put("clip.mp4"))).getString("id");

        Activity mine = Robolectric.buildActivity(MyMomentsActivity.class, new Intent()).setup().get();
        View root = mine.getWindow().getDecorView();
        Ui.waitFor("my posts", () -> Ui.shows(root, "甲的早餐"));
        assertTrue(Ui.shows(root, "我的动态"));
        assertTrue(Ui.shows(root, "动态甲"));
        assertFalse(Ui.shows(root, "乙的周末"));
        Ui.tap(root, "视频动态，点开播放");
        // The tap on the video post must start VideoActivity with a url ending in that post's file
        // path.
        assertTrue(Srv.started(VideoActivity.class).getStringExtra("url").endsWith("/api/files/moments/" + clip + "/clip.mp4"));

        Intent it = new Intent().putExtra("uid", b.id).putExtra("name", "动态乙");   // as ProfileActivity sends it
        Activity theirs = Robolectric.buildActivity(MyMomentsActivity.class, it).setup().get();
        View r2 = theirs.getWindow().getDecorView();
        Ui.waitFor("their posts", () -> Ui.shows(r2, "乙的周末"));
        // The title is the passed name followed by 的动态.
        assertTrue(Ui.shows(r2, "动态乙 的动态"));
        assertFalse(Ui.shows(r2, "甲的早餐"));
    }
}
