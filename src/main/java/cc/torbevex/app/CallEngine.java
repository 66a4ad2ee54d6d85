/*
 * Runs one-to-one calls through a single shared instance that owns the only PeerConnection and
 * keeps the call's public state fields for the screens to read. A caller builds the peer, creates
 * an offer, waits for ICE gathering, then posts a ringing record. The callee's watch loop finds
 * ringing records addressed to it, and accept() answers by patching that record with an answer and
 * the accepted status. Both sides then poll the same record through the one-second ticker, moving
 * between IDLE, OUTGOING, INCOMING, CONNECTING and TALKING, and every change is announced through
 * notifyChanged. reset() tears down all media objects and returns to IDLE, while fail() shows a
 * tip first and resets 1.5 s later.
 */
package cc.torbevex.app;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoTrack;

/**
 * 私信单聊通话引擎——全应用唯一一份 PeerConnection。
 * 拨号=向 calls.records 写 offer，接听=写 answer，双方靠轮询该记录交换状态。
 * 状态驻留在单例里，页面销毁不影响通话。
 */
public final class CallEngine implements PeerConnection.Observer {

    /**
     * Call states. busy() treats every value except IDLE as a call in progress, and both the
     * ticker and the watch loop branch on them.
     */
    public static final int IDLE = 0, OUTGOING = 1, INCOMING = 2, CONNECTING = 3, TALKING = 4;

    public interface Listener { void onCallChanged(); }

    private static CallEngine me;
    /**
     * Creates the single instance lazily; synchronized so that two threads calling at once can't
     * create two.
     */
    public static synchronized CallEngine get() {
        if (me == null) me = new CallEngine();
        return me;
    }

    /**
     * Main-looper handler through which all timers (watch loop, ticker, ICE wait, delayed resets)
     * and listener posts run, so removeCallbacks on it cancels them.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    // ---- 可读状态（全部在主线程）----
    public int state = IDLE;
    public String peerId = "", peerName = "", peerAvatar = "", conv = "";
    public boolean video = false, muted = false, speaker = false;
    /**
     * Whole seconds since startedAt, recomputed by the ticker; stays 0 until the call is answered.
     */
    public int seconds = 0;
    public String tip = "";

    // ---- 内部 ----
    private Listener listener;
    private Context ctx;
    private PeerConnection pc;
    private SurfaceTextureHelper helper;
    private AudioTrack audioTrack;
    private VideoTrack videoTrack;
    public VideoTrack localVideo, remoteVideo;

    private String myRecordId = "";   // 我发起（或正在接的）calls.records 记录 id
    private JSONObject incoming;      // 来电时挂起的记录
    private long startedAt = 0;
    /**
     * Number of ticker runs; only reset() sets it back to 0.
     */
    private int tick = 0;
    /**
     * Set by startWatch and cleared by stopWatch; the loop and pollIncoming return at once when it
     * is false.
     */
    private boolean watching = false;

    private CallEngine() {}

    public boolean busy() { return state != IDLE; }

    /* 注册监听 */
    public void setListener(Listener l) { this.listener = l; }
    public Listener listener() { return listener; }

    /**
     * Opens the call screen for an incoming call when none is live and a context is bound, then
     * posts the listener callback to the main looper. The listener is read once into a local, so a
     * later setListener doesn't change which one gets this post.
     */
    private void notifyChanged() {
        if (state == INCOMING && !CallActivity.isLive()) { // 没打开通话页才自动拉起
            if (ctx != null) { try { CallActivity.open(ctx); } catch (Throwable ignored) {} }
        }
        Listener l = listener;
        if (l != null) h.post(new Runnable() { public void run() { l.onCallChanged(); } });
    }

    /* 保存 getApplicationContext，供无界面来电监听用。 */
    public void bind(Context c) { if (c != null) this.ctx = c.getApplicationContext(); }

