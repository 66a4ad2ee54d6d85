/*
 * Runs a group meeting as one shared engine. Room state lives on the server and is reached through
 * op-coded JSON posts to the meeting endpoint; each reply is turned into a Room and copied by
 * applyRoom into public fields that the UI reads. The state goes from IDLE to BUSY when start or
 * join is called, to IN in enter, and back to IDLE in cleanup. While IN, a main-looper ticker
 * sends a join heartbeat, polls a records collection for SDP offers and answers, and keeps one
 * PeerConnection per other member, with the larger uid sending the offer. Screen sharing is
 * granted by the server first; only then is system permission asked through the listener, and JPEG
 * frames are pushed by a background thread instead of over WebRTC.
 */
package cc.torbevex.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/** 群会议引擎（单例）。会议状态在服务器（/api/jy/meeting），这里管信令、媒体和屏幕共享。 */
public final class MeetingEngine {

    /**
     * IDLE means no meeting. BUSY covers the wait between a start or join request and the server's
     * reply. IN is set only by enter. busy() treats BUSY and IN alike, so a second start or join
     * is refused in either state.
     */
    public static final int IDLE = 0, BUSY = 1, IN = 2;
    private static MeetingEngine me;
    private Listener listener;
    /**
     * Lazy creation under the class lock, so every caller shares one engine and therefore one set
     * of peers, timers and room fields.
     */
    public static synchronized MeetingEngine get() { if (me == null) me = new MeetingEngine(); return me; }
    private MeetingEngine() {}
    /**
     * Only one listener is held, and a new one replaces the old. The notifiers read the field when
     * they run, so with a null listener notifications are simply dropped.
     */
    public void setListener(Listener l) { this.listener = l; }
    public Listener listener() { return listener; }

    public interface Listener {
        void onMeetingChanged();
        void onNeedScreenPermission();
        /** 我收到上麦邀请，提示接受/拒绝 */
        void onMicInvite(String name);
    }

    /**
     * show falls back to a fixed label when the name is null or empty, so the UI never shows a
     * blank entry.
     */
    public static class Member { public String uid="", name="", avatar="";
        public String show(){ return (name==null||name.isEmpty()) ? "群成员" : name; } }

    // ===== 状态（UI 只读）=====
    public int state = IDLE;
    /**
     * Copied from server snapshots by enter and applyRoom. sharer holds the uid that currently has
     * the share right, or empty when nobody has it.
     */
    public String roomId = "", groupId = "", title = "", hostId = "", sharer = "";
    public String reqName = "", reqUid = "";   // 共享申请人，批准前不开屏
    /**
     * muted is only this device's self-mute. waitingShare stays true from a share request the
     * server did not grant at once until the grant arrives (which triggers the permission prompt)
     * or the request disappears.
     */
    public boolean muted = false, speakerOn = false, sharing = false, waitingShare = false;
    /**
     * Recomputed on each tick from startedAt rather than incremented, so late ticks do not make
     * the count drift.
     */
    public int seconds = 0;
    public String tip = "";
    /**
     * Replaced as a whole list on each applyRoom and never changed in place, so a list the UI
     * already holds stays consistent.
     */
    public List<Member> members = new ArrayList<>();
    /** uid -> 远端视频轨（音频由 WebRTC 自己播；这里只为远端共享屏画面） */
    public Map<String, VideoTrack> remoteVideos = new ConcurrentHashMap<>();

    /** 上麦名单、被禁麦名单、能否管理——随 /api/jy/meeting 轮询刷新 */
    public List<String> micUsers = new ArrayList<>();
    public List<String> mutedUsers = new ArrayList<>();
    public boolean canManage = false;
    /**
     * Stays 6 until a snapshot sets it. Here it only feeds the "mic full" tip text; the limit
     * itself is enforced by the server.
     */
    public int maxOnMic = 6;
    /** 待确认的上麦邀请（被邀请人 uid / 邀请人名字） */
    public String invUid = "", invName = "";
    private boolean invPrompted = false;   // 每轮邀请只弹一次

    private Context ctx;
    private long startedAt = 0;
    /**
     * Handler on the main looper. The ticker, the watch loop, videoScan, waitIce polling, deferred
     * offers and every listener call go through it, so they all run on the main thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private String watchGroup = "";
    private Runnable watchTask;
    private long lastPullAt = 0;

    public boolean busy() { return state != IDLE; }

    /**
     * The listener is captured when this is called and the call is posted to the main looper.
     * Whatever thread calls changed, the UI is notified on the main thread, and a call already
     * queued still runs after the listener is replaced.
     */
    private void changed() { final Listener l = listener; if (l != null) h.post(new Runnable(){public void run(){ l.onMeetingChanged(); }}); }

    // ===== 空闲时轮询本群有没有进行中的会议（横幅用）=====
    private static final Runnable noop = new Runnable(){public void run(){}};
    /**
     * Replaces any earlier watch loop and polls the server for an active meeting in the group to
     * drive the banner. The loop does not reschedule itself once watchGroup is empty or state
     * leaves IDLE, so after a meeting it only resumes through another watch call.
     */
    public void watch(Context c, final String group) {
        this.ctx = c.getApplicationContext();
        watchGroup = group;
        h.removeCallbacks(watchTask!=null?watchTask:noop);
        watchTask = new Runnable(){ public void run(){
            // This return comes before the postDelayed at the bottom, which is what ends the loop
            // for good.
            if (watchGroup.isEmpty() || state != IDLE) return;
            try {
                JSONObject b = new JSONObject(); b.put("op","active"); b.put("group", watchGroup);
                Api.post("/api/jy/meeting", b, new Api.Cb(){ public void done(int code, JSONObject r, String err){
                    if (code == 200 && r != null){
                        JSONObject rm = r.optJSONObject("room");
                        // A 200 reply with no room clears the banner. A failed call leaves the
                        // banner unchanged.
                        if (rm == null) MeetingBanner.clear(); else MeetingBanner.set(toRoom(rm));
                    }
                }});
            } catch (Exception e) {}
            // Polls every 1.5 s while a share is active and every 4 s otherwise. cleanup resets
            // both sharing and sharer, so polling after a meeting runs at 4 s.
            h.postDelayed(this, (sharing || !sharer.isEmpty()) ? 1500 : 4000);
        }};
        h.post(watchTask);
    }
    /**
     * Emptying watchGroup also stops an iteration that is already queued, through its check at the
     * top.
     */
    public void unwatch() { watchGroup = ""; h.removeCallbacks(watchTask!=null?watchTask:noop); }

