// Stand-in for WebRTC's VideoSource (media engine not served for this host): the capturer's
// observer goes nowhere, since no frames are captured.
package org.webrtc;

public class VideoSource extends MediaSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
