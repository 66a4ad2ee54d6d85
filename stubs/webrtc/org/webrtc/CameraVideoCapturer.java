// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows: the camera is never opened.
package org.webrtc;

import android.content.Context;

/** Captures a camera into a video source. */
public interface CameraVideoCapturer {
    /** Told about camera open/close/errors. */
    interface CameraEventsHandler {
    }

    void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer);

    void startCapture(int width, int height, int framerate);
}
