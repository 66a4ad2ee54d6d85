// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows.
package org.webrtc;

/** One m= section of a Unified Plan connection: a sender, a receiver and a direction. */
public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV("sendrecv"), SEND_ONLY("sendonly"), RECV_ONLY("recvonly"), INACTIVE("inactive"), STOPPED("inactive");

        final String sdp;
        RtpTransceiverDirection(String sdp) { this.sdp = sdp; }

        boolean sends() { return this == SEND_RECV || this == SEND_ONLY; }
        boolean receives() { return this == SEND_RECV || this == RECV_ONLY; }

        static RtpTransceiverDirection of(boolean send, boolean recv) {
            return send ? (recv ? SEND_RECV : SEND_ONLY) : (recv ? RECV_ONLY : INACTIVE);
        }

        static RtpTransceiverDirection fromSdp(String a) {
            for (RtpTransceiverDirection d : values()) if (d.sdp.equals(a)) return d;
            return null;
        }
    }

    private final MediaStreamTrack.MediaType type;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    private RtpTransceiverDirection direction;
    String mid;
    boolean trackFired;

    RtpTransceiver(MediaStreamTrack.MediaType type, RtpSender sender, RtpTransceiverDirection direction, String remoteTrackId) {
        this.type = type;
        this.sender = sender;
        this.direction = direction;
        this.receiver = new RtpReceiver(type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                ? new VideoTrack(remoteTrackId) : new AudioTrack(remoteTrackId));
    }

    public MediaStreamTrack.MediaType getMediaType() { return type; }

    public RtpSender getSender() { return sender; }

    public RtpReceiver getReceiver() { return receiver; }

    public synchronized RtpTransceiverDirection getDirection() { return direction; }

    public synchronized boolean setDirection(RtpTransceiverDirection d) {
        if (d == null || direction == RtpTransceiverDirection.STOPPED) return false;
        direction = d;
        return true;
    }

    String kind() { return type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio"; }
}
