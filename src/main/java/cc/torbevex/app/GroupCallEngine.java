/*
 * Runs one group audio meeting at a time as a singleton, using WebRTC and records in the calls
 * collection. start posts a room record, and its 2xx reply moves the state to TALKING and starts
 * the ticker. start only stores invitedUids on the room record; peer links are created only by
 * invite. invite opens one PeerConnection per member, builds an offer, waits for ICE gathering and
 * posts a ringing record that carries the packed offer. Every 1.5 s the ticker updates seconds,
 * polls each link's record and the room record, and notifies the listener. hangup tears every link
 * down and returns all fields to IDLE.
 */
package cc.torbevex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * 群会议引擎。
 *
 * 发起人在 calls 集合建一条 kind=meeting 的会议原卡（status=accepted，发起人即在会）；
 * 会中邀请的每个成员各建一条 WebRTC 音频连接并各发一条 kind=group、status=ringing 的记录，
 * 通过 1.5s 轮询 status/answer 建立或拆除连接，挂断时全部标 ended。
 */
public final class GroupCallEngine {

    /**
     * start moves IDLE to STARTING, a successful room post moves STARTING to TALKING, and hangup
     * returns any state to IDLE.
     */
    public static final int IDLE = 0, STARTING = 1, TALKING = 2;

    /** 面向 Activity 的状态监听（主线程回调） */
    public interface Listener { void onGroupCallChanged(); }

    private static GroupCallEngine inst;
    /**
     * Only the lazy creation is synchronized; the fields are read and written without locks.
     */
    public static synchronized GroupCallEngine get() {
        if (inst == null) inst = new GroupCallEngine();
        return inst;
    }
    private GroupCallEngine() { }

    // ===== 对外状态 =====
    public int state = IDLE;
    public String conv = "";           // 所在群会话 id
    public String title = "";          // 群名
    public String tip = "";
    public int seconds = 0;
    public boolean muted = false;
    /**
     * Entries are display names, not uids, and are added and removed by name; the local entry
     * carries the "（我）" suffix.
     */
    public final List<String> joinedNames = new ArrayList<>();  // 已加入（含我）用户名
    public int invitedCount = 0;       // 邀请人数

    private Listener listener;
    public void setListener(Listener l) { listener = l; }
    public Listener listener() { return listener; }
    /**
     * The current listener is captured at call time and invoked through the main-looper handler,
     * so callbacks arrive on the main thread even when the change came from a network callback.
     */
    private void changed() {
        final Listener l = listener;
        if (l != null) handler.post(new Runnable() { public void run() { l.onGroupCallChanged(); } });
    }

    private Context ctx;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String roomId = "";        // 会议原卡 id
    private long startedAt = 0;
    /**
     * Keyed by uid in invite order; a Link counts as open only while it is the exact object stored
     * under its uid, and the async callbacks check this by identity.
     */
    private final Map<String, Link> links = new LinkedHashMap<>();
    /**
     * recId stays empty until the ringing post returns 2xx; answered is set once the remote answer
     * has been applied.
     */
    private static class Link {
        String uid = "", recId = "", name = "";
        PeerConnection pc;
        AudioTrack audio;
        boolean answered = false;
    }

    public boolean busy() { return state != IDLE; }

    /** 发起群会议；invitedUids 写入会议原卡的 invited 字段。 */
    public void start(Context context, String convId, String groupTitle, List<String> invitedUids) {
        // A second start is refused in STARTING as well as TALKING; only the tip changes.
        if (state != IDLE) { tip = "正在通话中"; changed(); return; }
        ctx = context.getApplicationContext();
        Rtc.boot(ctx);
        // If the WebRTC layer is not ready, the state stays IDLE and only the tip reports it.
        if (!Rtc.ready()) { tip = "通话组件没起来"; changed(); return; }
        conv = convId; title = (groupTitle == null || groupTitle.isEmpty()) ? "群聊" : groupTitle;
        state = STARTING; tip = "正在开会…"; seconds = 0; startedAt = 0; muted = false;
        joinedNames.clear();
        if (App.me != null) joinedNames.add(App.me.nameOr() + "（我）");
        // invite later overwrites this with the number of open links.
        invitedCount = invitedUids == null ? 0 : invitedUids.size();
        changed();
        postRoom(invitedUids);
    }

