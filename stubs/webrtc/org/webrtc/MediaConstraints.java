// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Key/value options for createOffer/createAnswer (OfferToReceiveAudio/Video are read). */
public class MediaConstraints {
    public static class KeyValuePair {
        private final String key, value;
        public KeyValuePair(String key, String value) { this.key = key; this.value = value; }
        public String getKey() { return key; }
        public String getValue() { return value; }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    boolean isTrue(String key) {
        for (KeyValuePair p : mandatory) if (p.getKey().equals(key)) return "true".equals(p.getValue());
        return false;
    }
}
