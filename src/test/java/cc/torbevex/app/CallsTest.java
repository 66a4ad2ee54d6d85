package cc.torbevex.app;

import static cc.torbevex.app.Device.quietly;
import static cc.torbevex.app.Device.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.SurfaceViewRenderer;

/** 1:1 and group calls, placed and answered through the engines and call screens; the other side is a second phone. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private static final String CALLS = "/api/collections/calls/records/";
    private Device me, b;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    private <T extends Activity> T open(Class<T> type, Intent it) {
        ActivityController<T> c = Robolectric.buildActivity(type, it).setup();
        screens.add(c);
        return c.get();
    }

    @Before public void setUp() throws Exception {
        Device.allowPatch();
        me = Device.loginApp("calls-a@test.local", "callspass1");
        b = Device.login("calls-b@test.local", "callspass2");
    }

    @After public void tearDown() {
        for (ActivityController<?> c : screens) c.pause().stop().destroy();   // as finish() would
        CallEngine.get().stopWatch();
        if (CallEngine.get().busy()) CallEngine.get().hangup();
        if (GroupCallEngine.get().busy()) GroupCallEngine.get().hangup(true);
    }

    /** The direct chat's ＋ → 语音通话 / 视频通话, then the call screen it opens. */
    private Activity dial(boolean video) throws Exception {
        CallEngine.get().bind(RuntimeEnvironment.getApplication());   // MainActivity.onCreate does this
        Activity chat = open(ChatActivity.class, ChatTest.intent(me.direct(b)));
        until("the peer known", () -> Ui.shows(ChatTest.root(chat), "通话乙"));
        ChatTest.plus(chat);
        Dlg.tapExact(ChatTest.root(chat), video ? "视频通话" : "语音通话");
        return open(CallActivity.class, Srv.started(CallActivity.class));
    }

    private JSONObject ringingAtB() {
        JSONObject[] rec = new JSONObject[1];
        until("the call to ring at the other phone", quietly(() -> (rec[0] = b.ringing()) != null));
        return rec[0];
    }

    private void answer(JSONObject rec, boolean camera) throws Exception {
        b.patch(CALLS + rec.getString("id"), new JSONObject().put("status", "accepted")
                .put("answer", Device.answer(rec.getString("offer"), camera)));
    }

    /** The other phone calls me, as it posts a call: its ringing record. */
    private JSONObject ringMe() throws Exception {
        return b.post(CALLS, new JSONObject().put("kind", "direct").put("from_user", b.id).put("to_user", me.id)
                .put("from_name", "通话乙").put("status", "ringing").put("offer", Device.offer(false)));
    }

    /** Starts the incoming-call watcher, then the call screen it opens. */
    private Activity incoming() {
        CallEngine.get().startWatch(RuntimeEnvironment.getApplication());
        Intent[] it = new Intent[1];
        until("the call screen to open", () -> (it[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return open(CallActivity.class, it[0]);
    }

    private String status(String id) throws Exception { return b.call(id).getString("status"); }

    @Test public void voiceCallIsAnsweredMutedOnSpeakerAndHungUp() throws Exception {
        View v = dial(false).getWindow().getDecorView();
        assertTrue(Ui.shows(v, "正在呼叫"));
        JSONObject rec = ringingAtB();
        assertEquals(me.id, rec.getString("from_user"));
        assertFalse(rec.getString("offer").contains("m=video"));
        answer(rec, false);
        until("the call to connect", () -> Ui.shows(v, "通话中"));

        Ui.tap(v, "静音");
        assertTrue(CallEngine.get().muted && Ui.shows(v, "已静音"));
        Ui.tap(v, "免提");
        assertTrue(CallEngine.get().speaker && Ui.shows(v, "免提中"));
        Ui.tap(v, "挂断");
        assertFalse(CallEngine.get().busy());
        until("the record to end", quietly(() -> "ended".equals(status(rec.getString("id")))));
    }

    /** The other side ends the call; a call placed straight after it keeps ringing (the old call's end resets once). */
    @Test public void callRightAfterAnEndedOneKeepsRinging() throws Exception {
        Activity a = dial(false);
        JSONObject rec = ringingAtB();
        answer(rec, false);
        until("the call to connect", () -> Ui.shows(a.getWindow().getDecorView(), "通话中"));
        b.patch(CALLS + rec.getString("id"), new JSONObject().put("status", "ended"));
        until("the screen to close", a::isFinishing);

        Activity again = dial(false);
        JSONObject next = ringingAtB();
        long end = android.os.SystemClock.uptimeMillis() + 3000;
        until("3 s on the app's clock", () -> android.os.SystemClock.uptimeMillis() > end);
        assertTrue(CallEngine.get().busy() && !again.isFinishing());
        assertEquals("ringing", status(next.getString("id")));
    }

    @Test public void videoCallShowsTheOtherCameraAndBackHangsUp() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Activity a = dial(true);
        View v = a.getWindow().getDecorView();
        JSONObject rec = ringingAtB();
        assertTrue(rec.getString("offer").contains("m=video"));
        answer(rec, true);
        until("the other camera on screen", () -> find(v, SurfaceViewRenderer.class));

        a.onBackPressed();
        assertTrue(a.isFinishing());
        until("the record to end", quietly(() -> "ended".equals(status(rec.getString("id")))));
    }

    @Test public void declinedCallClosesTheCallerScreen() throws Exception {
        Activity a = dial(false);
        JSONObject rec = ringingAtB();
        b.patch(CALLS + rec.getString("id"), new JSONObject().put("status", "rejected"));
        until("the refusal", () -> Ui.shows(a.getWindow().getDecorView(), "对方拒绝了"));
        until("the screen to close", a::isFinishing);
        assertFalse(CallEngine.get().busy());
    }

    /** The watcher (started by MainActivity) rings the call screen; answering connects unmuted, the caller's hang-up closes it. */
    @Test public void incomingCallRingsThroughTheWatcherAndIsAnswered() throws Exception {
        View last = dial(false).getWindow().getDecorView();   // the call before: muted, then hung up
        ringingAtB();
        Ui.tap(last, "静音");
        Ui.tap(last, "挂断");
        screens.remove(screens.size() - 1).pause().stop().destroy();   // as finish() would
        JSONObject rec = b.post(CALLS, new JSONObject().put("conv", "").put("kind", "direct").put("group", "").put("from_user", b.id)
                .put("to_user", me.id).put("from_name", "通话乙").put("to_name", "通话甲").put("from_avatar", "")
                .put("status", "ringing").put("offer", Device.offer(false)));
        String g = b.group("通话群", me);
        b.post(CALLS, new JSONObject().put("kind", "mtg").put("group", g).put("to_user", me.id).put("status", "ringing")
                .put("offer", Device.offer(false)));   // a meeting's offer, newer, is no call
        Activity a = incoming();
        View v = a.getWindow().getDecorView();
        assertTrue(Ui.shows(v, "通话乙") && Ui.shows(v, "邀请你通话"));

        Ui.tap(v, "接听");
        until("the answer to reach the caller", quietly(() -> "accepted".equals(status(rec.getString("id")))));
        assertTrue(b.call(rec.getString("id")).getString("answer").contains("m=audio"));
        until("the call to connect", () -> Ui.shows(v, "通话中"));
        assertTrue(Ui.shows(v, "静音") && !Ui.shows(v, "已静音"));
        b.patch(CALLS + rec.getString("id"), new JSONObject().put("status", "ended"));
        until("the screen to close", a::isFinishing);
    }

    /** The caller hangs up while the call rings here: the call screen stops ringing and closes. */
    @Test public void incomingCallEndsWhenTheCallerHangsUp() throws Exception {
        JSONObject rec = ringMe();
        Activity a = incoming();
        b.patch(CALLS + rec.getString("id"), new JSONObject().put("status", "ended"));
        until("the screen to close", a::isFinishing);
        assertFalse(CallEngine.get().busy());
    }

    /** Hanging up while the offer (caller) or the answer (callee) waits for ICE gathering sends nothing more. */
    @Test public void hangUpWhileGatheringSendsNothing() throws Exception {
        CallEngine e = CallEngine.get();
        e.bind(RuntimeEnvironment.getApplication());
        e.startDirect("", b.id, "通话乙", "", false);
        Device.offer(false);   // queued behind the call's offer on the one signalling thread: that offer now waits for ICE
        e.hangup();
        JSONObject rec = ringMe();
        e.startWatch(RuntimeEnvironment.getApplication());
        until("the call to ring", () -> e.state == CallEngine.INCOMING);
        e.accept();
        Device.offer(false);
        Device.offer(false);   // behind the answer's two steps likewise: the answer now waits for ICE
        e.hangup();
        long end = android.os.SystemClock.uptimeMillis() + 3000;
        until("3 s on the app's clock", () -> android.os.SystemClock.uptimeMillis() > end);
        assertFalse(e.busy());
        assertEquals("ended", status(rec.getString("id")));
    }

    @Test public void incomingCallIsDeclined() throws Exception {
        JSONObject rec = ringMe();
        Activity a = incoming();
        Ui.tap(a.getWindow().getDecorView(), "拒绝");
        assertTrue(a.isFinishing());
        until("the record to be rejected", quietly(() -> "rejected".equals(status(rec.getString("id")))));
    }

    /** Group voice call from a group chat: start, invite two members, one joins and hangs up; mute, hang up. */
    @Test public void groupCallInvitesMembersWhoJoin() throws Exception {
        Device c = Device.login("calls-c@test.local", "callspass3");
        String g = me.group("通话群", b, c);
        boolean[] known = new boolean[1];
        Api.peopleBulk(Arrays.asList(b.id, c.id), () -> known[0] = true);   // the chat screen has its members' cards
        until("member cards", () -> known[0]);
        GroupCallEngine e = GroupCallEngine.get();
        e.start(RuntimeEnvironment.getApplication(), g, "通话群", Arrays.asList(b.id, c.id));
        until("the meeting to open", () -> e.state == GroupCallEngine.TALKING);
        e.invite(Arrays.asList(b.id, c.id));
        Activity a = open(GroupCallActivity.class, null);
        View v = a.getWindow().getDecorView();
        ActivityController<?> first = screens.get(screens.size() - 1);
        first.pause();   // the page opened again over itself, then the newer one closes
        open(GroupCallActivity.class, null);
        ActivityController<?> second = screens.remove(screens.size() - 1);
        second.pause();
        first.resume();
        second.stop().destroy();
        assertTrue(GroupCallActivity.isLive());

        JSONObject rec = ringingAtB();
        assertEquals("group", rec.getString("kind"));
        answer(rec, false);
        until("the member to join", () -> Ui.shows(v, "通话乙") && Ui.shows(v, "已加入 2 人"));
        b.patch(CALLS + rec.getString("id"), new JSONObject().put("status", "ended"));   // B hangs up
        until("the member to drop out", () -> !Ui.shows(v, "通话乙") && Ui.shows(v, "已加入 1 人"));
        Ui.tap(v, "静音");
        assertTrue(e.muted && Ui.shows(v, "取消静音"));
        Ui.tap(v, "挂断");
        assertTrue(a.isFinishing());
        until("the call to end for everyone", quietly(() -> "ended".equals(status(rec.getString("id")))));
        JSONObject atC = c.get(CALLS + "?perPage=1&sort=-created&filter=" + Api.enc("(kind='group'&&to_user='" + c.id + "')"))
                .getJSONArray("items").getJSONObject(0);
        assertEquals("ended", atC.getString("status"));
    }

    /** Hanging up while the meeting's room is still being made: the late reply leaves the meeting over, its room ended. */
    @Test public void groupCallHungUpBeforeItsRoomExistsStaysEnded() throws Exception {
        String g = me.group("通话群", b);
        GroupCallEngine e = GroupCallEngine.get();
        e.start(RuntimeEnvironment.getApplication(), g, "通话群", Arrays.asList(b.id));
        e.hangup(true);
        until("the room to be ended", quietly(() -> "ended".equals(me.get(CALLS + "?perPage=1&sort=-created&filter="
                + Api.enc("(kind='meeting'&&group='" + g + "')")).getJSONArray("items").getJSONObject(0).getString("status"))));
        assertFalse(e.busy());
    }

    private static boolean find(View v, Class<?> type) {
        if (type.isInstance(v)) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (find(((ViewGroup) v).getChildAt(i), type)) return true;
        return false;
    }
}
