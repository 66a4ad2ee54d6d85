// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows: it names the codecs a phone's encoders usually offer (VP8, VP9, H264).
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    private final VideoCodecInfo[] codecs;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        codecs = VideoCodecInfo.named("VP8", "VP9", "H264");
    }

    @Override public VideoEncoder createEncoder(VideoCodecInfo info) {
        return info != null && VideoCodecInfo.has(codecs, info.name) ? new VideoEncoder() {} : null;
    }

    @Override public VideoCodecInfo[] getSupportedCodecs() { return codecs.clone(); }

    @Override public VideoCodecInfo[] getImplementations() { return getSupportedCodecs(); }

    @Override public VideoEncoderSelector getEncoderSelector() { return null; }
}
