// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows, so no decoder ever runs.
package org.webrtc;

/** A decoder made by a VideoDecoderFactory for one codec. */
public interface VideoDecoder {
}