    // ===== 开会 / 加入 =====
    public void start(Context c, String gid, String gtitle) {
        // A second start while BUSY or IN only sets a tip; it does not touch the current meeting.
        if (state != IDLE) { tip = "正在会议中"; changed(); return; }
        ctx = c.getApplicationContext();
        // Whether the WebRTC component is ready only changes the tip text. The meeting still
        // proceeds, and later newPeer and syncPeers build no connections.
        Rtc.boot(ctx); final boolean rtcOk = Rtc.ready(); // 组件没就绪也让人进来（先屏幕共享）
        groupId = gid; title = (gtitle == null || gtitle.isEmpty()) ? "群会议" : gtitle;
        // BUSY is set before the request goes out, so another start or join made while this one is
        // in flight is refused.
        state = BUSY; tip = rtcOk ? "正在开会…" : "正在开会（语音组件没起来，先共享屏幕）…"; changed();
        try {
            JSONObject b = new JSONObject();
            b.put("op", "open"); b.put("group", gid); b.put("title", title);
            b.put("n", App.me == null ? "" : App.me.nameOr());
            b.put("a", App.me != null ? App.me.avatar : "");
            Api.post("/api/jy/meeting", b, new Api.Cb(){ public void done(int code, JSONObject r, String err){
                // Checked in order: host rights, room full, then a missing room. Each failure goes
                // through fail, which shows the tip and returns to IDLE 1.6 s later.
                if (r != null && r.optBoolean("needHost")) { fail("只有群主或管理员可以发起会议"); return; }
                if (r != null && r.optBoolean("full")) { fail("会议人数已满（最多 100 人）"); return; }
                Room rm = toRoom(r == null ? null : r.optJSONObject("room"));
                if (rm == null) { fail("开会失败，稍后再试"); return; }
                enter(rm);
            }});
        } catch (Exception e) { fail("开会失败，稍后再试"); }
    }

    /**
     * Same flow as start, but roomId is known up front and the server may instead report that this
     * user was removed.
     */
    public void join(Context c, final String rid, final String gid) {
        if (state != IDLE) { tip = "正在会议中"; changed(); return; }
        ctx = c.getApplicationContext();
        Rtc.boot(ctx); final boolean rtcOk = Rtc.ready(); // 组件没就绪也让人进来（先屏幕共享）
        groupId = gid; roomId = rid; state = BUSY; tip = rtcOk ? "正在加入会议…" : "正在加入会议（语音组件没起来）…"; changed();
        try {
            JSONObject b = new JSONObject();
            b.put("op", "join"); b.put("room", rid);
            b.put("n", App.me == null ? "" : App.me.nameOr());
            b.put("a", App.me != null ? App.me.avatar : "");
            Api.post("/api/jy/meeting", b, new Api.Cb(){ public void done(int code, JSONObject r, String err){
                if (r != null && r.optBoolean("kicked")) { fail("你已被移出这场会议"); return; }
                if (r != null && r.optBoolean("full")) { fail("会议人数已满（最多 100 人）"); return; }
                Room rm = toRoom(r == null ? null : r.optJSONObject("room"));
                if (rm == null) { fail("这场会议已经结束了"); return; }
                enter(rm);
            }});
        } catch (Exception e) { fail("加入失败，稍后再试"); }
    }

    /**
     * Resets all per-meeting local state, applies the snapshot, starts the ticker at once and
     * videoScan after 1.2 s. Calling removeCallbacks before each post keeps a single copy of each
     * loop. A failure to start MeetingService is ignored.
     */
    private void enter(Room r) {
        roomId = r.id; groupId = r.group.isEmpty() ? groupId : r.group;
        title = r.title.isEmpty() ? "群会议" : r.title; hostId = r.host;
        state = IN; startedAt = System.currentTimeMillis(); seconds = 0; muted = false; sharing = false;
        waitingShare = false; reqName = ""; reqUid = ""; tip = "";
        applyRoom(r);
        h.removeCallbacks(ticker); h.post(ticker);
        h.removeCallbacks(videoScan); h.postDelayed(videoScan, 1200);
        try { MeetingService.start(ctx); } catch (Throwable ignore) {}
        changed();
    }

    /** 心跳（顺带拉回房间状态和信令） */
    private int beatMiss = 0;
    /**
     * Each run updates the elapsed seconds, sends a heartbeat, polls signals and notifies the UI.
     * It reschedules only while IN, so cleanup's removeCallbacks plus the state change end the
     * loop.
     */
    private final Runnable ticker = new Runnable(){ public void run(){
        if (state != IN) return;
        if (startedAt > 0) seconds = (int)((System.currentTimeMillis() - startedAt) / 1000);
        heartbeat();
        pollSignals();
        changed();
        h.postDelayed(this, (sharing || !sharer.isEmpty()) ? 1500 : 4000);
    }};

    /**
     * Sends the join op again as a keep-alive. The returned snapshot refreshes members, mic lists
     * and the share state.
     */
    private void heartbeat() {
        if (roomId.isEmpty()) return;
        try {
            JSONObject b = new JSONObject();
            b.put("op", "join"); b.put("room", roomId);
            b.put("n", App.me == null ? "" : App.me.nameOr());
            b.put("a", App.me != null ? App.me.avatar : "");
            Api.post("/api/jy/meeting", b, new Api.Cb(){ public void done(int code, JSONObject r, String err){
                if (r != null && r.optBoolean("kicked")) { exit("你已被移出这场会议"); return; }
                Room rm = toRoom(r == null ? null : r.optJSONObject("room"));
                if (rm == null) { // 房间没了：连续 3 次就退出
                    // A null reply from a network failure also counts as a miss. At the 4 s
                    // cadence, three misses in a row mean about 12 s before exit.
                    beatMiss++; if (beatMiss >= 3) exit("会议已结束");
                    return;
                }
                beatMiss = 0;
                applyRoom(rm);
            }});
        } catch (Exception ignore) {}
    }

