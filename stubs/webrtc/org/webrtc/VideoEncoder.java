// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows, so no encoder ever runs.
package org.webrtc;

/** An encoder made by a VideoEncoderFactory for one codec. */
public interface VideoEncoder {
}
