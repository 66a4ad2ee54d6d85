// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows and no network is used: no candidates are gathered one by one.
package org.webrtc;

/** A single ICE candidate (only a parameter type of PeerConnection.Observer here). */
public class IceCandidate {
    private IceCandidate() {}
}