    /**
     * Brings all local state in line with a server snapshot. It is called from enter, heartbeat
     * and every share, mic, mute and kick reply, so it must cope with the same snapshot arriving
     * more than once.
     */
    private void applyRoom(Room r) {
        // Managing is allowed either by the server's flag or when this user is the host.
        canManage = r.canManage || App.myID().equals(r.host); maxOnMic = r.maxOnMic;
        micUsers = new ArrayList<>(r.mic);
        mutedUsers = new ArrayList<>(r.muted);
        // 上麦邀请：只弹一次
        invUid = r.invUid == null ? "" : r.invUid; invName = r.invName == null ? "" : r.invName;
        // Prompts once per invite round, when a page can ask. The flag resets only when the server
        // reports no invite.
        if (!invUid.isEmpty() && invUid.equals(App.myID()) && !invPrompted && listener != null) {
            invPrompted = true;
            final Listener l = listener; if (l != null) h.post(new Runnable(){ public void run(){ l.onMicInvite(invName); }});
        }
        if (invUid.isEmpty()) invPrompted = false;   // 邀请结束，下次还能再邀
        sharer = r.sharer; reqUid = r.reqUid; reqName = r.reqName;
        // freshMembers is the list syncPeers compares the peer map against; members is a separate
        // copy for the UI.
        freshMembers = r.members; members = new ArrayList<>(r.members);
        // 共享权给了别人或被收回 → 停掉我的屏幕共享
        if (!App.myID().equals(sharer) && sharing) {
            stopScreen(false);
        }
        // 我拿到了共享权 → 这时才弹系统授权（申请 → 批准 → 再开屏）
        if (App.myID().equals(sharer) && !sharing && waitingShare && !screenStarting) {
            waitingShare = false;
            askScreenPermission();
        }
        // 申请没了（被拒）就不再等
        if (!App.myID().equals(sharer) && waitingShare && reqUid.isEmpty() && reqName.isEmpty()) {
            waitingShare = false;
        }
        // Peers are synced first, then applyMic recomputes every audio track's enabled flag from
        // the mic and muted lists that were just updated.
        syncPeers();
        applyMic();          // 我没上麦/我被禁麦 → 立刻停说话轨
        changed();
    }

    /** 参会名单是网状对等的：每对人建一条连接。按 uid 字典序固定一方发 offer，避免双方同撞。 */
    private void syncPeers() {
        if (state != IN) return;
        if (!Rtc.ready()) return; // 语音组件没起来，不建连接
        Set<String> alive = new HashSet<>();
        for (Member m : freshMembers) alive.add(m.uid);
        // 清掉走人的
        for (String uid : new ArrayList<>(peers.keySet())) {
            // Iterates a copy of the key set so removing entries during the loop does not throw
            // ConcurrentModificationException.
            if (!alive.contains(uid)) { Peer p = peers.remove(uid); if (p != null) closePeer(p); remoteVideos.remove(uid); }
        }
        // 连新来的（我 uid 大 → 我发 offer）
        for (Member m : freshMembers) {
            if (m.uid.isEmpty() || m.uid.equals(App.myID())) continue;
            // Any Peer already in the map blocks a new offer. This includes one created by an
            // incoming offer or one whose connection could not be built, and it stays until the
            // member leaves.
            if (peers.containsKey(m.uid)) continue;
            if (App.myID().compareTo(m.uid) > 0) offerTo(m.uid);
        }
    }

    /**
     * Sets closed first so that pending SDP callbacks and delayed runnables, which check closed,
     * stop at their next step. Errors from closing the connection are ignored.
     */
    private void closePeer(Peer p) {
        if (p == null) return; p.closed = true; p.makingOffer = false; p.pendingOffer = false; p.shareSender = null;
        try { if (p.pc != null) p.pc.close(); } catch (Throwable ignore) {}
        p.pc = null;
    }

    // ===== WebRTC =====

    private static class Peer {
        String uid = "", name = "";
        PeerConnection pc;
        AudioTrack audio;
        RtpSender shareSender;
        long offerAt = 0;
        boolean makingOffer = false, pendingOffer = false;
        volatile boolean closed = false;
    }

    /**
     * A Peer is stored only when its connection was created, or when creating it threw (it is then
     * stored as closed). It is not stored when the component is not ready or newPeer returned
     * null.
     */
    private Peer newPeer(final String uid, String name) {
        final Peer p = new Peer(); p.uid = uid; p.name = name;
        if (!Rtc.ready()) return p;   // 语音组件没起来就不建连接
        try {
            p.pc = Rtc.newPeer(new PeerObserver(uid));
            if (p.pc == null) return p;
            // 说话轨常驻（静音靠 track.setEnabled），省掉反复挂轨
            p.audio = Rtc.sharedAudioTrack();
            // Uses the same rule as applyMic, so a connection made mid-meeting starts with the
            // correct mic state.
            try { if (p.audio != null) p.audio.setEnabled(onMic() && !muted && !mutedUsers.contains(App.myID())); } catch (Throwable ig) {}
            if (p.audio != null) { try { p.pc.addTrack(p.audio, Collections.singletonList("s-" + uid)); } catch (Throwable ig) {} }
        } catch (Throwable t) { p.closed = true; p.pc = null; }
        peers.put(uid, p);
        return p;
    }

    /**
     * Does nothing if a Peer for this uid already exists, so a member already answered through
     * acceptSignal is not offered again.
     */
    private void offerTo(String uid) {
        if (peers.containsKey(uid)) return;
        Peer p = newPeer(uid, "");
        makeOffer(p, false);
    }

    /**
     * Creates the offer, sets it as the local description, waits for ICE gathering and posts the
     * whole SDP. makingOffer is cleared when posting or on any failure. With pending true, a busy
     * peer gets one retry 800 ms later; offerTo passes false, so a busy peer is simply skipped.
     */
    private void makeOffer(final Peer p, boolean pending) {
        if (p == null || p.closed || p.pc == null) return;
        try {
            // offer 长时间没被对方答复 → 认为僵死，允许重发
            if (p.makingOffer && p.offerAt > 0 && System.currentTimeMillis() - p.offerAt > 7000)
                p.makingOffer = false;
            // Offers start only from STABLE, so an incoming offer that is mid-negotiation is not
            // overwritten.
            if (p.makingOffer || p.pc.signalingState() != PeerConnection.SignalingState.STABLE) {
                if (pending && !p.pendingOffer) { p.pendingOffer = true;
                    h.postDelayed(new Runnable(){public void run(){ p.pendingOffer=false; makeOffer(p,true); }}, 800);
                }
                return;
            }
            p.makingOffer = true; p.offerAt = System.currentTimeMillis();
            p.pc.createOffer(new SdpObserver(){
                public void onCreateSuccess(SessionDescription desc){
                    // Each async step checks closed again, because cleanup or syncPeers may close
                    // the Peer between steps.
                    if (p.closed || p.pc == null) { p.makingOffer=false; return; }
                    try { p.pc.setLocalDescription(new SilentSdp(){
                        public void onSetSuccess(){
                            if (p.closed || p.pc == null) { p.makingOffer=false; return; }
                            waitIce(p.pc, new Runnable(){ public void run(){
                                p.makingOffer = false;
                                if (p.closed || p.pc == null) return;
                                try { postSignal(p.uid, Rtc.pack(p.pc.getLocalDescription())); } catch (Throwable ig) {}
                            }});
                        }
                        public void onSetFailure(String e){ p.makingOffer=false; }
                    }, desc);
                    } catch (Throwable t){ p.makingOffer=false; }
                }
                public void onCreateFailure(String e){ p.makingOffer=false; }
                public void onSetSuccess(){} public void onSetFailure(String e){ p.makingOffer=false; }
            }, Rtc.constraints(false));
        } catch (Throwable t) { p.makingOffer=false; }
    }