    /** 在 calls 集合建会议室记录（原卡 accepted=发起人在会） */
    private void postRoom(final List<String> invitedUids) {
        try {
            JSONObject body = new JSONObject();
            body.put("conv", conv);
            body.put("kind", "meeting");
            body.put("group", conv);
            body.put("from_user", App.myID());
            body.put("to_user", "");
            body.put("from_name", App.me == null ? "" : App.me.nameOr());
            body.put("to_name", title);
            body.put("from_avatar", App.me == null ? "" : App.me.avatar);
            body.put("status", "accepted");
            body.put("invited", invitedUids == null ? "" : join(invitedUids));
            JSONArray mem = new JSONArray();
            JSONObject me = new JSONObject();
            me.put("u", App.myID());
            me.put("n", App.me == null ? "" : App.me.nameOr());
            me.put("a", App.me == null ? "" : App.me.avatar);
            mem.put(me);
            body.put("members", mem.toString());
            Api.post("/api/collections/calls/records", body, new Api.Cb() {
                public void done(int code, JSONObject res, String err) {
                    // A reply after the user hung up only marks the new room ended.
                    if (state != STARTING) { if (code >= 200 && code < 300 && res != null) patchStatus(res.optString("id", ""), "ended"); return; }
                    if (code >= 200 && code < 300 && res != null) {
                        roomId = res.optString("id", "");
                        // 发起人已"在会"：直接进入 TALKING
                        state = TALKING; startedAt = System.currentTimeMillis(); tip = "会议中";
                        // Removing first keeps at most one ticker chain running.
                        handler.removeCallbacks(ticker);
                        handler.postDelayed(ticker, 1000);
                        changed();
                    } else {
                        // fail shows the message, then hangs up after 1.5 s; roomId is still empty
                        // here, so nothing is patched.
                        fail(err == null || err.isEmpty() ? "开会议失败，稍后再试" : err);
                    }
                }
            });
        } catch (Exception e) { fail("开会议失败"); }
    }

