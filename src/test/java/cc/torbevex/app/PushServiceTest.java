/*
 * Drives PushService under Robolectric against the test server and checks which chats produce a
 * message notice. Three direct chats between the same two users are set up. One is muted through
 * Prefs and one is marked open through the static PushService.openConv. The service is created,
 * its first poll is awaited through the cc_push prefs, and then a message is posted into each
 * chat. Only the plain chat may notify, tapping that notice must open its chat, and removing the
 * task must leave an alarm set up as a foreground-service start.
 */
package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The background push service. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * openConv is static, so it outlives this test instance; resetting it keeps a later test from
     * having its chat treated as the open one and silenced.
     */
    @After public void noOpenChat() { PushService.openConv = ""; }

    /** Its foreground notice; after the first poll one notice per changed chat, none for the open or a muted one; tapping opens that chat;
     *  swiping the app away books its restart as a foreground start. */
    @Test public void notifiesChangedChats() throws Exception {
        String me = Srv.login("20261009", "startpass09"), other = Srv.login("20261010", "startpass10");
        String meId = Srv.uid(me), otherId = Srv.uid(other);
        // All three chats are created by the other user with the same two members; they differ
        // only in how the receiving side is set up to treat them.
        String plain = direct(other, otherId, meId), muted = direct(other, otherId, meId), open = direct(other, otherId, meId);
        Api.setToken(app, me);
        Prefs.setMuted(app, muted, true);
        PushService.openConv = open;

        ServiceController<PushService> c = Robolectric.buildService(PushService.class).create();
        Notification fg = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals("CC商聊正在接收消息", shadowOf(fg).getContentTitle());
        SharedPreferences sp = app.getSharedPreferences("cc_push", 0);
        // The service writes a per-chat time key once it has polled. Waiting for the plain chat's
        // key makes the messages posted below arrive after the first poll, so they count as
        // changes rather than as the starting state.
        Srv.waitTicking("first poll", Duration.ofMillis(500), () -> sp.contains("t_" + plain + "_time"));

        for (String conv : new String[]{plain, muted, open})
            Srv.call("POST", "/api/collections/messages/records", other,
                    new JSONObject().put("conversation", conv).put("kind", "text").put("text", "在吗"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This waits only until some notice shows up; the size check below then proves the muted
        // and open chats added none.
        Srv.waitTicking("a message notice", Duration.ofSeconds(5), () -> !messageNotices(nm).isEmpty());
        List<Notification> got = messageNotices(nm);
        assertEquals(1, got.size());
        assertEquals("起步发信", shadowOf(got.get(0)).getContentTitle());
        assertEquals("在吗", shadowOf(got.get(0)).getContentText());

        // Sending the content PendingIntent replays the user's tap on the notice.
        got.get(0).contentIntent.send();
        Intent chat = Srv.started(ChatActivity.class);
        assertNotNull(chat);
        assertEquals(plain, chat.getStringExtra("conv"));

        // Passing null as the root intent is enough here for the service to book its restart.
        c.get().onTaskRemoved(null);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's operation must be a PendingIntent built for a foreground-service start, not
        // a plain service start.
        assertTrue(shadowOf(shadowOf(am).getNextScheduledAlarm().operation).isForegroundService());
        c.destroy();
    }

    /**
     * Creates a direct conversation with members a and b using the given token and returns the new
     * record's id. The caller relies on each call producing a distinct record for the same pair.
     */
    private static String direct(String token, String a, String b) throws Exception {
        return Srv.call("POST", "/api/collections/conversations/records", token,
                new JSONObject().put("kind", "direct").put("members", new JSONArray().put(a).put(b))).getString("id");
    }

    /**
     * Keeps only notices on PushService.CH_MSG, so the service's foreground notice and any other
     * channel's notices are not counted as message notices.
     */
    private static List<Notification> messageNotices(NotificationManager nm) {
        List<Notification> out = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) if (PushService.CH_MSG.equals(n.getChannelId())) out.add(n);
        return out;
    }
}
