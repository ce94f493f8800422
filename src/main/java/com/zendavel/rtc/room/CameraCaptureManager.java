package com.zendavel.rtc.room;

import android.content.Context;

import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;

/**
 * Captures from the phone's camera, the front one when there is one.
 */
public class CameraCaptureManager {
  private static final RtcLogger LOGGER = RtcLogger.getInstance(CameraCaptureManager.class);

  private CameraVideoCapturer videoCapturer;

  public CameraCaptureManager(Context context) {
    Camera1Enumerator enumerator = new Camera1Enumerator(false);
    String[] deviceNames = enumerator.getDeviceNames();
    // The first front camera, else the first camera of any kind.
    for (String deviceName : deviceNames) {
      if (enumerator.isFrontFacing(deviceName)) {
        videoCapturer = enumerator.createCapturer(deviceName, null);
        break;
      }
    }
    if (videoCapturer == null && deviceNames.length > 0) {
      videoCapturer = enumerator.createCapturer(deviceNames[0], null);
    }
    LOGGER.debug("camera capturer: " + (videoCapturer != null));
  }

  public VideoCapturerSource getVideoCapturer() {
    // Builds a new wrapper on each call; it wraps null if the phone has no camera.
    return new CapturerWrapper(videoCapturer);
  }

  /**
   * Switches between the front and back camera.
   */
  public void switchCamera(final Listener.CameraSwitchListener listener) {
    if (videoCapturer == null) {
      listener.onCameraSwitchError("No camera to switch.");
      return;
    }
    videoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
      @Override
      public void onCameraSwitchDone(boolean isFrontCamera) {
        listener.onCameraSwitchDone(isFrontCamera);
      }

      @Override
      public void onCameraSwitchError(String errorDescription) {
        listener.onCameraSwitchError(errorDescription);
      }
    });
  }
}
