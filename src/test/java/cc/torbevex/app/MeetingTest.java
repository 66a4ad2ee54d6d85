package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Group meetings as a user reaches them. The app's user is one participant; the other participants are other
 * phones, played here by plain requests to the stub server (join/heartbeat, share, approve, publish frames).
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingTest {
    static final String HOST = "meet-host@test.local", MEMBER = "meet-member@test.local", OTHER = "meet-other@test.local";

    static org.robolectric.android.controller.ActivityController<MeetingActivity> page;

    @After public void tearDown() { MeetingEngine.get().hardReset(); }

    /**
     * The owner starts a meeting, invites a group member from the meeting page, turns the speaker on and leaves, which
     * ends it and gives the audio back.
     */
    @Test public void ownerStartsInvitesAndLeaves() throws Exception {
        String host = Device.loginApp(HOST, "meetpass1").token;
        String member = Srv.login(MEMBER, "meetpass2"), other = Srv.login(OTHER, "meetpass3");
        String gid = group(host, member, other);
        Activity a = startMeeting(gid, "周会");
        View root = a.getWindow().getDecorView();
        assertTrue(Ui.shows(root, "周会"));
        assertTrue(Ui.shows(root, "主持"));
        // another member's chat banner finds the meeting
        assertEquals(App.myID(), meet(member, "active", "group", gid).optJSONObject("room").optString("host"));

        tap(root, "邀请");
        AlertDialog d = dialog("邀请本群成员");
        shadowOf(d).clickOnItem(0);   // ticked, then 取消
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tap(root, "邀请");
        d = dialog("邀请本群成员");
        shadowOf(d).clickOnItem(1);   // the group's third member
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor("invitation", () -> http("GET", "/api/jy/meeting-invites", other, null).optJSONArray("list").length() == 1);
        JSONObject inv = http("GET", "/api/jy/meeting-invites", other, null).optJSONArray("list").optJSONObject(0);
        assertEquals("周会", inv.getString("title"));
        assertEquals("会议主持", inv.getString("host"));
        assertEquals(0, http("GET", "/api/jy/meeting-invites", member, null).optJSONArray("list").length());

        tap(root, "听筒");   // to the speaker
        tap(root, "离开");
        assertTrue(a.isFinishing());
        assertEquals(MeetingEngine.IDLE, MeetingEngine.get().state);
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());   // the meeting's audio mode is given back
        assertFalse(am.isSpeakerphoneOn());
        Ui.waitFor("meeting over", () -> meet(member, "active", "group", gid).isNull("room"));
    }

    /**
     * A plain member can't start one; invited, they join from the main screen's
     * invitation dialog, take the mic, mute, step down from the mic in the members drawer, and accept the host's
     * mic invitation, which came while the page was collapsed.
     */
    @Test public void memberJoinsFromInvitationAndTakesMic() throws Exception {
        String me = Device.loginApp(MEMBER, "meetpass2").token;
        String host = Srv.login(HOST, "meetpass1");
        String gid = group(host, me);
        MeetingEngine.get().start(RuntimeEnvironment.getApplication(), gid, "");
        Ui.waitFor("refusal", () -> "只有群主或管理员可以发起会议".equals(MeetingEngine.get().tip));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MeetingEngine.IDLE, MeetingEngine.get().state);

        String room = meet(host, "open", "group", gid, "title", "评审").optJSONObject("room").optString("id");
        meet(host, "invite", "room", room, "uids", App.myID());
        // the main screen's invitation poll asks; 加入
        Robolectric.buildActivity(MainActivity.class).setup();
        dialog("会议主持 邀请你加入会议").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity a = openedMeeting();
        View root = a.getWindow().getDecorView();
        Ui.waitFor("joined", () -> MeetingEngine.get().state == MeetingEngine.IN);
        assertFalse(a.isFinishing());
        assertTrue(Ui.shows(root, "评审"));

        // the heartbeat the join sent at once may still be out; answered after the mic op, its room (from before
        // it) would take me off the mic again, so let it come back first
        answered();
        tap(root, "上麦");
        Ui.waitFor("on the mic", () -> onMic(host, gid, App.myID()) && exactly(root, "静音"));
        assertTrue(exactly(root, "你在麦上，大家能听见你说话"));
        tap(root, "静音");
        assertTrue(MeetingEngine.get().muted);
        assertTrue(Ui.shows(root, "取消静音"));

        tap(root, "☰");
        memberMenu(root, "会议成员（我）", "下麦");
        Ui.waitFor("off the mic", () -> !onMic(host, gid, App.myID()));

        tap(root, "收起");
        page.pause().stop().destroy();   // as finish() would
        meet(host, "mic", "room", room, "do", "invite", "uid", App.myID());
        heartbeat();
        answered();   // the invitation reached the app while no page was open
        MeetingActivity.open(RuntimeEnvironment.getApplication());   // the float's tap
        openedMeeting();
        heartbeat();
        AlertDialog inv = dialog("上麦邀请");
        assertEquals("会议主持 邀请你上麦发言", shadowOf(inv).getMessage().toString());
        inv.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor("back on the mic", () -> onMic(host, gid, App.myID()));
    }

    /**
     * A member shares and the owner sees the frames; the owner's own request waits for the sharer, who denies and
     * then approves it; approved, the app asks for screen capture and starts the share service, which it stops, and
     * hands the share back, when the capture can't start.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void watchesShareAndAsksToShare() throws Exception {
        String host = Device.loginApp(HOST, "meetpass1").token;
        String member = Srv.login(MEMBER, "meetpass2");
        String gid = group(host, member);
        Activity a = startMeeting(gid, "演示");
        View root = a.getWindow().getDecorView();
        String room = MeetingEngine.get().roomId;
        meet(member, "join", "room", room);
        meet(member, "share", "room", room, "do", "request", "n", "会议成员");
        post("/sharem/pub?room=" + ShareFrames.roomOf(gid) + "&seq=1&from=x", jpeg());
        heartbeat();
        Ui.waitFor("shared frame shown", () -> Ui.texts(root, "正在接收对方屏幕").get(0).getVisibility() == View.GONE);

        tap(root, "共享屏幕");
        Ui.waitFor("waiting", () -> exactly(root, "等待同意"));
        meet(member, "share", "room", room, "do", "deny");
        heartbeat();
        Ui.waitFor("denied", () -> exactly(root, "共享屏幕"));

        tap(root, "共享屏幕");
        Ui.waitFor("waiting again", () -> exactly(root, "等待同意"));
        meet(member, "share", "room", room, "do", "approve");
        heartbeat();
        Intent ask = capturePrompt(a);
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startedService(ScreenShareService.class));
        // the empty consent gives no projection, so the capture can't start: the share is handed back
        Device.until("share handed back", () -> room(member, room).optString("sharer").isEmpty());
        assertTrue(stoppedService(ScreenShareService.class));
    }

    /** The sharer gets the share-request bar and answers it: 拒绝 first, then 同意 hands the screen over. */
    @Test public void sharerAnswersRequest() throws Exception {
        String host = Device.loginApp(HOST, "meetpass1").token;
        String member = Srv.login(MEMBER, "meetpass2");
        String gid = group(host, member);
        Activity a = startMeeting(gid, "交接");
        View root = a.getWindow().getDecorView();
        String room = MeetingEngine.get().roomId;
        meet(member, "join", "room", room);
        tap(root, "共享屏幕");   // nobody shares: granted at once
        capturePrompt(a);

        meet(member, "share", "room", room, "do", "request", "n", "会议成员");
        heartbeat();
        Ui.waitFor("request bar", () -> exactly(root, "会议成员 想共享屏幕"));
        tap(root, "拒绝");
        Ui.waitFor("denied", () -> !room(member, room).has("req"));

        meet(member, "share", "room", room, "do", "request", "n", "会议成员");
        heartbeat();
        Ui.waitFor("request bar again", () -> exactly(root, "会议成员 想共享屏幕"));
        tap(root, "同意");
        Ui.waitFor("handed over", () -> room(member, room).optString("sharer").equals(uid(member)));
    }

    /** The host removes a member from the drawer; the member's next heartbeat is told so and can't come back. */
    @Test public void hostKicksMember() throws Exception {
        String host = Device.loginApp(HOST, "meetpass1").token;
        String member = Srv.login(MEMBER, "meetpass2");
        String gid = group(host, member);
        Activity a = startMeeting(gid, "例会");
        View root = a.getWindow().getDecorView();
        String room = MeetingEngine.get().roomId;
        meet(member, "join", "room", room);
        heartbeat();
        tap(root, "☰");
        // both phones beat on until the host's page lists the member
        Device.until("member listed", () -> { room(member, room); return exactly(root, "会议成员"); });
        memberMenu(root, "会议成员", "踢出会议");
        dialog("移出会议").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor("kicked", () -> meet(member, "join", "room", room).optBoolean("kicked"));
        Device.until("gone from the list", () -> MeetingEngine.get().members.size() == 1);
    }

    /** 收起 keeps the meeting going; the next screen shows the float, whose tap reopens the meeting page. */
    @Test public void collapseToFloatAndBack() throws Exception {
        String host = Device.loginApp(HOST, "meetpass1").token;
        String gid = group(host);
        Activity a = startMeeting(gid, "随聊");
        tap(a.getWindow().getDecorView(), "收起");
        assertTrue(a.isFinishing());
        assertEquals(MeetingEngine.IN, MeetingEngine.get().state);

        Activity other = Robolectric.buildActivity(ShareActivity.class, new Intent()).setup().get();
        View decor = other.getWindow().getDecorView();
        Ui.tap(decor, "会议中");
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MeetingActivity.class.getName(), back.getComponent().getClassName());

        MeetingEngine.get().leave();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(Ui.shows(decor, "会议中"));
    }

    // ---- helpers ----

    /** Starts a meeting as the chat does (MeetingEngine.start) and opens its page once the room is there. */
    static Activity startMeeting(String gid, String title) {
        MeetingEngine.get().start(RuntimeEnvironment.getApplication(), gid, title);
        Ui.waitFor("meeting", () -> MeetingEngine.get().state == MeetingEngine.IN);
        MeetingActivity.open(RuntimeEnvironment.getApplication());
        return openedMeeting();
    }

    /** The meeting page the app asked to open (other screens it started are passed over); page drives it. */
    static Activity openedMeeting() {
        Intent[] it = {null};
        Ui.waitFor("meeting page", () -> (it[0] = Srv.started(MeetingActivity.class)) != null);
        return (page = Robolectric.buildActivity(MeetingActivity.class, it[0]).setup()).get();
    }

    /** The shown dialog whose title contains part. */
    static AlertDialog dialog(String part) {
        AlertDialog[] d = {null};
        Ui.waitFor("dialog " + part, () -> {
            for (android.app.Dialog x : ShadowDialog.getShownDialogs())
                if (x instanceof AlertDialog && x.isShowing() && String.valueOf(shadowOf((AlertDialog) x).getTitle()).contains(part)) d[0] = (AlertDialog) x;
            return d[0] != null;
        });
        return d[0];
    }

    static boolean startedService(Class<?> c) {
        for (Intent it; (it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (it.getComponent().getClassName().equals(c.getName())) return true;
        return false;
    }

    static boolean stoppedService(Class<?> c) {
        for (Intent it; (it = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; )
            if (it.getComponent().getClassName().equals(c.getName())) return true;
        return false;
    }

    /** The screen-capture consent the meeting page asked for (its request code), once it is there. */
    static Intent capturePrompt(Activity a) {
        Ui.waitFor("capture prompt", () -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(a).peekNextStartedActivityForResult();
            if (r != null && r.requestCode != 4113) shadowOf(a).getNextStartedActivityForResult();   // the page itself
            return r != null && r.requestCode == 4113;
        });
        return shadowOf(a).peekNextStartedActivityForResult().intent;
    }

    /** Waits until every request the app sent has been answered and its reply handled on the main looper. */
    static void answered() throws Exception {
        java.lang.reflect.Field f = Api.class.getDeclaredField("POOL");
        f.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) f.get(null);
        Ui.waitFor("replies", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the meeting's heartbeat (every 4 s) run once. */
    static void heartbeat() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); }

    static boolean exactly(View root, String text) {
        for (android.widget.TextView t : Ui.texts(root, text)) if (t.getText().toString().equals(text) && t.isShown()) return true;
        return false;
    }

    /** Taps the view whose text is exactly text (Ui.tap takes the first that contains it). */
    static void tap(View root, String text) {
        for (android.widget.TextView t : Ui.texts(root, text))
            if (t.getText().toString().equals(text) && t.isShown()) { t.performClick(); shadowOf(Looper.getMainLooper()).idle(); return; }
        throw new AssertionError("no view shows exactly " + text);
    }

    /** Taps ⋮ on the drawer row showing name, then the menu item. */
    static void memberMenu(View root, String name, String item) {
        View row = null;
        for (android.widget.TextView t : Ui.texts(root, name)) if (t.getText().toString().equals(name)) row = (View) t.getParent().getParent();
        List<android.widget.TextView> more = Ui.texts(row, "⋮");
        more.get(0).performClick();
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < pm.getMenu().size(); i++) {
            MenuItem it = pm.getMenu().getItem(i);
            if (it.getTitle().toString().equals(item)) { shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(it); return; }
        }
        throw new AssertionError("no menu item " + item);
    }

    static boolean onMic(String token, String gid, String uid) {
        JSONObject r = meet(token, "active", "group", gid).optJSONObject("room");
        return r != null && r.optJSONArray("mic").toString().contains("\"" + uid + "\"");
    }

    /** The room as a member's heartbeat gets it. */
    static JSONObject room(String token, String room) { return meet(token, "join", "room", room).optJSONObject("room"); }

    static String uid(String token) { return http("GET", "/api/jy/native-me", token, null).optJSONObject("me").optString("id"); }

    /** A new group of the owner with the members in it (they let people add them, then the owner creates it). */
    static String group(String owner, String... members) throws Exception {
        JSONArray ids = new JSONArray().put(uid(owner));
        for (String m : members) {
            http("POST", "/api/jy/prefs", m, new JSONObject().put("prefs", json("join_group", "auto")));
            ids.put(uid(m));
        }
        JSONObject g = http("POST", "/api/collections/conversations/records", owner, json("kind", "group",
                "title", "会议测试群", "owner", ids.getString(0), "group_type", "normal").put("members", ids));
        return g.getString("id");
    }

    static JSONObject meet(String token, String op, String... kv) {
        JSONObject b = json(kv);
        try { b.put("op", op); } catch (org.json.JSONException e) { throw new AssertionError(e); }
        return http("POST", "/api/jy/meeting", token, b);
    }

    static JSONObject json(String... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
            return o;
        } catch (org.json.JSONException e) { throw new AssertionError(e); }
    }

    static JSONObject http(String method, String path, String token, JSONObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("cc.server") + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) c.setRequestProperty("Authorization", token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes("UTF-8")); }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        } catch (Exception e) { throw new AssertionError(e); }
    }

    static void post(String path, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("cc.server") + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "image/jpeg");
        try (OutputStream o = c.getOutputStream()) { o.write(data); }
        assertEquals(200, c.getResponseCode());
    }

    /** A real JPEG screen frame. */
    static byte[] jpeg() {
        Bitmap b = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 160; x++) for (int y = 0; y < 90; y++) b.setPixel(x, y, Color.rgb(x, y * 2, (x * y) & 255));
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 80, o);
        return o.toByteArray();
    }
}
