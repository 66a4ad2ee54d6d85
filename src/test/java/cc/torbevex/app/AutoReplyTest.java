package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** 自动回复 (设置): the first message someone sends me gets the reply once, through the background push poll. */
@RunWith(RobolectricTestRunner.class)
public class AutoReplyTest {
    private static final String REPLY = "我在开会，稍后回复";

    @Test public void firstMessageGetsTheReplyOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Device b = Device.login("me-auto-b@test.local", "mepass12");
        Device me = Device.loginApp("me-auto-a@test.local", "mepass11");
        Activity s = Robolectric.buildActivity(AutoReplyActivity.class, new Intent()).setup().get();
        View root = s.getWindow().getDecorView();
        Ui.tap(root, "开启自动回复");
        Ui.edit(root, "").setText(REPLY);
        Ui.tap(root, "保存");

        String conv = b.post("/api/collections/conversations/records", new JSONObject().put("kind", "direct")
                .put("members", new JSONArray().put(b.id).put(me.id))).getString("id");
        ServiceController<PushService> c = Robolectric.buildService(PushService.class).create();
        SharedPreferences sp = app.getSharedPreferences("cc_push", 0);
        Device.until("first poll", () -> sp.contains("t_" + conv + "_time"));

        b.say(conv, "在吗");
        Device.until("auto reply", Device.quietly(() -> REPLY.equals(last(b, conv).optString("text"))));
        assertEquals(me.id, last(b, conv).getString("sender"));

        b.say(conv, "还在吗");
        Device.until("a later poll", () -> "还在吗".equals(sp.getString("t_" + conv + "_text", "")));
        assertEquals("还在吗", last(b, conv).getString("text"));
        assertEquals(3, b.get(messagesOf(conv)).getJSONArray("items").length());
        c.destroy();
    }

    private static JSONObject last(Device d, String conv) throws Exception {
        return d.get(messagesOf(conv) + "&sort=-created").getJSONArray("items").getJSONObject(0);
    }

    private static String messagesOf(String conv) {
        return "/api/collections/messages/records?perPage=50&filter=" + Api.enc("(conversation='" + conv + "')");
    }
}
