// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** The sending half of a transceiver: the local track and its encoding limits. */
public class RtpSender {
    MediaStreamTrack track;
    final List<String> streamIds = new ArrayList<>();
    private RtpParameters parameters = new RtpParameters();

    RtpSender(MediaStreamTrack track) {
        this.track = track;
        parameters.encodings.add(new RtpParameters.Encoding());
    }

    public synchronized MediaStreamTrack track() { return track; }

    public synchronized RtpParameters getParameters() { return parameters; }

    public synchronized boolean setParameters(RtpParameters p) {
        if (p == null) return false;
        parameters = p;
        return true;
    }
}
