// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows, so no renderer event ever fires.
package org.webrtc;

public class RendererCommon {
    /** Told about the first frame and resolution changes of a renderer. */
    public interface RendererEvents {
    }

    private RendererCommon() {}
}
