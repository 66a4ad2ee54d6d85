// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows and no GL context is made: the context is a token shared by renderers and codecs.
package org.webrtc;

public interface EglBase {
    /** The shared GL context handed to renderers, texture helpers and codec factories. */
    interface Context {
    }

    Context getEglBaseContext();

    static EglBase create() {
        final Context c = new Context() {};
        return new EglBase() {
            public Context getEglBaseContext() { return c; }
        };
    }
}
