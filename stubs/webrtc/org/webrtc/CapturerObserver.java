// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows: a capturer only reports that it started.
package org.webrtc;

/** Told by a capturer when capture starts (frames would follow). */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);
}
