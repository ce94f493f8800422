package com.zendavel.rtc.room;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Surface renderer that initialises itself with the EGL context from WebRtcRoom, so it can draw
 * track frames without a separate init call.
 */
public class VideoView extends SurfaceViewRenderer {
  public VideoView(Context context) {
    super(context);
    // WebRtcRoom.getEglBase() must be available whenever the view is created, including inflation
    // from XML.
    init(WebRtcRoom.getEglBase().getEglBaseContext(), null);
  }

  public VideoView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    init(WebRtcRoom.getEglBase().getEglBaseContext(), null);
  }

  public boolean getMirror() {
    return mirror;
  }

  /**
   * Enable/disable hardware scaling.
   * @param enabled - set this to true will enable hardware scaling
   */
  @Override
  public void setEnableHardwareScaler(boolean enabled) {
    super.setEnableHardwareScaler(enabled);
  }

  @Override
  public void setMirror(boolean mirror) {
    super.setMirror(mirror);
    // Tracked here so getMirror can report it.
    this.mirror = mirror;
  }

  /**
   * Set the scaling type used for the video stream
   * @param videoScalingType the scaling type to be set
   */
  public void setVideoScalingType(VideoScalingType videoScalingType) {
    RendererCommon.ScalingType scalingType = null;
    if (VideoScalingType.SCALE_ASPECT_FIT.equals(videoScalingType)) {
      scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    }
    else if (VideoScalingType.SCALE_ASPECT_FILL.equals(videoScalingType)) {
      scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    }
    else if (VideoScalingType.SCALE_ASPECT_BALANCED.equals(videoScalingType)) {
      scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    }
    else {
      // A null argument leaves the current scaling type unchanged.
      return;
    }
    setScalingType(scalingType);
  }

  /**
   * Mark video view to be reside in normal layer or be always overlay on top.
   * This is the wrapper around SurfaceViewRenderer::setZOrderMediaOverlay().
   * @param isOnTop - set this to true for making the video view to be always overlay
   */
  public void setZOrder(boolean isOnTop) {
    super.setZOrderMediaOverlay(isOnTop);
  }

  /**
   * False until setMirror is called.
   */
  private boolean mirror;
}
