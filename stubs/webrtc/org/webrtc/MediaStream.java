// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows.
package org.webrtc;

/** A remote stream named by an a=msid line, handed to onAddTrack. */
public class MediaStream {
    private final String id;

    MediaStream(String id) { this.id = id; }
}
