// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows: the factory makes peer connections, sources and tracks that carry no audio or video.
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        final Context context;

        private InitializationOptions(Context context) { this.context = context; }

        public static Builder builder(Context applicationContext) { return new Builder(applicationContext); }

        public static class Builder {
            private final Context context;

            Builder(Context context) { this.context = context; }

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(context); }
        }
    }

    /** Must run once, with the application context, before a factory is built. */
    public static void initialize(InitializationOptions options) {
        if (options == null || options.context == null) throw new IllegalArgumentException("Application context is required");
        initialized = true;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private VideoEncoderFactory encoders;
        private VideoDecoderFactory decoders;

        public Builder setVideoEncoderFactory(VideoEncoderFactory f) { encoders = f; return this; }

        public Builder setVideoDecoderFactory(VideoDecoderFactory f) { decoders = f; return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory(encoders, decoders);
        }
    }

    private final VideoEncoderFactory encoders;
    private final VideoDecoderFactory decoders;

    private PeerConnectionFactory(VideoEncoderFactory encoders, VideoDecoderFactory decoders) {
        this.encoders = encoders;
        this.decoders = decoders;
    }

    /** Null for Plan B, which this stand-in (like current SDKs) does not do. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        if (config == null || observer == null || config.sdpSemantics != PeerConnection.SdpSemantics.UNIFIED_PLAN) return null;
        return new PeerConnection(observer, videoCodecs());
    }

    /** The video codecs both sides of the factory handle, in the encoder's order. */
    private String[] videoCodecs() {
        if (encoders == null || decoders == null) return new String[0];
        VideoCodecInfo[] dec = decoders.getSupportedCodecs();
        List<String> r = new ArrayList<>();
        for (VideoCodecInfo c : encoders.getSupportedCodecs()) if (c != null && VideoCodecInfo.has(dec, c.name)) r.add(c.name);
        return r.toArray(new String[0]);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }
}