    /**
     * ["a","b","c"] gives "a,b,c"; an empty list gives "".
     */
    private String join(List<String> uids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < uids.size(); i++) { if (i > 0) sb.append(","); sb.append(uids.get(i)); }
        return sb.toString();
    }

    // ===== 会中邀请新人 =====

    /** 会中邀请额外成员（TALKING 下每人建一条 link） */
    public void invite(List<String> uids) {
        // Empty uids, the local user and uids that already have an open link are skipped.
        if (state != TALKING || uids == null) return;
        for (String u : uids) {
            if (u == null || u.isEmpty() || u.equals(App.myID()) || links.containsKey(u)) continue;
            ringOne(u);
        }
        // Counts open links only, so inviting 2 new members while 1 is open gives 3.
        invitedCount = links.size();
    }

    private void ringOne(final String uid) {
        final Link link = new Link();
        link.uid = uid;
        Api.Person p = App.person(uid);
        link.name = p != null ? p.nameOr() : "成员";
        link.pc = Rtc.newPeer(new SilentObserver());
        link.audio = Rtc.newAudioTrack();
        try { link.audio.setEnabled(!muted); } catch (Throwable ignore) {}
        link.pc.addTrack(link.audio, Collections.singletonList("s-audio"));
        // The link is stored before the offer exists, so a repeated invite skips it and waitIce
        // sees it as open.
        links.put(uid, link);
        link.pc.createOffer(new SdpObserver() {
            public void onCreateSuccess(SessionDescription sdp) {
                link.pc.setLocalDescription(new SilentSdp() {
                    // The offer is posted only after ICE gathering, because candidates are never
                    // sent separately (onIceCandidate is ignored), and only while the link is open.
                    public void onSetSuccess() { waitIce(link.pc, new Runnable() {
                        public void run() { if (links.get(link.uid) == link) postRing(link, Rtc.pack(link.pc.getLocalDescription())); } }); }
                }, sdp);
            }
            public void onSetSuccess() { }
            public void onCreateFailure(String e) { }
            public void onSetFailure(String e) { }
        }, Rtc.constraints(false));
    }

    private void postRing(final Link link, String sdp) {
        try {
            JSONObject body = new JSONObject();
            body.put("conv", conv);
            // Each member gets its own ringing record of kind group that carries the packed offer;
            // pollLink reads back its status and answer.
            body.put("kind", "group");
            body.put("group", conv);
            body.put("from_user", App.myID());
            body.put("to_user", link.uid);
            body.put("from_name", App.me == null ? "" : App.me.nameOr());
            body.put("to_name", link.name);
            body.put("from_avatar", App.me == null ? "" : App.me.avatar);
            body.put("status", "ringing");
            body.put("offer", sdp);
            Api.post("/api/collections/calls/records", body, new Api.Cb() {
                public void done(int code, JSONObject res, String err) {
                    // recId is set only on a 2xx reply; until then the ticker skips this link. A failed
                    // ring closes the link, so the member can be invited again.
                    if (code >= 200 && code < 300 && res != null) link.recId = res.optString("id", "");
                    else if (links.get(link.uid) == link) closeLink(link);
                }
            });
        } catch (Exception ignore) { }
    }

    private void waitIce(final PeerConnection pc, final Runnable go) {
        // Waits at most 2.5 s, checking every 120 ms on the main thread, then posts whatever has
        // been gathered. Once the link is closed (its pc disposed) the wait ends.
        final long deadline = System.currentTimeMillis() + 2500;
        handler.post(new Runnable() { public void run() {
            if (pc == null) { go.run(); return; }
            // Looks for this pc among the open links by identity; if none matches, the loop stops
            // without posting.
            boolean open = false; for (Link l : links.values()) open |= l.pc == pc; if (!open) return;
            if (pc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE
                    || System.currentTimeMillis() > deadline) go.run();
            else handler.postDelayed(this, 120);
        } });
    }

    // ===== 轮询：有人加入 →拉 answer 建音；有人挂断 →拆连接；会议原卡 ended →整场结束 =====

    private void pollLink(final Link link) {
        Api.get("/api/collections/calls/records/" + link.recId, new Api.Cb() {
            public void done(int code, JSONObject res, String err) {
                // Errors are ignored; the next tick polls again. A reply for a link closed since is
                // dropped.
                if (code != 200 || res == null || links.get(link.uid) != link) return;
                String stat = res.optString("status");
                if ("accepted".equals(stat) && !link.answered) {
                    String answer = res.optString("answer", "");
                    // An empty or unreadable answer leaves answered false, so the next tick tries
                    // again.
                    SessionDescription sd = answer.isEmpty() ? null : Rtc.unpack(answer);
                    if (sd != null) {
                        link.pc.setRemoteDescription(new SilentSdp(), sd);
                        // answered keeps the answer from being applied again; polling goes on.
                        link.answered = true;
                        if (!joinedNames.contains(link.name)) joinedNames.add(link.name);
                        tip = "会议中";
                        if (startedAt == 0) startedAt = System.currentTimeMillis();
                        changed();
                    }
                } else if ("rejected".equals(stat) || "ended".equals(stat)) {
                    closeLink(link);
                }
            }
        });
    }

    /** 轮询会议原卡：被结束时整场退出 */
    private void pollRoom() {
        // A room record set to ended elsewhere ends the whole meeting; hangup(false) sends no
        // PATCH because the record is already ended.
        Api.get("/api/collections/calls/records/" + roomId, new Api.Cb() {
            public void done(int code, JSONObject res, String err) {
                if (code != 200 || res == null) return;
                if ("ended".equals(res.optString("status"))) hangup(false);
            }
        });
    }

    private void closeLink(Link link) {
        try { if (link.pc != null) { link.pc.close(); link.pc.dispose(); } } catch (Throwable ignore) {}
        try { if (link.audio != null) link.audio.dispose(); } catch (Throwable ignore) {}
        links.remove(link.uid);
        joinedNames.remove(link.name);
        // Closing a link always notifies the listener so the member disappears from the screen.
        if (links.isEmpty() && state == TALKING) tip = "会议中";
        changed();
    }

    // ===== 控制 =====

    public void toggleMute() {
        muted = !muted;
        for (Link l : links.values()) {
            // Every open track follows the flag, and ringOne reads muted for tracks created later.
            try { if (l.audio != null) l.audio.setEnabled(!muted); } catch (Throwable ignore) {}
        }
        changed();
    }

    /** 结束会议；sendEnd 时把会议原卡和各条 link 的记录标 ended */
    public void hangup(boolean sendEnd) {
        // Only links with a recId have a record to mark; links still gathering ICE are just
        // closed.
        if (sendEnd) {
            if (!roomId.isEmpty()) patchStatus(roomId, "ended");
            for (Link l : links.values()) if (!l.recId.isEmpty()) patchStatus(l.recId, "ended");
        }
        for (Link l : links.values()) {
            try { if (l.pc != null) { l.pc.close(); l.pc.dispose(); } } catch (Throwable ignore) {}
            try { if (l.audio != null) l.audio.dispose(); } catch (Throwable ignore) {}
        }
        links.clear();
        // Stops the tick chain; the IDLE check at the top of the ticker covers a run that is
        // already queued.
        handler.removeCallbacks(ticker);
        roomId = ""; joinedNames.clear();
        state = IDLE; seconds = 0; startedAt = 0; tip = "";
        changed();
    }

    private void patchStatus(String id, String status) {
        try {
            JSONObject b = new JSONObject();
            b.put("status", status);
            // The null callback means the PATCH result is never checked.
            Api.call("PATCH", "/api/collections/calls/records/" + id, b, null);
        } catch (Exception ignore) { }
    }

    private void fail(String msg) {
        tip = msg; changed();
        handler.postDelayed(new Runnable() { public void run() { hangup(true); } }, 1500);
    }

    // ===== 1.5s 轮询节拍 =====

    private final Runnable ticker = new Runnable() { public void run() {
        // Seconds come from wall-clock time since startedAt, so with ticks at 1.0, 2.5, 4.0 and
        // 5.5 s the timer shows 1, 2, 4, 5.
        if (state == IDLE) return;
        if (startedAt > 0) seconds = (int) ((System.currentTimeMillis() - startedAt) / 1000);
        // Iterates a copy so links that change while the loop runs do not break the iteration.
        for (Link l : new ArrayList<>(links.values())) {
            if (!l.recId.isEmpty()) pollLink(l);
        }
        if (!roomId.isEmpty()) pollRoom();
        changed();
        handler.postDelayed(this, 1500);
    } };

    /** 静默 PeerConnection 观察者 */
    private static class SilentObserver implements PeerConnection.Observer {
        public void onSignalingChange(PeerConnection.SignalingState s) { }
        public void onIceConnectionChange(PeerConnection.IceConnectionState s) { }
        public void onIceConnectionReceivingChange(boolean b) { }
        public void onIceGatheringChange(PeerConnection.IceGatheringState s) { }
        public void onIceCandidate(IceCandidate c) { }
        public void onIceCandidatesRemoved(IceCandidate[] c) { }
        public void onAddStream(MediaStream s) { }
        public void onRemoveStream(MediaStream s) { }
        public void onDataChannel(DataChannel d) { }
        public void onRenegotiationNeeded() { }
        public void onAddTrack(RtpReceiver r, MediaStream[] s) { }
        public void onTrack(RtpTransceiver t) { }
    }
    private static class SilentSdp implements SdpObserver {
        public void onCreateSuccess(SessionDescription s) { }
        public void onSetSuccess() { }
        public void onCreateFailure(String e) { }
        public void onSetFailure(String e) { }
    }
}