    /* App 级来电监听：空闲时定时轮询来电。 */
    private final Runnable loop = new Runnable() {
        // Reschedules itself every 2.5 s while watching. It polls for calls only when IDLE, so a
        // ringing record can't overwrite the fields of a call in progress; while INCOMING it polls
        // that call's record.
        @Override public void run() {
            if (!watching) return;
            if (state == IDLE) pollIncoming(); else if (state == INCOMING) pollMine();
            h.postDelayed(this, 2500);
        }
    };
    /**
     * Refreshes the context on each call but starts the loop only once, since repeated calls would
     * otherwise queue duplicate loops. The first poll runs 1.2 s later.
     */
    public void startWatch(Context c) {
        this.ctx = c.getApplicationContext();
        if (watching) return;
        watching = true;
        h.postDelayed(loop, 1200);
    }
    /**
     * Stops only the incoming-call loop; an active call's ticker keeps running.
     */
    public void stopWatch() { watching = false; h.removeCallbacks(loop); }

    /* 主动拨出 */
    public void startDirect(String convId, String peerId, String name, String avatar, boolean video) {
        // Ignored while any call is active. Without a bound context or a ready WebRTC stack it
        // only shows a tip, and because state stays IDLE no reset is needed.
        if (busy()) return;
        if (ctx == null) { tip = "通话还没准备好，回主界面再试一次"; notifyChanged(); return; }
        Rtc.boot(ctx);
        if (!Rtc.ready()) { tip = "通话组件没起来"; notifyChanged(); return; }

        this.conv = convId; this.peerId = peerId; this.peerName = (name == null || name.isEmpty()) ? "对方" : name;
        this.peerAvatar = avatar == null ? "" : avatar;
        this.video = video; this.muted = false; this.seconds = 0; this.state = OUTGOING;
        this.tip = video ? "正在等待对方接听…" : "正在呼叫…";
        notifyChanged();

        // The peer and its tracks are created before the offer so the offer carries their media
        // sections.
        buildPeer();
        makeOffer(true);
    }

    /**
     * Returns early if a peer already exists, so tracks are added once per call. The video track
     * is added only for a video call and only if its creation returned a track, so a failed camera
     * still leaves an audio-only offer.
     */
    private void buildPeer() {
        if (pc != null) return;
        pc = Rtc.newPeer(this);
        audioTrack = Rtc.newAudioTrack();
        audioTrack.setEnabled(true);
        pc.addTrack(audioTrack, Collections.singletonList("s-audio"));
        if (video) {
            helper = Rtc.newTextureHelper();
            videoTrack = Rtc.newVideoTrack(ctx, helper);
            if (videoTrack != null) {
                localVideo = videoTrack;
                pc.addTrack(videoTrack, Collections.singletonList("s-video"));
            }
        }
    }

    /** createOffer → setLocal → 等 ICE 收集 → （主叫）写 calls.records 入库 → 轮询等 answer。 */
    private void makeOffer(boolean createRecord) {
        // Each stage starts only from the previous one's success callback. The record carries
        // pc.getLocalDescription() read after the ICE wait, not the offer object itself, so
        // candidates gathered by then go with it.
        pc.createOffer(new SdpObserver() {
            public void onCreateSuccess(final SessionDescription offer) {
                pc.setLocalDescription(new SimpleSdp() {
                    public void onSetSuccess() {
                        waitIce(new Runnable() { public void run() {
                            if (createRecord) postRecord(Rtc.pack(pc.getLocalDescription()));
                        } });
                    }
                }, offer);
            }
            public void onCreateFailure(String e) { fail("拨号失败，检查网络"); }
            public void onSetFailure(String e) { fail("拨号失败，检查网络"); }
            public void onSetSuccess() { }
        }, Rtc.constraints(video));
    }

    /**
     * Builds the ringing record that the callee's pollIncoming filter matches: status ringing,
     * to_user set to the peer, and kind direct.
     */
    private void postRecord(String offerPack) {
        try {
            JSONObject d = new JSONObject();
            d.put("conv", conv);
            d.put("kind", "direct");
            d.put("group", "");
            d.put("from_user", App.myID());
            d.put("to_user", peerId);
            d.put("from_name", App.me == null ? "" : App.me.nameOr());
            d.put("to_name", peerName);
            d.put("from_avatar", App.me == null ? "" : App.me.avatar);
            d.put("status", "ringing");
            d.put("offer", offerPack);
            // myRecordId and the ticker start only on a 2xx reply. Until then nothing is polled
            // and the 60-tick ring timeout hasn't begun. A reply after the caller hung up ends
            // the record at once.
            Api.post("/api/collections/calls/records", d, new Api.Cb() {
                public void done(int s, JSONObject j, String err) {
                    if (state != OUTGOING) { if (s >= 200 && s < 300 && j != null) patch(j.optString("id", ""), null, "ended"); return; }
                    if (s >= 200 && s < 300 && j != null) {
                        myRecordId = j.optString("id", "");
                        startedAt = 0; // 等对方 answer 后再计时
                        // Clearing first keeps a single ticker chain even if one was already
                        // queued.
                        h.removeCallbacks(ticker);
                        h.postDelayed(ticker, 1000);
                    } else { fail("拨号失败，稍后再试"); }
                }
            });
        } catch (Exception e) { fail("拨号失败"); }
    }

