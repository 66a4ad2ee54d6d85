// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows: a track is an id, a kind and an enabled flag.
package org.webrtc;

/** A local or remote audio/video track. */
public class MediaStreamTrack {
    public enum State { LIVE, ENDED }
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private final String id;
    private boolean enabled = true;
    State state = State.LIVE;

    MediaStreamTrack(String id) { this.id = id; }

    public String id() { return id; }

    public synchronized boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public synchronized State state() { return state; }

    public synchronized void dispose() { state = State.ENDED; }
}
