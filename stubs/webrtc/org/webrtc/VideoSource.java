// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows: the source only knows whether its capturer started.
package org.webrtc;

/** The input (camera or screen) that video tracks are made from. */
public class VideoSource {
    volatile boolean started;

    VideoSource() {}

    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            public void onCapturerStarted(boolean success) { started = success; }
        };
    }
}