    /** 把 SDP 交给服务器转给对方（存 calls/records，对方轮询取走）*/
    private final Map<String,String> mySignals = new HashMap<>(); // id -> target uid
    /**
     * Stores the SDP as a record with status "ringing". The kind and group fields are what the
     * receiver's pollSignals filter selects on. The id is kept only on a 2xx reply that includes
     * one; otherwise the answer can never be matched.
     */
    private void postSignal(final String toUid, String sdp) {
        if (sdp == null || sdp.isEmpty()) return;
        try {
            JSONObject b = new JSONObject();
            b.put("conv", groupId); b.put("kind", "mtg"); b.put("group", groupId);
            b.put("from_user", App.myID()); b.put("to_user", toUid);
            b.put("from_name", App.me == null ? "" : App.me.nameOr()); b.put("to_name", "");
            b.put("from_avatar", App.me != null ? App.me.avatar : "");
            b.put("status", "ringing"); b.put("offer", sdp);
            Api.post("/api/collections/calls/records", b, new Api.Cb(){ public void done(int code, JSONObject r, String err){
                if (code>=200&&code<300&&r!=null){ String id=r.optString("id",""); if(!id.isEmpty()) mySignals.put(id, toUid); }
            }});
        } catch (Exception ignore) {}
    }

    /** ICE 收集全才发，最多等 2.2 秒 */
    private void waitIce(final PeerConnection pc, final Runnable done) {
        final long deadline = System.currentTimeMillis() + 2200;
        h.post(new Runnable(){ public void run(){
            if (pc == null) { done.run(); return; }
            try {
                if (pc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE || System.currentTimeMillis() > deadline) done.run();
                else h.postDelayed(this, 120);
            } catch (Throwable t) { done.run(); }
        }});
    }

    // ===== 拉信令（别人发给我的 offer + 我发出的 offer 的 answer）=====

