// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows: no data channels are opened.
package org.webrtc;

/** A data channel (only a parameter type of PeerConnection.Observer here). */
public class DataChannel {
    private DataChannel() {}
}
