// Stand-in for WebRTC's VideoSink (media engine not served for this host).
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
