// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows: no microphone is opened.
package org.webrtc;

/** The microphone input that audio tracks are made from. */
public class AudioSource {
    AudioSource() {}
}
