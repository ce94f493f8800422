// Stand-in for WebRTC's Camera1Enumerator (media engine not served for this host): this host has
// no camera, so it lists the phone's usual two, a back one ("0") and a front one ("1"), whose
// capturers capture nothing.
package org.webrtc;

import android.content.Context;

public class Camera1Enumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        return new String[] {"0", "1"};
    }

    public boolean isFrontFacing(String deviceName) {
        return "1".equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName, Object eventsHandler) {
        return new CameraVideoCapturer() {
            private String camera = deviceName;

            @Override
            public void switchCamera(CameraSwitchHandler handler) {
                camera = "1".equals(camera) ? "0" : "1";
                if (handler != null) {
                    handler.onCameraSwitchDone(isFrontFacing(camera));
                }
            }

            @Override
            public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            }

            @Override
            public void startCapture(int width, int height, int framerate) {
            }

            @Override
            public void stopCapture() {
            }

            @Override
            public void changeCaptureFormat(int width, int height, int framerate) {
            }

            @Override
            public void dispose() {
            }

            @Override
            public boolean isScreencast() {
                return false;
            }
        };
    }
}