    private final Set<String> handled = new HashSet<>();
    private void pollSignals() {
        if (groupId.isEmpty() || state != IN) return;
        Api.get("/api/collections/calls/records?perPage=60&sort=-created&filter="
            + enc("(kind='mtg'&&group='" + groupId + "'&&status!='ended')"), new Api.Cb(){ public void done(int code, JSONObject r, String err){
            if (code != 200 || r == null) return;
            JSONArray arr = r.optJSONArray("items"); if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject rec = arr.optJSONObject(i); if (rec == null) continue;
                String id = rec.optString("id", ""), fromU = rec.optString("from_user", ""), toU = rec.optString("to_user", "");
                String status = rec.optString("status", ""), offer = rec.optString("offer", ""), answer = rec.optString("answer", "");
                if (id.isEmpty() || handled.contains(id)) continue;
                // 别人发给我的 offer
                if (toU.equals(App.myID()) && !fromU.equals(App.myID()) && "ringing".equals(status) && !offer.isEmpty()) {
                    if (acceptSignal(id, fromU, offer)) handled.add(id);
                    continue;
                }
                // 我发出的 offer 收到 answer
                if (fromU.equals(App.myID()) && mySignals.containsKey(id) && "accepted".equals(status) && !answer.isEmpty()) {
                    handled.add(id);
                    // Falls back to the record's to_user if the map has no entry for this id.
                    String u = mySignals.get(id); if (u == null) u = toU;
                    applyAnswer(u, answer);
                    continue;
                }
            } }});
    }

    /**
     * Returns true when the offer is consumed and false to leave it for a later poll. Offers with
     * a video section are only reported by a tip and marked handled. The answer is created 120 ms
     * after the remote description, waits for ICE, and is written back to the same record as
     * status "accepted".
     */
    private boolean acceptSignal(final String id, final String fromU, String offer) {
        SessionDescription desc = Rtc.unpack(offer);
        if (desc == null) return false;
        // 对方发来的是视频共享（m=video）：只提示一声，不参与协商
        final String sdpText = desc.description == null ? "" : desc.description;
        if (sdpText.contains("m=video")) {
            try { tip = "对方的共享是视频方式，这版先看不到画面（不会闪退），下一版统一"; changed(); } catch (Throwable ig) {}
            return true;
        }
        // Reuses an existing Peer; otherwise creates one here, which is the normal path for the
        // smaller uid of a pair.
        Peer p = peers.containsKey(fromU) ? peers.get(fromU) : newPeer(fromU, "");
        if (p == null || p.closed || p.pc == null) return false;
        try {
            // Refused while a remote description is set and signaling is not STABLE, meaning this
            // connection is already in the middle of a negotiation.
            if (p.pc.getRemoteDescription() != null && p.pc.signalingState() != PeerConnection.SignalingState.STABLE) return false;
            mark("offer_in");
            // mark stores each stage for diagnosis. The set call reports back to a no-op observer,
            // so a failure shows up only as the answer step not going further.
            p.pc.setRemoteDescription(new SilentSdp(), desc);
            mark("offer_set");
            muteRemoteVideo(p);   // 把对方视频收发器关掉
        } catch (Throwable t) { return false; }
        final Peer pp = p;
        // 设完远端描述隔一拍再 createAnswer
        h.postDelayed(new Runnable(){ public void run(){
            if (pp.closed || pp.pc == null) return;
            try {
                pp.pc.createAnswer(new SdpObserver(){
                    public void onCreateSuccess(SessionDescription ans){
                        if (pp.closed || pp.pc == null) return;
                        try {
                            mark("answer_created");
                            pp.pc.setLocalDescription(new SilentSdp(){
                                public void onSetSuccess(){
                                    if (pp.closed || pp.pc == null) return;
                                    waitIce(pp.pc, new Runnable(){ public void run(){
                                        if (pp.closed || pp.pc == null) return;
                                        try {
                                            JSONObject up = new JSONObject();
                                            up.put("status", "accepted"); up.put("answer", Rtc.pack(pp.pc.getLocalDescription()));
                                            // The PATCH result is not observed. The record id is
                                            // already in handled, so it is not answered again even
                                            // if this call fails.
                                            Api.call("PATCH", "/api/collections/calls/records/" + id, up, null);
                                            mark("answer_sent");
                                        } catch (Throwable t) {}
                                    }});
                                }
                                public void onSetFailure(String e){}
                            }, ans);
                        } catch (Throwable t){}
                    }
                    public void onCreateFailure(String e){} public void onSetSuccess(){} public void onSetFailure(String e){}
                }, Rtc.constraints(false));
            } catch (Throwable t) {}
        }}, 120);
        return true;
    }

    // ===== 诊断：记下协商走到哪一步 =====
    private void mark(String s) { try { if (ctx != null) Prefs.setMbStage(ctx, s); } catch (Throwable ig) {} }

    // ===== 视频开关 =====
    private boolean noVideo() {
        // True only when a context exists and the preference is set. Any read error counts as
        // false.
        try { if (ctx != null && Prefs.mbNoVideo(ctx)) return true; } catch (Throwable ig) {}
        return false;
    }
    /** 把这对连接里的视频收发器设为 INACTIVE */
    private void muteRemoteVideo(Peer p) {
        if (p == null || p.pc == null) return;
        try {
            for (RtpTransceiver t : p.pc.getTransceivers()) {
                if (t == null) continue;
                try {
                    if (t.getMediaType() != MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) continue;
                    t.setDirection(RtpTransceiver.RtpTransceiverDirection.INACTIVE);
                } catch (Throwable ig) {}
            }
        } catch (Throwable ig) {}
    }

    /**
     * Caps every encoding of the share sender at 700 000 bps and 8 fps with a floor of 120 000
     * bps. It does nothing when this Peer has no share sender.
     */
    private void tuneShare(Peer p) {
        // 屏幕共享码率：0.7 Mbps、8 帧
        try {
            if (p == null || p.shareSender == null) return;
            RtpParameters rp = p.shareSender.getParameters();
            if (rp == null || rp.encodings == null) return;
            for (RtpParameters.Encoding e : rp.encodings) {
                if (e == null) continue;
                e.maxBitrateBps = 700000;   // 0.7 Mbps
                e.minBitrateBps = 120000;
                e.maxFramerate = 8;
            }
            p.shareSender.setParameters(rp);
        } catch (Throwable ig) {}
    }

    /**
     * Completes an offer this device made. makingOffer is released 200 ms after success, or
     * immediately on failure, before another offer can start.
     */
    private void applyAnswer(String u, String answer) {
        Peer p = peers.get(u); if (p == null || p.closed || p.pc == null) return;
        SessionDescription desc = Rtc.unpack(answer); if (desc == null) return;
        try { final Peer pp = p;
            p.pc.setRemoteDescription(new SilentSdp(){
                public void onSetSuccess(){
                    muteRemoteVideo(pp);
                    // 稍等一拍再放开下一次 offer
                    h.postDelayed(new Runnable(){ public void run(){ pp.makingOffer=false; changed(); }}, 200);
                }
                public void onSetFailure(String e){ pp.makingOffer=false; changed(); }
            }, desc);
        } catch (Throwable t) { p.makingOffer=false; }
    }

    // ===== 共享权（申请 → 批准）=====

    public void requestShare() {
        if (state != IN) return;
        // Acts as a toggle: when already sharing, the same call stops the share.
        if (sharing) { requestShareStop(); return; }
        try {
            JSONObject b = new JSONObject();
            b.put("op", "share"); b.put("room", roomId); b.put("do", "request");
            b.put("n", App.me == null ? "" : App.me.nameOr());
            Api.post("/api/jy/meeting", b, new Api.Cb(){ public void done(int code, JSONObject r, String err){
                Room rm = toRoom(r == null ? null : r.optJSONObject("room")); if (rm == null) return;
                // When the grant is immediate, applyRoom does not prompt because waitingShare is
                // false, so permission is asked here. Otherwise waitingShare is set before
                // applyRoom, so a grant on a later poll triggers the prompt and a request already
                // dropped clears the wait.
                if (App.myID().equals(rm.sharer)) { // 申请就地过（房里没人在共享）
                    applyRoom(rm); askScreenPermission();
                } else { waitingShare = true; applyRoom(rm); }
            }});
        } catch (Exception e) {}
    }
    /**
     * stopScreen(true) runs on any reply, and also when the request could not be built, so local
     * sharing always ends whatever the server says.
     */
    private void requestShareStop() {
        try {
            JSONObject b = new JSONObject(); b.put("op", "share"); b.put("room", roomId); b.put("do", "stop");
            Api.post("/api/jy/meeting", b, new Api.Cb(){ public void done(int code, JSONObject r, String err){ stopScreen(true); }});
        } catch (Exception e) { stopScreen(true); }
    }
    public void approveShare() {
        try {
            JSONObject b = new JSONObject(); b.put("op", "share"); b.put("room", roomId); b.put("do", "approve");
            Api.post("/api/jy/meeting", b, new Api.Cb(){ public void done(int code, JSONObject r, String err){
                Room rm = toRoom(r == null ? null : r.optJSONObject("room")); if (rm == null) return;
                // The share right moves to the requester, so this device's own capture is stopped
                // before the new snapshot is applied.
                stopScreen(false); reqUid = ""; reqName = ""; applyRoom(rm);
            }});
        } catch (Exception e) {}
    }
    public void denyShare() {
        try {
            JSONObject b = new JSONObject(); b.put("op", "share"); b.put("room", roomId); b.put("do", "deny");
            Api.post("/api/jy/meeting", b, new Api.Cb(){ public void done(int code, JSONObject r, String err){
                // Clears the request fields even when the reply has no room, so the approve/deny
                // prompt goes away locally.
                reqUid = ""; reqName = ""; Room rm = toRoom(r == null ? null : r.optJSONObject("room")); if (rm != null) applyRoom(rm);
            }});
        } catch (Exception e) {}
    }

    /**
     * True from the permission prompt until attachScreen or cancelScreen, so repeated snapshots do
     * not open the system dialog again while it is up.
     */
    private boolean screenStarting = false;
    private void askScreenPermission() {
        screenStarting = true;
        final Listener l = listener;
        // With no listener nobody can ask, so the flag is reset at once; the server-side grant
        // stays in place.
        if (l == null) { screenStarting = false; return; }
        h.post(new Runnable(){ public void run(){ l.onNeedScreenPermission(); }});
    }

    /** 给 Activity 调：系统授权结果回来了 */
    public void attachScreen(Context c, int resultCode, Intent data) {
        screenStarting = false;
        if (state != IN || resultCode != android.app.Activity.RESULT_OK || data == null) { sharing = false; changed(); return; }
        // 1) 先起前台服务
        try { ScreenShareService.start(c); } catch (Throwable ig) {}
        // 2) 等服务起来后再接上截屏
        awaitShareService(c.getApplicationContext(), resultCode, data, 0);
    }

    /** 等服务在跑再接截屏；最多等 13 次，超时也照样接 */
    private void awaitShareService(final Context c2, final int rc, final Intent d, final int tries) {
        if (state != IN) { sharing = false; changed(); return; }
        if (!ScreenShareService.running && tries < 13) {
            h.postDelayed(new Runnable(){public void run(){ awaitShareService(c2, rc, d, tries+1); }}, 120);
            return;
        }
        finishScreenAttach(c2, rc, d);
    }

    /** 截屏：每帧 JPEG，推到房间通道（不走 WebRTC）*/
    private ScreenCapture screenCapture;
    /**
     * Holds only the latest JPEG; each new frame overwrites it. It and frameAt are written by the
     * capture sink and read by the push thread, hence volatile.
     */
    private volatile byte[] currentFrame;
    private volatile long frameAt = 0;          // 上一帧时间
    private volatile int pushSeq = 0;           // 推了几次（诊断用）
    private volatile long pushOk = 0;           // 成功推了几次
    private volatile boolean pushedOnce = false; // 推过至少一次
    private volatile boolean pushRun = false;   // 推流线程在跑
    /**
     * Counts publishes that succeeded, not frames captured.
     */
    public long pushedFrames() { return pushOk; }
    public long lastFrameAt() { return frameAt; }

    private volatile long lastPushAt = 0;
    private volatile Thread pushThread;
    /**
     * Replaces any earlier capture and pusher before starting a new one. If the new capture fails
     * to start, the foreground service is stopped and the share right is handed back. On success,
     * sharing goes on and the 5 s watchdog is armed.
     */
    private void finishScreenAttach(Context c2, int rc, Intent d) {
        // 换掉旧的截屏再起新的；有帧就起推流线程
        stopPusher();
        if (screenCapture != null) { try { screenCapture.stop(); } catch (Throwable ig) {} screenCapture = null; }
        try { Rtc.setScreenTrack(null); } catch (Throwable ig) {} // 不碰原生视频采集器
        ScreenCapture cap = new ScreenCapture();
        // The pusher starts lazily on the first frame, so no thread runs if capture never produces
        // anything.
        boolean ok = cap.start(c2, rc, d, new ScreenCapture.Sink(){ public void onJpeg(byte[] jpg,int w,int hh){
            currentFrame = jpg; frameAt = System.currentTimeMillis();
            startPusherIfNeeded();
        }});
        // 截屏没起来：停掉刚起的前台服务，并把共享权交回服务器
        if (!ok) { try { ScreenShareService.stop(c2); } catch (Throwable ig) {} cancelScreen(); return; }
        screenCapture = cap;
        sharing = true;
        startShareWatchdog();
        changed();
    }

    /** 推流线程：只推 900ms 内的新帧，两次推送至少隔 130ms */
    private void startPusherIfNeeded() {
        if (pushRun) return;
        synchronized (this) {
            if (pushRun) return;
            pushRun = true;
            pushThread = new Thread(new Runnable(){ public void run(){
                // A thread that is no longer the current pushThread leaves the loop, so a replaced
                // thread cannot keep publishing.
                while (pushRun && pushThread == Thread.currentThread()) {   // 换了新线程，旧的就退出
                    try {
                        byte[] jpg = currentFrame; long fa = frameAt;
                        // Example: a frame taken at 1 000 ms, checked at 1 950 ms, is 950 ms old
                        // (over 900), so the thread sleeps 40 ms and checks again.
                        if (jpg == null || System.currentTimeMillis() - fa > 900) { Thread.sleep(40); continue; }
                        // 节流：距上次推送不到 130ms 就先不推
                        if (System.currentTimeMillis() - lastPushAt < 130) { Thread.sleep(20); continue; }
                        lastPushAt = System.currentTimeMillis();
                        // The sequence number grows on every attempt, including failed ones.
                        int seq = ++pushSeq;
                        if (ShareFrames.publish(ShareFrames.roomOf(groupId), seq, jpg)) { pushOk++; pushedOnce = true; }
                        else { Thread.sleep(120); }
                    } catch (Throwable t) { try{Thread.sleep(200);}catch(Throwable ig){} }
                }
            }}, "cc-push");
            pushThread.setDaemon(true); pushThread.start();
        }
    }
    private void stopPusher() {
        // Clearing pushRun and pushThread ends the loop, even once a later thread has set pushRun
        // again. The interrupt wakes any sleep, and clearing the frame stops a later thread from
        // pushing a stale image.
        pushRun = false;
        Thread t = pushThread; pushThread = null;
        if (t != null) { try { t.interrupt(); } catch (Throwable ig) {} }
        currentFrame = null; frameAt = 0;
    }

    /**
     * The share right goes back to the server only if this user currently holds it.
     */
    public void cancelScreen() { screenStarting = false; sharing = false; changed(); if (App.myID().equals(sharer)) requestShareStop(); }

    /** 把共享轨从这条连接上拿掉 */
    private void detachScreen(Peer p) {
        // Removes only the share sender; the connection itself stays open.
        if (p == null) return;
        try { if (p.shareSender != null && p.pc != null) p.pc.removeTrack(p.shareSender); } catch (Throwable ig) {}
        p.shareSender = null;
    }

    /** 清掉远端视频引用，并把各连接的视频收发器关掉 */
    private void scanVideo() {
        // Empties the map on every run, so video tracks recorded by onTrack last at most one 1.5 s
        // scan. Then video transceivers are set inactive again, in case a later negotiation turned
        // them back on.
        if (!remoteVideos.isEmpty()) remoteVideos.clear();
        try { for (Peer p : new ArrayList<>(peers.values())) muteRemoteVideo(p); } catch (Throwable ig) {}
    }

    /** 共享看门狗：5 秒内抓不到帧 → 自动停 + 告诉我 */
    private void startShareWatchdog() {
        // Re-arming cancels any earlier check, so only the latest attach is watched.
        h.removeCallbacks(shareWatch);
        h.postDelayed(shareWatch, 5000);
    }
    private final Runnable shareWatch = new Runnable(){ public void run(){
        // Any frame captured within 5 s counts as a working capture, and the watchdog does nothing
        // more.
        if (!sharing) return; long f = 0; try { f = screenCapture != null ? screenCapture.frames() : 0; } catch (Throwable ig) {}
        if (f > 0) return; // 抓到画面了，不管了
        stopScreen(false); // stopPusher 在 stopScreen 里
        tip = "这台手机没能采到屏幕画面，共享已自动关闭"; changed();
    }};

    /**
     * Stops in order: watchdog, pusher, capture, pusher again, then detaches the share track from
     * every open peer and stops the service. announce only decides whether a tip is shown.
     */
    private void stopScreen(boolean announce) {
        try { h.removeCallbacks(shareWatch); } catch (Throwable ig) {}
        stopPusher();
        if (screenCapture != null) { try { screenCapture.stop(); } catch (Throwable ig) {} screenCapture = null; }
        stopPusher();   // 停截屏前最后一帧可能又起了推流线程
        Rtc.setScreenTrack(null);
        sharing = false;
        for (Peer p : new ArrayList<>(peers.values())) { if (p != null && !p.closed) detachScreen(p); } // 从连接上拿掉共享轨（不拆连接）
        try { ScreenShareService.stop(ctx); } catch (Throwable ig) {}
        if (announce) tip = "屏幕共享已停止";
        changed();
    }
    /** 系统那边停了截屏 → 跟着停 */
    public void onSystemScreenStop() { h.post(new Runnable(){public void run(){ if (sharing) stopScreen(false); }}); }

    // ===== 麦位（上麦才发声）=====
    public boolean onMic() { return micUsers != null && micUsers.contains(App.myID()); }
    /** 在麦上、没自己静音、没被禁麦才开说话轨 */
    private void applyMic() {
        // Example: on mic and not self-muted, but listed in mutedUsers by a manager, gives false.
        // Only each track's enabled flag changes; no renegotiation happens.
        boolean can = onMic() && !muted && !mutedUsers.contains(App.myID());
        for (Peer p : peers.values()) { try { if (p.audio != null) p.audio.setEnabled(can); } catch (Throwable ig) {} }
    }

    /** 麦位操作：self / remove / invite */
    private void micOp(final String doing, final String uid, final Runnable onFull) {
        if (roomId.isEmpty()) return;
        try {
            JSONObject b = new JSONObject(); b.put("op", "mic"); b.put("room", roomId); b.put("do", doing);
            if (uid != null && !uid.isEmpty()) b.put("uid", uid);
            Api.post("/api/jy/meeting", b, new Api.Cb(){ public void done(int code, JSONObject r, String err){
                if (r != null && r.optBoolean("micFull")) { if (onFull != null) h.post(onFull); return; }
                Room rm = toRoom(r == null ? null : r.optJSONObject("room")); if (rm != null) applyRoom(rm);
            }});
        } catch (Exception ignore) {}
    }
    /**
     * Already on mic means no request is sent.
     */
    public void joinMic() { if (onMic()) return; micOp("self", null, new Runnable(){public void run(){ tip = "上麦已满（最多 " + maxOnMic + " 人）"; changed(); }}); }
    public void acceptMic() { // 接受邀请
        if (roomId.isEmpty()) return;
        try { JSONObject b = new JSONObject(); b.put("op","micAccept"); b.put("room", roomId);
            Api.post("/api/jy/meeting", b, new Api.Cb(){ public void done(int code, JSONObject r, String err){
                if (r != null && r.optBoolean("micFull")) { tip = "上麦已满（最多 " + maxOnMic + " 人）"; changed(); return; }
                Room rm = toRoom(r == null ? null : r.optJSONObject("room")); if (rm != null) applyRoom(rm);
            }});
        } catch (Exception ignore) {}
    }
    /**
     * Clears the invitation locally on any reply and resets invPrompted, so a later invitation
     * prompts again.
     */
    public void declineMic() {
        if (roomId.isEmpty()) return;
        try { JSONObject b = new JSONObject(); b.put("op","micDecline"); b.put("room", roomId);
            Api.post("/api/jy/meeting", b, new Api.Cb(){ public void done(int code, JSONObject r, String err){
                invUid = ""; invName = ""; invPrompted = false;
                Room rm = toRoom(r == null ? null : r.optJSONObject("room")); if (rm != null) applyRoom(rm);
            }});
        } catch (Exception ignore) {}
    }
    /** 把某人请下麦 */
    public void dropMic(String uid) { micOp("remove", uid, null); }
    public void inviteMic(String uid) { micOp("invite", uid, new Runnable(){public void run(){ tip = "上麦已满（最多 " + maxOnMic + " 人）"; changed(); }}); }
    /**
     * The server holds the mute list. This device's track follows once the returned snapshot goes
     * through applyRoom and applyMic.
     */
    public void muteUser(String uid, boolean on) {
        if (roomId.isEmpty() || uid == null || uid.isEmpty()) return;
        try { JSONObject b = new JSONObject(); b.put("op","mute"); b.put("room", roomId); b.put("uid", uid); b.put("on", on);
            Api.post("/api/jy/meeting", b, new Api.Cb(){ public void done(int code, JSONObject r, String err){ Room rm = toRoom(r == null ? null : r.optJSONObject("room")); if (rm != null) applyRoom(rm); }});
        } catch (Exception ignore) {}
    }
    public void kick(String uid) {
        if (roomId.isEmpty() || uid == null || uid.isEmpty()) return;
        try { JSONObject b = new JSONObject(); b.put("op","kick"); b.put("room", roomId); b.put("uid", uid);
            Api.post("/api/jy/meeting", b, new Api.Cb(){ public void done(int code, JSONObject r, String err){ Room rm = toRoom(r == null ? null : r.optJSONObject("room")); if (rm != null) applyRoom(rm); }});
        } catch (Exception ignore) {}
    }
    /** 邀请群成员进会议（uid 用逗号拼起来一次发） */
    public void invite(List<String> uids) {
        if (roomId.isEmpty() || uids == null || uids.isEmpty()) return;
        StringBuilder sb = new StringBuilder();
        for (String u : uids) { if (u == null || u.isEmpty()) continue; if (sb.length() > 0) sb.append(","); sb.append(u); }
        if (sb.length() == 0) return;
        try { JSONObject b = new JSONObject(); b.put("op","invite"); b.put("room", roomId); b.put("uids", sb.toString());
            Api.post("/api/jy/meeting", b, new Api.Cb(){ public void done(int code, JSONObject r, String err){} });
            tip = "已邀请";
        } catch (Exception ignore) {}
    }

    // ===== 静音 / 扬声器 / 离开 =====

    public void toggleMute() { muted = !muted; applyMic(); changed(); }
    public void toggleSpeaker() { speakerOn = !speakerOn; applySpeaker(speakerOn); changed(); }
    /**
     * Does nothing without a context. The mode depends on state when this runs, so cleanup, which
     * calls this after setting IDLE, puts the audio mode back to normal.
     */
    private void applySpeaker(boolean on) {
        try { Context c = ctx; if (c == null) return;
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE); if (am == null) return;
            // Communication mode is set on every toggle while in the meeting, including when the speaker
            // is turned off; once the meeting is over (cleanup) the mode goes back to normal.
            am.setMode(state == IN ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL); am.setSpeakerphoneOn(on);
        } catch (Throwable ig) {}
    }

    /**
     * The leave post is not waited for; cleanup runs at once even if the request fails.
     */
    public void leave() {
        if (!roomId.isEmpty()) {
            try { JSONObject b = new JSONObject(); b.put("op","leave"); b.put("room", roomId);
                Api.post("/api/jy/meeting", b, new Api.Cb(){ public void done(int code, JSONObject r, String err){} });
            } catch (Exception ignore) {}
        }
        cleanup();
    }
    private void exit(String why) { tip = why; cleanup(); }
    /**
     * The 1.6 s delay keeps the failure tip visible. State stays BUSY until then, so new start or
     * join calls are still refused.
     */
    private void fail(String why) { tip = why; changed(); h.postDelayed(new Runnable(){public void run(){ cleanup(); }}, 1600); }

    /** 断开监听并清掉全部会议状态 */
    public void hardReset() {
        try { listener = null; } catch (Throwable ig) {} // UI 订阅先掐断：后续回包不再通知界面
        try { h.removeCallbacks(shareWatch); } catch (Throwable ig) {}
        try { cleanup(); } catch (Throwable ig) {}
    }

    /**
     * Stops the loops first so they cannot reschedule, stops the screen while the peers still
     * exist so share tracks are detached, then closes the peers and clears every map. groupId,
     * title, ctx and the watch loop are kept.
     */
    private void cleanup() {
        h.removeCallbacks(ticker);
        h.removeCallbacks(videoScan);
        stopScreen(false);
        for (Peer p : new ArrayList<>(peers.values())) closePeer(p);
        peers.clear(); remoteVideos.clear(); handled.clear(); mySignals.clear();
        screenStarting = false;
        state = IDLE; roomId = ""; hostId = ""; sharer = ""; reqUid = ""; reqName = "";
        seconds = 0; startedAt = 0; muted = false; speakerOn = false; sharing = false; waitingShare = false;
        members = new ArrayList<>(); freshMembers = new ArrayList<>(); beatMiss = 0;
        micUsers = new ArrayList<>(); mutedUsers = new ArrayList<>(); canManage = false;
        invUid = ""; invName = ""; invPrompted = false;
        mark("");
        try { MeetingService.stop(ctx); } catch (Throwable ig) {}
        applySpeaker(false);
        changed();
    }

    // ===== 数据 =====

    public static class Room {
        public String id="", group="", title="", host="", hostName="", sharer="", reqUid="", reqName="", invited="";
        public List<Member> members = new ArrayList<>();
        public List<String> mic = new ArrayList<>(), muted = new ArrayList<>();
        public boolean canManage = false; public int maxOnMic = 6;
        public String invUid = "", invName = ""; // 待确认的上麦邀请
    }

    /**
     * Returns null only for a null input. The title prefers "to_name" and falls back to "title".
     * Empty mic and muted entries and members without a uid are dropped. req and inv are nested
     * objects with keys u and n.
     */
    private static Room toRoom(JSONObject o) {
        if (o == null) return null;
        Room r = new Room();
        r.id = o.optString("id",""); r.group = o.optString("group","");
        r.title = o.optString("to_name", o.optString("title",""));
        r.host = o.optString("host",""); r.hostName = o.optString("hostName","");
        r.sharer = o.optString("sharer",""); r.invited = o.optString("invited","");
        JSONObject rq = o.optJSONObject("req"); if (rq != null) { r.reqUid = rq.optString("u",""); r.reqName = rq.optString("n",""); }
        r.canManage = o.optBoolean("canManage", false); r.maxOnMic = o.optInt("maxOnMic", 6);
        JSONArray mic = o.optJSONArray("mic"); if (mic != null) for (int i=0;i<mic.length();i++){ String u = mic.optString(i,""); if(!u.isEmpty()) r.mic.add(u); }
        JSONArray mu = o.optJSONArray("muted"); if (mu != null) for (int i=0;i<mu.length();i++){ String u = mu.optString(i,""); if(!u.isEmpty()) r.muted.add(u); }
        JSONObject inv = o.optJSONObject("inv"); if (inv != null) { r.invUid = inv.optString("u",""); r.invName = inv.optString("n",""); }
        JSONArray arr = o.optJSONArray("list");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i); if (m == null) continue;
            Member mb = new Member(); mb.uid = m.optString("u",""); mb.name = m.optString("n",""); mb.avatar = m.optString("a","");
            if (!mb.uid.isEmpty()) r.members.add(mb);
        }
        return r;
    }

    /**
     * Returns the input unchanged if encoding throws.
     */
    private static String enc(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; } }

    // ===== 单个对等连接 =====

    private class PeerObserver implements PeerConnection.Observer {
        final String uid;
        PeerObserver(String uid){ this.uid = uid; }
        public void onSignalingChange(PeerConnection.SignalingState s){}
        public void onIceConnectionChange(PeerConnection.IceConnectionState s){
            if (s == PeerConnection.IceConnectionState.FAILED) changed();
        }
        public void onIceConnectionReceivingChange(boolean b){}
        public void onIceGatheringChange(PeerConnection.IceGatheringState s){}
        /**
         * Candidates are not sent one by one; the full SDP posted after waitIce carries them.
         */
        public void onIceCandidate(IceCandidate c){} // 整包发，不零星再发
        public void onIceCandidatesRemoved(IceCandidate[] c){}
        public void onAddStream(MediaStream s){}
        public void onRemoveStream(MediaStream s){}
        public void onDataChannel(DataChannel d){}
        public void onRenegotiationNeeded(){}
        public void onAddTrack(RtpReceiver r, MediaStream[] s){}
        public void onTrack(RtpTransceiver t) {
            try {
                if (t != null && t.getReceiver()!=null && t.getReceiver().track() instanceof VideoTrack) {
                    remoteVideos.put(uid, (VideoTrack) t.getReceiver().track());
                    changed();
                }
            } catch (Throwable ig) {}
        }
    }

    // ===== 回调 / 定时扫 =====

    private List<Member> freshMembers = new ArrayList<>();
    /**
     * Keyed by remote uid, with at most one Peer per member. Entries are removed only by syncPeers
     * when a member leaves, or by cleanup.
     */
    private final Map<String, Peer> peers = new HashMap<>();
    /**
     * No-op base observer. Callers override only the steps that continue the negotiation.
     */
    private static class SilentSdp implements SdpObserver {
        public void onCreateSuccess(SessionDescription s){}
        public void onSetSuccess(){}
        public void onCreateFailure(String e){}
        public void onSetFailure(String e){}
    }
    /**
     * Repeats every 1.5 s while IN and stops on its own after cleanup changes the state.
     */
    private final Runnable videoScan = new Runnable(){ public void run(){
        if (state != IN) return;
        try { scanVideo(); } catch (Throwable ig) {}
        h.postDelayed(this, 1500);
    }};
}
