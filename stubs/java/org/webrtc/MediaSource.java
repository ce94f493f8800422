// Stand-in for WebRTC's MediaSource (media engine not served for this host).
package org.webrtc;

public class MediaSource {
    public void dispose() {
    }
}
