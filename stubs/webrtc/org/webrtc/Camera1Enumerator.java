// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows: the cameras are listed from android.hardware.Camera but never opened.
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;

/** Lists the device's cameras and makes capturers for them. */
public class Camera1Enumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        int n = Camera.getNumberOfCameras();
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            names[i] = "Camera " + i + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                    + ", Orientation " + info.orientation;
        }
        return names;
    }

    public boolean isFrontFacing(String deviceName) {
        return deviceName != null && deviceName.contains("Facing front");
    }

    /** Null when no camera has that name. */
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler events) {
        boolean known = false;
        for (String d : getDeviceNames()) known |= d.equals(deviceName);
        if (!known) return null;
        return new CameraVideoCapturer() {
            private CapturerObserver observer;
            private SurfaceTextureHelper helper;

            public void initialize(SurfaceTextureHelper h, Context context, CapturerObserver o) { helper = h; observer = o; }

            public void startCapture(int width, int height, int framerate) {
                if (observer != null) observer.onCapturerStarted(helper != null && !helper.disposed());
            }
        };
    }
}
