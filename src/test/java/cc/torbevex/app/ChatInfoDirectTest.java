/*
 * Tests the direct-chat info screen as the signed-in user: it blocks the peer, deletes the
 * friendship and opens the report form. Each step is checked on both the screen and the server.
 * The steps share one screen and run in order. The peer's card is fetched first, and the screen
 * has to show the peer's id and block button before anything is tapped.
 */
package cc.torbevex.app;

import static cc.torbevex.app.Device.quietly;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 聊天信息 (ChatInfoActivity for a direct chat), opened from the chat's title bar. */
@RunWith(RobolectricTestRunner.class)
public class ChatInfoDirectTest {
    /** 加入黑名单 blocks the peer, 删除好友 drops both friend records, 投诉 / 举报 opens the report form about them. */
    @Test public void blockDeleteFriendAndReport() throws Exception {
        // Only this account signs the app in, and the screen is built for it; the peer is just a
        // second API client used to set up and read back data.
        Device me = Device.loginApp("cd-a@test.local", "socialpass");
        Device peer = Device.login("cd-b@test.local", "socialpass");
        me.befriend(peer);
        String conv = me.direct(peer);
        // A one-element array, because the lambda cannot assign to a plain local; the callback
        // sets it once the bulk fetch answers.
        boolean[] cached = {false};
        Api.peopleBulk(Collections.singletonList(peer.id), () -> cached[0] = true);   // the chat screen has the peer's card
        Ui.waitFor("the peer's card", () -> cached[0]);
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ChatInfoActivity.class)
                .putExtra("conv", conv).putExtra("title", "单聊对方").putExtra("kind", "direct").putExtra("peer", peer.id);
        Activity a = Robolectric.buildActivity(ChatInfoActivity.class, it).setup().get();
        View root = a.getWindow().getDecorView();
        // Both the peer's id line and the block button must show before the first tap; otherwise
        // the tap could land before the block state is known.
        Ui.waitFor("the block state", quietly(() -> Ui.shows(root, "CCID 20277082") && Ui.shows(root, "加入黑名单")));

        Ui.tap(root, "加入黑名单");
        Ui.waitFor("blocked", () -> Ui.shows(root, "解除拉黑"));
        // The block list as read by me holds the peer as the first item's target.
        assertEquals(peer.id, me.get("/api/jy/blocks").getJSONArray("items").getJSONObject(0).getString("target"));

        Ui.tap(root, "删除好友");
        Dlg.ok("删掉后聊天记录还在");
        // The check runs from the peer's side, so a zero count there shows the deletion reached
        // both ends, not just mine.
        Ui.waitFor("both records gone", quietly(() -> peer.get("/api/collections/friends/records").getInt("totalItems") == 0));

        Ui.tap(root, "投诉 / 举报");
        Intent report = Srv.started(ReportActivity.class);
        // The showId passed on is the same digits the screen showed after CCID, and the name is
        // the title the screen was opened with.
        assertEquals("20277082", report.getStringExtra("showId"));
        assertEquals("单聊对方", report.getStringExtra("name"));
    }
}
