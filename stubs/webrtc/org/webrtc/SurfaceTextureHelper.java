// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows: no texture or capture thread is made.
package org.webrtc;

/** The texture a camera capturer draws into. */
public class SurfaceTextureHelper {
    private boolean disposed;

    private SurfaceTextureHelper() {}

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public synchronized void dispose() { disposed = true; }

    synchronized boolean disposed() { return disposed; }
}