    /* 接听 */
    public void accept() {
        // Only a ringing call with a pending record can be accepted. incoming is cleared at once,
        // and state moves to CONNECTING, so a second tap returns here.
        if (state != INCOMING || incoming == null) return;
        final JSONObject rec = incoming;
        incoming = null;
        state = CONNECTING;
        tip = "正在接听…";
        notifyChanged();
        buildPeer();
        SessionDescription remote = Rtc.unpack(rec.optString("offer", ""));
        // An offer that can't be unpacked ends the attempt through fail().
        if (remote == null) { fail("接听失败，让对方重拨"); return; }
        pc.setRemoteDescription(new SimpleSdp() {
            public void onSetSuccess() {
                pc.createAnswer(new SdpObserver() {
                    public void onCreateSuccess(final SessionDescription ans) {
                        pc.setLocalDescription(new SimpleSdp() {
                            public void onSetSuccess() {
                                // After the ICE wait, the answer goes into the record with the
                                // accepted status; the caller's pollMine sees this and applies it.
                                // myRecordId stays on this record so ticker polls and hangup()
                                // target it.
                                waitIce(new Runnable() { public void run() {
                                    patch(rec.optString("id"), Rtc.pack(pc.getLocalDescription()), "accepted");
                                    myRecordId = rec.optString("id");
                                    // The callee moves to TALKING and starts counting here,
                                    // without waiting for ICE to connect.
                                    state = TALKING;
                                    startedAt = System.currentTimeMillis();
                                    tip = "通话中";
                                    notifyChanged();
                                    h.removeCallbacks(ticker);
                                    h.postDelayed(ticker, 1000);
                                } });
                            }
                        }, ans);
                    }
                    public void onCreateFailure(String e) { fail("接听失败"); }
                    public void onSetFailure(String e) { }
                    public void onSetSuccess() { }
                }, Rtc.constraints(video));
            }
            public void onSetFailure(String e) { fail("接听失败"); }
        }, remote);
    }

    /**
     * Marks a still-pending record as rejected. After accept() incoming is null, so this call only
     * resets locally.
     */
    public void reject() {
        if (incoming != null) patch(incoming.optString("id"), null, "rejected");
        reset();
    }

    public void hangup() {
        // Ending the shared record lets the other side's next poll see ended. With no record id
        // yet (the post hasn't replied), it only resets, and postRecord ends the record when its
        // reply arrives.
        if (!myRecordId.isEmpty()) patch(myRecordId, null, "ended");
        reset();
    }

    /**
     * Cancels the ticker first, then disposes the peer before its tracks and texture helper, each
     * step guarded so one failure doesn't stop the rest, then restores idle defaults. speaker,
     * video and the peer and conversation fields keep their values.
     */
    private void reset() {
        h.removeCallbacks(ticker);
        try { if (pc != null) { pc.close(); pc.dispose(); } } catch (Throwable ignored) {}
        try { if (audioTrack != null) audioTrack.dispose(); if (videoTrack != null) videoTrack.dispose(); } catch (Throwable ignored) {}
        try { if (helper != null) helper.dispose(); } catch (Throwable ignored) {}
        pc = null; helper = null; audioTrack = null; videoTrack = null;
        localVideo = null; remoteVideo = null;
        myRecordId = ""; incoming = null; startedAt = 0; tick = 0;
        state = IDLE; tip = ""; seconds = 0; muted = false;
        notifyChanged();
    }

    /**
     * Shows the message at once and resets after 1.5 s so the screen can display it; state is
     * unchanged until then.
     */
    private void fail(String msg) {
        tip = msg;
        notifyChanged();
        h.postDelayed(new Runnable() { public void run() { reset(); } }, 1500);
    }

