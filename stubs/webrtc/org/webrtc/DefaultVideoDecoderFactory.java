// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows: it names the codecs a phone's decoders usually take (VP8, VP9, H264).
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    private final VideoCodecInfo[] codecs = VideoCodecInfo.named("VP8", "VP9", "H264");

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }

    @Override public VideoDecoder createDecoder(VideoCodecInfo info) {
        return info != null && VideoCodecInfo.has(codecs, info.name) ? new VideoDecoder() {} : null;
    }

    @Override public VideoCodecInfo[] getSupportedCodecs() { return codecs.clone(); }
}
