// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows: the factory only decides which codecs the SDP offers.
package org.webrtc;

public interface VideoEncoderFactory {
    /** Picks an encoder at run time; null means the built-in choice. */
    interface VideoEncoderSelector {
    }

    VideoEncoder createEncoder(VideoCodecInfo info);

    VideoCodecInfo[] getSupportedCodecs();

    VideoCodecInfo[] getImplementations();

    VideoEncoderSelector getEncoderSelector();
}