    /* ================= 轮询 ================= */

    private final Runnable ticker = new Runnable() {
        public void run() {
            // Ends the chain once the call has been reset.
            if (state == IDLE) return;
            // tick counts 1 s runs, so OUTGOING gives up after about 60 s, marks the record ended
            // and stops the ticker. For example, startedAt + 75 400 ms gives seconds = 75.
            tick++;
            if (startedAt > 0) seconds = (int) ((System.currentTimeMillis() - startedAt) / 1000);
            // Polls only after the record id is known.
            if (!myRecordId.isEmpty()) pollMine();
            if (state == OUTGOING && tick > 60) { patch(myRecordId, null, "ended"); fail("对方没有接听"); return; }
            notifyChanged();
            h.postDelayed(this, 1000);
        }
    };

    /**
     * Reads the record's status. ended or rejected closes any active call, and for the caller an
     * accepted record supplies the answer description.
     */
    private void pollMine() {
        // Captures the requested id so the reply can be matched against the current call.
        final String id = myRecordId;
        Api.get("/api/collections/calls/records/" + id, new Api.Cb() {
            public void done(int s, JSONObject j, String e) {
                // A failed or empty reply is ignored; the next tick retries. So is a late reply
                // about a call that was reset meanwhile, so it can't end the next call.
                if (s != 200 || j == null || !id.equals(myRecordId)) return;
                String st = j.optString("status");
                if ("ended".equals(st) || "rejected".equals(st)) {
                    if (state == TALKING || state == OUTGOING || state == CONNECTING || state == INCOMING) {
                        tip = "rejected".equals(st) ? "对方拒绝了" : "通话已结束";
                        notifyChanged();
                        // The ticker stops here, so one reset is queued; the tip shows for 1.2 s before it.
                        h.removeCallbacks(ticker);
                        h.postDelayed(new Runnable() { public void run() { reset(); } }, 1200);
                    }
                    return;
                }
                // Only the caller applies the answer, because the callee set TALKING in accept().
                // With an empty or unpackable answer, state stays OUTGOING and the next tick tries
                // again.
                if (state == OUTGOING && "accepted".equals(st)) {
                    String answer = j.optString("answer", "");
                    if (!answer.isEmpty() && pc != null) {
                        SessionDescription remote = Rtc.unpack(answer);
                        if (remote != null) {
                            pc.setRemoteDescription(new SimpleSdp(), remote);
                            state = TALKING;
                            // Set on acceptance, so onIceConnectionChange keeps this value and
                            // seconds count from here.
                            startedAt = System.currentTimeMillis();
                            tip = "通话中";
                            notifyChanged();
                        }
                    }
                }
            }
        });
    }

    /* App 级来电监听：filter (status='ringing'&&to_user='me'&&kind!='mtg')，会议信令不算来电，60 秒内新鲜度才接。 */
    private void pollIncoming() {
        // Skips the poll when watching has stopped or no user id is known, so no filter is sent
        // with an empty to_user.
        if (!watching || App.myID().isEmpty()) return;
        // Fetches up to three newest ringing records addressed to this user, excluding meeting
        // signalling; only the newest is considered.
        Api.get("/api/collections/calls/records?perPage=3&sort=-created&filter="
            + Api.enc("(status='ringing'&&to_user='" + App.myID() + "'&&kind!='mtg')"), new Api.Cb() {
            public void done(int s, JSONObject j, String e) {
                if (s != 200 || j == null) return;
                JSONArray items = j.optJSONArray("items");
                if (items == null || items.length() == 0) return;
                JSONObject rec = items.optJSONObject(0);
                if (rec == null) return;
                // Stale rings are ignored, e.g. a record created 61 000 ms ago is skipped, while
                // one created 59 000 ms ago is taken.
                if (System.currentTimeMillis() - createdMs(rec.optString("created")) > 60000) return;
                incoming = rec;
                peerId = rec.optString("from_user");
                peerName = rec.optString("from_name", "对方");
                peerAvatar = rec.optString("from_avatar");
                conv = rec.optString("conv");
                // Treated as a video call when the stored offer text contains m=video.
                video = rec.optString("offer").contains("m=video");
                state = INCOMING;
                tip = "邀请你通话";
                // The watch loop polls this record while it rings, so the caller's hang-up or
                // time-out ends it here too.
                myRecordId = rec.optString("id");
                notifyChanged();
            }
        });
    }

