// Stand-in for WebRTC's SurfaceViewRenderer (media engine not served for this host): a plain
// View that takes the renderer settings and draws no frames.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SurfaceViewRenderer extends View implements VideoSink {
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }

    public void release() {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }
}
