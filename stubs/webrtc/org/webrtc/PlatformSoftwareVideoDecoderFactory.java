// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows: it names the codecs the platform's software decoders take (VP8, VP9, H264).
package org.webrtc;

public class PlatformSoftwareVideoDecoderFactory extends DefaultVideoDecoderFactory {
    public PlatformSoftwareVideoDecoderFactory(EglBase.Context eglContext) {
        super(eglContext);
    }
}