    /**
     * Parses the record's created time as UTC after turning a T separator into a space. A null
     * parse gives 0, so the record counts as stale; a parse error returns the current time, so the
     * record counts as just created.
     */
    private long createdMs(String pbDate) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dt = f.parse(pbDate.replace("T", " "));
            return dt == null ? 0 : dt.getTime();
        } catch (Exception e) { return System.currentTimeMillis(); }
    }

    /**
     * Sets status, and the answer when one is given, on a record. Empty ids are dropped, and
     * because the reply is ignored a failed patch isn't retried.
     */
    private void patch(String id, String answerPack, String status) {
        if (id == null || id.isEmpty()) return;
        try {
            JSONObject d = new JSONObject();
            d.put("status", status);
            if (answerPack != null && !answerPack.isEmpty()) d.put("answer", answerPack);
            Api.call("PATCH", "/api/collections/calls/records/" + id, d, new Api.Cb() { public void done(int s, JSONObject j, String e) {} });
        } catch (Exception ignored) {}
    }

    /* 操作 */
    public void toggleMute() {
        // Mute disables the local audio track instead of removing it, so unmuting needs no
        // renegotiation.
        muted = !muted;
        if (audioTrack != null) audioTrack.setEnabled(!muted);
        notifyChanged();
    }

    /**
     * The flag flips even when ctx is null or the audio call throws, so it records what was asked
     * for rather than what the device did.
     */
    public void toggleSpeaker() {
        speaker = !speaker;
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) am.setSpeakerphoneOn(speaker);
        } catch (Throwable ignored) {}
        notifyChanged();
    }

    private void waitIce(final Runnable done) {
        // Checks every 120 ms on the main looper and stops waiting after 2.5 s, sending whatever
        // was gathered by then. If pc is gone (the call was hung up), done never runs.
        final long deadline = System.currentTimeMillis() + 2500;
        h.post(new Runnable() { public void run() {
            if (pc == null) return;
            if (pc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE || System.currentTimeMillis() > deadline) { done.run(); return; }
            h.postDelayed(this, 120);
        } });
    }

    /* PeerConnection.Observer */
    public void onIceConnectionChange(final PeerConnection.IceConnectionState ice) {
        // Moves either side to TALKING, on the main looper like every other state change (this
        // runs on the signaling thread), unless the call was reset meanwhile. An existing
        // startedAt is kept, so seconds count from the answer.
        h.post(new Runnable() { public void run() {
            if (ice == PeerConnection.IceConnectionState.CONNECTED && state != TALKING && state != IDLE) {
                state = TALKING;
                if (startedAt == 0) startedAt = System.currentTimeMillis();
                tip = "通话中";
                notifyChanged();
            }
        } });
    }

    /**
     * Only a remote video track is kept for rendering; remote audio tracks are ignored here.
     */
    public void onAddTrack(RtpReceiver r, MediaStream[] s) {
        try {
            MediaStreamTrack t = r.track();
            if (t instanceof VideoTrack) { remoteVideo = (VideoTrack) t; notifyChanged(); }
        } catch (Throwable ignored) {}
    }

    /**
     * The remaining callbacks do nothing. Candidates travel inside the descriptions sent after
     * waitIce, not one by one.
     */
    public void onSignalingChange(PeerConnection.SignalingState s) {}
    public void onIceConnectionReceivingChange(boolean b) {}
    public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
    public void onIceCandidate(IceCandidate c) {}
    public void onIceCandidatesRemoved(IceCandidate[] c) {}
    public void onAddStream(MediaStream s) {}
    public void onRemoveStream(MediaStream s) {}
    public void onDataChannel(DataChannel dc) {}
    public void onRenegotiationNeeded() {}
    public void onTrack(RtpTransceiver t) {}

    /** 空实现：实例里按需 override 关心的回调即可。 */
    private static class SimpleSdp implements SdpObserver {
        public void onCreateSuccess(SessionDescription d) {}
        public void onSetSuccess() {}
        public void onCreateFailure(String e) {}
        public void onSetFailure(String e) {}
    }
}
