/*
 * Checks the invite page for an account whose CCID another account names as its referrer. The
 * invitee's profile is patched with referred_by first, and then the inviter opens the page and
 * sees one invitee. The share button starts a system chooser around a text send intent that
 * carries the CCID.
 */
package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 邀请有礼 (发现 tab): progress from the people who registered with my CCID, sharing, the claim at 88. */
@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {

    /** One invitee shows in the progress and the list; below 88 the button shares my CCID. */
    @Test public void progressShareAndNoClaimBelowGoal() throws Exception {
        Device invitee = Device.login("me-invitee@test.local", "mepass04");
        String pid = invitee.get("/api/jy/native-me").getJSONObject("me").getString("pid");
        // The invitee's referred_by is set to the inviter's CCID; this must happen before the page
        // loads its progress.
        invitee.patch("/api/collections/profiles/records/" + pid, new JSONObject().put("referred_by", "20261203"));

        Device.loginApp("me-invite@test.local", "mepass03");
        Activity a = Robolectric.buildActivity(InviteActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        Ui.waitFor("progress", () -> Ui.shows(root, "被邀请人"));
        // The count of 1 comes from the single patched invitee.
        assertTrue(Ui.shows(root, "1 人"));
        assertTrue(Ui.shows(root, "20261203"));

        // With one invitee, still below the goal of 88, the button shares instead of claiming.
        Ui.tap(root, "立即邀请好友");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must contain the inviter's CCID.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("我的 CCID 是 20261203"));
    }
}
