/*
 * Keeps one process-wide WebRTC factory, its EGL context, a shared microphone source and a
 * track-id counter in static fields. Every method that needs the factory goes through factory(),
 * which boots it lazily, so callers may skip boot. The peer and track builders return null when
 * the factory could not be built. pack and unpack convert a session description to one string (a
 * type line plus the raw SDP) and back.
 */
package cc.torbevex.app;

import android.content.Context;

import java.util.ArrayList;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * WebRTC 门面：进程内一个工厂（编解码只留 VP8），造连接/音视频轨，SDP 打包成 calls 记录里的字符串。
 * 来电接听不走 boot，第一次用到时自己起工厂。
 */
final class Rtc {
    /**
     * Application context kept for lazy booting. It is set by the first non-null boot argument or
     * by the fallback in factory().
     */
    private static Context app;
    private static EglBase eglBase;
    private static PeerConnectionFactory factory;
    private static AudioSource audioSource;
    private static AudioTrack shared;
    /**
     * One counter serves both audio and video ids, so track ids stay unique across kinds: a1, v2,
     * a3.
     */
    private static int seq = 0;

    private Rtc() {}

    /** 起工厂；重复调用无副作用，失败时 ready() 为 false。 */
    static synchronized void boot(Context c) {
        if (c != null) app = c.getApplicationContext();
        // A failed attempt leaves factory null, so a later call tries the whole setup again.
        if (factory != null || app == null) return;
        try {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions());
            eglBase = EglBase.create();
            factory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(new VideoCodecs.EncoderFactory(eglBase.getEglBaseContext()))
                    .setVideoDecoderFactory(new VideoCodecs.DecoderFactory(eglBase.getEglBaseContext()))
                    .createPeerConnectionFactory();
        } catch (Throwable t) { factory = null; }
    }

    static synchronized boolean ready() { return factory != null; }

    /** 没 boot 过（来电）就用进程的 Application 起。 */
    private static synchronized PeerConnectionFactory factory() {
        if (factory == null && app == null) {
            // Fallback context for code paths that never called boot. If it fails, app stays null
            // and factory() returns null.
            try { app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null); } catch (Throwable ignored) {}
        }
        if (factory == null) boot(null);
        return factory;
    }

    static EglBase.Context egl() {
        factory();
        return eglBase == null ? null : eglBase.getEglBaseContext();
    }

    static PeerConnection newPeer(PeerConnection.Observer observer) {
        PeerConnectionFactory f = factory();
        if (f == null) return null;
        // Uses an empty ICE server list and Unified Plan semantics. A null result from
        // createPeerConnection is passed straight back to the caller.
        PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>());
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        return f.createPeerConnection(cfg, observer);
    }

    /** 每次一条新的麦克风轨（共用一个音源）。 */
    static synchronized AudioTrack newAudioTrack() {
        PeerConnectionFactory f = factory();
        if (f == null) return null;
        // One AudioSource is created on first use and reused, so every track built here reads the
        // same microphone.
        if (audioSource == null) audioSource = f.createAudioSource(new MediaConstraints());
        return f.createAudioTrack("a" + (++seq), audioSource);
    }

    /** 会议里所有连接共用的一条麦克风轨。 */
    static synchronized AudioTrack sharedAudioTrack() {
        // Re-entering is fine because newAudioTrack takes the same class lock. If the factory is
        // missing, shared stays null and the next call tries again.
        if (shared == null) shared = newAudioTrack();
        return shared;
    }

    static SurfaceTextureHelper newTextureHelper() {
        return SurfaceTextureHelper.create("cam", egl());
    }

    /** 前置摄像头优先；没有摄像头返回 null。 */
    static synchronized VideoTrack newVideoTrack(Context c, SurfaceTextureHelper helper) {
        PeerConnectionFactory f = factory();
        if (f == null || helper == null) return null;
        try {
            Camera1Enumerator en = new Camera1Enumerator(true);
            String cam = null;
            // Takes the first device, then any front-facing one overrides it. [back, front] picks
            // front, and [front, back] keeps front. With several front cameras, the last one
            // listed wins.
            for (String d : en.getDeviceNames()) if (cam == null || en.isFrontFacing(d)) cam = d;
            if (cam == null) return null;
            CameraVideoCapturer cap = en.createCapturer(cam, null);
            if (cap == null) return null;
            VideoSource src = f.createVideoSource(false);
            cap.initialize(helper, c, src.getCapturerObserver());
            // Captures 640x480 at 24 fps. Any failure from enumerating to capture start returns
            // null instead of throwing.
            cap.startCapture(640, 480, 24);
            return f.createVideoTrack("v" + (++seq), src);
        } catch (Throwable t) { return null; }
    }

    static MediaConstraints constraints(boolean video) {
        MediaConstraints m = new MediaConstraints();
        m.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // Audio reception is always requested; video reception only when video is true.
        m.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", video ? "true" : "false"));
        return m;
    }

    /** 共享画面走 ShareFrames，不挂原生视频轨，没有轨要换（引擎只拿 null 来清）。 */
    static void setScreenTrack(VideoTrack t) { }

    /** "offer\n<SDP 原文>"：首行类型，其余原样，对方一眼能看出有没有 m=video。 */
    static String pack(SessionDescription d) {
        if (d == null || d.description == null) return "";
        return d.type.canonicalForm() + "\n" + d.description;
    }

    static SessionDescription unpack(String s) {
        if (s == null) return null;
        int nl = s.indexOf('\n');
        // Rejects input whose type line is empty or whose next line does not start with the SDP
        // version line. "offer\nv=0…" becomes an OFFER, while "pranswer\nv=0…" parses here but is
        // refused below.
        if (nl <= 0 || !s.startsWith("v=0", nl + 1)) return null;
        try {
            SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(s.substring(0, nl).trim());
            if (type != SessionDescription.Type.OFFER && type != SessionDescription.Type.ANSWER) return null;
            return new SessionDescription(type, s.substring(nl + 1));
        } catch (Throwable t) { return null; }
    }
}
