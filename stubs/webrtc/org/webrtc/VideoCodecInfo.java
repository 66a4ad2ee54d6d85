// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows: a codec is a name.
package org.webrtc;

public class VideoCodecInfo {
    public final String name;

    VideoCodecInfo(String name) { this.name = name; }

    static VideoCodecInfo[] named(String... names) {
        VideoCodecInfo[] r = new VideoCodecInfo[names.length];
        for (int i = 0; i < names.length; i++) r[i] = new VideoCodecInfo(names[i]);
        return r;
    }

    static boolean has(VideoCodecInfo[] list, String name) {
        if (list != null) for (VideoCodecInfo c : list) if (c != null && c.name.equals(name)) return true;
        return false;
    }
}
