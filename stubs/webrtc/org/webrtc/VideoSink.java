// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows, so a sink never receives a frame.
package org.webrtc;

/** Something that shows or consumes the frames of a video track. */
public interface VideoSink {
}
