/*
 * Sets up screen capture from a MediaProjection permission result and hands the capturer out
 * wrapped as a VideoCapturerSource. A result other than RESULT_OK reports an error to the listener
 * and leaves no capturer. The volatile stop flag lets the projection's onStop callback tell a stop
 * requested through stopCapture from any other stop, which it reports as revoked permission.
 */
package com.zendavel.rtc.room;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoCapturer;

public class ScreenCaptureManager {
  private static final RtcLogger LOGGER = RtcLogger.getInstance(CameraCaptureManager.class);

  private VideoCapturer videoCapturer;
  private volatile boolean captureStopRequested;

  public ScreenCaptureManager(Context context, int screenCaptureResultCode, Intent screenCaptureIntent, Listener listener) {
    // On denial videoCapturer stays null, and getVideoCapturer still wraps that null.
    if (screenCaptureResultCode != Activity.RESULT_OK) {
      listener.onScreenCaptureError("MediaProjection permissions must be granted to start ScreenCapturer");
    } else {
      videoCapturer = createScreenCapturer(context, screenCaptureResultCode, screenCaptureIntent, listener);
    }
  }

  private VideoCapturer createScreenCapturer(Context context, int screenCaptureResultCode, Intent screenCaptureIntent, Listener listener) {
    final VideoCapturer videoCapturer;
    videoCapturer = new ScreenCapturerAndroid(screenCaptureIntent, new MediaProjection.Callback() {
      @Override
      public void onStop() {
        if (!captureStopRequested) {
          listener.onScreenCaptureError("User revoked permission to capture the screen.");
        }
      }
    }) {
      @Override
      public synchronized void startCapture(int width, int height, int framerate) {
        // Cleared on every start so that a later outside stop is reported again; stopCapture sets
        // it before stopping so its own stop stays silent.
        captureStopRequested = false;
        super.startCapture(width, height, framerate);
      }

      @Override
      public synchronized void stopCapture() {
        captureStopRequested = true;
        super.stopCapture();
      }
    };
    return videoCapturer;
  }

  public VideoCapturerSource getVideoCapturer() {
    return new CapturerWrapper(videoCapturer);
  }

  public interface Listener {
    void onFirstFrameAvailable();

    void onScreenCaptureError(String errorMessage);
  }
}
