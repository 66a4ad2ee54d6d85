// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows and no network is used: offers and answers are SDP text built from the transceivers, ICE
// gathering completes at once without candidates, and ICE counts as connected once both descriptions are set.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A Unified Plan connection: one transceiver per m= section. Every operation runs on one shared signalling
 * thread, as in the SDK, and the observers are called back there.
 */
public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    /** A STUN/TURN server (none is reached here). */
    public static class IceServer {
        private IceServer() {}
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
        void onTrack(RtpTransceiver transceiver);
    }

    private static final Executor SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });
    private static final Random RANDOM = new Random();
    private static final String CLOSED_ERR = "PeerConnection is closed.";

    private final Observer observer;
    private final List<String> videoCodecs;
    private final long sessionId = RANDOM.nextInt(Integer.MAX_VALUE);
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private SessionDescription local, remote;
    private SignalingState signaling = SignalingState.STABLE;
    private IceGatheringState gathering = IceGatheringState.NEW;
    private IceConnectionState ice = IceConnectionState.NEW;
    private int nextMid = 0, version = 1;

    PeerConnection(Observer observer, String[] videoCodecs) {
        this.observer = observer;
        this.videoCodecs = Arrays.asList(videoCodecs);
    }

    // ---- tracks ----

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (signaling == SignalingState.CLOSED) throw new IllegalStateException(CLOSED_ERR);
        if (track == null) throw new IllegalArgumentException("track is null");
        RtpSender s = new RtpSender(track);
        if (streamIds != null) s.streamIds.addAll(streamIds);
        // This stub always adds a new transceiver. The SDK first reuses a transceiver of the same
        // kind that has no track and has never sent, such as one made by a remote offer. So, in
        // the SDK, a track added between setting a remote offer and creating the answer is sent in
        // that answer. Here it gets a fresh transceiver with no mid, and the answer leaves it out.
        transceivers.add(new RtpTransceiver(track instanceof VideoTrack ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, s, RtpTransceiver.RtpTransceiverDirection.SEND_RECV, newId()));
        return s;
    }

    /** The transceiver stays; it just stops sending. */
    public synchronized boolean removeTrack(RtpSender sender) {
        for (RtpTransceiver t : transceivers) {
            if (t.getSender() != sender) continue;
            synchronized (sender) { sender.track = null; }
            t.setDirection(RtpTransceiver.RtpTransceiverDirection.of(false, t.getDirection().receives()));
            return true;
        }
        return false;
    }

    public synchronized List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

    // ---- state ----

    public synchronized SessionDescription getLocalDescription() { return local; }

    public synchronized SessionDescription getRemoteDescription() { return remote; }

    public synchronized SignalingState signalingState() { return signaling; }

    public synchronized IceGatheringState iceGatheringState() { return gathering; }

    public synchronized void close() {
        signaling = SignalingState.CLOSED;
        ice = IceConnectionState.CLOSED;
        for (RtpTransceiver t : transceivers) t.setDirection(RtpTransceiver.RtpTransceiverDirection.STOPPED);
    }

    /**
     * Here dispose only closes, and the getters still work afterwards. The SDK's dispose also
     * releases the native connection, and the object must not be used after that.
     */
    public void dispose() { close(); }

    // ---- offer / answer ----

    /** OfferToReceiveAudio/Video add a receive-only section for a kind that has no transceiver yet. */
    public void createOffer(final SdpObserver obs, final MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            String sdp = null;
            synchronized (this) {
                if (signaling != SignalingState.CLOSED) {
                    if (constraints != null && constraints.isTrue("OfferToReceiveAudio")) wantReceive(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
                    if (constraints != null && constraints.isTrue("OfferToReceiveVideo")) wantReceive(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
                    List<Section> out = new ArrayList<>();
                    for (RtpTransceiver t : transceivers) {
                        if (t.getDirection() == RtpTransceiver.RtpTransceiverDirection.STOPPED) continue;
                        if (t.mid == null) t.mid = String.valueOf(nextMid++);
                        out.add(section(t, t.getDirection(), codecs(t.kind())));
                    }
                    sdp = build(out);
                }
            }
            if (sdp == null) obs.onCreateFailure(CLOSED_ERR);
            else obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    /** Answers each m= section of the remote offer in order, with the codecs both sides have. */
    public void createAnswer(final SdpObserver obs, MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            String sdp = null;
            synchronized (this) {
                if (signaling == SignalingState.HAVE_REMOTE_OFFER) {
                    List<Section> out = new ArrayList<>();
                    for (Section r : parse(remote.description)) {
                        RtpTransceiver t = byMid(r.mid);
                        RtpTransceiver.RtpTransceiverDirection mine = t.getDirection();
                        List<String> common = new ArrayList<>(codecs(r.kind));
                        common.retainAll(r.codecs);
                        Section s = section(t, RtpTransceiver.RtpTransceiverDirection.of(mine.sends() && r.dir.receives(),
                                mine.receives() && r.dir.sends()), common);
                        s.rejected |= r.rejected;
                        out.add(s);
                    }
                    sdp = build(out);
                }
            }
            if (sdp == null) obs.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer.");
            else obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    public void setLocalDescription(final SdpObserver obs, final SessionDescription desc) {
        SIGNALING.execute(() -> {
            String err = null;
            SignalingState before, after;
            boolean gather = false;
            synchronized (this) {
                before = signaling;
                if (desc == null || desc.description == null) err = "SessionDescription is NULL.";
                else if (signaling == SignalingState.CLOSED) err = CLOSED_ERR;
                else if (desc.type == SessionDescription.Type.OFFER
                        && (signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_LOCAL_OFFER)) signaling = SignalingState.HAVE_LOCAL_OFFER;
                else if (desc.type == SessionDescription.Type.ANSWER && signaling == SignalingState.HAVE_REMOTE_OFFER) signaling = SignalingState.STABLE;
                else err = "Failed to set local " + desc.type.canonicalForm() + " sdp: Called in wrong state: " + signaling;
                if (err == null) {
                    // In this stub the local text is stored as given, never parsed or checked. The
                    // SDK parses it and fails on malformed SDP.
                    local = desc;
                    gather = gathering == IceGatheringState.NEW;
                    if (gather) gathering = IceGatheringState.GATHERING;
                }
                after = signaling;
            }
            if (err != null) { obs.onSetFailure(err); return; }
            if (after != before) observer.onSignalingChange(after);
            obs.onSetSuccess();
            if (gather) {
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                synchronized (this) { gathering = IceGatheringState.COMPLETE; }
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            connectIfReady();
        });
    }

    /** The remote side's sending sections become remote tracks (onAddTrack, then onTrack), once each. */
    public void setRemoteDescription(final SdpObserver obs, final SessionDescription desc) {
        SIGNALING.execute(() -> {
            String err = null;
            SignalingState before, after;
            List<RtpTransceiver> fired = new ArrayList<>();
            List<String> streams = new ArrayList<>();
            synchronized (this) {
                before = signaling;
                List<Section> secs = null;
                try {
                    secs = parse(desc.description);
                } catch (RuntimeException e) {
                    err = "Failed to parse SessionDescription. " + e.getMessage();
                }
                if (err == null) {
                    if (signaling == SignalingState.CLOSED) err = CLOSED_ERR;
                    else if (desc.type == SessionDescription.Type.OFFER
                            && (signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_REMOTE_OFFER)) signaling = SignalingState.HAVE_REMOTE_OFFER;
                    else if (desc.type == SessionDescription.Type.ANSWER && signaling == SignalingState.HAVE_LOCAL_OFFER) {
                        for (Section s : secs) if (byMid(s.mid) == null) err = "Failed to set remote answer sdp: unknown mid " + s.mid;
                        if (err == null) signaling = SignalingState.STABLE;
                    } else err = "Failed to set remote " + desc.type.canonicalForm() + " sdp: Called in wrong state: " + signaling;
                }
                if (err == null) {
                    remote = desc;
                    for (Section s : secs) {
                        RtpTransceiver t = byMid(s.mid);
                        if (t == null) {
                            t = unassociated(s.kind);
                            if (t == null) {
                                t = new RtpTransceiver("video".equals(s.kind) ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                                        : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, new RtpSender(null),
                                        RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, newId());
                                transceivers.add(t);
                            }
                            t.mid = s.mid;
                        }
                        if (s.dir.sends() && !s.rejected && !t.trackFired) {
                            t.trackFired = true;
                            fired.add(t);
                            streams.add(s.stream);
                        }
                    }
                }
                after = signaling;
            }
            if (err != null) { obs.onSetFailure(err); return; }
            if (after != before) observer.onSignalingChange(after);
            for (int i = 0; i < fired.size(); i++) {
                String st = streams.get(i);
                observer.onAddTrack(fired.get(i).getReceiver(), st == null || st.equals("-") ? new MediaStream[0] : new MediaStream[]{new MediaStream(st)});
                observer.onTrack(fired.get(i));
            }
            obs.onSetSuccess();
            connectIfReady();
        });
    }

    private void connectIfReady() {
        synchronized (this) {
            if (ice != IceConnectionState.NEW || local == null || remote == null || signaling != SignalingState.STABLE) return;
            ice = IceConnectionState.CONNECTED;
        }
        // Only CHECKING then CONNECTED are ever reported, once per connection, and
        // onIceConnectionReceivingChange is never called. The SDK can later move on to COMPLETED,
        // DISCONNECTED or FAILED.
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    // ---- helpers (called holding the lock) ----

    private void wantReceive(MediaStreamTrack.MediaType type) {
        for (RtpTransceiver t : transceivers) if (t.getMediaType() == type && t.getDirection() != RtpTransceiver.RtpTransceiverDirection.STOPPED) return;
        transceivers.add(new RtpTransceiver(type, new RtpSender(null), RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, newId()));
    }

    private RtpTransceiver byMid(String mid) {
        for (RtpTransceiver t : transceivers) if (mid.equals(t.mid)) return t;
        return null;
    }

    /** A transceiver of that kind that no section has claimed yet (e.g. one made by addTrack). */
    private RtpTransceiver unassociated(String kind) {
        for (RtpTransceiver t : transceivers)
            if (t.mid == null && t.kind().equals(kind) && t.getDirection() != RtpTransceiver.RtpTransceiverDirection.STOPPED) return t;
        return null;
    }

    private List<String> codecs(String kind) {
        // Audio sections carry only opus in this stub. The SDK's default audio list also has
        // codecs such as G722, PCMU and PCMA.
        return "video".equals(kind) ? videoCodecs : Arrays.asList("opus");
    }

    private static String newId() { return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE); }

    /** One m= section as written to or read from SDP. */
    private static final class Section {
        String kind, mid, stream, track;
        RtpTransceiver.RtpTransceiverDirection dir = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
        List<String> codecs = new ArrayList<>();
        boolean rejected;
    }

    private static Section section(RtpTransceiver t, RtpTransceiver.RtpTransceiverDirection dir, List<String> codecs) {
        Section s = new Section();
        s.kind = t.kind();
        s.mid = t.mid;
        s.dir = dir;
        s.codecs = codecs;
        s.rejected = codecs.isEmpty();
        MediaStreamTrack track = t.getSender().track();
        if (track != null && dir.sends()) {
            s.stream = t.getSender().streamIds.isEmpty() ? "-" : t.getSender().streamIds.get(0);
            s.track = track.id();
        }
        return s;
    }

    private String build(List<Section> secs) {
        StringBuilder b = new StringBuilder();
        b.append("v=0\r\no=- ").append(sessionId).append(' ').append(version++).append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        b.append("a=group:BUNDLE");
        for (Section s : secs) b.append(' ').append(s.mid);
        b.append("\r\na=msid-semantic: WMS");
        for (Section s : secs) if (s.stream != null && !s.stream.equals("-")) b.append(' ').append(s.stream);
        b.append("\r\n");
        for (Section s : secs) {
            boolean video = "video".equals(s.kind);
            // Sections written here have no ICE username or password, DTLS fingerprint, setup or
            // rtcp-mux lines, which the SDK's offers and answers always carry.
            b.append("m=").append(s.kind).append(s.rejected ? " 0" : " 9").append(" UDP/TLS/RTP/SAVPF");
            for (int i = 0; i < s.codecs.size(); i++) b.append(' ').append(video ? 96 + i : 111);
            b.append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(s.mid).append("\r\na=").append(s.dir.sdp).append("\r\n");
            if (s.stream != null) b.append("a=msid:").append(s.stream).append(' ').append(s.track).append("\r\n");
            for (int i = 0; i < s.codecs.size(); i++)
                b.append("a=rtpmap:").append(video ? 96 + i : 111).append(' ').append(s.codecs.get(i)).append(video ? "/90000" : "/48000/2").append("\r\n");
        }
        return b.toString();
    }

    /** Throws IllegalArgumentException when the text is not SDP with audio/video sections that have a mid. */
    private static List<Section> parse(String sdp) {
        if (sdp == null || !sdp.startsWith("v=0")) throw new IllegalArgumentException("Expect line: v=");
        List<Section> out = new ArrayList<>();
        Section cur = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] f = line.substring(2).split(" ");
                // An m=application section, as used for data channels, makes parsing fail here.
                // The SDK accepts it.
                if (f.length < 3 || !(f[0].equals("audio") || f[0].equals("video"))) throw new IllegalArgumentException("Bad line: " + line);
                cur = new Section();
                cur.kind = f[0];
                cur.rejected = f[1].equals("0");
                out.add(cur);
            } else if (cur == null || !line.startsWith("a=")) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                cur.mid = line.substring(6);
            } else if (line.startsWith("a=msid:")) {
                String[] f = line.substring(7).split(" ");
                cur.stream = f[0];
                cur.track = f.length > 1 ? f[1] : "";
            } else if (line.startsWith("a=rtpmap:")) {
                String v = line.substring(line.indexOf(' ') + 1);
                cur.codecs.add(v.contains("/") ? v.substring(0, v.indexOf('/')) : v);
            } else if (RtpTransceiver.RtpTransceiverDirection.fromSdp(line.substring(2)) != null) {
                cur.dir = RtpTransceiver.RtpTransceiverDirection.fromSdp(line.substring(2));
            }
        }
        if (out.isEmpty()) throw new IllegalArgumentException("No m= section");
        for (Section s : out) if (s.mid == null) throw new IllegalArgumentException("m=" + s.kind + " has no a=mid");
        return out;
    }
}
