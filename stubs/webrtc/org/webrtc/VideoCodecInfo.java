// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows: a codec is a name and its SDP parameters.
package org.webrtc;

import java.util.HashMap;
import java.util.Map;

public class VideoCodecInfo {
    public final String name;
    public final Map<String, String> params;

    public VideoCodecInfo(String name, Map<String, String> params) {
        this.name = name;
        this.params = params == null ? new HashMap<String, String>() : params;
    }

    static VideoCodecInfo[] named(String... names) {
        VideoCodecInfo[] r = new VideoCodecInfo[names.length];
        for (int i = 0; i < names.length; i++) r[i] = new VideoCodecInfo(names[i], null);
        return r;
    }

    static boolean has(VideoCodecInfo[] list, String name) {
        if (list != null) for (VideoCodecInfo c : list) if (c != null && c.name.equals(name)) return true;
        return false;
    }
}
