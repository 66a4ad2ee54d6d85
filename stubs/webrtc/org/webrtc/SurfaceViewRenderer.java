// Stand-in for the Android WebRTC SDK (org.webrtc), a media engine with devices and renderers that does not run
// here. Only the members the app calls or implements are declared.
// No media flows: the view stays empty.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A view that draws the frames of the video tracks it is a sink of. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private EglBase.Context egl;
    private boolean mirror;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        if (egl != null) throw new IllegalStateException("SurfaceViewRenderer already initialized");
        egl = sharedContext;
    }

    public void setMirror(boolean mirror) { this.mirror = mirror; }

    public void release() { egl = null; }
}
